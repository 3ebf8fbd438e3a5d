/*
 * Checks that a mail whose subject starts with the prefix and a colon is sent by SMS to each
 * listed recipient. Each test writes preferences and an alias into the alert provider, passes a
 * test mail to AlertManager.scanAlerts, then reads Robolectric's SmsManager shadow and the stored
 * messages. Every test turns save_as_draft off so the text goes through SmsManager rather than to
 * an SMS app. The shadow keeps only the last text sent, so with two recipients its assertions see
 * the one named last in the subject.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;

/** In the gateway, a mail whose subject is "ets:<recipients>" goes on by SMS to each recipient. */
@RunWith(RobolectricTestRunner.class)
public class EtsForwardingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void etsSubjectIsSentBySmsToAliasesAndNumbers() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("save_as_draft", false).commit();
        // Maps the alias "mom" to +15550001, so the first recipient in the subject below is
        // resolved through the alias table.
        AlertContract.AliasDatabaseHelper.insertAlias(context, "mom", "+15550001");
        ContentValues quiet = new ContentValues();
        quiet.put("showPopup", 0);
        // With no selection, the update sets showPopup to 0 on every row of the alerts table.
        context.getContentResolver().update(AlertContract.ALERTS_URI, quiet, null, null);

        new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0)
                .scanAlerts(TestMessage.mail("me@example.com", "ets:mom,+15550002", "Dinner at seven"));

        SmsManager sms = SmsManager.getDefault();
        // Recipients are handled in subject order: "mom" becomes +15550001 first, and +15550002 is
        // sent last, so it is the shadow's last destination.
        assertEquals("+15550002", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Dinner at seven", shadowOf(sms).getLastSentTextMessageParams().getText());
        // Each sent SMS is stored as a type=1 row in the messages table. Ordering by _id makes the
        // first row the first recipient, which is mom's resolved number. data4 holds the body in
        // enciphered form.
        try (Cursor sent = context.getContentResolver().query(AlertContract.MESSAGES_URI,
                new String[] { "senderName", "data4" }, "type=1", null, "_id")) {
            assertEquals(2, sent.getCount());
            sent.moveToFirst();
            assertEquals("+15550001", sent.getString(0));
            // stored under the key that the message readers use
            assertEquals("Dinner at seven", StringCipher.decrypt(context, "CIPHER_KEY_PLACEHOLDER", sent.getString(1)));
        }
    }

    @Test
    public void aPrefixInOtherLetterCaseForwardsToo() {
        // The stored prefix is "GO" and the subject starts with "Go:", so the prefix match ignores
        // letter case.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("save_as_draft", false)
                .putString("prefix", "GO").commit();
        AlertContract.AliasDatabaseHelper.insertAlias(context, "mom", "+15550003");
        new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0)
                .scanAlerts(TestMessage.mail("me@example.com", "Go:mom", "Call back"));
        assertEquals("+15550003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void aRecipientAfterACommaAndASpaceIsResolvedToo() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("save_as_draft", false).commit();
        AlertContract.AliasDatabaseHelper.insertAlias(context, "mom", "+15550004");
        new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0)
                .scanAlerts(TestMessage.mail("me@example.com", "ets:+15550005, mom", "Call back"));
        assertEquals("+15550004", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }
}

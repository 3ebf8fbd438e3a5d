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

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alerts.transfer.provider.AlertContract;

/** In the gateway, a mail whose subject is "ets:<recipients>" goes on by SMS to each recipient. */
@RunWith(RobolectricTestRunner.class)
public class EtsForwardingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A scanned mail: the MatchCallback answers from the values, and no trigger test matches. */
    private static AlertManager.MatchCallback mail(String from, String subject, String body) {
        Map<String, Object> values = new HashMap<>();
        values.put("getFrom", from);
        values.put("getSenderAddress", from);
        values.put("getReplyTo", from);
        values.put("getSubject", subject);
        values.put("getBody", body);
        values.put("getRawBody", body);
        values.put("getAccessoryBody", body);
        return (AlertManager.MatchCallback) Proxy.newProxyInstance(AlertManager.class.getClassLoader(),
                new Class<?>[] { AlertManager.MatchCallback.class }, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return values.containsKey(method.getName()) ? values.get(method.getName())
                            : type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                });
    }

    @Test
    public void etsSubjectIsSentBySmsToAliasesAndNumbers() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("save_as_draft", false).commit();
        AlertContract.AliasDatabaseHelper.insert(context, "mom", "+15550001");
        ContentValues quiet = new ContentValues();
        quiet.put("showPopup", 0);
        context.getContentResolver().update(AlertContract.ALERTS_URI, quiet, null, null);

        new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0)
                .scanAlerts(mail("me@example.com", "ets:mom,+15550002", "Dinner at seven"));

        SmsManager sms = SmsManager.getDefault();
        assertEquals("+15550002", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Dinner at seven", shadowOf(sms).getLastSentTextMessageParams().getText());
        try (Cursor sent = context.getContentResolver().query(AlertContract.MESSAGES_URI,
                new String[] { "senderName" }, "type=1", null, "_id")) {
            assertEquals(2, sent.getCount());
            sent.moveToFirst();
            assertEquals("+15550001", sent.getString(0));
        }
    }
}

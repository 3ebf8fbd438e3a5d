/*
 * Tests the rules the alert pipeline relies on. TextSplitter breaks text into pages. SnoozeChecker
 * compares a stored end time with now. SpamFilter's script checks, whitelist, phrase matching and
 * trained classifier depend on rows inserted through the content resolver. EmailNotification
 * enforces the number_of_notifications limit. Preference values and table rows are written before
 * the class under test reads them, and the classifier sees new training rows only after
 * refreshModel.
 */
package app.alerts.transfer.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alerts.transfer.contacts.SpamFilter;
import app.alerts.transfer.provider.AlertContract;
import com.pelvofen.mailapplib.androidnotification.EmailNotification;
import app.contacts.SnoozeChecker;

/** The rules under the alert pipeline: page splitting, the snooze window, the spam checks, the notification count. */
@RunWith(RobolectricTestRunner.class)
public class PipelineRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void longTextIsSplitIntoPagesAtSpacesAndLongWordsAreCut() {
        // word0 to word9 are 5 characters and word10 to word39 are 6. After trim the text is 269
        // characters.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("word").append(i).append(' ');
        }
        List<String> pages = new ArrayList<>();
        // split is iterated rather than indexed, so the pages are copied into a list to count
        // them.
        for (String page : new TextSplitter(context).split(text.toString().trim())) {
            pages.add(page);
        }
        assertEquals(2, pages.size());
        assertTrue(pages.get(0).length() <= TextSplitter.PAGE_LENGTH);
        // The break falls on a space that belongs to neither page. word0 to word23 with their
        // spaces is 157 characters, and adding " word24" would make 164, so PAGE_LENGTH lies
        // between those two.
        assertTrue(pages.get(0).endsWith("word23") && pages.get(1).startsWith("word24"));

        List<String> cut = new ArrayList<>();
        for (String page : new TextSplitter(context).split(new String(new char[400]).replace('\0', 'x'))) {
            cut.add(page);
        }
        // A 400-character word has no space, so it is cut. If both full pages are PAGE_LENGTH
        // long, 400 = 160 + 160 + 80, which fits the bound from the first case.
        assertEquals(3, cut.size());
        assertEquals(TextSplitter.PAGE_LENGTH, cut.get(0).length());
        assertEquals(80, cut.get(2).length());
    }

    @Test
    public void snoozeLastsUntilTheStoredEndTime() {
        long now = System.currentTimeMillis();
        // snooze holds an end time in epoch milliseconds: a minute ahead means snoozed, a minute
        // past does not, and 0 never does.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("snooze", now + 60000).commit();
        assertTrue(SnoozeChecker.isSnoozed(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("snooze", now - 60000).commit();
        assertFalse(SnoozeChecker.isSnoozed(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("snooze", 0).commit();
        assertFalse(SnoozeChecker.isSnoozed(context));
    }

    @Test
    public void scriptFiltersFindTheirScriptOnly() {
        assertTrue(SpamFilter.containsHan("Sale \u4e2d\u6587"));
        assertTrue(SpamFilter.containsCyrillic("\u041f\u0440\u0438\u0432\u0435\u0442"));
        assertTrue(SpamFilter.containsArabic("\u0645\u0631\u062d\u0628\u0627"));
        // Each check is true only for text in its own script, and null gives false rather than an
        // exception.
        assertFalse(SpamFilter.containsHan("plain text") || SpamFilter.containsCyrillic("plain text")
                || SpamFilter.containsArabic(null));
    }

    @Test
    public void whitelistAndPhrasesGiveTheirAnswers() {
        ContentValues entry = new ContentValues();
        // The whitelist entry is a domain with a leading @. The first check below shows that a
        // sender written as a display name with the address in angle brackets matches it despite
        // different letter case.
        entry.put("address", "@friends.example");
        context.getContentResolver().insert(AlertContract.whitelistUri, entry);
        SpamFilter filter = new SpamFilter(context);
        assertTrue(filter.isWhitelisted("Ann <ann@Friends.example>"));
        assertFalse(filter.isWhitelisted("bob@other.example"));

        // Each of these two phrases gives its own nonzero value, and text with no listed phrase
        // gives 0.
        assertEquals(10, filter.matchSpamPhrase("Cheap VIAGRA here"));
        assertEquals(11, filter.matchSpamPhrase("Act now and save"));
        assertEquals(0, filter.matchSpamPhrase("Lunch at noon?"));
    }

    @Test
    public void classifierNeedsBothKindsOfTrainingAndThenSeparatesThem() {
        SpamFilter filter = new SpamFilter(context);
        train("Win money now", "claim your free prize money winner", 1);
        // refreshModel rereads the training rows. With only spam rows trained, classify returns
        // exactly 0.0.
        filter.refreshModel();
        assertEquals(0.0, filter.classify("free prize money"), 0.0);

        train("Project meeting", "agenda for the project meeting tomorrow", 0);
        train("Lunch", "shall we meet for lunch after the meeting", 0);
        filter.refreshModel();
        // With both kinds trained, spam-like text scores above 0.9 and meeting text below 0.1.
        assertTrue(filter.classify("claim your free prize money") > 0.9);
        assertTrue(filter.classify("project meeting agenda") < 0.1);
    }

    /**
     * Writes one training row through the provider. spam is 1 for spam and 0 for wanted mail.
     */
    private void train(String subject, String body, int spam) {
        ContentValues row = new ContentValues();
        row.put("subject", subject);
        row.put("body", body);
        row.put("isSpam", spam);
        context.getContentResolver().insert(AlertContract.trainingUri, row);
    }
    @Test
    public void numberOfNotificationsBoundsTheNotificationsShown() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("number_of_notifications", 2).commit();
        for (int id = 1; id <= 3; id++) {
            show(id);
        }
        // With a limit of 2, only two of the three notifications remain.
        assertEquals(2, shadowOf(manager).size());
        // The third message sits under notificationId(context, 1), so it took an existing slot
        // instead of adding a third. The sender set in show is the title.
        assertEquals("Message 3", shadowOf(manager).getNotification(EmailNotification.notificationId(context, 1))
                .extras.getString(Notification.EXTRA_TITLE));

        // Clearing first means the limit of 1 is checked on an empty manager: two shows leave one.
        manager.cancelAll();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("number_of_notifications", 1).commit();
        show(4);
        show(5);
        assertEquals(1, shadowOf(manager).size());
    }

    private void show(int id) {
        EmailNotification.NotificationBuilder builder = new EmailNotification.NotificationBuilder();
        // The context is set before build, since build and show need it for the notification
        // manager and preferences.
        builder.setContext(context);
        builder.setId(id);
        builder.setSender("Message " + id);
        builder.setSubject("Subject");
        builder.build().show();
    }
}

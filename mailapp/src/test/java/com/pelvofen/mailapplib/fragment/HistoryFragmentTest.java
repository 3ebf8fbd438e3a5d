/*
 * Exercises the history tab of the main screen: row order, relative dates, opening a row in the
 * mail viewer, deleting selected rows, clearing everything, a row whose message is missing, and
 * the incognito toggle. withHistory seeds one message and two history rows, the newer one pointing
 * at that message. Only after that does it start the main screen, so the tab's loader sees them;
 * the history tab is index 2. Rows are found by their sender text through the sender predicate,
 * and historyCount reads the provider back.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.activity.MainScreen.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.MainScreen;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Arguments alternate key and value, so an odd count indexes past the end. Every value is
     * stored as a string, and the new row's id is parsed from the last segment of the returned
     * URI.
     */
    private static int insert(android.net.Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return Integer.parseInt(app().getContentResolver().insert(uri, values).getLastPathSegment());
    }

    /**
     * Rows with no sender view answer false instead of failing the search.
     */
    private static Predicate<View> sender(String name) {
        return row -> row.findViewById(IdIds.txt_sender) != null
                && ((TextView) row.findViewById(IdIds.txt_sender)).getText().toString().equals(name);
    }

    private static int historyCount() {
        try (Cursor c = app().getContentResolver().query(AlertContract.HISTORY_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static MainActivity withHistory() {
        long now = System.currentTimeMillis();
        // The newer history row's notification_id is this message's id, which is what lets tapping
        // it open the viewer; the older row's -1 points at no message.
        int message = insert(AlertContract.MESSAGES_URI, "type", 0, "date", now, "replyTo", "alice@example.com");
        // Dated 7,200,000 ms (two hours) and 300,000 ms (five minutes) back, so the newer row is
        // listed first and its date reads '5 minutes ago'.
        insert(AlertContract.HISTORY_CONTENT_URI, "type", 0, "profile", "Default", "alert_name", "Boss",
                "date", now - 2 * 3600000, "sender", "Bob", "subject", "Old", "notification_id", -1);
        insert(AlertContract.HISTORY_CONTENT_URI, "type", 0, "profile", "Default", "alert_name", "Boss",
                "date", now - 5 * 60000, "sender", "Alice", "subject", "New", "notification_id", message);
        return MainScreen.start().get();
    }

    @Test
    public void theHistoryListsNewestFirstWithRelativeTimesAndOpensARow() throws Exception {
        MainActivity main = withHistory();
        HistoryFragment tab = MainScreen.tab(main, 2);
        ListView list = tab.getListView();
        int alice = Ui.find(list, sender("Alice"));
        // The first check ensures the newer row was found at all; the second that it sits above
        // the older one.
        assertTrue(alice >= 0 && alice < Ui.find(list, sender("Bob")));
        View row = Ui.row(list, alice);
        assertEquals("5 minutes ago", ((TextView) row.findViewById(IdIds.txt_date)).getText().toString());
        // The profile and the alert name are shown joined as 'profile: name'.
        assertEquals("Default: Boss", ((TextView) row.findViewById(IdIds.txt_profile)).getText().toString());

        Ui.tap(list, sender("Alice"));
        Ui.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), viewer.getComponent().getClassName());
    }

    @Test
    public void selectedRowsAreDeletedAndClearEmptiesTheHistory() {
        MainActivity main = withHistory();
        HistoryFragment tab = MainScreen.tab(main, 2);
        Ui.longPress(tab.getListView(), sender("Bob"));
        // actionMode and actionModeCallback are private and read by reflection. The delete item is
        // then sent straight to the callback rather than through a menu view.
        ActionMode mode = ReflectionHelpers.getField(tab, "actionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(tab, "actionModeCallback");
        callback.onActionItemClicked(mode, new RoboMenuItem(IdIds.menu_delete));
        Ui.idle();
        // Only the long-pressed row was removed, so one of the two remains.
        assertEquals(1, historyCount());

        // Clear asks for confirmation first. The count reaches zero only after the dialog's
        // positive button, and each idle lets the dialog or the delete complete.
        tab.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_clear));
        Ui.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(0, historyCount());
    }

    @Test
    public void aRowWhoseAlertIsGoneLeavesTheOtherRowsOpenable() throws Exception {
        // notification_id 999 matches no seeded message. Tapping this row first must not stop the
        // next tap from opening the viewer.
        insert(AlertContract.HISTORY_CONTENT_URI, "type", 0, "profile", "Default", "alert_name", "Boss",
                "date", System.currentTimeMillis(), "sender", "Carol", "subject", "Gone", "notification_id", 999);
        MainActivity main = withHistory();
        ListView list = MainScreen.<HistoryFragment>tab(main, 2).getListView();
        Ui.tap(list, sender("Carol"));
        Ui.tap(list, sender("Alice"));
        Ui.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(EmailViewerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incognitoIsSwitchedOnAndOff() {
        HistoryFragment tab = MainScreen.tab(MainScreen.start().get(), 2);
        MenuItem item = new RoboMenuItem(IdIds.menu_incognito);
        tab.onOptionsItemSelected(item);
        // The preference key is 'icognito' as the code spells it. The second read defaults to
        // true, so it passes only if false was actually stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("icognito", false));
        tab.onOptionsItemSelected(item);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("icognito", true));
    }
}

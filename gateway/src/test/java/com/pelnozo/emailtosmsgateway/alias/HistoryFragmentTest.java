/*
 * Tests the history screen in MainActivity. setUp stores a received mail and a sent SMS in the
 * messages table, each with a history entry linked to it through notification_id. It also grants
 * SMS, contacts and account permissions, accepts the start-up warnings and opens the history from
 * the drawer. Entries are listed newest first by date, so row 1 is the SMS (2000) and row 2 the
 * mail (1000). Tapping an entry opens what its message row holds. count() reads the history table
 * directly, so deletes are checked apart from the list.
 */
package com.pelnozo.emailtosmsgateway.alias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pelnozo.emailtosmsgateway.R;
import com.pelnozo.emailtosmsgateway.activity.MainActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

/** The gateway's history: its entries listed newest first, opened, deleted by selection and cleared. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ListView list;
    private int mail;

    private int insert(Uri table, ContentValues values) {
        // The provider returns the new row's uri, whose last segment is the row id that history
        // entries link to.
        return Integer.parseInt(context.getContentResolver().insert(table, values).getLastPathSegment());
    }

    /**
     * type 0 marks a mail entry and 256 a sent SMS, as setUp uses them. notificationId is the id
     * of the linked messages row.
     */
    private void entry(int type, String sender, String subject, long date, int notificationId) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("sender", sender);
        values.put("subject", subject);
        values.put("date", date);
        values.put("notification_id", notificationId);
        insert(AlertContract.HISTORY_CONTENT_URI, values);
    }

    @Before
    public void setUp() throws Exception {
        ContentValues message = new ContentValues();
        message.put("type", 0);
        message.put("senderName", "Bob");
        mail = insert(AlertContract.MESSAGES_URI, message);
        entry(0, "Bob", "ets:mum", 1000, mail);
        ContentValues sms = new ContentValues(); // as the gateway stores an SMS it sent
        sms.put("type", 1);
        sms.put("replyTo", "5550001");
        // The SMS entry's subject is the recipient's number. Its message row has type 1 and
        // replyTo set to that same number.
        entry(256, "mum", "5550001", 2000, insert(AlertContract.MESSAGES_URI, sms));
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.USE_CREDENTIALS);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("google_play_policy_warning", false).putBoolean("sms_warning", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_history, 0);
        Ui.idle();
        list = ((HistoryFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_fragment"))
                .getListView();
        // Both entries must be listed before any test taps a row.
        Ui.await(() -> Ui.rows(list) == 2);
    }

    private int count() {
        try (Cursor cursor = context.getContentResolver().query(AlertContract.HISTORY_CONTENT_URI, null, null,
                null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void entriesAreListedAndOpened() throws Exception {
        // newest first: the sent SMS, then the mail
        ImageView icon = Ui.row(list, 1).findViewById(R.id.img_icon);
        // Row 1 shows the history_sms icon, so the SMS dated 2000 sits above the mail dated 1000.
        assertEquals(R.drawable.history_sms, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Ui.tap(list, 1);
        Ui.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent smsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, smsApp.getAction());
        // The composer is addressed from the message row's replyTo.
        assertEquals("smsto:5550001", smsApp.getDataString());

        Ui.tap(list, 2);
        Ui.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the mail's message id as notification_info_id. The default of -1 makes a
        // missing extra fail the comparison.
        assertEquals(mail, viewer.getIntExtra("notification_info_id", -1));
    }

    @Test
    public void theSelectedEntriesAreDeleted() throws Exception {
        // The long press selects row 2, the mail, so after delete only the SMS with subject
        // 5550001 remains, and a "deleted" toast shows.
        Ui.longPress(list, 2);
        Ui.tapText(activity.getWindow().getDecorView(), context.getString(R.string.menu_delete));
        assertEquals(1, count());
        Ui.await(() -> Ui.rows(list) == 1);
        assertEquals(context.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("5550001", ((TextView) Ui.row(list, 1).findViewById(R.id.txt_subject)).getText().toString());
    }

    @Test
    public void clearDeletesEveryEntry() {
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(0, count());
    }

    @Test
    public void anEntryWhoseMessageIsGoneOpensNothingAndLaterEntriesStillOpen() throws Exception {
        // Dated 3000, this entry goes to the top and points at mail + 100, an id with no message
        // row. Tapping it only shows the no_history_detail toast, and row 2, the SMS, still opens
        // its composer.
        entry(0, "Ann", "ets:dad", 3000, mail + 100);
        Ui.await(() -> Ui.rows(list) == 3);
        Ui.tap(list, 1);
        assertEquals(context.getString(R.string.no_history_detail), ShadowToast.getTextOfLatestToast());
        Ui.tap(list, 2);
        Ui.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void incognitoIsSwitchedOnAndOff() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_incognito, 0);
        // Same "icognito" preference and toggle as on the alias screen.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("icognito", false));
        menu.performIdentifierAction(R.id.menu_incognito, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("icognito", true));
    }
}

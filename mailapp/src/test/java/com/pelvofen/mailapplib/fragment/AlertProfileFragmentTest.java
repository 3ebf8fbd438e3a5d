/*
 * Runs the alert profiles tab of MainActivity and the screens it opens. Profiles are created, made
 * active, renamed, copied and deleted through the tab's menu items, dialogs and action mode. The
 * tab's listing of e-mail and SMS alerts is checked, including how disabled alerts look and how a
 * tap opens the editor. The reorder entry and the separate profile picker are also exercised. Bulk
 * creation of alerts from contacts uses two contact providers with fixed rows; the slower one
 * blocks its list query until the test releases it. Rows are located through row(), which reads
 * each view's RowTag, and the Ui helpers wait for, tap and long-press them.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.activity.MainScreen.app;
import static com.pelvofen.mailapplib.activity.MainScreen.dialog;
import static com.pelvofen.mailapplib.activity.MainScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AlertEditActivity;
import com.pelvofen.mailapplib.activity.AlertOrderActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.MainScreen;
import com.pelvofen.mailapplib.activity.ProfileActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.adapter.RowTag;
import app.alerts.transfer.provider.AlertContract;
import app.launch.QueryOnlyProvider;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class AlertProfileFragmentTest {

    /**
     * Every provider read and write in these tests goes through the application's resolver
     * obtained from MainScreen.app().
     */
    private final ContentResolver resolver = app().getContentResolver();

    /**
     * A row matches when its RowTag has the given section and type 0 and its txt view contains the
     * text. An empty text therefore matches any type-0 row in that section.
     */
    private static Predicate<View> row(int section, String text) {
        return v -> v.getTag() instanceof RowTag && ((RowTag) v.getTag()).viewId == section
                && ((RowTag) v.getTag()).type == 0 && ((TextView) v.findViewById(IdIds.txt)).getText().toString().contains(text);
    }

    private int profileId(String name) {
        try (Cursor c = resolver.query(AlertContract.PROFILES_URI, null, "name=?", new String[]{name}, null)) {
            // Returns -1 when no profile has that name, which the delete checks rely on.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("_id")) : -1;
        }
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            // Counts the rows matching the selection; the arguments bind to its "?" placeholders
            // in order.
            return c.getCount();
        }
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets whatever the positive button posts run before the caller checks its
        // effects.
        Ui.idle();
    }

    @Test
    public void profilesAreCreatedChosenRenamedCopiedAndDeletedAndAnEmptyNameIsRefused() throws Exception {
        MainActivity main = MainScreen.start().get();
        AlertProfileFragment tab = MainScreen.tab(main, 1);

        tab.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_add));
        Ui.idle();
        // Item 0 of the profile dialog leads to the name dialog.
        shadowOf((AlertDialog) dialog(main, "dialog_profile")).clickOnItem(0);
        Ui.idle();
        Dialog name = dialog(main, "dialog_add");
        // Confirming with an empty name shows the enter-name toast, and the dialog must stay open
        // so the name can still be typed.
        ok(name);
        assertEquals(main.getString(StringIds.enter_profile_name), ShadowToast.getTextOfLatestToast());
        assertTrue(name.isShowing());
        type(name, "Work");
        ok(name);
        int work = profileId("Work");
        // A newly created profile starts with two alerts of type 1.
        assertEquals(2, count(AlertContract.ALERTS_URI, "profile_id=? AND type=1", Integer.toString(work)));

        Ui.await(() -> Ui.find(tab.getListView(), row(IdIds.profile, "Work")) >= 0);
        // Tapping a profile row stores its id under active_profile_id; 1 is the value read when
        // nothing is stored.
        Ui.tap(tab.getListView(), row(IdIds.profile, "Work"));
        assertEquals(work, PreferenceManager.getDefaultSharedPreferences(app()).getInt("active_profile_id", 1));

        // Rename acts on the active profile and keeps its id, so the renamed row is still the Work
        // profile.
        tab.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_rename));
        Ui.idle();
        type(dialog(main, "dialog_rename"), "Home");
        ok(dialog(main, "dialog_rename"));
        assertEquals(work, profileId("Home"));

        // A copy becomes a new profile with its own two alert rows.
        tab.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_copy_profile));
        Ui.idle();
        type(dialog(main, "dialog_copy_profile"), "Copy");
        ok(dialog(main, "dialog_copy_profile"));
        int copy = profileId("Copy");
        assertEquals(2, count(AlertContract.ALERTS_URI, "profile_id=?", Integer.toString(copy)));

        // Idling lets the list show the renamed and copied rows before they are long-pressed.
        Ui.idle();
        Ui.longPress(tab.getListView(), row(IdIds.profile, "Home"));
        Ui.longPress(tab.getListView(), row(IdIds.profile, "Copy"));
        // The tab keeps its action mode and callback in private fields, which are read by
        // reflection so that the delete item can be sent as the contextual bar would send it.
        ActionMode mode = ReflectionHelpers.getField(tab, "actionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(tab, "actionModeCallback");
        callback.onActionItemClicked(mode, new RoboMenuItem(IdIds.menu_delete));
        Ui.idle();
        assertEquals(-1, profileId("Home"));
        assertEquals(-1, profileId("Copy"));
        // After both profiles are deleted, the active profile reads as 1, whether stored or taken
        // from the default.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("active_profile_id", 1));
    }

    @Test
    public void theTabListsTheProfilesEmailAndSmsAlertsDimsTheDisabledAndATapOpensTheAlertToDisableIt() throws Exception {
        // An e-mail alert (message type 0) and an SMS alert (message type 1), both in profile 1.
        AlertContract.AlertCreator.createAlert(app(), 1, 3, "Invoices", 1, 0);
        AlertContract.AlertCreator.createAlert(app(), 1, 8, "Codes", 1, 1);
        ContentValues disabled = new ContentValues();
        disabled.put("enabled", 0);
        // The SMS alert is disabled directly in the provider before the tab first loads.
        resolver.update(AlertContract.ALERTS_URI, disabled, "name='Codes'", null);
        // The flag is stored before MainScreen.start, so the tab finds it already off when it
        // opens.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("show_email_default_alert_hint_dialog", false).apply();
        MainActivity main = MainScreen.start().get();
        AlertProfileFragment tab = MainScreen.tab(main, 1);

        ListView list = tab.getListView();
        Ui.await(() -> Ui.find(list, row(IdIds.sms_alerts, "Codes")) >= 0);
        // Invoices must come after another e-mail row, and the SMS section must come after the
        // e-mail alerts.
        assertTrue(Ui.find(list, row(IdIds.email_alerts, "Invoices")) > Ui.find(list, row(IdIds.email_alerts, "")));
        assertTrue(Ui.find(list, row(IdIds.sms_alerts, "Codes")) > Ui.find(list, row(IdIds.email_alerts, "Invoices")));
        // A disabled alert is shown with its txt view disabled, while an enabled alert's stays
        // enabled.
        assertFalse(Ui.row(list, Ui.find(list, row(IdIds.sms_alerts, "Codes"))).findViewById(IdIds.txt).isEnabled());
        assertTrue(Ui.row(list, Ui.find(list, row(IdIds.email_alerts, "Invoices"))).findViewById(IdIds.txt).isEnabled());

        Ui.tap(list, row(IdIds.email_alerts, "Invoices"));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor intent marks the alert as not the default alert and as e-mail type.
        assertEquals(0, edit.getIntExtra("is_default_alert", -1));
        assertEquals(0, edit.getIntExtra("alert_type", -1));

        // The editor is built from the very intent the tab sent. Selecting state item 0 and saving
        // must make the tab dim the row again without the tab being restarted.
        AlertEditActivity editor = Robolectric.buildActivity(AlertEditActivity.class, edit).setup().get();
        ((Spinner) editor.findViewById(R.id.spn_state)).setSelection(0);
        shadowOf(editor).clickMenuItem(IdIds.menu_save);
        Ui.await(() -> Ui.find(list, row(IdIds.email_alerts, "Invoices").and(v -> !v.findViewById(IdIds.txt).isEnabled())) >= 0);
    }

    @Test
    public void theProfileScreenMakesTheTappedProfileActiveAndCloses() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "Night");
        // The inserted profile's id is the last segment of the returned URI, and the click below
        // passes it as the row id.
        int night = Integer.parseInt(resolver.insert(AlertContract.PROFILES_URI, values).getLastPathSegment());
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // The picker lists profile 1 and Night, and the row of the active profile 1 is checked.
        Ui.await(() -> Ui.rows(list) == 2);
        assertTrue(((RadioButton) Ui.row(list, 0).findViewById(IdIds.rbn)).isChecked());
        // Clicking row 1 with Night's id makes Night active and closes the screen.
        list.performItemClick(Ui.row(list, 1), 1, night);
        assertEquals(night, PreferenceManager.getDefaultSharedPreferences(app()).getInt("active_profile_id", 1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reorderOpensItsScreenOnceThereAreAlertsToOrder() throws Exception {
        MainActivity main = MainScreen.start().get();
        AlertProfileFragment tab = MainScreen.tab(main, 1);
        tab.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_reorder));
        Ui.idle();
        // With no alerts in the profile, choosing item 0 of the reorder dialog starts nothing.
        shadowOf((AlertDialog) dialog(main, "dialog_reorder")).clickOnItem(0);
        Ui.idle();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Once two e-mail alerts exist, the same choice opens AlertOrderActivity with the profile
        // id passed as the string "1".
        AlertContract.AlertCreator.createAlert(app(), 1, 3, "One", 1, 0);
        AlertContract.AlertCreator.createAlert(app(), 1, 3, "Two", 2, 0);
        Ui.await(() -> Ui.find(tab.getListView(), row(IdIds.email_alerts, "Two")) >= 0);
        tab.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_reorder));
        Ui.idle();
        shadowOf((AlertDialog) dialog(main, "dialog_reorder")).clickOnItem(0);
        Ui.idle();
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("1", order.getStringExtra("profile_id"));
    }

    /** The device's contacts: two people with e-mail addresses. */
    public static class Contacts extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts list query always yields the ids 1 and 2.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                people.addRow(new Object[]{"1"});
                people.addRow(new Object[]{"2"});
                return people;
            }
            // Any other URI is treated as the e-mail lookup for one contact, keyed by the first
            // selection argument: two addresses for id 1 and one for any other id.
            MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA1});
            if (args[0].equals("1")) {
                emails.addRow(new Object[]{"Alice", "alice@example.com"});
                emails.addRow(new Object[]{"Alice", "alice@work.example"});
            } else {
                emails.addRow(new Object[]{"Bob", "bob@example.com"});
            }
            return emails;
        }
    }

    @Test
    public void bulkAddMakesAnAlertForEveryContactWithItsAddresses() throws Exception {
        // Registers Contacts under the contacts authority, so the tab's contact queries reach it
        // once READ_CONTACTS is granted.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(main()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = MainScreen.start().get();
        AlertProfileFragment tab = MainScreen.tab(main, 1);

        tab.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_bulk_add));
        Ui.idle();
        shadowOf((AlertDialog) dialog(main, "bulk_add_dialog_tag")).clickOnItem(0);
        // Bulk add finishes later, so the test waits for its toast.
        Ui.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(StringIds.alerts_created), ShadowToast.getTextOfLatestToast());
        try (Cursor alice = resolver.query(AlertContract.ALERTS_URI, null, "name='Alice'", null, null)) {
            alice.moveToFirst();
            // The contact with two addresses gets trigger_mode 1 and one sender trigger of type 2
            // per address; the contact with one address gets a single alert in profile 1.
            assertEquals(1, alice.getInt(alice.getColumnIndex("trigger_mode")));
            assertEquals(2, count(AlertContract.TRIGGERS_URI, "alert_id=? AND triggerType=2",
                    alice.getString(alice.getColumnIndex("_id"))));
        }
        assertEquals(1, count(AlertContract.ALERTS_URI, "name='Bob' AND profile_id=1"));
    }

    /**
     * shadowOf needs the Application type to reach grantPermissions.
     */
    private static android.app.Application main() {
        return (android.app.Application) app();
    }

    /** The same contacts, whose list is held back until the test lets it go. */
    public static class SlowContacts extends Contacts {
        /**
         * asked opens once the contacts list query starts, and answer holds that query until the
         * test counts it down; each fires only once.
         */
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the list query blocks, so the e-mail lookups that follow run straight through.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                asked.countDown();
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    // Wrapped because query cannot throw the checked InterruptedException.
                    throw new IllegalStateException(e);
                }
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    @Test
    public void bulkAddGoesOnWhenTheUserLeavesTheScreenWhileItRuns() throws Exception {
        SlowContacts contacts = Robolectric.setupContentProvider(SlowContacts.class, ContactsContract.AUTHORITY);
        shadowOf(main()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<MainActivity> screen = MainScreen.start();
        AlertProfileFragment tab = MainScreen.tab(screen.get(), 1);

        tab.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_bulk_add));
        Ui.idle();
        shadowOf((AlertDialog) dialog(screen.get(), "bulk_add_dialog_tag")).clickOnItem(0);
        // The test thread waits here while the query is blocked, which shows bulk add runs on
        // another thread; 30 seconds bounds the wait.
        assertTrue(contacts.asked.await(30, TimeUnit.SECONDS));
        // The screen is destroyed while the query is still held.
        screen.pause().stop().destroy();
        // Once the query is released, both contacts' alerts must still be written even though the
        // screen that started the work is gone.
        contacts.answer.countDown();
        Ui.await(() -> count(AlertContract.ALERTS_URI, "name='Bob' AND profile_id=1") == 1);
        assertEquals(1, count(AlertContract.ALERTS_URI, "name='Alice' AND trigger_mode=1"));
    }
}

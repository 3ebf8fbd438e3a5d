/*
 * Drives the first tab of MainActivity, a SettingsFragment list, under Robolectric and checks what
 * tapping its rows does: which screen or system settings page starts, which preference changes,
 * and what each row's preview text shows afterwards. Rows are found by view id through Ui.find and
 * Ui.row, so the tests keep working when rows move or when some rows are hidden. Preferences are
 * read from the default SharedPreferences of the same application the screen writes to.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.activity.MainScreen.app;
import static app.launch.Ui.id;
import static com.pelvofen.mailapplib.activity.MainScreen.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvofen.mailapplib.activity.AccountActivity;
import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;
import com.pelvofen.mailapplib.activity.LogActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.MainScreen;
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity;
import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelvofen.mailapplib.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.data.DaysFormatter;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Shares the store the fragment writes to, so a read after a tap sees the change; every
     * default passed to a get call below differs from the value the test expects, so a key that
     * was never written fails the assertion.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    /**
     * Ui.find gives the row's position in the list, and -1 when no row has that id, which the
     * time-row checks rely on; Ui.row turns that position into the row view.
     */
    private static View row(ListView list, int viewId) {
        return Ui.row(list, Ui.find(list, id(viewId)));
    }

    /**
     * Reads the summary text from the row's txt_preview view; if the row has no such view,
     * findViewById returns null and the call fails with a NullPointerException.
     */
    private static String preview(ListView list, int viewId) {
        return ((TextView) row(list, viewId).findViewById(IdIds.txt_preview)).getText().toString();
    }

    /**
     * Depth-first walk that collects every view of the given type in layout order and does not
     * search inside a view that matched; the dialog checks depend on this order to tell the
     * pickers and the day boxes apart.
     */
    private static <T extends View> void views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    @Test
    public void rowsThatOpenAScreenOpenIt() {
        MainActivity main = MainScreen.start().get();
        ListView list = MainScreen.<SettingsFragment>tab(main, 0).getListView();
        // Each pair maps a row id to the activity class its tap must start.
        Object[][] rows = {
            {IdIds.email_accounts, AccountActivity.class}, {IdIds.configure_notifications, ConfigureNotificationsActivity.class},
            {IdIds.transfer_settings_and_data, TransferActivity.class}, {IdIds.advanced_settings, AdvancedActivity.class},
            {IdIds.view_log, LogActivity.class}, {IdIds.old_smartwatches, OldSmartwatchesActivity.class},
            {IdIds.personalize_cards, ConfigureAccessoriesActivity.class}, {IdIds.widget, WebActivity.class},
        };
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // activity started by the tap just before it.
        for (Object[] row : rows) {
            Ui.tap(list, id((Integer) row[0]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
        }
        // The volume row is checked by action rather than by component because it opens the system
        // sound settings, not a screen of the app.
        Ui.tap(list, id(IdIds.volume));
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rowsShowTheirValuesAndTheirClicksChangeThem() {
        // One account is inserted before the screen starts, so the accounts row preview must be
        // the plural resource for a count of 1.
        ContentValues account = new ContentValues();
        account.put("description", "Work");
        app().getContentResolver().insert(AlertContract.ACCOUNTS_URI, account);
        MainActivity main = MainScreen.start().get();
        ListView list = MainScreen.<SettingsFragment>tab(main, 0).getListView();
        assertEquals(main.getResources().getQuantityString(app.alerts.transfer.CommonIds.accounts, 1, 1),
                preview(list, IdIds.email_accounts));

        // alerts_enabled reads as true when unset, so a single tap must turn it off both in the
        // preferences and on the row's chk switch.
        Ui.tap(list, id(IdIds.alerts_enabled));
        assertFalse(prefs.getBoolean("alerts_enabled", true));
        assertFalse(((CompoundButton) row(list, IdIds.alerts_enabled).findViewById(IdIds.chk)).isChecked());

        // The time row exists only while do-not-disturb is on; -1 from Ui.find means the row is
        // not in the list.
        assertEquals(-1, Ui.find(list, id(IdIds.time)));
        Ui.tap(list, id(IdIds.enable_do_not_disturb));
        assertTrue(prefs.getBoolean("enable_do_not_disturb", false));
        Ui.tap(list, id(IdIds.time));
        AlertDialog time = (AlertDialog) dialog(main, "timeDialog");
        List<NumberPicker> pickers = new ArrayList<>();
        views(time.getWindow().getDecorView(), NumberPicker.class, pickers);
        List<CheckBox> days = new ArrayList<>();
        views(time.getWindow().getDecorView(), CheckBox.class, days);
        // The picker order is start hour, start minute, end hour, end minute: setting indexes 0, 2
        // and 3 to 22, 7 and 30 and leaving index 1 at 0 gives the preview 22:00 - 07:30.
        days.get(0).setChecked(false);
        pickers.get(0).setValue(22);
        pickers.get(2).setValue(7);
        pickers.get(3).setValue(30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ui.idle runs the dialog's click handling and the list refresh before the preferences and
        // the preview are read.
        Ui.idle();
        assertEquals(22, prefs.getInt("do_not_disturb_start_hour", 0));
        assertEquals(30, prefs.getInt("do_not_disturb_end_min", 0));
        // With 127 as the default, unchecking only the first day box leaves 126, so that box
        // clears the lowest bit.
        assertEquals(126, prefs.getInt("do_not_disturb_days", 127));
        assertEquals("22:00 - 07:30\n" + DaysFormatter.format(main, 126), preview(list, IdIds.time));
        Ui.tap(list, id(IdIds.enable_do_not_disturb));
        assertEquals(-1, Ui.find(list, id(IdIds.time)));

        Ui.tap(list, id(IdIds.notice_action));
        // Choosing the second item of the notice-action dialog stores index 1, and the row preview
        // then shows the app string.
        shadowOf((AlertDialog) dialog(main, "tag_notice_action_dialog")).clickOnItem(1);
        Ui.idle();
        assertEquals(1, prefs.getInt("notice_action", 0));
        assertEquals(main.getString(StringIds.app), preview(list, IdIds.notice_action));
    }

    @Test
    public void smsStaysOffWhenItsPermissionsAreDenied() {
        MainActivity main = MainScreen.start().get();
        SettingsFragment tab = MainScreen.tab(main, 0);
        Ui.tap(tab.getListView(), id(IdIds.sms));
        // The denied result goes straight to the fragment, so the sms preference must stay at its
        // false default and not be switched on by the earlier tap.
        tab.onRequestPermissionsResult(1 << 7, new String[] {Manifest.permission.RECEIVE_SMS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("sms", false));
    }
}

/*
 * Opens ConfigureNotificationsActivity under Robolectric and drives its list through the Ui
 * helpers and the latest shown dialog. Each change is then checked in the stored preference or
 * alert column, and where it matters, in the notification and channel that the next scan through a
 * fresh AlertManager posts. Rows are looked up by id, not position, since rows come and go, and
 * since loaders fill previews in the background awaitPreview polls until the text shows. The find
 * helpers walk a dialog's view tree to reach its SeekBars and Buttons by their order.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IconResolver;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.command.CommandLabels;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;
import com.android.billingclient.api.BillingClient;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;
import com.pelvofen.mailapplib.activity.MainScreen;
import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The notification settings screen: each row shows its value, a change is stored, the next alert uses it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ConfigureNotificationsActivity settings;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Grants the notification permission and allows exact alarms, so the scans in these tests
        // can post and schedule.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        settings = Robolectric.buildActivity(ConfigureNotificationsActivity.class).setup().get();
        list = settings.findViewById(android.R.id.list);
        // Lets pending main-thread work run before the tests read the list.
        Ui.idle();
    }

    /** The row with the id, as the list draws it now. */
    private View row(int id) {
        // Finds the row's position by id, then returns the view the list draws there.
        return Ui.row(list, Ui.find(list, Ui.id(id)));
    }

    private void tap(int id) {
        Ui.tap(list, Ui.id(id));
    }

    private String preview(int id) {
        return ((TextView) row(id).findViewById(IdIds.txt_preview)).getText().toString();
    }

    /** The list's loaders read in the background: waits for the row to show the text. */
    private void awaitPreview(int id, String text) throws Exception {
        Ui.await(() -> text.equals(preview(id)));
    }

    private static void pick(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Settings may open either the AndroidX or the framework AlertDialog, so both are handled.
        ListView items = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        // Uses the item index as both position and id, with no view, as a tap on that entry would.
        items.performItemClick(null, item, item);
        // Runs the choice's handlers before the caller checks the result.
        Ui.idle();
    }

    private static <T extends View> T find(View view, Class<T> type, int index) {
        // One-element array used as a counter shared by all recursive calls.
        int[] seen = { 0 };
        return type.cast(find(view, type, index, seen));
    }

    private static View find(View view, Class<?> type, int index, int[] seen) {
        // The && means only views of the type are counted; the search is depth-first in pre-order,
        // so index 2 gives the third match.
        if (type.isInstance(view) && seen[0]++ == index) {
            return view;
        }
        // Non-group views skip the loop and return null below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, index, seen);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void eachRowShowsItsValueAndTheNextAlertUsesTheChange() throws Exception {
        // Waits for the loaders to fill the sound row before any change is made.
        awaitPreview(IdIds.sound, "Default sound");

        tap(IdIds.icon);
        // Icon item 2, stored as ic_not_green and checked on the posted alert below.
        pick(2);
        tap(IdIds.priority);
        // Priority item 4 shows label 2 and is expected to give PRIORITY_MAX, whose value is 2.
        pick(4);
        assertEquals(context.getString(IconResolver.Priority.labelRes(2)), preview(IdIds.priority));
        tap(IdIds.command_1);
        pick(3);
        // Command item 3 is expected to show label 2, the title later read from the alert's first
        // action.
        String reply = context.getString(CommandLabels.label(2));
        assertEquals(reply, preview(IdIds.command_1));

        // the LED rows appear once the LED is on, and stay single however often the list is drawn
        tap(IdIds.led);
        // Dismisses the dialog opened by the LED row; the LED rows are in the list from here on.
        ShadowDialog.getLatestDialog().dismiss();
        // Drawing the LED row three times must not add rows to the adapter.
        int rows = list.getAdapter().getCount();
        for (int redraw = 0; redraw < 3; redraw++) {
            row(IdIds.led_off);
        }
        assertEquals(rows, list.getAdapter().getCount());
        tap(IdIds.led_color);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first bar at 255 and the third at 0 are expected to give the channel light
        // 0xFFFF0000 once the first button confirms.
        find(picker.getWindow().getDecorView(), SeekBar.class, 0).setProgress(255);
        find(picker.getWindow().getDecorView(), SeekBar.class, 2).setProgress(0);
        find(picker.getWindow().getDecorView(), Button.class, 0).performClick();
        tap(IdIds.led_off);
        Dialog slider = ShadowDialog.getLatestDialog();
        // Progress 5 is shown as 0.5 s and stored as 500 ms, so each step is 100 ms.
        find(slider.getWindow().getDecorView(), SeekBar.class, 0).setProgress(5);
        ((AlertDialog) slider).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(context.getString(StringIds.format_secs, 0.5), preview(IdIds.led_off));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(DrawableIds.ic_not_green, prefs.getInt("not_icon_id", 0));
        assertEquals(500, prefs.getInt("led_off", 0));

        AlertContract.AlertEmails.addAddress(context, "1", 3, "invoice");
        new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0)
                .scanAlerts(TestMessage.mail("ann@example.com", "Invoice 42", "Please pay"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The newest notification is the one this scan posted.
        Notification alert = shown.get(shown.size() - 1);
        assertEquals(DrawableIds.ic_not_green, alert.getSmallIcon().getResId());
        assertEquals(Notification.PRIORITY_MAX, alert.priority);
        // from Android 8 the light is the notification channel's
        NotificationChannel channel = manager.getNotificationChannel(alert.getChannelId());
        assertTrue(channel.shouldShowLights());
        assertEquals(0xFFFF0000, channel.getLightColor());
        assertEquals(reply, alert.actions[0].title.toString());
    }

    @Test
    public void notificationButtonsSetToCloseAndDisablePopupsDoSo() throws Exception {
        // Item 9 for the first button and item 10 for the second: Close and Disable popups.
        tap(IdIds.command_1);
        pick(9);
        tap(IdIds.command_2);
        pick(10);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Popups are on once, before the loop; since they are not reset, Close (button 0) has to
        // run first.
        prefs.edit().putBoolean("show_popup_nofications", true).commit();
        AlertContract.AlertEmails.addAddress(context, "1", 3, "invoice");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int button = 0; button < 2; button++) {
            new AlertManager(context, new Handler(Looper.getMainLooper()), "Default", 0)
                    .scanAlerts(TestMessage.mail("ann@example.com", "Invoice " + button, "Please pay"));
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            Notification alert = shown.get(shown.size() - 1);
            // Fires the action at the index under test on the newest alert.
            alert.actions[button].actionIntent.send();
            Ui.idle();
            // Either action removes the alert from the shown notifications.
            assertFalse(shadowOf(manager).getAllNotifications().contains(alert));
            // "Close" leaves the popups on, "Disable popups" turns them off
            assertEquals(button == 0, prefs.getBoolean("show_popup_nofications", false));
        }
    }

    @Test
    public void aVibrationIsChosenOnlyWhenPaidForAndGoesToTheAlert() throws Exception {
        // Without the purchase, tapping vibrate must start nothing, or something other than the
        // chooser.
        tap(IdIds.vibrate);
        Intent offer = shadowOf(settings).getNextStartedActivity();
        assertTrue(offer == null || !ChooseVibrationActivity.class.getName().equals(offer.getComponent().getClassName()));

        // Records the vibration product as bought, after which the same tap opens the chooser.
        BillingClient.recordPurchaseForTest(context, BillingManager.vibrateSku.getProductId());
        tap(IdIds.vibrate);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChooseVibrationActivity.class.getName(), chooser.getComponent().getClassName());
        ChooseVibrationActivity vibrations = Robolectric.buildActivity(ChooseVibrationActivity.class, chooser).setup().get();
        ListView patterns = vibrations.findViewById(android.R.id.list);
        Predicate<View> named = row -> row.findViewById(IdIds.txt) != null
                && "Double".equals(((TextView) row.findViewById(IdIds.txt)).getText().toString());
        // The pattern list loads in the background; waits until the row named "Double" is there.
        Ui.await(() -> Ui.find(patterns, named) >= 0);
        Ui.tap(patterns, named);
        // Choosing the pattern stores vibrateId 3 on alert 1 and turns vibrateOnSound on.
        try (Cursor cursor = context.getContentResolver().query(AlertContract.ALERTS_URI,
                new String[] { "vibrateId", "vibrateOnSound" }, "_id=1", null, null)) {
            cursor.moveToFirst();
            assertEquals(3, cursor.getInt(0));
            assertEquals(1, cursor.getInt(1));
        }
        // The settings row shows the chosen pattern's name.
        awaitPreview(IdIds.vibrate, "Double");

        // The record row starts RecordVibrationActivity.
        Ui.tap(patterns, Ui.id(IdIds.record_my_own));
        assertEquals(RecordVibrationActivity.class.getName(),
                shadowOf(vibrations).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNumberOfNotificationsIsStillSavedAfterTheScreenTurns() {
        ActivityController<ConfigureNotificationsActivity> screen =
                Robolectric.buildActivity(ConfigureNotificationsActivity.class).setup();
        Ui.tap(screen.get().findViewById(android.R.id.list), Ui.id(IdIds.number_of_notifications));
        // The dialog opened before the screen is recreated is looked up again by its tag on the
        // new activity.
        screen.recreate();
        Ui.idle();
        Dialog dialog = MainScreen.dialog(screen.get(), "dialog_tag_number_of_notifications");
        MainScreen.type(dialog, "3");
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // The default of 1 differs from the typed 3, so only a stored value passes.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(context).getInt("number_of_notifications", 1));
    }
}

/*
 * Drives the battery alert screens end to end under Robolectric. The list's add item starts the
 * editor, and the editor saves a trigger level into the alert provider. Tapping the list row
 * reopens that alert for editing. The monitor then posts a notification once a reported level
 * reaches the saved one, and the list's selection mode deletes the alert. The three static helpers
 * are shared with the other screen tests: editAndSave fills and saves an editor built from a
 * recorded intent, tapFirstRow waits for the loader and returns the intent a tap started, and
 * count reads rows back from the provider. All steps share one test because each one needs the row
 * the step before it left.
 */
package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.BatteryEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alert.BatteryMonitor;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class BatteryEditFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the edit screen the list started, types the level and saves. */
    static void editAndSave(Class<? extends FragmentActivity> screen, Intent started, int field, String text) {
        // The editor is built from the intent the list recorded, so it sees the same extras, such
        // as the id when editing. The save item must finish the activity, or the assertion fails
        // before any caller reads the provider.
        FragmentActivity edit = Robolectric.buildActivity(screen, started).setup().get();
        ((EditText) edit.findViewById(field)).setText(text);
        shadowOf(edit).clickMenuItem(IdIds.menu_save);
        assertTrue(edit.isFinishing());
    }

    /** Taps the first row of a list once the loader has filled it, and returns what it started. */
    static Intent tapFirstRow(FragmentActivity activity) throws Exception {
        // Header views come before data rows, so the first data row's position equals the header
        // count; with no headers it is 0.
        ListView list = activity.findViewById(android.R.id.list);
        int first = list.getHeaderViewsCount();
        // The list is filled asynchronously by a loader, so this waits until a child exists past
        // the headers; clicking before that would reach for a view that isn't there.
        Ui.await(() -> list.getChildCount() > first);
        list.performItemClick(list.getChildAt(first), first, list.getItemIdAtPosition(first));
        // getNextStartedActivity removes the intent it returns, so a second call would give a
        // later intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The selection is a raw where clause with no arguments, and null counts every row.
     * try-with-resources closes the cursor even when the caller's assertion fails.
     */
    static int count(Context context, Uri uri, String selection) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void batteryAlertIsAddedEditedFiredAndDeleted() throws Exception {
        BatteryActivity list = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        shadowOf(list).clickMenuItem(IdIds.menu_add);
        // The add item only records the editor intent, so editAndSave builds that editor by hand.
        editAndSave(BatteryEditActivity.class, shadowOf(list).getNextStartedActivity(), IdIds.edt, "20");
        // enabled=1 in the selection checks that a new alert is saved switched on.
        assertEquals(1, count(context, AlertContract.BATTERY_URI, "triggerLevel=20 AND enabled=1"));

        Intent edit = tapFirstRow(list);
        // An id above zero shows the row intent names the saved alert, so the save below updates
        // it rather than inserting. The single row at 25 that follows confirms this.
        assertTrue(edit.getIntExtra("id", 0) > 0);
        editAndSave(BatteryEditActivity.class, edit, IdIds.edt, "25");
        assertEquals(1, count(context, AlertContract.BATTERY_URI, "triggerLevel=25"));

        // the service hands the level of each battery broadcast to the monitor, then scans
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The runnable passed as the second argument does nothing here; the notification manager's
        // shadow is what records a firing.
        BatteryMonitor monitor = new BatteryMonitor(context, () -> { });
        // A level of 30 is above the saved trigger of 25, so the first scan posts nothing;
        // reporting exactly 25 is enough for the second scan to post one.
        monitor.onBatteryLevel(30);
        monitor.scan(context);
        assertEquals(0, shadowOf(notifications).size());
        monitor.onBatteryLevel(25);
        monitor.scan(context);
        assertEquals(1, shadowOf(notifications).size());

        ListView rows = list.findViewById(android.R.id.list);
        // The long-click listener is called directly on the child at position 1 to start the
        // list's selection mode with that row chosen.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        // the selection mode's Delete
        Ui.idle();
        // The delete item belongs to the selection mode's bar, so it is looked up from the
        // window's decor view rather than the activity's content.
        list.getWindow().getDecorView().findViewById(IdIds.menu_delete).performClick();
        // With a null selection every row counts, so zero shows the one alert is gone.
        assertEquals(0, count(context, AlertContract.BATTERY_URI, null));
    }
}

/*
 * Checks the drag-to-reorder screen for e-mail alerts of profile 1. Three alerts with no triggers
 * are inserted with rising fireOrder, and the one with the highest fireOrder is shown to fire
 * first. Then row C is dragged to the top of the TouchListView with synthetic touch events at row
 * centres, and the order is saved. Both the stored order and the alert that fires are then
 * checked, using AlertEditFragmentTest.mailFires.
 */
package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.commonsware.cwac.tlv.TouchListView;
import com.pelvofen.mailapplib.activity.AlertOrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class AlertOrderFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends one single-pointer event aimed at the centre of the at view, in the coordinates of the
     * receiving view. Both window positions are read and subtracted; for example, a row at window
     * y 300 inside a list at y 100 with height 80 gives y 240. The event is recycled after
     * dispatch because obtain takes it from a shared pool.
     */
    private static void touch(View view, int action, View at) {
        int[] list = new int[2];
        int[] target = new int[2];
        view.getLocationInWindow(list);
        at.getLocationInWindow(target);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                target[0] - list[0] + at.getWidth() / 2f, target[1] - list[1] + at.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Joins the names of non-type-1 e-mail alerts, highest fireOrder first, which is the order in
     * which matching tries them.
     */
    private String order() {
        StringBuilder names = new StringBuilder();
        try (Cursor cursor = context.getContentResolver().query(AlertContract.ALERTS_URI, new String[] { "name" },
                "type!=1 AND messageType=0", null, "fireOrder DESC")) {
            while (cursor.moveToNext()) {
                names.append(cursor.getString(0));
            }
        }
        return names.toString();
    }

    @Test
    public void draggedOrderIsStoredAndMatchingFollowsIt() throws Exception {
        // three alerts without triggers, so each answers every message: the first tried fires
        String[] names = { "A", "B", "C" };
        for (int i = 0; i < names.length; i++) {
            ContentValues alert = new ContentValues();
            alert.put("name", names[i]);
            alert.put("profile_id", 1);
            // A gets fireOrder 1, B gets 2 and C gets 3.
            alert.put("fireOrder", i + 1);
            context.getContentResolver().insert(AlertContract.ALERTS_URI, alert);
        }
        // C has the highest fireOrder (3), so it is tried first and fires.
        assertEquals("C", AlertEditFragmentTest.mailFires(context, "x@example.com", "report"));

        Intent intent = new Intent(context, AlertOrderActivity.class).putExtra("profile_id", "1").putExtra("message_type", 0);
        AlertOrderActivity activity = Robolectric.buildActivity(AlertOrderActivity.class, intent).setup().get();
        TouchListView list = activity.findViewById(android.R.id.list);
        // The rows are filled in later, so the drag waits until all three child views exist.
        Ui.await(() -> list.getChildCount() == 3);
        // the list shows the lowest fireOrder first: A, B, C; C is dragged by its handle to the top
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(2).findViewById(IdIds.icon));
        // DOWN on C's handle starts the drag, and MOVE and UP over the first row drop it there.
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(0));
        shadowOf(activity).clickMenuItem(IdIds.menu_save);
        assertTrue(activity.isFinishing());

        // The list now reads C, A, B from the top. Because the top row holds the lowest fireOrder,
        // reading highest first gives B, A, C, and B fires.
        assertEquals("BAC", order());
        assertEquals("B", AlertEditFragmentTest.mailFires(context, "x@example.com", "report"));
    }
}

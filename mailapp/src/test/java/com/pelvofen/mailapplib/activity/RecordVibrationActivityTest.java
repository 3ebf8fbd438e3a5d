/*
 * Records a vibration pattern in RecordVibrationActivity by pressing and releasing its record view
 * three times. It then turns the seconds shown in the pattern field into the millisecond string
 * the provider stores, and checks that the saved row matches. The stored id and pattern are passed
 * back in the extras the edit path reads, and saving again unchanged must leave the same single
 * row with the same pattern. Both saves go through save, and storedPattern reads the row back each
 * time.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recording a vibration pattern by holding the record button, and editing it again. */
@RunWith(RobolectricTestRunner.class)
public class RecordVibrationActivityTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Sends a down event, sleeps for the given real milliseconds, then sends an up event; both
     * events carry the same down and event time, taken before the sleep.
     */
    private static void hold(View button, long millis) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private String[] storedPattern(String name) {
        // Matches by name among user-created rows only; asserting exactly one row makes this fail
        // if a later save of the same name adds a row. Returns the id and the pattern as strings.
        try (Cursor cursor = resolver.query(AlertContract.VIBRATIONS_URI, new String[] { "_id", "pattern" },
                "name=? AND user_created=1", new String[] { name }, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new String[] { cursor.getString(0), cursor.getString(1) };
        }
    }

    private RecordVibrationActivity save(RecordVibrationActivity activity) {
        // Saving must finish the activity with RESULT_OK.
        shadowOf(activity).clickMenuItem(IdIds.menu_save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return activity;
    }

    @Test
    public void theStoredPatternIsTheRecordedOneAndStaysSoOverAnEdit() throws InterruptedException {
        RecordVibrationActivity activity = Robolectric.buildActivity(RecordVibrationActivity.class).setup().get();
        ((EditText) activity.findViewById(IdIds.edt_recording_name)).setText("Mine");
        View record = activity.findViewById(IdIds.img_record);
        hold(record, 150);
        hold(record, 60);
        hold(record, 250);
        String shown = ((EditText) activity.findViewById(IdIds.edt_vibration_pattern)).getText().toString();
        // The field shows seconds, while the stored pattern is milliseconds with a leading 0; for
        // example "0.15, 0.06, 0.25" becomes "0,150,60,250". Rounding drops any fraction the
        // double product leaves.
        StringBuilder recorded = new StringBuilder("0");
        for (String seconds : shown.split(",")) {
            recorded.append(',').append(Math.round(Double.parseDouble(seconds.trim()) * 1000));
        }
        // Four entries: the leading 0 plus three shown values.
        assertEquals(4, recorded.toString().split(",").length);
        save(activity);
        String[] row = storedPattern("Mine");
        assertEquals(recorded.toString(), row[1]);

        // edited as the vibration chooser opens it, then saved unchanged
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), RecordVibrationActivity.class)
                .putExtra("extra_id1", row[0]).putExtra("extra_name", "Mine").putExtra("extra_pattern", row[1]);
        // The edit must update the row found earlier, since storedPattern still demands exactly
        // one row named "Mine".
        save(Robolectric.buildActivity(RecordVibrationActivity.class, edit).setup().get());
        assertEquals(recorded.toString(), storedPattern("Mine")[1]);
    }
}

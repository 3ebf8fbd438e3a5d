/*
 * Opens TtsActivity for alert "1" and drives its rows: it picks from the list dialogs, types into
 * the text fields and toggles the read options. Each change is checked in the alert's provider row
 * before the activity is left, so the writes happen as settings change. The result intent returned
 * on back carries the same values. A second test presses preview right after setup and expects the
 * activity to keep running.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The text-to-speech settings of an alert: what they change in its row and what they return. */
@RunWith(RobolectricTestRunner.class)
public class TtsActivityTest {

    /**
     * Copies every column of the alert row with the given id into ContentValues, so values can be
     * read after the cursor closes; the tests expect that row to exist.
     */
    private static ContentValues alert(String id) {
        ContentValues row = new ContentValues();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(AlertContract.ALERTS_URI,
                null, "_id=?", new String[] { id }, null)) {
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        return row;
    }

    /**
     * Clicks a settings row, then taps the item at the given position in the list dialog the click
     * opened; the position is passed as both position and id.
     */
    private static void choose(TtsActivity activity, int row, int item) {
        activity.findViewById(row).performClick();
        Ui.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        Ui.idle();
    }

    @Test
    public void settingsAreWrittenToTheAlertAndReturned() {
        // Starting values: the assertions below show what each action changes, such as sender
        // reading going from 1 to 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TtsActivity.class)
                .putExtra("id", "1").putExtra("alert_type", 0).putExtra("tts_speed", 2).putExtra("tts_pauses", 2)
                .putExtra("tts_pitch", 2).putExtra("tts_read_sender", 1).putExtra("tts_read_subject", 1)
                .putExtra("tts_pre_subject", "About").putExtra("tts_body_n", -1);
        TtsActivity activity = Robolectric.buildActivity(TtsActivity.class, intent).setup().get();
        EditText subjectPrefix = activity.findViewById(IdIds.edt_subject);
        // The subject prefix field is filled from tts_pre_subject.
        assertEquals("About", subjectPrefix.getText().toString());

        choose(activity, IdIds.speed, 3);
        choose(activity, IdIds.pauses, 0);
        choose(activity, IdIds.pitch, 4);
        // Speed item 3 is previewed on its row as "Fast".
        assertEquals("Fast", ((TextView) activity.findViewById(IdIds.speed).findViewById(IdIds.txt_preview))
                .getText().toString());
        ((EditText) activity.findViewById(IdIds.edt_before)).setText("New mail");
        subjectPrefix.setText("Subject");
        // Each click toggles its option: sender reading starts at 1 and is stored as 0, and body
        // reading is stored as 1.
        activity.findViewById(IdIds.lyt_read_sender).performClick();
        activity.findViewById(IdIds.lyt_read_body).performClick();

        // Read before the activity is left, so these values were written during editing, not on
        // exit.
        ContentValues row = alert("1");
        assertEquals(3, (int) row.getAsInteger("ttsSpeed"));
        assertEquals(0, (int) row.getAsInteger("ttsPauses"));
        assertEquals(4, (int) row.getAsInteger("ttsPitch"));
        assertEquals("New mail", row.getAsString("ttsBefore"));
        assertEquals("Subject", row.getAsString("ttsPreSubjecct"));
        assertEquals(0, (int) row.getAsInteger("ttsReadSender"));
        assertEquals(1, (int) row.getAsInteger("ttsReadBody"));

        // Leaving by back returns RESULT_OK with the edited values as extras.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Subject", result.getStringExtra("tts_pre_subject"));
        assertEquals("New mail", result.getStringExtra("tts_before"));
        assertEquals(1, result.getIntExtra("tts_read_body", 0));
    }

    @Test
    public void previewBeforeTheServiceConnectedIsIgnored() {
        // Only the id is given; every other setting takes the activity's defaults.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TtsActivity.class).putExtra("id", "1");
        TtsActivity activity = Robolectric.buildActivity(TtsActivity.class, intent).setup().get();
        // Pressing preview right after setup must leave the activity open.
        shadowOf(activity).clickMenuItem(IdIds.menu_preview);
        assertFalse(activity.isFinishing());
    }
}

/*
 * Checks what each row of the sound chooser writes into alert 2. Built-in sounds and text to
 * speech are written directly when their row is tapped. The device ringtone, music and recording
 * rows start another activity, and the test answers each one with a result. After every step the
 * test reads displayName, soundType and soundFile back from the provider, and it finally checks
 * the settings launch and the result returned on back.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.provider.AlertContract;
import app.launch.Ui;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Choosing the sound of an alert: what each kind of sound writes to the alert's row. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSoundActivityTest {

    private ChooseSoundActivity activity;
    private ListView list;

    private static ContentValues alert() {
        ContentValues row = new ContentValues();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(AlertContract.ALERTS_URI,
                new String[] { "displayName", "soundType", "soundFile" }, "_id=2", null, null)) {
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
        }
        return row;
    }

    private static String sound(ContentValues row) {
        // Joins name, type and file with "|"; a null column prints as "null".
        return row.getAsString("displayName") + "|" + row.getAsInteger("soundType") + "|" + row.getAsString("soundFile");
    }

    /** Taps the row showing text. */
    private void tap(String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh view is built for every position and matched by its label text, and the
            // click carries that position and its item id.
            TextView label = adapter.getView(i, null, list).findViewById(IdIds.txt);
            if (label != null && text.equals(label.getText().toString())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Ui.idle();
                return;
            }
        }
        // A missing row fails the test rather than silently tapping nothing.
        throw new AssertionError("no row " + text);
    }

    /** Taps the row, then answers the activity it started. */
    private Intent answer(String text, Intent result) {
        tap(text);
        // The started intent is consumed and returned, so the caller can check what was launched,
        // and the OK result with the given data is delivered back to the chooser.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        return started.intent;
    }

    @Test
    public void eachKindOfSoundIsWrittenToTheAlert() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSoundActivity.class)
                .putExtra("id", "2").putExtra("alert_type", 1).putExtra("name", "Default sound").putExtra("type", 64);
        activity = Robolectric.buildActivity(ChooseSoundActivity.class, intent).setup().get();
        list = activity.findViewById(android.R.id.list);

        tap("Triple beep");
        // A bundled sound is stored with type 8 and a path under sounds/.
        assertEquals("Triple beep|8|sounds/triple_beep.wav", sound(alert()));

        Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
        Intent picker = answer("Device sounds", new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtone));
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // Only the part after the first "|" is compared: type 64 and the picked ringtone URI.
        assertEquals("64|" + ringtone, sound(alert()).substring(sound(alert()).indexOf('|') + 1));

        Uri song = Uri.parse("content://media/external/audio/media/9");
        Intent documents = answer("Music", new Intent().setData(song));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, documents.getAction());
        // The music row also stores type 64 with the document URI; the stored name here is 9, the
        // same as that URI's last path segment.
        assertEquals("9|64|" + song, sound(alert()));

        Intent recorder = answer("Record my own", new Intent().putExtra("display_name", "Memo")
                .putExtra("path", "/sdcard/Memo"));
        assertEquals(RecordSoundActivity.class.getName(), recorder.getComponent().getClassName());
        // The recorder's display_name and path extras become the alert's name and file, with type
        // 16.
        assertEquals("Memo|16|/sdcard/Memo", sound(alert()));

        tap("Text to speech");
        // Text to speech is stored with type 32 and an empty file.
        assertEquals("Text to speech|32|", sound(alert()));
        tap("Text to speech settings");
        // The settings row starts TtsActivity without waiting for a result, and passes on the
        // alert's id and type with a tts_speed of 2.
        Intent tts = shadowOf(activity).getNextStartedActivity();
        assertEquals(TtsActivity.class.getName(), tts.getComponent().getClassName());
        assertEquals("2", tts.getStringExtra("id"));
        assertEquals(1, tts.getIntExtra("alert_type", 0));
        assertEquals(2, tts.getIntExtra("tts_speed", 0));

        activity.onBackPressed();
        // On back, the name of the last sound chosen goes back to the caller in the result intent.
        assertEquals("Text to speech", shadowOf(activity).getResultIntent().getStringExtra("name"));
    }
}

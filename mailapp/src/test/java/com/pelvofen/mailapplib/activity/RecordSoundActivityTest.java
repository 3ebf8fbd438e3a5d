/*
 * Tests recording a sound: each recording writes a temporary file, playback goes through the bound
 * MailAppService and SoundPlayer, and saving needs a name before the file's path is returned. The
 * first test registers a MailAppService binder with the shadow application so play can reach the
 * player. The second installs the NotedRecorder shadow to see the recorder's state at each release
 * and to make start fail. The third plays with no service bound at all.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import app.alert.SoundPlayer;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.launch.Ui;
import com.pelvofen.mailapplib.service.mail.MailAppService;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** Recording a sound, playing it back through the app's player service, and saving it by name. */
@RunWith(RobolectricTestRunner.class)
public class RecordSoundActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The recorder's temporary files. */
    private static List<File> recordings() {
        List<File> files = new ArrayList<>();
        // Only files named temp*.dat in the system temp directory count. Listing before and after
        // a recording isolates the one it made.
        for (File file : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
            if (file.getName().startsWith("temp") && file.getName().endsWith(".dat")) {
                files.add(file);
            }
        }
        return files;
    }

    @Test
    public void aRecordingPlaysThroughThePlayerAndIsSavedOnlyUnderAName() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final List<DataSource> played = new ArrayList<>();
        // Each data source the player is given is recorded, and every source reports a length of
        // 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // started behind the licence check, which the player service's licence checker (the
        // stand-in refuses) would close the screen at
        ActivityController<RecordSoundActivity> screen = Robolectric.buildActivity(RecordSoundActivity.class)
                .create().start();
        Intent bind = new Intent(app, MailAppService.class);
        // The binding must be registered before resume, so the bind made during resume gets this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MailAppService.class),
                Robolectric.buildService(MailAppService.class, bind).create().get().onBind(bind));
        RecordSoundActivity activity = screen.resume().visible().get();
        Ui.idle();
        List<File> before = recordings();
        // The first call starts recording and the second stops it. Exactly one new temp file must
        // remain.
        activity.onRecord(activity.findViewById(IdIds.img_record));
        activity.onRecord(activity.findViewById(IdIds.img_record));
        List<File> recorded = recordings();
        recorded.removeAll(before);
        assertEquals(1, recorded.size());
        File recording = recorded.get(0);
        activity.onPlay(activity.findViewById(IdIds.img_play));
        assertTrue(SoundPlayer.getInstance(app).isPlaying());
        // Playback must have used the temporary file just recorded.
        assertEquals(DataSource.toDataSource(recording.getAbsolutePath()), played.get(0));

        // no name: refused with a dialog, nothing returned
        shadowOf(activity).clickMenuItem(IdIds.menu_save);
        // With the name field empty, save only shows the missing-name dialog and the screen stays
        // open.
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringIds.dlg_missing_file_name_title),
                shadowOf(refusal).getTitle().toString());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(IdIds.edt_recording_name)).setText("Memo");
        shadowOf(activity).clickMenuItem(IdIds.menu_save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Memo", result.getStringExtra("display_name"));
        assertTrue(new File(result.getStringExtra("path")).exists());
        // After a named save the returned path exists and the temporary file does not.
        assertFalse(recording.exists());
    }

    /** A recorder that notes the state it is released in; its start fails while the microphone is busy. */
    @Implements(MediaRecorder.class)
    public static class NotedRecorder extends ShadowMediaRecorder {
        /**
         * Both fields are static and so shared across instances and tests. Tests using this shadow
         * clear releasedIn and set micBusy themselves.
         */
        static final List<Integer> releasedIn = new ArrayList<>();
        static boolean micBusy;

        @Implementation
        @Override
        protected void start() {
            if (micBusy) {
                throw new RuntimeException("start failed");
            }
            super.start();
        }

        @Implementation
        @Override
        protected void release() {
            // The state is read before super.release, which would change it.
            releasedIn.add(getState());
            super.release();
        }
    }

    @Test
    @Config(shadows = NotedRecorder.class)
    public void aRecordingIsStoppedBeforeReleaseWhenEndedSavedOrLeftAndAFailedStartKeepsTheScreenIdle() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NotedRecorder.releasedIn.clear();
        NotedRecorder.micBusy = true;
        ActivityController<RecordSoundActivity> screen = Robolectric.buildActivity(RecordSoundActivity.class).setup();
        RecordSoundActivity activity = screen.get();
        ImageView record = activity.findViewById(IdIds.img_record);
        // A failed start must release the recorder once and leave the record icon on its idle
        // drawable.
        activity.onRecord(record);
        assertEquals(1, NotedRecorder.releasedIn.size());
        assertEquals(DrawableIds.record, shadowOf(record.getDrawable()).getCreatedFromResId());

        NotedRecorder.micBusy = false;
        activity.onRecord(record);
        // This is start then stop. The next call starts again, so the save below happens while
        // recording.
        activity.onRecord(record);
        // saved while recording
        activity.onRecord(record);
        ((EditText) activity.findViewById(IdIds.edt_recording_name)).setText("Memo");
        shadowOf(activity).clickMenuItem(IdIds.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The releases after the failed start, one from stopping and one from saving
        // mid-recording, both happen in STATE_INITIAL, so the recorder was stopped before each
        // release.
        assertEquals(Arrays.asList(ShadowMediaRecorder.STATE_INITIAL, ShadowMediaRecorder.STATE_INITIAL),
                NotedRecorder.releasedIn.subList(1, NotedRecorder.releasedIn.size()));
        screen.pause().stop().destroy();
        // left while recording
        screen = Robolectric.buildActivity(RecordSoundActivity.class).setup();
        screen.get().onRecord(screen.get().findViewById(IdIds.img_record));
        screen.pause().stop().destroy();
        // Index 3 is the fourth release, made when a screen left while recording is destroyed.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, (int) NotedRecorder.releasedIn.get(3));
    }

    @Test
    public void playBeforeThePlayerServiceConnectedIsIgnored() {
        // No service binding is registered here, so play finds no connected player and must do
        // nothing.
        RecordSoundActivity activity = Robolectric.buildActivity(RecordSoundActivity.class).setup().get();
        activity.onPlay(activity.findViewById(IdIds.img_play));
        assertFalse(SoundPlayer.getInstance(app).isPlaying());
    }
}

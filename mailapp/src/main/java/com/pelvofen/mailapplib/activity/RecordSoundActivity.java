/*
 * Records microphone audio into a temporary file and lets the user play it back through a bound
 * remote service. On save it copies the take under the external storage directory with a name the
 * user types and returns the name and path in the result. onRecord switches between idle and
 * recording through startRecording and stopRecording, which also set the service's playback-paused
 * flag. The service is bound in onResume and unbound in onPause, so recorderService may be null
 * whenever those calls run. The temp file path survives recreation through the saved instance
 * state, and the microphone permission is asked for on create and checked again on each record
 * press.
 */
package com.pelvofen.mailapplib.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.pelvofen.mailapplib.service.mail.MailAppService;

import androidx.core.content.ContextCompat;

import app.common.util.ActivityLauncher;
import app.common.io.FileUtils;
import app.alert.SoundPlayer;
import app.alert.RecorderService;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.log.Logger;
import app.ui.base.BaseActivity;

import java.io.File;
import java.io.IOException;

public class RecordSoundActivity extends BaseActivity {
    private static final String TAG = RecordSoundActivity.class.getName();

    /**
     * Absolute path of the current temporary recording: null until the first start, replaced by a
     * new temp file on each start, and restored from saved state.
     */
    private String fileName;
    private ImageView playButton;
    private ImageView recordButton;
    private MediaRecorder recorder;
    private Dialog dialog;
    /**
     * Remote interface of the bound service, set when the connection comes up and cleared only in
     * onServiceDisconnected.
     */
    private RecorderService recorderService;
    private int recordingState= 1;  // 0 = recording, 1 = idle

    /**
     * Only the first entry is read because a single permission is requested; a denial or an empty
     * array, which a cancelled request gives, closes the activity.
     */
    private void handlePermissionResult(int[] grantResults) {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.i(TAG, "granted");
        } else {
            ActivityLauncher.showToast(this, getString(StringIds.permission_denied), Toast.LENGTH_SHORT);
            finish();
        }
    }

    /**
     * Checks run in order: storage, then a recording present, then a name; each failure shows a
     * message and leaves the activity open. On success the result holds "display_name" and "path",
     * so the name "bell" gives the path of the external directory plus "/bell".
     */
    private void saveRecording() {
        if (TextUtils.isEmpty(AppUtils.StorageUtils.getExternalDirectory(getApplicationContext()))) {
            ActivityLauncher.showToast(this, getString(StringIds.no_external_storage), Toast.LENGTH_SHORT);
            Logger.error(TAG, "No external storage -- cannot record");
            return;
        }
        EditText fileNameText= findViewById(IdIds.edt_recording_name);
        String name= fileNameText.getText().toString();

        // fileName is set only by startRecording or by restored state, so an empty value means
        // nothing has been recorded yet.
        if (TextUtils.isEmpty(fileName)) {
            showDialog(StringIds.dlg_no_recording_title, StringIds.dlg_no_recording_msg);
            return;
        }

        if (TextUtils.isEmpty(name)) {
            showDialog(StringIds.dlg_missing_file_name_title, StringIds.dlg_missing_file_name_msg);
            return;
        }

        // A recording still in progress is stopped first, so the copied file is complete.
        if (recordingState == 0) {
            onRecord(recordButton);
        }

        // The typed name is appended as given, with no extension added.
        String newFileName= AppUtils.StorageUtils.getExternalDirectory(getApplicationContext()) + "/" + name;
        // If the move fails the activity stays open and no result is set.
        if (!moveRecording(newFileName)) {
            return;
        }

        Intent i= new Intent();
        Bundle extras= new Bundle();
        extras.putString("display_name", name);
        extras.putString("path", newFileName);
        i.putExtras(extras);
        setResult(RESULT_OK, i);
        finish();
    }

    private void restoreState(Bundle state) {
        fileName= state.getString("mFileName");
    }

    /**
     * Returns true only once the recorder has started. On any failure it shows an error and
     * releases the recorder through stopRecording, and onRecord then leaves the state and icons as
     * they were.
     */
    private boolean startRecording() {
        if (TextUtils.isEmpty(AppUtils.StorageUtils.getExternalDirectory(getApplicationContext()))) {
            ActivityLauncher.showToast(this, getString(StringIds.no_external_storage), Toast.LENGTH_SHORT);
            Logger.error(TAG, "No external storage -- cannot record");
            return false;
        }
        // A new recorder is made for each start; the previous one was released and set to null in
        // stopRecording.
        recorder = new MediaRecorder();

        try {
            if (recorderService != null) {
                recorderService.setPlaybackPaused(false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        // The order matters: MediaRecorder needs the audio source before the output format, and
        // the format before the encoder.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            // Each take writes to a new temp file, so a later take changes fileName instead of
            // overwriting the earlier file.
            fileName= File.createTempFile("temp", ".dat").getAbsoluteFile().toString();
            recorder.setOutputFile(fileName);
            // A recorder error sets the service flag back to paused, as stopRecording does; the
            // recorder itself is not stopped here.
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                    try {
                        recorderService.setPlaybackPaused(true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            recorder.setOnInfoListener(null);

            try {
                // prepare must come before start. On a failure the recorder is released below and
                // the caller keeps the UI idle.
                recorder.prepare();
                recorder.start();
                return true;
            }
            catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached from both catch blocks, so every failed start ends with the error shown and the
        // recorder released.
        ActivityLauncher.showError(this);
        stopRecording();
        return false;
    }

    /**
     * Stores fileName under "mFileName", the key restoreState reads in onCreate, so play and save
     * keep working after recreation.
     */
    private void saveState(Bundle state) {
        state.putString("mFileName", fileName);
    }

    /**
     * Any open dialog is dismissed first, so only the newest one is kept in the field; its OK
     * button clears the field again.
     */
    private void showDialog(int titleId, int messageId) {
        dismissDialogs();
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        AlertDialog alert= builder.create();
        alert.setTitle(getString(titleId));
        alert.setMessage(getString(messageId));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RecordSoundActivity.this.dialog= null;
            }
        });
        alert.show();
        dialog= alert;
    }

    private void stopRecording() {
        // When no recording was started, the recorder step is skipped and only the service call
        // runs. stop finalizes the file; it throws when nothing was recorded, as on a failed start.
        if (recorder != null) {
            try {
                recorder.stop();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder= null;
        }

        try {
            if (recorderService != null) {
                recorderService.setPlaybackPaused(true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the temp file and then deletes the source; a failed delete is only logged and still
     * counts as success. Returns false if the parent folder cannot be made or the copy throws
     * IOException.
     */
    private boolean moveRecording(String targetPath) {
        File source= new File(fileName);
        File target= new File(targetPath);

        try {
            File parent= target.getParentFile();

            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return false;
                }
            }

            FileUtils.copyFile(source, target);
            boolean rc= source.delete();
            if (!rc) {
                Log.e(TAG, "cannot delete temp file");
            }
        } catch (IOException e) {
            ActivityLauncher.showError(this);
            return false;
        }
        return true;
    }

    /**
     * Errors from dismiss are printed and ignored, so the lifecycle methods that call this carry
     * on; the field is not cleared here.
     */
    private void dismissDialogs() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_record_sound);

        playButton= findViewById(IdIds.img_play);
        recordButton= findViewById(IdIds.img_record);

        // Asks for the soft keyboard to show on entry, for typing the recording name.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ActionBar actionBar= getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(StringIds.record);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // The request is made only here; its answer arrives in onRequestPermissionsResult under
        // code 128, and onRecord checks the permission again before each start.
        int check= ContextCompat.checkSelfPermission(RecordSoundActivity.this, Manifest.permission.RECORD_AUDIO);
        if (check != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(RecordSoundActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 128);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 128:
                handlePermissionResult(grantResults);
                // falls through
            default:
                Log.d(TAG, "unexpected result");
        }
    }


    /**
     * Tracks the binding made in onResume; both callbacks run on the main thread, the same thread
     * as the UI handlers that read recorderService.
     */
    private final ServiceConnection serviceConnection= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recorderService= RecorderService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recorderService= null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        try {
            // BIND_AUTO_CREATE starts the service if it is not running. A false return or an
            // exception is only logged, which leaves recorderService null so the play and
            // pause-flag calls are skipped.
            boolean success= bindService(new Intent(RecordSoundActivity.this, MailAppService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            if (!success) {
                Log.e(TAG, "Cannot bind to service");
            }
        }
        catch (Exception de) {
            Log.e(TAG, "Cannot bind to service");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Playback is stopped if the connection has come up; the binding is released either way.
            if (recorderService != null) {
                if (recorderService.isPlaying()) {
                    recorderService.stop();
                }
            }
            unbindService(serviceConnection);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // A separate try, so the paused flag is still set when the stop or unbind above threw.
        try {
            if (recorderService != null) {
                recorderService.setPlaybackPaused(true);
            }
        }
        catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The open dialog is dismissed instead of saved; only fileName goes into the bundle.
        dismissDialogs();
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * The same menu resource is used by RecordVibrationActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ResourceIds.activity_record, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public void onDestroy() {
        dismissDialogs();
        // A recording still in progress is ended, so the microphone and the recorder are let go.
        if (recorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }


    /**
     * Up closes without a result; save runs saveRecording, which sets RESULT_OK only when the copy
     * succeeds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId= item.getItemId();
        if (itemId == android.R.id.home) {
            closeActivity();
            return true;
        }
        if (itemId == IdIds.menu_save) {
            saveRecording();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Playback is refused while recording; otherwise the current temp file is played through the
     * service on the music stream.
     */
    public void onPlay(View v) {
        Log.i(TAG, "onPlay(): called: "+ v.getId());
        if (recordingState == 0) {
            Log.i(TAG, "onPlay(): play disabled: recording");
            return;
        }

        try {
            // Until the service has connected there is no player to play with.
            if (recorderService != null) {
                recorderService.playFile(fileName, SoundPlayer.SOUND_FILE, true, AudioManager.STREAM_MUSIC);
            }
        }
        catch (RemoteException ignore) {
            ignore.printStackTrace();
        }

    }

    /**
     * From idle it checks the permission and starts, switching icons and state only if
     * startRecording returned true; from recording it stops and restores the icons. saveRecording
     * also calls this to end a take before copying it.
     */
    public void onRecord(View v) {
        Log.i(TAG, "onRecord(): called: "+ v.getId());

        if (recordingState == 1) {
            int check= ContextCompat.checkSelfPermission(RecordSoundActivity.this, Manifest.permission.RECORD_AUDIO);
            if (check != PackageManager.PERMISSION_GRANTED) {
                ActivityLauncher.showToast(this, getString(StringIds.permission_denied), Toast.LENGTH_SHORT);
                return;
            }
            if (!startRecording()) {
                return;
            }
            playButton.setImageResource(DrawableIds.play_disabled);
            recordButton.setImageResource(DrawableIds.stop);
            recordingState= 0;
        }
        else {
            stopRecording();
            playButton.setImageResource(DrawableIds.play);
            recordButton.setImageResource(DrawableIds.record);
            recordingState= 1;
        }
    }

}

/*
 * Shows a list of sound choices for one alert and writes a tapped choice straight to that alert's
 * row in ALERTS_URI. Each row's tag says what a tap does: a Sound is written by choose(), and an
 * Integer request code makes start() open a picker, the recorder or the text to speech screen. The
 * results of those come back through onActivityResult, which also calls choose(). current tracks
 * the sound last written, is shown in the top row and is what finishWithResult hands back.
 * onCreate must run first, since it sets alertId and current, which every later step uses.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.RecordSoundActivity;
import com.pelvofen.mailapplib.activity.TtsActivity;

import app.alert.SoundPlayer;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.widget.list.section.SectionAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Chooses the sound of an alert (arguments "id", "alert_type", "name" and "type"): text to speech,
 * a sound of the app, a recording, a sound of the device or a music file. The choice is written to
 * the alert's row at once (displayName, soundType, soundFile); the text to speech settings are
 * edited in TtsActivity, which also writes them to the row.
 */
public class ChooseSoundFragment extends ListFragment {
    private static final String TAG = ChooseSoundFragment.class.getName();

    /** The folder of the app's own sounds in the assets. */
    private static final String SOUND_ASSETS = "sounds";

    /**
     * These request codes also serve as row tags, so a tap and its activity result are matched by
     * the same number.
     */
    private static final int REQUEST_RECORD = 1;
    private static final int REQUEST_RINGTONE = 2;
    private static final int REQUEST_MUSIC = 3;
    /**
     * Started without waiting for a result, because TtsActivity writes the settings to the row
     * itself.
     */
    private static final int REQUEST_TTS_SETTINGS = 4;

    /**
     * The alert's _id as a string, used directly as the selection argument of every query and
     * update.
     */
    private String alertId;
    private int alertType;
    /**
     * Starts from the "name" and "type" arguments plus the soundFile column of the row; it is
     * replaced only when a write succeeds.
     */
    private Sound current;
    private SectionAdapter adapter;
    /**
     * The top row showing current's name, kept so that choose() can relabel it.
     */
    private View currentRow;

    /** A sound as the alerts table holds it. */
    private static final class Sound {
        final String name;
        final int type;
        final String file;

        Sound(String name, int type, String file) {
            this.name = name;
            this.type = type;
            this.file = file;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        alertId = args.getString("id");
        alertType = args.getInt("alert_type");
        // The file is not among the arguments, so it is read from the row; if the row is missing,
        // the file is null.
        current = new Sound(args.getString("name"), args.getInt("type"), loadAlert().getAsString("soundFile"));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(StringIds.select_sound);
        getListView().setSelector(android.R.color.transparent);
        adapter = new SectionAdapter();
        adapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()));
        // Added disabled, with its check mark visible and no tag, so tapping it does nothing.
        currentRow = addRow(current.name, null, false);
        // The header is added disabled as well and carries no tag.
        adapter.addView(AppUtils.FooterViewBuilder.createHeader(getActivity(), getString(StringIds.select_sound)),
                false);
        // Text to speech has an empty file; its settings live in the row's tts columns.
        addRow(getString(StringIds.text_to_speech), new Sound(getString(StringIds.text_to_speech), SoundPlayer.SOUND_TTS, ""),
                true);
        addRow(getString(StringIds.configure_text_to_speech), REQUEST_TTS_SETTINGS, true);
        addAssetRows();
        addRecordingRows();
        addRow(getString(StringIds.device_sounds), REQUEST_RINGTONE, true);
        addRow(getString(StringIds.music), REQUEST_MUSIC, true);
        addRow(getString(StringIds.record_my_own), REQUEST_RECORD, true);
        adapter.addView(AppUtils.FooterViewBuilder.createSpacer(getActivity()));
        setListAdapter(adapter);
    }

    /** A row that shows text and carries what a tap does: a Sound to choose or a request to start. */
    private View addRow(String text, Object action, boolean enabled) {
        // Every row has its icon hidden; only rows added disabled show the check mark.
        View row = getLayoutInflater().inflate(LayoutIds.row_sound_layout, getListView(), false);
        ((TextView) row.findViewById(IdIds.txt)).setText(text);
        row.findViewById(IdIds.img_icon).setVisibility(View.INVISIBLE);
        row.findViewById(IdIds.img_check).setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        row.setTag(action);
        adapter.addView(row, enabled);
        return row;
    }

    private void addAssetRows() {
        try {
            // Each asset is stored with the path "sounds/" plus its file name, for example
            // "sounds/triple_beep.wav", and labelled through displayName.
            String[] names = getActivity().getAssets().list(SOUND_ASSETS);
            Arrays.sort(names);
            for (String name : names) {
                String label = displayName(name);
                addRow(label, new Sound(label, SoundPlayer.SOUND_ASSET, SOUND_ASSETS + "/" + name), true);
            }
        } catch (IOException e) {
            // If the folder cannot be listed, the error is logged and the list simply lacks the
            // app's sounds.
            Log.e(TAG, "no sounds in the assets: " + e);
        }
    }

    private void addRecordingRows() {
        String folder = AppUtils.StorageUtils.getExternalDirectory(getActivity().getApplicationContext());
        // An empty folder path, or one that cannot be listed, gives null, and then no recording
        // rows are added.
        File[] files = TextUtils.isEmpty(folder) ? null : new File(folder).listFiles();
        if (files == null) {
            return;
        }
        // Sorted by full path, which within one folder is file name order; recordings show their
        // raw file name, extension included.
        Arrays.sort(files);
        for (File file : files) {
            addRow(file.getName(), new Sound(file.getName(), SoundPlayer.SOUND_FILE, file.getAbsolutePath()), true);
        }
    }

    /** "triple_beep.wav" is shown as "Triple beep". */
    private static String displayName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only a dot after the first character counts as the start of an extension, so ".wav"
        // stays ".wav" and "a.b.c" becomes "A.b".
        String name = (dot > 0 ? fileName.substring(0, dot) : fileName).replace('_', ' ');
        // An empty result, such as from "", is returned as it is, which avoids charAt(0) on an
        // empty string.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Spacers, the header and the current row carry no tag, so they fall through both checks.
        Object action = v.getTag();
        if (action instanceof Sound) {
            choose((Sound) action);
        } else if (action instanceof Integer) {
            start((Integer) action);
        }
    }

    private void start(int request) {
        if (request == REQUEST_TTS_SETTINGS) {
            startActivity(ttsIntent());
            return;
        }
        Intent intent;
        if (request == REQUEST_RECORD) {
            intent = new Intent(getActivity(), RecordSoundActivity.class);
        } else if (request == REQUEST_RINGTONE) {
            intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(StringIds.device_sounds));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            // The device picker preselects the current sound only when it is a URI sound with a
            // non-empty file; the silent choice is stored with an empty file and so is not
            // preselected.
            if (current.type == SoundPlayer.SOUND_URI && !TextUtils.isEmpty(current.file)) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current.file));
            }
        } else {
            // Any other code, which from the rows can only be REQUEST_MUSIC, opens the document
            // picker for audio files.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");
        }
        try {
            startActivityForResult(intent, request);
        } catch (Exception e) {
            // A failure to start, such as no activity handling the intent, is only logged and
            // leaves the sound unchanged.
            Log.e(TAG, "cannot start " + intent + ": " + e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, leaves the sound as it is.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_RECORD) {
            // RecordSoundActivity returns the name in "display_name" and the file's path in
            // "path".
            choose(new Sound(data.getStringExtra("display_name"), SoundPlayer.SOUND_FILE, data.getStringExtra("path")));
        } else if (requestCode == REQUEST_RINGTONE) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // no uri: the silent choice
            Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(getActivity(), uri);
            String name = uri == null ? getString(StringIds.none)
                    : ringtone != null ? ringtone.getTitle(getActivity()) : uri.getLastPathSegment();
            // The silent choice is written as a URI sound with an empty file and the "none" name.
            choose(new Sound(name, SoundPlayer.SOUND_URI, uri == null ? "" : uri.toString()));
        } else if (requestCode == REQUEST_MUSIC && data.getData() != null) {
            Uri uri = data.getData();
            try {
                // Without a persisted grant, access to the document can lapse later, for example
                // after a restart; if the provider offers no persistable grant, the
                // SecurityException is logged and the sound is still chosen.
                getActivity().getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w(TAG, "no lasting permission for " + uri);
            }
            choose(new Sound(documentName(uri), SoundPlayer.SOUND_URI, uri.toString()));
        }
    }

    private String documentName(Uri uri) {
        try (Cursor cursor = getActivity().getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // A missing, empty or unreadable DISPLAY_NAME falls back to the URI's last path
            // segment; a found name is tidied by displayName, so "my_song.mp3" shows as "My song".
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                return displayName(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.w(TAG, "no name for " + uri);
        }
        return uri.getLastPathSegment();
    }

    /** Writes the sound to the alert's row and shows it as the current one. */
    private void choose(Sound sound) {
        ContentValues values = new ContentValues();
        values.put("displayName", sound.name);
        values.put("soundType", sound.type);
        values.put("soundFile", sound.file);
        // Only the three sound columns are written; the row's other columns, such as the tts
        // settings, stay as they are.
        int count = getActivity().getContentResolver().update(AlertContract.ALERTS_URI, values, "_id=?",
                new String[] { alertId });
        // A count other than one means the write did not land on the alert; current and the top
        // row then keep the previous sound.
        if (count != 1) {
            Log.e(TAG, "sound not saved for alert " + alertId);
            return;
        }
        current = sound;
        ((TextView) currentRow.findViewById(IdIds.txt)).setText(sound.name);
    }

    private ContentValues loadAlert() {
        ContentValues row = new ContentValues();
        // Returns an empty ContentValues when the row is not found, so every getter on it gives
        // null.
        try (Cursor cursor = getActivity().getContentResolver().query(AlertContract.ALERTS_URI, null, "_id=?",
                new String[] { alertId }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, row);
            }
        }
        return row;
    }

    /** TtsActivity with the alert's text to speech settings as they are stored now. */
    private Intent ttsIntent() {
        // Read fresh on each tap, so settings that TtsActivity saved earlier are passed back to
        // it.
        ContentValues row = loadAlert();
        Intent intent = new Intent(getActivity(), TtsActivity.class);
        intent.putExtra("id", alertId);
        intent.putExtra("alert_type", alertType);
        // Integer columns go through intOf, so a missing or null value is sent as 0; text columns
        // may be sent as null.
        intent.putExtra("tts_speed", intOf(row, "ttsSpeed"));
        intent.putExtra("tts_pauses", intOf(row, "ttsPauses"));
        intent.putExtra("tts_pitch", intOf(row, "ttsPitch"));
        intent.putExtra("tts_before", row.getAsString("ttsBefore"));
        intent.putExtra("tts_read_sender", intOf(row, "ttsReadSender"));
        intent.putExtra("tts_pre_sender", row.getAsString("ttsPreSender"));
        intent.putExtra("tts_read_subject", intOf(row, "ttsReadSubject"));
        intent.putExtra("tts_pre_subject", row.getAsString("ttsPreSubjecct"));
        intent.putExtra("tts_read_body", intOf(row, "ttsReadBody"));
        intent.putExtra("tts_pre_body", row.getAsString("ttsPreBody"));
        intent.putExtra("tts_body_n", intOf(row, "ttsBodyN"));
        intent.putExtra("tts_after", row.getAsString("ttsAfter"));
        return intent;
    }

    private static int intOf(ContentValues row, String column) {
        Integer value = row.getAsInteger(column);
        // Unboxing null would throw, hence the 0 default.
        return value == null ? 0 : value;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The result is set before finish() so that the caller receives the current sound.
            finishWithResult();
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The chosen sound as the activity's result: "name", "type" and "file". */
    public void finishWithResult() {
        // Always RESULT_OK, even when nothing was chosen; it then returns the argument sound with
        // the file read from the row. It only sets the result and does not finish the activity.
        Intent result = new Intent();
        result.putExtra("name", current.name);
        result.putExtra("type", current.type);
        result.putExtra("file", current.file);
        getActivity().setResult(Activity.RESULT_OK, result);
    }
}

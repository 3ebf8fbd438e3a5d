/*
 * Edits the text-to-speech settings of one alert and keeps its stored row up to date while the
 * user works. Speed, pauses and pitch are chosen in picker dialogs and held in a small Settings
 * object; the text prefixes and read toggles live only in their widgets. Each change goes through
 * saveSettings, which writes all values to the content provider row named by mId. A preview is
 * spoken through a service bound in onStart and released in onStop. Leaving with home puts the
 * text and toggle values into a result Intent and finishes the activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.service.mail.MailAppService;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import lib.app.core.dialog.PausesDialogFragment;
import lib.app.core.dialog.PitchDialogFragment;
import lib.app.core.dialog.SpeedDialogFragment;
import app.alert.RecorderService;
import lib.common.ui.DebugToast;
import support.check.Unreachable;

public class TtsSettingsFragment extends Fragment {

    private static final String TAG = TtsSettingsFragment.class.getName();

    private String mId;
    /**
     * 0 shows the body rows and 1 retitles the subject row; the value also selects the provider
     * URI used for saving.
     */
    private int mAlertType;
    private View row_speed;
    private View row_pauses;
    private View row_pitch;
    private CompoundButton chk_read_sender;
    private CompoundButton chk_read_subject;
    private CompoundButton chk_read_body;
    private CompoundButton chk_body_summary;
    private EditText beforeText;
    private EditText senderPreText;
    private EditText subjectPreText;
    private EditText bodyPreText;
    private EditText afterText;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect, so every use has to
     * check it.
     */
    private RecorderService mService;
    /**
     * Holds the picker shown last, or the last one reattached in restoreState.
     */
    private DialogFragment mCurrentDialog;

    // settings...
    private final Settings mSettings = new Settings();

    /**
     * Holds only the three picker values, because these have no widget to read back from. They are
     * written to the instance-state Bundle and to ContentValues, and passed to the service for the
     * preview.
     */
    static class Settings {
        private int mSpeed;
        private int mPauses;
        private int mPitch;
    }

    private void saveAndFinish() {

        // The result Intent is set inside returnResult before finish runs, because a result set
        // after finishing would not reach the caller.
        returnResult();
        getActivity().finish();
    }

    /**
     * Writes every current value to the provider row whose _id equals mId. An empty or null id
     * means there is no row yet, so nothing is written. An update that touches any count other
     * than one row is only logged.
     */
    private void saveSettings() {
        if (TextUtils.isEmpty(mId)) {
            Log.i(TAG, "not saving yet");
            return;
        }
        ContentValues values = buildContentValues();
        // A null URI for the alert type skips the update without a log entry.
        Uri uri = AlertContract.AlertTypeUri.forAlertType(mAlertType);
        ContentResolver contentResolver = getActivity().getContentResolver();
        if (uri != null && contentResolver.update(uri, values, "_id=?", new String[]{mId}) != 1) {
            Log.i(TAG, "update error: " + values);
        }
    }

    /**
     * Joins the before text, then prefix, newline, sample string and newline for each checked
     * part, then the after text. Example: before "New", sender checked with prefix "From", subject
     * unchecked gives "NewFrom\n" + sample sender + "\n" + after. Nothing is added between the
     * before text and the first prefix.
     */
    private void speakPreview() {
        // build the text to speak
        try {
            String text = beforeText.getText().toString();
            if (chk_read_sender.isChecked()) {
                text += senderPreText.getText() + "\n" + getString(StringIds.john_smith) + "\n";
            }
            if (chk_read_subject.isChecked()) {
                text += subjectPreText.getText() + "\n" + getString(StringIds.hello) + "\n";
            }
            // The body widgets exist only for alert type 0, so they are checked for null before
            // use.
            if (chk_read_body != null
                    && bodyPreText != null
                    && chk_read_body.isChecked()) {
                text += bodyPreText.getText() + "\n" + getString(StringIds.hi_john_full) + "\n";
            }
            text += afterText.getText().toString();

            // mService is set only once onServiceConnected has run after the bind in onStart;
            // until then there is nothing to speak with.
            if (mService != null) {
                // Uses the in-memory picker values, so a pick is heard in the preview right away.
                mService.speak(text, mSettings.mSpeed, mSettings.mPauses, mSettings.mPitch);
            }

        } catch (RemoteException e) {
            // A failed binder call is only printed, and the preview stays silent.
            e.printStackTrace();
        }
    }

    /**
     * The binding connects asynchronously through mConnection, so a preview asked for before that
     * point does nothing. BIND_AUTO_CREATE starts the service if it is not running, and onStop
     * undoes the binding.
     */
    @Override
    public void onStart() {
        super.onStart();
        // bind to service
        try {
            Intent intent = new Intent(getActivity(), MailAppService.class);
            if (!getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Cannot bind to service");
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot bind to service");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Speech is stopped before unbinding so the preview does not keep playing after the screen
        // goes away; the binding is released even when no connection came up.
        try {
            if (mService != null) {
                if (mService.isSpeaking()) {
                    mService.stop();
                }
            }
            // unbindService throws when no binding exists, for example after bindService failed.
            // The catch below absorbs that.
            getActivity().unbindService(mConnection);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The only place that sets or clears mService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL interface so speak, stop and isSpeaking can be
            // called on it.
            mService = RecorderService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * A pick stores the value, saves it to the provider, refreshes the row's preview label and
     * closes the dialog. Cancel only closes the dialog and leaves the setting unchanged.
     */
    private class SpeedListener implements SpeedDialogFragment.Listener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }

        @Override
        public void onValueSelected(DialogFragment dialog, int speed) {
            mSettings.mSpeed = speed;
            saveSettings();
            // row_speed still points at the inflated row after setupRow changed its id, so its own
            // txt_preview child is found here.
            TextView preview = (TextView) row_speed.findViewById(IdIds.txt_preview);
            // label returns a string resource id, which setText(int) resolves; onCreateView passes
            // the same id through getString.
            preview.setText(AlertContract.Tts.Speed.label(mSettings.mSpeed));
            dialog.dismiss();
        }
    }

    /**
     * A single instance is kept so restoreState can give a recreated speed dialog the same
     * listener.
     */
    private final SpeedListener mSpeedListener = new SpeedListener();


    /**
     * Same flow as SpeedListener, for the pauses value and row.
     */
    private class PausesListener implements PausesDialogFragment.Listener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }

        @Override
        public void onValueSelected(DialogFragment dialog, int pauses) {
            mSettings.mPauses = pauses;
            saveSettings();
            TextView preview = (TextView) row_pauses.findViewById(IdIds.txt_preview);
            preview.setText(AlertContract.Tts.Pauses.label(mSettings.mPauses));
            dialog.dismiss();
        }
    }

    /**
     * Reattached to a recreated pauses dialog in restoreState.
     */
    private final PausesListener mPausesListener = new PausesListener();


    /**
     * Same flow as SpeedListener, for the pitch value and row.
     */
    private class PitchListener implements PitchDialogFragment.Listener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }

        @Override
        public void onValueSelected(DialogFragment dialog, int pitch) {
            mSettings.mPitch = pitch;
            saveSettings();
            TextView preview = (TextView) row_pitch.findViewById(IdIds.txt_preview);
            preview.setText(AlertContract.Tts.Pitch.label(mSettings.mPitch));
            dialog.dismiss();
        }
    }

    /**
     * Reattached to a recreated pitch dialog in restoreState.
     */
    private final PitchListener mPitchListener = new PitchListener();

    private void onSpeedRowClicked() {
        showSpeedPicker();
    }

    private void onPausesRowClicked() {
        showPausesPicker();
    }

    private void onPitchRowClicked() {
        showPitchPicker();
    }

    /**
     * The tag "tag_speed" must match the lookup in restoreState, or a recreated dialog keeps no
     * listener. Any exception from show is logged, and then no dialog appears.
     */
    private void showSpeedPicker() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mCurrentDialog = SpeedDialogFragment.newInstance(mSpeedListener);
        try {
            mCurrentDialog.show(ft, "tag_speed");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Uses tag "tag_pauses", which must match the lookup in restoreState.
     */
    private void showPausesPicker() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mCurrentDialog = PausesDialogFragment.newInstance(mPausesListener);
        try {
            mCurrentDialog.show(ft, "tag_pauses");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Uses tag "tag_pitch", which must match the lookup in restoreState.
     */
    private void showPitchPicker() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mCurrentDialog = PitchDialogFragment.newInstance(mPitchListener);
        try {
            mCurrentDialog.show(ft, "tag_pitch");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Reads the keys written by saveState, which must stay identical there. Text and toggle values
     * are not restored here, because onCreateView refills them from the arguments.
     */
    private void restoreState(Bundle state) {
        mId = state.getString("mId");
        mAlertType = state.getInt("mAlertType");

        mSettings.mSpeed = state.getInt("mSpeed");
        mSettings.mPauses = state.getInt("mPauses");
        mSettings.mPitch = state.getInt("mPitch");

        // reattach listeners to dialogs that survived recreation
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        // A dialog the fragment manager recreated has no listener until setListener runs. If more
        // than one tag is found, mCurrentDialog ends on the last one, pitch.
        Fragment f = fm.findFragmentByTag("tag_speed");
        if (f != null) {
            mCurrentDialog = (DialogFragment) f;
            ((SpeedDialogFragment) mCurrentDialog).setListener(mSpeedListener);
        }
        f = fm.findFragmentByTag("tag_pauses");
        if (f != null) {
            mCurrentDialog = (DialogFragment) f;
            ((PausesDialogFragment) mCurrentDialog).setListener(mPausesListener);
        }
        f = fm.findFragmentByTag("tag_pitch");
        if (f != null) {
            mCurrentDialog = (DialogFragment) f;
            ((PitchDialogFragment) mCurrentDialog).setListener(mPitchListener);
        }
    }

    /**
     * Fragment lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On first creation the values come from the arguments, with 0 as the default for each
        // int. On recreation they come from the saved Bundle instead. Null arguments leave mId
        // null, so saveSettings skips saving.
        super.onCreate(savedInstanceState);
        DebugToast.show(getActivity(),
                "onCreate", Toast.LENGTH_SHORT);
        // Without this the menu from onCreateOptionsMenu, including home and preview, is never
        // requested.
        setHasOptionsMenu(true);

        if (savedInstanceState == null) {
            Bundle args = getArguments();

            if (args != null) {
                mId = args.getString("id");
                mAlertType = args.getInt("alert_type", 0);
                mSettings.mSpeed = args.getInt("tts_speed", 0);
                mSettings.mPauses = args.getInt("tts_pauses", 0);
                mSettings.mPitch = args.getInt("tts_pitch", 0);
            }
        } else {
            restoreState(savedInstanceState);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The Bundle written here is the one restoreState reads in onCreate after recreation.
        saveState(outState);
    }

    private void saveState(Bundle outState) {
        outState.putString("mId", mId);
        outState.putInt("mAlertType", mAlertType);
        outState.putInt("mSpeed", mSettings.mSpeed);
        outState.putInt("mPauses", mSettings.mPauses);
        outState.putInt("mPitch", mSettings.mPitch);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu holds menu_preview, which onOptionsItemSelected handles.
        inflater.inflate(ResourceIds.fragment_tts, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every widget field is assigned here, and saveSettings, speakPreview and returnResult all
     * read them. The text and toggle values come from the arguments each time the view is built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        FragmentActivity parent = getActivity();
        DebugToast.show(parent, "onCreateView", Toast.LENGTH_SHORT);
        Log.i(TAG, "onCreateView()");
        Bundle args = getArguments();

        // Inflating with a null parent means layout parameters on the layout root get no container
        // to apply to.
        View tts_settings = inflater.inflate(
                LayoutIds.fragment_tts, null);

        // initialise UI elements

        // speed
        row_speed = tts_settings.findViewById(IdIds.lyt_speed);
        // setup UI
        setupRow(row_speed, IdIds.speed,
                getString(StringIds.tts_speed),
                getString(StringIds.hint_tts_speed),
                getString(AlertContract.Tts.Speed.label(mSettings.mSpeed)));

        // pauses
        row_pauses = tts_settings.findViewById(IdIds.lyt_pauses);
        // Same row setup as speed; the row's id becomes IdIds.pauses for the shared click
        // dispatch.
        setupRow(row_pauses, IdIds.pauses,
                getString(StringIds.tts_pauses),
                getString(StringIds.hint_tts_pauses),
                getString(AlertContract.Tts.Pauses.label(mSettings.mPauses)));

        // pitch
        row_pitch = tts_settings.findViewById(IdIds.lyt_pitch);
        // Same row setup as speed; the row's id becomes IdIds.pitch.
        setupRow(row_pitch, IdIds.pitch,
                getString(StringIds.tts_pitch),
                getString(StringIds.hint_tts_pitch),
                getString(AlertContract.Tts.Pitch.label(mSettings.mPitch)));

        // before message
        String beforeMessageStr = args.getString("tts_before");
        beforeText = (EditText) tts_settings.findViewById(IdIds.edt_before);
        beforeText.setText(beforeMessageStr);
        // The watcher is attached after setText so filling the field does not trigger
        // saveSettings. At that point buildContentValues would read widgets that are still
        // unassigned.
        beforeText.addTextChangedListener(mTextWatcher);

        // sender prefix

        int readSender = args.getInt("tts_read_sender");
        View row_read_sender = tts_settings.findViewById(IdIds.lyt_read_sender);

        chk_read_sender = (CompoundButton) tts_settings.findViewById(IdIds.chk_read_sender);
        // The argument stores 1 for on; any other value, including a missing key that reads as 0,
        // leaves the box unchecked.
        chk_read_sender.setChecked(readSender == 1);
        // A tap anywhere on the row toggles the checkbox by hand and saves at once.
        row_read_sender.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean newval = !chk_read_sender.isChecked();
                chk_read_sender.setChecked(newval);
                saveSettings();
            }
        });

        String senderPre = args.getString("tts_pre_sender");
        senderPreText = (EditText) tts_settings.findViewById(IdIds.edt_from);
        senderPreText.setText(senderPre);
        senderPreText.addTextChangedListener(mTextWatcher);

        // subject

        // alert type 1 uses a different title
        TextView txt_read_subject = (TextView) tts_settings.findViewById(IdIds.txt_read_subject);
        // Only the title changes for type 1; the subject toggle and prefix still work as for other
        // types.
        if (mAlertType == 1) {
            txt_read_subject.setText(getString(StringIds.read_text));
        }

        int readSubject = args.getInt("tts_read_subject");
        View row_read_subject = tts_settings.findViewById(IdIds.lyt_read_subject);

        chk_read_subject = (CompoundButton) tts_settings.findViewById(IdIds.chk_read_subject);
        chk_read_subject.setChecked(readSubject == 1);
        row_read_subject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean newval = !chk_read_subject.isChecked();
                chk_read_subject.setChecked(newval);
                saveSettings();
            }
        });

        String subjectPre = args.getString("tts_pre_subject");
        subjectPreText = (EditText) tts_settings.findViewById(IdIds.edt_subject);
        subjectPreText.setText(subjectPre);
        subjectPreText.addTextChangedListener(mTextWatcher);

        // body

        // body rows are only shown for alert type 0
        View row_read_body = tts_settings.findViewById(IdIds.lyt_read_body);
        // Only type 0 creates the body widgets. Other types leave chk_read_body, bodyPreText and
        // chk_body_summary null, and every later reader checks for that.
        if (mAlertType == 0) {
            int readBody = args.getInt("tts_read_body");

            chk_read_body = (CompoundButton) tts_settings.findViewById(IdIds.chk_read_body);
            chk_read_body.setChecked(readBody == 1);
            row_read_body.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean newval = !chk_read_body.isChecked();
                    chk_read_body.setChecked(newval);
                    saveSettings();
                }
            });

            // body summary
            View row_body_summary = tts_settings.findViewById(IdIds.lyt_body_summary);
            chk_body_summary = (CompoundButton) tts_settings.findViewById(IdIds.chk_body_summary);

            String bodyPre = args.getString("tts_pre_body");
            bodyPreText = (EditText) tts_settings.findViewById(IdIds.edt_body);
            bodyPreText.setText(bodyPre);
            bodyPreText.addTextChangedListener(mTextWatcher);

            // tts_body_n: 256 when the summary is on, -1 otherwise
            int bodyN = args.getInt("tts_body_n");

            // Any value except -1 counts as on, so a missing key, which reads as 0, also checks
            // the box.
            chk_body_summary.setChecked(bodyN != -1);

            // The box is toggled before the toast is chosen, so newval is the state after the tap.
            row_body_summary.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean newval = !chk_body_summary.isChecked();
                    chk_body_summary.setChecked(newval);
                    if (newval) {
                        DebugToast.show(getActivity(),
                                getString(StringIds.body_summary_on),
                                Toast.LENGTH_LONG);
                    } else {
                        DebugToast.show(getActivity(),
                                getString(StringIds.body_summary_off),
                                Toast.LENGTH_LONG);
                    }
                    saveSettings();
                }
            });

        } else {
            // The body toggle row, the body prefix section and the summary row are all hidden, so
            // nothing can reach their unassigned widgets.
            row_read_body.setVisibility(View.GONE);

            View s = tts_settings.findViewById(IdIds.lyt_body);
            s.setVisibility(View.GONE);

            s = tts_settings.findViewById(IdIds.lyt_body_summary);
            s.setVisibility(View.GONE);
        }

        // after message

        String afterMessageStr = args.getString("tts_after");
        afterText = (EditText) tts_settings.findViewById(IdIds.edt_after);
        afterText.setText(afterMessageStr);
        afterText.addTextChangedListener(mTextWatcher);

        return tts_settings;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        // Home returns the result and finishes; the preview item speaks through the bound service.
        if (menuId == android.R.id.home) {
            saveAndFinish();
            return true;
        } else if (menuId == IdIds.menu_preview) {
            speakPreview();
            return true;
        }

        // Items this fragment does not handle go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * helpers
     **/

    private ContentValues buildContentValues() {
        // Toggles are stored as 1 or 0, and the body summary as 256 or -1, matching the values
        // read in onCreateView. Body keys are left out when their widgets do not exist, so the
        // update leaves those columns as they are.
        ContentValues values = new ContentValues();

        values.put("ttsSpeed", mSettings.mSpeed);
        values.put("ttsPauses", mSettings.mPauses);
        values.put("ttsPitch", mSettings.mPitch);

        values.put("ttsBefore", beforeText.getText().toString());
        values.put("ttsReadSender", chk_read_sender.isChecked() ? 1 : 0);
        values.put("ttsPreSender", senderPreText.getText().toString());
        values.put("ttsReadSubject", chk_read_subject.isChecked() ? 1 : 0);
        values.put("ttsPreSubjecct", subjectPreText.getText().toString());
        if (chk_read_body != null) {
            values.put("ttsReadBody", chk_read_body.isChecked() ? 1 : 0);
        }
        if (bodyPreText != null) {
            values.put("ttsPreBody", bodyPreText.getText().toString());
        }
        if (chk_body_summary != null) {
            values.put("ttsBodyN", chk_body_summary.isChecked() ? 256 : -1);
        }
        values.put("ttsAfter", afterText.getText().toString());
        return values;
    }

    /**
     * The extras use the same keys that onCreateView reads from the arguments, so a caller can
     * pass them back unchanged. Speed, pauses and pitch are not among them; they reach storage
     * only through saveSettings.
     */
    public void returnResult() {
        Intent settings = new Intent();
        Bundle extras = new Bundle();

        extras.putString("tts_before", beforeText.getText().toString());
        extras.putInt("tts_read_sender", chk_read_sender.isChecked() ? 1 : 0);
        extras.putString("tts_pre_sender", senderPreText.getText().toString());
        extras.putInt("tts_read_subject", chk_read_subject.isChecked() ? 1 : 0);
        extras.putString("tts_pre_subject", subjectPreText.getText().toString());
        if (chk_read_body != null) {
            extras.putInt("tts_read_body", chk_read_body.isChecked() ? 1 : 0);
        }
        if (bodyPreText != null) {
            extras.putString("tts_pre_body", bodyPreText.getText().toString());
        }
        if (chk_body_summary != null) {
            extras.putInt("tts_body_n", chk_body_summary.isChecked() ? 256 : -1);
        }
        extras.putString("tts_after", afterText.getText().toString());
        settings.putExtras(extras);

        // RESULT_OK is set whenever this runs; no path reports a cancel.
        getActivity().setResult(Activity.RESULT_OK, settings);
        getActivity().finish();
    }

    // saves the settings whenever one of the text fields changes
    private class SettingsTextWatcher implements TextWatcher {
        /**
         * Runs after each edit, so each keystroke writes the whole row once.
         */
        public void afterTextChanged(Editable s) {
            saveSettings();
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    /**
     * One watcher instance is shared by the before, sender, subject, body and after fields.
     */
    private final SettingsTextWatcher mTextWatcher = new SettingsTextWatcher();

    /**
     * Fills a picker row's title, hint and current value label and makes the hint and label
     * visible. A tap on the row opens the picker matching its id.
     */
    private void setupRow(View row, int id, String title, String hint, String preview) {
        // The row's id is replaced with IdIds.speed, IdIds.pauses or IdIds.pitch so the shared
        // click handler below can dispatch on v.getId(); any other id reaches Unreachable.fail().
        row.setId(id);
        TextView txt = row.findViewById(IdIds.txt);
        txt.setText(title);
        TextView hintTxt = row.findViewById(IdIds.txt_hint);
        hintTxt.setText(hint);
        // Each row sets the hint and label visible on its own, so their visibility does not rest
        // on the layout.
        hintTxt.setVisibility(View.VISIBLE);
        TextView previewTxt = row.findViewById(IdIds.txt_preview);
        previewTxt.setText(preview);
        previewTxt.setVisibility(View.VISIBLE);
        // One listener class serves all three rows, and it dispatches on the id set above.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // depending on id, execute the appropriate event
                int id = v.getId();
                if (id == IdIds.speed) {
                    onSpeedRowClicked();
                } else if (id == IdIds.pauses) {
                    onPausesRowClicked();
                } else if (id == IdIds.pitch) {
                    onPitchRowClicked();
                } else {
                    Unreachable.fail();
                }
            }
        });
    }


}

/*
 * Lets the user build a vibration pattern by pressing and releasing a button, shows it as
 * comma-separated seconds in a text field, plays it, and saves it with a name to
 * AlertContract.VIBRATIONS_URI. Each press adds its held time in seconds to the field; the user
 * may also type in it or clear it. For play and save, patternToMillis turns the seconds text into
 * milliseconds with a leading 0, and patternToSeconds does the reverse for a pattern passed in by
 * the caller. When the intent carries "extra_id1", saving updates that row; otherwise it inserts a
 * new one.
 */
package com.pelvofen.mailapplib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;

import app.common.util.ActivityLauncher;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;
import app.ui.base.BaseActivity;

public class RecordVibrationActivity extends BaseActivity {
    private static final String TAG = RecordVibrationActivity.class.getName();
    private ImageView playButton;
    private ImageView recordButton;
    private Dialog dialog;
    private AppCompatEditText patternField;
    private String fileName;
    private String vibrationId;

    /**
     * Wall-clock times in milliseconds of the last press and release of the record button.
     */
    private long pressStart;
    private long pressEnd;

    private void closeActivity() {
        finish();
    }

    /**
     * The name is checked before the pattern. Any exception from conversion or storing, such as
     * for "0.5, abc", shows a toast and keeps the activity open; RESULT_OK is set only after
     * storeVibration returns.
     */
    private void saveVibration() {
        EditText fileNameText= findViewById(IdIds.edt_recording_name);
        String name= fileNameText.getText().toString();

        if (TextUtils.isEmpty(name)) {
            showDialog(StringIds.dlg_missing_file_name_title, StringIds.dlg_missing_file_name_msg);
            return;
        }

        if (TextUtils.isEmpty(patternField.getText().toString())) {
            showDialog(StringIds.warning, StringIds.pattern_empty);
            return;
        }
        String pattern= patternField.getText().toString();
        try {
            String pat= patternToMillis(pattern);
            storeVibration(name, pat);
            setResult(RESULT_OK);
            finish();
        }
        catch (Exception e) {
            ActivityLauncher.showToast(this, "Pattern invalid", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Each save marks the row user-created with repeat_index -1. A failed insert or update is only
     * logged, and saveVibration still finishes with RESULT_OK.
     */
    private void storeVibration(String name, String pattern) {

        ContentResolver r= getContentResolver();
        ContentValues values= new ContentValues();

        int userCreated= 1;
        values.put("user_created", userCreated);
        values.put("name", name);
        values.put("pattern", pattern);
        values.put("repeat_index", -1);

        // An empty or null vibrationId inserts a new row; otherwise the row whose _ID equals it is
        // updated.
        if (TextUtils.isEmpty(vibrationId)) {
            Uri u= r.insert(AlertContract.VIBRATIONS_URI, values);
            if (u == null) {
                Logger.warn(TAG, "Vibration insert failed");
            }
        }
        else {
            String where = BaseColumns._ID + "=?";
            String[] whereArgs = new String[]{vibrationId};

            int updated= r.update(AlertContract.VIBRATIONS_URI, values, where, whereArgs);
            if (updated <= 0) {
                Logger.warn(TAG, "Vibration update failed");
            }
        }
    }

    private void restoreState(Bundle state) {
        fileName= state.getString("mFileName");
    }

    /**
     * Scales by ten to the power places, rounds to a whole number and scales back: roundTo(1.234,
     * 2) gives 123.4, then 123, then 1.23. The factor is cast to int, so places must stay small;
     * the callers pass 0 and 2.
     */
    private static double roundTo(double value, int places) {
        double factor= (int) Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }

    private void saveState(Bundle state) {
        state.putString("mFileName", fileName);
    }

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
                RecordVibrationActivity.this.dialog= null;
            }
        });
        alert.show();
        dialog= alert;
    }


    /**
     * Example: "0.5, 0.25" splits into "0.5" and " 0.25", giving 500 and 250 and the result
     * "0,500,250". A part that is not a number, including an empty one from ", ,", makes
     * Double.parseDouble throw NumberFormatException; empty text splits into one empty part and
     * throws too. Callers catch it.
     */
    private String patternToMillis(String pattern) {
        String result= "0";
        String parts[]= pattern.split(",");
        for (String part : parts) {
            part = part.trim();
            String converted= String.valueOf((long) roundTo(Double.parseDouble(part) * 1000, 0));
            result+= "," + converted;
        }
        return result;
    }

    /**
     * Null or empty input gives "", so a missing "extra_pattern" shows an empty field. Values are
     * rounded to two decimals, so "0,1234" shows as "1.23".
     */
    private String patternToSeconds(String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            return "";
        }

        // The stored leading 0 is the one patternToMillis adds again: "0,500,250" shows as
        // "0.5, 0.25".
        String result= "";
        String parts[]= pattern.split(",");
        for (int i= 1; i < parts.length; i++) {
            String part= parts[i].trim();
            String temp= String.valueOf(roundTo(Double.parseDouble(part) / 1000.0, 2));
            result+= (result.isEmpty() ? "" : ", ")+ temp;
        }
        return result;
    }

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_record_vibration);

        // These empty defaults are kept when the intent has no extras; vibrationId then stays null
        // and a save inserts.
        String name= "";
        String pattern= "";
        Bundle extras= getIntent().getExtras();
        if (extras != null) {
            name= extras.getString("extra_name");
            pattern= extras.getString("extra_pattern");
            vibrationId= extras.getString("extra_id1");
        }
        EditText nameText= findViewById(IdIds.edt_recording_name);
        nameText.setText(name);

        recordButton= findViewById(IdIds.img_record);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ActionBar actionBar= getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(StringIds.record);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // Returning true consumes every touch event, so the button runs no click handling of its
        // own.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    pressStart= System.currentTimeMillis();
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {  // button release
                    pressEnd= System.currentTimeMillis();
                    // The held time in seconds: a release 1234 ms after the press gives 1.234,
                    // rounded to 1.23.
                    double timeSpan= roundTo((pressEnd - pressStart) / 1000.0, 2);
                    String current= patternField.getText().toString();
                    if (!TextUtils.isEmpty(current)) {
                        // Text that ends with a comma, as when typed by hand, gets the value
                        // directly; otherwise ", " separates it, so "0.5" becomes "0.5, 1.23".
                        if (current.endsWith(",")) {
                            current += timeSpan;
                        }
                        else {
                            current += ", " + timeSpan;
                        }
                    }
                    else {
                        current= ""+ timeSpan;
                    }
                    patternField.setText(current);
                }

                return true;
            }
        });

        playButton= findViewById(IdIds.img_play);
        // Plays the field's current text without saving it; an empty or invalid pattern shows the
        // toast instead.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String currentPattern= patternField.getText().toString();
                try {
                    currentPattern= patternToMillis(currentPattern);
                    Context context= RecordVibrationActivity.this.getApplicationContext();
                    AppUtils.playVibration(context, currentPattern, -1);
                }
                catch (Exception e) {
                    ActivityLauncher.showToast(RecordVibrationActivity.this, "Pattern invalid", Toast.LENGTH_SHORT);
                }
            }
        });

        Button resetButton= findViewById(IdIds.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires the watcher below, which resets both icons.
                patternField.setText("");
            }
        });

        // The listeners above read patternField only when events arrive, which is after this
        // assignment.
        patternField= findViewById(IdIds.edt_vibration_pattern);
        // The first text is set before the watcher is added, so the icons are not updated for it.
        patternField.setText(patternToSeconds(pattern));
        patternField.addTextChangedListener(new TextWatcher() {

            // Picks the icon from the parity of the comma-separated count: "0.5" has one part and
            // gives record_vibrate_pause, and "0.5, 0.25" gives record_vibrate. Empty text splits
            // into one part, so it also gives record_vibrate_pause.
            private void updateRecordIcon(String pattern) {
                String[] parts= pattern.split(",");
                int count= parts.length;
                if ((count & 1) == 0) {
                    recordButton.setImageResource(DrawableIds.record_vibrate);
                }
                else {
                    recordButton.setImageResource(DrawableIds.record_vibrate_pause);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The play button shows the disabled icon while the field is empty, but it still
                // takes clicks and then shows the toast.
                if (patternField.getText().length() == 0) {
                    playButton.setImageResource(DrawableIds.play_disabled);
                }
                else {
                    playButton.setImageResource(DrawableIds.play);
                }

                updateRecordIcon(patternField.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ResourceIds.activity_record, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }


    /**
     * Up closes without a result; save runs saveVibration.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId= item.getItemId();
        if (itemId == android.R.id.home) {
            closeActivity();
            return true;
        }
        if (itemId == IdIds.menu_save) {
            saveVibration();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * The open dialog is dismissed instead of saved; only fileName goes into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        dismissDialogs();
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

}

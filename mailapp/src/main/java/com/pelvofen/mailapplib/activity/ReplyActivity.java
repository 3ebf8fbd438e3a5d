/*
 * Lets the user type, dictate or pick a canned reply to a stored notification, then sends it in
 * the background. onCreate reads the notification's database id from the intent and looks up its
 * reply address through the content provider to set the window title. It also wires the send,
 * cancel, microphone and canned buttons. Voice input comes back through onActivityResult and
 * canned text through CannedDialogListener, and each overwrites replyInput. Sending hands the text
 * and id to SendReplyTask and closes the screen at once, and every close starts PopupActivity from
 * onDestroy.
 */
package com.pelvofen.mailapplib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.dialog.CannedDialogFragment;
import app.common.util.ActivityLauncher;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Activity for composing a reply to a notification.
 * <p/>
 * Reads the notification_info_id intent extra to find the notification
 * being replied to.
 */
public class ReplyActivity extends AppCompatActivity {
    static final private String TAG = ReplyActivity.class.getName();
    /**
     * Static, so every instance shares it: true from onStart until onStop, and readable from any
     * class as a visibility flag.
     */
    public static boolean isVisible = false;
    private EditText replyInput;
    /**
     * Database id of the notification being answered, read once in onCreate (-1 when the extra is
     * missing). Both the title lookup and SendReplyTask use it.
     */
    private int notificationInfoId;

    private final CannedDialogListener cannedListener = new CannedDialogListener();

    /**
     * Set when the canned dialog is shown and reset to null by either listener callback.
     */
    private DialogFragment cannedDialog;

    /*
     * Get the reply address from the notification event.
     * @param context the application context
     * @param notificationInfoId the notification model database id
     * @return the reply address, or an empty string if no notification event (stale notification) can be found
     */
    private String getReplyTo(Context context, int notificationInfoId){
        // Stays empty when no row matches or the query throws, and the caller then falls back to a
        // generic title.
        String replyAddress = "";
        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = contentResolver.query(AlertContract.MESSAGES_URI, null,
                "_id=?", new String[]{Integer.toString(notificationInfoId)},
                null)) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(TAG, "Notification event no longer exists");
                return replyAddress;
            }
            // Only the first matching row is read.
            cursor.moveToFirst();
            replyAddress = cursor.getString(cursor.getColumnIndex("replyTo"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return replyAddress;
    }

    private void cancel() {
        finish();
    }

    /**
     * Start a task that sends the reply, then close.
     */
    private void sendReply(String body) {
        // The task outlives this activity: finish() runs straight after execute() without waiting
        // for the send, and the outcome appears later as a toast.
        new SendReplyTask(body).execute();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Runs AppUtils.sendReply off the main thread, taking the text from its constructor and the id
     * from the outer notificationInfoId. The sent flag carries the result from doInBackground to
     * onPostExecute.
     */
    private class SendReplyTask extends AsyncTask<String, Void, Void> {
        final String message;
        boolean sent;

        SendReplyTask(String message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(String... params) {
            sent = AppUtils.sendReply(getApplicationContext(), null,
                    Integer.toString(notificationInfoId), message);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The screen has closed by now; the toast goes through the application context.
            showToastInfo(sent);
        }
    }

    /**
     * Uses the application context because the activity has usually finished by the time this
     * runs. Any exception from the toast is printed and dropped.
     */
    private void showToastInfo(boolean sent) {

        try {
            if (sent) {
                ActivityLauncher.showToast(getApplicationContext(), "Sent", Toast.LENGTH_SHORT);
            } else {
                ActivityLauncher.showToast(getApplicationContext(), "Send failed", Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showCannedDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        cannedDialog =
                CannedDialogFragment.newInstance(cannedListener);
        try {
            Bundle args = new Bundle();
            // The dialog gets an empty argument bundle, and the listener goes in through
            // newInstance instead.
            cannedDialog.setArguments(args);
            cannedDialog.show(ft, "canned_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Receives the canned dialog's outcome. Both paths dismiss the dialog themselves and drop the
     * cannedDialog reference.
     */
    class CannedDialogListener implements CannedDialogFragment.Listener {
        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            cannedDialog = null;
        }

        @Override
        public void onTextSelected(DialogFragment dialog, String text) {
            dialog.dismiss();
            cannedDialog = null;
            // Canned text may hold HTML, and text() keeps only the visible text, so "<p>On my
            // <b>way</b></p>" becomes "On my way". This replaces anything already typed.
            Document document = Jsoup.parse(text);
            String plainText = document.text();
            replyInput.setText(plainText);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(DrawableIds.dark_bg);

        setContentView(LayoutIds.dialog_reply);
        Intent intent = getIntent();
        notificationInfoId = intent.getIntExtra("notification_info_id", -1);
        String replyAddress = getReplyTo(this, notificationInfoId);
        // An empty address, from a stale notification or a failed lookup, shows the generic
        // recipient string instead.
        String title = TextUtils.isEmpty(replyAddress) ? getString(StringIds.recipient) : replyAddress;
        setTitle(title);

        replyInput = findViewById(IdIds.edt);
        replyInput.setTextColor(Color.WHITE);

        ImageView sendButton = findViewById(IdIds.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply(replyInput.getText().toString());
            }
        });
        Button cancelButton = findViewById(IdIds.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        ImageView micButton = findViewById(IdIds.img_mic);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Asks the installed speech recognizer for free-form dictation. 34 is the
                    // request code that onActivityResult matches.
                    Intent intent = new Intent(
                            RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    startActivityForResult(intent,
                            34);

                } catch (ActivityNotFoundException ae) {

                    // Without a recognizer, a long toast is shown and a store page for a voice
                    // search app is opened. If that also fails, the error is only logged.
                    try {
                        Logger.warn(TAG, "warning abnormal device: voice search app not installed: " +
                                "launching installer");
                        ActivityLauncher.showToast(ReplyActivity.this,
                                "error no voice search app",
                                Toast.LENGTH_LONG);

                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://market.android.com/details?id="
                                        + "com.google.android.voicesearch"));
                        startActivity(marketIntent);
                    } catch (Exception e) {
                        Logger.error(TAG, "Opening android market failed"
                                + e.getMessage());
                    }
                }
            }
        });
        Button cannedButton = findViewById(IdIds.btn_canned);
        cannedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCannedDialog();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether it follows send, cancel or back, so PopupActivity starts
        // each time this screen goes away.
        ActivityLauncher.start(this, PopupActivity.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the speech request is handled. The first entry of the results list, the
        // recognizer's top match, replaces the typed text.
        if (requestCode == 34) {
            if (resultCode == RESULT_OK && null != data) {
                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                replyInput.setText(result.get(0));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isVisible = false;
    }

    /**
     * This override, onBackPressed and finish all apply the same slide animation, so opening
     * another screen and closing this one both slide horizontally.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}

/*
 * Shows one stored email alert and lets the user reply, reply to all or forward it. One cursor
 * loader fetches the message row and another fetches its account row. onLoadFinished keeps both
 * cursors in fields, decrypts the subject and body, and fills in the sender, relative date, body
 * and contact photo. The menu actions read those same cursors to choose between the in-app
 * EmailComposeActivity and an external composer opened through AppUtils, so they rely on the
 * message having loaded first. onCreate must read the arguments before initLoaders runs, and
 * initLoaders sets the preferences that onCreateView and useSimpleComposer later read.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.activity.EmailComposeActivity;

import app.alerts.transfer.ComposerGate;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;

import app.common.util.ActivityLauncher;
import app.common.crypto.StringCipher;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.ocpsoft.pretty.time.PrettyTime;

public class EmailViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = EmailViewerFragment.class.getName();
    /**
     * Both loader IDs come from the class-name hash, and the account ID adds one so the two differ
     * even if the addition wraps around. They share the activity's LoaderManager, so they must not
     * collide with other loaders in that activity.
     */
    private static final int NOTIFICATION_LOADER_ID = TAG.hashCode();
    private static final int ACCOUNT_LOADER_ID = TAG.hashCode() + 1;

    private WebView webView;
    private CheckBox useAppCheckBox;
    /**
     * Neither cursor is opened here: onLoadFinished assigns each one from its loader, and each
     * stays null until that load finishes.
     */
    private Cursor notificationCursor, accountCursor;
    /**
     * Both IDs default to -1 when missing from the arguments. accountId may later be replaced by
     * the accountId column of the message row.
     */
    private int notificationInfoId, accountId;
    private ImageView senderPhotoView;
    private View rootView;
    /**
     * initLoaders is called from both onCreate and onActivityCreated, and this flag makes sure the
     * loaders are started only once.
     */
    private boolean initialized;
    private SharedPreferences preferences;
    private final PrettyTime prettyTime = new PrettyTime();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        rootView = inflater.inflate(LayoutIds.fragment_email_viewer, null);
        senderPhotoView = rootView.findViewById(IdIds.img_icon);
        webView = rootView.findViewById(IdIds.wbv);
        useAppCheckBox = rootView.findViewById(IdIds.chk_use_app_reply_forward);
        // The composer choice is only offered when ComposerGate.enabled is set; otherwise the checkbox
        // is hidden.
        if (ComposerGate.enabled) {
            // preferences is assigned in initLoaders, so this read depends on initLoaders having
            // already run with a non-null activity.
            boolean useSimpleEmailComposer = preferences.getBoolean("use_simple_composer", true);
            useAppCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The listener is attached before setChecked, so restoring the saved state also
                // writes the same value back to the preferences.
                preferences.edit().putBoolean("use_simple_composer", isChecked).apply();
            });
            useAppCheckBox.setChecked(useSimpleEmailComposer);
        } else {
            useAppCheckBox.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Loads the contact photo of the email sender.
     */

    private class ContactPhotoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both fields are written in doInBackground and read in onPostExecute; AsyncTask makes the
         * background writes visible on the main thread.
         */
        private Uri photoUri;
        private Bitmap photo;

        @Override
        protected Void doInBackground(Void[] params) {
            try {
                // Reads the current row, which onLoadFinished moved to the first row before
                // starting this task.
                if (!notificationCursor.isClosed()) {
                    String emailAddress = notificationCursor.getString(notificationCursor.getColumnIndex("replyTo"));
                    photoUri = AppUtils.getContactPhotoUri(getActivity(), emailAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "Error: " + e.getMessage());
            }
            // This is a separate try so that a failed contact lookup leaves photoUri null and
            // still reaches the plain return below.
            try {
                InputStream instream = null;
                if (photoUri != null) {
                    instream = getActivity().getContentResolver().openInputStream(photoUri);
                }
                // A null stream (no photo URI, or the resolver returned nothing) leaves photo
                // null, and onPostExecute then shows the default contact icon.
                if (instream == null) {
                    return null;
                }
                try {
                    photo = BitmapFactory.decodeStream(instream);
                } finally {
                    instream.close();
                }
            } catch (Exception e2) {
                Logger.error(TAG, "Could not decode contact photo: " + e2.getMessage());
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Activity activity = getActivity();
            // Skips touching the views once the hosting activity is gone or finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            try {
                if (photo != null) {
                    senderPhotoView.setImageBitmap(photo);
                }
                else {
                    senderPhotoView.setImageResource(DrawableIds.ic_contact);
                    Logger.debug(TAG, "No contact photo available");
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error retrieving sender photo: " + e.getMessage());
            }
        }
    }

    /**
     * Adds quote prefix to body text
     */

    private String quote(String text) {
        // Example: "hi\nthere" becomes ">hi\n>there".
        return (">" + text).replace("\n", "\n>");
    }

    /**
     * Determines whether the device supports the simple composer.  Simple composer
     * works on Android 4.0.3 and higher.  In addition, it can only be supported for
     * non-Exchange accounts.
     */

    private boolean isSimpleComposerSupported() {
        // ICE_CREAM_SANDWICH_MR1 is API 15. Until the account row has loaded, isExchangeAccount
        // returns false, so the account counts as supported.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && !isExchangeAccount());
    }

    /**
     * Collects the recipients of the alert, drops the account's own address
     * and opens the reply-all composer.
     */

    private class ReplyRecipientsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both lists stay null when the address query returns no rows; onPostExecute replaces null
         * with an empty list.
         */
        private List<String> toAddresses, ccAddresses;
        private final int notificationId;

        ReplyRecipientsTask(int notificationId) {
            this.notificationId = notificationId;
        }

        /**
         * Prefers the emailAddress column and falls back to userName, decrypting whichever value
         * is non-empty. A failed decrypt returns "", which makes excludeAddress keep every
         * recipient.
         */
        private String getSenderAddress() {
            String senderAddress = accountCursor.getString(accountCursor.getColumnIndex("emailAddress"));
            if (!TextUtils.isEmpty(senderAddress)) {
                try {
                    senderAddress = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", senderAddress);
                } catch (Exception e) {
                    return "";
                }
            } else {
                senderAddress = accountCursor.getString(accountCursor.getColumnIndex("userName"));
                if (!TextUtils.isEmpty(senderAddress)) {
                    try {
                        senderAddress = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", senderAddress);
                    } catch (Exception e) {
                        return "";
                    }
                }
            }
            return senderAddress;
        }

        private List<String> excludeAddress(List<String> addresses, String address) {
            if (addresses == null) return null;
            if (TextUtils.isEmpty(address)) return addresses;
            address = address.toLowerCase();
            if (address.contains("googlemail")) address = address.replace("googlemail", "gmail");
            boolean excludeAll = !address.contains("@");
            Iterator<String> addressesIterator = addresses.iterator();
            while(addressesIterator.hasNext()){
                String a = addressesIterator.next().toLowerCase();
                if (a.contains("googlemail")) a = a.replace("googlemail", "gmail");
                if ((excludeAll && a.contains(address))) {
                    addressesIterator.remove();
                } else if (a.equals(address)) {
                    addressesIterator.remove();
                }
            }
            return addresses;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            String[] projection = null;
            String selection = "notificationId=?";
            String[] selectionArgs = new String[]{Integer.toString(notificationId)};
            String orderBy = null;
            // try-with-resources closes the address cursor after both getAddressesOfType passes
            // over it.
            try (Cursor c = getActivity().getContentResolver().query(AlertContract.ADDRESSES_URI, projection, selection, selectionArgs, orderBy)) {

                if (c != null && c.getCount() > 0) {
                    // Rows with addressType 2 become the To list and rows with addressType 4
                    // become the Cc list.
                    toAddresses = getAddressesOfType(c, 2);
                    ccAddresses = getAddressesOfType(c, 4);
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (getActivity().isFinishing()) return;
            // getSenderAddress reads the current row. With no account row (the loader has not
            // delivered it yet, or the account was deleted) the address is "" and every recipient
            // is kept.
            String senderAddress = (accountCursor != null && accountCursor.moveToFirst()) ? getSenderAddress() : "";
            toAddresses = excludeAddress(toAddresses, senderAddress);
            ccAddresses = excludeAddress(ccAddresses, senderAddress);
            String replyToAddress = notificationCursor.getString(notificationCursor.getColumnIndex("replyTo"));
            if (toAddresses == null) toAddresses = new ArrayList<>();
            toAddresses.add(replyToAddress);
            if (ccAddresses == null) ccAddresses = new ArrayList<>();
            String[] toArray = new String[toAddresses.size()];
            toArray = toAddresses.toArray(toArray);
            String[] ccArray = new String[ccAddresses.size()];
            ccArray = ccAddresses.toArray(ccArray);
            reply(toArray, ccArray);
            // Reply-all finishes the activity here, not in onOptionsItemSelected, because the
            // recipients are known only once this task completes.
            getActivity().finish();
        }
    }

    /**
     * Opens the compose/reply window to reply to the sender.
     */

    private void reply(String[] to, String[] cc) {
        Logger.verbose(TAG, "Email Viewer: reply");
        // A null array counts as zero. For example, replyToSender passes one address and a null
        // cc, giving a count of 1 and cmd 0, while To [ann, bob] with an empty cc gives 2 and cmd
        // 1.
        int recipientCount = (to != null ? to.length : 0) + (cc != null ? cc.length : 0);
        if (useSimpleComposer()) {
            Bundle args = new Bundle();
            args.putInt("cmd", recipientCount == 1 ? 0 : 1);
            args.putInt("notification_info_id", notificationInfoId);
            args.putInt("accountId", accountId);
            args.putStringArray("to", to);
            args.putStringArray("cc", cc);
            ActivityLauncher.start(getActivity(), EmailComposeActivity.class, args);
        } else {
            try {
                // The subject is read from column data4 and decrypted only when it is non-empty;
                // an empty value is passed on as it is after "Re: ".
                String encSubject = notificationCursor.getString(notificationCursor.getColumnIndex("data4"));
                String subject = (!TextUtils.isEmpty(encSubject) ? StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", encSubject) : encSubject);
                AppUtils.openReplyCompose(getActivity(), to, cc, "Re: " + subject, "");
            } catch (Exception e) {
                Logger.error(TAG, "Unable to open reply compose intent: " + e.getMessage());
            }

        }
    }

    /**
     * Collects the addresses of the given type from the cursor.
     */

    private List<String> getAddressesOfType(Cursor c, int addressType) {
        // Always returns a list, never null; the list is empty when the cursor is null or has no
        // rows.
        ArrayList<String> addresses = new ArrayList<>();
        if (c != null && c.getCount() != 0) {
            // Rewinds to before the first row so the Cc pass still sees every row after the To
            // pass has moved to the end.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndex("addressType")) == addressType) {
                    addresses.add(c.getString(c.getColumnIndex("address")));
                }
            }
        }
        return addresses;
    }

    /**
     * Determines whether account information for this alert
     * is linked to an Exchange account.
     */

    private boolean isExchangeAccount() {
        boolean exchange = false;
        // Has the side effect of moving accountCursor to its first row. A serverType of 3 counts
        // as Exchange, and an error reading the column leaves the result false.
        if (accountCursor != null && accountCursor.getCount() != 0) {
            accountCursor.moveToFirst();
            try {
                if (accountCursor.getInt(accountCursor.getColumnIndex("serverType")) == 3) {
                    exchange = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return exchange;
    }

    /**
     * Closes the view.
     */

    private void closeViewer() {
        getActivity().finish();
    }

    /**
     * Handles the viewer's options menu items.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reply and forward launch their composer right away and then finish; reply-all finishes
        // from ReplyRecipientsTask instead.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeViewer();
            return true;
        }
        else if (id == IdIds.menu_reply) {
            replyToSender();
            getActivity().finish();
            return true;
        }
        else if (id == IdIds.menu_reply_all) {
            replyAll();
            return true;
        }
        else if (id == IdIds.menu_forward) {
            forward();
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Determines whether to use the simple composer.
     */

    private boolean useSimpleComposer() {
        // When ComposerGate is off, every action goes to the external composer and the preference
        // is never read.
        if (!ComposerGate.enabled) return false;
        // The simple composer needs ComposerGate enabled, a supported device and account, and the user
        // preference, which defaults to true.
        return (isSimpleComposerSupported() ? preferences.getBoolean("use_simple_composer", true) : false);
    }

    /**
     * Opens the compose/reply window to forward the email to another recipient.
     */

    private void forward() {
        Logger.verbose(TAG, "Email Viewer: forward");
        if (useSimpleComposer()) {
            Bundle args = new Bundle();
            // Forward uses cmd 2 and passes no recipients; the composer gets only the message and
            // account IDs.
            args.putInt("cmd", 2);
            args.putInt("notification_info_id", notificationInfoId);
            args.putInt("accountId", accountId);
            ActivityLauncher.start(getActivity(), EmailComposeActivity.class, args);
        } else {
            try {
                String encSubject = notificationCursor.getString(notificationCursor.getColumnIndex("data4"));
                String subject = (!TextUtils.isEmpty(encSubject) ? StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", encSubject) : encSubject);
                // The forwarded text comes from column data3, is decrypted when non-empty, and is
                // then prefixed line by line through quote.
                String encBody = notificationCursor.getString(notificationCursor.getColumnIndex("data3"));
                String body = (!TextUtils.isEmpty(encBody) ? StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", encBody) : encBody);
                // The recipient is left empty so the user fills it in within the external
                // composer.
                AppUtils.openForwardCompose(getActivity(), "", "Fwd: " + subject, quote(body));
            } catch (Exception e) {
                Logger.error(TAG, "Unable to open forward compose intent: " + e.getMessage());
            }
        }
    }

    /**
     * Reply to sender.
     */

    private void replyToSender() {
        // Sends only the reply-to address with a null cc, so the count in reply is 1.
        reply(new String[]{notificationCursor.getString(notificationCursor.getColumnIndex("replyTo"))}, null);
    }

    /**
     * Performs a reply-all operation, which includes all additional recipients.
     */

    private void replyAll() {
        // Reply-all needs a content provider query for the recipients, so it runs in a background
        // task.
        new ReplyRecipientsTask(notificationInfoId).execute();
    }

    /**
     * Creates the necessary data loaders.
     */

    private void initLoaders(Activity activity) {
        // Returns early when the activity is null, as it can be in onCreate, so that
        // onActivityCreated can retry. preferences is assigned only on the run that gets past this
        // check.
        if (initialized || activity == null) return;
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        LoaderManager lm = getActivity().getSupportLoaderManager();
        lm.initLoader(NOTIFICATION_LOADER_ID, null, this);
        // The account loader starts here only when the arguments supplied an account ID; otherwise
        // onLoadFinished starts it after reading accountId from the message row.
        if (accountId > -1) {
            lm.initLoader(ACCOUNT_LOADER_ID, null, this);
        }
        initialized = true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        String[] projection = null;
        String[] selectionArgs;
        // Both loaders select a single row by _id: the message by notificationInfoId and the
        // account by accountId.
        String selection = "_id=?";
        String sortOrder = null;
        if (id == NOTIFICATION_LOADER_ID) {
            selectionArgs = new String[]{Integer.toString(notificationInfoId)};
            return new CursorLoader(getActivity(), AlertContract.MESSAGES_URI, projection, selection, selectionArgs, sortOrder);
        }
        else if (id == ACCOUNT_LOADER_ID) {
            selectionArgs = new String[]{Integer.toString(accountId)};
            return new CursorLoader(getActivity(), AlertContract.ACCOUNTS_URI, projection, selection, selectionArgs, sortOrder);
        }
        // An unknown loader ID gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        int id = loader.getId();
        // A null cursor for the message loader is ignored, and a null account cursor is still
        // stored below.
        if (id == NOTIFICATION_LOADER_ID && c != null) {
            // An empty result shows a placeholder body and returns, leaving notificationCursor
            // unassigned.
            if (c.getCount() == 0) {
                Logger.warn(TAG, "Notification Cursor is empty");
                webView.loadData("No data", "text/html", "UTF-8");
                return;
            }
            notificationCursor = c;
            notificationCursor.moveToFirst();
            // Both 0 and the -1 default count as an unknown account. initLoader reuses an existing
            // loader with the same ID, so a repeated load does not start a second account query.
            if (accountId <= 0) {
                accountId = notificationCursor.getInt(notificationCursor.getColumnIndex("accountId"));
                getActivity().getSupportLoaderManager().initLoader(ACCOUNT_LOADER_ID, null, this);
            }
            // The photo task starts only after the cursor is on its first row, because the task
            // reads replyTo from the current row.
            new ContactPhotoTask().execute();
            String senderName = notificationCursor.getString(notificationCursor.getColumnIndex("senderName"));
            ((TextView) rootView.findViewById(IdIds.txt_sender)).setText(senderName);
            String encSubject = notificationCursor.getString(notificationCursor.getColumnIndex("data4"));
            try {
                // If decryption fails, the stack trace is printed and the subject view keeps its
                // previous text.
                String subject = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", encSubject);
                ((TextView) rootView.findViewById(IdIds.txt_subject)).setText(subject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String msTime = notificationCursor.getString(notificationCursor.getColumnIndex("date"));
            // The date column holds epoch milliseconds as text, and PrettyTime renders it relative
            // to now, for example "3 minutes ago".
            Date d = new Date(Long.parseLong(msTime));
            ((TextView) rootView.findViewById(IdIds.txt_date)).setText(prettyTime.format(d));
            String encBody = notificationCursor.getString(notificationCursor.getColumnIndex("body"));
            try {
                String body = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", encBody);
                // The body is sent as base64 so that characters such as '#' and '%' in the HTML
                // are not treated as URL syntax by loadData. The charset goes in the MIME type.
                webView.loadData(Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((Button) rootView.findViewById(IdIds.btn_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.verbose(TAG, "Email Viewer: Closing email viewer");
                    getActivity().finish();
                }
            });
            ((Button) rootView.findViewById(IdIds.btn_open_app)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.verbose(TAG, "Email Viewer: Opening user's main email app");
                    String secondaryClientPackageName = "None";
                    // Falls back to "None" unless exactly one account row has loaded.
                    if (accountCursor != null && accountCursor.getCount() == 1) {
                        accountCursor.moveToFirst();
                        secondaryClientPackageName = accountCursor.getString(accountCursor.getColumnIndex("secondaryClientPackageName"));
                    }
                    AppUtils.openMailApp(getActivity(), accountId, secondaryClientPackageName, notificationInfoId, true);
                }
            });
        } else if (id == ACCOUNT_LOADER_ID) {
            // Stores the account cursor for later use and hides the composer checkbox for Exchange
            // accounts or older devices, overriding the visibility set in onCreateView.
            accountCursor = c;
            if (!isSimpleComposerSupported()) useAppCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The stored cursors are not cleared when a loader is reset.
        Log.i(TAG, "onLoadFinished(): reset");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments use the keys "notification_info_id" and "account_id", both defaulting to
        // -1.
        notificationInfoId = getArguments().getInt("notification_info_id", -1);
        accountId = getArguments().getInt("account_id", -1);
        setHasOptionsMenu(true);
        initLoaders(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIds.fragment_email_viewer, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Second chance to start the loaders; it does nothing if onCreate already started them.
        initLoaders(getActivity());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringIds.simple_email_viewer);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view's reference to the decoded bitmap when the fragment is destroyed.
        senderPhotoView.setImageBitmap(null);
    }
}

/*
 * Lets the user reply to or forward a stored alert message, or hand the draft to another mail app.
 * onCreate reads the command, the record id, the account id and default recipients from the
 * fragment arguments. onCreateView builds the To and Cc token fields on one shared contact adapter
 * and starts a cursor loader. onLoadFinished decrypts the record's subject and body into the
 * fields. The send menu item runs SendMailTask, which shows a toast with the result and closes the
 * activity only on success. The view fields are assigned in onCreateView, so the loader callback
 * and every button and menu handler rely on that having run first.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView;

import app.alerts.transfer.LicenseManager;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.model.Contact;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.log.Logger;
import app.common.util.ActivityLauncher;
import app.common.crypto.StringCipher;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView.TokenClickStyle;
import com.tokenautocomplete.TokenCompleteTextView.TokenListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EmailComposeFragment extends Fragment implements TokenListener<Contact>, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = EmailComposeFragment.class.getName();
    /**
     * Every instance of this class gets the same id, so onCreateLoader and onLoadFinished can pick
     * out this loader from others in the activity's loader manager.
     */
    private static final int LOADER_ID = EmailComposeFragment.class.getName().hashCode();     //!< ID for the cursor loader


    //============================================================================================
    // Private properties
    //--------------------------------------------------------------------------------------------

    private int notificationInfoId = -1;                                                        //!< Id of the alert notification record
    /**
     * Stays -1 when the argument is absent and is handed to AppUtils.sendMail as a string, so "-1"
     * in that case.
     */
    private int accountId = -1;
    /**
     * 2 means forward and 0 or 1 mean reply (see addSubjectPrefix); any other value leaves the
     * subject unprefixed.
     */
    private int command;                                                                        //!< Command specified in the fragment arguments
    /**
     * Null unless the arguments carry the key; addTokens returns at once for null.
     */
    private String[] toAddresses;                                                               //!< Default to addresses
    private String[] ccAddresses;                                                               //!< Default cc addresses
    private ContactsCompletionView toView;
    private ContactsCompletionView ccView;
    private EditText subjectView;
    private EditText bodyView;
    private EditText originalBodyView;
    private CheckBox attachBodyCheckBox;
    private ArrayAdapter<Contact> contactAdapter;

    /**
     * Non-null only when the fragment is being recreated; onLoadFinished uses this to avoid
     * overriding the restored checkbox state.
     */
    private Bundle savedState = null;

    /**
     * Holds the running send so sendEmail does not start a second one; onPostExecute sets it back
     * to null.
     */
    private SendMailTask sendTask = null;


    //============================================================================================
    // Private methods
    //--------------------------------------------------------------------------------------------

    private String addSubjectPrefix(String subject) {
        // 2 = forward, 0 / 1 = reply
        if (command == 2) {
            // For example, "Meeting" becomes "Fwd: Meeting".
            subject = "Fwd: " + subject;
        } else if (command == 0 || command == 1) {
            subject = "Re: " + subject;
        }

        // No check for an existing prefix is made, so replying to "Re: X" gives "Re: Re: X".
        return subject;
    }

    private String quoteHtml(String originalBody) {
        // Every line gets "&gt;" in front and line breaks become <BR>. "a\nb" becomes
        // "&gt;a<BR>&gt;b".
        return ("&gt;" + originalBody).replace("\n", "<BR>&gt;");
    }

    private String quotePlain(String originalBody) {
        // "a\nb" becomes ">a\n>b"; an empty body still yields a single ">".
        return (">" + originalBody).replace("\n", "\n>");
    }

    private String[] getAddresses(ContactsCompletionView view) {
        // No tokens gives an empty array, not null, so openReplyCompose always gets an array.
        int count = view.getObjects().size();
        if (count <= 0) {
            return new String[0];
        }

        String[] addresses = new String[count];
        int i = 0;
        for (Contact contact : view.getObjects()) {
            addresses[i++] = contact.getEmail();
        }
        return addresses;
    }

    /**
     * The send menu passes true to get HTML quoting, while the switch-to-app button passes false
     * for plain text. With body "Hi" and original "a\nb", HTML gives "Hi<BR><BR>&gt;a<BR>&gt;b"
     * and plain gives "Hi\n\n>a\n>b".
     */
    private String buildBody(boolean preferHtml) {
        String body = bodyView.getText().toString();
        // When the box is unchecked, the loaded original text is left out even though it is still
        // in the hidden view.
        if (attachBodyCheckBox.isChecked()) {
            String originalBody = originalBodyView.getText().toString();
            if (preferHtml) {
                body += "<BR><BR>" + quoteHtml(originalBody);
            } else {
                body += "\n\n" + quotePlain(originalBody);
            }
        }
        return body;
    }

    /**
     * Empty To or Cc fields give empty lists, and nothing here stops a send with no recipients.
     */
    private void sendEmail() {
        final List<String> toList = new ArrayList<>();
        for (Contact contact : toView.getObjects()) {
            Log.i(TAG, contact.getEmail());
            toList.add(contact.getEmail());
        }
        final List<String> ccList = new ArrayList<>();
        for (Contact contact : ccView.getObjects()) {
            Log.i(TAG, contact.getEmail());
            ccList.add(contact.getEmail());
        }
        final String subject = subjectView.getText().toString();
        Log.i(TAG, subject);

        // true selects the HTML form of the quoted original.
        final String body = buildBody(true);

        // While a send is still running, further taps on send are ignored; the task is cleared in
        // onPostExecute.
        if (sendTask == null || sendTask.isCancelled()) {
            sendTask = new SendMailTask(this.getActivity(), toList, ccList, subject, body);
            sendTask.execute();
        }

    }

    /**
     * Each address becomes a Contact whose name and email are both the address. It is also added
     * to the shared adapter, so it shows up in the suggestions of both fields. No duplicate check
     * is made here.
     */
    private void addTokens(ContactsCompletionView view, String[] addresses) {
        if (addresses == null) {
            return;
        }

        for (String value : addresses) {
            Contact contact = new Contact(value, value);
            contactAdapter.add(contact);
            view.addObject(contact);
        }
    }

    /**
     * Only the To field is logged, whichever field raised the token event.
     */
    private void logCurrentTokens() {
        StringBuilder sb = new StringBuilder("Current tokens:\n");
        for (Object token : toView.getObjects()) {
            sb.append(token.toString());
            sb.append("\n");
        }

        Log.d(TAG, "updateTokenConfirmation: " + sb.toString());
    }

    //============================================================================================
    // Inherited methods
    //--------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;

        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when "cmd" is absent, and addSubjectPrefix treats 0 as a reply.
            command = args.getInt("cmd");
            notificationInfoId = args.getInt("notification_info_id", -1);
            accountId = args.getInt("accountId", -1);

            if (args.containsKey("to")) {
                toAddresses = args.getStringArray("to");
            }

            if (args.containsKey("cc")) {
                ccAddresses = args.getStringArray("cc");
            }
        } else {
            Logger.warn(TAG, "Email composer called with no arguments");
        }

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked, and
        // the send action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIds.fragment_email_compose, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View mainView = inflater.inflate(LayoutIds.fragment_email_compose, null);

        // The store is loaded before getAll, so the adapter starts with the stored contacts.
        LicenseManager.contactStore.load();
        List<Contact> contactList = LicenseManager.contactStore.getAll();

        // Creates the adapter
        contactAdapter = new FilteredArrayAdapter<Contact>(getActivity(), LayoutIds.person_layout, contactList) {
            @Override
            protected boolean keepObject(Contact contact, String prefix) {
                // Matching ignores case and tests both the name and the email, so prefix "jo"
                // keeps a contact named "John" or one whose email starts with "jo".
                String lowerPrefix = prefix.toLowerCase();
                return contact.getName().toLowerCase().startsWith(lowerPrefix)
                        || contact.getEmail().toLowerCase().startsWith(lowerPrefix);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is, and a new one is inflated only when none is
                // passed in.
                if (convertView == null) {
                    convertView = Objects.requireNonNull((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(LayoutIds.person_layout, parent, false);
                }
                Contact item = getItem(position);
                if (item != null) {
                    ((TextView) convertView.findViewById(IdIds.name)).setText(item.getName());
                    ((TextView) convertView.findViewById(IdIds.email)).setText(item.getEmail());
                }
                return convertView;
            }
        };

        // Gets the Views
        toView = mainView.findViewById(IdIds.edt_to);
        toView.setAdapter(contactAdapter);
        toView.setTokenListener(this);
        toView.setTokenClickStyle(TokenClickStyle.Select);
        toView.setPrefix("To: ");
        // This call needs contactAdapter to be created first, because addTokens adds every address
        // to it.
        addTokens(toView, toAddresses);


        ccView = mainView.findViewById(IdIds.edt_cc);
        ccView.setAdapter(contactAdapter);
        ccView.setTokenListener(this);
        ccView.setTokenClickStyle(TokenClickStyle.Select);
        ccView.setPrefix("Cc: ");
        addTokens(ccView, ccAddresses);

        subjectView = mainView.findViewById(IdIds.edt_subject);
        bodyView = mainView.findViewById(IdIds.edt_body);
        originalBodyView = mainView.findViewById(IdIds.edt_original_body);
        attachBodyCheckBox = mainView.findViewById(IdIds.chk_attach_body);

        // Connect listeners
        attachBodyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    originalBodyView.setVisibility(View.VISIBLE);
                } else {
                    originalBodyView.setVisibility(View.GONE);
                }
            }
        });

        Button btnClose = mainView.findViewById(IdIds.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info(TAG, "Email Viewer: Closing email viewer");
                Objects.requireNonNull(getActivity()).finish();
            }
        });

        Button btnSwitchToApp = mainView.findViewById(IdIds.btn_switch_to_app);
        btnSwitchToApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The draft is rebuilt from the current tokens and text with a plain-text body
                // before the activity is closed.
                String[] toAddresses = getAddresses(toView);
                String[] ccAddresses = getAddresses(ccView);
                String subject = subjectView.getText().toString();
                String body = buildBody(false);

                AppUtils.openReplyCompose(getActivity(), toAddresses, ccAddresses, subject, body);

                Objects.requireNonNull(getActivity()).finish();
            }
        });


        // Started after every view field is assigned, because onLoadFinished writes into
        // subjectView, originalBodyView and attachBodyCheckBox.
        Objects.requireNonNull(getActivity()).getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar().setTitle(StringIds.simple_email_composer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only logged; the task is not cancelled, and onPostExecute checks the activity state
        // before touching the UI.
        if (sendTask != null && !sendTask.isCancelled()) {
            Logger.error(TAG, "Exiting activity before send mail task complete");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");

        if (id == LOADER_ID) {
            // Selects the row whose _id equals notificationInfoId. With a missing argument it asks
            // for "-1", and an empty result makes onLoadFinished return early.
            return new CursorLoader(Objects.requireNonNull(getActivity()), AlertContract.MESSAGES_URI, null, "_id=?", new String[] {Integer.toString(notificationInfoId)}, null);
        }

        // Any other id yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {


        Log.i(TAG, "onLoadFinished(): Finishing");

        if (loader.getId() == LOADER_ID ) {

            // A null or empty cursor leaves the subject and original body blank.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            // Only the first row is read.
            cursor.moveToFirst();

            try {
                // A forward ticks the attach box on first creation only; after recreation the
                // checkbox keeps its restored state.
                if (savedState == null && command == 2) {
                    attachBodyCheckBox.setChecked(true);
                }
            } catch(Exception exception){
                exception.printStackTrace();
            }

            // Stored subject and message are encrypted
            String encodedSubject = cursor.getString(cursor.getColumnIndex("data4"));
            // If decryption fails, the subject stays empty and gets no prefix; the body is
            // decrypted separately below, so one failure does not block the other.
            try{
                String subject = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", encodedSubject);
                subjectView.setText(addSubjectPrefix(subject));
            }catch(Exception exception){
                exception.printStackTrace();
            }

            // The body goes into originalBodyView, which buildBody quotes when the attach box is
            // checked.
            String encodedBody = cursor.getString(cursor.getColumnIndex("data3")); // Message
            String body;
            try{
                body = StringCipher.decrypt(getActivity(), "CIPHER_KEY_PLACEHOLDER", encodedBody);
                originalBodyView.setText(body);
            }catch(Exception exception){
                exception.printStackTrace();
            }

        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the send item is handled here; every other item goes to the superclass.
        if (item.getItemId() == IdIds.menu_send) {
            sendEmail();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTokenAdded(Contact token) {
        // Both fields register this fragment as their listener, so adding or removing a token in
        // either field lands here.
        logCurrentTokens();
    }

    @Override
    public void onTokenRemoved(Contact token) {
        logCurrentTokens();
    }


    //============================================================================================
    // Nested classes
    //--------------------------------------------------------------------------------------------

    private class SendMailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute on the UI thread before the background work starts, and
         * dismissed in onPostExecute.
         */
        ProgressDialog progressDialog;
        private final Context context;
        private final List<String> toList;
        private final List<String> ccList;
        private final String subject;
        private final String body;
        /**
         * Written by doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step completes.
         */
        private boolean sent;

        SendMailTask(Context context, List<String> toList, List<String> ccList, String subject, String body) {
            this.context = context;
            this.toList = toList;
            this.ccList = ccList;
            this.subject = subject;
            this.body = body;
        }

        @Override
        protected Void doInBackground(final Void... args) {
            // Runs off the UI thread; the account id goes as a string, and the record id is passed
            // alongside the mail content.
            sent = AppUtils.sendMail(context, null, Integer.toString(accountId), toList, ccList, subject, body, notificationInfoId);

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // If the fragment is detached or the activity is already finishing, the dialog, toast
            // and finish calls are skipped.
            if (getActivity() == null || getActivity().isFinishing()) {
                // Already dead
                return;
            }

            // The dialog is dismissed only after the activity check above passes.
            progressDialog.dismiss();

            // On success the activity closes; on failure the draft stays open for another send.
            if (sent) {
                ActivityLauncher.showToast(context, getString(StringIds.sent), Toast.LENGTH_SHORT);
                getActivity().finish();
            } else {
                ActivityLauncher.showToast(context, getString(StringIds.failed), Toast.LENGTH_SHORT);
            }
            // Clearing the task allows a later send to start; after a failure the draft stays open
            // for it.
            sendTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Built on the fragment's current activity rather than on the stored context.
            progressDialog = new ProgressDialog(EmailComposeFragment.this.getActivity());
            progressDialog.setMessage("Sending");
            progressDialog.show();
        }
    }

}

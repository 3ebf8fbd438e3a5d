/*
 * onCreate takes the fields from saved state, from the stored row, or from a freshly inserted
 * hidden row; onCreateView shows them and records the form as shown. Parallel arrays of view ids
 * and column names map the form onto account columns, and formValues reads it back the same way
 * for both saving and change detection. save validates, encrypts and writes the row and its folder
 * rows, while leave deletes a row that was never saved. scanFolders connects on a background
 * thread with the unsaved form values and hands the folder names back on the main thread.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.crypto.StringCipher;

/**
 * The account form. It adds an account (arguments "type", "server_type", optional "email_address")
 * or edits one ("account_id"). A new account's row is written at once with hidden=1, so that it is
 * neither listed, counted nor checked until it is saved; leaving without saving removes it. Saving
 * stores the user name, password and address encrypted, replaces the account's folders and asks the
 * mail service for a check.
 */
public class AccountEditFragment extends Fragment {
    private static final String TAG = AccountEditFragment.class.getName();
    private static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";

    /** Text fields and the account columns they show; the last three columns are stored encrypted. */
    private static final int[] TEXT_VIEWS = { R.id.edt_description, R.id.edt_host, R.id.edt_smtp_host,
            R.id.edt_smtp_port, R.id.edt_domain, R.id.edt_service_url, R.id.edt_email_address,
            R.id.edt_user_name, R.id.edt_password };
    /**
     * Parallel to TEXT_VIEWS: index i of one pairs with index i of the other, so both must change
     * together.
     */
    private static final String[] TEXT_COLUMNS = { "description", "host", "smtp_host", "smtp_port", "domain",
            "serviceUrl", "emailAddress", "userName", "password" };
    /**
     * Index of emailAddress; loops from here to the end decrypt and encrypt emailAddress, userName
     * and password.
     */
    private static final int ENCRYPTED = 6;
    /**
     * Checkboxes whose columns, in CHECK_COLUMNS at the same index, store 1 when checked and 0
     * otherwise.
     */
    private static final int[] CHECK_VIEWS = { R.id.chk_use_password, R.id.chk_secure, R.id.chk_use_tls,
            R.id.chk_disable_auth_plain, R.id.chk_disable_auth_ntlm, R.id.chk_accept_all_certs,
            R.id.chk_accept_all_certs2 };
    private static final String[] CHECK_COLUMNS = { "use_password", "secure", "use_tls", "disable_auth_plain",
            "disable_auth_ntlm", "accept_all_certs", "accept_all_certs2" };

    /** Check intervals in ms (-1: the idle_retry preference) and their labels. */
    private static final int[] INTERVALS = { -1, 60000, 300000, 600000, 900000, 1800000, 3600000 };
    /**
     * Parallel to INTERVALS: the spinner position indexes both arrays.
     */
    private static final int[] INTERVAL_LABELS = { StringIds.normal_check_interval, StringIds.every_minute,
            StringIds.every_5_minutes, StringIds.every_10_minutes, StringIds.every_15_minutes,
            StringIds.every_30_minutes, StringIds.every_hour };

    /** IMAP, POP3 and SMTP hosts of the account types that name a provider (AccountOptions codes 1-6). */
    private static final String[][] SERVERS = { null,
            { "imap.gmail.com", "pop.gmail.com", "smtp.gmail.com" },
            { "imap.mail.yahoo.com", "pop.mail.yahoo.com", "smtp.mail.yahoo.com" },
            { "imap.aol.com", "pop.aol.com", "smtp.aol.com" },
            { "imap.mail.me.com", null, "smtp.mail.me.com" },
            { "outlook.office365.com", "outlook.office365.com", "smtp.office365.com" },
            { "imap.aim.com", "pop.aim.com", "smtp.aim.com" } };
    /**
     * Service URL preset for account type 8.
     */
    private static final String OFFICE_365_URL = "https://outlook.office365.com/EWS/Exchange.asmx";

    /**
     * Stays -1 until an account is loaded or a hidden row inserted.
     */
    private int accountId = -1;
    /** True while the row is the hidden one of an account not saved yet. */
    private boolean isNew;
    private int type;
    /**
     * 2 labels the host as POP3; 3 shows the Exchange fields and requires serviceUrl instead of
     * host.
     */
    private int serverType;
    /**
     * Folder names to check, kept apart from the views and written as folder table rows on save.
     */
    private ArrayList<String> folders = new ArrayList<>();
    /** The form as it was shown, to tell whether anything changed. */
    private ContentValues shown;

    private View rootView;
    private Spinner intervalSpinner;
    private TextView foldersView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Returning early keeps a recreated fragment of a new account from inserting a second
        // hidden row.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getInt("account_id");
            isNew = savedInstanceState.getBoolean("is_new");
            type = savedInstanceState.getInt("type");
            serverType = savedInstanceState.getInt("server_type");
            folders = savedInstanceState.getStringArrayList("folders");
            shown = savedInstanceState.getParcelable("shown");
            return;
        }
        Bundle args = (getArguments() != null) ? getArguments() : new Bundle();
        accountId = args.getInt("account_id", -1);
        // Both paths yield values with type and serverType, so loaded and new accounts continue
        // alike.
        ContentValues values = (accountId != -1) ? loadAccount() : newAccount(args);
        type = values.getAsInteger("type");
        serverType = values.getAsInteger("serverType");
        shown = values;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("account_id", accountId);
        outState.putBoolean("is_new", isNew);
        outState.putInt("type", type);
        outState.putInt("server_type", serverType);
        outState.putStringArrayList("folders", folders);
        // shown must survive recreation, since onCreateView rebuilds it only on a first creation.
        outState.putParcelable("shown", shown);
    }

    /** The row of the account to edit, decrypted, with its folders. */
    private ContentValues loadAccount() {
        ContentValues values = new ContentValues();
        ContentResolver cr = getActivity().getContentResolver();
        String[] args = { Integer.toString(accountId) };
        // Copies every column under its own name, the keys TEXT_COLUMNS and CHECK_COLUMNS use.
        try (Cursor cursor = cr.query(AlertContract.ACCOUNTS_URI, null, "_id=?", args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
        }
        for (int i = ENCRYPTED; i < TEXT_COLUMNS.length; i++) {
            String value = values.getAsString(TEXT_COLUMNS[i]);
            try {
                // Empty stays empty; if decryption fails the error is logged and the column keeps
                // its stored text.
                values.put(TEXT_COLUMNS[i], TextUtils.isEmpty(value) ? "" : StringCipher.decrypt(getActivity(), CIPHER_KEY, value));
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "cannot decrypt " + TEXT_COLUMNS[i], e);
            }
        }
        try (Cursor cursor = cr.query(AlertContract.folderUri, new String[] { "name" }, "account_id=?", args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Appended to the field, which is empty on a first creation.
                folders.add(cursor.getString(0));
            }
        }
        values.put("folders", TextUtils.join(", ", folders));
        return values;
    }

    /** The defaults of a new account of the type in args; writes its hidden row. */
    private ContentValues newAccount(Bundle args) {
        ContentValues values = new ContentValues();
        // Defaults are type 7 and serverType 1 when the arguments lack them; the icon follows the
        // type.
        values.put("type", args.getInt("type", 7));
        values.put("serverType", args.getInt("server_type", 1));
        values.put("icon", args.getInt("type", 7));
        values.put("hidden", 1);
        Uri uri = getActivity().getContentResolver().insert(AlertContract.ACCOUNTS_URI, values);
        // The provider returns the new row's URI, whose last path segment is the id used by every
        // later update or delete.
        accountId = Integer.parseInt(uri.getLastPathSegment());
        isNew = true;

        int accountType = values.getAsInteger("type");
        int accountServerType = values.getAsInteger("serverType");
        String address = args.getString("email_address", "");
        values.put("emailAddress", address);
        values.put("userName", address);
        // a Google account picked on the device signs in with the device's token
        values.put("use_password", (accountType == 1 && !address.isEmpty()) ? 0 : 1);
        values.put("secure", 1);
        values.put("checkInterval", -1);
        // Presets exist only for types with a SERVERS entry and not for serverType 3. serverType -
        // 1 picks the IMAP or POP3 column and 2 the SMTP one, e.g. type 2 with serverType 2 gives
        // pop.mail.yahoo.com and smtp.mail.yahoo.com.
        if (accountType < SERVERS.length && SERVERS[accountType] != null && accountServerType != 3) {
            values.put("host", SERVERS[accountType][accountServerType - 1]);
            values.put("smtp_host", SERVERS[accountType][2]);
            values.put("smtp_port", "587");
            values.put("use_tls", 1);
        }
        if (accountType == 8) {
            values.put("serviceUrl", OFFICE_365_URL);
        }
        // INBOX is preselected except for serverType 3.
        if (accountServerType != 3) {
            folders.add("INBOX");
        }
        values.put("folders", TextUtils.join(", ", folders));
        return values;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_edit, container, false);
        intervalSpinner = rootView.findViewById(R.id.spn_check_interval);
        List<String> labels = new ArrayList<>();
        for (int label : INTERVAL_LABELS) {
            labels.add(getString(label));
        }
        intervalSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels));
        foldersView = rootView.findViewById(R.id.txt_folders);
        foldersView.setText(TextUtils.join(", ", folders));

        boolean ews = (serverType == 3);
        rootView.findViewById(R.id.lyt_mail_server).setVisibility(ews ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.lyt_exchange).setVisibility(ews ? View.VISIBLE : View.GONE);
        ((TextView) rootView.findViewById(R.id.txt_host)).setText(serverType == 2 ? StringIds.pop3_host : StringIds.imap_host);

        rootView.findViewById(R.id.btn_scan_folders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanFolders();
            }
        });
        rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // after recreation the views restore what was typed
        if (savedInstanceState == null) {
            show(shown);
            // shown is replaced by what the form reads back, so it has exactly formValues' keys
            // and trimmed text; the stored row carries extra columns and would never equal the
            // form.
            shown = formValues();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringIds.account_setup);
    }

    private void show(ContentValues values) {
        // Fills the views through the parallel arrays; a missing or non-1 check column leaves the
        // box unchecked.
        for (int i = 0; i < TEXT_VIEWS.length; i++) {
            ((EditText) rootView.findViewById(TEXT_VIEWS[i])).setText(values.getAsString(TEXT_COLUMNS[i]));
        }
        for (int i = 0; i < CHECK_VIEWS.length; i++) {
            Integer checked = values.getAsInteger(CHECK_COLUMNS[i]);
            ((CheckBox) rootView.findViewById(CHECK_VIEWS[i])).setChecked(checked != null && checked == 1);
        }
        Integer interval = values.getAsInteger("checkInterval");
        // An interval not in INTERVALS selects nothing, leaving the spinner where it was.
        for (int i = 0; i < INTERVALS.length; i++) {
            if (interval != null && INTERVALS[i] == interval) {
                intervalSpinner.setSelection(i);
            }
        }
    }

    /** The form as plain (not encrypted) column values, with the folders joined under "folders". */
    private ContentValues formValues() {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("serverType", serverType);
        for (int i = 0; i < TEXT_VIEWS.length; i++) {
            // Trimmed, so added spaces alone neither count as a change nor get stored.
            values.put(TEXT_COLUMNS[i], ((EditText) rootView.findViewById(TEXT_VIEWS[i])).getText().toString().trim());
        }
        for (int i = 0; i < CHECK_VIEWS.length; i++) {
            values.put(CHECK_COLUMNS[i], ((CheckBox) rootView.findViewById(CHECK_VIEWS[i])).isChecked() ? 1 : 0);
        }
        // The spinner position indexes INTERVALS, e.g. position 2 stores 300000.
        values.put("checkInterval", INTERVALS[intervalSpinner.getSelectedItemPosition()]);
        values.put("folders", TextUtils.join(", ", folders));
        return values;
    }

    private void save() {
        ContentValues values = formValues();
        String address = values.getAsString("emailAddress");
        // A blank user name falls back to the address; a blank description to the address, or to
        // the host when that is blank too.
        if (values.getAsString("userName").isEmpty()) {
            values.put("userName", address);
        }
        if (values.getAsString("description").isEmpty()) {
            values.put("description", address.isEmpty() ? values.getAsString("host") : address);
        }
        // The required server field is serviceUrl for serverType 3, host otherwise; a password is
        // required only when use_password is checked.
        String server = values.getAsString(serverType == 3 ? "serviceUrl" : "host");
        boolean needsPassword = values.getAsInteger("use_password") == 1;
        if (values.getAsString("userName").isEmpty() || server.isEmpty()
                || (needsPassword && values.getAsString("password").isEmpty())) {
            showMessage(StringIds.account_incomplete_title, StringIds.account_incomplete_message);
            return;
        }
        // The folder list is written to the folder table below rather than to the account row.
        values.remove("folders");
        values.put("icon", type);
        // hidden 0 lets a new account be listed, counted and checked.
        values.put("hidden", 0);
        try {
            for (int i = ENCRYPTED; i < TEXT_COLUMNS.length; i++) {
                String value = values.getAsString(TEXT_COLUMNS[i]);
                // an empty password stays empty: readers decrypt only a non-empty one
                if (!value.isEmpty() || !TEXT_COLUMNS[i].equals("password")) {
                    values.put(TEXT_COLUMNS[i], StringCipher.encrypt(getActivity(), CIPHER_KEY, value));
                }
            }
        } catch (GeneralSecurityException e) {
            // If any column fails to encrypt, nothing is written and the form stays open.
            Log.e(TAG, "cannot encrypt the account", e);
            return;
        }
        ContentResolver cr = getActivity().getContentResolver();
        String[] args = { Integer.toString(accountId) };
        // An update suits new accounts too, since their hidden row already exists.
        cr.update(AlertContract.ACCOUNTS_URI, values, "_id=?", args);
        // Folders are replaced wholesale: old rows deleted, then one row per chosen folder.
        cr.delete(AlertContract.folderUri, "account_id=?", args);
        for (String folder : folders) {
            ContentValues row = new ContentValues();
            row.put("account_id", accountId);
            row.put("name", folder);
            cr.insert(AlertContract.folderUri, row);
        }
        // Cleared so that nothing after saving treats the row as unsaved and deletes it.
        isNew = false;

        // check the accounts now
        Intent intent = new Intent(AppConfig.ACTION_CHECK_MAIL);
        intent.setComponent(new ComponentName(getActivity(), MailAppServiceStarter.class));
        getActivity().sendBroadcast(intent);
        getActivity().finish();
    }

    /** Back or Up: offers to save changes, else leaves (removing a new account's row). */
    public void goBack() {
        // ContentValues compare by content, so any edited field, box, interval or folder makes
        // them differ.
        if (formValues().equals(shown)) {
            leave();
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(StringIds.save_changes)
                .setPositiveButton(StringIds.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                })
                .setNegativeButton(StringIds.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leave();
                    }
                })
                .show();
    }

    private void leave() {
        // Only a never-saved account loses its row and folders; an edited one keeps its stored
        // values.
        if (isNew) {
            String[] args = { Integer.toString(accountId) };
            ContentResolver cr = getActivity().getContentResolver();
            cr.delete(AlertContract.ACCOUNTS_URI, "_id=?", args);
            cr.delete(AlertContract.folderUri, "account_id=?", args);
        }
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up from the action bar gets the same save prompt as Back.
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showMessage(int title, int message) {
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Connects with the settings in the form and offers the server's folders to check. */
    private void scanFolders() {
        final ContentValues values = formValues();
        final Context context = getActivity().getApplicationContext();
        final MailHelper.MailHelperProperties properties = new MailHelper.MailHelperProperties();
        // Options come from the unsaved form, so folders can be scanned before the account is
        // saved.
        properties.mUsePassword = values.getAsInteger("use_password") == 1;
        properties.mAcceptAllCertificates = values.getAsInteger("accept_all_certs") == 1;
        properties.mAcceptAllCertificates2 = values.getAsInteger("accept_all_certs2") == 1;
        properties.mDisableAuthPlain = values.getAsInteger("disable_auth_plain") == 1;
        properties.mDisableAuthNtlm = values.getAsInteger("disable_auth_ntlm") == 1;
        final Handler handler = new Handler(Looper.getMainLooper());
        // Disabled until the result arrives, so scans do not overlap.
        rootView.findViewById(R.id.btn_scan_folders).setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> names = null;
                // Same user name fallback to the address as save uses.
                MailHelper helper = new MailHelper(values.getAsString("host"),
                        values.getAsString("userName").isEmpty() ? values.getAsString("emailAddress") : values.getAsString("userName"),
                        values.getAsString("password"), values.getAsString("domain"), values.getAsString("serviceUrl"));
                try {
                    helper.open(context, serverType, values.getAsInteger("secure") == 1, properties);
                    names = new ArrayList<>();
                    for (Folder folder : helper.getFolderList()) {
                        // Folders that only hold subfolders are left out.
                        if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                            names.add(folder.getFullName());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "cannot list the folders", e);
                    // null tells chooseFolders the connection failed, as opposed to an empty list.
                    names = null;
                } finally {
                    // Closed whether or not the listing succeeded.
                    helper.close(false);
                }
                final List<String> found = names;
                // Views may be touched only on the main thread, hence the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be gone by the time the thread finishes; then the
                        // result is dropped.
                        if (isAdded()) {
                            rootView.findViewById(R.id.btn_scan_folders).setEnabled(true);
                            chooseFolders(found);
                        }
                    }
                });
            }
        }).start();
    }

    private void chooseFolders(final List<String> names) {
        if (names == null) {
            showMessage(StringIds.check_connection_fail_title, StringIds.check_connection_fail_message);
            return;
        }
        final boolean[] checked = new boolean[names.size()];
        for (int i = 0; i < checked.length; i++) {
            // Folders already chosen start checked.
            checked[i] = folders.contains(names.get(i));
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.dialog_folder_title)
                .setMultiChoiceItems(names.toArray(new CharSequence[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice replaces the list in the server's order, so a chosen folder
                        // the server no longer lists is dropped; Cancel leaves the list unchanged.
                        folders = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                folders.add(names.get(i));
                            }
                        }
                        foldersView.setText(TextUtils.join(", ", folders));
                    }
                })
                .setNegativeButton(StringIds.cancel, null)
                .show();
    }
}

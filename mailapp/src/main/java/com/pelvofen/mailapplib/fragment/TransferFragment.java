/*
 * Screen for exporting and importing app data: check rows in a list pick which data sets go into
 * an export, and two buttons start an export or an import once the matching storage permission is
 * granted. The chosen sets are kept as bit flags in transferWhat. These flags are saved in the
 * instance state and mirrored to shared preferences, so the next fresh start preselects them.
 * Export and import run as AsyncTasks that hold only a weak reference to the fragment, show a
 * progress dialog, and register a progress listener with AlertBackupManager. An import that ends
 * with a warning code can be rerun from a dialog so that it accepts any version.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.alerts.transfer.AlertBackupManager;
import app.alerts.transfer.AlertBackupManager.ProgressListener;
import app.alerts.transfer.AppConfig;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.ImportGate;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.AppUtils.FooterViewBuilder;

import app.common.util.ActivityLauncher;
import app.widget.list.section.SectionAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

/**
 * Extends ListFragment so the option rows live in the list and row clicks arrive through
 * onListItemClick, while the export and import buttons come from the inflated layout.
 */
public class TransferFragment extends ListFragment {

    private static final String TAG = TransferFragment.class.getName();

    /**
     * Rows are added to this adapter once, in setupOptions during onCreate, and the adapter is
     * attached to the list in onActivityCreated.
     */
    private final SectionAdapter optionsAdapter = new SectionAdapter();
    private SharedPreferences prefs;

    /**
     * indicates which options are selected for transfer
     */
    private int transferWhat;
    /**
     * Non-null only when the fragment is being recreated; setupOptions checks it to skip
     * preselecting rows from preferences, so the restored flags are used as they are.
     */
    private Bundle savedState;
    /**
     * The export or import started last, or null; replaced when a new task starts and set back to
     * null by the task's onPostExecute.
     */
    private AsyncTask<Void, Void, Void> currentTask;

    /**
     * With transferWhat at 0 no data set is chosen, so a toast asks the user to choose one instead
     * of starting a task.
     */
    private void startExport() {
        if (transferWhat != 0) {
            // start the export task
            currentTask = new ExportTask(this, transferWhat).execute();
        } else {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.choose_transfer_options), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Accepts any MIME type so any document provider can supply the file; the name is only checked
     * when the result comes back in onActivityResult.
     */
    private void startImport() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            Intent chooser = Intent.createChooser(intent, "Import: " + AppConfig.exportFileName + ".ent");
            // Request code 21 is the one onActivityResult handles for the picked file.
            startActivityForResult(chooser, 21);
        } catch (ActivityNotFoundException ex) {
            // no activity available to pick a file
        }
    }

    /**
     * Only the first grant result is checked because exactly one permission is requested per call;
     * an empty array, as when the request is interrupted, counts as a denial.
     */
    private void onImportPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startImport();
        } else {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.disabled), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Counterpart of onImportPermissionResult for the write permission; a denial shows a toast and
     * starts nothing.
     */
    private void onExportPermissionResult(int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startExport();
        } else {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Request codes other than these two are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 128 and 129 are the request codes the export and import buttons pass when asking for
        // storage permission in onCreateView.
        if (requestCode == 128) {
            onExportPermissionResult(grantResults);
        } else if (requestCode == 129) {
            onImportPermissionResult(grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The flags are written before calling super so they are in the bundle later handed back to
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs each time the menu is about to be shown, so both check marks follow the stored
     * preferences; each defaults to unchecked when never stored.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	menu.findItem(IdIds.menu_disable_encryption).setChecked(prefs.getBoolean("transfer_disable_encryption", false));
    	menu.findItem(IdIds.menu_auto_backup).setChecked(prefs.getBoolean("transfer_auto_backup", false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ResourceIds.fragment_transfer, menu);
    }

    /**
     * Returning true marks the item as handled; the home item finishes the host activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdIds.menu_disable_encryption) {
        	toggleDisableEncryption(item);
        	return true;
        } else if (item.getItemId() == IdIds.menu_auto_backup) {
        	toggleAutoBackup(item);
        	return true;
        } else if (item.getItemId() == android.R.id.home) {
        	closeScreen();
        	return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Flips the item's check mark and stores the new value, which onPrepareOptionsMenu reads back
     * the next time the menu is shown.
     */
    private void toggleAutoBackup(MenuItem item) {
    	/*check our status*/
		boolean status = !item.isChecked();
		item.setChecked(status);
		/*save*/
		prefs.edit().putBoolean("transfer_auto_backup", status).apply();
    }

    /**
     * getActivity returns null once the fragment is detached, and then there is nothing to finish.
     */
    private void closeScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
	}

	/**
	 * The stored flag is read by ExportTask.onPreExecute to choose between the encrypted and the
	 * plain progress message.
	 */
	private void toggleDisableEncryption(MenuItem item) {
		/*check our status*/
		boolean status = !item.isChecked();
		item.setChecked(status);
		/*save*/
		prefs.edit().putBoolean("transfer_disable_encryption", status).apply();
	}

    /**
     * Order matters here: the saved flags are restored and prefs is assigned before setupOptions
     * runs, because setupOptions reads both to tick the rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedState = savedInstanceState;
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(true);
        // default list items
        setupOptions();

        /*if we entered to auto import an import file*/
        Bundle args = getArguments();
        // An import_file argument starts an import straight from a file path, without the picker
        // and without its name check; a missing or empty path is ignored.
        if (args != null && args.containsKey("import_file")) {
            String importFilePath = args.getString("import_file");
            if (!TextUtils.isEmpty(importFilePath)) {
                // A task still running is cancelled first, so currentTask refers only to the new
                // import.
                if (currentTask != null && !currentTask.isCancelled()) {
                    currentTask.cancel(true);
                }
                currentTask = new ImportTask(this, Uri.fromFile(new File(importFilePath))).execute();
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // A missing key yields 0, meaning no data set is selected.
        transferWhat = savedInstanceState.getInt("mTransferWhat", 0);
    }

    /**
     * Each button checks its storage permission first; when it is already granted the action
     * starts at once, otherwise the answer arrives through onRequestPermissionsResult.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // Inflated without a parent, so the root view's layout parameters from the XML are not
        // applied.
        View view = inflater.inflate(LayoutIds.fragment_transfer, null);
        view.findViewById(IdIds.btn_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            128);
                } else {
                    startExport();
                }
            }
        });
        view.findViewById(IdIds.btn_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                            129);
                } else {
                    startImport();
                }
            }
        });
        return view;
    }

    /**
     * The spacer is added as a non-selectable header before setListAdapter, since ListView on
     * older Android releases rejects headers added after an adapter is set; it also shifts row
     * positions.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((androidx.appcompat.app.AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar().setTitle(StringIds.data_transfer);
        getListView().addHeaderView(FooterViewBuilder.createSpacer(getActivity()), null, false);
        setListAdapter(optionsAdapter);
    }

	/**
	 * cancel(true) interrupts the worker thread, waking a task still in its pause before the work;
	 * after a cancel, onCancelled runs instead of onPostExecute.
	 */
	@Override
    public void onDestroy() {
    	// cancel running tasks if any
    	if (currentTask != null && !currentTask.isCancelled()) {
    		currentTask.cancel(true);
    	}
    	// schedule the export file for deletion
    	Environment.getExternalStorageState();
		// The export file at the external storage root is only marked for deletion when the
		// virtual machine exits, not removed now.
		File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AppConfig.exportFileName);
		if (f.exists()) {
			f.deleteOnExit();
		}
    	super.onDestroy();
    }

    /**
     * Adds a header and one check row per data set, each with its own view id and bit: accounts 2,
     * alerts 4, whitelist 16, history 8. On a fresh start a bit is set when its preference is
     * true. For example, with accounts and history stored as true, transferWhat becomes 2 | 8 = 10
     * and those two rows are ticked.
     */
    private void setupOptions() {
        optionsAdapter.addView(FooterViewBuilder.createHeader(getActivity(), getString(StringIds.data_transfer_options)));


        View optionRow = FooterViewBuilder.createCheckView(getActivity(), StringIds.account_data);
        optionRow.setId(IdIds.account_data);
        optionsAdapter.addView(optionRow, true);
        CompoundButton cb = optionRow.findViewById(IdIds.chk);
        if (savedState == null && prefs.getBoolean("user_pref_transfer_accounts", false)) {
            transferWhat |= 2;
        }
        cb.setChecked((transferWhat & 2) == 2);

        optionRow = FooterViewBuilder.createCheckView(getActivity(), StringIds.alert_data);
        optionRow.setId(IdIds.alert_data);
        optionsAdapter.addView(optionRow, true);
        cb = optionRow.findViewById(IdIds.chk);
        if (savedState == null && prefs.getBoolean("user_pref_transfer_alerts", false)) {
            transferWhat |= 4;
        }
        cb.setChecked((transferWhat & 4) == 4);

        // The whitelist row is added only when ImportGate.whitelistEnabled is set; without the
        // row, no click on this screen toggles bit 16.
        if (ImportGate.whitelistEnabled) {
	        optionRow = FooterViewBuilder.createCheckView(getActivity(), StringIds.whitelist_data);
	        optionRow.setId(IdIds.whitelist_data);
	        optionsAdapter.addView(optionRow, true);
	        cb = optionRow.findViewById(IdIds.chk);
	        if (savedState == null && prefs.getBoolean("user_pref_transfer_whitelist", false)) {
	        	transferWhat |= 16;
	        }
	        cb.setChecked((transferWhat & 16) == 16);
        }

        optionRow = FooterViewBuilder.createCheckView(getActivity(), StringIds.history_data);
        optionRow.setId(IdIds.history_data);
        optionsAdapter.addView(optionRow, true);
        cb = optionRow.findViewById(IdIds.chk);
        if (savedState == null && prefs.getBoolean("user_pref_transfer_history", false)) {
            transferWhat |= 8;
        }
        cb.setChecked((transferWhat & 8) == 8);
    }

    /**
     * Flips the row's check box and its bit together, then stores the choice for the next fresh
     * start. For example, with transferWhat at 10 (accounts and history), unticking accounts gives
     * 10 & ~2 = 8.
     */
    private void toggleAccounts(View dataView) {
        CompoundButton chk = dataView.findViewById(IdIds.chk);
        boolean status = !chk.isChecked();
        chk.setChecked(status);
        if (status) {
            transferWhat |= 2;
        } else {
            transferWhat &= ~2;
        }
        prefs.edit().putBoolean("user_pref_transfer_accounts", status).apply();
    }

    /**
     * Same pattern as toggleAccounts, for bit 4 and the alerts preference.
     */
    private void toggleAlerts(View dataView) {
        CompoundButton chk = dataView.findViewById(IdIds.chk);
        boolean status = !chk.isChecked();
        chk.setChecked(status);
        if (status) {
            transferWhat |= 4;
        } else {
            transferWhat &= ~4;
        }
        prefs.edit().putBoolean("user_pref_transfer_alerts", status).apply();
    }

    /**
     * Same pattern as toggleAccounts, for bit 8 and the history preference.
     */
    private void toggleHistory(View dataView) {
        CompoundButton chk = dataView.findViewById(IdIds.chk);
        boolean status = !chk.isChecked();
        chk.setChecked(status);
        if (status) {
            transferWhat |= 8;
        } else {
            transferWhat &= ~8;
        }
        prefs.edit().putBoolean("user_pref_transfer_history", status).apply();
    }

    /**
     * Same pattern as toggleAccounts, for bit 16 and the whitelist preference.
     */
    private void toggleWhitelist(View dataView) {
        CompoundButton chk = dataView.findViewById(IdIds.chk);
        boolean status = !chk.isChecked();
        chk.setChecked(status);
        if (status) {
            transferWhat |= 16;
        } else {
            transferWhat &= ~16;
        }
        prefs.edit().putBoolean("user_pref_transfer_whitelist", status).apply();
    }

    /**
     * Rows are matched by the view ids set in setupOptions, not by position, because the spacer
     * header shifts positions. The id parameter is overwritten with the view id before being
     * passed to super. A click on a view without a matching id changes nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        id = v.getId();
        if (id == IdIds.account_data) {
            toggleAccounts(v);
        } else if (id == IdIds.alert_data) {
            toggleAlerts(v);
        } else if (id == IdIds.whitelist_data) {
        	toggleWhitelist(v);
        } else if (id == IdIds.history_data) {
        	toggleHistory(v);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * save state of UI
     */
    private void saveState(Bundle savedInstanceState) {
    	// Only the flags are saved; the running task and its dialog are not kept across
    	// recreation.
    	savedInstanceState.putInt("mTransferWhat", transferWhat);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the picker result; a cancelled picker gives null data and is ignored
        // without a message.
        if (requestCode == 21 && data != null) {
            Uri uri = data.getData();
            if (uri == null) {//user did not pick any file
                ActivityLauncher.showImportError(getActivity());
                return;
            }


            String path = uri.getPath();
            // The check is a case-insensitive substring test on the path, so /x/backup.ENT passes
            // while /x/backup.zip shows the import error.
            if (TextUtils.isEmpty(path) || !path.toLowerCase(Locale.getDefault()).contains("ent")) {
                /*not a valid file*/
                ActivityLauncher.showImportError(getActivity());
                return;
            }


            // A task still running is cancelled before the new import takes its place in
            // currentTask.
            if (currentTask != null && !currentTask.isCancelled()) {
                currentTask.cancel(true);
            }
            currentTask = new ImportTask(this, uri).execute();
        }
    }

    /**
     * task for exporting the selected data to a transfer file and sharing it
     *
     */
	private static class ExportTask extends AsyncTask<Void, Void, Void> {
        /**
         * A copy of the flags taken at construction, so toggling rows while the export runs does
         * not change what it exports.
         */
        private final int transferWhat;
        /**
         * Weak so the task does not keep a destroyed fragment alive; being a static nested class,
         * it holds no hidden reference to the fragment either.
         */
        private final WeakReference<TransferFragment> ownerRef;
        private ProgressDialog progressDialog;
        /**
         * Taken from the application context in the constructor, which therefore must run while
         * the fragment is attached.
         */
        private final SharedPreferences prefs;

        ExportTask(TransferFragment owner, int transferWhat) {
            this.transferWhat = transferWhat;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(owner.getActivity().getApplicationContext());
            ownerRef = new WeakReference<>(owner);
        }

        /**
         * The listener is registered before any work so that progress from AlertBackupManager
         * reaches this task's dialog. The pause lets cancel(true) from onDestroy interrupt the
         * sleep and skip the backup entirely. Afterwards onPostExecute checks for the file at the
         * external storage root.
         */
        @Override
        protected Void doInBackground(Void... params) {
			// do backup
            AlertBackupManager.setProgressListener(new ExportProgressListener());
			TransferFragment owner = ownerRef.get();
			androidx.fragment.app.FragmentActivity context = owner == null ? null : owner.getActivity();
            if (context == null) {
                Log.w(TAG, "context null");
                return null;
            }
            try {
                Thread.sleep(2500);
            } catch (InterruptedException ex) {
                // cancelled as the screen is destroyed: nothing is exported
                return null;
            }
            AlertBackupManager.backup(context, transferWhat);

            return null;
        }

        /**
         * Runs on the UI thread after the backup finishes; if the activity is gone or finishing,
         * it returns before touching the dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Activity activity = ownerRef.get().getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressDialog.dismiss();

            // Send out an intent for the user to choose
            Intent msg = new Intent(Intent.ACTION_SEND);
            msg.setType("text/plain");

            File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + AppConfig.exportFileName);
            // A missing file means the backup failed: the failure is shown and nothing is shared.
            if (!f.exists()) {
                Log.w(TAG, "Transfer file does not exist");
                ActivityLauncher.showError(activity);
            } else {
                msg.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                msg.putExtra(Intent.EXTRA_SUBJECT, activity.getString(StringIds.app_transfer_file));
                msg.putExtra(Intent.EXTRA_TEXT, activity.getString(StringIds.app_transfer_file));
                activity.startActivity(Intent.createChooser(msg, activity.getString(StringIds.send_transfer_file)));
            }

            // Clearing the field shows that nothing is running when onDestroy or a later start
            // checks it.
            ownerRef.get().currentTask = null;

            /*remove progress listener*/
            AlertBackupManager.setProgressListener(null);
        }

        /**
         * Clears the listener here because onPostExecute, which normally does so, does not run
         * after a cancel.
         */
        @Override
        protected void onCancelled() {
            /*remove progress listener*/
            AlertBackupManager.setProgressListener(null);
        }

        /**
         * Runs on the UI thread before doInBackground; the dialog cannot be cancelled by the user
         * and stays open until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = ownerRef.get().getActivity();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(StringIds.transfer_data_title);
            if (!prefs.getBoolean("transfer_disable_encryption", false)) {
                progressDialog.setMessage(context.getString(StringIds.transfer_data_message));
            } else {
                progressDialog.setMessage(context.getString(StringIds.transfer_data_plain_message));
            }
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


		/**
		 * Progress is reported off the UI thread, so the message change is posted to the UI
		 * thread, replacing the text set in onPreExecute with the running count.
		 */
		private class ExportProgressListener implements ProgressListener {

			@Override
			public void onProgress(final int progress) {
				Activity activity = ownerRef.get().getActivity();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage("Exporting email number: " + progress);
					}
				});
			}
			
		}
    }

    /**
     * background task for importing data from a restore file
     *
     */
    private static class ImportTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<TransferFragment> ownerRef;
        /**
         * Kept as a string so that the overwrite warning can start a new import of the same file.
         */
        private String filePath;
        private Uri fileUri;
        private ProgressDialog progressDialog;
        /**
         * Status returned by AlertBackupManager.importBackup and read in onPostExecute: 0 success,
         * 3 the load-failure message, 2 and 4 the overwrite warning, any other value a failure.
         */
        private int result;
        /**
         * False unless the String constructor set it; passed to importBackup as its version flag.
         */
        private boolean anyVersion;

        /** The import after the version warning: the file is taken whatever its version. */
        private ImportTask(TransferFragment owner, String filePath) {
            this.ownerRef = new WeakReference<>(owner);
            this.filePath = filePath;
            // Parsing the string yields the Uri again, because the Uri constructor stored it with
            // toString.
            this.fileUri = Uri.parse(filePath);
            this.anyVersion = true;
        }
        /**
         * Used by the picker and auto-import paths. The String constructor is used only when
         * proceeding past the overwrite warning, with the same file as a string.
         */
        private ImportTask(TransferFragment owner, Uri fileUri) {
            this.ownerRef = new WeakReference<>(owner);
            this.fileUri = fileUri;
            this.filePath = fileUri.toString();
        }

        /**
         * Unlike ExportTask, an interrupted pause is only logged and the import still runs; the
         * status is kept in the result field for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            AlertBackupManager.setProgressListener(new ImportProgressListener());
            Context context = ownerRef.get().getActivity();
            if (context == null) {
                Log.w(TAG, "context null");
                return null;
            }
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            result = AlertBackupManager.importBackup(context.getApplicationContext(), fileUri, anyVersion);
            return null;
        }

        /**
         * The listener is removed first so it is cleared even when the activity is gone and the
         * method returns early. The Void parameter hides the field, hence this.result below. For
         * example, 2 opens the warning with the old-file message and 4 with the new-file message.
         */
        @Override
        protected void onPostExecute(Void result) {
            /*remove progress listener*/
            AlertBackupManager.setProgressListener(null);
            Activity activity = ownerRef.get().getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (this.result == 0) {
                showMessageDialog(activity, activity.getString(StringIds.import_success_title), activity.getString(StringIds.import_success_message));
            } else if (this.result == 3) {
                showMessageDialog(activity, activity.getString(StringIds.import_success_title), activity.getString(StringIds.import_fail_load));
            } else if (this.result == 2) {
                showOverwriteWarning(true, filePath);
            } else if (this.result == 4) {
                showOverwriteWarning(false, filePath);
            } else {
                showMessageDialog(activity, activity.getString(StringIds.import_fail_title), activity.getString(StringIds.import_fail_message));
            }
            ownerRef.get().currentTask = null;
        }

        @Override
        protected void onCancelled() {
            /*remove progress listener*/
            AlertBackupManager.setProgressListener(null);
        }

        /**
         * Without an attached activity no dialog is shown. A leftover dialog is dismissed before a
         * new one is built, and failures while dismissing are only logged.
         */
        @Override
        protected void onPreExecute() {
            Context context = ownerRef.get().getActivity();
            if (context == null) {
                return;
            }
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(StringIds.import_data_title);
            progressDialog.setMessage(context.getString(StringIds.import_data_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * A message dialog with one button that just closes it.
         */
        private void showMessageDialog(Activity activity, String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog dlg = builder.create();
            dlg.setTitle(title);
            dlg.setMessage(message);
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg.show();
        }

        /**
         * warningOld picks which of the two warning messages is shown. Proceed starts a new
         * ImportTask through the String constructor, which sets anyVersion, and stores it as the
         * fragment's current task. Close dismisses the dialog and starts nothing.
         */
        private void showOverwriteWarning(boolean warningOld, final String filePath) {
        	Activity activity = ownerRef.get().getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	AlertDialog dlg = builder.create();
			dlg.setTitle(StringIds.warning);
			if (warningOld) {
				dlg.setMessage(activity.getString(StringIds.warning_export_file_old));
			} else {
				dlg.setMessage(activity.getString(StringIds.warning_export_file_new));
			}
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(StringIds.proceed), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ownerRef.get().currentTask = new ImportTask(ownerRef.get(), filePath).execute();
					dialog.dismiss();
				}
			});
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(StringIds.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlg.show();
		}


		/**
		 * Like ExportProgressListener, it posts the running count to the UI thread to update the
		 * import dialog.
		 */
		private class ImportProgressListener implements ProgressListener {
			@Override
			public void onProgress(final int progress) {
				Activity activity = ownerRef.get().getActivity();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage("Importing email number: " + progress);
					}
				});
			}


		}

    }

}

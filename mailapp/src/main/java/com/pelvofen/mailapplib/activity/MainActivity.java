/*
 * Hosts the app's three-page tab screen and runs its startup work: tabs, a phone-state permission
 * request, opening an export file, license checking, database setup and one-time dialogs. The
 * pager and the action-bar tabs stay in step: tab selection moves the pager, page swipes select
 * the tab, and the adapter's page count is the action bar's tab count. The shared
 * "open_to_history" preference decides whether history or settings is the first page, and
 * setupTabs and TabsAdapter must agree on it. License checking goes from LicenseManager's ready
 * event through LicenseCheckTask to LicenseCallback, which dismisses the shared progress dialog.
 * Dialogs are tracked in alertDialog, welcomeDialog and upgradeDialog, so dismissAllDialogs can
 * close them before another one opens.
 */
package com.pelvofen.mailapplib.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import com.pelvofen.mailapplib.fragment.AlertProfileFragment;
import com.pelvofen.mailapplib.fragment.HistoryFragment;
import com.pelvofen.mailapplib.fragment.SettingsFragment;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LayoutIds;
import app.alerts.transfer.TabActions;
import app.alerts.transfer.LicenseManager;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.StringIds;
import app.ui.base.BaseActivity;
import app.alerts.transfer.dialog.UpgradeDialogs;
import app.alerts.transfer.log.Logger;
import app.alerts.transfer.provider.AlertContract;

import app.common.welcome.WelcomeDialog;
import app.common.util.ActivityLauncher;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Main tabbed activity; onCreate must create the adapter before setupTabs, and setupTabs must run
 * before the intent's tab action is applied, because that action reads historyTabIndex, which
 * setupTabs sets.
 */
@SuppressWarnings("ConstantConditions")
public class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getName();

    /**
     * Page index of the history tab as a string: "2" by default, "0" when the user opens to
     * history. setupTabs writes it and onCreate reads it. Because it is static, every instance of
     * this activity shares it.
     */
    private static String historyTabIndex = "2";

    /**
     * Fills the welcome dialog and, when that dialog is dismissed, decides whether to prompt for
     * account setup.
     */
    private class WelcomeListener implements WelcomeDialog.Listener {

        @Override
        public void populateWelcome(WelcomeDialog dialog) {

            // Only the first page gets a button label, and only on a first run; every other page
            // passes 0.
            int liteMsgId = AppConfig.isFirstRun ? StringIds.dlg_lite_button : 0;
            dialog.addPage(StringIds.dlg_lite_title, StringIds.dlg_lite_msg,
                    liteMsgId);

            // getting started
            dialog.addPage(StringIds.dlg_getting_started_title,
                    StringIds.dlg_getting_started_msg, 0);

            // private tip
            dialog.addPage(StringIds.dlg_tip_private_title, StringIds.dlg_tip_private_msg, 0);

            // service
            dialog.addPage(StringIds.dlg_tip_service_title, StringIds.dlg_tip_service_msg, 0);

            // enterprise
            dialog.addPage(StringIds.dlg_enterprise_title, StringIds.dlg_enterprise_msg, 0);

            // vibration tip
            dialog.addPage(StringIds.dlg_tip_vibration_title, StringIds.dlg_tip_vibration_msg, 0);
        }

        /**
         * Opens the full-edition URL with ACTION_VIEW, then closes the dialog and clears the
         * field, so a later dismissAllDialogs does not dismiss it a second time.
         */
        @Override
        public void onGetStartedClick(WelcomeDialog dialog, View view) {
            final Intent mailto = new Intent(Intent.ACTION_VIEW).setData(Uri
                    .parse(AppConfig.getFullEditionUrl()));
            startActivity(mailto);

            dialog.dismiss();
            welcomeDialog = null;
        }

        /**
         * Shows the no-accounts prompt at most once. The flag is set only after the prompt is
         * shown, so while visible accounts exist, the check runs again on each later dismissal.
         */
        @Override
        public void onDismiss() {

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // "setup_accounts_shown" is set to true just below, after the prompt has been shown.
            boolean needsSetup = !prefs.getBoolean("setup_accounts_shown", false);
            if (!needsSetup) {
                return;
            }
            // Counts accounts that are not hidden. try-with-resources accepts a null cursor and
            // skips the close; a null cursor falls through to the prompt, the same as zero rows.
            try (Cursor c = getContentResolver().query(AlertContract.ACCOUNTS_URI, null,
                    "hidden=0", null, null)) {

                if (c != null && c.getCount() > 0) {
                    return;
                }
            }
            // Prompt user to create an account

            dismissAllDialogs();

            // Any other open dialog has already been closed, so only this prompt remains on
            // screen.
            showNoAccountsDialog(MainActivity.this);

            prefs.edit().putBoolean("setup_accounts_shown", true).apply();
        }
    }

    /**
     * Registered with LicenseManager in onCreate and removed in onDestroy. Both calls use the one
     * instance held in licenseStatusListener.
     */
    public class LicenseStatusListener implements LicenseManager.Listener {

        @Override
        public void onCheckerReady(com.google.android.vending.licensing.LicenseChecker licenseValidator) {

            // The task is created and started on the UI thread. If posting it fails, the checking
            // dialog is dismissed so the user is not left behind a dialog that cannot be
            // cancelled.
            try {
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        new LicenseCheckTask(getApplicationContext()).execute();
                    }
                });
            }
            catch (Exception e) {
                // progressDialog may already be null (for example after onPause), so the resulting
                // exception is caught here as well.
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch (Exception e2) {

                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the license check off the UI thread. The result always comes back through
     * licenseCallback, never through the task's own return value, which is always null.
     */
    private class LicenseCheckTask extends AsyncTask<Void, Void, Integer> {

        LicenseCheckTask(Context context) {
        }

        @Override
        protected Integer doInBackground(Void... params) {

            check();

            return null;
        }

        /**
         * Does nothing while LicenseManager has no checker; otherwise it starts the same check as
         * retryLicenseCheck.
         */
        private void check() {

            com.google.android.vending.licensing.LicenseChecker validator = LicenseManager
                    .getChecker();

            if (validator != null) {

                retryLicenseCheck();
            }
        }
    }

    /**
     * allow dismisses the progress dialog and pings the server, applicationError reports an
     * application error in a toast, and dontAllow shows the unlicensed dialog. All three touch
     * views only through runOnUiThread.
     */
    private class LicenseCallback implements com.google.android.vending.licensing.LicenseCheckerCallback {

        /**
         * Checks for isFinishing first, so a finished activity gets no UI work. Only the dialog
         * dismissal is posted to the UI thread; the server ping runs on whatever thread delivered
         * the callback.
         */
        @Override
        public void allow(int reason, int responseCode, String signedData) {

            if (isFinishing()) {
                return;
            }

            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            });

            AppUtils.pingServer(
                    getApplicationContext());

        }

        /**
         * Logs the error code, closes the checking dialog and shows the code inside the formatted
         * application_error string in a long toast.
         */
        @Override
        public void applicationError(int errorCode) {
            Logger.warn(TAG, "applicationError: " + errorCode);

            if (isFinishing()) {
                return;
            }

            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                    }
                    String result = String.format(getString(StringIds.application_error),
                            errorCode);

                    ActivityLauncher.showToast(MainActivity.this,
                            "License problem: App Error: " + result,
                            Toast.LENGTH_LONG);
                }
            });
        }

        /**
         * Closes the checking dialog, then shows the unlicensed dialog in its retry form for code
         * 291 and in its buy form for any other code.
         */
        @Override
        public void dontAllow(int reason, int code, String signedData) {

            Logger.debug(TAG, "don't Allow: " + code);

            if (isFinishing()) {
                return;
            }

            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 291 means the check should be retried
                    showUnlicensedDialog(code == 291 ? 1 : 0);
                }
            });
        }
    }

    /**
     * Static, and holds only a weak reference to the application context, so the task never keeps
     * the activity alive while it runs.
     */
    static class DatabaseInitTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> contextRef;

        DatabaseInitTask(Context context) {
            this.contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void ... params) {
            Context context = contextRef.get();
            // If the context has been collected, initialization is skipped without any error.
            if (context != null) {

                AlertContract.initialize(
                        context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Supplies one fragment per tab. The page count follows the action bar, so each addTab
     * followed by notifyDataSetChanged grows the pager by one page.
     */
    class TabsAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        final ActionBar actionBar;
        /**
         * The settings and alert fragments created most recently; each getItem call for their page
         * replaces the stored one.
         */
        private SettingsFragment sf = null;
        private AlertProfileFragment af = null;

        TabsAdapter(FragmentManager fm, ActionBar bar) {
            super(fm);
            this.actionBar = bar;
        }

        /**
         * Returns 0 when there is no action bar, which leaves the pager with no pages.
         */
        @Override
        public int getCount() {
            if (actionBar == null) {
                Log.d(TAG, "bar is null on sdk 23?");
                return 0;
            }
            return actionBar.getNavigationItemCount();
        }

        /**
         * Pages 0 and 2 swap roles depending on "open_to_history"; page 1 is always the alert
         * profile. For example, with the flag false, index 0 gives settings and index 2 gives
         * history; with the flag true, the order is reversed. setupTabs uses the same preference,
         * so tab icons match their pages.
         */
        @Override
        public Fragment getItem(int index) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(actionBar.getThemedContext());

            boolean openToHistory = prefs.getBoolean("open_to_history", false);

            switch (index) {

                case 2:
                    // history fragment

                    if (openToHistory == false) {
                        return HistoryFragment.newInstance();
                    }
                    else {

                        // settings fragment
                        sf = SettingsFragment.newInstance();
                        return sf;
                    }
                case 1:
                    // alert fragment

                    af = AlertProfileFragment.newInstance();
                    return af;

                case 0:
                    // settings fragment

                    if (openToHistory == false) {
                        sf = SettingsFragment.newInstance();
                        return sf;
                    }
                    else {

                        // history fragment
                        return HistoryFragment.newInstance();
                    }
                default:
                    return null;
            }
        }
    }

    /**
     * Links one action-bar tab to one pager page. The type parameter only labels the fragment the
     * tab is meant for.
     */
    class TabSelectionListener<T extends Fragment> implements ActionBar.TabListener {
        private final ViewPager pagerView; // The ViewPager whose page is selected

        /**
         * Held as a string and parsed on each selection, so it must be a decimal integer such as
         * "0", "1" or "2".
         */
        private final String pageIndex;

        /**
         * Constructor used each time a new tab is created.
         *
         * @param pageIndex The tab's page index, as a string
         * @param pagerView The ViewPager whose page is selected
         */
        TabSelectionListener(String pageIndex, ViewPager pagerView) {
            this.pageIndex = pageIndex;
            this.pagerView = pagerView;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ftx) {
            // When the tab is selected, switch to the
            // corresponding page in the ViewPager.
            pagerView.setCurrentItem(Integer.parseInt(pageIndex));
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ftx) {
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ftx) {
        }
    }

    /**
     * Shared "checking license" dialog. It is created by showCheckingLicenseDialog and is
     * dismissed and set to null by license callbacks, by onPause or after a failed check start.
     */
    private ProgressDialog progressDialog;

    /**
     * The one plain AlertDialog tracked for dismissAllDialogs: an information, battery or
     * no-accounts dialog.
     */
    private AlertDialog alertDialog;


    /**
     * Sets up tabs, handles the launching intent, starts license checking and database setup, and
     * shows startup dialogs.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void onCreate(Bundle savedInstanceState) {

        checkLicense = false;

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_main);

        actionBar = getSupportActionBar();

        // Shows the "lite disabled" message only on a first run, in debug mode, when the
        // configured account exists.
        checkLiteDisabled();

        // notify user to update app
        if (isAppSupported() == false) {
            // The OK button of this dialog finishes the activity.
            showInformationDialog(
                    this,
                    getString(StringIds.information),
                    getString(StringIds.app_too_old));
        }

        // ask for phone permission
        int phoneStatePermission = ContextCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE);
        // The result callback is empty, so the app carries on whether or not the permission is
        // granted.
        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    result -> {
                    }
            ).launch(
                    Manifest.permission.READ_PHONE_STATE);
        }


        // Keeps up to one page on each side of the current page alive while it is off screen.
        pager = findViewById(IdIds.pgr);
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(1);

        // Swiping selects the matching tab. That tab's listener then sets the pager to the page it
        // is already on.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // The page position equals the tab position, since tabs are added in page order.
            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                actionBar.getTabAt(position).select();
            }
        });

        // The adapter is attached here, after the action bar has been stored, because getCount
        // reads the action bar's tab count.
        adapter = new TabsAdapter(getSupportFragmentManager(), actionBar);
        pager.setAdapter(adapter);

        actionBar
                .setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Must come after tab navigation mode is set. Each tab it adds raises the adapter's page
        // count.
        setupTabs();

        // in case we opened this activity because a file was clicked
        final Intent intent = getIntent();
        // A data URI is treated as a file to import. The action string can jump straight to the
        // history tab or the alert tab (page 1).
        if (intent != null) {
            final Uri uri = intent.getData();
            if (uri != null) {
                handleOpenedFile(uri);
            }
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action) == false) {

                if (action.equals(TabActions.ACTION_SHOW_HISTORY)) {
                    // historyTabIndex was just set by setupTabs, so this lands on history whether
                    // history is the first tab or the last.
                    actionBar.setSelectedNavigationItem(Integer.parseInt(historyTabIndex));
                }
                else if (action.equals(TabActions.ACTION_SHOW_ALERTS)) {
                    actionBar.setSelectedNavigationItem(1);
                }
            }

        }

        Log.i(TAG,
                "pinging server");
        AppUtils.pingServer(getApplicationContext());

        // handle license checking
        boolean bCheckLicense = AppUtils.shouldCheckLicense(this);
        // The check starts only once LicenseManager reports a ready checker to
        // licenseStatusListener. Until then the cancel-proof checking dialog stays up.
        if (bCheckLicense == true) {
            showCheckingLicenseDialog();
            LicenseManager.addListener(licenseStatusListener);
        }

        DatabaseInitTask databaseInitTask = new DatabaseInitTask(getApplicationContext());
        databaseInitTask.execute();


        checkStartupDialogs();

        Logger.info(TAG,
                "pinging server");
        AppUtils.pingServer(getApplicationContext());

        // add click handler to fab
        FloatingActionButton fab = findViewById(IdIds.fab);
        // The floating button starts a check and shows a short snackbar at once, without waiting
        // for the check to finish.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppUtils.startCheck(getApplicationContext());
                Snackbar.make(findViewById(android.R.id.content), getString(StringIds.checking), Snackbar.LENGTH_SHORT)
                        .show();

            }
        });
    }

    /**
     * Builds the same unlicensed dialog as showUnlicensedDialog, where id 1 means the retry form.
     * Here Retry calls retryLicenseCheck directly, with no checking dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        boolean retry = id == 1;
        return new AlertDialog.Builder(this)
                .setTitle(StringIds.unlicensed_dialog_title)
                .setMessage(retry ? StringIds.unlicensed_dialog_retry_body : StringIds.unlicensed_dialog_body)
                .setPositiveButton(retry ? StringIds.retry_button : StringIds.buy_button,
                        new DialogInterface.OnClickListener() {

                            // Copies the effectively final retry flag into the listener.
                            final boolean mRetry = retry;

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                if (mRetry) {
                                    // Retry license check
                                    retryLicenseCheck();
                                }
                                else {

                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                                    startActivity(marketIntent);
                                }
                            }
                        }
                )
                .setNegativeButton(StringIds.quit_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                finish();
                            }
                        }
                )
                .create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(ResourceIds.mailapplib_activity_main, menu);

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Unregisters the license listener so LicenseManager no longer calls into this activity after
     * it is destroyed. Any failure is only printed.
     */
    @Override
    public void onDestroy() {

        try {
            LicenseManager.removeListener(licenseStatusListener);
        }
        catch (Exception e1) {

            e1.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Intents delivered to an instance that is already running are ignored. File import and tab
     * selection happen only in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Closes the checking dialog when the activity pauses. License callbacks that arrive later
     * find it null and catch the resulting exception.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Request code 100 matches the storage permission request made in handleOpenedFile.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 100: {

                onImportPermissionResult(grantResults);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets the system choose the screen orientation again each time the activity resumes.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Adds three tabs in page order: first tab, alert, last tab. The first and last tabs are
     * settings and history, in an order taken from "open_to_history". Each tab's listener gets the
     * same page index that TabsAdapter uses for that fragment.
     */
    private void setupTabs() {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        boolean openToHistory = prefs.getBoolean("open_to_history", false);

        ActionBar.Tab tab;

        // Alert is always page 1. settingsTabIndex holds the settings page index ("2", or "0" when
        // settings is the first tab), wherever that tab sits.
        String alertTabIndex = "1";

        // page index of the settings tab
        String settingsTabIndex = "2";

        // Reset on every call because the field is static and may still hold the value from a
        // previous instance.
        historyTabIndex = "2";

        // Flag true: history is "0" and settings keeps "2". Flag false: settings becomes "0" and
        // history keeps "2".
        if (openToHistory == true) {
            // first tab is history

            historyTabIndex = "0";

        }
        else {

            // first tab is home

            settingsTabIndex = "0";
        }

        TabSelectionListener<SettingsFragment> settingsTabListener = new TabSelectionListener<SettingsFragment>(
                settingsTabIndex, pager);

        if (openToHistory == false) {

            // first tab is home - settings

            tab = actionBar.newTab();

            tab.setIcon(
                    DrawableIds.ic_menu_settings);
            tab.setTabListener(settingsTabListener);
            actionBar.addTab(tab);
            // Calling notifyDataSetChanged after each addTab lets the pager pick up the new count
            // from getCount.
            adapter.notifyDataSetChanged();
        }
        else {


            TabSelectionListener<HistoryFragment> historyTabListener = new TabSelectionListener<HistoryFragment>(
                    historyTabIndex, pager);

            // first tab is history

            tab = actionBar.newTab();

            tab.setIcon(DrawableIds.ic_menu_history);
            tab.setTabListener(historyTabListener);
            actionBar.addTab(tab);
            adapter.notifyDataSetChanged();
        }

        // -- alert

        TabSelectionListener<AlertProfileFragment> alertTabListener = new TabSelectionListener<AlertProfileFragment>(
                alertTabIndex, pager);

        tab = actionBar.newTab();

        tab.setIcon(
                DrawableIds.ic_alert);
        tab.setTabListener(alertTabListener);
        actionBar.addTab(tab);
        adapter.notifyDataSetChanged();
        if (openToHistory == false) {

            // last tab is history

            TabSelectionListener<HistoryFragment> lastTabListener = new TabSelectionListener<HistoryFragment>(
                    historyTabIndex, pager);

            final ActionBar.Tab lastTab = actionBar.newTab();

            lastTab.setIcon(DrawableIds.ic_menu_history);
            lastTab.setTabListener(lastTabListener);
            actionBar.addTab(lastTab);
            adapter.notifyDataSetChanged();
        }
        else {

            // last tab is home - settings

            tab = actionBar.newTab();

            tab.setIcon(
                    DrawableIds.ic_menu_settings);
            // Reuses settingsTabListener, whose index is "2" in this branch, so the last tab shows
            // settings.
            tab.setTabListener(settingsTabListener);
            actionBar.addTab(tab);
            adapter.notifyDataSetChanged();
        }

        // A final refresh after all three tabs are in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * Each condition is checked in turn, and the message appears only when all three hold.
     */
    private void checkLiteDisabled() {
        if (AppConfig.isFirstRun) {
            if (AppConfig.isDebug) {
                if (AppUtils.hasAccount(this, AppConfig.accountName)) {
                    AppUtils.showMessage(this,
                            getString(StringIds.disabled),
                            getString(StringIds.lite_disabled));
                }
            }

        }
    }

    private boolean isAppSupported() {
        return AppUtils.Compatibility.isSupported();
    }

    /**
     * Sends the result to licenseCallback, whose methods switch to the UI thread themselves. Does
     * nothing while LicenseManager has no checker.
     */
    private void retryLicenseCheck() {

        com.google.android.vending.licensing.LicenseChecker validator = LicenseManager.getChecker();
        if (validator != null) {
            validator.checkAccess(licenseCallback);
        }
    }

    /**
     * Treats the URI as an import only if its lowercased string contains the configured export
     * file name. Other URIs are ignored.
     */
    private void handleOpenedFile(Uri uri) {

        String path = uri.toString();

        String fn = AppConfig.exportFileName;

        boolean exportBackupFileClicked = path.toLowerCase(Locale.getDefault()).contains(
                fn);

        if (exportBackupFileClicked) {
            // handle opening the file

            // get permissions if needed
            int writePermission = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // With storage permission granted, starts TransferActivity and passes the URI's path
            // under "import_file". Otherwise it asks for permission with code 100 and resumes in
            // onImportPermissionResult.
            if (writePermission == PackageManager.PERMISSION_GRANTED) {
                // start activity

                String importPath = uri.getPath();

                Bundle extra = new Bundle();
                extra.putString("import_file",
                        importPath);

                ActivityLauncher.start(this,
                        TransferActivity.class, extra);
            }
            else {

                requestPermissions(
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        100);
            }
        }
    }

    /**
     * An empty result array, as when the request is interrupted, counts as denied and shows the
     * "failed" toast.
     */
    private void onImportPermissionResult(int[] grantResults) {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // start activity

            Uri uri = getIntent().getData();

            String importPath = uri.getPath();

            Bundle extra = new Bundle();
            extra.putString("import_file",
                    importPath);

            ActivityLauncher.start(this,
                    TransferActivity.class, extra);
        }
        else {

            ActivityLauncher.showToast(this,
                    getString(StringIds.failed),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Replaces any open dialog with a three-button battery prompt. Open goes to the power usage
     * screen, Close just dismisses, and "don't show again" turns off the preference that
     * checkStartupDialogs reads.
     */
    private void showBatteryOptimizationDialog(
            Activity activity,
            String title,
            String message) {

        dismissAllDialogs();

        alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(StringIds.open),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {

                        // Falls back to the general settings screen when nothing handles the power
                        // usage action. If that fails too, it only logs.
                        try {
                            Intent i = new Intent(
                                    Intent.ACTION_POWER_USAGE_SUMMARY);

                            startActivity(i);
                        }
                        catch (ActivityNotFoundException anfe) {

                            Logger.warn(TAG,
                                    "Defective device: Cannot open power settings: Opening generic settings");

                            try {
                                Intent i = new Intent(
                                        Settings.ACTION_SETTINGS);
                                startActivity(i);
                            }
                            catch (ActivityNotFoundException anfeDefective) {

                                Logger.warn(TAG,
                                        "Defective device: Cannot open generic settings: Giving up");
                            }
                        }

                        // Cleared before dismissing, so dismissAllDialogs does not act on a dialog
                        // that is already gone.
                        MainActivity.this.alertDialog = null;

                        dialog.dismiss();
                    }
                }
        );

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(StringIds.close),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {


                        MainActivity.this.alertDialog = null;

                        dialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(StringIds.dont_show_again),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {

                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        prefs.edit().putBoolean("show_battery_optimizations_warning", false).apply();

                        MainActivity.this.alertDialog = null;

                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Cannot be cancelled, so the user must pick Retry or Buy, or Quit, which finishes the
     * activity. A code of 1 selects the retry text and the Retry button.
     */
    private void showUnlicensedDialog(int code) {

        boolean retry = code == 1;
        new AlertDialog.Builder(this)
                .setTitle(StringIds.unlicensed_dialog_title)
                .setMessage(
                        retry ? StringIds.unlicensed_dialog_retry_body : StringIds.unlicensed_dialog_body)
                .setCancelable(false)
                .setPositiveButton(retry ? StringIds.retry_button : StringIds.buy_button,
                        new DialogInterface.OnClickListener() {

                            final boolean mRetry = retry;

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                // Retry shows the checking dialog again and runs the check off the
                                // UI thread through LicenseCheckTask. The result reaches
                                // licenseCallback, which dismisses that dialog.
                                if (mRetry) {
                                    showCheckingLicenseDialog();
                                    new LicenseCheckTask(getApplicationContext()).execute();
                                }
                                else {

                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("http://market.android.com/details?id=" + getPackageName()));
                                    startActivity(marketIntent);
                                }
                            }
                        }
                )
                .setNegativeButton(StringIds.quit_button,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                finish();
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Replaces the reference in progressDialog. The dialog cannot be cancelled, so only a license
     * callback, onPause or a failed check start closes it.
     */
    private void showCheckingLicenseDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(StringIds.checking_license);
        progressDialog.setMessage(getString(StringIds.checking_license));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Any open dialog is closed first. The OK button also finishes the activity, which is how an
     * unsupported version closes the app.
     */
    private void showInformationDialog(
            Activity activity,
            String title,
            String message) {

        dismissAllDialogs();


        alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {

                        dialog.dismiss();

                        MainActivity.this.alertDialog = null;

                        finish();
                    }
                });

        alertDialog.show();
    }

    /**
     * Called from the welcome dialog's onDismiss. Yes opens AccountTypeActivity and No only
     * dismisses.
     */
    private void showNoAccountsDialog(Context context) {

        dismissAllDialogs();

        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(StringIds.no_accounts_title);
        alertDialog.setMessage(context.getString(StringIds.no_accounts_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // The dialog is dismissed only after the activity has started, so if
                        // starting it throws, the dialog stays open.
                        try {

                            Intent i = new Intent();
                            i.setComponent(new ComponentName(context,
                                    AccountTypeActivity.class));
                            context.startActivity(i);
                            dialog.dismiss();

                        }
                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        try {

                            dialog.dismiss();
                        }
                        catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                });

        alertDialog.show();
    }

    /**
     * Runs once per onCreate. The welcome screen, when due, replaces every other startup dialog
     * for that launch; otherwise the upgrade, battery and rate-app checks follow in that order.
     */
    private void checkStartupDialogs() {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // Stays null if the package lookup fails, and then no version-based logic runs.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // should we show welcome dialog?
        boolean shouldShowWelcome = prefs.getBoolean("show_welcome", true);
        // The current version code is stored together with the welcome flag, so a fresh install
        // does not also get the upgrade dialog. The early return skips the battery and rate checks
        // on this launch.
        if (shouldShowWelcome == true) {
            prefs.edit().putBoolean("show_welcome", false).apply();
            showWelcomeScreen();

            if (pinfo != null) {
                // record upgrade shown
                prefs.edit().putInt("show_upgrade", pinfo.versionCode).apply();
            }

            return;
        }

        // should we show upgrade dialog?
        int shownUpgradeVersion = prefs.getInt("show_upgrade", 0);

        boolean shouldShowUpgrade = false;
        // Shows the dialog only when the installed version code is higher than the one stored. For
        // example, stored 41 and installed 42 shows it once and stores 42. If the stored value is
        // equal or higher, nothing is shown.
        if (pinfo != null && pinfo.versionCode > shownUpgradeVersion) {

            shouldShowUpgrade = true;

            // record upgrade shown
            prefs.edit().putInt("show_upgrade", pinfo.versionCode).apply();
        }

        if (shouldShowUpgrade == true) {
            showUpgradeDialog();
        }

        // show any other dialogs

        // warn about battery optimizations
        boolean showBatteryOptimizationsWarning = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                prefs.getBoolean("show_battery_optimizations_warning", true);
        // Only on API 23 or later, where isIgnoringBatteryOptimizations exists, and only while the
        // preference stays true. Because the dialog starts with dismissAllDialogs, it replaces an
        // upgrade dialog opened just above.
        if (showBatteryOptimizationsWarning == true) {

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

            boolean isIgnoringOptimizations = pm
                    .isIgnoringBatteryOptimizations(getPackageName());

            if (isIgnoringOptimizations == false) {

                showBatteryOptimizationDialog(this, getString(
                        StringIds.doze_dialog_title),
                        getString(StringIds.warning_battery_optimizations_on) + "\n");
            }
        }

        // should we show a "rate app" dialog?
        boolean shouldShowRateAppDialog = !prefs.getBoolean("rate_app_dialog_shown", false);
        if (shouldShowRateAppDialog == true) {

            // only if they've used the app for about two months
            long installDate = prefs.getLong("install_date", 0L);
            // The first launch after the welcome screen stores the current time as the install
            // date. Later launches measure from that stored time.
            if (installDate == 0L) {

                prefs.edit().putLong("install_date", System.currentTimeMillis()).apply();
            }
            else {

                long installPeriod = System.currentTimeMillis() - installDate;
                // 5,256,000,000 ms is 5,256,000 s, which is 1,460 hours or about 60.8 days.
                long minInstallPeriod = 5256000000L;

                // if installed long enough ago, show dialog
                if (installPeriod > minInstallPeriod) {

                    // The shown flag is written before the dialog appears, so the rate prompt is
                    // offered only once.
                    prefs.edit().putBoolean("rate_app_dialog_shown", true).apply();

                    AppUtils.showRateAppDialog(
                            this);

                }
            }
        }
    }

    /**
     * Shows the upgrade dialog through the support fragment manager. An exception from show, such
     * as a commit after the state has been saved, is logged rather than thrown.
     */
    private void showUpgradeDialog() {

        // Only allow one dialog at a time
        dismissAllDialogs();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        upgradeDialog = UpgradeDialogs.newInstance();
        try {
            upgradeDialog.show(ft, "dialog_upgrade_tag");
        }
        catch (Exception e) {

            Log.e(TAG, e.toString());
        }
    }

    /**
     * Closes each tracked dialog that is not null and clears its field. If dismiss throws, that
     * field keeps its reference.
     */
    private void dismissAllDialogs() {

        if (welcomeDialog != null) {
            try {
                welcomeDialog.dismiss();
                welcomeDialog = null;
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        if (upgradeDialog != null) {
            try {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            }
            catch (Exception e1) {

                e1.printStackTrace();
            }

        }
    }

    /**
     * Uses getFragmentManager rather than the support manager used for the upgrade dialog. A
     * failed show is only logged, and welcomeDialog keeps the new instance.
     */
    private void showWelcomeScreen() {

        // Only allow one dialog at a time
        dismissAllDialogs();

        welcomeDialog = WelcomeDialog.newInstance(welcomeListener);

        try {

            welcomeDialog.show(getFragmentManager(), "dialog_welcome_tag");

        }
        catch (Exception e) {

            Log.e(TAG, e.toString());
        }
    }

    /**
     * One instance for the activity's lifetime, passed to each welcome dialog that is created.
     */
    private final WelcomeListener welcomeListener = new WelcomeListener();

    /**
     * onDestroy removes this same instance, which is why it is kept in a final field.
     */
    private final LicenseStatusListener licenseStatusListener = new LicenseStatusListener();

    /**
     * The callback passed to every checkAccess call.
     */
    private final LicenseCallback licenseCallback = new LicenseCallback();

    private androidx.fragment.app.DialogFragment upgradeDialog = null;

    private WelcomeDialog welcomeDialog;

    private androidx.viewpager.widget.ViewPager pager;

    private TabsAdapter adapter;

    private ActionBar actionBar;

}

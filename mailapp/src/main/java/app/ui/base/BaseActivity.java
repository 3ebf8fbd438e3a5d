/*
 * Base activity that the app's screens extend: it builds a shared options menu, sends its items to
 * help, sharing, upgrade and update-check actions, and manages a welcome pager, a hint dialog and
 * a certificate-trust prompt. Lifecycle callbacks do most of the work. onCreate records whether a
 * support action bar exists and reattaches a restored welcome dialog; onStart enforces the license
 * or shows the ad banner; onResume runs the trust, clear and repeat-notification checks only when
 * an action bar exists; onDestroy dismisses every dialog still held. Default shared preferences
 * carry state between these steps ("hints", "flag_trust", "setup_accounts_shown").
 * startActivity(Intent), finish and back presses all apply the same transition.
 */
package app.ui.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.FaqActivity;
import com.pelvofen.mailapplib.activity.GMailHelpActivity;
import com.pelvofen.mailapplib.activity.GuideActivity;
import com.pelvofen.mailapplib.activity.LegalActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.ReleaseNotesActivity;
import com.pelvofen.mailapplib.activity.VideoActivity;
import com.google.android.material.snackbar.Snackbar;

import app.alert.SoundPlayer;
import app.alerts.transfer.alert.Notifier;
import app.alerts.transfer.AnimResources;
import app.alerts.transfer.AppConfig;
import app.alerts.transfer.AppUtils;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LicenseManager;
import app.alerts.transfer.ResourceIds;
import app.alerts.transfer.MenuGate;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.alerts.transfer.dialog.HintDialogFragment;
import app.alerts.transfer.log.Logger;
import app.common.util.ActivityLauncher;
import app.common.welcome.WelcomeDialog;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * getName gives the fully qualified class name, and because the field is static every subclass
     * logs under BaseActivity's name, not its own.
     */
    protected static final String TAG = BaseActivity.class.getName();

    private static final String WELCOME_TAG = "dialog_welcome_tag";

    /**
     * Kept so dismissDialogs can close the trust prompt when the activity is destroyed; it is
     * nulled only after a successful dismiss.
     */
    private AlertDialog certWarningDialog;

    /**
     * Holds the framework-fragment welcome dialog, either the one shown by showWelcomeDialog or
     * the one restored in onCreate.
     */
    private WelcomeDialog welcomeDialog;

    // Override to skip the license check. Defaults to true.
    protected boolean checkLicense = true;

    // Cleared by a subclass before super.onCreate. Defaults to true.
    protected boolean autoSetup = true;

    /**
     * Assigned in onCreate and read by maybeShowSyncPrompt, so it is only valid from onCreate
     * onward, which the lifecycle order ensures for onResume and user-interaction callbacks.
     */
    private Notifier notifier;

    /**
     * Uses the androidx fragment type, unlike the welcome dialog, so it lives in the support
     * fragment manager under HINT_TAG.
     */
    private androidx.fragment.app.DialogFragment hintDialog = null;

    private static final String HINT_TAG = "dialog_tag_hint";

    /**
     * Looked up lazily by showAdBanner; it stays null if the layout has no view with that id.
     */
    private View adBanner;

    /**
     * A single listener instance is shared by new and restored welcome dialogs, so their callbacks
     * reach this activity.
     */
    private final WelcomeListener welcomeListener = new WelcomeListener();

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the pending-transition override affects the closing
        // animation.
        applyExitTransition();
    }

    public void toggleHints() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reads with a default of true, so the first call on a fresh install stores false and the
        // next stores true again.
        if (sharedPreferences.getBoolean("hints", true)) {
            sharedPreferences.edit().putBoolean("hints", false).apply();
        } else {
            sharedPreferences.edit().putBoolean("hints", true).apply();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the back navigation uses the same animation as finish.
        applyExitTransition();
    }

    /**
     * Set once in onCreate when there is no support action bar; it then skips the onResume checks
     * and switches the enter animation in applyExitTransition.
     */
    private boolean noActionBar = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "Ignoring configuration changes -- initial version locked to portrait");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Super must run first so the support action bar and the restored fragments exist before
        // they are queried below.
        super.onCreate(savedInstanceState);
        notifier = Notifier.getInstance(getApplicationContext());
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(StringIds.app_name);
        } else {
            noActionBar = true;
        }
        // Only on re-creation can the framework fragment manager hold a welcome dialog restored
        // under WELCOME_TAG; the listener is set again so its callbacks reach this new activity
        // instance.
        if (savedInstanceState != null) {
            final Fragment dialog = getFragmentManager().findFragmentByTag(WELCOME_TAG);
            if (dialog != null) {
                welcomeDialog = (WelcomeDialog) dialog;
                welcomeDialog.setListener(welcomeListener);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater in = getMenuInflater();
        // Every subclass gets this shared menu; onPrepareOptionsMenu then hides items according to
        // AppConfig and MenuGate.
        in.inflate(ResourceIds.framework, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Each dialog is dismissed in its own try block, so this outer catch only guards
            // against failures outside those blocks.
            dismissDialogs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissDialogs() {
        // Reading the field into a local and clearing the field only after dismiss succeeds means
        // a failed dismiss leaves the reference in place for a later attempt.
        final DialogFragment welcomeDialog = this.welcomeDialog;
        if (welcomeDialog != null) {
            try {
                welcomeDialog.dismiss();
                this.welcomeDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final androidx.fragment.app.DialogFragment hintDialog = this.hintDialog;
        if (hintDialog != null) {
            try {
                hintDialog.dismiss();
                this.hintDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final AlertDialog certWarningDialog = this.certWarningDialog;
        if (certWarningDialog != null) {
            try {
                certWarningDialog.dismiss();
                this.certWarningDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void runUpdateCheck() {
        // The check is started with the application context; the short snackbar anchored to the
        // content root only tells the user it has begun.
        AppUtils.startCheck(getApplicationContext());
        final Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), getString(StringIds.checking), Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    private void openCommunity() {
        ActivityLauncher.openUrl(this, AppConfig.communityUrl);
    }

    private void openFaq() {
        ActivityLauncher.start(this, FaqActivity.class);
    }

    private void openGuide() {
        ActivityLauncher.start(this, GuideActivity.class);
    }

    private void openAbout() {
        ActivityLauncher.start(this, ApActivity.class);
    }

    private void openLegal() {
        ActivityLauncher.start(this, LegalActivity.class);
    }

    private void openReleaseNotes() {
        ActivityLauncher.start(this, ReleaseNotesActivity.class);
    }

    private void shareApp() {
        try {
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.share_subject));
            // share_message takes two format arguments, the name first, then the link.
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(StringIds.share_message),
                    AppConfig.getShareName(), AppConfig.getShareLink()));
            // The chooser lets the user pick the target app; any failure, such as no app handling
            // ACTION_SEND, is printed and the menu handler still returns true.
            startActivity(Intent.createChooser(sendIntent, getString(StringIds.choose_app)));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AppConfig.getFullEditionUrl() is parsed as the URI to view. A failure to start propagates to
     * onOptionsItemSelected, which catches it.
     */
    private void openUpgrade() {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(AppConfig.getFullEditionUrl()));
        startActivity(intent);
    }

    private void openVideos() {
        ActivityLauncher.start(this, VideoActivity.class);
    }

    private void showWelcome() {
        // showWelcomeDialog dismisses dialogs again, so the call here makes sure nothing is open
        // before the new welcome dialog is built.
        dismissDialogs();
        showWelcomeDialog();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Matched ids return true to consume the event; any throwable from a handler is printed
        // and control falls through to super, as it does for ids not listed here.
        try {
            if (id == IdIds.menu_contact_support) {
                ActivityLauncher.sendEmail(this, AppConfig.supportEmail,
                        getString(StringIds.app_support));
                return true;
            } else if (id == IdIds.menu_share_app) {
                shareApp();
                return true;
            } else if (id == IdIds.menu_community) {
                openCommunity();
                return true;
            } else if (id == IdIds.menu_faq) {
                openFaq();
                return true;
            } else if (id == IdIds.menu_release_notes) {
                openReleaseNotes();
                return true;
            } else if (id == IdIds.menu_welcome) {
                showWelcome();
                return true;
            } else if (id == IdIds.menu_guide) {
                openGuide();
                return true;
            } else if (id == IdIds.menu_upgrade_to_full_app) {
                openUpgrade();
                return true;
            } else if (id == IdIds.menu_videos) {
                openVideos();
                return true;
            } else if (id == IdIds.menu_check_now) {
                runUpdateCheck();
                return true;
            } else if (id == IdIds.menu_iap) {
                openAbout();
                return true;
            } else if (id == IdIds.menu_legal) {
                openLegal();
                return true;
            } else if (id == IdIds.menu_help) {
                ActivityLauncher.start(this, GMailHelpActivity.class);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // The upgrade item stays visible only when both isFirstRun and isSupported are true;
            // in every other case it is hidden.
            if (!AppConfig.isFirstRun || !AppConfig.isSupported()) {
                if (menu != null) {
                    final MenuItem item = menu.findItem(IdIds.menu_upgrade_to_full_app);
                    if (item != null) {
                        item.setVisible(false);
                    }
                }
            }
            // Each item below is hidden when its MenuGate flag is false; a missing item is ignored.
            // Any throwable is logged and the menu is still shown.
            if (menu != null && !MenuGate.shareEnabled) {
                final MenuItem item = menu.findItem(IdIds.menu_share_app);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            if (menu != null && !MenuGate.releaseNotesEnabled) {
                final MenuItem item = menu.findItem(IdIds.menu_release_notes);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            if (menu != null && !MenuGate.purchasesEnabled) {
                final MenuItem item = menu.findItem(IdIds.menu_iap);
                if (item != null) {
                    item.setVisible(false);
                }
            }
            if (menu != null && !MenuGate.helpEnabled) {
                final MenuItem item = menu.findItem(IdIds.menu_help);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        } catch (final Throwable e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
        }
        // Always true, so the menu is shown even when hiding an item threw.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no action bar, the trust check, the clear step and the repeat-notification cancel
        // are all skipped, but the hook below still runs.
        if (!noActionBar) {
            checkTrustFlag();
            maybeShowSyncPrompt();
            cancelRepeatNotification();
        }
        try {
            // Empty and private, so subclasses cannot override it; the try block keeps any later
            // body from breaking onResume.
            onResumeHook();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onResumeHook() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The license is checked only after the first run, when AppConfig.isEnabled is true and
        // the subclass has not cleared checkLicense; a null checker skips the check.
        if (!AppConfig.isFirstRun && AppConfig.isEnabled && checkLicense) {
            final com.google.android.vending.licensing.LicenseChecker checker = LicenseManager.getLicenseChecker();
            if (checker != null && !checker.isLicensed()) {
                final String msg = "Cannot validate license";
                Logger.error(TAG, "Cannot obtain license from Google Play");
                ActivityLauncher.toast(this, msg, 0);
                // The return after finish keeps the ad banner code below from running on an
                // activity that is closing.
                finish();
                return;
            }
        }
        // Because the license branch needs isFirstRun to be false, a given start either checks the
        // license or shows the banner, never both.
        if (AppConfig.isFirstRun) {
            showAdBanner();
        }
    }

    private void showAdBanner() {
        if (adBanner == null) {
            this.adBanner = findViewById(IdIds.ad_default);
        }
        if (adBanner != null) {
            adBanner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUserInteraction() {
        // onUserInteraction and onUserLeaveHint both skip the clear step while a popup was just
        // shown, so the popup is not cleared by the same touch.
        if (!isPopupRecentlyShown()) {
            maybeShowSyncPrompt();
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!isPopupRecentlyShown()) {
            maybeShowSyncPrompt();
        }
    }

    private void maybeShowSyncPrompt() {
        // AppUtils.clearAll runs when the sound player reports it can stop (with false passed) or
        // the notifier still has repeats.
        if (SoundPlayer.getInstance(getApplicationContext()).canStop(false)
                || notifier.hasRepeats()) {
            AppUtils.clearAll(this);
        }
    }

    private void cancelRepeatNotification() {
        // A fresh Notifier.getInstance call is used here, and the repeat notification is cancelled
        // only when hasRepeatsSafe reports repeats.
        if (Notifier.getInstance(getApplicationContext()).hasRepeatsSafe()) {
            Logger.debug(TAG, "cancelling repeat notification");
            AppUtils.cancelRepeatNotification(this);
        }
    }

    // True while popups are enabled but none opened yet, or within 100 ms of the last popup.
    private boolean isPopupRecentlyShown() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean popupsEnabled = sharedPreferences.getBoolean("show_popup_nofications", false);
        if (popupsEnabled && PopupActivity.lastOpenedTime == 0) {
            return true;
        }
        // Example: a popup opened at 5000 ms and a check at 5080 ms gives 80, which is at most
        // 100, so true; at 5150 ms it gives 150 and returns false.
        return (System.currentTimeMillis() - PopupActivity.lastOpenedTime) <= 100;
    }

    private void dismissHintDialog() {
        // Looked up by tag rather than through the hintDialog field, so a hint restored by the
        // fragment manager after re-creation is also closed.
        final androidx.fragment.app.DialogFragment dialog
                = (androidx.fragment.app.DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(HINT_TAG);
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("CommitTransaction")
    public void showHintDialog(String title, String hint) {
        // Dismissing first keeps at most one hint under HINT_TAG at a time.
        dismissHintDialog();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        hintDialog = HintDialogFragment.newInstance();
        final Bundle bundle = new Bundle();
        // HintDialogFragment receives its text through the "title" and "hint" argument keys.
        bundle.putString("title", title);
        bundle.putString("hint", hint);
        hintDialog.setArguments(bundle);
        try {
            // show(ft, tag) commits the transaction itself; a failure is only logged, and
            // hintDialog still points to the unshown fragment.
            hintDialog.show(ft, HINT_TAG);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Only this single-argument overload is overridden, so other startActivity variants skip
        // the transition.
        applyExitTransition();
    }

    private void applyExitTransition() {
        // Without an action bar, AnimResources.nowt replaces the slide-in as the enter animation;
        // the exit is slide_out_right in both cases.
        if (!noActionBar) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            overridePendingTransition(AnimResources.nowt, android.R.anim.slide_out_right);
        }
    }

    public boolean areHintsEnabled() {
        // Uses the same "hints" key and default of true that toggleHints flips.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hints", true);
    }

    private void checkTrustFlag() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "flag_trust" holds an account _id awaiting a trust decision; -1 means none is pending.
        final int id = sharedPreferences.getInt("flag_trust", -1);
        if (id != -1) {
            Cursor c = null;
            try {
                c = getContentResolver().query(
                        AlertContract.ACCOUNTS_URI,
                        null,
                        "_id=?",
                        new String[]{Integer.toString(id)},
                        null);
                boolean proceed = false;
                int warnings = 0;
                if (c != null && c.moveToFirst()) {
                    final int iAcceptAllCerts = Math.max(c.getColumnIndex("accept_all_certs"), 0);
                    final int iAcceptAllCerts2 = Math.max(c.getColumnIndex("accept_all_certs2"), 0);
                    // The prompt is skipped when either accept column is 1; if no row matches,
                    // proceed stays false and warnings stays 0, so the prompt is shown.
                    proceed = c.getInt(iAcceptAllCerts) == 1 || c.getInt(iAcceptAllCerts2) == 1;
                    final int iAcceptAllCertsWarnings = Math.max(c.getColumnIndex("accept_all_certs_warnings"), 0);
                    warnings = c.getInt(iAcceptAllCertsWarnings);
                }
                // Each button press stores warnings + 1, so an account is asked at most three
                // times. Example: a stored count of 2 shows the prompt, either button writes 3,
                // and later checks skip it.
                if (!proceed && warnings < 3) {
                    final String desc = sharedPreferences.getString("flag_trust_description", "");
                    showCertWarning(String.format(getString(StringIds.dialog_cert_warning_message), desc), id, warnings);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // The flag is cleared after the finally block, even when the query threw, so each flag
            // set triggers the check only once.
            sharedPreferences.edit().putInt("flag_trust", -1).apply();
        }
    }

    /**
     * id and warnings are captured by both button listeners, which update that account row by _id.
     */
    private void showCertWarning(String message, final int id, final int warnings) {
        certWarningDialog = new AlertDialog.Builder(this).create();
        certWarningDialog.setTitle(StringIds.dialog_cert_warning_title);
        certWarningDialog.setMessage(message);
        certWarningDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final ContentResolver resolver = getContentResolver();
                        final ContentValues values = new ContentValues();
                        // The positive button marks the account as accepting all certificates and
                        // bumps the warning count in one update.
                        values.put("accept_all_certs", 1);
                        values.put("accept_all_certs_warnings", warnings + 1);
                        final int updated = resolver.update(
                                AlertContract.ACCOUNTS_URI,
                                values,
                                "_id=?",
                                new String[]{
                                        Integer.toString(id)
                                }
                        );
                        // The update targets one _id, so any count other than 1 is logged as a
                        // failure.
                        if (updated != 1) {
                            Logger.error(TAG, "failed to accept all certificates");
                        }
                    }
                });
        certWarningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final ContentResolver resolver = getContentResolver();
                        final ContentValues values = new ContentValues();
                        // The negative button only bumps the warning count, so the prompt can come
                        // back until the count reaches 3.
                        values.put("accept_all_certs_warnings", warnings + 1);
                        final int updated = resolver.update(
                                AlertContract.ACCOUNTS_URI,
                                values,
                                "_id=?",
                                new String[]{
                                        Integer.toString(id)
                                }
                        );
                        if (updated != 1) {
                            Logger.error(TAG, "failed to accept all certificates");
                        }
                    }
                });
        // The dialog is kept in certWarningDialog so dismissDialogs can close it on destroy.
        certWarningDialog.show();
    }

    /**
     * Supplies the welcome dialog's pages and reacts to its button and dismissal; being an inner
     * class it reaches the activity's fields and methods directly.
     */
    private class WelcomeListener implements WelcomeDialog.Listener {

        @Override
        public void populateWelcome(WelcomeDialog dialog) {
            // The first page gets a button string only on first run; every other page, and this
            // page after the first run, is given 0 in its place.
            if (AppConfig.isFirstRun) {
                dialog.addPage(StringIds.dlg_lite_title, StringIds.dlg_lite_msg, StringIds.dlg_lite_button);
            } else {
                dialog.addPage(StringIds.dlg_lite_title, StringIds.dlg_lite_msg, 0);
            }
            dialog.addPage(StringIds.dlg_getting_started_title, StringIds.dlg_getting_started_msg, 0);
            dialog.addPage(StringIds.dlg_tip_private_title, StringIds.dlg_tip_private_msg, 0);
            dialog.addPage(StringIds.dlg_tip_service_title, StringIds.dlg_tip_service_msg, 0);
            dialog.addPage(StringIds.dlg_enterprise_title, StringIds.dlg_enterprise_msg, 0);
            dialog.addPage(StringIds.dlg_tip_vibration_title, StringIds.dlg_tip_vibration_msg, 0);
        }

        @Override
        public void onGetStartedClick(WelcomeDialog dialog, View view) {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(AppConfig.getFullEditionUrl()));
            // This goes through the overridden startActivity, so the slide transition is applied
            // before the dialog is dismissed.
            startActivity(intent);
            dialog.dismiss();
            // Clearing the field keeps dismissDialogs from dismissing the same dialog again.
            welcomeDialog = null;
        }

        @Override
        public void onDismiss() {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // This block runs until "setup_accounts_shown" is set, which happens only when no
            // visible accounts are found.
            final boolean accountShown = sharedPreferences.getBoolean("setup_accounts_shown", false);
            if (!accountShown) {
                // try-with-resources closes the cursor; a null cursor counts the same as no rows
                // with hidden=0.
                try (Cursor cursor = getContentResolver().query(AlertContract.ACCOUNTS_URI, null, "hidden=0", null, null)) {
                    if (cursor == null || cursor.getCount() <= 0) {
                        dismissDialogs();
                        sharedPreferences.edit().putBoolean("setup_accounts_shown", true).apply();
                    }
                }
            }
        }
    }

    @SuppressLint("CommitTransaction")
    private void showWelcomeDialog() {
        // dismissDialogs clears welcomeDialog and the other dialogs before the field is given a
        // new instance.
        dismissDialogs();
        this.welcomeDialog = WelcomeDialog.newInstance(welcomeListener);
        try {
            // The framework fragment manager and WELCOME_TAG here must match the lookup in
            // onCreate for the dialog to be reattached after re-creation.
            this.welcomeDialog.show(getFragmentManager(), WELCOME_TAG);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}

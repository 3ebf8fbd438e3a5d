/*
 * Drives the main screen through its start-up paths: the normal start with three tabs and a check
 * button, the first start's welcome flow, the refused licence check and every options-menu entry.
 * MainScreen prepares preferences and builds the activity. Ui.idle and Ui.await let posted and
 * background work finish. Robolectric's shadows record the dialogs, toasts, services and started
 * intents that the assertions read. LicenseManager.init is called only in the licence tests,
 * before any screen is built.
 */
package com.pelvofen.mailapplib.activity;

import static com.pelvofen.mailapplib.activity.MainScreen.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.pelvofen.mailapplib.fragment.AlertProfileFragment;
import com.pelvofen.mailapplib.fragment.HistoryFragment;
import com.pelvofen.mailapplib.fragment.SettingsFragment;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.IdIds;
import app.alerts.transfer.LicenseManager;
import app.alerts.transfer.StringIds;
import app.common.welcome.WelcomeDialog;
import app.launch.Ui;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theStartShowsTheThreeTabsAndTheCheckButtonAsksTheServiceForACheck() {
        MainActivity main = MainScreen.start().get();
        ActionBar bar = main.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertTrue(MainScreen.tab(main, 0) instanceof SettingsFragment);
        assertTrue(MainScreen.tab(main, 1) instanceof AlertProfileFragment);
        assertTrue(MainScreen.tab(main, 2) instanceof HistoryFragment);
        // History, page 2, must be the selected tab after start, even though tab() moved the pager
        // through pages 0 to 2 first.
        assertEquals(2, bar.getSelectedNavigationIndex());
        assertTrue(main.findViewById(IdIds.fab).isShown());

        ShadowApplication application = shadowOf(main.getApplication());
        // Empties the queue of services started during launch, so the next service read afterwards
        // is the one the click asked for.
        while (application.getNextStartedService() != null) {
            continue;
        }
        main.findViewById(IdIds.fab).performClick();
        Ui.idle();
        // The snackbar text view comes from the Material library's own id, not an app id.
        View snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(StringIds.checking), ((android.widget.TextView) snackbar).getText().toString());
        Intent check = application.getNextStartedService();
        assertEquals(AppConfig.ACTION_CHECK_MAIL, check.getAction());
        assertEquals(MailAppService.class.getName(), check.getComponent().getClassName());
    }

    @Test
    public void theFirstStartWelcomesAndItsEndWithNoAccountOffersToAddOne() {
        // startFresh writes none of the seen-dialog preferences that start() writes, so the
        // welcome dialog is shown.
        MainActivity main = MainScreen.startFresh().get();
        WelcomeDialog welcome = (WelcomeDialog) main.getFragmentManager().findFragmentByTag("dialog_welcome_tag");
        AlertDialog shown = (AlertDialog) welcome.getDialog();
        assertTrue(shown.isShowing());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertFalse(shown.isShowing());

        // With no account set up, closing the welcome leaves a new alert dialog offering to add
        // one. Its positive button must lead to AccountTypeActivity.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(StringIds.no_accounts_message), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(AccountTypeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRefusingLicenceServerShowsTheCheckThenTheUnlicensedDialog() throws Exception {
        // Init comes before the activity is built, so the start runs the licence check. In this
        // setup the server refuses.
        LicenseManager.init(app());
        ActivityController<MainActivity> controller = MainScreen.start();
        MainActivity main = controller.get();
        boolean checking = false;
        // Every dialog ever shown is scanned, not just the latest, so the check's progress dialog
        // is found even after it has been replaced.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            checking |= dialog instanceof ProgressDialog;
        }
        assertTrue(checking);

        // The refusal arrives later than the progress dialog. The wait ends only when a showing
        // alert dialog that is not the progress dialog is the latest.
        Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog unlicensed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(StringIds.unlicensed_dialog_title), shadowOf(unlicensed).getTitle().toString());
        // Not cancelable, so the screen can be left only through its buttons. Buy opens a view
        // intent and the negative button finishes the activity.
        assertFalse(shadowOf(unlicensed).isCancelable());
        assertEquals(main.getString(StringIds.buy_button), unlicensed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        unlicensed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        unlicensed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertTrue(main.isFinishing());
        // The controller is destroyed so the finished activity runs its teardown within the test.
        controller.destroy();
    }

    @Test
    public void aScreenBehindTheCheckShowsTheRefusalAndCloses() {
        LicenseManager.init(app());
        // Any screen built after init runs the same check. The refusal shows as a toast and the
        // screen finishes itself.
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        assertEquals("Cannot validate license", ShadowToast.getTextOfLatestToast());
        assertTrue(faq.isFinishing());
    }

    @Test
    public void eachMenuItemOfTheMainScreenOpensItsScreenOrAction() {
        MainActivity main = MainScreen.start().get();
        // Maps each menu id to what it should start: a class name for explicit intents, an action
        // for chooser and sendto, or the community URL.
        Map<Integer, String> opens = new HashMap<>();
        opens.put(IdIds.menu_faq, FaqActivity.class.getName());
        opens.put(IdIds.menu_guide, GuideActivity.class.getName());
        opens.put(IdIds.menu_legal, LegalActivity.class.getName());
        opens.put(IdIds.menu_release_notes, ReleaseNotesActivity.class.getName());
        opens.put(IdIds.menu_videos, VideoActivity.class.getName());
        opens.put(IdIds.menu_iap, ApActivity.class.getName());
        opens.put(IdIds.menu_help, GMailHelpActivity.class.getName());
        opens.put(IdIds.menu_share_app, Intent.ACTION_CHOOSER);
        opens.put(IdIds.menu_contact_support, Intent.ACTION_SENDTO);
        opens.put(IdIds.menu_community, AppConfig.communityUrl);

        Menu menu = shadowOf(main).getOptionsMenu();
        int visible = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            visible++;
            assertTrue(main.onOptionsItemSelected(item));
            Ui.idle();
            Intent started = shadowOf(main).getNextStartedActivity();
            // Welcome and check-now start no activity, so their effects are checked on the screen:
            // the welcome fragment added, or the checking snackbar shown.
            if (item.getItemId() == IdIds.menu_welcome) {
                assertNotNull(main.getFragmentManager().findFragmentByTag("dialog_welcome_tag"));
            } else if (item.getItemId() == IdIds.menu_check_now) {
                View snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
                assertEquals(main.getString(StringIds.checking), ((android.widget.TextView) snackbar).getText().toString());
            } else {
                String expected = opens.get(item.getItemId());
                // The value compared depends on the intent's kind. A component gives the class
                // name. An http data URI gives the URI string, as for the community link. Any
                // other intent gives its action, such as ACTION_CHOOSER for sharing.
                String actual = started.getComponent() != null ? started.getComponent().getClassName()
                        : started.getData() != null && started.getData().toString().startsWith("http")
                        ? started.getDataString() : started.getAction();
                assertEquals(item.getTitle().toString(), expected, actual);
            }
        }
        // Twelve visible items: the ten mapped ones plus welcome and check-now. Hidden items are
        // skipped and not counted.
        assertEquals(12, visible);
    }
}

/*
 * Drives MainActivity through Robolectric. start() builds and sets up a fresh activity and lets
 * the UI settle; warnings() collects the AlertDialogs still showing out of every dialog shown so
 * far. Tests that need the screen clear first store both start-up warnings as accepted; the others
 * count and answer those dialogs. Started activities and services are read from the shadows in the
 * order they were started, so each assertion follows the tap just before it.
 */
package com.pelnozo.emailtosmsgateway.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.pelnozo.emailtosmsgateway.R;
import com.pelnozo.emailtosmsgateway.alias.HistoryFragment;
import com.pelnozo.emailtosmsgateway.alias.SettingsFragment;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.alerts.transfer.AppConfig;
import app.alerts.transfer.intent.IntentActions;
import app.launch.Ui;

/** The gateway's start screen: settings in a drawer, the check-now button, the start-up warnings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        return activity;
    }

    /**
     * ShadowDialog keeps every dialog shown in the test, including those from earlier starts, so
     * only dialogs still showing are kept.
     */
    private static List<AlertDialog> warnings() {
        List<AlertDialog> shown = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                shown.add((AlertDialog) dialog);
            }
        }
        return shown;
    }

    @Test
    public void startsOnSettingsWithTheDrawerAndTheCheckButton() {
        // With both warnings stored as accepted, no dialog stands over the drawer and buttons.
        prefs.edit().putBoolean("google_play_policy_warning", false).putBoolean("sms_warning", false).commit();
        MainActivity activity = start();
        // unpaid, the offer of long messages shows; its button opens the purchases
        Ui.tapText(activity.findViewById(android.R.id.content), "Upgrade");
        assertEquals(ApActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentByTag("tag_fragment") instanceof SettingsFragment);

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Four drawer items, the four tapped below: history, settings, contact support and share.
        assertEquals(4, drawer.size());
        drawer.performIdentifierAction(R.id.nav_history, 0);
        Ui.idle();
        assertTrue(fragments.findFragmentByTag("tag_fragment") instanceof HistoryFragment);
        drawer.performIdentifierAction(R.id.nav_settings, 0);
        Ui.idle();
        assertTrue(fragments.findFragmentByTag("tag_fragment") instanceof SettingsFragment);
        drawer.performIdentifierAction(R.id.nav_contact_support, 0);
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, support.getAction());
        // The support mail is addressed to AppConfig.supportEmail, the first entry of EXTRA_EMAIL.
        assertEquals(AppConfig.supportEmail, support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        drawer.performIdentifierAction(R.id.nav_share, 0);
        // Share opens a chooser, so the shared text sits in the chooser's EXTRA_INTENT. It ends
        // with an id query naming the gateway's package.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.pelnozo.emailtosmsgateway"));

        // check now: the mail service is started to check the accounts
        activity.findViewById(R.id.fab).performClick();
        Intent check = shadowOf(context).getNextStartedService();
        assertEquals(MailAppService.class.getName(), check.getComponent().getClassName());
        assertEquals(AppConfig.ACTION_CHECK_MAIL, check.getAction());
        // The check-now button also shows the processing_mail toast.
        assertEquals(context.getString(R.string.processing_mail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStartWarningsShowUntilAccepted() {
        start();
        // A first start shows two warnings. A second start, with neither answered, adds two more,
        // and warnings() sees all four because the first pair still shows.
        assertEquals(2, warnings().size());
        start();
        assertEquals(4, warnings().size());
        for (AlertDialog warning : warnings()) {
            // Accepting each warning writes false to its preference, so the next start shows none.
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Ui.idle();
        assertFalse(prefs.getBoolean("google_play_policy_warning", true));
        assertFalse(prefs.getBoolean("sms_warning", true));
        start();
        assertTrue(warnings().isEmpty());
    }

    @Test
    public void decliningAWarningClosesTheApp() {
        MainActivity activity = start();
        // Declining the first warning finishes the activity and leaves google_play_policy_warning
        // unwritten, so it reads as the default true.
        warnings().get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean("google_play_policy_warning", true));
    }

    @Test
    public void theLibrarysOpenAppCommandOpensTheGatewaysStartScreen() {
        // With checkActivities on, starting an intent that matches no activity throws, so the
        // library's command must resolve inside the gateway.
        shadowOf(context).checkActivities(true);
        new CommandReceiver().onReceive(context, new Intent(IntentActions.commandAction(context))
                .putExtra("cmd_id", 90).putExtra("notification_info_id", 1));
        Intent started = shadowOf(context).getNextStartedActivity();
        ActivityInfo screen = context.getPackageManager().resolveActivity(started, 0).activityInfo;
        // The started intent resolves to an activity-alias whose targetActivity is MainActivity.
        assertEquals(MainActivity.class.getName(), screen.targetActivity);
    }
}

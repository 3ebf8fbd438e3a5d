/*
 * Checks the popup blocker screen against a fake package manager and fake billing. One launcher
 * app is installed and appears as the list's first row. While nothing is bought, tapping it opens
 * an upgrade dialog; once a purchase is recorded and the inventory queried again, the tap adds the
 * package to the stored blocked set. With that app recorded in the foreground, a popup alert
 * starts nothing. A second screen then unblocks the app, the saved preferences file drops it, and
 * the same alert starts the popup activity. blocked reads the set the screen writes.
 */
package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.PopupBlockerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import app.alerts.transfer.AppUtils;
import app.alerts.transfer.BillingManager;
import app.alerts.transfer.IdIds;
import app.launch.Ui;

import com.android.billingclient.api.BillingClient;

/** The popup blocker lists the launcher's apps and blocks the one chosen (no popup over it); unpaid, it offers the upgrade. */
@RunWith(RobolectricTestRunner.class)
public class PopupBlockerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void listsInstalledAppsAndBlocksOneOnceBought() throws Exception {
        // Queries the inventory before the screen starts, so the screen sees the unpurchased
        // state; Ui.idle runs whatever the query posted.
        new BillingManager(context).queryInventory(); // what the store knows: nothing bought
        Ui.idle();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // The package needs an application info with a label, because the row's text comes from
        // it.
        game.applicationInfo = new android.content.pm.ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(context.getPackageManager()).installPackage(game);
        ComponentName launcher = new ComponentName(game.packageName, game.packageName + ".Main");
        // The blocker lists apps that have a MAIN/LAUNCHER activity, so the activity and its
        // filter are registered along with the package.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        AppCompatActivity screen = Robolectric.buildActivity(PopupBlockerActivity.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // The adapter appears once the app list has loaded; populateItems then lays out rows so
        // getChildAt returns views.
        Ui.await(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        TextView label = list.getChildAt(0).findViewById(IdIds.txt);
        assertEquals("Game", label.getText().toString());

        // With nothing bought, the tap shows the offer dialog and leaves the blocked set
        // unchanged.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != null && offer.isShowing());
        assertFalse(blocked().contains("com.example.game"));

        // The recorded purchase takes effect only through a fresh inventory query, which the new
        // BillingManager makes.
        BillingClient.recordPurchaseForTest(context, BillingManager.blockerSku.getProductId());
        new BillingManager(context).queryInventory();
        Ui.idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(blocked().contains("com.example.game"));
        assertTrue(((CompoundButton) list.getChildAt(0).findViewById(IdIds.chk)).isChecked());
        // while the blocked app is in front, an alert opens no popup
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder
                .buildEvent().setPackage("com.example.game").setTimeStamp(System.currentTimeMillis() - 1000)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Clearing earlier intents means the null below can only come from this alert starting
        // nothing.
        shadowOf(context).clearNextStartedActivities();
        AppUtils.showPopupAlert(context, 1, "Bob", "bob@example.com", "Server down", "", 1, null, 0);
        assertNull(shadowOf(context).getNextStartedActivity());

        // opened again, the app is unblocked, and so it is in the saved file that the next start reads
        AppCompatActivity again = Robolectric.buildActivity(PopupBlockerActivity.class).setup().get();
        ListView rows = again.findViewById(android.R.id.list);
        Ui.await(() -> rows.getAdapter() != null);
        shadowOf(rows).populateItems();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertFalse(blocked().contains("com.example.game"));
        // The default shared preferences live in shared_prefs/<package>_preferences.xml under the
        // data dir. The file can lag the in-memory set, so the test waits until it no longer names
        // the package.
        File saved = new File(context.getDataDir(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
        Ui.await(() -> !new String(Files.readAllBytes(saved.toPath())).contains("com.example.game"));
        AppUtils.showPopupAlert(context, 1, "Bob", "bob@example.com", "Server down", "", 1, null, 0);
        assertEquals(PopupActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * An empty set is returned when nothing has been stored yet.
     */
    private Set<String> blocked() {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("popup_blocker_list", Set.of());
    }
}

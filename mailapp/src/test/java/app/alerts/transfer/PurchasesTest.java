/*
 * Drives the ApActivity purchase screen and the screens whose features wait for a purchase, all
 * under Robolectric. Purchases are recorded with BillingClient.recordPurchaseForTest. Upgrade
 * offers are read from ShadowDialog's latest dialog. The Ui helpers tap list rows and idle the
 * main looper so that billing results reach the screens before anything is read. Every test shares
 * the default preferences of one application, so values set with commit in one step hold for the
 * later steps of that test.
 */
package app.alerts.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.android.billingclient.api.BillingClient;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AlertEditActivity;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;
import com.pelvofen.mailapplib.activity.LogActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.alerts.transfer.products.SkuIds;
import app.alerts.transfer.provider.AlertContract;
import app.contacts.SmsForwarder;
import app.launch.Ui;

/** The purchase screen on the billing stand-in, and the features that wait for a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** Each row of the list: its title, and after a bar its price. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view builds a fresh row. Header rows have no
            // txt_preview, so they add only their title.
            View row = adapter.getView(i, null, list);
            TextView price = row.findViewById(IdIds.txt_preview);
            rows.add(((TextView) row.findViewById(IdIds.txt)).getText()
                    + (price == null ? "" : "|" + price.getText()));
        }
        return rows;
    }

    /** Taps the row with the view id on a settings list. */
    private static void tapId(ListFragment fragment, int id) {
        Ui.tap(fragment.getListView(), Ui.id(id));
    }

    /**
     * Dismisses the latest dialog after checking that it is showing, so that the next gate's
     * dialog becomes the latest one, then returns its title.
     */
    private String offered() {
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.dismiss();
        return shadowOf(offer).getTitle().toString();
    }

    @Test
    public void purchasesFromTheMenuListTheProductsWithTitlesAndPricesNothingBought() {
        FragmentActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        // The menu_iap item of LogActivity starts the purchase screen, and that started intent is
        // used to build ApActivity.
        screen.onOptionsItemSelected(new RoboMenuItem(IdIds.menu_iap));
        ApActivity purchases = Robolectric.buildActivity(ApActivity.class, shadowOf(screen).getNextStartedActivity())
                .setup().get();
        // Idling lets the product query finish before the list is read.
        Ui.idle();
        // With nothing bought, the Available header comes first, then the seven products with
        // prices, and the Purchased header comes last with nothing under it.
        assertEquals(Arrays.asList("Available", "Multiple accounts|$1.99", "Watch only|$1.49",
                "Vibration patterns|$0.99", "Contacts filters|$0.99", "Popup blocker|$0.99",
                "Unlimited message length|$0.99", "Popup position|$0.99", "Purchased"),
                rows(purchases.findViewById(android.R.id.list)));
    }

    @Test
    public void aTappedProductIsGrantedOnlyWhenPaidThenListedAndItsFeatureOpens() {
        ApActivity purchases = Robolectric.buildActivity(ApActivity.class).setup().get();
        Ui.idle();
        ListView list = purchases.findViewById(android.R.id.list);
        // Position 3 is Vibration patterns (0 is the Available header). Tapping it with no
        // purchase recorded leaves the list as it was.
        Ui.tap(list, 3);
        assertFalse(new BillingManager(context).isFeatureLockedFor(3));
        // Index 8 is still the Purchased header, so no product moved under it.
        assertEquals("Purchased", rows(list).get(8));

        // Records a paid VIBRATE purchase. The next tap reloads the list, and Vibration patterns
        // moves under the Purchased header: header at 7, product at 8.
        BillingClient.recordPurchaseForTest(context, SkuIds.VIBRATE.getProductId());
        Ui.tap(list, 3);
        List<String> rows = rows(list);
        assertEquals("Purchased", rows.get(7));
        assertEquals("Vibration patterns|$0.99", rows.get(8));

        // Once the purchase exists, the vibrate row of the notification settings opens
        // ChooseVibrationActivity directly instead of showing an offer.
        FragmentActivity personalize = Robolectric.buildActivity(ConfigureNotificationsActivity.class).setup().get();
        Ui.idle();
        // The settings list is found by its fragment tag, not by its id.
        tapId((ListFragment) personalize.getSupportFragmentManager().findFragmentByTag("configureNotificationsFragment"),
                IdIds.vibrate);
        assertEquals(ChooseVibrationActivity.class.getName(),
                shadowOf(personalize).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachGateOnTheScreensOffersItsUpgradeWhileUnpaid() {
        FragmentActivity personalize = Robolectric.buildActivity(ConfigureNotificationsActivity.class).setup().get();
        Ui.idle();
        ListFragment notifications = (ListFragment) personalize.getSupportFragmentManager()
                .findFragmentByTag("configureNotificationsFragment");
        // While unpaid, the vibrate row starts no activity and shows the iap_vibrate offer
        // instead.
        tapId(notifications, IdIds.vibrate);
        assertNull(shadowOf(personalize).getNextStartedActivity());
        assertEquals(context.getString(StringIds.iap_vibrate), offered());
        tapId(notifications, IdIds.popup_position);
        assertEquals(context.getString(StringIds.iap_reposition), offered());

        // The new alert's id is the last path segment of the returned URI, and it is passed to
        // AlertEditActivity as an int extra with profile 1.
        String alert = AlertContract.AlertCreator.createAlert(context, 1, 2, "boss@example.com", 1, 0).getLastPathSegment();
        FragmentActivity edit = Robolectric.buildActivity(AlertEditActivity.class, new Intent(context, AlertEditActivity.class)
                .putExtra("alert_id", Integer.parseInt(alert)).putExtra("profile_id", 1)).setup().get();
        CheckBox contactsOnly = edit.findViewById(R.id.chk_contacts_only);
        // Clicking the contacts-only box while unpaid leaves it unchecked, does not store
        // contacts_only, and shows the contacts offer.
        contactsOnly.performClick();
        assertFalse(contactsOnly.isChecked() || prefs.getBoolean("contacts_only", false));
        assertEquals(context.getString(StringIds.iap_contacts), offered());

        // Turns off the welcome, upgrade and battery-optimization prompts so that the only dialog
        // on MainActivity is the wear gate's offer. commit writes these before the activity is
        // built.
        prefs.edit().putBoolean("show_welcome", false).putInt("show_upgrade", Integer.MAX_VALUE)
                .putBoolean("show_battery_optimizations_warning", false).putBoolean("enable_watch_app", true).commit();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and position,
        // and page 0 is the settings list.
        ListFragment settings = (ListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + IdIds.pgr + ":0");
        tapId(settings, IdIds.wear_only);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(StringIds.iap_title_wear_app), shadowOf(offer).getTitle().toString());
        // Showing the offer did not turn on master_switch. Its positive button then opens the
        // purchase screen.
        assertFalse(prefs.getBoolean("master_switch", false));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(ApActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidSmsAreCutTo80CharactersAndAnEmptyTrialTankStopsTheService() {
        // doze_amount 0 is the empty trial that the test name refers to. save_as_draft false is
        // set before any forwarding.
        prefs.edit().putBoolean("save_as_draft", false).putInt("doze_amount", 0).commit();
        // A zero-filled array of 100 chars with each zero replaced by 'x' gives 100 x's.
        String text = new String(new char[100]).replace('\0', 'x');
        new SmsForwarder(context).forward("+15550100", text);
        assertEquals(80, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().length());
        // A MailAppService created with no long-SMS purchase and doze_amount 0 stops itself as
        // soon as it is created.
        assertTrue(shadowOf(Robolectric.buildService(MailAppService.class).create().get()).isStoppedBySelf());

        // After the LONG_SMS purchase the same 100 characters go out whole, and the service keeps
        // running even though doze_amount is still 0.
        BillingClient.recordPurchaseForTest(context, SkuIds.LONG_SMS.getProductId());
        new SmsForwarder(context).forward("+15550100", text);
        assertEquals(100, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().length());
        ServiceController<MailAppService> paid = Robolectric.buildService(MailAppService.class).create();
        assertFalse(shadowOf(paid.get()).isStoppedBySelf());
        // The service that stayed running is destroyed here so that it does not outlive the test.
        paid.destroy();
    }
}

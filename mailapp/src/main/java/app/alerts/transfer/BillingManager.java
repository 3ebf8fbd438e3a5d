/*
 * Wraps IabHelper so that screens can ask which features are owned, list the bought and unbought
 * products, and start purchases. setupBilling connects once per instance. queryInventory only
 * flags itself while setup is in flight, and the setup callback runs it. Each query result is
 * stored in this instance and in a static shared by all managers, so another manager can answer
 * ownership checks before its own query returns. Ownership checks never wait: they start a query
 * if none is known and answer from the inventory already held, so an early check can return false.
 * Results reach screens through two Kotlin function callbacks: one for query readiness and one for
 * purchase outcomes.
 */
package app.alerts.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.pelvofen.mailapplib.activity.ApActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.alerts.transfer.log.Logger;
import app.alerts.transfer.products.SkuIds;
import app.billing.iab.IabHelper;
import app.billing.iab.Inventory;
import app.common.util.ActivityLauncher;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The app's purchases, through IabHelper and the store: which features are bought, the products of
 * the purchase screen, the purchase flow, and the offer shown where a feature is not bought.
 * Features are the numbers of SkuIds.feature; isFeatureLockedFor(n) is true when the product of
 * feature n is owned, as its callers use it.
 */
public class BillingManager {
    private static final String TAG = BillingManager.class.getName();

    /**
     * These are the same enum constants as in SkuIds, exposed here so callers can pass one to
     * showUpgradeDialog.
     */
    public static final SkuIds vibrateSku = SkuIds.VIBRATE;
    public static final SkuIds repositionSku = SkuIds.REPOSITION;
    public static final SkuIds wearOnlySku = SkuIds.WEAR_ONLY;
    public static final SkuIds contactsSku = SkuIds.CONTACTS;
    public static final SkuIds multipleAccountsSku = SkuIds.MULTIPLE_ACCOUNTS;
    public static final SkuIds blockerSku = SkuIds.BLOCKER;

    /** The last inventory the store gave any manager; checks use it while their own query runs. */
    private static volatile Inventory lastInventory;

    private final Context context;
    private IabHelper helper;
    /**
     * Only the setup callback sets setupFinished, and setupOk records whether that callback got
     * OK. queryPending remembers a query that was asked for before setup finished.
     */
    private boolean setupFinished;
    private boolean setupOk;
    private boolean queryPending;
    /**
     * Null until this manager's own query returns. getAvailableList and getPurchasedList read only
     * this field and never lastInventory, so both lists are empty until then.
     */
    private Inventory inventory;
    private Function1<Boolean, Unit> purchaseListener;
    private Function2<BillingResult, List<?>, Unit> purchaseResultCallback;

    public BillingManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Connects to the store; a query asked for before the connection runs once it is made. */
    public void setupBilling() {
        // Once a helper exists, later calls return here, so the calls that queryInventory makes on
        // every query start setup only once.
        if (helper != null) {
            return;
        }
        helper = new IabHelper(context);
        helper.startSetup(result -> {
            setupFinished = true;
            // Any response other than OK counts as failure. Later queries then report false to the
            // listener instead of calling the store.
            setupOk = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
            if (!setupOk) {
                Logger.warn(TAG, "Billing setup failed: " + result.getDebugMessage());
            }
            // The deferred query goes back through queryInventory. When setup failed, that takes
            // the setupOk branch, so the listener still hears false.
            if (queryPending) {
                queryPending = false;
                queryInventory();
            }
            return Unit.INSTANCE;
        });
    }

    /** The callback hears each purchase's result and the purchases it made (null if none). */
    public void handlePurchaseResult(Function2<BillingResult, List<?>, Unit> callback) {
        purchaseResultCallback = callback;
    }

    public Function1<Boolean, Unit> getPurchaseListener() {
        return purchaseListener;
    }

    /** The listener hears after each query whether the product lists are ready. */
    public void setPurchaseListener(Function1<Boolean, Unit> listener) {
        purchaseListener = listener;
    }

    /** Asks the store for the products and the purchases of every SkuIds. */
    public void queryInventory() {
        // Calling setupBilling first lets a caller use queryInventory alone. Several calls made
        // before setup finishes only set the flag, so together they produce a single query.
        setupBilling();
        if (!setupFinished) {
            queryPending = true;
            return;
        }
        if (!setupOk) {
            notifyReady(false);
            return;
        }
        // Asks for every SkuIds at once. The result replaces both this instance's inventory and
        // the shared lastInventory.
        helper.queryInventoryAsync(Arrays.asList(SkuIds.values()), result -> {
            inventory = result;
            lastInventory = result;
            notifyReady(true);
            return Unit.INSTANCE;
        });
    }

    /**
     * With no listener set, the readiness result is dropped.
     */
    private void notifyReady(boolean ready) {
        if (purchaseListener != null) {
            purchaseListener.invoke(ready);
        }
    }

    /** This manager's inventory, asked for on first use, else the last one known. */
    private Inventory currentInventory() {
        // For example, on a fresh manager whose setup is not done, inventory is null and the query
        // is only flagged. The method then returns lastInventory, which is null if no manager has
        // had a result, so isOwned answers false.
        if (inventory == null) {
            queryInventory();
        }
        return inventory != null ? inventory : lastInventory;
    }

    private boolean isOwned(SkuIds sku) {
        Inventory known = currentInventory();
        return known != null && known.hasPurchase(sku);
    }

    /** True when the product of the feature is owned. */
    public boolean isFeatureLockedFor(int feature) {
        // Uses the first SkuIds whose feature equals the argument. For example, if feature 3
        // belongs to one product, the result is whether that product is owned. A number that no
        // product carries gives false without touching the inventory.
        for (SkuIds sku : SkuIds.values()) {
            if (sku.getFeature() == feature) {
                return isOwned(sku);
            }
        }
        return false;
    }

    public boolean isFeatureUnlocked(int feature) {
        return isFeatureLockedFor(feature);
    }

    /** True when any product is owned: a buyer is past the trial. */
    public boolean isFeatureLocked() {
        // Stops at the first owned product. With no known inventory, every product counts as not
        // owned and the result is false.
        for (SkuIds sku : SkuIds.values()) {
            if (isOwned(sku)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With purchased set to true the list keeps owned products, and with false it keeps unowned
     * ones. Products without store details are left out of both lists. The order follows the
     * declaration order of SkuIds.
     */
    private List<ProductDetails> products(boolean purchased) {
        List<ProductDetails> list = new ArrayList<>();
        for (SkuIds sku : SkuIds.values()) {
            if (inventory != null && inventory.hasProductDetails(sku) && inventory.hasPurchase(sku) == purchased) {
                list.add(inventory.getProductDetails(sku));
            }
        }
        return list;
    }

    /** The products the store offers that are not bought yet. */
    public List<ProductDetails> getAvailableList() {
        return products(false);
    }

    public List<ProductDetails> getPurchasedList() {
        return products(true);
    }

    /** Starts the store's purchase flow; the handlePurchaseResult callback hears how it ended. */
    public void purchase(Activity activity, ProductDetails product) {
        // An id that matches no SkuIds keeps the in-app type. If several matched, the type of the
        // last match would win.
        String type = BillingClient.ProductType.INAPP;
        for (SkuIds sku : SkuIds.values()) {
            if (product.getProductId().equals(sku.getProductId())) {
                type = sku.getProductType();
            }
        }
        helper.launchPurchaseFlow(activity, product, type, (result, item) -> {
            if (purchaseResultCallback != null) {
                // The single item is wrapped in a one-element list, and null is passed when the
                // flow returned no item, as handlePurchaseResult describes.
                purchaseResultCallback.invoke(result, item == null ? null : Collections.singletonList(item));
            }
            return Unit.INSTANCE;
        });
    }

    /** The offer of the product that unlocks a feature; buying leads to the purchase screen. */
    public void showUpgradeDialog(final Activity activity, SkuIds sku) {
        // The buy button only opens ApActivity and starts no purchase itself. Cancel just closes
        // the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(sku.getOfferTitle())
                .setMessage(sku.getOfferBody())
                .setPositiveButton(StringIds.buy_button, (dialog, which) -> ActivityLauncher.start(activity, ApActivity.class))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Drops both callbacks and the helper, so this manager stops reporting to the screen that held
     * it. The shared lastInventory is kept for other managers.
     */
    public void release() {
        purchaseListener = null;
        purchaseResultCallback = null;
        helper = null;
    }
}

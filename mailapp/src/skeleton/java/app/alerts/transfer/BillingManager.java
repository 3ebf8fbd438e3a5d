// SKELETON: compile-only placeholder, replaced by the real class; never lands in main.
package app.alerts.transfer;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

import app.alerts.transfer.products.SkuIds;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class BillingManager {
    public static final SkuIds vibrateSku = SkuIds.VIBRATE;
    public static final SkuIds repositionSku = SkuIds.REPOSITION;
    public static final SkuIds wearOnlySku = SkuIds.WEAR_ONLY;
    public static final SkuIds contactsSku = SkuIds.CONTACTS;
    public static final SkuIds multipleAccountsSku = SkuIds.MULTIPLE_ACCOUNTS;
    public static final SkuIds blockerSku = SkuIds.BLOCKER;

    public BillingManager(Context context) {}
    public boolean isFeatureLockedFor(int feature) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isFeatureUnlocked(int feature) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isFeatureLocked() { throw new UnsupportedOperationException("skeleton"); }
    public void showUpgradeDialog(Activity activity, SkuIds sku) { throw new UnsupportedOperationException("skeleton"); }
    public void setupBilling() { throw new UnsupportedOperationException("skeleton"); }
    public void handlePurchaseResult(Function2<BillingResult, List<?>, Unit> callback) { throw new UnsupportedOperationException("skeleton"); }
    public Function1<Boolean, Unit> getPurchaseListener() { throw new UnsupportedOperationException("skeleton"); }
    public void setPurchaseListener(Function1<Boolean, Unit> listener) { throw new UnsupportedOperationException("skeleton"); }
    public void queryInventory() { throw new UnsupportedOperationException("skeleton"); }
    public List<ProductDetails> getAvailableList() { throw new UnsupportedOperationException("skeleton"); }
    public List<ProductDetails> getPurchasedList() { throw new UnsupportedOperationException("skeleton"); }
    public void purchase(Activity activity, ProductDetails product) { throw new UnsupportedOperationException("skeleton"); }
    public void release() { throw new UnsupportedOperationException("skeleton"); }
}

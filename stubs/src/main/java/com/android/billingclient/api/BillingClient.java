// Stand-in for Play Billing's BillingClient (not served): it answers unpaid; a purchase exists only once
// a test records it with recordPurchaseForTest, and launchBillingFlow then reports it. The products'
// titles and prices are the app's string resources named after their ids.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {

    /** The app-private file that holds the purchases a test recorded, one JSON per product id. */
    private static final String PURCHASES_FILE = "billing_stand_in_purchases";

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only: records that the user bought the in-app product {@code productId}. It then
     * shows in queryPurchasesAsync, and launchBillingFlow for it reports it as bought.
     */
    public static void recordPurchaseForTest(Context context, String productId) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", productId);
            json.put("packageName", context.getPackageName());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            purchases(context).edit().putString(productId, json.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences purchases(Context context) {
        return context.getSharedPreferences(PURCHASES_FILE, Context.MODE_PRIVATE);
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private Purchase recordedPurchase(String productId) {
        String json = purchases(context).getString(productId, null);
        try {
            return json == null ? null : new Purchase(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The store listing of a product is the app's own: its string resource named as the product id
     * holds the title, the one named "<product id>_price" the price; null where there is none.
     */
    private String listing(String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature + " is not supported by the stand-in store");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        if (!ready) {
            responseListener.onProductDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), details);
            return;
        }
        for (QueryProductDetailsParams.Product product : params.productList) {
            String title = listing(product.productId);
            String price = listing(product.productId + "_price");
            details.add(new ProductDetails(product.productId, product.productType,
                    title == null ? product.productId
                            : title + " (" + context.getApplicationInfo().loadLabel(context.getPackageManager()) + ")",
                    price == null ? "" : price));
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        if (!ready) {
            responseListener.onQueryPurchasesResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), found);
            return;
        }
        if (ProductType.INAPP.equals(params.productType)) {
            for (String productId : purchases(context).getAll().keySet()) {
                Purchase purchase = recordedPurchase(productId);
                if (purchase != null) {
                    found.add(purchase);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * Opens the (absent) purchase screen for the first product: the listener then hears, on the
     * main looper, either the purchase a test recorded or that the user paid nothing.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "no product to buy");
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails.OneTimePurchaseOfferDetails offer = item.productDetails.getOneTimePurchaseOfferDetails();
        if (item.offerToken != null && (offer == null || !item.offerToken.equals(offer.getOfferToken()))) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "unknown offer token " + item.offerToken);
        }
        Purchase purchase = recordedPurchase(item.productDetails.getProductId());
        final BillingResult outcome = purchase != null ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.USER_CANCELED, "nothing was paid");
        final List<Purchase> bought = purchase != null ? Collections.singletonList(purchase) : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(outcome, bought));
        return result(BillingResponseCode.OK, "");
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener must be set");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("pending purchases must be enabled");
            }
            return new BillingClient(context, listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }
}

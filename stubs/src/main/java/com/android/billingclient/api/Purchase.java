// Stand-in for Play Billing's Purchase (the billing library is not served here): a purchase that a
// test recorded with BillingClient.recordPurchaseForTest, kept as its original JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {

    private final String originalJson;
    private final JSONObject json;

    Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        // Returns the raw JSON purchaseState, PENDING if absent; Play Billing converts the store's
        // raw value instead.
        return json.optInt("purchaseState", PurchaseState.PENDING);
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }
}

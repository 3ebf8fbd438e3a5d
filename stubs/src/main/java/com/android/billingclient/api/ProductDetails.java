// Stand-in for Play Billing's ProductDetails (the billing library is not served here): a product the
// query named, with the title and price of its listing (see BillingClient.queryProductDetailsAsync).
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final String title;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String title, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.oneTimePurchaseOfferDetails = BillingClient.ProductType.INAPP.equals(productType)
                ? new OneTimePurchaseOfferDetails(formattedPrice, "offer:" + productId) : null;
    }

    public String getProductId() {
        return productId;
    }

    /** The listed title, followed by the app's name in brackets as the store gives it. */
    public String getTitle() {
        return title;
    }

    /** No store description is known here: empty. */
    public String getDescription() {
        return "";
    }

    /** The one-time offer of an in-app product, null for other types. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {

        private final String formattedPrice;
        private final String offerToken;

        OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
        }

        /** The listed price; empty for a product without a listing. */
        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}

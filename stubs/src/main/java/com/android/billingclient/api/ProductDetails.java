// Stand-in for Play Billing's ProductDetails (the billing library is not served here): the
// stand-in store knows no catalogue, so a product is described only by what the query named.
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = BillingClient.ProductType.INAPP.equals(productType)
                ? new OneTimePurchaseOfferDetails("", "offer:" + productId) : null;
    }

    public String getProductId() {
        return productId;
    }

    /** The product id: no store title is known here. */
    public String getTitle() {
        return productId;
    }

    /** The product type: no store description is known here. */
    public String getDescription() {
        return productType;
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

        /** Empty: no price is known here. */
        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}

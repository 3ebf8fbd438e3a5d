// Stand-in for Play Billing's BillingFlowParams (the billing library is not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {

    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private final List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList.clear();
            this.productDetailsParamsList.addAll(productDetailsParamsList);
            return this;
        }

        public BillingFlowParams build() {
            // Play Billing's build() throws when no product details were set; this stub builds
            // params from an empty list.
            return new BillingFlowParams(new ArrayList<>(productDetailsParamsList));
        }
    }

    public static final class ProductDetailsParams {

        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                // No check here: Play Billing throws when no ProductDetails was set, while this
                // stub builds params with a null product.
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}

// Stand-in for Play Billing (billing service, not rebuilt): what a purchase flow is launched with.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;

    private BillingFlowParams(List<ProductDetailsParams> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> products;
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { products = list; return this; }
        /**
         * The account id is dropped.
         */
        public Builder setObfuscatedAccountId(String id) { return this; }
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams p) { return this; }
        /**
         * Builds without checking the list, where Play Billing throws for missing product details.
         * Here launchBillingFlow returns DEVELOPER_ERROR instead.
         */
        public BillingFlowParams build() { return new BillingFlowParams(products); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;
        final String offerToken;

        private ProductDetailsParams(ProductDetails details, String offerToken) {
            this.details = details; this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            private String offerToken;
            public Builder setProductDetails(ProductDetails d) { details = d; return this; }
            public Builder setOfferToken(String t) { offerToken = t; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details, offerToken); }
        }
    }

    public static final class SubscriptionUpdateParams {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            /**
             * Both update settings are dropped.
             */
            public Builder setOldPurchaseToken(String t) { return this; }
            public Builder setSubscriptionReplacementMode(int mode) { return this; }
            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(); }
        }

        public static final class ReplacementMode {
            public static final int WITH_TIME_PRORATION = 1, CHARGE_PRORATED_PRICE = 2;
            private ReplacementMode() {}
        }
    }
}

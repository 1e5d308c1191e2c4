// Stand-in for Play Billing (billing service, not rebuilt): a subscription product with one
// monthly base-plan offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Every product gets the same monthly offer and price, and getName gives the id, unlike Play
 * Billing, which returns each product's configured details.
 */
public final class ProductDetails {
    private final String id;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String id) {
        this.id = id;
        offers = Collections.singletonList(new SubscriptionOfferDetails(id));
    }

    public String getProductId() { return id; }

    public String getName() { return id; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final String token;

        SubscriptionOfferDetails(String product) { token = product + ":monthly"; }

        public String getOfferId() { return null; }

        public String getBasePlanId() { return "monthly"; }

        public String getOfferToken() { return token; }

        public PricingPhases getPricingPhases() { return new PricingPhases(); }
    }

    public static final class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() { return Collections.singletonList(new PricingPhase()); }
    }

    public static final class PricingPhase {
        public String getBillingPeriod() { return "P1M"; }

        public String getFormattedPrice() { return "RM 9.90"; }

        public long getPriceAmountMicros() { return 9_900_000L; }
    }
}

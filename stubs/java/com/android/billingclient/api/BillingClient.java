// Stand-in for Play Billing (billing service, not rebuilt). It answers as a store with no paid
// purchase: the connection is set up, each asked product is listed with one base-plan offer, a
// launched purchase ends cancelled by the user, and nothing is owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored, since no service is bound.
     */
    public static Builder newBuilder(Context c) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        /**
         * Only the listener is checked. Play Billing's build also throws when pending purchases
         * were not enabled.
         */
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("a purchases listener is required");
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) { return BillingResult.newBuilder().setResponseCode(code).build(); }

    public void startConnection(BillingClientStateListener l) {
        connected = true;
        main.post(() -> l.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() { connected = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product q : p.products) list.add(new ProductDetails(q.id));
        int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> l.onProductDetailsResponse(result(code), new QueryProductDetailsResult(list)));
    }

    public BillingResult launchBillingFlow(Activity act, BillingFlowParams p) {
        if (!connected) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        if (p.products == null || p.products.isEmpty()) return result(BillingResponseCode.DEVELOPER_ERROR);
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        main.post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1,
                DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        private ProductType() {}
    }
}

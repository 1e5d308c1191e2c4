// Stand-in for Play Billing (billing service, not rebuilt): a purchase read from its JSON.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final JSONObject json;

    /**
     * The signature is dropped here, unlike Play Billing's Purchase, which keeps it for
     * getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
        private PurchaseState() {}
    }
}

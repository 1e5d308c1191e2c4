/*
 * Connects to Google Play Billing, lists subscription products whose ids come from the saved
 * portal state under billing.products, launches purchase or plan-change flows, and verifies
 * purchases with the portal before telling the page through Ui.js calls to HS functions. connect
 * must run first, and buy works only for a product that a successful plans call has put into the
 * details map. Purchases arrive through onPurchases or restore and go to verify, which posts the
 * token to the portal on a worker thread, applies the reply with Checkin.apply and then reports.
 * The details map and the owned list are touched from billing callbacks, the UI thread and worker
 * threads, so every access locks on the collection itself.
 */
package com.torviza.shieldmobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play subscriptions. Purchases are reported to the portal together
 * with this install's anonymous id; results are handed to the page via
 * {@link Ui#js(String)}.
 */
final class PlayBilling {

    /**
     * Receives JavaScript source; each result produced here is a call to an HS function with a
     * literal object argument.
     */
    interface Ui { void js(String script); }

    private final Activity act;
    private final Ui ui;
    private BillingClient client;
    /**
     * ready is true only after setup answered OK and until a disconnect; failed marks a setup
     * error or exception and makes plans answer noplay instead of wait.
     */
    private boolean ready, failed;
    /**
     * Keyed by Play product id; the whole map is replaced on every successful plans query and only
     * read by buy.
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    /**
     * Subscription purchases from the last restore plus any verified since; feeds the owned flag
     * in plans and the replaced purchase in buy.
     */
    private final List<Purchase> owned = new ArrayList<>();

    PlayBilling(Activity act, Ui ui) { this.act = act; this.ui = ui; }

    /**
     * Wires onPurchases as the purchase listener, allows pending purchases for one-time products
     * and turns on automatic reconnection; an exception anywhere leaves failed set so plans
     * reports noplay.
     */
    void connect() {
        try {
            client = BillingClient.newBuilder(act)
                    .setListener(this::onPurchases)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts().build())
                    .enableAutoServiceReconnection().build();
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult r) {
                    ready = r.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    failed = !ready;
                    // A silent restore after setup loads the owned list and checks unacknowledged
                    // or unconfirmed purchases without posting HS.onBought.
                    if (ready) restore(false);
                }
                // Only ready is cleared, so plans answers wait rather than noplay while the client
                // reconnects.
                @Override public void onBillingServiceDisconnected() { ready = false; }
            });
        } catch (Exception e) { failed = true; }
    }

    /**
     * Safe to call before connect; a null client is skipped and shutdown errors are swallowed.
     */
    void end() {
        try { if (client != null) client.endConnection(); } catch (Exception ignored) {}
    }

    // The Play product ids by plan, from the saved portal state.
    private JSONObject billingIds() {
        // Missing billing or products yields an empty object, which plans treats as no Play
        // products configured.
        JSONObject b = Prefs.state(act).optJSONObject("billing");
        JSONObject p = b == null ? null : b.optJSONObject("products");
        return p == null ? new JSONObject() : p;
    }

    /**
     * Reverse lookup from product id to plan key, returning the first match or an empty string;
     * for example ids {"basic":"p1","family":"p2"} and "p2" give "family".
     */
    private static String planOf(JSONObject ids, String productId) {
        for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
            String plan = it.next();
            if (productId.equals(ids.optString(plan))) return plan;
        }
        return "";
    }

    /** Product details + the price of each product's base plans. */
    void plans() {
        JSONObject ids = billingIds();
        // No client, a failed setup or no configured ids gives noplay; a client that exists but is
        // not ready yet gives wait.
        if (client == null || failed || ids.length() == 0) {
            ui.js("HS.onPlans({ok:false,error:'noplay'})");
            return;
        }
        if (!ready) { ui.js("HS.onPlans({ok:false,error:'wait'})"); return; }
        List<QueryProductDetailsParams.Product> prods = new ArrayList<>();
        // One SUBS entry per plan key, using the product id stored under that key.
        for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
            prods.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(ids.optString(it.next()))
                    .setProductType(BillingClient.ProductType.SUBS).build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(prods).build(),
                (br, qr) -> {
            // Any exception while building the reply is reported as the same play error as a
            // failed query.
            try {
                if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    ui.js("HS.onPlans({ok:false,error:'play'})");
                    return;
                }
                JSONArray out = new JSONArray();
                // The map is cleared and refilled under its lock so buy never reads a half-built
                // map; ownedToken takes the owned lock nested inside this one.
                synchronized (details) {
                    details.clear();
                    for (ProductDetails pd : qr.getProductDetailsList()) {
                        details.put(pd.getProductId(), pd);
                        JSONArray offers = new JSONArray();
                        List<ProductDetails.SubscriptionOfferDetails> all =
                                pd.getSubscriptionOfferDetails();
                        if (all != null) for (ProductDetails.SubscriptionOfferDetails o : all) {
                            // Offers with an offer id are skipped, so only plain base plans are
                            // listed.
                            if (o.getOfferId() != null) continue;
                            List<ProductDetails.PricingPhase> ph =
                                    o.getPricingPhases().getPricingPhaseList();
                            // A base plan without pricing phases is left out instead of failing on
                            // the index below.
                            if (ph.isEmpty()) continue;
                            // The last phase is the recurring price.
                            ProductDetails.PricingPhase last = ph.get(ph.size() - 1);
                            // micros is the price times one million, so a price of 4.99 arrives as
                            // 4990000.
                            offers.put(new JSONObject()
                                    .put("base", o.getBasePlanId())
                                    .put("period", last.getBillingPeriod())
                                    .put("price", last.getFormattedPrice())
                                    .put("micros", last.getPriceAmountMicros()));
                        }
                        // owned reflects the owned list as of the last restore or verify, not a
                        // fresh query.
                        out.put(new JSONObject()
                                .put("product", pd.getProductId())
                                .put("plan", planOf(ids, pd.getProductId()))
                                .put("name", pd.getName())
                                .put("owned", ownedToken(pd.getProductId()) != null)
                                .put("offers", offers));
                    }
                }
                // Replies {ok:true, items:[{product, plan, name, owned, offers:[{base, period,
                // price, micros}]}]}.
                ui.js("HS.onPlans(" + new JSONObject().put("ok", true)
                        .put("items", out) + ")");
            } catch (Exception e) {
                ui.js("HS.onPlans({ok:false,error:'play'})");
            }
        });
    }

    /** Launch the Play purchase sheet. {@code product}+{@code base} pick the
     *  base-plan offer; no matching offer reports an error. */
    void buy(String product, String base) {
        // Runs on the UI thread because launchBillingFlow opens a sheet over the activity.
        act.runOnUiThread(() -> {
            ProductDetails pd;
            synchronized (details) { pd = details.get(product); }
            // A product not loaded by plans, or one without subscription offers, fails at once
            // with the play error.
            if (!ready || pd == null || pd.getSubscriptionOfferDetails() == null) {
                ui.js("HS.onBought({error:'play'})");
                return;
            }
            String token = null;
            // Matches only offers without an offer id whose base plan id equals base; if several
            // match, the last one's token is used.
            for (ProductDetails.SubscriptionOfferDetails o : pd.getSubscriptionOfferDetails())
                if (o.getOfferId() == null && o.getBasePlanId().equals(base))
                    token = o.getOfferToken();
            if (token == null) { ui.js("HS.onBought({error:'play'})"); return; }
            // The account id is the 32-bit String.hashCode of the install id in hex, so a hash of
            // -1 becomes "ffffffff".
            BillingFlowParams.Builder b = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(pd).setOfferToken(token).build()))
                    // Anonymous, stable per-install, never the device id.
                    .setObfuscatedAccountId(Integer.toHexString(
                            Prefs.installId(act).hashCode()));
            // Replace a subscription held on another product.
            Purchase prev = otherPlan(product);
            // Switching to the product mapped to the family plan uses CHARGE_PRORATED_PRICE; any
            // other target uses WITH_TIME_PRORATION.
            if (prev != null) {
                int mode = "family".equals(planOf(billingIds(), product))
                        ? BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
                        : BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION;
                b.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(prev.getPurchaseToken())
                                .setSubscriptionReplacementMode(mode).build());
            }
            // Only an immediate launch failure is reported here; the purchase outcome arrives
            // later through onPurchases.
            BillingResult lr = client.launchBillingFlow(act, b.build());
            if (lr.getResponseCode() != BillingClient.BillingResponseCode.OK)
                ui.js("HS.onBought({error:'play'})");
        });
    }

    /**
     * Opens the Play subscriptions page for this package, narrowed with sku when a product is
     * given, such as "&sku=pro" for "pro"; if no activity can open it nothing is reported.
     */
    void manage(String product) {
        String u = "https://play.google.com/store/account/subscriptions?package="
                + act.getPackageName()
                + (product == null || product.isEmpty() ? ""
                : "&sku=" + android.net.Uri.encode(product));
        try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
        catch (Exception ignored) {}
    }

    /**
     * Listener for every purchase flow; cancellation, already-owned and errors each produce one
     * report, and successful results are handled per purchase.
     */
    private void onPurchases(BillingResult r, List<Purchase> ps) {
        int c = r.getResponseCode();
        if (c == BillingClient.BillingResponseCode.USER_CANCELED) {
            ui.js("HS.onBought({cancel:true})");
            return;
        }
        // restore(true) re-verifies each owned PURCHASED purchase and reports it to the page.
        if (c == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned by the account: verify the owned purchases instead.
            restore(true);
            return;
        }
        // An OK result with a null list is treated as an error.
        if (c != BillingClient.BillingResponseCode.OK || ps == null) {
            ui.js("HS.onBought({error:'play'})");
            return;
        }
        // Pending purchases only report pending, purchased ones go to the portal with reporting,
        // and any other state is ignored.
        for (Purchase p : ps) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PENDING)
                ui.js("HS.onBought({pending:true})");
            else if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                verify(p, true);
        }
    }

    /** Owned purchases reconcile the portal state. */
    private void restore(boolean reportToJs) {
        // Requires a connected client; a successful query replaces the owned list wholesale.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(), (br, ps) -> {
            // On failure nothing is reported and the owned list keeps its previous contents.
            if (br.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            synchronized (owned) { owned.clear(); owned.addAll(ps); }
            // The plan from the saved portal state, defaulting to "free", decides whether an
            // acknowledged purchase still needs checking.
            String plan = Prefs.state(act).optString("plan", "free");
            for (Purchase p : ps) {
                // Pending and other non-purchased entries stay in the owned list but are never
                // verified.
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                // Acknowledged purchases on a paid plan need no check unless reported.
                if (p.isAcknowledged() && !"free".equals(plan) && !reportToJs) continue;
                verify(p, reportToJs);
            }
        });
    }

    /** Token → portal verification; only then report. */
    private void verify(Purchase p, boolean toJs) {
        // Adds the purchase to owned unless its token is already there, so ownedToken and
        // otherPlan see it before the portal answers.
        synchronized (owned) {
            boolean have = false;
            for (Purchase o : owned) have |= o.getPurchaseToken().equals(p.getPurchaseToken());
            if (!have) owned.add(p);
        }
        // Network work runs off the billing callback thread.
        new Thread(() -> {
            // Only the first product of the purchase is sent; a purchase without products sends an
            // empty string.
            String prod = p.getProducts().isEmpty() ? "" : p.getProducts().get(0);
            try {
                // The reply goes to Checkin.apply before the page hears of it, so HS.refresh or
                // HS.onBought runs after the saved state is updated.
                JSONObject j = Api.post(act, "/v1/billing/verify",
                        new JSONObject().put("product", prod)
                                .put("token", p.getPurchaseToken()));
                Checkin.apply(act, j);
                // plan and plan_name come from the portal reply, not from Play.
                if (toJs) ui.js("HS.onBought(" + new JSONObject().put("ok", true)
                        .put("plan", j.optString("plan"))
                        .put("plan_name", j.optString("plan_name")) + ")");
                else ui.js("HS.refresh()");
            } catch (Exception e) {
                // Acknowledge unless the portal itself rejected the purchase.
                if (!(e instanceof Api.Fail) && !p.isAcknowledged())
                    client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken()).build(), ar -> {});
                // Silent verifications report nothing on failure.
                if (toJs) ui.js("HS.onBought({error:'portal'})");
            }
        }, "hsm-billing").start();
    }

    /**
     * Token of the first PURCHASED owned purchase that lists the product, or null when there is
     * none.
     */
    private String ownedToken(String product) {
        synchronized (owned) {
            for (Purchase p : owned) if (p.getProducts().contains(product)
                    && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return p.getPurchaseToken();
        }
        return null;
    }

    /**
     * First PURCHASED owned purchase that does not list the product; buy replaces it so the
     * account keeps a single subscription.
     */
    private Purchase otherPlan(String product) {
        synchronized (owned) {
            for (Purchase p : owned) if (!p.getProducts().contains(product)
                    && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return p;
        }
        return null;
    }
}

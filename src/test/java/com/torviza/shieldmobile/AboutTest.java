/*
 * Tests the about tab's bridge calls on MainActivity: listing and buying plans through
 * PlayBilling, a paid purchase the portal refuses, installing an offered update through Updater,
 * and a chosen language reaching notifications and the check-in. Each test opens the page through
 * open(), and bridge calls come only after it. Where a test needs the portal's saved state, it
 * first asserts that Checkin.run answers null, so the state is in Prefs before the page reads it.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Subscriptions, self-update and language, from the about tab. */
public class AboutTest extends AppTest {

    /**
     * MainActivity.onCreate calls billing.connect(); idling the main looper lets that work run, so
     * plans() and buy() find a connection.
     */
    private void open() {
        openPage(null);
        shadowOf(Looper.getMainLooper()).idle();     // the billing connection is set up
    }

    /**
     * Starting a purchase does not change the plan: onBought reports cancel and the saved plan
     * stays "free".
     */
    @Test public void plansAreListedAndBuyingStaysUnpaid() throws Exception {
        assertNull(Checkin.run(app));
        open();
        page.bridge.plans();
        JSONObject plans = new JSONObject(answer("onPlans"));
        assertEquals(2, plans.getJSONArray("items").length());
        JSONObject first = plans.getJSONArray("items").getJSONObject(0);
        // Each item's plan is its product id without the "shield_" prefix, so "shield_personal"
        // pairs with "personal".
        assertEquals(first.getString("plan"), first.getString("product").replace("shield_", ""));
        assertEquals("monthly", first.getJSONArray("offers").getJSONObject(0).getString("base"));

        page.bridge.buy("shield_personal", "monthly");
        assertTrue(new JSONObject(answer("onBought")).getBoolean("cancel"));
        assertEquals("free", Prefs.state(app).getString("plan"));
    }

    /**
     * Unlike the test above, no check-in runs first, and plans() answers with the error "noplay".
     */
    @Test public void withoutProductsThePageHearsNoplay() throws Exception {
        open();
        page.bridge.plans();
        assertEquals("noplay", new JSONObject(answer("onPlans")).getString("error"));
    }

    /**
     * onPurchases is private, so reflection calls it with an OK result and the purchase, as the
     * store's listener would. The page hears the error "portal" and the plan stays "free".
     */
    @Test public void aPaidPurchaseIsRefusedByThePortal() throws Exception {
        assertNull(Checkin.run(app));
        open();
        // Test code alone hands over a paid purchase, as the store would after a real payment.
        Purchase paid = new Purchase("{productId: 'shield_personal', purchaseToken: 'tok', purchaseState: 1}", "sig");
        Method m = PlayBilling.class.getDeclaredMethod("onPurchases", BillingResult.class, List.class);
        m.setAccessible(true);
        m.invoke(page.billing, BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(paid));
        assertEquals("portal", new JSONObject(answer("onBought")).getString("error"));
        assertEquals("free", Prefs.state(app).getString("plan"));
    }

    /**
     * With an offered link, Updater.run answers null and leaves one installer session. A
     * STATUS_PENDING_USER_ACTION result then starts the intent that rode in EXTRA_INTENT. An empty
     * link and a link that answers 404 each give a message instead of null.
     */
    @Test public void updateIsDownloadedIntoAnInstallerSessionAndConfirmed() throws Exception {
        portalState("{update: {version: '2.1.0', recommended: true, link: '/files/update.apk'}}");
        assertNull(Checkin.run(app));
        open();
        page.bridge.update();
        assertEquals("null", answer("onUpdate"));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new Updater.Result().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        assertEquals("No download link yet", Updater.run(app, ""));
        assertEquals("Download failed (404)", Updater.run(app, "/files/missing.apk"));
    }

    /**
     * The language saved through setLang shows in about(), sets the trial notice's title, and goes
     * to the portal both at the top level and inside info.
     */
    @Test public void chosenLanguageReachesNotificationsAndThePortal() throws Exception {
        open();
        page.bridge.setLang("ms");
        assertEquals("ms", new JSONObject(page.bridge.about()).getString("lang"));
        Notify.trialOver(app);
        assertEquals("Percubaan Pro percuma anda telah tamat", title(note(Notify.ID_TRIAL)));
        assertNull(Checkin.run(app));
        assertEquals("ms", device().getString("lang"));
        assertEquals("ms", device().getJSONObject("info").getString("lang"));
    }
}

/*
 * Drives MainActivity through its intents and its JavaScript bridge under Robolectric. The cases
 * are a launcher start, a notification start carrying a tab and text, a later onNewIntent, and the
 * protection switch. Each test opens the page with openPage and then reads back the bridge's
 * answers, the WebView's last URL or script, and what the activity scheduled or started.
 * Protection state lives in Prefs and Family, so the PIN test writes it before the page opens.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;

/** The app opens from the launcher or a notification, and the home tab's switch. */
public class OpenAppTest extends AppTest {
    @Test public void launcherSchedulesJobsAndAnswersHome() throws Exception {
        MainActivity a = openPage(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        JobScheduler js = app.getSystemService(JobScheduler.class);
        assertNotNull(js.getPendingJob(7101));
        assertNotNull(js.getPendingJob(7103));
        assertEquals("home", a.bridge.tab());
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).getLastLoadedUrl());
        // The block is added after the page opened, yet bridge.home reports it, so home reads
        // Prefs when called. One block today gives today == 1, and that block's domain heads the
        // recent list under key d.
        Prefs.addBlocked(app, "scam-shop.example", "list");
        JSONObject home = new JSONObject(a.bridge.home());
        assertEquals(1, home.getInt("today"));
        assertEquals("scam-shop.example", home.getJSONArray("recent").getJSONObject(0).getString("d"));
        assertFalse(home.getJSONObject("grade").getString("letter").isEmpty());
    }

    @Test public void notificationTabAndCheckTextAreHonoured() {
        MainActivity a = openPage(new Intent(app, MainActivity.class).putExtra("tab", "check")
                .putExtra("check_text", "Your parcel is held, pay RM5"));
        assertEquals("check", a.bridge.tab());
        assertEquals("Your parcel is held, pay RM5", a.bridge.checkText());
        a.onNewIntent(new Intent(app, MainActivity.class).putExtra("tab", "vpn"));
        assertEquals("vpn", a.bridge.tab());
        // A tab change on a running activity also reaches the page, by evaluating HS.open with the
        // tab name.
        assertEquals("HS.open(\"vpn\")", shadowOf(a.web).getLastEvaluatedJavascript());
    }

    @Test public void protectionSwitchAsksConsentThenStarts() {
        MainActivity a = openPage(new Intent(Intent.ACTION_MAIN));
        // With no VPN permission granted, protect(true) answers consent and starts the system
        // consent activity for a result. A RESULT_OK for it then sets wantOn and starts ShieldVpn.
        assertEquals("consent", a.bridge.protect(true, ""));
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertNotNull(consent);
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(Prefs.wantOn(app));
        assertEquals(ShieldVpn.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test public void switchingOffOnAChildNeedsThePin() throws Exception {
        // The expected hash is SHA-256 over salt then PIN, as lowercase hex: pin_salt "salt" plus
        // PIN 1234 gives the digest of "salt1234", so only 1234 should pass below.
        byte[] d = MessageDigest.getInstance("SHA-256").digest("salt1234".getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format("%02x", b));
        Prefs.setState(app, new JSONObject().put("family", new JSONObject().put("role", "child")
                .put("rules", new JSONObject().put("pin_hash", hex).put("pin_salt", "salt"))));
        // Family.load follows setState so that the child role and PIN rules are in effect before
        // the page opens.
        Family.load(app);
        Prefs.setWantOn(app, true);
        MainActivity a = openPage(new Intent(Intent.ACTION_MAIN));
        // A wrong PIN answers pin and leaves protection wanted. The right one answers off, clears
        // wantOn and sends ShieldVpn an ACTION_STOP intent.
        assertEquals("pin", a.bridge.protect(false, "0000"));
        assertTrue(Prefs.wantOn(app));
        assertEquals("off", a.bridge.protect(false, "1234"));
        assertFalse(Prefs.wantOn(app));
        Intent stop = shadowOf(a).getNextStartedService();
        assertEquals(ShieldVpn.ACTION_STOP, stop.getAction());
    }
}

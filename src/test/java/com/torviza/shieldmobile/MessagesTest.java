/*
 * Drives message scanning through the notification listener and checks the log, the warnings and
 * the events it leaves, then checks the leak tab and MsgCheck's rules directly. Setup names
 * MsgGuard in the enabled-listener setting and runs a check-in so the blocklist is installed. post
 * hands a chat notification from a given package to the listener, and warning() finds the
 * resulting warning by its single action.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Message scanning, and the leak tab. */
public class MessagesTest extends AppTest {
    private MsgGuard listener;

    @Before public void access() {
        // The secure setting names MsgGuard as an enabled notification listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MsgGuard.class).flattenToString());
        assertNull(Checkin.run(app));    // the blocklist
        listener = Robolectric.setupService(MsgGuard.class);
    }

    /**
     * Builds a notification titled Ali in group g, marked as the group summary when asked, and
     * posts it from pkg as id 1 for the current user.
     */
    private void post(String pkg, String text, boolean summary) {
        Notification n = new Notification.Builder(app, "chat").setContentTitle("Ali").setContentText(text)
                .setGroup("g").setGroupSummary(summary).build();
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private Notification warning() {
        // Warnings are recognised as the only notifications here with exactly one action.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.actions != null && n.actions.length == 1) return n;
        return null;
    }

    @Test public void scamAndSuspiciousMessagesAreWarnedLoggedAndRecorded() throws Exception {
        // scam-shop.example is on the installed blocklist, so the message is logged at level scam
        // together with its domain.
        post("com.whatsapp", "Claim your reward at http://scam-shop.example/win", false);
        JSONObject e = Guard.logOf(app, "msg_log").getJSONObject(0);
        assertEquals("scam", e.getString("lv"));
        assertEquals("scam-shop.example", e.getString("d"));
        Notification n = warning();
        assertEquals("Ask AI", n.actions[0].title.toString());
        // The warning's one action opens the check tab with the full message text.
        Intent ask = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("check", ask.getStringExtra("tab"));
        assertEquals("Claim your reward at http://scam-shop.example/win", ask.getStringExtra("check_text"));

        app.getSystemService(NotificationManager.class).cancelAll();
        // An unknown link with urgent wording is rated suspicious rather than scam, and is still
        // warned about.
        post("com.whatsapp", "Your account will be blocked immediately, get your refund at http://unknown-site.example/x", false);
        assertEquals("suspicious", Guard.logOf(app, "msg_log").getJSONObject(0).getString("lv"));
        assertNotNull(warning());
        // Splitting on scam_msg and subtracting one counts its occurrences: one event for each
        // warned message.
        assertEquals(2, Prefs.events(app).toString().split("scam_msg").length - 1);
    }

    @Test public void benignOwnSummaryOtherAppsAndSwitchedOffAreLeftAlone() throws Exception {
        String scam = "Claim your reward at http://fake-bank.example/win";
        // None of these four is logged: a harmless text, the app's own package, a group summary,
        // and an app outside those scanned.
        post("com.whatsapp", "See you at lunch tomorrow at noon", false);
        post(app.getPackageName(), scam, false);
        post("com.whatsapp", scam, true);
        post("com.example.game", scam, false);
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once switched off through the page, the next scam message is not logged either.
        page.bridge.guardSet("msgs_on", false);
        assertFalse(new JSONObject(page.bridge.guard()).getJSONObject("msgs").getBoolean("on"));
        post("com.whatsapp", scam, false);
        assertEquals(0, Guard.logOf(app, "msg_log").length());
        page.bridge.guardSet("msgs_on", true);
        // Switched back on, one message is logged, and clearLog then empties the log.
        post("com.whatsapp", scam + " today", false);
        assertEquals(1, Guard.logOf(app, "msg_log").length());
        page.bridge.clearLog("msg_log");
        assertEquals(0, Guard.logOf(app, "msg_log").length());
    }

    @Test public void leakTabMarksTheNewestAlertSeenAndSkipsBrokenEntries() throws Exception {
        // The alert list mixes a plain string with two alerts, ids 9 and 3.
        JSONObject st = new JSONObject("{guard: {leak: {alerts: [{id: 9, masked: 'a***@mail.example', breach: 'Shop'},"
                + " 'not an alert', {id: 3, masked: 'a***@mail.example', breach: 'Forum'}]}}}");
        Prefs.setState(app, st);
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the tab returns all three entries and stores 9, the largest id, as leak_seen.
        assertEquals(3, new JSONObject(page.bridge.leak()).getJSONArray("alerts").length());
        assertEquals(9, Prefs.sp(app).getLong("leak_seen", -1));
        // Applying the same state afterwards posts no notice for alert 9.
        Guard.apply(app, st);
        assertNull("viewed alerts are not notified", note(Notify.ID_LEAK_BASE + 9));
    }

    @Test public void messageSignalsAndLinkRules() {
        // Domains that DomainList.never excludes count as ok; all others go to the blocklist
        // check.
        MsgCheck.SiteCheck site = d -> DomainList.never(d) ? "ok" : DomainList.check(app, d);
        // The bank's real domain, even under alarming words, gives no level.
        assertNull(MsgCheck.analyse("Maybank: account suspended, log in at maybank2u.com.my now", site).level);
        // The first reason names the signal: m_apk for an app download, and m_fake with the brand
        // for a lookalike domain.
        assertEquals("m_apk", MsgCheck.analyse("Install http://files.example/app.apk", site).why.get(0));
        assertEquals("m_fake:Maybank", MsgCheck.analyse("Verify at maybank-login.example.com", site).why.get(0));
        // A one-time code notice with a do-not-share warning is left alone.
        assertNull(MsgCheck.analyse("Your TAC is 123456. Do not share it. Maybank will never ask. Click", site).level);
        // A link shortener with a parcel story is suspicious, while the same story with a file
        // name and no link is not.
        assertEquals("suspicious", MsgCheck.analyse("Parcel held, click bit.ly/x9", site).level);
        assertNull(MsgCheck.analyse("Parcel held, see photo.jpg", site).level);
        // Malay prize and urgency wording alone is enough to be suspicious.
        assertEquals("suspicious", MsgCheck.analyse("Tahniah anda menang hadiah! Sahkan segera", site).level);
    }
}

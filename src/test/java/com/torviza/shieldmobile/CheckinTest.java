/*
 * Runs check-ins against the portal and checks both directions: what the phone sends up and clears
 * afterwards, and how each instruction in the answer is applied. Most tests call Checkin.run
 * directly, which returns null on success and a reason on failure; one drives the scheduled job
 * through runJob. portalState rewrites what the portal answers between runs, so a test's second
 * run can check what is shown only once. The weekly report test changes the JVM's default time
 * zone and restores it in finally.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Check-in, with the leak alerts and the weekly report it brings. */
public class CheckinTest extends AppTest {

    @Test public void checkinJobRegistersReportsAndForgetsWhatWasSent() throws Exception {
        // The same domain blocked twice counts 2 under today's key in what the device uploads.
        Prefs.addBlocked(app, "scam-shop.example", "list");
        Prefs.addBlocked(app, "scam-shop.example", "list");
        Prefs.addEvent(app, "scam_blocked", "scam-shop.example", "known scam / malware site");
        // 7101 is the check-in job's id, the same one whose interval is read in a later test.
        runJob(Robolectric.setupService(CheckinJob.class), 7101);
        JSONObject d = device();
        assertEquals(2, d.getJSONObject("blocked").getInt(Prefs.today()));
        assertEquals("scam-shop.example", d.getJSONArray("events").getJSONObject(0).getString("title"));
        assertTrue(d.has("grade") && d.has("av") && d.has("guard") && d.has("risky_apps"));
        // After a successful upload the unsent counts and events are cleared, and the installed
        // list holds the portal's three domains.
        assertEquals(0, Prefs.takeUnsent(app).length());
        assertEquals(0, Prefs.events(app).length());
        assertEquals(3, Prefs.listDomains(app));
    }

    @Test public void revokedTokenRegistersAgainOnce() {
        assertNull(Checkin.run(app));
        String first = Prefs.token(app);
        // Revoking the token makes the next check-in register again with a new token, and the
        // portal still knows only one device.
        portal.revoke(first);
        assertNull(Checkin.run(app));
        assertNotEquals(first, Prefs.token(app));
        assertEquals(1, portal.devices.size());
    }

    @Test public void failedCheckinKeepsUnsentDataAndSaysWhy() {
        Prefs.addBlocked(app, "scam-shop.example", "list");
        Prefs.addEvent(app, "crash", "boom", "");
        // With the portal closed, the check-in fails, returns a reason, and keeps today's count
        // and the event for the next try.
        portal.close();
        assertNotNull(Checkin.run(app));
        assertEquals(1, Prefs.takeUnsent(app).optInt(Prefs.today()));
        assertEquals(1, Prefs.events(app).length());
    }

    @Test public void everyInstructionOfTheAnswerIsApplied() throws Exception {
        // With language ms, the portal's message is shown in its ms text; protection wanted on is
        // then switched off by disabled: true, which also starts the VPN service's stop action.
        Prefs.setLang(app, "ms");
        Prefs.setWantOn(app, true);
        // The keys are unquoted JSON, which org.json accepts, and each replaces the same key in
        // the portal's state.json.
        portalState("{features: {block_notify: false}, allow: ['Bank.example'],"
                + " trial: {active: true, days_left: 2, until: 1900000000},"
                + " family: {role: 'parent', alerts: [{id: 5, child: 'Ali', kind: 'bypass', title: 'Tried'}]},"
                + " guard: {leak: {alerts: [{id: 3, masked: 'a***@mail.example', breach: 'Shop'}]}},"
                + " checkin_minutes: 60, message: {id: 7, en: 'Hello', ms: 'Helo'},"
                + " update: {version: '2.1.0', required: true}, disabled: true}");
        assertNull(Checkin.run(app));

        assertFalse(Features.on(app, "block_notify"));
        // Allowed domains are stored in lower case.
        assertTrue(Features.allowed(app).contains("bank.example"));
        assertNotNull(note(Notify.ID_TRIAL));
        assertNull("first run is silent", note(Notify.ID_FAMILY_BASE + 5));
        assertNull("first run is silent", note(Notify.ID_LEAK_BASE + 3));
        // The number and name counts come from the portal's own state, not from the keys given
        // above.
        assertEquals(2, Guard.numbers(app).size());
        assertEquals(3, Guard.names(app).size());
        assertTrue(Prefs.sp(app).getLong("gamb_version", 0) > 0);
        assertNotNull(DomainList.check(app, "scam-shop.example"));
        // checkin_minutes 60 becomes a job interval of 60 × 60,000 = 3,600,000 ms.
        assertEquals(60 * 60_000L, app.getSystemService(JobScheduler.class).getPendingJob(7101).getIntervalMillis());
        assertEquals("Helo", note(Notify.ID_MESSAGE).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(Prefs.wantOn(app));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ShieldVpn.ACTION_STOP, stop.getAction());
        assertNotNull(note(Notify.ID_UPDATE));

        app.getSystemService(NotificationManager.class).cancelAll();
        // Second run: alert ids 6 and 4 are new and get notified, while id 5 was already seen on
        // the first run and is not shown again.
        portalState("{family: {role: 'parent', alerts: [{id: 6, child: 'Ali', kind: 'bypass', title: 'Again'},"
                + " {id: 5, child: 'Ali', kind: 'bypass', title: 'Tried'}]},"
                + " guard: {leak: {alerts: [{id: 4, masked: 'a***@mail.example', breach: 'Forum'}]}}}");
        assertNull(Checkin.run(app));
        assertNotNull(note(Notify.ID_FAMILY_BASE + 6));
        assertNull(note(Notify.ID_FAMILY_BASE + 5));
        assertNotNull(note(Notify.ID_LEAK_BASE + 4));
        assertNull("a message is shown once", note(Notify.ID_MESSAGE));
        assertNull("an update notice is shown once", note(Notify.ID_UPDATE));
    }

    @Test public void damagedBlocklistKeepsTheInstalledOne() throws Exception {
        assertNull(Checkin.run(app));
        int v = Prefs.listVersion(app);
        // A sha256 of '00' cannot match the list, so the version stays and the list already
        // installed keeps answering.
        Checkin.apply(app, new JSONObject("{list: {version: " + (v + 1) + ", sha256: '00'}}"));
        assertEquals(v, Prefs.listVersion(app));
        assertNotNull(DomainList.check(app, "fake-bank.example"));
    }

    @Test public void weeklyReportIsShownOnceAWeekInTheDay() {
        TimeZone was = TimeZone.getDefault();
        try {
            // Picks a zone whose local hour is 12: at 03 UTC, for example, the offset is +09,
            // which gives noon; h from 0 to 23 gives offsets from +12 to -11.
            int h = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - h)));
            // Installed eight days ago, so a full week has passed and a report is due.
            Prefs.sp(app).edit().putLong("installed_t", System.currentTimeMillis() - 8 * 86_400_000L).apply();
            Prefs.addBlocked(app, "scam-shop.example", "list");
            WeeklyReport.addCheck(app);
            assertNull(Checkin.run(app));
            String text = note(Notify.ID_WEEKLY).extras.getString(Notification.EXTRA_TEXT);
            // The report text carries the one blocked domain recorded above.
            assertTrue(text, text.contains("1"));
            app.getSystemService(NotificationManager.class).cancelAll();
            // A second check-in in the same week shows no report.
            assertNull(Checkin.run(app));
            assertNull(note(Notify.ID_WEEKLY));
        } finally {
            // The default zone is shared by the whole JVM, so it is put back even when an
            // assertion fails.
            TimeZone.setDefault(was);
        }
    }
}

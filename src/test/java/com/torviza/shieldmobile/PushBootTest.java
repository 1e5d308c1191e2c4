/*
 * Exercises push setup through Checkin, the PushService callbacks and the boot receiver. Results
 * are read from the shared preferences in Prefs, the JobScheduler and the portal's device record.
 * Push settings arrive in the checkin state: the first run only gets a token and subscribes, and a
 * later run sends the token. boot() broadcasts BOOT_COMPLETED to the app's own package and idles
 * the main looper, so the receiver has run before the started service is read.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

/** Push, and what a reboot brings back. */
public class PushBootTest extends AppTest {
    private JobScheduler jobs() { return app.getSystemService(JobScheduler.class); }

    @Test public void pushConfigFromCheckinSendsTheTokenOnce() throws Exception {
        portalState("{push: {apps: {'com.torviza.shieldmobile': '1:42:android:shield'}, api_key: 'key',"
                + " project_id: 'shield', sender_id: '42', topic: 'all'}}");
        // The first run stores a token, subscribes to topic all and leaves job 7102 pending, but
        // push_sent stays false, so nothing is sent yet.
        assertNull(Checkin.run(app));
        String token = Prefs.sp(app).getString("push_token", "");
        assertTrue(token.startsWith("stand-in:"));
        assertFalse(Prefs.sp(app).getBoolean("push_sent", true));
        assertNotNull(jobs().getPendingJob(7102));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("all"));

        // The second run puts the token on the device record and sets push_sent. Once it is sent,
        // removing it on the portal does not make a third run send it again.
        assertNull(Checkin.run(app));
        assertEquals(token, device().getString("push_token"));
        assertTrue(Prefs.sp(app).getBoolean("push_sent", false));
        device().remove("push_token");
        assertNull(Checkin.run(app));
        assertFalse(device().has("push_token"));
    }

    @Test public void syncMessageAndNewTokenScheduleACheckin() {
        PushService s = Robolectric.setupService(PushService.class);
        // A message whose t is not sync schedules nothing. A sync with spread 600 schedules job
        // 7102 with a delay below 600 seconds.
        s.onMessageReceived(new RemoteMessage(Map.of("t", "other")));
        assertNull(jobs().getPendingJob(7102));
        s.onMessageReceived(new RemoteMessage(Map.of("t", "sync", "spread", "600")));
        JobInfo soon = jobs().getPendingJob(7102);
        assertTrue(soon.getMinLatencyMillis() < 600_000);
        jobs().cancelAll();
        // A new token is stored at once and also schedules job 7102.
        s.onNewToken("fresh-token");
        assertEquals("fresh-token", Prefs.sp(app).getString("push_token", null));
        assertNotNull(jobs().getPendingJob(7102));
    }

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test public void rebootSchedulesJobsAndRestartsProtectionOnlyWhenAllowed() throws Exception {
        // Every boot schedules jobs 7101 and 7103, even when protection is not wanted. The service
        // starts only when wantOn is set, VPN consent holds (prepare returns null) and the state
        // is not disabled.
        assertNull("not wanted", boot());
        assertNotNull(jobs().getPendingJob(7101));
        assertNotNull(jobs().getPendingJob(7103));
        Prefs.setWantOn(app, true);
        assertNull("no VPN consent", boot());
        ShadowVpnService.setPrepareResult(null);
        Prefs.setState(app, new JSONObject().put("disabled", true));
        assertNull("disabled remotely", boot());
        Prefs.setState(app, new JSONObject());
        assertEquals(ShieldVpn.ACTION_START, boot().getAction());
    }
}

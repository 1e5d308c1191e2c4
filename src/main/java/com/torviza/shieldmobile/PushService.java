package com.torviza.shieldmobile;

import java.util.Map;
import java.util.Random;

/** FCM entry point: the silent "sync" signal. data.spread (seconds, at most
 *  six hours) delays the check-in by a random amount within that window. */
public class PushService extends com.google.firebase.messaging.FirebaseMessagingService {
    @Override public void onMessageReceived(com.google.firebase.messaging.RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        if (!"sync".equals(d.get("t"))) return;
        int max = 0;
        // Clamped to 0..21600 seconds. A missing or non-numeric spread gives 0, which means
        // immediate.
        try { max = Math.max(0, Math.min(6 * 3600, Integer.parseInt(
                d.get("spread") == null ? "0" : d.get("spread")))); }
        catch (NumberFormatException ignored) {}
        // nextInt(max) yields a delay in [0, max).
        CheckinJob.runSoon(this, max > 0 ? new Random().nextInt(max) : 0);
    }

    @Override public void onNewToken(String token) { Push.setToken(this, token); }
}

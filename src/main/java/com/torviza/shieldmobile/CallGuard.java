package com.torviza.shieldmobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import org.json.JSONObject;

/**
 * Call screening. Incoming calls judged "blocked", or "scam" when call blocking
 * is on, are rejected; other flagged calls are let through with a warning.
 * Every flagged call is logged.
 */
public class CallGuard extends CallScreeningService {

    /**
     * Every path must call respondToCall, including the catch. The builder b with nothing set lets
     * the call through normally.
     */
    @Override public void onScreenCall(Call.Details details) {
        CallResponse.Builder b = new CallResponse.Builder();
        try {
            // Outgoing calls, and every call while call guarding is off, are allowed untouched.
            if (details.getCallDirection() != Call.Details.DIRECTION_INCOMING
                    || !Guard.callsOn(this)) {
                respondToCall(details, b.build());
                return;
            }
            Uri h = details.getHandle();
            String raw = h == null ? "" : h.getSchemeSpecificPart();
            String verdict = Guard.judgeCall(this, raw);
            String n = Guard.norm(raw);
            // known stays null for an empty number, so no lookup is made without one.
            String[] known = n.isEmpty() ? null : Guard.nameOf(this, n);

            // A verified known number gets no "overseas" warning.
            if ("overseas".equals(verdict) && known != null && "1".equals(known[2]))
                verdict = null;

            if (verdict == null) {
                // The call is answered before recording and notifying, so those steps never hold
                // up the platform's decision.
                respondToCall(details, b.build());
                if (!n.isEmpty()) {
                    if (known != null) {
                        // Known number: show who is calling and record it.
                        Notify.callerName(this, n, known[0], known[1], "1".equals(known[2]),
                                "mine".equals(known[3]));
                        Guard.seen(this, new JSONObject()
                                .put("n", n).put("k", "named")
                                .put("c", known[0]).put("nm", known[1])
                                .put("v", "1".equals(known[2])));
                    } else {
                        // Unknown caller: record it.
                        Guard.seen(this, new JSONObject()
                                .put("n", n).put("k", "unknown"));
                        // For +60 numbers, ask about the caller 3 min later if Guard allows it.
                        if (n.startsWith("+60") && Guard.shouldAsk(this, n)) askLater(this, n);
                    }
                }
                return;
            }

            boolean block = "blocked".equals(verdict)
                    || ("scam".equals(verdict) && Guard.callsBlock(this));
            if (block) {
                // The call is rejected without a notification but, with setSkipCallLog(false),
                // still listed in the call log.
                respondToCall(details, new CallResponse.Builder()
                        .setDisallowCall(true).setRejectCall(true)
                        .setSkipNotification(true).setSkipCallLog(false).build());
            } else {
                respondToCall(details, b.build());
            }

            Guard.log(this, "call_log", new JSONObject()
                    .put("n", n).put("k", verdict).put("b", block));
            // A "blocked" verdict gets no notification. Every other flagged call does, whether
            // blocked or only warned.
            if (!"blocked".equals(verdict)) {
                Notify.scamCall(this, n, verdict, block);
            }
            if ("scam".equals(verdict)) {
                Prefs.addEvent(this, "scam_call",
                        block ? "Scam call blocked" : "Scam call warned", "");
            }
        } catch (Exception e) {
            // Never leave a ringing call: fail open.
            try { respondToCall(details, b.build()); }
            catch (Exception ignored) { /* platform call failed; can't do more */ }
        }
    }

    /** Alarm 3 min from now that asks the user about an unknown caller. */
    static void askLater(Context c, String n) {
        try {
            // Fixed request code 7100 with FLAG_UPDATE_CURRENT means a later unknown caller
            // updates the same PendingIntent, and set() replaces its alarm, so only the latest
            // number is asked about.
            PendingIntent pi = PendingIntent.getBroadcast(c, 7100,
                new Intent(c, CallAction.class)
                    .putExtra(CallAction.EXTRA_WHAT, "ask")
                    .putExtra(CallAction.EXTRA_NUMBER, n),
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT);
            // 180_000 ms is 3 minutes. ELAPSED_REALTIME does not wake the device, so the alarm may
            // fire later if it is asleep.
            c.getSystemService(AlarmManager.class)
                .set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 180_000L, pi);
        } catch (Exception ignored) { /* alarms unavailable; skip */ }
    }
}

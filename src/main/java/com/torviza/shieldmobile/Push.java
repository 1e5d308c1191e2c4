package com.torviza.shieldmobile;

import android.content.Context;

import org.json.JSONObject;

/**
 * Push = a faster path for "sync now". The token is handed to the portal
 * with the next check-in.
 */
final class Push {
    private static boolean started;

    /** Persist the provisioned config; if it is present, start. */
    static void configure(Context c, JSONObject cfg) {
        // A null config is stored as "", which start() treats as not configured.
        String s = cfg == null ? "" : cfg.toString();
        if (!s.equals(Prefs.sp(c).getString("push_cfg", ""))) {
            Prefs.sp(c).edit().putString("push_cfg", s).apply();
        }
        if (cfg != null) start(c);
    }

    static synchronized void start(Context c) {
        // started is set only after a usable config. The early returns leave it false, so a later
        // call can retry.
        if (started) return;
        Context ctx = c.getApplicationContext();
        try {
            String raw = Prefs.sp(ctx).getString("push_cfg", "");
            if (raw.isEmpty()) return;                   // nothing configured yet
            JSONObject cfg = new JSONObject(raw);
            String appId = cfg.optJSONObject("apps") == null ? ""
                    : cfg.optJSONObject("apps").optString(ctx.getPackageName());
            if (appId.isEmpty()) return;                 // no app id for this package
            // First valid config in the process: token now.
            if (com.google.firebase.FirebaseApp.getApps(ctx).isEmpty()) {
                com.google.firebase.FirebaseApp.initializeApp(ctx,
                        new com.google.firebase.FirebaseOptions.Builder()
                                .setApplicationId(appId)
                                .setApiKey(cfg.optString("api_key"))
                                .setProjectId(cfg.optString("project_id"))
                                .setGcmSenderId(cfg.optString("sender_id"))
                                .build());
            }
            started = true;
            com.google.firebase.messaging.FirebaseMessaging fcm =
                    com.google.firebase.messaging.FirebaseMessaging.getInstance();
            fcm.getToken().addOnCompleteListener(t ->
                    setToken(ctx, (t.isSuccessful() && t.getResult() != null) ? t.getResult() : ""));
            String topic = cfg.optString("topic");
            if (!topic.isEmpty()) fcm.subscribeToTopic(topic);
        } catch (Throwable ignored) {
            // An empty token schedules no check-in.
            setToken(ctx, "");          // no play services / bad config: push-less
        }
    }

    static void setToken(Context c, String token) {
        String t = token == null ? "" : token;
        // An unchanged token is a no-op. A new one resets push_sent so it is delivered again.
        if (t.equals(Prefs.sp(c).getString("push_token", null))) return;
        Prefs.sp(c).edit().putString("push_token", t).putBoolean("push_sent", false).apply();
        if (!t.isEmpty()) CheckinJob.runSoon(c, 0);     // hand it to the portal promptly
    }

    /** Ride the next check-in: add ONLY a token that has not been delivered. */
    static void addTo(Context c, JSONObject body) throws Exception {
        // The default is true, so nothing is attached while no token has been stored.
        if (Prefs.sp(c).getBoolean("push_sent", true)) return;
        String t = Prefs.sp(c).getString("push_token", null);
        if (t != null) body.put("push_token", t);
    }

    /** The check-in carrying it was accepted — stop attaching. (A token that
     *  rotates mid-flight simply gets sent again next time: push_sent only
     *  flips when the SENT token is still current.) */
    static void sent(Context c, JSONObject body) {
        // The flag flips only if the token sent is still the current one.
        if (body.has("push_token")
                && body.optString("push_token").equals(Prefs.sp(c).getString("push_token", null)))
            Prefs.sp(c).edit().putBoolean("push_sent", true).apply();
    }

    private Push() {}
}

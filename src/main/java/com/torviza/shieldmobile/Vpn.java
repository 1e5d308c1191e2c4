package com.torviza.shieldmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.os.Build;

import org.json.JSONObject;

/*
 * WireGuard VPN: local settings, the private key, join/leave calls to the
 * server, and a status snapshot for the UI.
 */
final class Vpn {
    private Vpn() {}
    static volatile boolean up = false;
    static volatile String status = "off";
    static volatile String error = "";
    static volatile long handshakeAt = 0;
    static volatile long since = 0;
    static volatile long rx = 0, tx = 0;

    static SharedPreferences sp(Context ctx) { return Prefs.sp(ctx); }
    static boolean want(Context ctx) { return sp(ctx).getBoolean("vpn_want", false); }
    static void setWant(Context ctx, boolean w) { sp(ctx).edit().putBoolean("vpn_want", w).apply(); }

    /* Pick for the next join: "" = auto, "GB"/"FR"/... = that country, or
       "#<node>" = that exact server. Sent with POST /v1/vpn/join; a new pick drops the
       cached conf, so the next start joins with it. */
    static String choice(Context ctx) { return sp(ctx).getString("vpn_choice", ""); }
    static void setChoice(Context ctx, String c) { sp(ctx).edit().putString("vpn_choice", c == null ? "" : c).remove("vpn_conf").apply(); }

    /* Kill protection + change-on-Wi-Fi: opt-ins persisted locally. */
    static boolean kill(Context ctx) { return sp(ctx).getBoolean("vpn_kill", false); }
    static boolean wifiAuto(Context ctx) { return sp(ctx).getBoolean("vpn_wifi", false); }
    /* "Auto" opt-in, persisted locally. */
    static boolean autoOn(Context ctx) { return sp(ctx).getBoolean("vpn_auto", false); }
    static void setAutoOn(Context ctx, boolean on) { sp(ctx).edit().putBoolean("vpn_auto", on).apply(); }
    static void setOpt(Context ctx, String key, boolean on) {
        if ("kill".equals(key)) sp(ctx).edit().putBoolean("vpn_kill", on).apply();
        if ("wifi".equals(key)) sp(ctx).edit().putBoolean("vpn_wifi", on).apply();
    }
    /* changeOnWifi needs Android 12+ (API 31). */
    static boolean wifiSupported() { return Build.VERSION.SDK_INT >= 31; }

    /* The cached conf from the last join. */
    static JSONObject conf(Context ctx) {
        try {
            String s = sp(ctx).getString("vpn_conf", "");
            return s.isEmpty() ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    /* Gated by state.vpn.why. Child accounts are never allowed. */
    static boolean allowed(Context ctx) {
        if (Family.isChild(ctx)) return false;
        JSONObject v = Prefs.state(ctx).optJSONObject("vpn");
        if (v == null) return true;            // no vpn entry in the state — allowed
        String why = v.optString("why");
        return !("off".equals(why) || "disabled".equals(why) || "trial_used".equals(why));
    }

    /* Lazily mint a WireGuard private key on first use. The key is sent to
       the server only as its derived pubkey on POST /v1/vpn/join. */
    private static String privKey(Context ctx) {
        String k = sp(ctx).getString("vpn_key", "");
        if (k.isEmpty()) {
            k = Wg.newKeys()[0];
            sp(ctx).edit().putString("vpn_key", k).apply();
        }
        return k;
    }

    /* Our WireGuard private key (lazily minted). */
    static String privateKey(Context ctx) { return privKey(ctx); }

    /* Join the network with the user's current choice ("" auto, "GB" a country,
       "#<node>" an exact server) and return the connection config, which is
       saved together with the join time. If the server answers "make a new key",
       the stored key is dropped and the join retried once with a fresh one. */
    static JSONObject join(Context ctx) throws Exception {
        JSONObject q = new JSONObject();
        String c = choice(ctx);
        if (c.startsWith("#")) q.put("node", Integer.parseInt(c.substring(1)));
        else if (!c.isEmpty()) q.put("country", c);
        JSONObject conf;
        try {
            conf = Api.post(ctx, "/v1/vpn/join", q.put("pubkey", Wg.publicOf(privKey(ctx))));
        } catch (Api.Fail f) {
            if (!"make a new key".equals(f.getMessage())) throw f;
            sp(ctx).edit().remove("vpn_key").apply();    // new identity, then retry
            conf = Api.post(ctx, "/v1/vpn/join", q.put("pubkey", Wg.publicOf(privKey(ctx))));
        }
        /* Stamp our own wall-clock join time. */
        conf.put("joined_t", System.currentTimeMillis());
        sp(ctx).edit().putString("vpn_conf", conf.toString()).apply();
        return conf;
    }

    /* Leave the network and drop the cached conf; errors are ignored. */
    static void leave(Context ctx) {
        sp(ctx).edit().remove("vpn_conf").apply();
        try { Api.post(ctx, "/v1/vpn/leave", new JSONObject()); } catch (Exception ignored) {}
    }

    /* TRUE if the current Wi-Fi network is open or uses WEP. Any error /
       non-Wi-Fi transport / older Android returns null ("don't know"). */
    static Boolean openWifi(android.net.NetworkCapabilities nc) {
        if (Build.VERSION.SDK_INT < 31 || nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null;
        try {
            android.net.TransportInfo info = nc.getTransportInfo();
            if (!(info instanceof android.net.wifi.WifiInfo)) return null;
            int sec = ((android.net.wifi.WifiInfo) info).getCurrentSecurityType();
            if (sec == android.net.wifi.WifiInfo.SECURITY_TYPE_UNKNOWN) return null;
            return sec == android.net.wifi.WifiInfo.SECURITY_TYPE_OPEN
                    || sec == android.net.wifi.WifiInfo.SECURITY_TYPE_WEP;
        } catch (Throwable e) { return null; }   // don't know
    }

    /* Snapshot of the VPN state and settings for the UI. */
    static JSONObject view(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            JSONObject conf = conf(ctx);
            o.put("want", want(ctx))
             .put("up", up)
             .put("status", want(ctx) || "failed".equals(status) ? status : "off")
             .put("error", error == null ? "" : error)
             .put("handshake_t", handshakeAt)
             .put("since", since)
             .put("rx", rx)
             .put("tx", tx)
             .put("choice", choice(ctx))
             .put("kill", kill(ctx))
             .put("wifi", wifiAuto(ctx))
             .put("wifi_ok", wifiSupported())
             .put("auto", autoOn(ctx))
             .put("child", Family.isChild(ctx))
             .put("protect_on", ShieldVpn.isOn(ctx))
             .put("engine", Wg.loadError == null ? "" : Wg.loadError)
             .put("country", conf == null ? "" : conf.optString("country"))
             .put("city", conf == null ? "" : conf.optString("city"))
             .put("node", conf == null ? 0 : conf.optInt("node"));
        } catch (Exception ignored) {}
        return o;
    }
}

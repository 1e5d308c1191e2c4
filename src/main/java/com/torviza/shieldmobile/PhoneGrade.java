/*
 * Builds a seven-item device-health checklist covering protection, risky apps, screen lock, patch
 * age, USB debugging, developer options and Android version. Points are summed to at most 100 and
 * mapped to a letter from A to F. The result is a JSON object holding letter, score and the items
 * array, each item carrying key, ok and an info string. If a JSONException occurs partway through,
 * scoring stops and the items collected so far are graded.
 */
package com.torviza.shieldmobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local device-health checklist → A..F grade (lower risk = higher grade). */
final class PhoneGrade {

    private PhoneGrade() {}

    static JSONObject compute(Context c) {
        JSONArray items = new JSONArray();
        int score = 0;
        try {
            boolean vpn = ShieldVpn.isOn(c);
            boolean privDns = privateDnsStrict(c);
            // Protection only counts when the VPN is on and strict private DNS is off; when
            // private DNS is strict, "private_dns" is reported as the reason for the failed item.
            boolean protect = vpn && !privDns;
            add(items, "protection", protect, privDns ? "private_dns" : null);
            score += protect ? 30 : 0;

            int high = Prefs.sp(c).getInt("high_apps", 0);
            int risky = Prefs.sp(c).getInt("risky_apps", 0);
            add(items, "apps", risky == 0, risky > 0 ? String.valueOf(risky) : null);
            // Any high-risk app scores 0, risky apps alone score 12 and a clean device scores 25,
            // but the item's ok flag depends only on the risky count.
            score += high > 0 ? 0 : (risky > 0 ? 12 : 25);

            boolean lock = false;
            try {
                KeyguardManager km = c.getSystemService(KeyguardManager.class);
                // Any failure here leaves lock false, which scores 0.
                lock = km != null && km.isDeviceSecure();
            } catch (Exception ignored) {}
            add(items, "screen_lock", lock, null);
            score += lock ? 15 : 0;

            int months = patchAgeMonths();
            add(items, "updates", months >= 0 && months <= 6, months < 0 ? null : String.valueOf(months));
            // An unknown patch age (-1) still earns 5 points but marks the item as not ok; 0–6
            // months earns 10, 7–12 months earns 5, and anything older earns 0.
            score += months < 0 ? 5 : (months <= 6 ? 10 : (months <= 12 ? 5 : 0));

            // A missing setting reads as 0, meaning off.
            boolean devOpt = Settings.Global.getInt(c.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            boolean adb = Settings.Global.getInt(c.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) == 1;
            add(items, "usb_debug", !adb, null);
            score += adb ? 0 : 10;
            add(items, "dev_options", !devOpt, null);
            score += devOpt ? 0 : 5;

            boolean modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            add(items, "android", modern, Build.VERSION.RELEASE);
            score += modern ? 5 : 0;
        } catch (JSONException ignored) {}

        score = Math.max(0, Math.min(100, score));
        // Example: VPN 30 + no risky apps 25 + lock 15 + a 4-month-old patch 10 + ADB off 10 +
        // developer options on 0 + Android 11 or later 5 gives 95, an A; the same device without a
        // lock scores 80, a B.
        String grade = score >= 90 ? "A" : score >= 75 ? "B" : score >= 60 ? "C"
                : score >= 45 ? "D" : score >= 30 ? "E" : "F";
        try {
            return new JSONObject().put("letter", grade).put("score", score).put("items", items);
        } catch (JSONException e) { return new JSONObject(); }
    }

    private static void add(JSONArray items, String key, boolean ok, String info)
            throws JSONException {
        items.put(new JSONObject().put("key", key).put("ok", ok).put("info", info == null ? "" : info));
    }

    /** Months (of 30 days) since the OS security patch; -1 if unknown. */
    static int patchAgeMonths() {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date d = f.parse(Build.VERSION.SECURITY_PATCH);
            if (d == null) return -1;
            long ms = System.currentTimeMillis() - d.getTime();
            // Uses integer division by 30-day months, so a patch 95 days old counts as 3 months.
            return (int) (ms / (30L * 24 * 3600 * 1000));
        } catch (Exception e) { return -1; }
    }

    static boolean privateDnsStrict(Context c) {
        try {
            String mode = Settings.Global.getString(c.getContentResolver(), "private_dns_mode");
            // Only the "hostname" mode counts as strict; "opportunistic", "off" or a missing value
            // all return false.
            return "hostname".equals(mode);     // strict = user-specified host
        } catch (Exception e) { return false; }
    }
}

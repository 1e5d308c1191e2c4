/*
 * Decides when to show a weekly summary and builds it. maybeShow checks the feature flag, the
 * install stamp and the time of the last report, then calls build, saves the result under
 * week_report and sends the notification. addCheck writes and checksSince counts the shared
 * checks_t timestamp list, and current reads the saved report back.
 */
package com.torviza.shieldmobile;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Weekly security report, assembled on the phone from the last seven daily
 * block counters, the recorded checks, the risky-app count and the phone grade,
 * and shown as a notification at most once a week, between 9:00 and 21:00.
 */
final class WeeklyReport {
    private static final long WEEK = 7L * 24 * 3600 * 1000;

    static void maybeShow(Context ctx) {
        if (!Features.on(ctx, "weekly_report")) return;
        long now = System.currentTimeMillis();
        long installed = Prefs.sp(ctx).getLong("installed_t", 0);
        // The first call only records the install time, so the first report can come no sooner
        // than a week after it.
        if (installed == 0) { Prefs.sp(ctx).edit().putLong("installed_t", now).apply(); return; }
        // Until a report has been shown, week_t falls back to installed_t: installed on day 0, a
        // call on day 6 returns here and one on day 7 goes on.
        if (now - Prefs.sp(ctx).getLong("week_t", installed) < WEEK) return;
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        if (hour < 9 || hour >= 21) return;
        JSONObject r = build(ctx);
        // week_t is set only after the hour check passes, so a call at night leaves it unchanged
        // and a later daytime call still shows the report.
        Prefs.sp(ctx).edit().putLong("week_t", now).putString("week_report", r.toString()).apply();
        Notify.weekly(ctx, r.optInt("blocked"), r.optInt("checks"), r.optInt("risky"), r.optString("grade"));
    }

    static JSONObject build(Context ctx) {
        JSONObject r = new JSONObject();
        try {
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            int blocked = 0;
            // Adds today and the six days before it, each looked up by its local yyyy-MM-dd date
            // string.
            for (int i = 0; i < 7; i++)
                blocked += Prefs.blockedOn(ctx, fmt.format(new java.util.Date(System.currentTimeMillis() - i * 86400000L)));
            r.put("blocked", blocked)
             .put("checks", checksSince(ctx, System.currentTimeMillis() - WEEK))
             .put("risky", Prefs.sp(ctx).getInt("risky_apps", 0))
             .put("grade", PhoneGrade.compute(ctx).optString("letter"))
             .put("t", System.currentTimeMillis() / 1000);
        } catch (Exception ignored) {}
        return r;
    }

    /* Records one check; timestamps older than 31 days are dropped. */
    static synchronized void addCheck(Context ctx) {
        try {
            JSONArray a = new JSONArray(Prefs.sp(ctx).getString("checks_t", "[]"));
            JSONArray keep = new JSONArray();
            long cutoff = System.currentTimeMillis() - 31 * 86400000L;
            // Pruning keeps 31 days of timestamps, which covers the seven-day window checksSince
            // is asked about.
            for (int i = 0; i < a.length(); i++) if (a.optLong(i) > cutoff) keep.put(a.optLong(i));
            keep.put(System.currentTimeMillis());
            Prefs.sp(ctx).edit().putString("checks_t", keep.toString()).apply();
        } catch (Exception ignored) {}
    }

    static int checksSince(Context ctx, long since) {
        int n = 0;
        try {
            JSONArray a = new JSONArray(Prefs.sp(ctx).getString("checks_t", "[]"));
            for (int i = 0; i < a.length(); i++) if (a.optLong(i) > since) n++;
        } catch (Exception ignored) {}
        return n;
    }

    /* The last report, only while it is less than three days old. */
    static JSONObject current(Context ctx) {
        try {
            JSONObject r = new JSONObject(Prefs.sp(ctx).getString("week_report", "{}"));
            // t is stored in seconds, so it is multiplied by 1000 to compare with milliseconds; a
            // missing t reads as 0 and gives null.
            return r.optLong("t") * 1000 > System.currentTimeMillis() - 3L * 86400000L ? r : null;
        } catch (Exception e) { return null; }
    }
}

/*
 * Keeps device-side state in one private SharedPreferences file: an install id, the account token,
 * service switches, language, the last portal state as a JSON string, block-list metadata, per-day
 * blocked counts with an unsent delta, a capped recent-host list, a capped event queue and
 * one-shot flags. Compound values are JSON strings that are parsed, changed and written back, and
 * the synchronized static methods keep those cycles from interleaving within the process.
 * Reporting uses snapshot and subtract pairs: takeUnsent with markSent, and events with
 * dropEvents, remove only what was sent so that entries added meanwhile survive. Writes use apply,
 * which updates the in-memory values at once and persists them asynchronously.
 */
package com.torviza.shieldmobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Device-side state, kept in shared preferences. */
final class Prefs {
    /**
     * Name of the single preferences file that holds every key in this class.
     */
    private static final String NAME = "hsm";

    /**
     * Going through the application context gives the same preferences whichever activity or
     * service is passed in.
     */
    static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ── identity ────────────────────────────────────────────────
    /** A random id minted on first use — never the Android id. */
    static String installId(Context c) {
        SharedPreferences p = sp(c);
        String id = p.getString("install_id", null);
        // Only the first call mints and stores an id; later calls return the stored one unchanged.
        if (id == null) {
            // A random UUID plus the hex of nanoTime, for example "…-1a2b3c", with no hardware
            // identifier involved.
            id = UUID.randomUUID().toString() + "-" + Long.toHexString(System.nanoTime());
            p.edit().putString("install_id", id).apply();
        }
        return id;
    }

    // ── account & service ───────────────────────────────────────
    static String token(Context c) { return sp(c).getString("token", null); }
    static void setToken(Context c, String t) { sp(c).edit().putString("token", t).apply(); }

    /**
     * Defaults to false when never set.
     */
    static boolean wantOn(Context c) { return sp(c).getBoolean("want_on", false); }
    static void setWantOn(Context c, boolean v) { sp(c).edit().putBoolean("want_on", v).apply(); }

    /**
     * Returns 0 when no pause has been stored.
     */
    static long pausedUntil(Context c) { return sp(c).getLong("paused_until", 0); }
    static void setPausedUntil(Context c, long unix) {
        sp(c).edit().putLong("paused_until", unix).apply();
    }

    /** The saved language, else one derived from the system locale. */
    static String lang(Context c) {
        String saved = sp(c).getString("lang", null);
        if (saved != null) return saved;
        String d = Locale.getDefault().getLanguage();
        // Maps any zh* language to "zh", ms* or in* to "ms" and everything else to "en", so a
        // system language of "in" gives "ms".
        return d.startsWith("zh") ? "zh" : d.startsWith("ms") || d.startsWith("in") ? "ms" : "en";
    }
    static void setLang(Context c, String l) { sp(c).edit().putString("lang", l).apply(); }

    // ── last portal state ──
    static JSONObject state(Context c) {
        // Missing or malformed state gives an empty object, so callers can rely on opt getters.
        try { return new JSONObject(sp(c).getString("state", "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }
    static void setState(Context c, JSONObject s) {
        // Also stamps state_t with the save time in milliseconds, read back by stateTime.
        sp(c).edit().putString("state", s.toString()).putLong("state_t", System.currentTimeMillis()).apply();
    }
    static long stateTime(Context c) { return sp(c).getLong("state_t", 0); }

    static int listVersion(Context c) { return sp(c).getInt("list_version", 0); }
    static int listDomains(Context c) { return sp(c).getInt("list_domains", 0); }
    /**
     * Stores version and domain count together with list_t, the save time in milliseconds.
     */
    static void setList(Context c, int version, int domains) {
        sp(c).edit().putInt("list_version", version).putInt("list_domains", domains)
             .putLong("list_t", System.currentTimeMillis()).apply();
    }
    static long listTime(Context c) { return sp(c).getLong("list_t", 0); }

    // ── blocked-host counters (this device only) ────────────────
    // Counters are optimistic: whatever was rolled up into a report is subtracted
    // back out when it is accepted, so a concurrent increment is never lost.
    static String today() {
        // Local-time date keys in yyyy-MM-dd, which sort by date as plain strings; a fresh
        // formatter per call avoids sharing a SimpleDateFormat between threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Upper bound on entries in the recent list.
     */
    private static final int MAX_RECENT = 30;
    /** A host that was BLOCKED: counts toward the totals AND the recent list. */
    static synchronized void addBlocked(Context c, String host, String verdict) {
        SharedPreferences p = sp(c);
        try {
            String day = today();
            JSONObject days = new JSONObject(p.getString("days", "{}"));
            days.put(day, days.optInt(day) + 1);
            // Keep ~2 months locally.
            if (days.length() > 62) {
                String oldest = null;
                for (Iterator<String> it = days.keys(); it.hasNext();) {
                    String k = it.next();
                    if (oldest == null || k.compareTo(oldest) < 0) oldest = k;
                }
                days.remove(oldest);
            }
            JSONObject unsent = new JSONObject(p.getString("unsent", "{}"));
            unsent.put(day, unsent.optInt(day) + 1);
            JSONArray recent = new JSONArray(p.getString("recent", "[]"));
            // Newest entry first, then older entries until the cap, so with 30 stored the oldest
            // one falls off.
            JSONArray kept = new JSONArray();
            kept.put(new JSONObject().put("d", host).put("r", verdict)
                    .put("t", System.currentTimeMillis() / 1000));
            for (int i = 0; i < recent.length() && kept.length() < MAX_RECENT; i++) kept.put(recent.get(i));
            // One editor writes all three keys so totals, unsent counts and the recent list change
            // together.
            p.edit().putString("days", days.toString())
                    .putString("unsent", unsent.toString())
                    .putString("recent", kept.toString()).apply();
        } catch (JSONException ignored) {}
    }
    /** A host that was only noted: recent list only, never the totals. */
    static synchronized void addRecent(Context c, String host, String kind) {
        // Same newest-first prepend and cap as addBlocked, without touching days or unsent.
        SharedPreferences p = sp(c);
        try {
            JSONArray recent = new JSONArray(p.getString("recent", "[]"));
            JSONArray kept = new JSONArray();
            kept.put(new JSONObject().put("d", host).put("r", kind)
                    .put("t", System.currentTimeMillis() / 1000));
            for (int i = 0; i < recent.length() && kept.length() < MAX_RECENT; i++) kept.put(recent.get(i));
            p.edit().putString("recent", kept.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * 0 for a day that has no count or when the stored JSON cannot be parsed.
     */
    static int blockedOn(Context c, String day) {
        try { return new JSONObject(sp(c).getString("days", "{}")).optInt(day); }
        catch (JSONException e) { return 0; }
    }
    static int blockedThisMonth(Context c) {
        // The first seven characters of today, such as "yyyy-MM", select the month's day keys; the
        // count covers only the days still retained.
        String month = today().substring(0, 7);
        int sum = 0;
        try {
            JSONObject days = new JSONObject(sp(c).getString("days", "{}"));
            for (Iterator<String> it = days.keys(); it.hasNext();) {
                String k = it.next();
                if (k.startsWith(month)) sum += days.optInt(k);
            }
        } catch (JSONException ignored) {}
        return sum;
    }

    /**
     * Entries come back newest first, each with d for the host, r for the verdict or kind and t in
     * Unix seconds.
     */
    static JSONArray recent(Context c) {
        try { return new JSONArray(sp(c).getString("recent", "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }

    /**
     * Only reads a snapshot; nothing is cleared until markSent receives the same object after a
     * successful report.
     */
    static synchronized JSONObject takeUnsent(Context c) {
        try { return new JSONObject(sp(c).getString("unsent", "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }
    static synchronized void markSent(Context c, JSONObject sent) {
        try {
            JSONObject cur = new JSONObject(sp(c).getString("unsent", "{}"));
            for (Iterator<String> it = sent.keys(); it.hasNext();) {
                String k = it.next();
                // Subtracts what was sent from what is stored now: 5 stored and 3 sent leave 2,
                // while 0 or less removes the day, so increments made after the snapshot are kept.
                int left = cur.optInt(k) - sent.optInt(k);
                if (left > 0) cur.put(k, left); else cur.remove(k);
            }
            sp(c).edit().putString("unsent", cur.toString()).apply();
        } catch (JSONException ignored) {}
    }

    // ── app-originated events ──
    private static final int MAX_EVENTS = 60;
    static synchronized void addEvent(Context c, String kind, String title, String detail) {
        try {
            JSONArray arr = new JSONArray(sp(c).getString("events", "[]"));
            // Once 60 events are queued, new ones are dropped and the queued ones are kept.
            if (arr.length() >= MAX_EVENTS) return;     // bounded even offline
            arr.put(new JSONObject().put("kind", kind).put("title", title)
                    .put("detail", detail == null ? "" : detail)
                    .put("t", System.currentTimeMillis() / 1000));
            sp(c).edit().putString("events", arr.toString()).apply();
        } catch (JSONException ignored) {}
    }
    /**
     * The queue in append order, oldest first, as stored.
     */
    static synchronized JSONArray events(Context c) {
        try { return new JSONArray(sp(c).getString("events", "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }
    /** Drops exactly the first n events; later appends survive. */
    static synchronized void dropEvents(Context c, int n) {
        try {
            // Keeps entries from index n on: with 5 events and n = 3 the last two remain; an n
            // past the end empties the queue.
            JSONArray arr = new JSONArray(sp(c).getString("events", "[]"));
            JSONArray keep = new JSONArray();
            for (int i = n; i < arr.length(); i++) keep.put(arr.get(i));
            sp(c).edit().putString("events", keep.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /** One-shot nudges. */
    static synchronized boolean firstTime(Context c, String key) {
        // Returns true only on the first call for a key; the flag is written before returning, so
        // later calls return false.
        SharedPreferences p = sp(c);
        if (p.getBoolean("seen_" + key, false)) return false;
        p.edit().putBoolean("seen_" + key, true).apply();
        return true;
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private Prefs() {}
}

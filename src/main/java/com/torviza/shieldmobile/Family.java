package com.torviza.shieldmobile;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Family parental control.
//
// The child device keeps the family rules in its state: a list of domains to block
// per app, schedules, and filters. The VPN core asks this class for a verdict per query.
final class Family {
    /**
     * Static holder only; all state lives in the two volatile fields below.
     */
    private Family() {}

    /**
     * Stays null until the first load(). A non-null map, even an empty one, marks the rules as
     * loaded, so fam() does not reload on every query.
     */
    private static volatile Map<String, String[]> appOf; // domain -> {appKey, title, when}
    private static volatile JSONObject fam;

    // Verdict words returned by check().
    static final String V_BYPASS = "bypass", V_APP = "app",
        V_BEDTIME = "bedtime", V_PAUSE = "pause", V_ADULT = "adult", V_GAMBLING = "gambling";
    // Public encrypted-DNS resolvers: blocked outright in family mode so no DoH server
    // answers outside our ruleset.
    private static final String[] BYPASS = {
        "use-application-dns.net", "dns.google", "dns.google.com",
        "cloudflare-dns.com", "one.one.one.one", "dns.cloudflare.com", "dns.quad9.net",
        "doh.opendns.com", "dns.adguard-dns.com", "dns.adguard.com", "dns.nextdns.io",
        "doh.cleanbrowsing.org", "dns.mullvad.net", "dns.controld.com", "doh.dns.sb",
        "dns.alidns.com", "doh.pub",
    };

    // Essentials needed to message and call. Never blocked even in pause or bedtime-all.
    private static final String[] ESSENTIAL = {
        "whatsapp.com", "whatsapp.net", "wa.me",
        "gstatic.com", "googleapis.com", "android.com",
        "mtalk.google.com", "clients1.google.com", "clients3.google.com", "clients4.google.com",
        "connectivitycheck.android.com", "vendor.example",
        "pool.ntp.org",
    };

    // Hosts swapped to their SafeSearch / restricted-mode counterparts.
    private static final String[][] SAFE = {
        {"www.google.com", "forcesafesearch.google.com"},
        {"google.com", "forcesafesearch.google.com"},
        {"www.google.com.my", "forcesafesearch.google.com"},
        {"google.com.my", "forcesafesearch.google.com"},
        {"www.google.com.sg", "forcesafesearch.google.com"},
        {"www.youtube.com", "restrictmoderate.youtube.com"},
        {"youtube.com", "restrictmoderate.youtube.com"},
        {"m.youtube.com", "restrictmoderate.youtube.com"},
        {"youtubei.googleapis.com", "restrictmoderate.youtube.com"},
        {"youtube.googleapis.com", "restrictmoderate.youtube.com"},
        {"www.youtube-nocookie.com", "restrictmoderate.youtube.com"},
        {"www.bing.com", "strict.bing.com"},
        {"bing.com", "strict.bing.com"},
        {"duckduckgo.com", "safe.duckduckgo.com"},
        {"www.duckduckgo.com", "safe.duckduckgo.com"},
        {"start.duckduckgo.com", "safe.duckduckgo.com"},
    };

    /** Family-filtering public resolvers used for adult blocking; the "shield.family_dns" system property replaces them. */
    static final String[] ADULT_DNS = System.getProperty("shield.family_dns", "1.1.1.3,1.0.0.3").split(",");

    // ---- state ----------------------------------------------------------------
    static synchronized void load(Context ctx) {
        // Only a device whose family role is "child" gets rules. Any other role, or none, clears
        // both fields and leaves an empty map, so check() forwards everything.
        JSONObject st = Prefs.state(ctx);
        JSONObject f = st.optJSONObject("family");
        if (f == null || !"child".equals(f.optString("role"))) {
            fam = null;
            appOf = new HashMap<>();
            return;
        }
        Map<String, String[]> m = new HashMap<>();
        JSONObject apps = f.optJSONObject("apps");
        if (apps != null) {
            Iterator<String> keys = apps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject a = apps.optJSONObject(key);
                if (a == null) continue;
                JSONArray doms = a.optJSONArray("domains");
                if (doms == null) continue;
                for (int i = 0; i < doms.length(); i++) {
                    // Domains are stored lower-cased to match the lower-cased host in check(). A
                    // domain listed under two apps keeps whichever entry is put last.
                    m.put(doms.optString(i).toLowerCase(Locale.ROOT),
                        new String[]{key, a.optString("title", key), a.optString("when", "block")});
                }
            }
        }
        // The new map is published before fam. Readers take appOf once into a local so one query
        // sees a single map.
        appOf = m;
        fam = f;
    }

    static JSONObject fam(Context ctx) {
        if (appOf == null) load(ctx);
        return fam;
    }

    static boolean isChild(Context ctx) { return fam(ctx) != null; }
    static boolean isParent(Context ctx) {
        JSONObject f = Prefs.state(ctx).optJSONObject("family");
        return (f != null) && "parent".equals(f.optString("role"));
    }

    static JSONObject rules(Context ctx) {
        JSONObject f = fam(ctx);
        if (f == null) return new JSONObject();
        JSONObject r = f.optJSONObject("rules");
        return (r == null) ? new JSONObject() : r;
    }

    /** Whether DNS-level adult filtering is wanted for this child (default on). */
    static boolean adultFilter(Context ctx) {
        return isChild(ctx) && rules(ctx).optBoolean("adult", true);
    }

    // ---- enforcement verdict ---------------------------------------------------
    /** Which schedule/rule is in force right now, as a family mode word. */
    static String now(Context ctx) { return now(rules(ctx), System.currentTimeMillis()); }

    /** Same, for the given rules and time. */
    static String now(JSONObject r, long nowMs) {
        // pause_until is in epoch seconds; a missing value gives 0, which never wins against the
        // current time.
        long pauseEnd = r.optLong("pause_until") * 1000L;
        if (pauseEnd > nowMs) return V_PAUSE;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMs);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Calendar counts Sunday=1 to Saturday=7. Sunday gives (1+5)%7+1 = 7 and Monday gives
        // (2+5)%7+1 = 1, matching the ISO numbers kept in homework "days".
        int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // ISO: Mon=1..Sun=7

        // Precedence is pause, then bedtime, then homework. An empty string means no schedule is
        // in force.
        JSONObject bed = r.optJSONObject("bedtime");
        if (bed != null && bed.optBoolean("on")
                && inside(minute, hm(bed.optString("from")), hm(bed.optString("to")))) {
            return V_BEDTIME;
        }
        JSONObject hw = r.optJSONObject("homework");
        if (hw != null && hw.optBoolean("on")
                && inside(minute, hm(hw.optString("from")), hm(hw.optString("to")))) {
            JSONArray days = hw.optJSONArray("days");
            boolean today = false;
            if (days != null) {
                for (int i = 0; i < days.length(); i++) if (days.optInt(i) == day) { today = true; break; }
            }
            // Homework with no "days" array never applies, even inside its hours.
            if (today) return "homework"; // inside the window and on a listed day
        }
        return "";
    }

    /** Minutes since midnight for "HH:MM", or -1. */
    static int hm(String s) {
        try {
            // Expects the fixed "HH:MM" layout, so "07:30" gives 450. A short or non-numeric
            // string gives -1, and inside() then treats the window as off.
            int hh = Integer.parseInt(s.substring(0, 2));
            int mm = Integer.parseInt(s.substring(3, 5));
            return hh * 60 + mm;
        } catch (Exception e) { return -1; }
    }

    static boolean inside(int minute, int from, int to) {
        if (from < 0 || to < 0) return false;
        // Equal bounds mean an empty window, not a whole day.
        if (from == to) return false;
        if (from < to) return minute >= from && minute < to;
        // Example: from 21:00 (1260) to 07:00 (420) covers 23:00 (1380) and 00:30 (30) but not
        // 12:00 (720).
        return minute >= from || minute < to; // crosses midnight
    }

    /**
     * Decide what to do with a query before it is forwarded. Precedence is deliberate.
     * Returns a verdict word, or {@code null} to forward the query upstream.
     */
    static String check(Context ctx, String host) {
        if (fam(ctx) == null) return null;
        String h = host.toLowerCase(Locale.ROOT);
        // A trailing root dot is dropped so "dns.google." matches "dns.google".
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty()) return null;

        // 1. Encrypted-DNS bypass: always block, every mode, no override.
        if (under(h, BYPASS)) return V_BYPASS;

        JSONObject r = rules(ctx);
        String mode = now(r, System.currentTimeMillis());
        // Messaging and connectivity essentials are exempt from the hard stops below.
        boolean essential = under(h, ESSENTIAL);

        // 2. Hard stops whose scope is absolute. Not override-able.
        if (V_PAUSE.equals(mode) && !essential) return V_PAUSE;
        // Bedtime blocks all non-essential traffic only when "all" is set. Otherwise it only
        // switches scheduled apps on in step 3.
        JSONObject bed = r.optJSONObject("bedtime");
        if (V_BEDTIME.equals(mode) && bed != null && bed.optBoolean("all") && !essential) return V_BEDTIME;

        // 3. Per-app domains, suffix-matched. Apps set to "block" are always blocked,
        //    others only while a schedule is in force.
        Map<String, String[]> apps = appOf;
        String q = h;
        while (true) {
            String[] v = apps.get(q);
            // Any non-empty mode (pause, bedtime, homework) counts as a schedule in force. The
            // verdict carries the app key and title as "app:key:title".
            if (v != null && ("block".equals(v[2]) || !mode.isEmpty())) {
                return "app:" + v[0] + ":" + v[1];
            }
            int dot = q.indexOf('.');
            // Stops before a bare top-level label: "a.b.example.com" tries "a.b.example.com",
            // "b.example.com" and "example.com" only.
            if (dot < 0 || q.indexOf('.', dot + 1) < 0) break;
            q = q.substring(dot + 1);
        }

        // 4. Installed gambling list, suffix-matched.
        if (r.optBoolean(V_GAMBLING) && !DomainList.never(h)) {
            // Lazy first load. After an install, the in-memory list is replaced directly.
            if (!gamblingLoaded) loadGambling(ctx);
            long[] list = gambling;
            if (list.length > 0) {
                String s = h;
                while (true) {
                    // binarySearch needs the list sorted ascending, which installGambling
                    // guarantees before writing the file.
                    if (Arrays.binarySearch(list, DomainList.hash(s)) >= 0) return V_GAMBLING;
                    int dot = s.indexOf('.');
                    // A non-empty list with no match ends the check here. Step 5 returns the same
                    // null.
                    if (dot < 0 || s.indexOf('.', dot + 1) < 0) return null;
                    s = s.substring(dot + 1);
                }
            }
        }

        // 5. Adult filtering and SafeSearch are not decided here.
        return null;
    }

    private static boolean under(String h, String[] set) {
        // The leading dot keeps "notandroid.com" from matching "android.com".
        for (String s : set) if (h.equals(s) || h.endsWith("." + s)) return true;
        return false;
    }

    /** Redirect target when SafeSearch is on, else null. */
    static String safeSearch(Context ctx, String host) {
        if (!isChild(ctx) || !rules(ctx).optBoolean("safesearch", true)) return null;
        String h = host.toLowerCase(Locale.ROOT);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        // Exact host match only; subdomains of these hosts are not rewritten.
        for (String[] pair : SAFE) if (pair[0].equals(h)) return pair[1];
        return null;
    }

    // ---- PIN -------------------------------------------------------------------
    static boolean pinSet(Context ctx) {
        return isChild(ctx) && !rules(ctx).optString("pin_hash").isEmpty();
    }

    static boolean pinOk(Context ctx, String pin) {
        JSONObject r = rules(ctx);
        String hash = r.optString("pin_hash");
        // With no PIN configured, every entry is accepted.
        if (hash.isEmpty()) return true;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            String salt = r.optString("pin_salt");
            // The salt is prepended to the PIN before hashing. The stored hash must be lowercase
            // hex to compare equal.
            byte[] d = md.digest((salt + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            // Constant-time comparison.
            return java.security.MessageDigest.isEqual(
                sb.toString().getBytes(StandardCharsets.US_ASCII),
                hash.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) { return false; }
    }

    // ---- gambling list ------------------------------------------------------------
    private static final String GAM_FILE = "gambling.bin";
    private static volatile long[] gambling = new long[0];
    private static volatile boolean gamblingLoaded = false;

    /** Load the installed gambling list (sorted hashes). Empty if none is installed. */
    static void loadGambling(Context ctx) {
        File f = new File(ctx.getFilesDir(), GAM_FILE);
        long[] out = new long[0];
        if (f.exists()) {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(f), 1 << 16))) {
                // File layout is a count followed by that many longs, as written by
                // installGambling. A truncated or unreadable file falls back to an empty list.
                int n = in.readInt();
                out = new long[n];
                for (int i = 0; i < n; i++) out[i] = in.readLong();
            } catch (IOException e) { out = new long[0]; }
        }
        gambling = out;
        // Set even when no file exists, so a missing list is not retried on every query.
        gamblingLoaded = true;
    }

    /**
     * Install/update the gambling domain list from gzipped newline-delimited domains.
     * Verifies the optional sha256 and skips domains that must never be blocked.
     */
    static int installGambling(Context ctx, byte[] gzip, String expectSha256) throws IOException {
        if (expectSha256 != null && !expectSha256.isEmpty()
                && !expectSha256.equalsIgnoreCase(DomainList.sha256(gzip))) {
            throw new IOException("list damaged in download");
        }
        // Starting capacity is a rough guess from the compressed size, with at least 1024 slots.
        // It doubles when full.
        long[] tmp = new long[Math.max(1 << 10, gzip.length / 3)];
        int n = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gzip)), StandardCharsets.UTF_8),
                1 << 16)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.ROOT);
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Domains on DomainList's never list are dropped at install time and again at
                // query time in check().
                if (DomainList.never(line)) continue;
                if (n == tmp.length) tmp = Arrays.copyOf(tmp, tmp.length * 2);
                tmp[n++] = DomainList.hash(line);
            }
        }
        tmp = Arrays.copyOf(tmp, n);
        // Sorting is required by the binarySearch in check().
        Arrays.sort(tmp);
        File f = new File(ctx.getFilesDir(), GAM_FILE);
        // Writing to a temporary file and renaming it means loadGambling never reads a
        // half-written list.
        File tmpFile = new File(ctx.getFilesDir(), GAM_FILE + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmpFile), 1 << 16))) {
            out.writeInt(n);
            for (long h : tmp) out.writeLong(h);
        }
        if (!tmpFile.renameTo(f)) throw new IOException("could not save the list");
        // The in-memory list is swapped only after the file is saved, so a failed save keeps the
        // old list active.
        gambling = tmp;
        gamblingLoaded = true;
        return n;
    }
}

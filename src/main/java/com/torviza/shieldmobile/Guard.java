/*
 * Screens calls and messages using static helpers over shared preferences and two list files in
 * app storage. Published number and name lists are normalized to one "+" form, written to a temp
 * file and then renamed into place, and cached in volatile static fields that lazy loaders fill on
 * first use. judgeCall, nameOf and lookup combine these lists with the user's own marks (scam, not
 * scam, block forever, own category), which are kept in preferences. apply reads the guard part of
 * a server status, installs newer lists and raises leak notifications, and state builds the JSON
 * that drives the guard screen.
 */
package com.torviza.shieldmobile;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call + Message Guard.
 *
 * - Caller ID lookups use the on-device lists of numbers and names.
 * - Auto block/mute uses the system call screening role.
 * - Message scanning uses the notification listener.
 */
final class Guard {

    /** Categories accepted from the name list. */
    static final String[] CATS = {
            "delivery", "bank", "government", "sales", "insurance",
            "loan", "transport", "business", "scam"};

    /**
     * The same categories as CATS except "business".
     */
    static final String[] ASK_CATS = {
            "delivery", "bank", "government", "sales", "insurance",
            "loan", "transport", "scam"};

    /**
     * Caps both the history logs and the recently seen list, counting the newest entry.
     */
    private static final int MAX_LOG = 40;

    /**
     * Null until numbers() first loads calls.txt; installNumbers replaces it with the freshly
     * installed set.
     */
    private static volatile Set<String> nums;
    /**
     * Keyed by normalized number; value is category, name, and "1" or "0" for verified. Null until
     * names() first loads it.
     */
    private static volatile Map<String, String[]> names; // no. → [cat,name,verified]

    /** A single form for every phone number: +60… */
    static String norm(String raw) {
        // Null or input with no digits gives "", which every caller treats as an unusable number.
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : raw.toCharArray()) {
            // A '+' is kept only as the very first kept character, so in "6+0" the plus is
            // dropped.
            if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0))
                sb.append(c);
        }
        String s = sb.toString();
        if (s.isEmpty()) return "";
        // International "00" prefix becomes "+", e.g. "0060123456789" becomes "+60123456789".
        if (s.startsWith("00")) s = "+" + s.substring(2);
        // Numbers without "+" are taken as Malaysian: "60…" just gains "+", a leading trunk "0" is
        // swapped for "+60" ("0123456789" → "+60123456789"), and anything else gets "+60" in
        // front.
        if (!s.startsWith("+")) {
            if (s.startsWith("60")) s = "+" + s;
            else if (s.startsWith("0")) s = "+60" + s.substring(1);
            else s = "+60" + s;
        }
        // Requires 8 to 15 digits after "+" with no leading zero; "123" becomes "+60123", has only
        // 5 digits and is rejected as "".
        return s.matches("\\+[1-9]\\d{7,14}") ? s : "";
    }

    static synchronized Set<String> numbers(Context c) {
        // Once loaded, the set is reused until installNumbers swaps it, so edits to calls.txt by
        // other means are not seen.
        if (nums != null) return nums;
        Set<String> s = new HashSet<>();
        File f = new File(c.getFilesDir(), "calls.txt");
        // A missing file caches an empty set; a read error keeps the lines read so far. Lines are
        // stored as written, relying on installNumbers having already normalized them.
        if (f.exists())
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String l; while ((l = r.readLine()) != null) {
                    String t = l.trim(); if (!t.isEmpty()) s.add(t); }
            } catch (IOException ignored) {}
        nums = s;
        return s;
    }

    /** Install the published number list. */
    static int installNumbers(Context c, byte[] gz, String sha) throws IOException {
        // The checksum is only checked when the status supplies one; an empty or null sha skips
        // the check.
        if (sha != null && !sha.isEmpty() && !sha.equalsIgnoreCase(DomainList.sha256(gz)))
            throw new IOException("list damaged in download");
        Set<String> s = new HashSet<>();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gz)),
                StandardCharsets.UTF_8))) {
            String l; while ((l = r.readLine()) != null) {
                String n = norm(l.trim());
                // Unparseable lines are dropped and duplicates after normalizing are written once,
                // so the returned count is of unique numbers.
                if (!n.isEmpty() && s.add(n)) out.append(n).append('\n');
            }
        }
        // Writing to a temp file first means a failed write leaves the old calls.txt in place.
        File tmp = new File(c.getFilesDir(), "calls.txt.tmp");
        try (FileOutputStream f = new FileOutputStream(tmp)) {
            f.write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(c.getFilesDir(), "calls.txt")))
            throw new IOException("could not save the list");
        // The cache is replaced only after the rename succeeds, so memory and disk hold the same
        // list.
        nums = s;
        return s.size();
    }

    // ===== Caller name + category ==========================================
    // On-device name list, one line per number: nombor, kategori, nama,
    // pengesahan ("1" = disahkan).

    static synchronized Map<String, String[]> names(Context c) {
        if (names != null) return names;
        Map<String, String[]> m = new HashMap<>();
        File f = new File(c.getFilesDir(), "names.txt");
        if (f.exists())
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
                String l; while ((l = r.readLine()) != null) {
                    // The -1 limit keeps trailing empty fields, so "no\tcat\tname\t" still splits
                    // into four parts. Lines with fewer than four fields or an empty number are
                    // skipped; extra fields are ignored.
                    String[] p = l.split("\t", -1);
                    if (p.length >= 4 && !p[0].isEmpty())
                        m.put(p[0], new String[]{p[1], p[2], p[3]});
                }
            } catch (IOException ignored) {}
        names = m;
        return m;
    }

    /** Pasang senarai nama di peranti; nombor tak sah dan kategori asing dilangkau. */
    static int installNames(Context c, byte[] gz, String sha) throws IOException {
        // Same checksum rule as installNumbers: skipped when no sha is given.
        if (sha != null && !sha.isEmpty() && !sha.equalsIgnoreCase(DomainList.sha256(gz)))
            throw new IOException("list damaged in download");
        Map<String, String[]> m = new HashMap<>();
        StringBuilder out = new StringBuilder();
        Set<String> okCats = new HashSet<>(Arrays.asList(CATS));
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gz)),
                StandardCharsets.UTF_8))) {
            String l; while ((l = r.readLine()) != null) {
                String[] p = l.split("\t", -1);                 // no, cat, nama, pengesahan
                if (p.length < 4) continue;
                String n = norm(p[0]);
                // Both unparseable numbers and categories outside CATS cause the line to be
                // skipped.
                if (n.isEmpty() || !okCats.contains(p[1])) continue;
                // Names are cut to 60 characters before both the cache and the file get them.
                String name = p[2].length() > 60 ? p[2].substring(0, 60) : p[2];
                // The verified flag is reduced to "1" or "0". A number repeated in the list keeps
                // its last line, in memory and again on reload, since later lines overwrite
                // earlier ones.
                m.put(n, new String[]{p[1], name, "1".equals(p[3]) ? "1" : "0"});
                out.append(n).append('\t').append(p[1]).append('\t').append(name)
                        .append('\t').append("1".equals(p[3]) ? "1" : "0").append('\n');
            }
        }
        File tmp = new File(c.getFilesDir(), "names.txt.tmp");
        try (FileOutputStream f = new FileOutputStream(tmp)) {
            f.write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new File(c.getFilesDir(), "names.txt")))
            throw new IOException("could not save the list");
        names = m;
        return m.size();
    }

    /** Kategori yang pernah kau tandakan sendiri untuk nombor ini. */
    static String myCat(Context c, String num) {
        // The number is looked up as given, so callers pass it already normalized; missing entries
        // and malformed stored JSON both give null.
        try {
            return new JSONObject(Prefs.sp(c).getString("calls_mine_cat", "{}"))
                    .optString(num, null);
        } catch (JSONException e) { return null; }
    }

    /** Simpan/padam kategori sendiri untuk nombor ini. 'scam' juga maksudkan 'anggap scam'. */
    static synchronized void setMyCat(Context c, String num, String cat) {
        // Normalized first so the key matches the form used by myCat and the lookups.
        num = norm(num);
        if (num.isEmpty()) return;
        try {
            JSONObject o = new JSONObject(
                    Prefs.sp(c).getString("calls_mine_cat", "{}"));
            // A null category deletes the entry instead of storing it.
            if (cat == null) o.remove(num);
            else o.put(num, cat);
            // maks 500 rekod, padam yang paling lama
            if (o.length() > 500) o.remove(o.keys().next());
            Prefs.sp(c).edit().putString("calls_mine_cat", o.toString()).apply();
        } catch (JSONException e) {}
        // Choosing "scam" also adds the number to the own scam set and takes it off the not-scam
        // set. Any other category only removes it from the scam set, leaving the not-scam set as
        // it is; null touches neither. markNumber takes the same class lock, which Java allows to
        // be re-entered.
        if ("scam".equals(cat)) markNumber(c, num, true);
        else if (cat != null) {
            Set<String> bad = new HashSet<>(Prefs.sp(c)
                    .getStringSet("calls_mine_bad", new HashSet<>()));
            if (bad.remove(num))
                Prefs.sp(c).edit().putStringSet("calls_mine_bad", bad).apply();
        }
    }

    /** Nama + kategori untuk dipaparkan, atau null kalau tak dapat cam. */
    static String[] nameOf(Context c, String raw) {
        // Result is category, name, verified flag and source ("list" or "mine"); null when the
        // names feature or switch is off.
        String n = norm(raw);
        if (n.isEmpty() || !namesOn(c)) return null;
        String[] e = names(c).get(n);
        // A verified list entry beats everything, including the user's own category.
        if (e != null && "1".equals(e[2]))
            return new String[]{e[0], e[1], "1", "list"}; // disahkan
        // kategorimu sendiri didahulukan
        String mine = myCat(c, n);
        // Own category comes next with an empty name: an unverified "sales" entry the user marked
        // "scam" gives ["scam", "", "0", "mine"].
        if (mine != null) return new String[]{mine, "", "0", "mine"};
        if (e != null) return new String[]{e[0], e[1], e[2], "list"};
        return null;
    }

    /**
     * Needs both the user switch (default on) and the "call_names" feature.
     */
    static boolean namesOn(Context c) {
        return Prefs.sp(c).getBoolean("calls_names", true)
                && Features.on(c, "call_names");
    }

    /**
     * Shares the "call_names" feature with namesOn but has its own switch.
     */
    static boolean askOn(Context c) {
        return Prefs.sp(c).getBoolean("calls_ask", true)
                && Features.on(c, "call_names");
    }

    /** Lookup result for one number. */
    static JSONObject lookup(Context c, String raw) {
        JSONObject o = new JSONObject();
        try {
            String n = norm(raw);
            o.put("n", n);
            // An unusable number yields only "n": "" and "bad": true.
            if (n.isEmpty()) return o.put("bad", true);
            boolean mineScam = Prefs.sp(c)
                    .getStringSet("calls_mine_bad", new HashSet<>()).contains(n);
            boolean mineOk = Prefs.sp(c)
                    .getStringSet("calls_mine_ok", new HashSet<>()).contains(n);
            o.put("listed", numbers(c).contains(n))
             .put("mine_scam", mineScam)
             .put("mine_ok", mineOk)
             .put("forever", blockedForever(c).contains(n))
             .put("overseas", !n.startsWith("+60"));
            String[] e = names(c).get(n);
            if (e != null)
                o.put("cat", e[0]).put("name", e[1])
                 .put("verified", "1".equals(e[2]));
            // your own category for this number
            String mineCat = myCat(c, n);
            if (mineCat != null) o.put("mine_cat", mineCat);
        } catch (JSONException ignored) {}
        return o;
    }

    /** Whether to ask about this number (at most 3 a day, once per number). */
    static boolean shouldAsk(Context c, String num) {
        // Calling this with a true result uses up one of the day's asks, so it should only be
        // called when the question will really be shown.
        if (!askOn(c)) return false;
        String today = Prefs.today();
        // The counter restarts at zero when the stored day differs from today.
        int n = today.equals(Prefs.sp(c).getString("ask_day", "")) ?
                Prefs.sp(c).getInt("ask_n", 0) : 0;
        Set<String> shown = Prefs.sp(c)
                .getStringSet("ask_nums", new HashSet<>());
        // The number is compared as passed, without normalizing.
        if (n >= 3 || shown.contains(num)) return false;
        // A copy is edited because the set returned by getStringSet must not be changed in place.
        Set<String> ns = new HashSet<>(shown);
        // Past 300 remembered numbers the whole set is cleared, so earlier numbers can be asked
        // about again.
        if (ns.size() > 300) ns.clear();
        ns.add(num);
        Prefs.sp(c).edit().putString("ask_day", today).putInt("ask_n", n + 1)
                .putStringSet("ask_nums", ns).apply();
        return true;
    }

    /** Decide call from this number. Order: forever list → own "not scam" list →
     *  published list or own scam marks → foreign call (optional).
     *  Return: "blocked" | "scam" | "overseas" | null. */
    static String judgeCall(Context c, String raw) {
        // Unusable numbers are never judged, so the call passes untouched.
        String n = norm(raw);
        if (n.isEmpty()) return null;
        // Block forever comes first, so it holds even for numbers marked not scam.
        if (blockedForever(c).contains(n)) return "blocked";
        // Own not-scam mark overrides both the published list and own scam marks.
        if (Prefs.sp(c).getStringSet("calls_mine_ok", new HashSet<>())
                .contains(n)) return null;   // you say it is not a scammer
        if (numbers(c).contains(n)
                || Prefs.sp(c).getStringSet("calls_mine_bad", new HashSet<>())
                    .contains(n))
            return "scam";
        // Overseas tagging only applies when the number reached no earlier verdict and the setting
        // is on.
        if (!n.startsWith("+60") && overseasWarn(c)) return "overseas";
        return null;
    }

    /** Save your own judgment on one number. */
    static synchronized void markNumber(Context c, String raw, boolean scam) {
        String n = norm(raw);
        if (n.isEmpty()) return;
        // Copies are edited because preference sets must not be changed in place.
        Set<String> bad = new HashSet<>(Prefs.sp(c)
                .getStringSet("calls_mine_bad", new HashSet<>()));
        Set<String> ok = new HashSet<>(Prefs.sp(c)
                .getStringSet("calls_mine_ok", new HashSet<>()));
        // Keeps the scam and not-scam sets disjoint: marking one side always removes the number
        // from the other.
        if (scam) { bad.add(n); ok.remove(n); }
        else      { ok.add(n);  bad.remove(n); }
        Prefs.sp(c).edit().putStringSet("calls_mine_bad", bad)
                .putStringSet("calls_mine_ok", ok).apply();
    }

    // ===== Block forever ==================================================
    // Per-number choice saved on this device — this number is always rejected.

    /** List of phone numbers you chose to "block forever". */
    static Set<String> blockedForever(Context c) {
        // Returns the stored set itself; callers copy it before changing it, as blockForever does.
        return Prefs.sp(c).getStringSet("calls_forever", new HashSet<>());
    }

    /** add/remove one no from "forever" list. Block forever → count as "scam" mine. */
    static synchronized void blockForever(Context c, String raw, boolean on) {
        String n = norm(raw);
        if (n.isEmpty()) return;
        Set<String> s = new HashSet<>(blockedForever(c));
        // Turning off only removes the forever entry; the scam mark added when it was turned on
        // stays.
        if (on) s.add(n); else s.remove(n);
        Prefs.sp(c).edit().putStringSet("calls_forever", s).apply();
        if (on) markNumber(c, n, true);
    }

    // ===== Auto block / end calls (CALL_SCREENING + ANSWER_PHONE_CALLS) =

    /** ANSWER_PHONE_CALLS granted (required use endCall). Only Android 9+. */
    static boolean canEndCalls(Context c) {
        // The SDK check comes first; ANSWER_PHONE_CALLS and TelecomManager.endCall both need API
        // 28.
        return Build.VERSION.SDK_INT >= 28 && c.checkSelfPermission(
                "android.permission.ANSWER_PHONE_CALLS")
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** End the ringing call (best-effort). True if it was ended. */
    static boolean endRingingCall(Context c) {
        if (!canEndCalls(c)) return false;
        try {
            TelecomManager tm = c.getSystemService(TelecomManager.class);
            // Any exception, including a security failure, is reported as not ended.
            return tm != null && tm.endCall();
        } catch (Exception e) { return false; }
    }

    /** Call screening role needs Android 10 (API 29)+. */
    static boolean callsSupported() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /** Whether this app holds the call screening role. */
    static boolean callsRole(Context c) {
        if (!callsSupported()) return false;
        try {
            RoleManager rm = c.getSystemService(RoleManager.class);
            // RoleManager exists only from API 29, which callsSupported checks first.
            return rm != null && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        } catch (Exception e) { return false; }
    }

    /** User switch for the call guard (default on). */
    static boolean callsWanted(Context c) {
        return Prefs.sp(c).getBoolean("calls_on", true);
    }

    /** Call guard on: role + want + feature. */
    static boolean callsOn(Context c) {
        // All three must hold: role granted, user switch on, and the "call_guard" feature on.
        return callsRole(c) && callsWanted(c)
                && Features.on(c, "call_guard");
    }

    /** Auto hang up incoming scam number (default off). */
    static boolean callsBlock(Context c) {
        // Off by default, so scam calls are only tagged unless the user opts in.
        return Prefs.sp(c).getBoolean("calls_block", false);
    }

    /** Tag incoming foreign number (default on). */
    static boolean overseasWarn(Context c) {
        return Prefs.sp(c).getBoolean("calls_overseas", true);
    }

    // ===== Message scanning (notification listener) =====================

    static boolean msgsAccess(Context c) {
        try {
            // The setting is a list of flattened component names; a substring match on MsgGuard's
            // flattened name tells whether access is granted.
            String en = Settings.Secure.getString(
                    c.getContentResolver(), "enabled_notification_listeners");
            return en != null && en.contains(new ComponentName(c,
                    MsgGuard.class).flattenToString());
        } catch (Exception e) { return false; }
    }

    static boolean msgsWanted(Context c) {
        return Prefs.sp(c).getBoolean("msgs_on", true);
    }

    static boolean msgsOn(Context c) {
        // Same three-part rule as callsOn: access, user switch and the "msg_guard" feature.
        return msgsAccess(c) && msgsWanted(c) && Features.on(c, "msg_guard");
    }

    // ===== Setting toggles ================================================
    // Only the known switches can be set.

    static void set(Context c, String key, boolean on) {
        // String.matches needs the whole key to match, so "calls_on2" is rejected; unknown keys
        // are ignored silently.
        if (!key.matches(
                "calls_on|calls_block|calls_overseas|msgs_on|calls_names|calls_ask"))
            return;
        Prefs.sp(c).edit().putBoolean(key, on).apply();
    }

    // ===== History logs (last 40, plus a monthly count) ===================

    static synchronized void log(Context c, String key, JSONObject entry) {
        try {
            JSONArray cur = new JSONArray(Prefs.sp(c).getString(key, "[]"));
            JSONArray next = new JSONArray();
            // Stamps the caller's entry with epoch seconds and puts it first, so the log runs
            // newest first.
            next.put(entry.put("t", System.currentTimeMillis() / 1000));
            // Copies older entries until 40 are held in total, dropping the oldest.
            for (int i = 0; i < cur.length() && next.length() < MAX_LOG; i++)
                next.put(cur.get(i));
            // The monthly counter key ends with the first seven characters of Prefs.today(); it
            // counts every call, including entries later trimmed, and clearLog does not reset it.
            String mo = key + "_n_" + Prefs.today().substring(0, 7);
            Prefs.sp(c).edit().putString(key, next.toString())
                    .putInt(mo, Prefs.sp(c).getInt(mo, 0) + 1).apply();
        } catch (JSONException ignored) {}
    }

    static JSONArray logOf(Context c, String key) {
        // Malformed stored JSON gives an empty array.
        try { return new JSONArray(Prefs.sp(c).getString(key, "[]")); }
        catch (JSONException e) { return new JSONArray(); }
    }

    static int monthCount(Context c, String key) {
        // Uses the same key suffix as log.
        return Prefs.sp(c).getInt(key + "_n_"
                + Prefs.today().substring(0, 7), 0);
    }

    static synchronized void clearLog(Context c, String key) {
        // Only the entry list is emptied; the monthly count stays.
        Prefs.sp(c).edit().putString(key, "[]").apply();
    }

    // ===== Recently seen calls (last 40, one entry per number) ===========

    static synchronized void seen(Context c, JSONObject entry) {
        try {
            JSONArray cur = new JSONArray(Prefs.sp(c).getString("call_seen", "[]"));
            JSONArray next = new JSONArray();
            // An entry without "n" gets "" here, so it displaces older entries that also lack a
            // number.
            String n = entry.optString("n");
            next.put(entry.put("t", System.currentTimeMillis() / 1000));
            for (int i = 0; i < cur.length() && next.length() < MAX_LOG; i++) {
                JSONObject o = cur.optJSONObject(i);
                // Drops older entries for the same number and any non-object item, so each number
                // appears once. With [A@t1, B@t2] held, a new A gives [A@now, B@t2].
                if (o != null && !n.equals(o.optString("n"))) next.put(o);
            }
            Prefs.sp(c).edit().putString("call_seen", next.toString()).apply();
        } catch (JSONException ignored) {}
    }

    // ===== State (drives the guard screen) ===============================

    static JSONObject state(Context c) {
        try {
            // Reads the guard part of the saved status for list_known and leak.
            JSONObject g = Prefs.state(c).optJSONObject("guard");
            JSONObject gc = g == null ? null : g.optJSONObject("calls");
            JSONObject gl = g == null ? null : g.optJSONObject("leak");
            return new JSONObject()
                .put("calls", new JSONObject()
                    .put("supported", callsSupported())
                    .put("role", callsRole(c))
                    .put("wanted", callsWanted(c))
                    .put("on", callsOn(c))
                    .put("block", callsBlock(c))
                    .put("overseas", overseasWarn(c))
                    .put("feature", Features.on(c, "call_guard"))
                    .put("listed", numbers(c).size())
                    // true once the saved status describes a calls list
                    .put("list_known", gc != null)
                    // nombor yang kau sendiri kata "sekat selamanya"
                    .put("forever", new JSONArray(
                            new TreeSet<>(blockedForever(c))))
                    .put("can_end", canEndCalls(c))
                    .put("month", monthCount(c, "call_log"))
                    .put("log", logOf(c, "call_log"))
                    // senarai nama/cam
                    .put("names_feature",
                            Features.on(c, "call_names"))
                    .put("names_on", Prefs.sp(c)
                            .getBoolean("calls_names", true))
                    .put("ask_on", Prefs.sp(c)
                            .getBoolean("calls_ask", true))
                    .put("named", names(c).size())
                    .put("seen", logOf(c, "call_seen"))
                    .put("mine_cat", new JSONObject(Prefs.sp(c)
                            .getString("calls_mine_cat", "{}"))))
                .put("msgs", new JSONObject()
                    .put("access", msgsAccess(c))
                    .put("wanted", msgsWanted(c))
                    .put("on", msgsOn(c))
                    .put("feature", Features.on(c, "msg_guard"))
                    .put("month", monthCount(c, "msg_log"))
                    .put("log", logOf(c, "msg_log")))
                .put("leak", gl == null ? new JSONObject() : gl)
                .put("leak_feature",
                        Features.on(c, "leak_alert"));
        } catch (JSONException e) { return new JSONObject(); }
    }

    /**
     * Only the two on/off results, for places that need less than state().
     */
    static JSONObject summary(Context c) throws JSONException {
        return new JSONObject()
            .put("calls", callsOn(c)).put("msgs", msgsOn(c));
    }

    // ===== Apply — guard part of the server status =======================

    /** Apply guard part from server status: download newer call/name lists and
     *  notify leak alerts newer than the last one seen (none on the first run). */
    static void apply(Context c, JSONObject status) {
        JSONObject g = status.optJSONObject("guard");
        if (g == null) return;

        JSONObject cl = g.optJSONObject("calls");
        // A missing version reads as 0, which is never newer than the stored value, so nothing is
        // downloaded.
        if (cl != null && cl.optLong("version")
                > Prefs.sp(c).getLong("calls_version", 0)) {
            try {
                installNumbers(
                        c,
                        Api.download(c, "/v1/list?kind=calls"),
                        cl.optString("sha256"));
                // The version is saved only after a successful install, so a failed download or
                // checksum mismatch retries on the next status.
                Prefs.sp(c).edit()
                        .putLong("calls_version", cl.optLong("version"))
                        .apply();
            } catch (Exception ignored) {}
        }

        // Senarai nama/cam
        JSONObject nm = g.optJSONObject("names");
        // Same version rule as the calls list, with its own stored version.
        if (nm != null && nm.optLong("version")
                > Prefs.sp(c).getLong("names_version", 0)) {
            try {
                installNames(c, Api.download(c, "/v1/list?kind=names"),
                        nm.optString("sha256"));
                Prefs.sp(c).edit()
                        .putLong("names_version", nm.optLong("version")).apply();
            } catch (Exception ignored) {}
        }

        JSONObject leak = g.optJSONObject("leak");
        JSONArray alerts = leak == null ? null : leak.optJSONArray("alerts");
        if (alerts != null) {
            // -1 means no alert has ever been recorded, which marks the first run.
            long hi = Prefs.sp(c).getLong("leak_seen", -1);
            boolean first = hi < 0;
            long max = Math.max(0, hi);
            // Walks from the end of the array; each id above the stored mark is notified, except
            // on the first run. With mark 10 and ids [12, 11, 9], alerts 12 and 11 are notified
            // and 12 is stored.
            for (int i = alerts.length() - 1; i >= 0; i--) {
                JSONObject a = alerts.optJSONObject(i);
                if (a == null) continue;
                long id = a.optLong("id");
                if (!first && id > hi)
                    Notify.leakFound(c, a.optString("masked"),
                            a.optString("breach"), (int) (id & 0xFFF));
                max = Math.max(max, id);
            }
            // Always written when the array exists; an empty array on the first run stores 0, so
            // on later runs every alert with an id above 0 is notified.
            Prefs.sp(c).edit().putLong("leak_seen", max).apply();
        }
    }

    /** Remember leak alerts up to this id as seen (only moves forward). */
    static void leakSeen(Context c, long id) {
        // Lower or equal ids leave the mark unchanged.
        if (id > Prefs.sp(c).getLong("leak_seen", -1))
            Prefs.sp(c).edit().putLong("leak_seen", id).apply();
    }

    /**
     * Private constructor: the class only holds static helpers.
     */
    private Guard() {}
}

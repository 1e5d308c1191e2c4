package com.torviza.shieldmobile;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** Check-in round-trip + applying the server's verdict. One at a time. */
final class Checkin {
    /**
     * Serializes run() so two check-ins never send or clear the same unsent data.
     */
    private static final Object LOCK = new Object();

    /** Returns null on success, or a user-facing message on failure. */
    static String run(Context c) {
        synchronized (LOCK) {
            try {
                // Re-scans apps when the last scan is more than 24 hours (86_400_000 ms) old, or
                // has never run (scan_t 0).
                if (Prefs.sp(c).getLong("scan_t", 0)
                        < System.currentTimeMillis() - 86_400_000L) AppScanner.scanAndReport(c);
                JSONObject grade = PhoneGrade.compute(c);

                // On a child's device, strict Private DNS bypasses the filter:
                // record it at most once a day.
                if (Family.isChild(c) && PhoneGrade.privateDnsStrict(c)
                        && Prefs.firstTime(c, "bypass:" + Prefs.today()))
                    Prefs.addEvent(c, "bypass", "Private DNS is set (filter bypassed)",
                            "Settings > Private DNS");

                // Unsent blocks and events are read before the post but cleared only after it
                // succeeds. On failure they stay for the next check-in.
                JSONObject blocked = Prefs.takeUnsent(c);
                JSONArray events = Prefs.events(c);
                JSONObject out = Api.deviceInfo(c)
                        .put("list_version", Prefs.listVersion(c))
                        .put("protection", ShieldVpn.isOn(c))
                        .put("grade", grade.optString("letter"))
                        .put("risky_apps", Prefs.sp(c).getInt("risky_apps", 0))
                        .put("blocked", blocked)
                        .put("events", events)
                        .put("av", Av.summary(c))
                        .put("guard", Guard.summary(c));
                Push.addTo(c, out);

                JSONObject info = Api.post(c, "/v1/checkin", out);
                Push.sent(c, out);
                Prefs.markSent(c, blocked);     // acknowledged: safe to forget
                // Counts only the events that went out in this request.
                Prefs.dropEvents(c, events.length());
                apply(c, info);
                WeeklyReport.maybeShow(c);
                return null;
            } catch (Exception e) {
                // An exception without a message becomes "No connection".
                return e.getMessage() == null ? "No connection" : e.getMessage();
            }
        }
    }

    /** Persist the verdict, then act on each instruction independently. */
    static void apply(Context c, JSONObject info) {
        // Antivirus state before this apply, to compare with the new one.
        String prevLevel = Av.level(c);
        // Read before setState replaces the stored verdict. Read afterwards, they would already
        // hold the new values.
        int prevDb = Prefs.state(c).optJSONObject("av") == null ? 0
                : Prefs.state(c).optJSONObject("av").optInt("db");
        Prefs.setState(c, info);

        // Antivirus: re-scan when the level changes or the db number grows.
        JSONObject av = info.optJSONObject("av");
        // A level change always triggers. Because of prevDb > 0, a db increase counts only once an
        // earlier db number was stored.
        if (av != null && (!prevLevel.equals(av.optString("level"))
                || prevDb > 0 && av.optInt("db") > prevDb)) {
            if (ShieldVpn.running) Av.watch(c);
            // No new scan is started while one is already running.
            if (!Av.scanning) new Thread(() -> Av.scan(c), "hsm-av-scan").start();
        }

        Features.load(c);
        Family.load(c);

        // Trial: warn once when 2 days or fewer are left, and say once when it's over.
        JSONObject trial = info.optJSONObject("trial");
        // Trial notices are skipped whenever an "office" object is present. until is in seconds
        // and is compared with currentTimeMillis() / 1000. Keying firstTime on until lets a new
        // trial period notify again.
        if (trial != null && info.optJSONObject("office") == null) {
            long until = trial.optLong("until");
            if (trial.optBoolean("active") && trial.optInt("days_left") <= 2
                    && Prefs.firstTime(c, "trial_warn:" + until))
                Notify.trialEnding(c, trial.optInt("days_left"));
            else if (!trial.optBoolean("active") && "free".equals(info.optString("plan"))
                    && until > 0 && until < System.currentTimeMillis() / 1000
                    && Prefs.firstTime(c, "trial_over:" + until))
                Notify.trialOver(c);
        }

        Guard.apply(c, info);
        Push.configure(c, info.optJSONObject("push"));

        // Cadence
        int min = info.optInt("checkin_minutes", 720);
        // The default of 720 minutes is 12 hours. The job is rebuilt only on a change, because
        // schedule() leaves an existing job alone.
        if (min != Prefs.sp(c).getInt("job_min", 720)) {
            Prefs.sp(c).edit().putInt("job_min", min).apply();
            CheckinJob.reschedule(c);
        }

        // Family alerts (parent): notify for each alert whose id is above the stored
        // cursor, then move the cursor to the highest id seen.
        JSONObject fam = info.optJSONObject("family");
        if (fam != null && "parent".equals(fam.optString("role"))) {
            JSONArray alerts = fam.optJSONArray("alerts");
            long last = Prefs.sp(c).getLong("fam_alert_id", -1);
            long next = Math.max(0, last);
            // On the first run (last < 0) only the highest id is recorded, so alerts already on
            // the server are not announced. Later runs notify only ids above the cursor.
            if (alerts != null) for (int i = alerts.length() - 1; i >= 0; i--) {
                JSONObject a = alerts.optJSONObject(i);
                if (a == null) continue;
                long id = a.optLong("id");
                if (last < 0) {                      // no cursor yet: only set it
                } else if (id > last) {
                    // The notification id is the low 16 bits, so alert ids 65536 apart share a
                    // slot.
                    Notify.familyAlert(c, a.optString("child"), a.optString("kind"),
                            a.optString("title"), (int) (id & 0xFFFF));
                }
                next = Math.max(next, id);
            }
            Prefs.sp(c).edit().putLong("fam_alert_id", next).apply();
        }

        // Gambling list: download and install when the server's version is newer.
        JSONObject glist = fam == null ? null : fam.optJSONObject("gambling_list");
        if (glist != null
                && glist.optLong("version") > Prefs.sp(c).getLong("gamb_version", 0)) {
            try {
                Family.installGambling(c, Api.download(c, "/v1/list?kind=gambling"),
                        glist.optString("sha256"));
                // The version is saved only after a successful install, so a failed one is
                // retried.
                Prefs.sp(c).edit().putLong("gamb_version", glist.optLong("version")).apply();
            } catch (Exception ignored) { /* next checkin retries */ }
        }

        // Broadcast: once per message id, in the device's own language.
        JSONObject msg = info.optJSONObject("message");
        if (msg != null && msg.optLong("id") > 0
                && Prefs.firstTime(c, "msg:" + msg.optLong("id"))) {
            String lang = Prefs.lang(c);
            String text = msg.optString(lang);
            // The text falls back from the device language to "en", then "ms". Nothing is shown if
            // all are empty.
            if (text.isEmpty()) text = msg.optString("en");
            if (text.isEmpty()) text = msg.optString("ms");
            if (!text.isEmpty()) Notify.message(c, text, msg.optString("url"));
        }

        // Shutdown
        if (info.optBoolean("disabled") && Prefs.wantOn(c)) {
            // Clearing wantOn first keeps CheckinJob from restarting the tunnel.
            Prefs.setWantOn(c, false);
            ShieldVpn.stop(c);
        }

        // Update nudge: once per (version, severity). See mustUpdate().
        JSONObject upd = info.optJSONObject("update");
        if (upd != null && (upd.optBoolean("required") || upd.optBoolean("recommended"))) {
            String v = upd.optString("version");
            // Severity is part of the key, so a recommended update that later becomes required
            // notifies again.
            if (Prefs.firstTime(c, "upd:" + v + ":" + upd.optBoolean("required")))
                Notify.update(c, v, upd.optBoolean("required"));
        }

        // Blocklist
        JSONObject list = info.optJSONObject("list");
        if (list != null && list.optInt("version") > Prefs.listVersion(c)) {
            try {
                int count = DomainList.install(c, Api.downloadList(c,
                        list.optInt("version")), list.optString("sha256"));
                // The version and count are saved only after install returns.
                Prefs.setList(c, list.optInt("version"), count);
            } catch (Exception ignored) {
                /* Network or integrity failure leaves the installed list intact;
                 * the next check-in retries. */
            }
        }
    }

    /** True when the last saved verdict marks an update as required. */
    static boolean mustUpdate(Context c) {
        // Reads the stored verdict, so the answer holds between check-ins and while offline.
        JSONObject upd = Prefs.state(c).optJSONObject("update");
        return upd != null && upd.optBoolean("required");
    }

    private Checkin() {}
}

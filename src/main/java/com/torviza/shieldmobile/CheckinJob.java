package com.torviza.shieldmobile;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.VpnService;
import android.os.Build;

/** Scheduled check-in and the daily antivirus scan. */
public class CheckinJob extends JobService {
    /**
     * Scheduling under an id that is already pending replaces that job.
     */
    private static final int JOB_ID = 7101, JOB_SOON = 7102, JOB_SCAN = 7103;

    /** (Re)schedule at the cadence the server last told us. Safe to call often. */
    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // Antivirus: daily, persisted across reboots. Scheduled before the JOB_ID
        // check so it is added even when the check-in job already exists.
        if (js.getPendingJob(JOB_SCAN) == null) {
            try {
                // Runs every 24 hours with a 6-hour flex window, and only when the battery isn't
                // low.
                js.schedule(new JobInfo.Builder(JOB_SCAN, new ComponentName(c, CheckinJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setRequiresBatteryNotLow(true)
                        .setPeriodic(86_400_000L, 6L * 3_600_000L)
                        .setPersisted(true).build());
            } catch (Exception ignored) { /* a scheduler that refuses is not worth a crash */ }
        }

        // An existing check-in job keeps its old interval. reschedule() cancels it first so a new
        // interval applies.
        if (js.getPendingJob(JOB_ID) != null) return;
        int min = Prefs.sp(c).getInt("job_min", 720);
        // The interval is floored at 15 minutes and the flex at 5, the platform minimums. For
        // example, 720 min gives a 12-hour interval with a 120-minute flex.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, CheckinJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(Math.max(15, min) * 60_000L,
                        Math.max(5, min / 6) * 60_000L)
                .setPersisted(true)
                .build());
    }

    /** One-off check-in after the given delay, or expedited when there is none. */
    static void runSoon(Context c, int afterSec) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        JobInfo.Builder b = new JobInfo.Builder(JOB_SOON, new ComponentName(c, CheckinJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (afterSec > 0) { b.setMinimumLatency(afterSec * 1000L); }
        else if (Build.VERSION.SDK_INT >= 31) {
            try {
                if (js.schedule(new JobInfo.Builder(JOB_SOON, new ComponentName(c, CheckinJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExpedited(true).build())
                        == JobScheduler.RESULT_SUCCESS) return;
            } catch (Exception ignored) { /* expedited refused → normal run */ }
        }
        // A refused schedule is ignored; the regular check-in cadence still runs.
        try { js.schedule(b.build()); } catch (Exception ignored) {}
    }

    /** Force the new interval to take effect (called after a check-in). */
    static void reschedule(Context c) {
        c.getSystemService(JobScheduler.class).cancel(JOB_ID);
        schedule(c);
    }

    /**
     * Returns true because the work continues on a new thread, which must call jobFinished.
     */
    @Override public boolean onStartJob(JobParameters p) {
        if (p.getJobId() == JOB_SCAN) {    // the daily antivirus pass, alone
            new Thread(() -> {
                Context c = getApplicationContext();
                // The scan is skipped if one ran within the last 12 hours (43_200_000 ms).
                if (Prefs.sp(c).getLong("av_scan_t", 0)
                        < System.currentTimeMillis() - 43_200_000L)
                    Av.scan(c);
                jobFinished(p, false);
            }, "hsm-av-scan").start();
            return true;
        }
        new Thread(() -> {
            boolean failed = Checkin.run(getApplicationContext()) != null;
            // The tunnel may have been stopped while we slept. Bring it back.
            if (Prefs.wantOn(this) && !ShieldVpn.running
                    && VpnService.prepare(this) == null) {
                // Reached only when prepare() returned null, meaning VPN consent is already
                // granted, so the tunnel starts without user interaction.
                try { ShieldVpn.start(this); } catch (Exception ignored) { /* start failed; next run retries */ }
            }
            // A failed check-in asks the scheduler to retry with back-off.
            jobFinished(p, failed);
        }, "hsm-checkin").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters p) { return true; }   // retry later
}

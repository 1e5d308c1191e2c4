/*
 * Caches feature flags and a lowercased allow set from the saved state, and installs a default
 * uncaught-exception handler that records crashes as events. `on()` and `allowed()` call the
 * synchronized `load()` while their cached field is null. `load()` then refills both fields from
 * `Prefs.state`. The crash handler wraps whichever handler was already set and passes each crash
 * on to it after recording.
 */
package com.torviza.shieldmobile;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import org.json.JSONObject;

// Feature flags and the crash recorder.

final class Features {
    private Features() {}

    private static volatile JSONObject flags;
    private static volatile Set<String> allow;

    static boolean on(Context ctx, String name) {
        JSONObject f = flags;
        if (f == null) { load(ctx); f = flags; }
        // With no "features" object, flags stays null, so every name reads as on and `load()` runs
        // again on each call; an absent name also counts as on.
        return f == null ? true : f.optBoolean(name, true);
    }

    static java.util.Set<String> allowed(Context ctx) {
        Set<String> a = allow;
        if (a == null) { load(ctx); a = allow; }
        return a;
    }

    static synchronized void load(Context ctx) {
        JSONObject st = Prefs.state(ctx);
        flags = st.optJSONObject("features");
        java.util.Set<String> a = new java.util.HashSet<>();
        org.json.JSONArray arr = st.optJSONArray("allow");
        if (arr != null) for (int i = 0; i < arr.length(); i++)
            a.add(arr.optString(i).toLowerCase(java.util.Locale.ROOT));
        allow = a;
    }

    /** Record any uncaught crash, locally, then pass it on to the previous handler. */
    static void catchCrashes(Context ctx) {
        final Context app = ctx.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Calling this again does not wrap one Catcher inside another.
        if (prev instanceof Catcher) return; // already installed
        Thread.setDefaultUncaughtExceptionHandler(new Catcher(app, prev));
    }

    private static final class Catcher implements Thread.UncaughtExceptionHandler {
        private final Context app;
        private final Thread.UncaughtExceptionHandler prev;
        Catcher(Context app, Thread.UncaughtExceptionHandler prev) { this.app = app; this.prev = prev; }
        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String trace = sw.toString();
                String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
                // The event keeps at most 140 characters of message and 1800 of stack trace.
                Prefs.addEvent(app, "crash", msg.length() > 140 ? msg.substring(0, 140) : msg,
                    "v" + BuildConfig.VERSION_NAME + " thread " + t.getName() + "\n"
                        + (trace.length() > 1800 ? trace.substring(0, 1800) : trace));
                // Write synchronously, since the process is about to die.
                Prefs.sp(app).edit().commit();
            } catch (Throwable ignored) {}
            // The previous handler still runs even if recording failed, because every Throwable
            // above is swallowed.
            if (prev != null) prev.uncaughtException(t, e);
        }
    }
}

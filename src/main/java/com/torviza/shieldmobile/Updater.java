package com.torviza.shieldmobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.net.HttpURLConnection;

/*
 * One-tap update of Shield itself.
 *
 * A Google Play install opens its store page. Any other install downloads the
 * new APK and hands it to the system installer, which asks the user to confirm.
 */
final class Updater {
    private Updater() {}

    /* Is this copy of Shield a Google Play install? */
    static boolean fromPlay(Context ctx) {
        return "com.android.vending".equals(
                AppScanner.installer(ctx.getPackageManager(), ctx.getPackageName()));
    }

    /* Update. Play installs open the store and return null; anything else
       downloads `link` and hands it to the system installer, returning null once
       the installer is handed off, or a short reason string on failure. */
    static String run(Context ctx, String link) {
        if (fromPlay(ctx)) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + ctx.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        }
        if (link == null || link.isEmpty()) return "No download link yet";
        try {
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(
                    Api.absolute(link)).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(120000);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != 200) {
                return "Download failed (" + c.getResponseCode() + ")";
            }
            PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(ctx.getPackageName());
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                 java.io.InputStream in = c.getInputStream();
                 java.io.OutputStream out = session.openWrite("update.apk", 0, -1)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                session.fsync(out);
                out.close();
                Intent status = new Intent(ctx, Result.class);
                PendingIntent pending = PendingIntent.getBroadcast(ctx, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pending.getIntentSender());
            } catch (Exception e) {
                installer.abandonSession(sessionId);
                throw e;
            }
            c.disconnect();
            return null;   // the system installer takes over from here
        } catch (Exception e) {
            return e.getMessage() == null ? "Update failed" : e.getMessage();
        }
    }

    /* Receives the installer's status; launches its confirm screen. */
    public static class Result extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent i) {
            if (i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}

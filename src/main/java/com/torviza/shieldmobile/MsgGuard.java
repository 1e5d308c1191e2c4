/*
 * Screens incoming notifications from a fixed set of chat, mail, shop and SMS packages, plus
 * whatever app is currently the default SMS app, and raises a warning when a message looks like a
 * scam. Each notification is reduced to its newest message text and de-duplicated. That text goes
 * to MsgCheck.analyse with a site check that reports DomainList.never domains as "ok" and asks
 * DomainList.check about every other domain. When a level comes back, the result is logged, a
 * warning notification is posted and an event is recorded, in that order. The de-dup history is
 * static, so every service instance shares it under a lock.
 */
package com.torviza.shieldmobile;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to chat/SMS notifications and warns about likely scam messages.
 */
public class MsgGuard extends NotificationListenerService {

    // Chat apps whose notifications are screened (plus the default SMS app).
    private static final Set<String> CHAT = new HashSet<>(Arrays.asList(
            "com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger", "org.telegram.messenger.web",
            "org.thunderdog.challegram", "com.facebook.orca", "com.facebook.mlite", "com.instagram.android",
            "jp.naver.line.android", "com.tencent.mm", "com.viber.voip", "com.google.android.apps.messaging",
            "com.samsung.android.messaging", "com.android.mms", "com.android.messaging", "com.huawei.message",
            "com.hihonor.mms", "com.oneplus.mms", "com.miui.smsextra", "com.coloros.mms", "com.vivo.mms",
            "com.textra", "com.truecaller", "com.google.android.gm", "com.microsoft.office.outlook",
            "com.lazada.android", "com.shopee.my"));

    /**
     * Holds hashCodes of "package|text" keys in arrival order and is capped at 300, dropping the
     * oldest key first; contains() scans the whole deque.
     */
    private static final ArrayDeque<Integer> seen = new ArrayDeque<>();   // de-dup re-posted notifications

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Any exception anywhere in the pipeline, JSON building included, is swallowed and that
        // notification is simply dropped.
        try {
            if (!Guard.msgsOn(this)) return;
            String pkg = sbn.getPackageName();
            // Skips notifications this app posts itself, such as its own warnings.
            if (pkg.equals(getPackageName())) return;
            if (!CHAT.contains(pkg) && !pkg.equals(Telephony.Sms.getDefaultSmsPackage(this))) return;

            Notification n = sbn.getNotification();
            // A group summary repeats the content of its child notifications, which are screened
            // one by one.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;   // ignore group summaries
            Bundle ex = n.extras;
            String from = str(ex.getCharSequence(Notification.EXTRA_TITLE));
            String text = lastMessage(ex);
            // The trimmed text must be at least 8 characters long, so "ok see u" is screened but
            // "ok thx" is not.
            if (text.length() < 8) return;

            // The package is part of the key, so the same text arriving from two apps is screened
            // twice, while a re-post of identical text from the same app is skipped.
            int key = (pkg + "|" + text).hashCode();
            synchronized (seen) {
                if (seen.contains(key)) return;
                seen.addLast(key);
                if (seen.size() > 300) seen.removeFirst();
            }

            // The lambda is the SiteCheck; returning "ok" makes MsgCheck treat the link as benign
            // without ever reaching DomainList.check.
            MsgCheck.Result r = MsgCheck.analyse(text, d -> {
                if (DomainList.never(d)) return "ok";
                return DomainList.check(this, d);
            });
            if (r.level == null) return;

            String app = appName(pkg);
            // Only the logged copy is shortened: a 200-character text becomes its first 157
            // characters plus "…". Notify still receives the full text.
            String shown = text.length() > 160 ? text.substring(0, 157) + "…" : text;
            Guard.log(this, "msg_log", new JSONObject()
                    .put("app", app).put("from", from.length() > 60 ? from.substring(0, 60) : from)
                    .put("lv", r.level).put("why", new JSONArray(r.why))
                    .put("d", r.domain).put("x", shown));
            Notify.scamMessage(this, app, from, r.level, r.why, text);
            Prefs.addEvent(this, "scam_msg",
                    r.level.equals("scam") ? "Scam message found" : "Suspicious message found", app);
        } catch (Exception ignored) {}
    }

    // Newest line of the notification: the last MessagingStyle entry, else
    // the big text, else the last inbox line, else the plain text.
    private static String lastMessage(Bundle ex) {
        // MessagingStyle entries are Bundles holding a "text" key; if the newest entry is empty,
        // the method falls through to the next source.
        Parcelable[] msgs = ex.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (msgs != null && msgs.length > 0 && msgs[msgs.length - 1] instanceof Bundle) {
            String last = str(((Bundle) msgs[msgs.length - 1]).getCharSequence("text"));
            if (!last.isEmpty()) return last;
        }
        String big = str(ex.getCharSequence(Notification.EXTRA_BIG_TEXT));
        if (!big.isEmpty()) return big;
        CharSequence[] lines = ex.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The last inbox line is returned even when it is blank, without falling back to
        // EXTRA_TEXT.
        if (lines != null && lines.length > 0) return str(lines[lines.length - 1]);
        return str(ex.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String str(CharSequence c) { return c == null ? "" : c.toString().trim(); }

    private String appName(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            // If the label lookup fails, for example because the package is not visible, the raw
            // package name is used instead.
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Exception e) { return pkg; }
    }
}

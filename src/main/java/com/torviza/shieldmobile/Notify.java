/*
 * Builds and posts every notification the app shows. These cover protection status, blocked sites,
 * dangerous apps, trial and VPN notices, updates, weekly summaries, family, antivirus, call,
 * message-scan and leak alerts. Each method picks localised text through t, starts from base for
 * the icon and colour, and posts through mgr, which re-creates the shared channels before
 * returning the NotificationManager. Taps go through open, which starts MainActivity with a "tab"
 * extra, and call buttons go through callAction, which broadcasts to CallAction. A fixed ID makes
 * a new alert of the same kind replace the old one, while base-plus-masked-value IDs keep separate
 * items apart.
 */
package com.torviza.shieldmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Notification channels + the alerts we raise. */
final class Notify {
    /**
     * Channel IDs. CH_ON, CH_ALERT and CH_INFO are created by mgr on every post; CH_CALLER is
     * created only by ensureCallerChannel.
     */
    private static final String CH_ON  = "protect";
    private static final String CH_ALERT = "alerts";
    private static final String CH_INFO  = "info";
    private static final String CH_CALLER = "caller_id";

    /**
     * Fixed notification IDs: posting again under the same ID replaces whatever is showing there.
     */
    static final int ID_PROTECT = 1;
    static final int ID_BLOCK = 2;
    static final int ID_STOPPED = 3;
    static final int ID_UPDATE = 4;
    static final int ID_WEEKLY = 5;
    static final int ID_MESSAGE = 6;
    /**
     * ID_VPN is shared by vpnAuto and vpnStopped, and ID_TRIAL by trialEnding and trialOver, so
     * the later notice of each pair replaces the earlier one.
     */
    static final int ID_VPN = 7; static final int ID_TRIAL = 8;
    /**
     * Used by scamCall for the ringing-call prompt and cleared by cancelCall.
     */
    static final int ID_CALL = 5000;
    static final int ID_NAME = 5010;
    static final int ID_ASK = 5011;
    static final int ID_MSG_BASE = 5100;
    /**
     * The *_BASE values get a masked hash or incident number added to them, so each item in that
     * family gets its own slot.
     */
    static final int ID_LEAK_BASE = 6000;
    static final int ID_AV_BASE = 4000;
    static final int ID_FAMILY_BASE = 2000;
    static final int ID_APP_BASE = 1000;

    /** Last time a block alert was shown, per domain. */
    private static final Map<String, Long> lastShown = new HashMap<>();

    /**
     * Only static helpers; no instances are made.
     */
    private Notify() {}

    /**
     * Returns one of the three given strings by the language stored in Prefs. Any value other than
     * "ms" or "zh", including null, yields English, because equals is called on the literal. All
     * three arguments are built before the call, whatever language is chosen.
     */
    static String t(Context c, String en, String ms, String zh) {
        String l = Prefs.lang(c);
        return "ms".equals(l) ? ms : "zh".equals(l) ? zh : en;
    }

    private static NotificationManager mgr(Context c) {
        // Creating a channel whose ID already exists keeps the user's settings and refreshes its
        // name. Calling this before every post therefore keeps these three channel names in the
        // current language.
        NotificationManager m = c.getSystemService(NotificationManager.class);
        // Minimum importance keeps the ongoing status entry quiet and low in the shade.
        m.createNotificationChannel(new NotificationChannel(CH_ON,
            t(c, "Protection on", "Perlindungan aktif", "保护开启"), NotificationManager.IMPORTANCE_MIN));
        m.createNotificationChannel(new NotificationChannel(CH_ALERT,
            t(c, "Blocked scams and dangerous apps", "Penipuan & aplikasi berbahaya disekat", "已拦截的诈骗和危险应用"), NotificationManager.IMPORTANCE_HIGH));
        m.createNotificationChannel(new NotificationChannel(CH_INFO,
            t(c, "Updates and reminders", "Kemas kini & peringatan", "更新与提醒"), NotificationManager.IMPORTANCE_DEFAULT));
        return m;
    }

    /**
     * Builds the tap action that opens MainActivity on the given tab; CLEAR_TOP brings an existing
     * instance forward. Extras do not count when PendingIntents are matched, so two calls with the
     * same code share one PendingIntent, and FLAG_UPDATE_CURRENT rewrites its tab to the newest
     * one. That is why each caller passes its own code.
     */
    private static PendingIntent open(Context c, String tab, int code) {
        Intent i = new Intent(c, MainActivity.class).putExtra("tab", tab)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Common starting point: every notification gets the same small icon and accent colour, and
     * the channel chosen sets its importance.
     */
    private static Notification.Builder base(Context c, String channel) {
        return new Notification.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFF14B8A6);
    }

    /** Ongoing protection notification: VPN state while the VPN is up, otherwise today's block count. */
    static Notification protecting(Context c) {
        // This method returns the Notification instead of posting it, so the channels are ensured
        // here before the caller uses it.
        mgr(c);
        // The VPN variant needs both Vpn.up and Vpn.want(c) to be true; otherwise the block-count
        // variant is shown.
        if (!Vpn.up || !Vpn.want(c)) {
            // Zero blocks today gives the generic text; for example, 3 gives "3 dangerous sites
            // blocked today".
            int blocked = Prefs.blockedOn(c, Prefs.today());
            return base(c, CH_ON).setOngoing(true).setContentIntent(open(c, "home", ID_PROTECT))
                .setContentTitle(t(c, "Your phone is protected", "Telefon anda dilindungi", "您的手机受到保护"))
                .setContentText(blocked == 0
                    ? t(c, "Scam links are checked in every app", "Pautan penipuan disemak dalam setiap aplikasi", "所有应用中的诈骗链接都会被检查")
                    : t(c, blocked + " dangerous sites blocked today",
                           blocked + " laman berbahaya disekat hari ini",
                           "今天已拦截 " + blocked + " 个危险网站"))
                .build();
        }
        // With no VPN config, place is empty and the title ends just after the separator.
        JSONObject where = Vpn.conf(c);
        // City is preferred; optString falls back to country, and to an empty string if neither
        // key exists.
        String place = where == null ? "" : where.optString("city", where.optString("country"));
        // Any status other than "on" shows the "connecting" title.
        boolean up = "on".equals(Vpn.status);
        return base(c, CH_ON).setOngoing(true).setContentIntent(open(c, "vpn", ID_PROTECT))
            .setContentTitle(up
                ? t(c, "VPN on · " + place, "VPN aktif · " + place, "VPN 已开启 · " + place)
                : t(c, "VPN connecting…", "VPN menyambung…", "VPN 连接中…"))
            .setContentText(t(c, "Your connection is private and scam sites are blocked",
                                 "Sambungan anda peribadi dan laman penipuan disekat",
                                 "您的连接是私密的，诈骗网站已被拦截"))
            .build();
    }

    /** A dangerous page was blocked. Throttled per domain. */
    static synchronized void blocked(Context c, String domain, String brand) {
        // Throttles per domain: a domain alerted less than 10 minutes (600,000 ms) ago is skipped.
        // Shown at 0 min, it is skipped at 5 min and shown again at 11 min.
        long now = System.currentTimeMillis();
        Long last = lastShown.get(domain);
        if (last != null && now - last < 10 * 60 * 1000) return;
        // The timestamp is stored only when an alert is actually shown, so the window counts from
        // the last display. Being synchronized serialises all access to lastShown.
        lastShown.put(domain, now);
        // A non-null brand switches to the impersonation wording with the password and card
        // warning.
        String title = brand != null
            ? t(c, "Blocked: fake " + brand + " site", "Disekat: laman " + brand + " palsu", "已拦截：假冒 " + brand + " 网站")
            : t(c, "Blocked a dangerous site", "Laman berbahaya disekat", "已拦截危险网站");
        String text = brand != null
            ? t(c, domain + " - do not enter your password or card number.",
                   domain + " - jangan masukkan kata laluan atau nombor kad.",
                   domain + " — 请勿输入密码或卡号。")
            : t(c, domain + " is a known scam or malware site.",
                   domain + " ialah laman penipuan atau malware.",
                   domain + " 是已知的诈骗或恶意网站。");
        // All block alerts share ID_BLOCK, so a different domain replaces the previous alert even
        // though the throttle is per domain.
        mgr(c).notify(ID_BLOCK, base(c, CH_ALERT).setContentTitle(title).setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(open(c, "home", ID_BLOCK)).build());
    }

    /** A known-bad app is installed; offers to uninstall it. */
    static void dangerousApp(Context c, String pkg, String name, String detail) {
        // ACTION_DELETE with a package: URI asks the system to show its uninstall prompt for that
        // package.
        Intent del = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code comes from the package name, and the data URI already differs per
        // package, so each app's Remove button stays its own PendingIntent.
        PendingIntent remove = PendingIntent.getActivity(c, pkg.hashCode(), del,
            PendingIntent.FLAG_IMMUTABLE);
        String title = t(c, "Dangerous app: " + name, "Aplikasi berbahaya: " + name, "危险应用：" + name);
        // The ID is 1000 plus the package hash modulo 1000, so it falls in 1000..1999. The same
        // package always maps to the same ID, so a repeat alert replaces the old one.
        mgr(c).notify(ID_APP_BASE + (pkg.hashCode() & 0x7fffffff) % 1000, base(c, CH_ALERT)
            .setContentTitle(title).setContentText(detail)
            .setStyle(new Notification.BigTextStyle().bigText(detail))
            .setAutoCancel(true).setContentIntent(open(c, "apps", 3))
            .addAction(new Notification.Action.Builder(null, t(c, "Remove app", "Buang aplikasi", "卸载应用"), remove).build())
            .build());
    }

    /** Reminder that the free trial is about to end. */
    static void trialEnding(Context c, int daysLeft) {
        // Zero or negative days are shown as 1. English uses the singular only when daysLeft is
        // exactly 1; the other languages do not inflect.
        String n = String.valueOf(Math.max(1, daysLeft));
        mgr(c).notify(ID_TRIAL, base(c, CH_INFO).setAutoCancel(true).setContentIntent(open(c, "about", 15))
            .setContentTitle(t(c,
                "Your free Pro trial ends in " + n + (daysLeft == 1 ? " day" : " days"),
                "Percubaan Pro percuma tamat dalam " + n + " hari",
                "您的专业版免费试用将在 " + n + " 天后结束"))
            .setContentText(t(c,
                "Choose a plan to keep VPN, full antivirus and more AI checks.",
                "Pilih pelan untuk kekalkan VPN, antivirus penuh dan lebih banyak semakan AI.",
                "选择套餐以继续使用 VPN、完整杀毒和更多 AI 检查。"))
            .build());
    }

    /** The free trial has ended; scam blocking stays on. */
    static void trialOver(Context c) {
        // Uses ID_TRIAL, so this replaces any pending trialEnding reminder.
        mgr(c).notify(ID_TRIAL, base(c, CH_INFO).setAutoCancel(true).setContentIntent(open(c, "about", 15))
            .setContentTitle(t(c, "Your free Pro trial has ended", "Percubaan Pro percuma anda telah tamat", "您的专业版免费试用已结束"))
            .setContentText(t(c,
                "Scam website blocking stays on for free. Tap to choose a plan.",
                "Sekatan laman penipuan kekal percuma. Ketik untuk pilih pelan.",
                "诈骗网站拦截继续免费。点击选择套餐。"))
            .build());
    }

    /** The VPN was switched on automatically on an open Wi-Fi without a password. */
    static void vpnAuto(Context c) {
        // Shares ID_VPN with vpnStopped, so the latest VPN notice wins.
        mgr(c).notify(ID_VPN, base(c, CH_INFO).setAutoCancel(true).setContentIntent(open(c, "vpn", 13))
            .setContentTitle(t(c, "Public Wi-Fi: VPN switched on", "Wi-Fi awam: VPN dihidupkan", "公共 Wi-Fi：已开启 VPN"))
            .setContentText(t(c,
                "This Wi-Fi has no password. Your connection is now private.",
                "Wi-Fi ini tiada kata laluan. Sambungan anda kini peribadi.",
                "此 Wi-Fi 没有密码。您的连接现已加密保护。"))
            .build());
    }

    /** The VPN stopped. `detail` names the cause; a missing or very short one
     *  falls back to a generic "server could not be reached" text. */
    static void vpnStopped(Context c, String detail) {
        // A detail longer than 12 characters is shown as given, without translation; "timeout" (7
        // characters) or null falls back to the localised generic text.
        String text = detail != null && detail.length() > 12
            ? detail
            : t(c,
                "The VPN server could not be reached. Scam protection is still on.",
                "Pelayan VPN tidak dapat dihubungi. Perlindungan penipuan masih aktif.",
                "无法连接 VPN 服务器。诈骗防护仍然开启。");
        mgr(c).notify(ID_VPN, base(c, CH_INFO).setAutoCancel(true).setContentIntent(open(c, "vpn", 14))
            .setContentTitle(t(c, "VPN switched off", "VPN dimatikan", "VPN 已关闭"))
            .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
            .build());
    }

    /** Another VPN on the phone took over, or the user ended it from the system. */
    static void stopped(Context c) {
        // Tapping opens the home tab, where protection can be switched back on.
        mgr(c).notify(ID_STOPPED, base(c, CH_INFO).setAutoCancel(true).setContentIntent(open(c, "home", 4))
            .setContentTitle(t(c, "Protection stopped", "Perlindungan berhenti", "保护已停止"))
            .setContentText(t(c, "Another VPN app took over, or it was switched off. Tap to switch it on again.",
                                 "Aplikasi VPN lain mengambil alih, atau ia dimatikan. Ketik untuk hidupkan semula.",
                                 "其他 VPN 应用接管或已被关闭。点击重新开启。"))
            .build());
    }

    /** An update is available; `required` makes the title ask for it firmly. */
    static void update(Context c, String version, boolean required) {
        // required changes only the title; the version string is inserted as given.
        mgr(c).notify(ID_UPDATE, base(c, CH_INFO).setAutoCancel(true).setContentIntent(open(c, "about", 5))
            .setContentTitle(required
                ? t(c, "Please update helloShield Mobile", "Sila kemas kini helloShield Mobile", "请更新 helloShield Mobile")
                : t(c, "Update available", "Kemas kini tersedia", "有可用更新"))
            .setContentText(t(c, "Version " + version + " is ready. Tap to update.",
                                 "Versi " + version + " sedia. Ketik untuk kemas kini.",
                                 "版本 " + version + " 已就绪。点击更新。"))
            .build());
    }

    /** Weekly summary report. */
    static void weekly(Context c, int blocked, int messages, int flagged, String grade) {
        // The attention clause is added only when flagged > 0. For example, blocked 12, messages
        // 40, flagged 0 and grade "A" gives "12 scam sites blocked · 40 messages checked · phone
        // grade A".
        String text = t(c,
            blocked + " scam sites blocked · " + messages + " messages checked · phone grade " + grade
                + (flagged > 0 ? " · " + flagged + " app(s) need attention" : ""),
            blocked + " laman penipuan disekat · " + messages + " mesej disemak · gred telefon " + grade
                + (flagged > 0 ? " · " + flagged + " aplikasi perlu perhatian" : ""),
            "拦截 " + blocked + " 个诈骗网站 · 检查 " + messages + " 条消息 · 手机评分 " + grade
                + (flagged > 0 ? " · " + flagged + " 个应用需注意" : ""));
        // Fixed ID_WEEKLY, so each new summary replaces last week's.
        mgr(c).notify(ID_WEEKLY, base(c, CH_INFO).setAutoCancel(true).setContentIntent(open(c, "home", 6))
            .setContentTitle(t(c, "Your week with helloShield", "Minggu anda bersama helloShield", "您本周的 helloShield 报告"))
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .build());
    }

    /** A plain message. An https link opens in the browser; otherwise tapping opens the app. */
    static void message(Context c, String body, String deepLink) {
        PendingIntent pi = deepLink != null && deepLink.startsWith("https://")
            ? PendingIntent.getActivity(c, 7, new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)),
                PendingIntent.FLAG_IMMUTABLE)
            : open(c, "home", 7);
        // Fixed ID_MESSAGE: the newest message replaces the previous one.
        mgr(c).notify(ID_MESSAGE, base(c, CH_INFO).setAutoCancel(true).setContentIntent(pi)
            .setContentTitle("helloShield")
            .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
            .build());
    }

    /** Something a child's phone reported. Known kinds get their own title (and text);
     *  anything else shows the child's name with the given detail. */
    static void familyAlert(Context c, String child, String kind, String detail, int incidentId) {
        // A null or empty child name falls back to the generic "Your child" wording.
        String who = child == null || child.isEmpty()
            ? t(c, "Your child", "Anak anda", "您的孩子")
            : child;
        String title;
        // The caller's detail is used as the text unless the kind supplies its own; only bypass
        // and protection_off do.
        String text = detail;
        // kind must be non-null, since a switch on a null String throws NullPointerException.
        switch (kind) {
            case "bypass":
                title = t(c, who + " tried to get around the filter", who + " cuba mengelak penapis", who + " 试图绕过过滤");
                text = t(c, "Private DNS or an encrypted DNS service was used. Check the phone's settings.",
                    "DNS Peribadi atau perkhidmatan DNS tersulit digunakan. Semak tetapan telefon.",
                    "使用了私人 DNS 或加密 DNS 服务。请检查手机设置。");
                break;
            case "protection_off":
                title = t(c, who + " switched protection off", who + " mematikan perlindungan", who + " 关闭了保护");
                text = t(c, "The family rules do not work until it is on again.",
                    "Peraturan keluarga tidak berfungsi sehingga ia dihidupkan semula.",
                    "重新开启前，家庭规则不起作用。");
                break;
            case "risky_app":
                title = t(c, "Dangerous app on " + who + "'s phone", "Aplikasi berbahaya pada telefon " + who, who + " 的手机上有危险应用");
                break;
            case "malware":
                title = t(c, "Virus found on " + who + "'s phone", "Virus ditemui pada telefon " + who, who + " 的手机上发现病毒");
                break;
            // Unknown kinds use just the child's name as the title, with detail as the text.
            default:
                title = who;
                break;
        }
        // The ID is 2000 plus the low 8 bits of incidentId (2000..2255). Incidents 256 apart share
        // a slot: 5 and 261 both map to 2005, so the later replaces the earlier.
        mgr(c).notify(ID_FAMILY_BASE + (incidentId & 0xFF), base(c, CH_ALERT)
            .setContentTitle(title).setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(open(c, "office", 8))
            .build());
    }

    /**
     * The ID of an antivirus alert: 4000 plus hash modulo 1000, so it stays in 4000..4999, below
     * the call IDs; for example, 12345 gives 4345. The same hash replaces its earlier alert.
     */
    static int avId(int hash) { return ID_AV_BASE + (hash & 0x7fffffff) % 1000; }

    /** A file on this phone looks like malware. Tapping opens the antivirus tab. */
    static void avThreat(Context c, String name, String detail, int hash) {
        mgr(c).notify(avId(hash), base(c, CH_ALERT)
            .setContentTitle(name).setContentText(detail)
            .setStyle(new Notification.BigTextStyle().bigText(detail))
            .setAutoCancel(true).setContentIntent(open(c, "av", 9))
            .build());
    }

    /** A scam call was rejected, or an incoming call looks like a scam or comes from abroad. */
    static void scamCall(Context c, String number, String reason, boolean ended) {
        String title, body;
        // Only reason "scam" gets scam wording, which depends on ended; any other reason is
        // treated as an overseas call.
        if ("scam".equals(reason)) {
            title = ended
                ? t(c, "Scam call blocked", "Panggilan penipuan disekat", "已拦截诈骗电话")
                : t(c, "\u26a0 Possible scam call", "\u26a0 Mungkin panggilan penipuan", "\u26a0 可能是诈骗电话");
            body = ended
                ? t(c, number + " is a reported scam number. The call was rejected.",
                       number + " ialah nombor penipuan yang dilaporkan. Panggilan ditolak.",
                       number + " 是被举报的诈骗号码，已拒接。")
                : t(c, number + " was reported as a scam number. Never give codes, passwords or money on a call.",
                       number + " dilaporkan sebagai nombor penipuan. Jangan beri kod, kata laluan atau wang melalui telefon.",
                       number + " 被举报为诈骗号码。切勿在电话中提供验证码、密码或转账。");
        } else {
            title = t(c, "Overseas call: " + number, "Panggilan luar negara: " + number, "海外来电：" + number);
            body = t(c,
                "Scammers often call from abroad pretending to be police, LHDN or a bank. They never ask you to transfer money.",
                "Penipu sering menelefon dari luar negara menyamar sebagai polis, LHDN atau bank. Mereka tidak pernah minta anda pindahkan wang.",
                "诈骗者常从海外来电，冒充警察、税务局或银行。真正的机构绝不会要求您转账。");
        }
        // Built first so the ringing-call actions below can be added before posting.
        Notification.Builder b = base(c, CH_ALERT)
            .setContentTitle(title).setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(open(c, "calls", 10));

        // While the call is still ringing, offer quick actions; the prompt expires after 90 seconds.
        if (!ended) {
            // CATEGORY_CALL marks it as call-related; setTimeoutAfter makes the system remove it
            // after 90 seconds if nobody acts.
            b.setCategory(android.app.Notification.CATEGORY_CALL);
            b.setTimeoutAfter(90_000);
            // The args 0, 1 and 2 become request codes 7000 to 7002, keeping the three buttons as
            // separate PendingIntents. The same codes are reused on every call, so the number
            // extra is rewritten to the latest caller.
            b.addAction(callAction(c, number, "reject", 0, t(c, "Reject", "Tolak", "拒接")));
            b.addAction(callAction(c, number, "block", 1, t(c, "Block forever", "Sekat selamanya", "永久拦截")));
            b.addAction(callAction(c, number, "safe", 2, t(c, "It's safe", "Selamat", "安全")));
        }
        // Fixed ID_CALL, which cancelCall removes.
        mgr(c).notify(ID_CALL, b.build());
    }

    /** Localised name of a caller category; unknown ones count as "Business". */
    static String catName(Context c, String type) {
        // Null is mapped to "" so it reaches the default branch rather than throwing.
        switch (type == null ? "" : type) {
            case "bank": return t(c, "Bank", "Bank", "银行");
            case "government": return t(c, "Government", "Kerajaan", "政府");
            case "delivery": return t(c, "Delivery", "Penghantaran", "快递");
            case "transport": return t(c, "Ride & food", "Teksi & makanan", "叫车与外卖");
            case "loan": return t(c, "Loan / Ah Long", "Pinjaman / Ah Long", "贷款 / 大耳窿");
            case "sales": return t(c, "Sales call", "Panggilan jualan", "推销电话");
            case "scam": return t(c, "Scam", "Penipuan", "诈骗");
            case "insurance": return t(c, "Insurance", "Insurans", "保险");
            default: return t(c, "Business", "Perniagaan", "商家");
        }
    }

    /**
     * Unlike mgr's channels, this one is created only when missing, so its name keeps the language
     * used on first creation.
     */
    private static NotificationManager ensureCallerChannel(Context c) {
        NotificationManager m = mgr(c);
        if (m.getNotificationChannel(CH_CALLER) == null) {
            m.createNotificationChannel(new NotificationChannel(CH_CALLER,
                t(c, "Caller names", "Nama pemanggil", "来电名称"), NotificationManager.IMPORTANCE_HIGH));
        }
        return m;
    }

    /** Asks the user what kind of call an unknown number was. */
    static void whoWasThis(Context c, String number) {
        // Prompt with three category buttons; it shares ID_ASK with labelThanks, so the thank-you
        // replaces it.
        String text = t(c,
            "Tap what it was - when enough people agree, everyone sees the label. No names, just the kind of call.",
            "Tekan jenis panggilan itu - apabila cukup ramai setuju, semua orang nampak labelnya. Tiada nama, hanya jenis panggilan.",
            "点选来电类型——足够多人一致后，大家都会看到这个标签。不涉及姓名，只是来电类型。");
        // The prompt removes itself after 6 hours (21,600,000 ms) if unanswered.
        mgr(c).notify(ID_ASK, base(c, CH_INFO)
            .setContentTitle(t(c, "Who called you from " + number + "?",
                "Siapa yang menelefon dari " + number + "?", number + " 是谁打来的？"))
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setTimeoutAfter(6 * 60 * 60 * 1000L)
            .setContentIntent(open(c, "calls", 19))
            .addAction(callAction(c, number, "cat:delivery", 10, catName(c, "delivery")))
            .addAction(callAction(c, number, "cat:sales", 11, catName(c, "sales")))
            .addAction(callAction(c, number, "cat:scam", 12, catName(c, "scam")))
            .build());
    }

    /** Clears the "who called you" prompt. */
    static void cancelAsk(Context c) { mgr(c).cancel(ID_ASK); }

    /** Confirms that the user's label was saved. */
    static void labelThanks(Context c, String number, String category) {
        // Posted under ID_ASK so it replaces the question and then disappears after 8 seconds;
        // unknown categories show as "Business".
        mgr(c).notify(ID_ASK, base(c, CH_INFO).setAutoCancel(true).setTimeoutAfter(8_000)
            .setContentTitle(t(c, "Thanks - saved", "Terima kasih - disimpan", "谢谢，已保存"))
            .setContentText(number + " \u00b7 " + catName(c, category))
            .build());
    }

    /**
     * Removes scamCall's prompt from ID_CALL.
     */
    static void cancelCall(Context c) { mgr(c).cancel(ID_CALL); }

    /** Shows what kind of caller is ringing and where that label comes from. */
    static void callerName(Context c, String number, String category, String name,
                           boolean verified, boolean own) {
        // Makes sure the caller-name channel exists before posting on it.
        NotificationManager m = ensureCallerChannel(c);

        // The caller's name is only shown when it was verified.
        String headline;
        // A name is shown only when verified and non-empty; otherwise the headline shows the
        // localised category.
        if (verified && name != null && !name.isEmpty()) {
            headline = "\ud83d\udcde \u2714 " + name;
        } else {
            headline = "\ud83d\udcde " + catName(c, category);
        }

        String says;
        // verified takes priority over own; when neither holds, the label is presented as
        // unchecked crowd input.
        if (verified) {
            says = catName(c, category) + " \u00b7 " + number + " \u00b7 " + t(c,
                "verified by helloShield", "disahkan oleh helloShield", "\u5df2\u7531 helloShield \u6838\u5b9e");
        } else if (own) {
            says = number + " \u00b7 " + t(c,
                "your own label", "label anda sendiri", "\u60a8\u81ea\u5df1\u7684\u6807\u7b7e");
        } else {
            // Crowd-sourced and not checked.
            says = number + " \u00b7 " + t(c,
                "what helloShield users say - not checked by us",
                "kata pengguna helloShield - belum disemak oleh kami",
                "helloShield \u7528\u6237\u7684\u6807\u6ce8\uff0c\u672a\u7ecf\u6211\u4eec\u6838\u5b9e");
        }

        String body = says;
        // Loans and sales get a reminder never to hand over codes or money on a call.
        if ("loan".equals(category) || "sales".equals(category)) {
            body += "\n" + t(c,
                "Never give codes, passwords or money on a call.",
                "Jangan beri kod, kata laluan atau wang melalui telefon.",
                "\u5207\u52ff\u5728\u7535\u8bdd\u4e2d\u63d0\u4f9b\u9a8c\u8bc1\u7801\u3001\u5bc6\u7801\u6216\u8f6c\u8d26\u3002");
        }

        // Uses ID_NAME, separate from ID_CALL, so a caller label and a scam-call prompt can show
        // at the same time; each new label replaces the previous one.
        m.notify(ID_NAME, base(c, CH_CALLER)
            .setContentTitle(headline)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_CALL)
            .setAutoCancel(true)
            // Expires after a minute.
            .setTimeoutAfter(60_000)
            .setContentIntent(open(c, "calls", 18))
            .build());
    }

    /** Action button that hands the user's choice for a number to CallAction. */
    private static Notification.Action callAction(Context c, String number, String what, int arg, String label) {
        // Explicit broadcast to CallAction carrying the chosen action as "what" and the phone
        // number.
        Intent i = new Intent(c, CallAction.class).putExtra(CallAction.EXTRA_WHAT, what)
            .putExtra(CallAction.EXTRA_NUMBER, number);
        // The request code is arg + 7000. FLAG_UPDATE_CURRENT makes a later call with the same arg
        // reuse the PendingIntent and overwrite its extras.
        PendingIntent pi = PendingIntent.getBroadcast(c, arg + 7000, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, label, pi).build();
    }

    /** Confirm what was done, so the user knows something happened. */
    static void callActionDone(Context c, String number, String what, boolean ok) {
        String body;
        // Null maps to "", so null, "reject" and any unknown action all get the "rejected" text.
        switch (what == null ? "" : what) {
            case "block":
                body = t(c, number + " is blocked for good and reported to helloShield.",
                    number + " disekat selamanya dan dilaporkan kepada helloShield.",
                    number + " \u5df2\u6c38\u4e45\u62e6\u622a\uff0c\u5e76\u5df2\u4e3e\u62a5\u7ed9 helloShield\u3002"); break;
            case "safe":
                body = t(c, "OK - " + number + " will not be warned about again.",
                    "OK - " + number + " tidak akan diberi amaran lagi.",
                    "\u597d\u7684\u2014\u2014\u4e0d\u4f1a\u518d\u5bf9 " + number + " \u53d1\u51fa\u8b66\u544a\u3002"); break;
            default:
                body = t(c, "Call from " + number + " rejected.",
                    "Panggilan daripada " + number + " ditolak.",
                    "\u5df2\u62d2\u63a5 " + number + " \u7684\u6765\u7535\u3002"); break;
        }
        NotificationManager m = mgr(c);
        // Posted under ID_CALL_DONE with a 60-second timeout. The title says "Marked as safe"
        // only for "safe" and otherwise reports the scam call as stopped.
        m.notify(ID_CALL_DONE,
            base(c, CH_INFO).setAutoCancel(true).setTimeoutAfter(60_000)
                .setContentIntent(open(c, "calls", 16))
                .setContentTitle("safe".equals(what)
                    ? t(c, "Marked as safe", "Ditanda selamat", "\u5df2\u6807\u8bb0\u4e3a\u5b89\u5168")
                    : t(c, "Scam call stopped", "Panggilan penipuan dihentikan", "\u5df2\u963b\u6b62\u8bc8\u9a97\u7535\u8bdd"))
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .build());
    }

    /**
     * Shared by callActionDone and needCallPermission, so each replaces the other. As a
     * compile-time constant it can be used above its declaration.
     */
    private static final int ID_CALL_DONE = 5001;

    /** Asks for the phone-call permission needed to hang up scam calls. */
    static void needCallPermission(Context c) {
        // Tapping opens the "callperm" tab, where the app asks for the permission.
        String body = t(c,
            "To hang up scam calls for you, helloShield needs the \"Phone calls\" permission. Tap to allow it.",
            "Untuk menamatkan panggilan penipuan, helloShield perlukan kebenaran \"Panggilan telefon\". Ketik untuk benarkan.",
            "helloShield \u9700\u8981\u201c\u7535\u8bdd\u201d\u6743\u9650\u624d\u80fd\u4e3a\u60a8\u6302\u65ad\u8bc8\u9a97\u7535\u8bdd\u3002\u70b9\u51fb\u6388\u6743\u3002");
        // Posted on the alerts channel so the request appears prominently.
        mgr(c).notify(ID_CALL_DONE, base(c, CH_ALERT).setAutoCancel(true)
            .setContentIntent(open(c, "callperm", 17))
            .setContentTitle(t(c, "Allow helloShield to hang up scam calls",
                "Benarkan helloShield menamatkan panggilan penipuan",
                "\u5141\u8bb8 helloShield \u6302\u65ad\u8bc8\u9a97\u7535\u8bdd"))
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .build());
    }

    /** A scam or suspicious message in another app, with an "Ask AI" action for a full check. */
    static void scamMessage(Context c, String app, String sender, String verdict,
                            List<String> reasons, String body) {
        // Only verdict "scam" gets the stop-sign scam title; any other verdict is labelled
        // suspicious.
        String title = "scam".equals(verdict)
            ? t(c, "\u26d4 Scam message in " + app,
                  "\u26d4 Mesej penipuan dalam " + app,
                  "\u26d4 " + app + " \u4e2d\u6709\u8bc8\u9a97\u6d88\u606f")
            : t(c, "\u26a0 Suspicious message in " + app,
                  "\u26a0 Mesej mencurigakan dalam " + app,
                  "\u26a0 " + app + " \u4e2d\u6709\u53ef\u7591\u6d88\u606f");

        // Say why, in plain words rather than codes.
        String why;
        // Only the first reason picks the explanation; an empty list gives "" and the generic
        // warning.
        String top = reasons.isEmpty() ? "" : reasons.get(0);
        // "m_fake:" is 7 characters, so substring(7) is the impersonated brand; "m_fake:Acme"
        // gives "Acme".
        if (top.startsWith("m_fake:")) {
            why = t(c, "It links to a fake " + top.substring(7) + " site. Do not open it.",
                  "Ia memaut ke laman " + top.substring(7) + " palsu. Jangan buka.",
                  "\u5b83\u94fe\u63a5\u5230\u5047\u5192\u7684 " + top.substring(7) + " \u7f51\u7ad9\u3002\u8bf7\u52ff\u6253\u5f00\u3002");
        } else if ("m_site".equals(top)) {
            why = t(c, "It links to a known scam site. Do not open it.",
                  "Ia memaut ke laman penipuan yang diketahui. Jangan buka.",
                  "\u5b83\u94fe\u63a5\u5230\u5df2\u77e5\u8bc8\u9a97\u7f51\u7ad9\u3002\u8bf7\u52ff\u6253\u5f00\u3002");
        } else if ("m_apk".equals(top)) {
            why = t(c, "It asks you to install an app file - that is how phones get hacked.",
                  "Ia minta anda pasang fail aplikasi - begitulah telefon digodam.",
                  "\u5b83\u8981\u6c42\u60a8\u5b89\u88c5\u5e94\u7528\u6587\u4ef6\u2014\u2014\u624b\u673a\u5c31\u662f\u8fd9\u6837\u88ab\u5165\u4fb5\u7684\u3002");
        } else {
            why = t(c, "It looks like a scam. Don't click links or send codes or money.",
                  "Ia kelihatan seperti penipuan. Jangan klik pautan atau hantar kod atau wang.",
                  "\u770b\u8d77\u6765\u50cf\u8bc8\u9a97\u3002\u8bf7\u52ff\u70b9\u51fb\u94fe\u63a5\u6216\u53d1\u9001\u9a8c\u8bc1\u7801\u3001\u8f6c\u8d26\u3002");
        }
        // A non-empty sender is put in front, as "sender: explanation".
        if (sender != null && !sender.isEmpty()) {
            why = sender + ": " + why;
        }

        // The message text (capped at 4000 chars) rides the "Ask AI" intent to the check screen.
        Intent intent = new Intent(c, MainActivity.class)
            .putExtra("tab", "check")
            .putExtra("check_text", body.length() > 4000 ? body.substring(0, 4000) : body)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The mask clears the sign bit so % never goes negative, giving 5100..5189. A hash of -5
        // masks to 2147483643, which is 33 mod 90, giving 5133. The same value is the notification
        // ID and the request code.
        int code = ID_MSG_BASE + ((body.hashCode() & 0x7fffffff) % 90);
        // The request code follows the body, so alerts with different text usually keep their own
        // check_text extra. Bodies whose codes collide, or identical bodies, share one
        // PendingIntent and one notification slot.
        PendingIntent pi = PendingIntent.getActivity(c, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Tapping the alert opens the message list, while the Ask AI action opens the check screen
        // with the captured text.
        mgr(c).notify(code, base(c, CH_ALERT)
            .setContentTitle(title).setContentText(why)
            .setStyle(new Notification.BigTextStyle().bigText(why))
            .setAutoCancel(true)
            .setContentIntent(open(c, "msgs", 11))
            .addAction(new Notification.Action.Builder(null,
                t(c, "Ask AI", "Tanya AI", "\u95ee AI"), pi).build())
            .build());
    }

    /** The owner's own address turned up in a data leak. */
    static void leakFound(Context c, String email, String breach, int incident) {
        // The breach name and address are inserted as given inside the localised sentence.
        String title = t(c, "Your email was found in a data leak",
            "E-mel anda ditemui dalam kebocoran data",
            "\u60a8\u7684\u90ae\u7bb1\u51fa\u73b0\u5728\u6570\u636e\u6cc4\u9732\u4e2d");
        String body = t(c,
            email + " is in the \"" + breach + "\" leak. Change that password and turn on 2-step verification.",
            email + " ada dalam kebocoran \"" + breach + "\". Tukar kata laluan itu dan hidupkan pengesahan 2 langkah.",
            email + " \u51fa\u73b0\u5728\u201c" + breach + "\u201d\u6cc4\u9732\u4e8b\u4ef6\u4e2d\u3002\u8bf7\u66f4\u6539\u8be5\u5bc6\u7801\u5e76\u5f00\u542f\u4e24\u6b65\u9a8c\u8bc1\u3002");
        // The ID is 6000 plus the low 8 bits of incident (6000..6255); incidents 256 apart share a
        // slot.
        mgr(c).notify(ID_LEAK_BASE + (incident & 0xFF), base(c, CH_ALERT)
            .setContentTitle(title).setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(open(c, "leak", 12)).build());
    }

    /**
     * Removes any notification by ID, including the computed base-plus-offset ones.
     */
    static void cancel(Context c, int id) { mgr(c).cancel(id); }
}

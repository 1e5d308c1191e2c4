/*
 * Checks apps and files on the device for malware by combining local clues with a server lookup of
 * content hashes. scan() and scanOne() build Target objects (apps from PackageManager, files from
 * folder walks or watcher events) and hand them to run(). run() hashes each target, applies local
 * checks to files and asks the server about any hash not yet checked against the current database
 * version. It then merges the results into the stored threat list through update(). A hash cache,
 * the threat list and the AI verdicts live in JSON files in app storage, and every
 * read-modify-write of those files is done under LOCK. Folder watchers debounce new files onto a
 * worker thread that calls scanOne().
 */
package com.torviza.shieldmobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Virus checker. Reads installed apps and files in common folders, makes a
 * fingerprint of each one, and checks it against the malware database on the
 * server (the file itself never leaves the phone, only the fingerprint does).
 * It also reads local clues: real file type, double extension, and app
 * permissions. In Full mode an AI check takes a second look at a short list
 * of files the quick checks could not clear.
 */
final class Av {

    /**
     * Severity levels stored in Target.sev and in threat records; rank() sorts them in this order,
     * and CAUTION records are neither counted as open threats nor notified.
     */
    static final String HIGH = "high", MED = "medium", CAUTION = "caution";

    /** Progress of a running scan ("12 / 240"); empty when idle. For the UI. */
    static volatile String progress = "";

    // Where most files arrive: downloads, chats, bluetooth.
    private static final String[] FOLDERS = {
            "Download", "Documents", "Bluetooth",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Documents/Sent",
            "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/WhatsApp Business Documents",
            "WhatsApp/Media/WhatsApp Documents",
            "WhatsApp Business/Media/WhatsApp Business Documents",
            "Download/Telegram", "Telegram/Telegram Documents",
            "Android/media/org.telegram.messenger/Telegram/Telegram Documents",
    };
    private static final long MAX_FILE = 200L * 1024 * 1024;   // bigger files are skipped
    /**
     * Installed app packages above this size are left out by appTargets().
     */
    private static final long MAX_APP = 400L * 1024 * 1024;
    /**
     * Shared by every folder of one scan, because walk() fills a single list; once it is reached,
     * the remaining folders return at their first entry.
     */
    private static final int MAX_FILES = 3000;                  // cap for one scan
    /**
     * walk() starts each common folder at depth 0 and only descends while depth is below this
     * value.
     */
    private static final int MAX_DEPTH = 4;
    /**
     * Caps how many askAi() calls one update() makes, so the remaining candidates wait for a later
     * Full scan.
     */
    private static final int AI_PER_SCAN = 3;                   // AI reads a short list of files per Full scan
    /**
     * Extensions treated as installable app packages; only plain "apk" gets a full PackageManager
     * parse in apkChecks(), while the others are flagged as bundles.
     */
    private static final Set<String> APK = set("apk", "xapk", "apks", "apkm");
    /**
     * Extensions for desktop programs and scripts; localChecks() reports them as win_prog.
     */
    private static final Set<String> WIN = set("exe", "scr", "com", "bat", "cmd", "vbs",
            "vbe", "js", "jse", "wsf", "wsh", "ps1", "msi", "lnk", "hta", "cpl", "pif", "jar");
    /**
     * Office formats that carry macros by definition, flagged without opening the file.
     */
    private static final Set<String> MACRO = set("docm", "xlsm", "pptm", "dotm", "xltm", "xlam", "ppam");
    /**
     * The empty string lets files without an extension through fileTarget(), since ext() returns
     * "" for them.
     */
    private static final Set<String> DOCS = set("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "rtf", "zip", "rar", "7z", "html", "htm", "iso", "img", "dex", "so", "bin", "txt",
            "csv", "jpg", "jpeg", "png", "mp4", "mp3", "dat", "tmp", "");

    /**
     * Serialises run(), askAi(), act() and appGone() so that no two of them read and rewrite the
     * threat file at the same time.
     */
    private static final Object LOCK = new Object();
    /**
     * Set for the whole of run(), including the network calls, and cleared in its finally block.
     */
    static volatile boolean scanning;

    /** "off" | "apps" | "full". */
    static String level(Context c) {
        // A missing "av" state object or a missing "level" field both give "apps", so apps are
        // scanned by default.
        JSONObject av = Prefs.state(c).optJSONObject("av");
        return av != null ? av.optString("level", "apps") : "apps";
    }

    /** Whether storage access is granted (needed for folder scans). */
    static boolean filesAllowed(Context c) {
        // From API 30 folder scans need all-files access; older releases only need the
        // read-storage runtime permission.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return c.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The real folders that exist on this phone. */
    static List<File> folders() {
        List<File> out = new ArrayList<>();
        // Only folders that exist are returned, so scans and watch() skip chat-app paths that are
        // absent on this device.
        File root = Environment.getExternalStorageDirectory();
        for (String f : FOLDERS) {
            File d = new File(root, f);
            if (d.isDirectory()) out.add(d);
        }
        return out;
    }

    /** Where a file came from, shown to the user. */
    static String fromOf(String path) {
        // The checks run in order and the first match wins, so a chat-app folder inside Download
        // gets the chat label, not "download".
        String p = path.toLowerCase(Locale.US);
        if (p.contains("whatsapp")) return "whatsapp";
        if (p.contains("telegram")) return "telegram";
        if (p.contains("/bluetooth")) return "bluetooth";
        if (p.contains("/download")) return "download";
        return "other";
    }

    private static String ext(String name) {
        // Returns the lower-cased text after the last dot: "Scan.PDF" gives "pdf", while "notes"
        // and "archive." both give "".
        int i = name.lastIndexOf('.');
        return (i < 0 || i == name.length() - 1) ? "" : name.substring(i + 1).toLowerCase(Locale.US);
    }

    /** "Download/invoice.apk" style label, path without the full prefix. */
    static String shortPath(String path) {
        // Keeps only the last folder name, e.g. "/storage/emulated/0/Download/a.apk" gives
        // "Download/a.apk".
        File f = new File(path);
        File parent = f.getParentFile();
        String p = parent == null ? "" : parent.getName() + "/";
        return p + f.getName();
    }

    /**
     * One thing to check. [key] fingerprints the exact file so a changed file
     * is scanned again; [why]/[sev] are local findings; [meta] is the APK
     * summary the AI check reads; [trusted] is Trusted's verdict on the signing cert.
     */
    static final class Target {
        String kind;            // "app" | "file"
        String pkg;             // app only
        String path;            // file path / app's source apk
        String label, from;
        long size;
        /**
         * Apps use package, last update time and size; files use path, size and modified time. Any
         * change to these misses the hash cache and forces a rehash.
         */
        String key;             // fingerprint key
        String s, m;            // SHA-256 and MD5 hex
        String sev;             // high | medium | caution | null
        final List<String> why = new ArrayList<>();
        JSONObject meta;
        /**
         * Only apkChecks() sets this, after a successful archive parse; localChecks() then uses it
         * to clear findings for honestly named APKs.
         */
        boolean trusted;
    }

    // ---- targets --------------------------------------------------------

    /** Every user-installed app's APK except this one, via PackageManager. */
    private static List<Target> appTargets(Context c) {
        List<Target> out = new ArrayList<>();
        PackageManager pm = c.getPackageManager();
        // Flag 0 requests no extra package details; only the ApplicationInfo is needed here.
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai == null || pi.packageName.equals(c.getPackageName())) continue;
            // Preinstalled apps and updates to them are skipped, as is this app itself.
            if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) continue;
            File apk = new File(ai.sourceDir);
            if (!apk.canRead() || apk.length() > MAX_APP) continue;
            Target t = new Target();
            t.kind = "app";
            t.pkg = pi.packageName;
            t.path = ai.sourceDir;
            t.size = apk.length();
            t.from = "installed";
            t.label = String.valueOf(pm.getApplicationLabel(ai));
            // For example "a:com.x|1700000000000|5242880". Reinstalling the same version at the
            // same size gives a new update time and so a new key.
            t.key = "a:" + pi.packageName + "|" + pi.lastUpdateTime + "|" + t.size;
            out.add(t);
        }
        return out;
    }

    /** Walk a folder a few levels deep, collecting files worth checking. */
    private static void walk(File dir, int depth, List<Target> out, Set<String> seen) {
        // listFiles() returns null for unreadable or vanished folders; that folder is then skipped
        // silently.
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            // Checked before each entry, so the list never grows past MAX_FILES.
            if (out.size() >= MAX_FILES) return;
            if (f.isDirectory()) {
                // Hidden folders are not entered; hidden files at the current level are still
                // offered to fileTarget().
                if (depth < MAX_DEPTH && !f.getName().startsWith(".")) walk(f, depth + 1, out, seen);
                continue;
            }
            Target t = fileTarget(f);
            // seen holds absolute paths, so a folder listed in FOLDERS and also reached as a
            // subfolder of another listed folder yields each file once.
            if (t != null && seen.add(t.path)) out.add(t);
        }
    }

    /** Make a target for one file, or null when it is not worth checking. */
    static Target fileTarget(File f) {
        // Empty files and files over MAX_FILE are dropped before the extension filter.
        if (!f.isFile() || f.length() == 0 || f.length() > MAX_FILE) return null;
        String ext = ext(f.getName());
        if (!APK.contains(ext) && !WIN.contains(ext) && !MACRO.contains(ext) && !DOCS.contains(ext)) return null;
        // Media files get a tighter limit: a 50 MB mp4 is skipped, while a 20 MB one is still
        // hashed.
        if (set("jpg", "jpeg", "png", "mp4", "mp3").contains(ext) && f.length() > 30L * 1024 * 1024) return null;
        Target t = new Target();
        t.kind = "file";
        t.path = f.getAbsolutePath();
        t.size = f.length();
        t.label = f.getName();
        t.from = fromOf(t.path);
        // The modified time is part of the key, so a file rewritten in place at the same size is
        // still rehashed.
        t.key = "f:" + t.path + "|" + t.size + "|" + f.lastModified();
        return t;
    }

    // ---- local checks ---------------------------------------------------

    private static byte[] head(File f, int n) {
        // Reads up to n bytes for the magic-number checks; on any failure it returns an empty
        // array, which makes every header test false.
        byte[] b = new byte[n];
        try (InputStream in = new FileInputStream(f)) {
            int got = in.read(b);
            // A short file gives a shorter array, e.g. a 2-byte file with n=4 returns 2 bytes;
            // read() returning -1 is clamped to 0 bytes.
            return got < n ? Arrays.copyOf(b, Math.max(0, got)) : b;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** A zip is an app package when it holds another app's code. */
    private static boolean zipHasApp(File f) {
        try (ZipFile z = new ZipFile(f)) {
            Enumeration<? extends ZipEntry> en = z.entries();
            int seen = 0;
            // Looks at no more than 5000 entries, so a zip with a huge entry list cannot hold the
            // scan for long.
            while (en.hasMoreElements() && seen++ < 5000) {
                String n = en.nextElement().getName();
                if (n.equals("AndroidManifest.xml") || n.equals("classes.dex") || n.endsWith(".apk")) return true;
            }
        } catch (Exception e) {
            // not a zip: nothing to read
        }
        return false;
    }

    /** DOCX/XLSX/PPTX with an embedded macro project. */
    private static boolean zipHasMacro(File f) {
        try (ZipFile z = new ZipFile(f)) {
            // Checks the macro project path for each of the three Office zip layouts; a missing
            // entry or a file that does not open as a zip gives false.
            return z.getEntry("word/vbaProject.bin") != null
                    || z.getEntry("xl/vbaProject.bin") != null
                    || z.getEntry("ppt/vbaProject.bin") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Local clues: what the file really is vs its name, double extensions,
     * Windows programs, macros, and permissions for APKs. Adds findings to
     * [t.why] and sets [t.sev].
     */
    private static void localChecks(Context c, Target t) {
        File f = new File(t.path);
        String name = f.getName().toLowerCase(Locale.US);
        String ext = ext(name);
        // The header decides whether the file is really a zip or a Windows executable, whatever
        // its name says.
        byte[] h = head(f, 4);
        boolean zip = h.length >= 4 && h[0] == 0x50 && h[1] == 0x4B && h[2] == 0x03 && h[3] == 0x04;
        boolean exe = h.length >= 2 && h[0] == 0x4D && h[1] == 0x5A;
        // Takes the extension before the last one: for "report.pdf.apk" the substring is
        // "report.pdf", so base is "pdf" and doubleExt becomes true.
        String base = ext(name.substring(0, Math.max(0, name.length() - ext.length() - 1)));

        boolean doubleExt = !base.isEmpty() && set("pdf", "doc", "docx", "jpg", "jpeg", "png",
                "mp4", "xls", "xlsx", "txt").contains(base) && (APK.contains(ext) || WIN.contains(ext));
        if (doubleExt) t.why.add("double_ext");

        // A non-APK name is opened with zipHasApp() only when the header is a zip, so ordinary
        // files are not parsed as archives.
        boolean isPackage = APK.contains(ext) || (zip && !APK.contains(ext) && zipHasApp(f));
        if (isPackage) {
            if (!APK.contains(ext)) {
                t.why.add("disguised_apk");       // an installable app hiding under another extension
                t.sev = HIGH;
            }
            if (APK.contains(ext)) {
                apkChecks(c, t, f, ext);
            } else {
                apkChecks(c, t, f, "apk");        // a zip that is really an app: same permission rules
            }
            // The clear needs an APK extension because t.trusted is only set by the full parse; a
            // trusted app inside a renamed zip still keeps disguised_apk.
            if (t.trusted && !doubleExt && APK.contains(ext)) {
                // Trusted signer and an honest name: nothing to report.
                t.why.clear();
                t.sev = null;
                t.meta = null;
                return;
            }
            // Any package that was not cleared reports at least MED, and a double extension always
            // raises it to HIGH.
            if (t.sev == null) t.sev = MED;
            if (doubleExt) t.sev = HIGH;
            return;
        }

        // A desktop-program name is reported by its extension; a desktop program hidden under
        // another extension is caught only by its header.
        if (WIN.contains(ext) || exe) {
            if (WIN.contains(ext)) {
                t.why.add("win_prog");
                t.sev = doubleExt ? HIGH : CAUTION;
            } else {
                t.why.add("win_hidden");          // a Windows program under another extension
                t.sev = MED;
            }
            return;
        }

        // A docx/xlsx/pptx counts as a macro file only if its header is a zip and it contains a
        // macro project.
        if (MACRO.contains(ext) || (zip && set("docx", "xlsx", "pptx").contains(ext) && zipHasMacro(f))) {
            t.why.add("macro");
            t.sev = CAUTION;
        }
    }

    /** Read an APK's permissions the way the phone sees them. */
    private static void apkChecks(Context c, Target t, File f, String ext) {
        // Added for every package, so alert() can tell app-file findings apart through the why
        // list.
        t.why.add("apk_file");
        JSONObject meta = new JSONObject();
        try {
            meta.put("file_name", f.getName()).put("from", t.from).put("size", t.size);
            // Multi-package bundles are not parsed; meta then holds only name, source and size.
            if (!"apk".equals(ext)) {
                t.why.add("apk_bundle");   // an .apks/.xapk holds several apks
                t.meta = meta;
                return;
            }
            PackageManager pm = c.getPackageManager();
            int flags = PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_ACTIVITIES;
            // From API 28 the signing certificates come through signingInfo; older releases use
            // the legacy signatures field, and certOf() reads whichever one is present.
            flags |= Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            // null means the archive could not be parsed; meta keeps only the base fields and
            // t.trusted stays false.
            PackageInfo p = pm.getPackageArchiveInfo(t.path, flags);
            if (p == null) {
                t.meta = meta;
                return;
            }
            ApplicationInfo ai = p.applicationInfo;
            if (ai != null) {
                ai.sourceDir = t.path;       // needed to name the app before install
                ai.publicSourceDir = t.path;
                try {
                    t.label = pm.getApplicationLabel(ai) + " (" + f.getName() + ")";
                    meta.put("label", String.valueOf(pm.getApplicationLabel(ai)));
                } catch (Exception ignored) {}
                meta.put("target_sdk", ai.targetSdkVersion);
            }
            t.pkg = p.packageName;
            // The trust verdict rests on Trusted, fed with the package's certificate hash, and is
            // used by localChecks().
            t.trusted = Trusted.isTrusted(c, Trusted.certSha(p));

            meta.put("pkg", p.packageName).put("version", p.versionName == null ? "" : p.versionName);
            JSONArray perms = new JSONArray();
            Set<String> permSet = new HashSet<>();
            // Requested permissions go into meta for the AI check and into a set for the lookups
            // below.
            if (p.requestedPermissions != null) for (String perm : p.requestedPermissions) {
                perms.put(perm);
                permSet.add(perm);
            }
            meta.put("perms", perms);

            boolean access = false, notif = false;
            // Services protected by these bind permissions show the app declares an accessibility
            // or notification-listener service.
            if (p.services != null) for (ServiceInfo s : p.services) {
                if ("android.permission.BIND_ACCESSIBILITY_SERVICE".equals(s.permission)) access = true;
                if ("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE".equals(s.permission)) notif = true;
            }
            boolean admin = false, smsRecv = false;
            // A receiver protected by the device-admin bind permission marks a device admin; one
            // protected by BROADCAST_SMS receives incoming SMS.
            if (p.receivers != null) for (ActivityInfo r : p.receivers) {
                if ("android.permission.BIND_DEVICE_ADMIN".equals(r.permission)) admin = true;
                if ("android.permission.BROADCAST_SMS".equals(r.permission)) smsRecv = true;
            }
            // SMS access counts when either SMS permission is requested or an SMS receiver is
            // declared.
            boolean readSms = permSet.contains("android.permission.READ_SMS")
                    || permSet.contains("android.permission.RECEIVE_SMS") || smsRecv;
            // Recorded in meta for the AI check only; it adds no finding to why.
            boolean hidesIcon = pm.getLaunchIntentForPackage(p.packageName) == null
                    && (p.activities == null || p.activities.length == 0);

            if (readSms) t.why.add("apk_sms");
            if (access) t.why.add("apk_access");
            if (notif) t.why.add("apk_notif");
            if (admin) t.why.add("apk_admin");
            if (permSet.contains("android.permission.SYSTEM_ALERT_WINDOW")) t.why.add("apk_overlay");
            if (permSet.contains("android.permission.REQUEST_INSTALL_PACKAGES")) t.why.add("apk_install");
            // Only these four capabilities raise severity here; overlay and install-packages add
            // findings but leave sev unchanged.
            if (readSms || access || notif || admin) t.sev = HIGH;

            meta.put("accessibility", access).put("notifications", notif).put("device_admin", admin)
                    .put("sms_receiver", smsRecv)
                    .put("boot", permSet.contains("android.permission.RECEIVE_BOOT_COMPLETED"))
                    .put("overlay", permSet.contains("android.permission.SYSTEM_ALERT_WINDOW"))
                    .put("hides_icon", hidesIcon).put("cert", certOf(p));
            // A snapshot of the findings so far, including double_ext or disguised_apk added
            // earlier by localChecks().
            meta.put("local_risk", String.join(", ", t.why));
        } catch (Exception ignored) {
            // half-read apk: keep what we have
        }
        // Also reached after a caught exception, so a partly read APK keeps whatever fields were
        // already put.
        t.meta = meta;
    }

    /** "CN=..., O=... sha256:aabb..." — cert subject plus the start of its SHA-256, or "". */
    private static String certOf(PackageInfo p) {
        try {
            Signature[] s;
            // Only the first signer is used when the package has several.
            if (Build.VERSION.SDK_INT >= 28 && p.signingInfo != null) s = p.signingInfo.getApkContentsSigners();
            else s = p.signatures;
            if (s == null || s.length == 0) return "";
            X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(s[0].toByteArray()));
            // The hash is taken over the encoded certificate bytes and cut to 16 hex characters,
            // which is 8 bytes.
            return x.getSubjectX500Principal().getName() + " sha256:"
                    + hex(MessageDigest.getInstance("SHA-256").digest(s[0].toByteArray())).substring(0, 16);
        } catch (Exception e) {
            return "";
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Two lower-case digits per byte, negatives included: {0x0f, (byte) 0xa0} gives "0fa0".
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        return sb.toString();
    }

    /** Fingerprint a file: SHA-256 and MD5 of the whole content. */
    private static boolean hash(Target t) {
        // Streams the file once through both digests in 64 KiB blocks, so large files are never
        // held in memory.
        try (InputStream in = new FileInputStream(t.path)) {
            MessageDigest s = MessageDigest.getInstance("SHA-256");
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[1 << 16];
            // read() returns -1 at the end of the stream, which ends the loop.
            for (int r; (r = in.read(buf)) > 0; ) {
                s.update(buf, 0, r);
                m.update(buf, 0, r);
            }
            t.s = hex(s.digest());
            t.m = hex(m.digest());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- scans ----------------------------------------------------------

    /** Full scan: every app, and files in the common folders when allowed. */
    static String scan(Context c) {
        // With level "apps" only apps are scanned; files also need "full" plus storage access.
        String level = level(c);
        if ("off".equals(level)) return "off";
        List<Target> targets = appTargets(c);
        int apps = targets.size();
        boolean files = "full".equals(level) && filesAllowed(c);
        if (files) {
            Set<String> seen = new HashSet<>();
            for (File dir : folders()) walk(dir, 0, targets, seen);
        }
        String err = run(c, targets, true, files);
        // The file count includes every listed file, even those that later fail to hash.
        Prefs.sp(c).edit().putInt("av_apps", apps).putInt("av_files", targets.size() - apps)
                .putLong("av_scan_t", System.currentTimeMillis()).apply();
        return err;
    }

    /** Check one target. Files need Full. */
    static void scanOne(Context c, Target t) {
        // Returns quietly for a null target, which changed() can pass when fileTarget() rejects
        // the file.
        if (t == null || "off".equals(level(c))) return;
        if ("file".equals(t.kind) && !"full".equals(level(c))) return;
        List<Target> one = new ArrayList<>();
        one.add(t);
        run(c, one, false, false);
    }

    /** The target for one installed app, or null. */
    static Target appTarget(Context c, String pkg) {
        // Rebuilds the whole app list, so a system, unreadable or oversized package gives null
        // like an unknown one.
        for (Target t : appTargets(c)) if (t.pkg.equals(pkg)) return t;
        return null;
    }

    /**
     * Returns null on success, or "off", "limit", "offline" or "error". fullScan decides whether
     * the cache and the threat list are rebuilt or patched; filesListed tells update() whether
     * file records can be judged.
     */
    private static String run(Context c, List<Target> targets, boolean fullScan, boolean filesListed) {
        synchronized (LOCK) {
            scanning = true;
            try {
                // Cache layout: key -> {s, m, db, bad}, where db is the database version of the
                // last check and bad is "name|src" or "".
                JSONObject cache = readJson(c, "av_cache.json", new JSONObject());
                JSONObject st = Prefs.state(c).optJSONObject("av");
                // The server's current database version as held in app state; 0 when it is
                // unknown.
                int dbNow = st == null ? 0 : st.optInt("db");
                // A full scan keeps only entries for what it sees now; lookups still use the old cache.
                JSONObject next = fullScan ? new JSONObject() : cache;

                // 1) local pass: fingerprints (cached by file identity) + hints.
                List<Target> check = new ArrayList<>();
                // Progress counts targets as they are visited, including cache hits and failed
                // hashes.
                int done = 0;
                for (Target t : targets) {
                    progress = (++done) + " / " + targets.size();
                    // A cache hit reuses the stored hashes and skips reading the file again.
                    JSONObject e = cache.optJSONObject(t.key);
                    if (e != null) {
                        t.s = e.optString("s");
                        t.m = e.optString("m");
                    } else if (!hash(t)) continue;
                    // Local checks always run again, even on a cache hit, because their results
                    // are not cached; apps never get them.
                    if ("file".equals(t.kind)) localChecks(c, t);
                    // The previous verdict and database version carry over, so a cached hit is
                    // still reported when no online check follows.
                    JSONObject keep = new JSONObject().put("s", t.s).put("m", t.m)
                            .put("db", e == null ? 0 : e.optInt("db")).put("bad", e == null ? "" : e.optString("bad"));
                    next.put(t.key, keep);
                    // Examples: a new entry (db 0) is checked; db 3 against dbNow 4 is checked; db
                    // 4 against dbNow 4 is not.
                    boolean dbStale = e == null || e.optInt("db") < dbNow || e.optInt("db") == 0;
                    if (dbStale) check.add(t);
                }

                Map<String, String> bad = new HashMap<>();   // full sha -> "name|src"
                // Seeds the verdicts from the cache; for a single-target scan this covers the
                // whole old cache, not just the current target.
                for (Iterator<String> it = next.keys(); it.hasNext(); ) {
                    JSONObject e = next.optJSONObject(it.next());
                    if (e != null && !e.optString("bad").isEmpty()) bad.put(e.optString("s"), e.optString("bad"));
                }

                // 2) online pass: ask the server about fingerprints not checked against the current database.
                String err = null;
                // Batches of 300: with 650 hashes the loop sends 0–299, 300–599 and 600–649, and
                // the progress line reads 300, 600, then 650 of 650.
                for (int off = 0; off < check.size(); off += 300) {
                    JSONArray items = new JSONArray();
                    List<Target> chunk = check.subList(off, Math.min(check.size(), off + 300));
                    for (Target t : chunk) {
                        items.put(new JSONObject().put("s", t.s).put("m", t.m).put("n", t.size));
                    }
                    progress = "online " + Math.min(check.size(), off + 300) + " / " + check.size();
                    try {
                        JSONObject res = Api.post(c, "/v1/av/check", new JSONObject().put("items", items));
                        // When the response carries no "db", the known version is assumed.
                        int dbOut = res.optInt("db", dbNow);
                        Map<String, String> found = new HashMap<>();
                        JSONArray f = res.optJSONArray("found");
                        if (f != null) for (int i = 0; i < f.length(); i++) {
                            JSONObject o = f.optJSONObject(i);
                            if (o != null) found.put(o.optString("s"), o.optString("name") + "|" + o.optString("src"));
                        }
                        for (Target t : chunk) {
                            JSONObject e = next.optJSONObject(t.key);
                            if (e == null) continue;
                            // The stored version is at least 1, so a checked entry never looks
                            // unchecked just because the server sent 0.
                            e.put("db", Math.max(1, dbOut)).put("bad", found.containsKey(t.s) ? found.get(t.s) : "");
                            if (found.containsKey(t.s)) bad.put(t.s, found.get(t.s));
                            else bad.remove(t.s);
                        }
                    } catch (Api.Fail f) {
                        // On failure the remaining batches are skipped; their entries keep db 0
                        // and are retried on the next scan.
                        err = f.code == 403 ? "off" : f.code == 429 ? "limit" : "offline";
                        break;
                    } catch (Exception e) {
                        err = "offline";
                        break;
                    }
                }
                // A cache that grows past 6000 entries is replaced by an empty one, so the next
                // scan rehashes everything.
                writeJson(c, "av_cache.json", next.length() > 6000 ? new JSONObject() : next);

                // 3) merge with existing history, preserving user choices.
                update(c, targets, bad, fullScan, filesListed);
                return err;
            } catch (JSONException e) {
                return "error";
            } finally {
                scanning = false;
                progress = "";
            }
        }
    }

    // ---- threat records -------------------------------------------------

    private static void update(Context c, List<Target> targets, Map<String, String> bad, boolean fullScan,
                               boolean filesListed) throws JSONException {
        // Turns scan results into threat records keyed by id(), keeping first-seen time, ignore
        // state and AI verdicts from earlier records.
        JSONArray old = threats(c);
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            if (o != null) byId.put(o.optString("id"), o);
        }
        Map<String, JSONObject> now = new HashMap<>();
        // A full scan starts from nothing, so records for apps or files it no longer lists
        // disappear.
        if (!fullScan) now.putAll(byId);        // single-target scans only change that target
        // A full scan without files listed still keeps earlier file records whose files exist.
        if (fullScan && !filesListed) {
            // Full but without file access: keep file threats we already knew.
            for (JSONObject o : byId.values()) {
                if ("file".equals(o.optString("kind")) && new File(o.optString("path")).exists())
                    now.put(o.optString("id"), o);
            }
        }

        List<JSONObject> fresh = new ArrayList<>();
        List<Target> aiPick = new ArrayList<>();
        for (Target t : targets) {
            // Targets that failed hashing get no record and do not remove an existing one.
            if (t.s == null) continue;
            String hit = bad.get(t.s);
            // With no database hit and no local severity, the target is clean and any earlier
            // record is removed.
            if (hit == null && t.sev == null) {
                // Clean: drop any earlier record.
                now.remove(id(t));
                continue;
            }
            String tid = id(t);
            JSONObject prev = byId.get(tid);
            JSONObject r = new JSONObject().put("id", tid).put("kind", t.kind).put("path", t.path)
                    .put("pkg", t.pkg == null ? "" : t.pkg).put("label", t.label).put("from", t.from)
                    .put("s", t.s).put("t", prev != null ? prev.optLong("t") : System.currentTimeMillis() / 1000);
            JSONArray why = new JSONArray();
            for (String w : t.why) why.put(w);
            // A database hit always gives HIGH, whatever the local checks found; the stored
            // "name|src" is split at the first bar.
            if (hit != null) {
                String[] p = hit.split("\\|", 2);
                r.put("sev", HIGH).put("src", "db").put("name", p[0]).put("db_src", p.length > 1 ? p[1] : "");
            } else {
                r.put("sev", t.sev).put("src", "check").put("name", "");
            }
            r.put("why", why);
            // Only "ignored" survives a rescan; every other earlier state becomes "open".
            r.put("state", prev != null ? ("ignored".equals(prev.optString("state")) ? "ignored" : "open") : "open");
            // Re-applying the stored verdict keeps its effect on sev, since sev was just rebuilt
            // from scratch.
            if (prev != null && prev.has("ai")) applyAi(r, prev.optJSONObject("ai"));
            if (t.meta != null) r.put("meta", t.meta);
            now.put(tid, r);
            if (prev == null) fresh.add(r);
            // AI candidates are files with APK metadata, no database hit, no earlier verdict and a
            // severity above caution.
            if (hit == null && "file".equals(t.kind) && t.meta != null && !r.has("ai")
                    && !CAUTION.equals(r.optString("sev"))) aiPick.add(t);
        }

        // Drop files that no longer exist and apps that are no longer installed.
        JSONArray keep = new JSONArray();
        for (JSONObject r : now.values()) {
            // Pruning covers records kept from earlier scans as well as new ones.
            if ("file".equals(r.optString("kind")) && !new File(r.optString("path")).exists()) continue;
            if ("app".equals(r.optString("kind")) && !installed(c, r.optString("pkg"))) continue;
            keep.put(r);
        }
        // Written before the AI calls, because askAi() re-reads the threat list from disk to find
        // the record.
        writeThreats(c, sorted(keep));

        // 4) AI check (Full only): first opinions on a few files the quick
        //    checks could not clear, then notify for everything new.
        if ("full".equals(level(c))) {
            // The post-decrement lets through exactly AI_PER_SCAN targets, e.g. 3, then stops.
            int left = AI_PER_SCAN;
            for (Target t : aiPick) {
                if (left-- <= 0) break;
                askAi(c, id(t), null);
            }
        }
        for (JSONObject r : fresh) {
            // Reads the record back from disk so that an AI verdict just written is reflected in
            // the alert.
            JSONObject full = find(c, r.optString("id"));
            alert(c, full != null ? full : r);
        }
    }

    private static boolean installed(Context c, String pkg) {
        // Any lookup failure, including a missing package, counts as not installed.
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String id(Target t) {
        // A file id joins content hash and path hash, so the same content at two paths gives two
        // records, and new content at one path gives a new record.
        return "app".equals(t.kind) ? "a:" + t.pkg : "f:" + t.s + ":" + t.path.hashCode();
    }

    private static JSONArray sorted(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.optJSONObject(i));
        // List.sort is stable, so records of equal rank keep their earlier order.
        list.sort((x, y) -> rank(x) - rank(y));
        JSONArray out = new JSONArray();
        for (JSONObject o : list) out.put(o);
        return out;
    }

    private static int rank(JSONObject o) {
        // Open HIGH ranks 0, open MED 1, anything else 2; ignored adds 10, so an ignored HIGH (10)
        // sorts after an open caution (2).
        int sev = HIGH.equals(o.optString("sev")) ? 0 : MED.equals(o.optString("sev")) ? 1 : 2;
        int st = "ignored".equals(o.optString("state")) ? 10 : 0;
        return sev + st;
    }

    // ---- storage helpers --------------------------------------------------

    private static Set<String> set(String... xs) {
        // Returns a new mutable set on each call; fileTarget() and localChecks() build small sets
        // inline this way.
        return new HashSet<>(Arrays.asList(xs));
    }

    private static JSONObject readJson(Context c, String name, JSONObject fallback) {
        File f = new File(c.getFilesDir(), name);
        // Any read or parse failure gives the fallback, so a damaged file behaves like a missing
        // one.
        if (!f.isFile()) return fallback;
        try (InputStream in = new FileInputStream(f)) {
            return new JSONObject(new String(Api.readAll(in, 8_000_000), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void writeJson(Context c, String name, JSONObject o) {
        // Writes to a temporary file and renames it, so readers see either the old or the new
        // content; on a write error the existing file is left untouched.
        File tmp = new File(c.getFilesDir(), name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        tmp.renameTo(new File(c.getFilesDir(), name));
    }

    static JSONArray threats(Context c) {
        // The threat file wraps the array as {"t": [...]}; a missing array gives an empty one.
        JSONArray a = readJson(c, "av_threats.json", new JSONObject()).optJSONArray("t");
        return a == null ? new JSONArray() : a;
    }

    private static void writeThreats(Context c, JSONArray a) {
        try {
            writeJson(c, "av_threats.json", new JSONObject().put("t", a));
        } catch (JSONException ignored) {}
    }

    /** Open threats worth notifying, for the status card. */
    static int openCount(Context c) {
        JSONArray a = threats(c);
        int n = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Open records of caution severity are excluded, matching the rule that alert() uses.
            if (o != null && "open".equals(o.optString("state")) && !CAUTION.equals(o.optString("sev"))) n++;
        }
        return n;
    }

    static JSONObject summary(Context c) throws JSONException {
        // The scan time is stored in milliseconds and reported here in seconds.
        return new JSONObject().put("threats", openCount(c))
                .put("files", Prefs.sp(c).getInt("av_files", 0))
                .put("apps", Prefs.sp(c).getInt("av_apps", 0))
                .put("scan_t", Prefs.sp(c).getLong("av_scan_t", 0) / 1000)
                .put("perm", filesAllowed(c));
    }

    static JSONObject find(Context c, String id) {
        JSONArray a = threats(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Reads from disk each time, so it sees writes made by other methods.
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }

    /** Merge an AI opinion into a record: it never downgrades a database hit. */
    private static void applyAi(JSONObject r, JSONObject ai) throws JSONException {
        // A null verdict leaves the record unchanged.
        if (ai == null) return;
        r.put("ai", ai);
        String v = ai.optString("verdict");
        // A malware verdict raises the record to HIGH and fills in a name only if the database
        // gave none.
        if ("malware".equals(v)) {
            r.put("sev", HIGH).put("src", "ai");
            if (r.optString("name").isEmpty()) r.put("name", ai.optString("kind"));
        } else if ("suspicious".equals(v) && CAUTION.equals(r.optString("sev"))) {
            r.put("sev", MED);
        } else if ("safe".equals(v) && !"db".equals(r.optString("src"))
                && !String.valueOf(r.optJSONArray("why")).contains("disguised")) {
            r.put("sev", CAUTION);   // lighten local findings unless the file is disguised
        }
    }

    /**
     * Ask the AI check about one threat. Persists the opinion, updates the AI
     * usage counter, and alerts when a new verdict is malware. Returns null on
     * success or a short code for the caller ("limit", "off", "offline", "none").
     */
    static String askAi(Context c, String id, String lang) {
        // "none" when the record is gone or has no APK metadata to send.
        JSONObject r = find(c, id);
        if (r == null || !r.has("meta")) return "none";
        try {
            JSONObject res = Api.post(c, "/v1/av/apk",
                    new JSONObject().put("s", r.optString("s")).put("lang", lang == null ? Prefs.lang(c) : lang)
                            .put("meta", r.optJSONObject("meta")));
            JSONObject ai = new JSONObject().put("verdict", res.optString("verdict"))
                    .put("headline", res.optString("headline")).put("kind", res.optString("kind"))
                    .put("reasons", res.optJSONArray("reasons")).put("advice", res.optJSONArray("advice"));
            // Read before the update, so the event and alert below fire only on a record's first
            // malware verdict from the AI check.
            boolean wasAi = "ai".equals(r.optString("src"));
            // Re-read and write under LOCK so scans and actions do not overwrite each other.
            synchronized (LOCK) {
                // The list is re-read inside the lock, because a scan may have rewritten it during
                // the network call.
                JSONArray a = threats(c);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    if (o != null && id.equals(o.optString("id"))) applyAi(o, ai);
                }
                writeThreats(c, sorted(a));
            }
            // Keep the AI usage counter current.
            JSONObject state = Prefs.state(c);
            JSONObject st = state.optJSONObject("av");
            if (st != null) {
                // Copies the remaining AI allowance from the response; it is saved only when an
                // "av" state object already exists.
                st.put("ai_left", res.optInt("left"));
                Prefs.setState(c, state);
            }
            if ("malware".equals(ai.optString("verdict")) && !wasAi) {
                Prefs.addEvent(c, "malware", ai.optString("kind", "Dangerous APK"), detail(r) + " (AI check)");
                alert(c, find(c, id));
            }
            return null;
        } catch (Api.Fail f) {
            // A 429 status maps to "limit" and a 403 to "off"; every other failure maps to
            // "offline".
            return f.code == 429 ? "limit" : f.code == 403 ? "off" : "offline";
        } catch (Exception e) {
            return "offline";
        }
    }

    private static String detail(JSONObject t) {
        // A one-line subject for events: the short file path, or the app label and package.
        return "file".equals(t.optString("kind"))
                ? "file: " + shortPath(t.optString("path"))
                : "app: " + t.optString("label") + " (" + t.optString("pkg") + ")";
    }

    private static void alert(Context c, JSONObject t) {
        // Closed, ignored and caution records never notify.
        if (t == null || !"open".equals(t.optString("state")) || CAUTION.equals(t.optString("sev"))) return;
        // The once-only key includes the source, so a record can alert again when its source moves
        // from the local check to the AI check or database.
        if (!Prefs.firstTime(c, "av:" + t.optString("id") + ":" + t.optString("src"))) return;
        boolean db = "db".equals(t.optString("src")), ai = "ai".equals(t.optString("src"));
        // Recognises file records from APK findings by the apk_file reason that apkChecks() adds.
        boolean apkFind = "file".equals(t.optString("kind")) && t.optJSONArray("why") != null
                && t.optJSONArray("why").toString().contains("apk_file");
        // Database hits log an event here; AI malware events are logged by askAi() instead.
        if (db) Prefs.addEvent(c, "malware", t.optString("name"), detail(t));
        String name = "file".equals(t.optString("kind")) ? new File(t.optString("path")).getName()
                : t.optString("label");

        String title, text;
        // Three message variants, passed to Notify.t in parallel: confirmed malware, a risky app
        // file, and any other dangerous file.
        if (db || ai) {
            title = Notify.t(c, "Virus found: " + name, "Virus ditemui: " + name, "\u53d1\u73b0\u75c5\u6bd2\uff1a" + name);
            text = Notify.t(c, t.optString("name") + ". Tap to remove it.",
                    t.optString("name") + ". Ketik untuk membuangnya.", t.optString("name") + "\u3002\u70b9\u51fb\u5220\u9664\u3002");
        } else if (apkFind) {
            title = Notify.t(c, "Don't install: " + name, "Jangan pasang: " + name, "\u8bf7\u52ff\u5b89\u88c5\uff1a" + name);
            text = HIGH.equals(t.optString("sev"))
                    ? Notify.t(c, "This app file can read your SMS codes or control your phone. Delete it.",
                    "Fail aplikasi ini boleh membaca kod SMS atau mengawal telefon anda. Padamkannya.",
                    "\u6b64\u5e94\u7528\u6587\u4ef6\u53ef\u8bfb\u53d6\u77ed\u4fe1\u9a8c\u8bc1\u7801\u6216\u63a7\u5236\u624b\u673a\u3002\u8bf7\u5220\u9664\u3002")
                    : Notify.t(c, "An app file from outside the Play Store. Only install it if you trust the sender.",
                    "Fail aplikasi dari luar Play Store. Pasang hanya jika anda percaya pengirimnya.",
                    "\u6765\u81ea Play \u5546\u5e97\u4ee5\u5916\u7684\u5e94\u7528\u6587\u4ef6\u3002\u53ea\u6709\u4fe1\u4efb\u53d1\u9001\u8005\u65f6\u624d\u5b89\u88c5\u3002");
        } else {
            title = Notify.t(c, "Dangerous file: " + name, "Fail berbahaya: " + name, "\u5371\u9669\u6587\u4ef6\uff1a" + name);
            text = Notify.t(c, "Tap to see why.", "Ketik untuk lihat sebabnya.", "\u70b9\u51fb\u67e5\u770b\u539f\u56e0\u3002");
        }
        // The notification id comes from the record id's hash, and act() uses the same hash to
        // cancel it.
        Notify.avThreat(c, title, text, t.optString("id").hashCode());
    }

    /**
     * delete | ignore | unignore on one threat. Deleting a file also drops the
     * record; returns "cannot_delete" when the file stays.
     */
    static String act(Context c, String id, String action) {
        // Rewrites the threat list with the one record changed or removed; ids not found leave the
        // list as it was, though it is still rewritten in sorted order.
        synchronized (LOCK) {
            JSONArray a = threats(c);
            JSONArray out = new JSONArray();
            String err = null;
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                if (id.equals(o.optString("id"))) {
                    try {
                        if ("delete".equals(action) && "file".equals(o.optString("kind"))) {
                            File f = new File(o.optString("path"));
                            // A file that is already gone counts as deleted, so the record is
                            // dropped either way.
                            if (f.delete() || !f.exists()) {
                                if ("db".equals(o.optString("src")) || "ai".equals(o.optString("src")))
                                    Prefs.addEvent(c, "malware", o.optString("name").isEmpty() ? "Dangerous file"
                                            : o.optString("name"), detail(o) + " (deleted)");
                                Notify.cancel(c, Notify.avId(id.hashCode()));
                                continue;   // record removed
                            }
                            // The record stays when the file cannot be removed.
                            err = "cannot_delete";
                        } else if ("ignore".equals(action)) {
                            o.put("state", "ignored");
                        } else if ("unignore".equals(action)) {
                            o.put("state", "open");
                        }
                    } catch (JSONException ignored) {}
                }
                // Apps with "delete", and unknown actions, reach this line with the record
                // unchanged.
                out.put(o);
            }
            writeThreats(c, sorted(out));
            return err;
        }
    }

    /** An app was removed: its record is no longer useful. */
    static void appGone(Context c, String pkg) {
        // Removes only the app record with that package; file records for the same package stay.
        synchronized (LOCK) {
            JSONArray a = threats(c);
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && !("a:" + pkg).equals(o.optString("id"))) out.put(o);
            }
            // Removing an entry does not change the order of the others, so no re-sort is needed.
            writeThreats(c, out);
        }
    }

    // ---- shared-file check -------------------------------------------------

    /**
     * Check a file the user shared: local checks, the fingerprint lookup, and
     * an AI check for risky APK findings. The file itself never leaves the
     * phone, only its fingerprint and summary do.
     */
    static JSONObject checkShared(Context c, File f, String label) throws JSONException {
        // The target gets no key, so the hash cache is neither read nor written and no threat
        // record is created.
        Target t = new Target();
        t.kind = "file";
        t.path = f.getAbsolutePath();
        t.size = f.length();
        t.label = label;
        t.from = "shared";

        JSONObject out = new JSONObject().put("name", label).put("size", t.size);
        // Results carry "verdict": error, off, offline, malware, danger, careful, note or clean.
        if (!hash(t)) return out.put("verdict", "error");
        localChecks(c, t);
        JSONArray why = new JSONArray();
        for (String w : t.why) why.put(w);
        out.put("why", why).put("sev", t.sev == null ? "" : t.sev);

        // Fast path: server knows this exact fingerprint already.
        try {
            // A single-item request in the same form run() sends; the first match decides the name
            // and source.
            JSONObject res = Api.post(c, "/v1/av/check", new JSONObject().put("items",
                    new JSONArray().put(new JSONObject().put("s", t.s).put("m", t.m).put("n", t.size))));
            JSONArray found = res.optJSONArray("found");
            if (found != null && found.length() > 0) {
                Prefs.addEvent(c, "malware", found.optJSONObject(0).optString("name"), "shared file: " + label);
                return out.put("verdict", "malware").put("malware", found.optJSONObject(0).optString("name"))
                        .put("src", found.optJSONObject(0).optString("src"));
            }
        } catch (Api.Fail f2) {
            // Local findings already in out are returned along with the offline or off verdict.
            return out.put("verdict", f2.code == 403 ? "off" : "offline");
        } catch (Exception e) {
            return out.put("verdict", "offline");
        }

        // No exact match: AI check when there is APK metadata and more than a caution.
        if (t.meta != null && !CAUTION.equals(t.sev)) {
            // A failed AI call does not change the verdict; the local severity decides it below.
            try {
                JSONObject res = Api.post(c, "/v1/av/apk", new JSONObject().put("s", t.s).put("lang", Prefs.lang(c))
                        .put("meta", t.meta.put("from", "shared")));
                out.put("ai", res);
                JSONObject state = Prefs.state(c);
                JSONObject st = state.optJSONObject("av");
                if (st != null) {
                    st.put("ai_left", res.optInt("left"));
                    Prefs.setState(c, state);
                }
                if ("malware".equals(res.optString("verdict"))) {
                    Prefs.addEvent(c, "malware", res.optString("kind", "Dangerous APK"), "shared file: " + label + " (AI check)");
                    return out.put("verdict", "malware").put("malware", res.optString("kind"));
                }
            } catch (Api.Fail f2) {
                out.put("ai_err", f2.code == 429 ? "limit" : "offline");
            } catch (Exception ignored) {}
        }
        // Severity maps to a verdict: HIGH to danger, MED to careful, caution to note, none to
        // clean.
        return out.put("verdict", t.sev == null ? "clean" : HIGH.equals(t.sev) ? "danger"
                : MED.equals(t.sev) ? "careful" : "note");
    }

    // ---- live shield: watch folders ----------------------------------------

    private static final List<FileObserver> watchers = new ArrayList<>();
    /**
     * Created once on first watch() and reused afterwards; it runs the debounced scans off the
     * observer threads.
     */
    private static Handler worker;
    /**
     * Path -> the scheduled job for that path, so a later event can cancel the earlier one.
     */
    private static final Map<String, Runnable> pending = new HashMap<>();

    /** Start watching the common folders (Full + permission only). */
    static synchronized void watch(Context c) {
        // Stops existing observers first, so repeated calls never leave duplicate watchers.
        unwatch();
        Context app = c.getApplicationContext();
        // Watching needs level "full" and storage access; otherwise the call only stops the old
        // watchers.
        if (!"full".equals(level(app)) || !filesAllowed(app)) return;
        if (worker == null) {
            HandlerThread t = new HandlerThread("hsm-av");
            t.start();
            worker = new Handler(t.getLooper());
        }
        for (File dir : folders()) {
            final File d = dir;
            FileObserver o;
            // From API 29 FileObserver takes a File; earlier releases need the deprecated
            // path-string constructor.
            if (Build.VERSION.SDK_INT >= 29) {
                o = new FileObserver(d, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                    @Override public void onEvent(int event, String path) {
                        Av.changed(app, d, path);
                    }
                };
            } else {
                @SuppressWarnings("deprecation")
                FileObserver compat = new FileObserver(d.getAbsolutePath(),
                        FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                    @Override public void onEvent(int event, String path) {
                        Av.changed(app, d, path);
                    }
                };
                o = compat;
            }
            // A FileObserver watches only its own folder, so files in subfolders are found only by
            // scan().
            o.startWatching();
            // The list keeps the observers referenced; a FileObserver that is garbage collected
            // stops sending events.
            watchers.add(o);
        }
    }

    static synchronized void unwatch() {
        for (FileObserver o : watchers) {
            // Failures while stopping are ignored, so one broken observer does not keep the others
            // running.
            try { o.stopWatching(); } catch (Exception ignored) {}
        }
        watchers.clear();
    }

    private static synchronized void changed(Context c, File dir, String path) {
        // Hidden files and partial-download names are skipped; the final name triggers an event
        // once writing completes or the file is moved in.
        if (path == null || path.startsWith(".") || path.endsWith(".tmp") || path.endsWith(".crdownload"))
            return;
        // Without a worker thread there is nowhere to run the scan, so the event is dropped.
        if (worker == null) return;
        final String full = new File(dir, path).getAbsolutePath();
        // Runs under the class monitor, shared with watch() and the job's own cleanup, so pending
        // stays consistent.
        Runnable old = pending.remove(full);
        if (old != null) worker.removeCallbacks(old);
        Runnable job = () -> {
            synchronized (Av.class) { pending.remove(full); }
            // fileTarget() is evaluated only after the delay, so the file's final size and time go
            // into the key.
            scanOne(c, fileTarget(new File(full)));
        };
        pending.put(full, job);
        // Example: saves at 0 s and 1 s leave a single scan, run at 4 s.
        worker.postDelayed(job, 3000);   // debounced: a newer event for the same file replaces this one
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private Av() {}
}

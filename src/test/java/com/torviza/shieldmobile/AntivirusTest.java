/*
 * Tests Av, AppScanner and MainActivity's antivirus paths: the scheduled scan against the portal's
 * malware hashes and local file checks, scan refusals, threat actions and the AI second look, the
 * VirusCheck share intent, package added and removed broadcasts, and how risky apps are ranked.
 * The helpers set up each case. install() registers an app that has no store source and whose APK
 * holds given bytes. malware() appends the SHA-256 of those bytes to the portal's malware.txt.
 * zip() writes a one-entry archive, and fullWithFiles() and database() set the saved av level and
 * database number. Threat ids are "a:" plus a package, or an "f:" id for a file.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Antivirus scans, threat actions, the shared-file check, new and removed apps, risky apps. */
@Config(shadows = {Tun.Builder.class, Tun.Service.class, Tun.Fd.class})
public class AntivirusTest extends AppTest {

    /** An app installed from outside a store, its APK holding these bytes. */
    private void install(String pkg, String apk, String... granted) throws Exception {
        // These bytes are what malware() hashes, so install(pkg, c) followed by malware(c, name)
        // makes that app a database hit.
        File f = new File(app.getFilesDir(), pkg + ".apk");
        Files.write(f.toPath(), apk.getBytes(StandardCharsets.UTF_8));
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = f.getPath();
        // No install source is set, which is why these apps report "outside_store". Setting a
        // store source, as in the risky apps test, changes that.
        pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        pi.applicationInfo.nonLocalizedLabel = pkg;
        pi.requestedPermissions = granted;
        // There is one GRANTED flag per requested permission; with no permissions both arrays are
        // empty.
        pi.requestedPermissionsFlags = new int[granted.length];
        java.util.Arrays.fill(pi.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private void malware(String content, String name) throws Exception {
        // Lowercase hex with two digits per byte, so the 32-byte digest becomes 64 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        // Each line is hash, tab, name. APPEND keeps earlier lines, so a test can list several
        // files.
        Files.writeString(new File(portal.dir, "malware.txt").toPath(), hex + "\t" + name + "\n",
                StandardOpenOption.APPEND);
    }

    // Parent folders are made first, since the Download and cache subfolders may not exist. The
    // single entry holds one byte, and its name (classes.dex, word/vbaProject.bin) is what the
    // checks below react to.
    private static File zip(File f, String entry) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(1);
            z.closeEntry();
        }
        return f;
    }

    // The full level needs all-files access; allowing the app op for this uid and package makes
    // Av.filesAllowed true, which is asserted before any scan.
    private void fullWithFiles() throws Exception {
        Prefs.setState(app, new JSONObject("{av: {level: 'full', db: 1}}"));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(Av.filesAllowed(app));
    }

    // A run of CheckinJob scans both sides: the installed app matches the database with sev high
    // and the malware name, and the APK named invoice.pdf.apk in Download is high with
    // "double_ext". After the file is deleted, the malware list is emptied and db moves from 1 to
    // 2, a new scan keeps neither threat.
    @Test public void dailyScanFindsDatabaseAndLocalThreatsAndForgetsCleanedOnes() throws Exception {
        install("com.bad.app", "stand-in trojan");
        malware("stand-in trojan", "Android.Trojan.Test");
        fullWithFiles();
        File apk = zip(new File(Environment.getExternalStorageDirectory(), "Download/invoice.pdf.apk"), "classes.dex");
        runJob(Robolectric.setupService(CheckinJob.class), 7103);

        JSONObject db = Av.find(app, "a:com.bad.app");
        assertEquals("high", db.getString("sev"));
        assertEquals("Android.Trojan.Test", db.getString("name"));
        // Masking with 0x7fffffff clears the sign bit, so even a negative hashCode gives a slot
        // from 0 to 999 above ID_AV_BASE.
        assertNotNull(note(Notify.ID_AV_BASE + ("a:com.bad.app".hashCode() & 0x7fffffff) % 1000));
        JSONArray all = Av.threats(app);
        // The test does not fix the order of the two threats, so it takes whichever one has kind
        // "file".
        JSONObject file = all.getJSONObject(0).getString("kind").equals("file") ? all.getJSONObject(0) : all.getJSONObject(1);
        assertEquals(apk.getPath(), file.getString("path"));
        assertEquals("high", file.getString("sev"));
        assertTrue(file.getJSONArray("why").toString().contains("double_ext"));
        assertEquals("suspicious", file.getJSONObject("ai").getString("verdict"));

        apk.delete();
        Files.writeString(new File(portal.dir, "malware.txt").toPath(), "");
        Prefs.setState(app, new JSONObject("{av: {level: 'full', db: 2}}"));
        assertNull(Av.scan(app));
        assertEquals(0, Av.threats(app).length());
    }

    // Each refusal comes from the portal: level "off" gives "off", check_limit 0 gives "limit",
    // and a closed portal gives "offline".
    @Test public void scanAnswersOffLimitAndOffline() throws Exception {
        install("com.some.app", "some app");
        portalState("{av: {level: 'off'}}");
        assertEquals("off", Av.scan(app));
        portalState("{av: {level: 'apps', check_limit: 0}}");
        assertEquals("limit", Av.scan(app));
        portal.close();
        assertEquals("offline", Av.scan(app));
    }

    // A medium file threat is written straight into av_threats.json, with meta that flags
    // accessibility and a hidden icon. askAi raises it to high with src "ai" and posts a notice,
    // and a second askAi adds no event.
    @Test public void threatActionsAndTheAiSecondLook() throws Exception {
        File f = new File(app.getFilesDir(), "helper.apk");
        Files.writeString(f.toPath(), "x");
        Files.writeString(new File(app.getFilesDir(), "av_threats.json").toPath(), new JSONObject().put("t",
                new JSONArray().put(new JSONObject().put("id", "f:x").put("kind", "file").put("path", f.getPath())
                        .put("label", "helper.apk").put("sev", "medium").put("src", "check").put("name", "")
                        .put("why", new JSONArray().put("apk_file")).put("state", "open").put("s", "00")
                        .put("meta", new JSONObject("{file_name: 'helper.apk', accessibility: true, hides_icon: true}"))))
                .toString());
        openPage(null);
        page.bridge.askAi("f:x");
        assertEquals("null", answer("onAskAi"));
        assertEquals("high", Av.find(app, "f:x").getString("sev"));
        assertEquals("ai", Av.find(app, "f:x").getString("src"));
        int id = Notify.ID_AV_BASE + ("f:x".hashCode() & 0x7fffffff) % 1000;
        assertNotNull(note(id));
        int events = Prefs.events(app).length();
        assertNull(Av.askAi(app, "f:x", null));
        assertEquals("notified once", events, Prefs.events(app).length());

        // The bridge turns Av.act's null into "", so a plain success reads as an empty string.
        assertEquals("", page.bridge.act("f:x", "ignore"));
        assertEquals("ignored", Av.find(app, "f:x").getString("state"));
        page.bridge.act("f:x", "unignore");
        assertEquals("open", Av.find(app, "f:x").getString("state"));
        // Deleting removes the file, the stored threat and its notice together.
        page.bridge.act("f:x", "delete");
        assertFalse(f.exists());
        assertNull(Av.find(app, "f:x"));
        assertNull("its notice is cleared", note(id));
    }

    // A send to the VirusCheck component sets the tab to "av", copies the stream into the cache
    // and checks it off the UI thread. A zip holding classes.dex but named report.pdf is judged
    // "danger" with "disguised_apk".
    @Test public void sharedFileIsCheckedAndTheVerdictShown() throws Exception {
        File report = zip(new File(app.getCacheDir(), "in/report.pdf"), "classes.dex");
        Uri uri = Uri.parse("content://files.example/report.pdf");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(report));
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                .setComponent(new ComponentName(app, "com.torviza.shieldmobile.VirusCheck"));
        page = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertEquals("av", page.bridge.tab());
        settled();
        // The answer was queued by MainActivity.js while the page had not loaded, so nothing was
        // evaluated yet.
        assertNull("answer sent before the page loaded", shadowOf(page.web).getLastEvaluatedJavascript());
        loaded();
        JSONObject r = new JSONObject(answer("onShared"));
        assertEquals("danger", r.getString("verdict"));
        assertTrue(r.getJSONArray("why").toString().contains("disguised_apk"));

        File known = new File(app.getCacheDir(), "known.bin");
        Files.writeString(known.toPath(), "known bad bytes");
        malware("known bad bytes", "Android.Spy.Test");
        assertEquals("malware", Av.checkShared(app, known, "known.bin").getString("verdict"));
        // A known hash gives "malware"; a file that does not exist gives "error" rather than an
        // exception.
        assertEquals("error", Av.checkShared(app, new File(app.getCacheDir(), "gone"), "gone").getString("verdict"));
    }

    // Adding a package that reads SMS and matches the database posts a notice whose first action
    // is "Remove app" with an ACTION_DELETE intent. The test waits for the notice and the stored
    // threat, since neither is certain when the broadcast returns. Once the package is fully
    // removed, its threat is dropped.
    @Test public void newRiskyAppIsNotifiedAndARemovedAppForgotten() throws Exception {
        protect();
        install("com.sms.stealer", "sms stealer", Manifest.permission.READ_SMS);
        malware("sms stealer", "Android.SmsSpy.Test");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sms.stealer")));
        shadowOf(Looper.getMainLooper()).idle();
        int id = Notify.ID_APP_BASE + ("com.sms.stealer".hashCode() & 0x7fffffff) % 1000;
        await("dangerous app notice", () -> note(id) != null);
        Notification n = note(id);
        assertEquals("Remove app", n.actions[0].title.toString());
        assertEquals(Intent.ACTION_DELETE, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        await("scanned", () -> Av.find(app, "a:com.sms.stealer") != null);

        shadowOf(app.getPackageManager()).removePackage("com.sms.stealer");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.sms.stealer")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Av.find(app, "a:com.sms.stealer"));
    }

    // Of four apps, the one with a store source is left out. SMS access plus no store source gives
    // high, an overlay permission gives medium, and no permission gives low. The list is sorted
    // from high to low.
    @Test public void riskyAppsAreListedByLevelAndCounted() throws Exception {
        install("com.sms.reader", "a", Manifest.permission.READ_SMS);
        install("com.overlay.app", "b", Manifest.permission.SYSTEM_ALERT_WINDOW);
        install("com.plain.app", "c");
        install("com.store.app", "d", Manifest.permission.READ_SMS);
        shadowOf(app.getPackageManager()).setInstallSourceInfo("com.store.app", "com.android.vending", "com.android.vending");
        page = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray apps = new JSONArray(page.bridge.apps());
        assertEquals(3, apps.length());
        assertEquals("com.sms.reader", apps.getJSONObject(0).getString("pkg"));
        assertEquals("high", apps.getJSONObject(0).getString("level"));
        // The reasons come in this order: the missing store source first, then the SMS permission.
        assertEquals("[\"outside_store\",\"reads_sms\"]", apps.getJSONObject(0).getJSONArray("why").toString());
        assertEquals("medium", apps.getJSONObject(1).getString("level"));
        assertEquals("low", apps.getJSONObject(2).getString("level"));

        AppScanner.scanAndReport(app);
        // scanAndReport saves the counts, 2 risky and 1 high, and logs 2 events.
        assertEquals(2, Prefs.sp(app).getInt("risky_apps", 0));
        assertEquals(1, Prefs.sp(app).getInt("high_apps", 0));
        assertEquals(2, Prefs.events(app).length());
    }

    /** The portal's malware database moves to version n, and the phone hears of it. */
    private void database(int n) throws Exception {
        // The portal and the phone's saved state move to the same db number, which the cache check
        // in the test below relies on.
        portalState("{av: {level: 'apps', db: " + n + "}}");
        Prefs.setState(app, new JSONObject("{av: {level: 'apps', db: " + n + "}}"));
    }

    private String verdict(String name, String content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.writeString(f.toPath(), content);
        return Av.checkShared(app, f, name).getString("verdict");
    }

    // Local rules first. A double extension ending in .exe is "danger", a plain .exe is a "note",
    // and MZ bytes inside a .pdf are "careful". Macro files (.xlsm, a .docx with vbaProject.bin)
    // are notes, and plain text is "clean". A second scan at the same db costs no check, and db 4
    // costs one more.
    @Test public void localChecksCacheAndAiMergeRules() throws Exception {
        assertEquals("danger", verdict("photo.jpg.exe", "MZ program"));
        assertEquals("note", verdict("setup.exe", "MZ program"));
        assertEquals("careful", verdict("invoice.pdf", "MZ hidden program"));
        assertEquals("note", verdict("budget.xlsm", "sheet"));
        zip(new File(app.getCacheDir(), "letter.docx"), "word/vbaProject.bin");
        assertEquals("note", Av.checkShared(app, new File(app.getCacheDir(), "letter.docx"), "letter.docx").getString("verdict"));
        assertEquals("clean", verdict("notes.txt", "hello"));

        install("com.some.app", "some app");
        database(3);
        assertNull(Av.scan(app));
        int used = device().getInt("checks_used");
        assertNull(Av.scan(app));
        assertEquals("same database: answered from the cache", used, device().getInt("checks_used"));
        database(4);
        assertNull(Av.scan(app));
        assertEquals(used + 1, device().getInt("checks_used"));

        malware("some app", "Android.Test");
        database(5);
        assertNull(Av.scan(app));
        JSONArray a = Av.threats(app);
        // With empty meta the AI check has nothing to flag and answers "safe", yet the database's
        // high severity stays.
        a.getJSONObject(0).put("meta", new JSONObject());     // the AI stand-in finds nothing wrong in it
        Files.writeString(new File(app.getFilesDir(), "av_threats.json").toPath(), new JSONObject().put("t", a).toString());
        assertNull(Av.askAi(app, "a:com.some.app", null));
        assertEquals("safe", Av.find(app, "a:com.some.app").getJSONObject("ai").getString("verdict"));
        assertEquals("an AI answer never lowers a database hit", "high", Av.find(app, "a:com.some.app").getString("sev"));
    }
}

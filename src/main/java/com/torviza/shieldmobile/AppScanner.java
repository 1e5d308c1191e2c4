package com.torviza.shieldmobile;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "is something dangerous installed?" scan.
 *
 * Only installed, non-system apps that did NOT come from a known store (and
 * are not on the user's trusted list) are reported at all. Their level is then
 * set by what they can do: high for screen control, notification reading, SMS
 * reading, being the default SMS app or a device administrator; medium for
 * drawing over other apps, installing apps, being able to control the screen,
 * or having both contacts and call permissions; low otherwise.
 */
final class AppScanner {

  /**
   * For a reported app, fromStore is always false, because store installs return null before a
   * Risk is returned.
   */
  static final class Risk {
    String pkg;
    String label;
    String level;            // high | medium | low
    boolean fromStore;
    final List<String> why = new ArrayList<>();   // machine reasons: screen_control, reads_sms, outside_store...
  }

  /** Installers we trust to have screened the app. */
  private static final Set<String> STORES = new HashSet<>(Arrays.asList(
      "com.android.vending",           // Google Play
      "com.google.android.feedback",
      "com.sec.android.app.samsungapps",
      "com.huawei.appmarket",
      "com.xiaomi.market", "com.xiaomi.mipicks",
      "com.heytap.market", "com.oppo.market", "com.vivo.appstore", "com.bbk.appstore",
      "com.amazon.venezia",
      "com.transsion.phonemaster",
      "com.hihonor.appmarket"));

  private AppScanner() {}

  /**
   * Scan every installed app, sorted high first. The enabled-component
   * settings, device admins and default SMS app are read ONCE and passed to
   * each assessment as lookups.
   */
  static List<Risk> scanAll(Context c) {
    PackageManager pm = c.getPackageManager();
    Set<String> accessibility = enabledComponents(c, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    Set<String> notifListeners = enabledComponents(c, "enabled_notification_listeners");
    Set<String> deviceAdmins = new HashSet<>();
    try {
      DevicePolicyManager dpm = c.getSystemService(DevicePolicyManager.class);
      List<ComponentName> admins = dpm.getActiveAdmins();
      if (admins != null) for (ComponentName a : admins) deviceAdmins.add(a.getPackageName());
    } catch (Exception ignore) {}
    String defaultSms = null;
    try { defaultSms = Telephony.Sms.getDefaultSmsPackage(c); } catch (Exception ignore) {}

    List<Risk> out = new ArrayList<>();
    // Apps are assessed in the order the package manager lists them. One package's failure is not
    // caught here.
    for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
      Risk r = assess(c, pm, pi, accessibility, notifListeners, deviceAdmins, defaultSms);
      if (r != null) out.add(r);
    }
    // List.sort is stable, so apps of the same level keep their package-manager order. Any level
    // other than high or medium ranks last.
    out.sort((a, b) -> rank(a.level) - rank(b.level));
    return out;
  }

  private static int rank(String level) {
    return "high".equals(level) ? 0 : "medium".equals(level) ? 1 : 2;
  }

  /**
   * Judge one app, or null if it is not worth reporting. The enabled-component
   * sets and the admin/SMS-role lookups are passed IN so a whole-device scan
   * reads them once instead of once per app.
   */
  static Risk assess(Context c, PackageManager pm, PackageInfo pi, Set<String> accessibility,
                     Set<String> notifListeners, Set<String> deviceAdmins, String defaultSms) {
    ApplicationInfo ai = pi.applicationInfo;
    // This app is never reported about itself.
    if (ai == null || pi.packageName.equals(c.getPackageName())) return null;

    // Only apps actually installed for this user are considered.
    if ((ai.flags & ApplicationInfo.FLAG_INSTALLED) == 0) return null;
    // System apps and their updates are firmware, not outsiders.
    if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
      return null;

    Risk r = new Risk();
    r.pkg = pi.packageName;
    r.label = String.valueOf(pm.getApplicationLabel(ai));

    String installer = installer(pm, pi.packageName);
    r.fromStore = STORES.contains(installer);

    // The store check comes before the trusted-list lookup, so store installs skip that lookup.
    if (r.fromStore) return null;          // official store = screened; skip
    // An app the user marked as trusted is not reported.
    if (Trusted.installedTrusted(c, pi.packageName)) return null;
    // Always the first reason. A "low" app has only this reason.
    r.why.add("outside_store");            // the reason the app is reported at all

    boolean danger = false;

    // From here to the device_admin check, any one hit makes the level high, whatever medium
    // reasons follow.
    if (accessibility.contains(pi.packageName)) {     // can take your screen / fill fields
      r.why.add("screen_control");
      danger = true;
    }
    if (notifListeners.contains(pi.packageName)) {    // can read other apps' notifications
      r.why.add("reads_notifications");
      danger = true;
    }
    // SMS reading counts only when granted, while the medium checks below count a permission that
    // is merely requested.
    if (granted(pi, Manifest.permission.READ_SMS) || granted(pi, Manifest.permission.RECEIVE_SMS)) {
      r.why.add("reads_sms");
      danger = true;
    }
    if (pi.packageName.equals(defaultSms)) {
      r.why.add("sms_app");
      danger = true;
    }
    if (deviceAdmins.contains(pi.packageName)) {      // can lock / wipe your phone
      r.why.add("device_admin");
      danger = true;
    }
    // ── Medium: it can be put to harmful use. ──
    boolean used = false;
    if (requested(pi, Manifest.permission.SYSTEM_ALERT_WINDOW)) { r.why.add("draws_over"); used = true; }
    if (requested(pi, Manifest.permission.REQUEST_INSTALL_PACKAGES)) { r.why.add("installs_apps"); used = true; }
    // Exclusive with screen_control: an app that requests the binding but is not enabled is only
    // able to take control.
    if (requested(pi, Manifest.permission.BIND_ACCESSIBILITY_SERVICE)
        && !accessibility.contains(pi.packageName)) {
      r.why.add("can_control");
      used = true;
    }
    if (granted(pi, Manifest.permission.READ_CONTACTS)
        && granted(pi, Manifest.permission.CALL_PHONE)) {
      r.why.add("contacts_calls");
      used = true;
    }

    // High wins over medium. With no reason past outside_store the app is low, yet it is still
    // returned.
    r.level = danger ? "high" : used ? "medium" : "low";
    return r;
  }

  /** Which store installed this package (empty = not installed from one). */
  static String installer(PackageManager pm, String pkg) {
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        InstallSourceInfo s = pm.getInstallSourceInfo(pkg);
        String i = s.getInstallingPackageName();
        // An empty string never matches STORES, so an unknown installer means "outside store".
        return i == null ? "" : i;
      }
      @SuppressWarnings("deprecation")
      String legacy = pm.getInstallerPackageName(pkg);
      return legacy == null ? "" : legacy;
    } catch (Exception e) {
      return "";  // gone / inaccessible: treat as installed from nowhere
    }
  }

  private static boolean requested(PackageInfo pi, String perm) {
    if (pi.requestedPermissions == null) return false;
    for (String p : pi.requestedPermissions) if (perm.equals(p)) return true;
    return false;
  }

  private static boolean granted(PackageInfo pi, String perm) {
    if (pi.requestedPermissions == null || pi.requestedPermissionsFlags == null) return false;
    for (int i = 0; i < pi.requestedPermissions.length; i++) {
      // Flags are matched by index, so both arrays must line up; if either is missing, nothing
      // counts as granted.
      if (perm.equals(pi.requestedPermissions[i])
          && (pi.requestedPermissionsFlags[i]
              & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
        return true;
      }
    }
    return false;
  }

  /** Package names of enabled components in a colon-separated component list. */
  private static Set<String> enabledComponents(Context c, String key) {
    Set<String> out = new HashSet<>();
    try {
      String s = Settings.Secure.getString(c.getContentResolver(), key);
      if (s == null) return out;
      // The setting looks like "pkg/cls:pkg/cls". Parts with no slash, or a slash at the start,
      // are skipped.
      for (String part : s.split(":")) {
        int slash = part.indexOf('/');
        if (slash > 0) out.add(part.substring(0, slash));
      }
    } catch (Exception ignore) {}
    return out;
  }

  /** To the JSON the portal stores. */
  static JSONArray toJson(List<Risk> risks) {
    JSONArray out = new JSONArray();
    try {
      for (Risk r : risks) {
        JSONArray why = new JSONArray();
        for (String w : r.why) why.put(w);
        out.put(new JSONObject()
            .put("pkg", r.pkg).put("label", r.label).put("level", r.level).put("why", why));
      }
    } catch (JSONException ignore) {}
    return out;
  }

  /**
   * Run the scan and record one event per risky (non-low) app and level, then
   * store the counters and the scan time.
   */
  static List<Risk> scanAndReport(Context c) {
    List<Risk> risks = scanAll(c);
    int risky = 0;
    for (Risk r : risks) {
      if ("low".equals(r.level)) continue;
      // This counts high and medium apps together; "high_apps" below counts high only.
      risky++;
      // One event per app+level, so a repeated scan does not re-alert
      // about an app the user may already have decided about.
      if (Prefs.firstTime(c, "app:" + r.pkg + ":" + r.level))
        Prefs.addEvent(c, "risky_app", r.label, r.level + " risk - "
            + String.join(", ", r.why) + " (" + r.pkg + ")");
    }
    Prefs.sp(c).edit()
        .putInt("risky_apps", risky)
        .putInt("high_apps", countLevel(risks, "high"))
        .putLong("scan_t", System.currentTimeMillis())
        .apply();
    return risks;
  }

  private static int countLevel(List<Risk> risks, String level) {
    int n = 0;
    for (Risk r : risks) if (level.equals(r.level)) n++;
    return n;
  }

  /**
   * One app just appeared: warn at once if it is risky. A second look a minute
   * later covers installs that finish after the broadcast arrives.
   */
  static void checkNew(Context c, String pkg) {
    PackageManager pm = c.getPackageManager();
    for (int pass = 0; pass < 2; pass++) {            // immediate, then one later
      try {
        // Blocks the calling thread for 60 s, so this must not run on the main thread. An
        // interrupt ends the check with no second pass.
        if (pass == 1) Thread.sleep(60_000);
      } catch (InterruptedException e) { return; }
      // Each pass rescans every app, not just pkg, so the same lookups and levels as a full scan
      // apply.
      for (Risk r : scanAll(c)) {
        if (!r.pkg.equals(pkg) || "low".equals(r.level)) continue;
        // Already warned at this level: stop without rescanning or notifying.
        if (!Prefs.firstTime(c, "new:" + pkg + ":" + r.level)) return;
        Notify.dangerousApp(c, pkg, r.label, Notify.t(c,
            "Installed from outside the Play Store and it can "
                + (r.why.contains("reads_sms") ? "read your SMS codes" : "take control of your phone")
                + ". Remove it unless you trust it.",
            "Dipasang dari luar Play Store dan boleh "
                + (r.why.contains("reads_sms") ? "membaca kod SMS anda" : "mengawal telefon anda")
                + ". Buang jika anda tidak pasti.",
            "并非来自 Play 商店，而且可以"
                + (r.why.contains("reads_sms") ? "读取您的短信验证码" : "控制您的手机")
                + "。除非您信任它，否则请卸载。"));
        // Only runs after a warning; a pass that finds nothing risky leaves the counters alone.
        scanAndReport(c);      // refresh counters and events
        return;
      }
    }
  }
}

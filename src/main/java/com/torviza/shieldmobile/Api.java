package com.torviza.shieldmobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The portal API. Device-token auth, JSON bodies, a single retry on 401.
 * All calls are blocking - run them on worker threads.
 */
final class Api {

  /**
   * Carries the HTTP status so post() and get() can tell a 401 from other failures. Callers that
   * only catch IOException still see it, because it extends IOException.
   */
  static final class Fail extends IOException {
    final int code;
    Fail(int code, String message) { super(message); this.code = code; }
  }

  /** The portal base URL, no trailing slash. The "shield.portal" system property replaces it. */
  static String base() {
    // Strips any run of trailing slashes, so paths starting with "/" can be appended without
    // doubling.
    return System.getProperty("shield.portal", BuildConfig.PORTAL).replaceAll("/+$", "");
  }

  /**
   * Make a possibly root-relative URL absolute. A root-relative one is anchored
   * to the portal ORIGIN (scheme://host), not to the portal's app path.
   */
  static String absolute(String link) {
    if (link == null || link.isEmpty()) return link;
    if (link.startsWith("http://") || link.startsWith("https://")) return link;
    try {
      java.net.URL u = new java.net.URL(base());
      return u.getProtocol() + "://" + u.getAuthority() + (link.startsWith("/") ? link : "/" + link);
    } catch (IOException e) {
      return link;
    }
  }

  static String appVersion() {
    return BuildConfig.VERSION_NAME;
  }

  /** What the portal records about this device at registration. */
  static JSONObject deviceInfo(Context c) throws JSONException {
    return new JSONObject()
        .put("app_version", appVersion())
        .put("android", Build.VERSION.RELEASE)
        .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
        .put("lang", Prefs.lang(c))
        .put("dk", deviceKey(c))
        .put("tl", testLab(c));
  }

  /**
   * A device key derived from ANDROID_ID: SHA-256 over a fixed prefix plus the
   * id, as hex, cut to 40 characters. Empty if ANDROID_ID is unavailable.
   */
  static String deviceKey(Context c) {
    try {
      String aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (aid == null || aid.isEmpty()) return "";
      // The fixed prefix ties the key to this app, so it cannot be compared with a plain hash of
      // the same ANDROID_ID.
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(("helloshield-device|" + aid).getBytes(StandardCharsets.UTF_8));
      // Any failure, including a result shorter than 40 characters (substring then throws), yields
      // "", the same as a missing ANDROID_ID.
      return Av.hex(digest).substring(0, 40);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * True when this run is a Firebase Test Lab job, read from the
   * "firebase.test.lab" system setting. False when the key is absent.
   */
  static boolean testLab(Context c) {
    try {
      return "true".equals(Settings.System.getString(c.getContentResolver(), "firebase.test.lab"));
    } catch (Exception e) {
      return false;
    }
  }

  /** Get the bearer token, registering this install on first use. */
  static String ensureToken(Context c) throws IOException, JSONException {
    String t = Prefs.token(c);
    if (t != null) return t;
    // Registration is sent unauthenticated (authed=false) and carries the device info plus the
    // install id.
    JSONObject body = deviceInfo(c).put("install_id", Prefs.installId(c));
    // Throws on a non-ok answer before anything is stored, so a failed registration leaves no
    // token and the next call tries again.
    JSONObject ok = call(c, "POST", "/v1/register", body, false);
    t = ok.getString("token");
    Prefs.setToken(c, t);
    return t;
  }

  /** POST JSON, authed; re-registers once if the token was revoked. */
  static JSONObject post(Context c, String path, JSONObject body)
      throws IOException, JSONException {
    ensureToken(c);
    try {
      // A second 401 after re-registering is not caught and goes to the caller, so there are at
      // most two registrations per call.
      return call(c, "POST", path, body, true);
    } catch (Fail e) {
      if (e.code != 401) throw e;
      // The token is cleared first; otherwise ensureToken() would return the revoked one without
      // registering.
      Prefs.setToken(c, null);           // revoked - register afresh, once
      ensureToken(c);
      return call(c, "POST", path, body, true);
    }
  }

  /** GET JSON path (query already on {@code path}), authed. */
  static JSONObject get(Context c, String path) throws IOException, JSONException {
    ensureToken(c);
    try {
      return call(c, "GET", path, null, true);
    } catch (Fail e) {
      if (e.code != 401) throw e;
      Prefs.setToken(c, null);
      ensureToken(c);
      return call(c, "GET", path, null, true);
    }
  }

  /** Fetch a (possibly large) file to bytes, authed. */
  static byte[] download(Context c, String path) throws IOException, JSONException {
    ensureToken(c);
    // Unlike get() and post(), a 401 here is not retried; it surfaces as a Fail with code 401.
    HttpURLConnection h = (HttpURLConnection) new URL(base() + "/mobileapi.php" + path).openConnection();
    h.setConnectTimeout(15000);
    // The read timeout is 120 s against 30 s in call(), because a body of up to 40 MB can be
    // accepted.
    h.setReadTimeout(120000);
    h.setRequestProperty("Authorization", "Bearer " + Prefs.token(c));
    h.setRequestProperty("User-Agent", "helloShieldMobile/" + appVersion());
    int code = h.getResponseCode();
    if (code != 200) { h.disconnect(); throw new Fail(code, "download failed (" + code + ")"); }
    try (InputStream in = h.getInputStream()) { return readAll(in, 40_000_000); }
    finally { h.disconnect(); }
  }

  static JSONObject call(Context c, String method, String path, JSONObject body, boolean authed)
      throws IOException, JSONException {
    HttpURLConnection h = (HttpURLConnection) new URL(base() + "/mobileapi.php" + path).openConnection();
    h.setConnectTimeout(15000);
    h.setReadTimeout(30000);
    h.setRequestMethod(method);
    h.setRequestProperty("Accept", "application/json");
    h.setRequestProperty("User-Agent", "helloShieldMobile/" + appVersion());
    if (authed) h.setRequestProperty("Authorization", "Bearer " + Prefs.token(c));
    if (body != null) {
      byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
      h.setDoOutput(true);
      h.setRequestProperty("Content-Type", "application/json");
      h.setFixedLengthStreamingMode(data.length);
      try (OutputStream out = h.getOutputStream()) { out.write(data); }
    }
    int code = h.getResponseCode();
    // Error bodies are read too, so the portal's "error" text can become the Fail message.
    // getErrorStream() may be null, which leaves the body empty.
    InputStream st = code >= 400 ? h.getErrorStream() : h.getInputStream();
    byte[] reply = new byte[0];
    try { if (st != null) reply = readAll(st, 2_000_000); }
    finally { h.disconnect(); }

    JSONObject json;
    try { json = new JSONObject(new String(reply, StandardCharsets.UTF_8)); }
    catch (JSONException e) { throw new Fail(code, "The portal sent an unexpected answer (" + code + ")"); }
    // A 2xx is not enough: the JSON must also carry "ok": true, or the call fails with the
    // portal's "error" text.
    if (code >= 400 || !json.optBoolean("ok", false)) {
      throw new Fail(code, json.optString("error", "Error " + code));
    }
    return json;
  }

  static byte[] downloadList(Context c, int version) throws IOException, JSONException {
    ensureToken(c);
    HttpURLConnection h = (HttpURLConnection) new URL(base() + "/mobileapi.php/v1/list?v=" + version).openConnection();
    h.setConnectTimeout(15000);
    h.setReadTimeout(120000);
    h.setRequestProperty("Authorization", "Bearer " + Prefs.token(c));
    h.setRequestProperty("User-Agent", "helloShieldMobile/" + appVersion());
    int code = h.getResponseCode();
    if (code != 200) { h.disconnect(); throw new Fail(code, "list download failed (" + code + ")"); }
    try (InputStream in = h.getInputStream()) { return readAll(in, 40_000_000); }
    finally { h.disconnect(); }
  }

  /**
   * Reads until end of stream. The cap is checked after each write, so up to cap + 16383 bytes can
   * be buffered before the "too big" IOException.
   */
  static byte[] readAll(InputStream in, int cap) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    for (int n; (n = in.read(buf)) > 0; ) {
      o.write(buf, 0, n);
      if (o.size() > cap) throw new IOException("too big");
    }
    return o.toByteArray();
  }

  private Api() {}
}

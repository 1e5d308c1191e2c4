package com.torviza.shieldmobile;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The UI host: one WebView page (assets/index.html) with one tab per screen, and the bridge
 * ("Shield") its script calls. Long calls run off the UI thread and answer through HS.onX(json).
 */
public class MainActivity extends Activity {
    private static final int REQ_VPN = 1, REQ_ROLE = 2, REQ_CALLS = 3, REQ_IMAGE = 4;

    WebView web;
    PlayBilling billing;
    final Bridge bridge = new Bridge();
    /** The tab the page opens on, and the text the check tab is filled with. */
    volatile String tab = "home", checkText = "";
    /** The picked or shared image for the scam check, JPEG in base64. */
    volatile String image;
    /** Scripts sent before the page had loaded; they run once it has. Touched on the UI thread only. */
    private final List<String> waiting = new ArrayList<>();
    private boolean loaded;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Nothing else schedules the jobs on a fresh install; a reboot does it again.
        CheckinJob.schedule(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(bridge, "Shield");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                loaded = true;
                for (String s : waiting) v.evaluateJavascript(s, null);
                waiting.clear();
            }
        });
        setContentView(web);
        billing = new PlayBilling(this, this::js);
        billing.connect();
        take(getIntent());
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        take(i);
        js("HS.open(" + JSONObject.quote(tab) + ")");
    }

    @Override protected void onDestroy() {
        billing.end();
        super.onDestroy();
    }

    /** What an opening intent asks for: a tab and text for the check, or a shared file to check for viruses. */
    private void take(Intent i) {
        if (i == null) return;
        if (i.getStringExtra("tab") != null) tab = i.getStringExtra("tab");
        if (i.getStringExtra("check_text") != null) checkText = i.getStringExtra("check_text");
        if (!Intent.ACTION_SEND.equals(i.getAction()) || i.getComponent() == null) return;
        Uri stream = i.getParcelableExtra(Intent.EXTRA_STREAM);
        if (i.getComponent().getClassName().endsWith(".ShareCheck")) {
            tab = "check";
            if (i.getStringExtra(Intent.EXTRA_TEXT) != null) checkText = i.getStringExtra(Intent.EXTRA_TEXT);
            if (stream != null) takeImage(stream);
            return;
        }
        if (i.getComponent().getClassName().endsWith(".VirusCheck") && stream != null) {
            tab = "av";
            later("onShared", () -> {
                String name = stream.getLastPathSegment() == null ? "shared" : new File(stream.getLastPathSegment()).getName();
                File f = new File(getCacheDir(), "shared-" + name);
                try (InputStream in = getContentResolver().openInputStream(stream);
                     OutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                } catch (Exception e) {
                    f.delete();
                }
                try { return Av.checkShared(MainActivity.this, f, name); } finally { f.delete(); }
            });
        }
    }

    /** Runs a script on the page, from any thread; before the page has loaded, it waits for it. */
    void js(String script) {
        runOnUiThread(() -> { if (loaded) web.evaluateJavascript(script, null); else waiting.add(script); });
    }

    /** Runs work off the UI thread and hands its JSON answer to HS.<callback>. */
    private void later(String callback, java.util.concurrent.Callable<Object> work) {
        new Thread(() -> {
            Object r;
            try { r = work.call(); } catch (Exception e) { r = err(e.getMessage()); }
            js("HS." + callback + "(" + (r == null ? "null" : r instanceof String ? JSONObject.quote((String) r) : r) + ")");
        }, "hsm-ui").start();
    }

    private static JSONObject err(String message) {
        try { return new JSONObject().put("ok", false).put("error", message == null ? "error" : message); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Makes an image ready for the scam check; HS.onImage gets its preview, or "" when it can't be read. */
    private void takeImage(Uri uri) {
        later("onImage", () -> {
            image = ScamCheck.imageToJpegB64(this, uri);
            return ScamCheck.preview(image);
        });
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        if (req == REQ_IMAGE && result == RESULT_OK && data != null && data.getData() != null) takeImage(data.getData());
        if (req == REQ_VPN && result == RESULT_OK) {
            Prefs.setWantOn(this, true);
            ShieldVpn.start(this);
            js("HS.refresh()");
        }
    }

    /** The page's calls. Methods answer JSON text, or start work that answers through HS. */
    final class Bridge {
        @JavascriptInterface public String tab() { return tab; }

        /** The text an opening intent brought, handed over once. */
        @JavascriptInterface public String checkText() { String t = checkText; checkText = ""; return t; }

        @JavascriptInterface public String home() throws Exception {
            JSONObject st = Prefs.state(MainActivity.this);
            return new JSONObject()
                    .put("on", ShieldVpn.isOn(MainActivity.this))
                    .put("paused_until", Prefs.pausedUntil(MainActivity.this))
                    .put("today", Prefs.blockedOn(MainActivity.this, Prefs.today()))
                    .put("month", Prefs.blockedThisMonth(MainActivity.this))
                    .put("recent", Prefs.recent(MainActivity.this))
                    .put("allowed", new org.json.JSONArray(DomainList.allowed(MainActivity.this)))
                    .put("grade", PhoneGrade.compute(MainActivity.this))
                    .put("weekly", WeeklyReport.current(MainActivity.this))
                    .put("must_update", Checkin.mustUpdate(MainActivity.this))
                    .put("update", st.optJSONObject("update"))
                    .put("pin", Family.pinSet(MainActivity.this))
                    .put("error", ShieldVpn.lastError == null ? "" : ShieldVpn.lastError)
                    .toString();
        }

        /** Protection switch. On asks for the VPN consent first; off needs the PIN where one is set. */
        @JavascriptInterface public String protect(boolean on, String pin) {
            if (on) {
                Intent consent = VpnService.prepare(MainActivity.this);
                if (consent != null) { startActivityForResult(consent, REQ_VPN); return "consent"; }
                Prefs.setWantOn(MainActivity.this, true);
                ShieldVpn.start(MainActivity.this);
                return "on";
            }
            if (Family.pinSet(MainActivity.this) && !Family.pinOk(MainActivity.this, pin)) return "pin";
            Prefs.setWantOn(MainActivity.this, false);
            ShieldVpn.stop(MainActivity.this);
            return "off";
        }

        /** Pause the blocklist for some minutes; 0 resumes. */
        @JavascriptInterface public void pause(int minutes) {
            Prefs.setPausedUntil(MainActivity.this,
                    minutes <= 0 ? 0 : System.currentTimeMillis() + minutes * 60_000L);
        }

        @JavascriptInterface public void allow(String domain, boolean allow) {
            DomainList.allow(MainActivity.this, domain, allow);
        }

        // ---- vpn tab ----
        @JavascriptInterface public String vpn() { return Vpn.view(MainActivity.this).toString(); }

        /** VPN switch: on reloads a running firewall, or starts protection; off also leaves the network. */
        @JavascriptInterface public String vpnSwitch(boolean on) {
            Vpn.setWant(MainActivity.this, on);
            if (on && !ShieldVpn.running) return protect(true, "");
            ShieldVpn.reload(MainActivity.this);
            if (!on) new Thread(() -> Vpn.leave(MainActivity.this), "hsm-vpn-leave").start();
            return on ? "on" : "off";
        }

        /** "" for the best server, a country code, or "#<node>"; a VPN that is on moves to it. */
        @JavascriptInterface public void vpnChoice(String choice) {
            Vpn.setChoice(MainActivity.this, choice);
            if (Vpn.want(MainActivity.this)) ShieldVpn.reload(MainActivity.this);
        }

        /** "kill" or "wifi". */
        @JavascriptInterface public void vpnOpt(String key, boolean on) { Vpn.setOpt(MainActivity.this, key, on); }

        // ---- office tab ----
        /** The family part of the saved state, with the mode in force on a child's phone. */
        @JavascriptInterface public String office() throws Exception {
            JSONObject f = Prefs.state(MainActivity.this).optJSONObject("family");
            JSONObject o = new JSONObject().put("role", f == null ? "" : f.optString("role"))
                    .put("alerts", f == null ? null : f.optJSONArray("alerts"));
            if (Family.isChild(MainActivity.this)) o.put("mode", Family.now(MainActivity.this));
            return o.toString();
        }

        // ---- check tab ----
        @JavascriptInterface public void pickImage() {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_IMAGE);
        }

        /** Asks the portal about a text and the picked image, which goes with this check only; HS.onCheck gets its answer or the refusal. */
        @JavascriptInterface public void check(String text) {
            String img = image;
            image = null;
            later("onCheck", () -> {
                JSONObject r = ScamCheck.ask(MainActivity.this, text, img);
                WeeklyReport.addCheck(MainActivity.this);
                return r;
            });
        }

        // ---- av and apps tabs ----
        @JavascriptInterface public String av() throws Exception {
            return new JSONObject().put("summary", Av.summary(MainActivity.this))
                    .put("threats", Av.threats(MainActivity.this)).put("level", Av.level(MainActivity.this))
                    .put("scanning", Av.scanning).put("progress", Av.progress)
                    .put("files_allowed", Av.filesAllowed(MainActivity.this)).toString();
        }

        /** Scan now; HS.onScan gets null or "off" / "limit" / "offline". */
        @JavascriptInterface public void scan() { later("onScan", () -> Av.scan(MainActivity.this)); }

        /** delete / ignore / unignore one threat; "cannot_delete" when the file stays. */
        @JavascriptInterface public String act(String id, String action) {
            String r = Av.act(MainActivity.this, id, action);
            return r == null ? "" : r;
        }

        /** The AI second look at one threat; HS.onAskAi gets null or a short code. */
        @JavascriptInterface public void askAi(String id) { later("onAskAi", () -> Av.askAi(MainActivity.this, id, null)); }

        /** Opens the system screen that grants all-files access, which the full scan needs. */
        @JavascriptInterface public void filesAccess() {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }

        @JavascriptInterface public String apps() {
            return AppScanner.toJson(AppScanner.scanAll(MainActivity.this)).toString();
        }

        // ---- calls, callperm, msgs and leak tabs ----
        @JavascriptInterface public String guard() { return Guard.state(MainActivity.this).toString(); }

        /** One of the guard's switches (calls_on, calls_block, calls_overseas, calls_names, calls_ask, msgs_on). */
        @JavascriptInterface public void guardSet(String key, boolean on) { Guard.set(MainActivity.this, key, on); }

        @JavascriptInterface public String lookup(String number) { return Guard.lookup(MainActivity.this, number).toString(); }

        @JavascriptInterface public void markNumber(String number, boolean scam) { Guard.markNumber(MainActivity.this, number, scam); }

        @JavascriptInterface public void blockForever(String number, boolean on) { Guard.blockForever(MainActivity.this, number, on); }

        /** The user's own category for a number; "" clears it. */
        @JavascriptInterface public void setMyCat(String number, String cat) {
            Guard.setMyCat(MainActivity.this, number, cat == null || cat.isEmpty() ? null : cat);
        }

        /** "call_log" or "msg_log". */
        @JavascriptInterface public void clearLog(String which) { Guard.clearLog(MainActivity.this, which); }

        /** Asks the system for the call screening role. */
        @JavascriptInterface public void askCallRole() {
            RoleManager rm = getSystemService(RoleManager.class);
            startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQ_ROLE);
        }

        /** Asks for the permission to hang up calls. */
        @JavascriptInterface public void askCallPermission() {
            requestPermissions(new String[]{"android.permission.ANSWER_PHONE_CALLS"}, REQ_CALLS);
        }

        /** Opens the system's notification access settings, where message scanning is allowed. */
        @JavascriptInterface public void msgsAccess() {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        }

        /** The leak alerts; viewing them marks the newest one seen. */
        @JavascriptInterface public String leak() {
            JSONObject leak = Guard.state(MainActivity.this).optJSONObject("leak");
            org.json.JSONArray alerts = leak.optJSONArray("alerts");
            long newest = -1;
            for (int i = 0; alerts != null && i < alerts.length(); i++) {
                JSONObject a = alerts.optJSONObject(i);
                if (a != null) newest = Math.max(newest, a.optLong("id"));
            }
            if (newest >= 0) Guard.leakSeen(MainActivity.this, newest);
            return leak.toString();
        }

        // ---- about tab ----
        @JavascriptInterface public String about() throws Exception {
            JSONObject st = Prefs.state(MainActivity.this);
            return new JSONObject().put("plan", st.optString("plan", "free")).put("plan_name", st.optString("plan_name"))
                    .put("trial", st.optJSONObject("trial")).put("update", st.optJSONObject("update"))
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("list_version", Prefs.listVersion(MainActivity.this))
                    .put("list_domains", Prefs.listDomains(MainActivity.this)).put("list_size", DomainList.size())
                    .put("checkin_t", Prefs.stateTime(MainActivity.this)).put("lang", Prefs.lang(MainActivity.this))
                    .toString();
        }

        /** The plans on sale; the answer comes through HS.onPlans. */
        @JavascriptInterface public void plans() { billing.plans(); }

        /** Buys a product's base plan; the result comes through HS.onBought. */
        @JavascriptInterface public void buy(String product, String base) { billing.buy(product, base); }

        @JavascriptInterface public void manage(String product) { billing.manage(product); }

        /** Installs the update the saved state offers; HS.onUpdate gets null or what went wrong. */
        @JavascriptInterface public void update() {
            JSONObject upd = Prefs.state(MainActivity.this).optJSONObject("update");
            later("onUpdate", () -> Updater.run(MainActivity.this, upd == null ? null : upd.optString("link")));
        }

        /** "en", "ms" or "zh". */
        @JavascriptInterface public void setLang(String lang) { Prefs.setLang(MainActivity.this, lang); }

        /** Check in now; HS.onSync gets null or the failure message. */
        @JavascriptInterface public void sync() {
            later("onSync", () -> Checkin.run(MainActivity.this));
        }
    }
}

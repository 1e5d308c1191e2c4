/*
 * Stand-in for the app's portal (mobileapi.php), which cannot be had here: a small HTTP server on
 * loopback, written from the app's calls. Its data lives in files in one folder (stubs/portal):
 * state.json (what a check-in answers), list.txt, calls.txt, names.txt and gambling.txt (the lists,
 * whose version is the file's modification time in seconds), malware.txt (hash TAB name),
 * servers.json (VPN servers) and files/ (downloads such as the update APK). What devices report is
 * kept in memory and written to devices.json beside them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the app's portal calls over HTTP from one handler. handle serves downloads under /files/
 * first, then registration, then every other call, but only after matching the Bearer token to a
 * registered device. Each device is one JSONObject in devices. The call methods change it under a
 * lock on the portal, and the whole map is written to devices.json after each registration and
 * each JSON answer. Check-in answers are rebuilt from the folder's files on every call. Failures
 * travel as Answer exceptions and become JSON error bodies with their status code.
 */
public final class Portal implements AutoCloseable {
    /** The AI second look's allowance per device when state.json's av.ai_limit does not say. */
    private static final int AI_LIMIT = 20;

    public final File dir;
    private final HttpServer server;
    /** Devices by token: what each registered and reported. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    public Portal(File dir) throws IOException {
        this.dir = dir;
        // Port 0 lets the system pick a free port, so several portals can run at once; url() reads
        // back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root receives every path, so handle does all routing; the /shield
        // prefix that url() adds is never checked.
        server.createContext("/", this::handle);
        server.start();
    }

    /** A portal on a fresh copy of a data folder, so a run never changes the given files. */
    public static Portal copyOf(File data) throws IOException {
        File d = Files.createTempDirectory("portal").toFile();
        // Copies plain files and one level of folders such as files/, so devices.json is written
        // only in the copy.
        for (File f : data.listFiles()) {
            File to = new File(d, f.getName());
            if (f.isDirectory()) {
                to.mkdir();
                for (File g : f.listFiles()) Files.copy(g.toPath(), new File(to, g.getName()).toPath());
            } else Files.copy(f.toPath(), to.toPath());
        }
        return new Portal(d);
    }

    /** The base URL the app's "shield.portal" setting takes. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/shield"; }

    @Override public void close() { server.stop(0); }

    /** Revokes a token, as the portal does when an install is removed there. */
    public void revoke(String token) { devices.remove(token); }

    /**
     * Carries an HTTP status and message out of any call method; handle turns it into a JSON error
     * body.
     */
    private static final class Answer extends Exception {
        final int code;
        Answer(int code, String error) { super(error); this.code = code; }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int at = path.indexOf("/mobileapi.php");
        try {
            // Downloads are matched before the API, on any path containing /files/, and need no
            // token.
            if (path.contains("/files/")) {
                // Only the last name of the path is used, e.g. /shield/files/a/b.apk serves
                // files/b.apk.
                File f = new File(new File(dir, "files"), new File(path).getName());
                if (!f.isFile()) throw new Answer(404, "not found");
                send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
            if (at < 0) throw new Answer(404, "not found");
            // The call is what follows mobileapi.php, e.g. /shield/mobileapi.php/v1/checkin gives
            // /v1/checkin.
            String call = path.substring(at + "/mobileapi.php".length());
            // Only POST bodies are parsed; other methods get an empty object, and a body that is
            // not JSON ends in 400.
            JSONObject body = "POST".equals(x.getRequestMethod())
                    ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new JSONObject();
            if ("/v1/register".equals(call)) {
                // A random UUID without dashes, 32 hex characters, is the only credential later
                // calls carry.
                String token = UUID.randomUUID().toString().replace("-", "");
                // A new device starts with empty blocked counts, events and reports and no AI
                // checks used; the registration body is kept as info.
                devices.put(token, new JSONObject().put("info", body).put("blocked", new JSONObject())
                        .put("events", new JSONArray()).put("reports", new JSONArray()).put("ai_used", 0));
                save();
                sendJson(x, new JSONObject().put("token", token));
                return;
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            // Only the form "Bearer <token>" is accepted; substring(7) skips that seven-character
            // prefix, and anything else gives 401.
            JSONObject dev = auth == null || !auth.startsWith("Bearer ") ? null : devices.get(auth.substring(7));
            if (dev == null) throw new Answer(401, "unknown device");
            JSONObject answer;
            // Calls below run one at a time under the portal's lock, together with the save that
            // follows them.
            synchronized (this) {
                switch (call) {
                    // The list is sent as gzip and returns before save, since it changes no
                    // device.
                    case "/v1/list": sendList(x); return;
                    case "/v1/checkin": answer = checkin(dev, body); break;
                    case "/v1/calls/report": answer = report(dev, body); break;
                    case "/v1/av/check": answer = avCheck(dev, body); break;
                    case "/v1/av/apk": answer = avApk(dev, body); break;
                    case "/v1/scamcheck": answer = scamCheck(body); break;
                    // join gets the token to tell this device's own key from another device's.
                    case "/v1/vpn/join": answer = join(auth.substring(7), dev, body); break;
                    case "/v1/vpn/leave": dev.remove("vpn"); answer = new JSONObject(); break;
                    // Purchases are never verified here: every call answers 402.
                    case "/v1/billing/verify": throw new Answer(402, "purchase not verified");
                    default: throw new Answer(404, "not found");
                }
                save();
            }
            sendJson(x, answer);
        } catch (Answer a) {
            send(x, a.code, "application/json", error(a.getMessage()));
        } catch (Exception e) {
            // Anything else, such as a missing field read with a get method, becomes 400 with its
            // message.
            send(x, 400, "application/json", error("bad request: " + e.getMessage()));
        }
    }

    private static byte[] error(String message) {
        return new JSONObject(Map.of("ok", false, "error", message)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange x, JSONObject o) throws Exception {
        send(x, 200, "application/json", o.put("ok", true).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // HttpServer takes a length of zero, as an empty download gives, as a chunked body.
        x.sendResponseHeaders(code, data.length);
        try (OutputStream o = x.getResponseBody()) { o.write(data); }
    }

    private JSONObject read(String name) throws Exception {
        File f = new File(dir, name);
        // A missing file reads as an empty object, so a portal without state.json still answers
        // check-ins.
        return f.isFile() ? new JSONObject(Files.readString(f.toPath())) : new JSONObject();
    }

    private void save() throws Exception {
        // Rewrites the whole map each time, keyed by token, indented by one space.
        Files.writeString(new File(dir, "devices.json").toPath(), new JSONObject(devices).toString(1));
    }

    // ---- lists ---------------------------------------------------------------------------------

    /** The gzip of a list file, one entry per line; null when there is no such list. */
    byte[] gzip(String kind) throws IOException {
        File f = new File(dir, kind + ".txt");
        if (!f.isFile()) return null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the gzip trailer; without it the bytes
        // would be cut short.
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(Files.readAllBytes(f.toPath())); }
        return b.toByteArray();
    }

    /** {version, sha256} of a list, or null without one. */
    private JSONObject listInfo(String kind) throws Exception {
        byte[] gz = gzip(kind);
        if (gz == null) return null;
        // The hash is over the gzip bytes that /v1/list sends, not over the plain text.
        return new JSONObject().put("version", new File(dir, kind + ".txt").lastModified() / 1000)
                .put("sha256", sha256(gz));
    }

    private void sendList(HttpExchange x) throws Exception {
        String q = x.getRequestURI().getQuery();
        // Only a query starting with kind= is read, and all of the rest is the kind: kind=calls
        // gives calls.txt, while kind=calls&x=1 gives 404.
        String kind = q != null && q.startsWith("kind=") ? q.substring(5) : "list";
        // The whole kind must be one of these four names, so no other file in the folder is served
        // here.
        if (!kind.matches("list|calls|names|gambling")) throw new Answer(404, "no such list");
        byte[] gz = gzip(kind);
        if (gz == null) throw new Answer(404, "no such list");
        send(x, 200, "application/gzip", gz);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- calls ---------------------------------------------------------------------------------

    /** Stores the report and answers the device's state. */
    private JSONObject checkin(JSONObject dev, JSONObject r) throws Exception {
        JSONObject days = dev.getJSONObject("blocked"), blocked = r.optJSONObject("blocked");
        // Blocked counts add up per day key: a stored 3 and a reported 2 for the same day give 5;
        // days not reported keep their count.
        if (blocked != null) for (Iterator<String> it = blocked.keys(); it.hasNext(); ) {
            String day = it.next();
            days.put(day, days.optInt(day) + blocked.optInt(day));
        }
        JSONArray events = r.optJSONArray("events");
        // Events are appended, so events sent twice are stored twice.
        if (events != null) for (int i = 0; i < events.length(); i++) dev.getJSONArray("events").put(events.get(i));
        // These fields replace stored ones only when present, so an omitted field keeps its last
        // value.
        for (String k : new String[]{"protection", "grade", "risky_apps", "av", "guard", "push_token",
                "list_version", "lang", "app_version"})
            if (r.has(k)) dev.put(k, r.get(k));
        dev.put("checkins", dev.optInt("checkins") + 1);

        // Rebuilt from state.json on every check-in, so edits to that file show on the next call.
        JSONObject st = read("state.json");
        JSONObject list = listInfo("list");
        if (list != null) st.put("list", list);
        JSONObject calls = listInfo("calls"), names = listInfo("names"), gambling = listInfo("gambling");
        // List info for calls and names is merged into any guard object state.json has; without
        // either file guard stays as state.json gives it.
        if (calls != null || names != null) {
            JSONObject g = st.optJSONObject("guard") == null ? new JSONObject() : st.getJSONObject("guard");
            if (calls != null) g.put("calls", calls);
            if (names != null) g.put("names", names);
            st.put("guard", g);
        }
        JSONObject fam = st.optJSONObject("family");
        // The gambling list is announced only when state.json has a family object to carry it.
        if (fam != null && gambling != null) fam.put("gambling_list", gambling);
        return st;
    }

    private JSONObject report(JSONObject dev, JSONObject r) throws Exception {
        // A missing or empty number is refused; otherwise the body is stored as given, stamped
        // with t in seconds.
        if (r.optString("number").isEmpty()) throw new Answer(400, "number missing");
        dev.getJSONArray("reports").put(r.put("t", System.currentTimeMillis() / 1000));
        return new JSONObject();
    }

    private JSONObject avState() throws Exception {
        JSONObject av = read("state.json").optJSONObject("av");
        // Both antivirus calls stop here with 403 when av.level is off; with no av object there is
        // no lookup limit and the AI limit falls back to AI_LIMIT.
        if (av != null && "off".equals(av.optString("level"))) throw new Answer(403, "antivirus is off");
        return av == null ? new JSONObject() : av;
    }

    /** Items whose SHA-256 or MD5 is in malware.txt; 429 past the device's av.check_limit lookups. */
    private JSONObject avCheck(JSONObject dev, JSONObject r) throws Exception {
        JSONObject av = avState();
        // Applies only when state.json sets check_limit: with 5, a device's sixth lookup gets 429.
        if (av.has("check_limit") && dev.optInt("checks_used") >= av.optInt("check_limit"))
            throw new Answer(429, "lookups used up");
        dev.put("checks_used", dev.optInt("checks_used") + 1);
        Map<String, String> bad = new HashMap<>();
        File f = new File(dir, "malware.txt");
        // Each line is hash, tab, name; hashes are stored lower-cased and lines without a tab are
        // skipped.
        if (f.isFile()) for (String l : Files.readAllLines(f.toPath())) {
            String[] p = l.split("\t", 2);
            if (p.length == 2) bad.put(p[0].trim().toLowerCase(Locale.ROOT), p[1].trim());
        }
        JSONArray found = new JSONArray(), items = r.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            // The SHA-256 in s is tried first, then the MD5 in m; a match on either is reported
            // under its s value.
            String name = bad.get(it.optString("s").toLowerCase(Locale.ROOT));
            if (name == null) name = bad.get(it.optString("m").toLowerCase(Locale.ROOT));
            if (name != null) found.put(new JSONObject().put("s", it.optString("s")).put("name", name).put("src", "db"));
        }
        // db is av.db from state.json, or 1 when absent.
        return new JSONObject().put("db", av.optInt("db", 1)).put("found", found);
    }

    /** The AI second look at an APK, decided from what the app read out of it. */
    private JSONObject avApk(JSONObject dev, JSONObject r) throws Exception {
        int limit = avState().optInt("ai_limit", AI_LIMIT), used = dev.optInt("ai_used");
        // With the default 20, the 20th check answers left 0 and the 21st gets 429.
        if (used >= limit) throw new Answer(429, "AI checks used up");
        dev.put("ai_used", ++used);
        JSONObject m = r.optJSONObject("meta") == null ? new JSONObject() : r.getJSONObject("meta");
        JSONArray reasons = new JSONArray();
        boolean control = false;
        for (String k : new String[]{"accessibility", "device_admin", "sms_receiver", "notifications"})
            if (m.optBoolean(k)) { reasons.put(k.replace('_', ' ')); control = true; }
        if (m.optBoolean("hides_icon")) reasons.put("hides its icon");
        if (m.optBoolean("overlay")) reasons.put("draws over other apps");
        if (m.optString("file_name").matches("(?i).*\\.(pdf|docx?|xlsx?|jpe?g|png|txt|mp4)\\.apk")) reasons.put("named like a document");
        // Control is malware with a hidden icon or any second reason: accessibility plus overlay
        // gives malware, accessibility alone only suspicious. A non-empty local_risk without
        // reasons still gives suspicious.
        String verdict = control && (m.optBoolean("hides_icon") || reasons.length() > 1) ? "malware"
                : reasons.length() > 0 || !m.optString("local_risk").isEmpty() ? "suspicious" : "safe";
        return new JSONObject().put("verdict", verdict)
                .put("headline", "malware".equals(verdict) ? "This app can take over the phone"
                        : "suspicious".equals(verdict) ? "This app asks for risky powers" : "Nothing harmful found")
                .put("kind", "malware".equals(verdict) ? "Remote-control trojan" : "")
                .put("reasons", reasons)
                .put("advice", new JSONArray().put("safe".equals(verdict) ? "Install only if you trust the sender"
                        : "Do not install it"))
                .put("left", limit - used);
    }

    /** The AI scam check, decided from the listed links and the words of the text. */
    private JSONObject scamCheck(JSONObject r) throws Exception {
        String text = r.optString("text").toLowerCase(Locale.ROOT);
        // Text or an image is required; an image alone is judged only by the link hints, since its
        // content is not read.
        if (text.isEmpty() && r.optString("image_jpeg_b64").isEmpty()) throw new Answer(400, "nothing to check");
        JSONArray reasons = new JSONArray(), hints = r.optJSONArray("link_hints");
        boolean listed = false;
        if (hints != null) for (int i = 0; i < hints.length(); i++) {
            JSONObject h = hints.getJSONObject(i);
            // A hint counts only with a non-empty verdict, and one such hint makes the verdict
            // scam.
            if (h.optString("verdict").isEmpty()) continue;
            reasons.put("link to a known scam site: " + h.optString("domain"));
            listed = true;
        }
        // Whole words are matched in the lower-cased text, across line breaks.
        boolean pressure = text.matches("(?s).*\\b(urgent|suspended|blocked|police|arrest|segera|disekat)\\b.*");
        boolean money = text.matches("(?s).*\\b(transfer|pay|bank|otp|tac|password|rm ?\\d+|bayar)\\b.*");
        if (pressure) reasons.put("pressure to act now");
        if (money) reasons.put("asks for money or codes");
        // Pressure and money together make a scam and one alone makes it suspicious: "urgent: pay
        // rm 50" is a scam, "pay rm 50" suspicious.
        String verdict = listed || pressure && money ? "scam" : pressure || money ? "suspicious" : "safe";
        return new JSONObject().put("verdict", verdict).put("reasons", reasons)
                .put("image", !r.optString("image_jpeg_b64").isEmpty());
    }

    /** A server by node or country, and this device's place on it. */
    private JSONObject join(String token, JSONObject dev, JSONObject r) throws Exception {
        String pub = r.optString("pubkey");
        if (pub.isEmpty()) throw new Answer(400, "pubkey missing");
        // A key another device already holds gets 409; rejoining with this device's own key is
        // allowed.
        for (Map.Entry<String, JSONObject> d : devices.entrySet())
            if (!d.getKey().equals(token) && pub.equals(d.getValue().optString("vpn_pubkey")))
                throw new Answer(409, "make a new key");
        JSONArray servers = new JSONArray(Files.readString(new File(dir, "servers.json").toPath()));
        JSONObject s = null;
        // The first match wins: by node when given, else by country ignoring case, else the first
        // server. A missing servers.json ends in 400.
        for (int i = 0; i < servers.length() && s == null; i++) {
            JSONObject o = servers.getJSONObject(i);
            if (r.has("node") ? o.optInt("node") == r.optInt("node")
                    : !r.has("country") || o.optString("country").equalsIgnoreCase(r.optString("country"))) s = o;
        }
        if (s == null) throw new Answer(404, "no such server");
        int n = dev.optInt("vpn_n");
        if (n == 0) { n = devices.size() + 1; dev.put("vpn_n", n); }
        dev.put("vpn_pubkey", pub).put("vpn", s.optInt("node"));
        // endpoint_alt falls back to endpoint and dns to an empty array; a server without pubkey
        // or endpoint fails with 400.
        return new JSONObject().put("server_pubkey", s.getString("pubkey"))
                .put("endpoint", s.getString("endpoint")).put("endpoint_alt", s.optString("endpoint_alt", s.getString("endpoint")))
                .put("ip4", "10.66.0." + (n + 1) + "/32").put("ip6", "fd66::" + Integer.toHexString(n + 1) + "/128")
                .put("dns", s.optJSONArray("dns") == null ? new JSONArray() : s.getJSONArray("dns"))
                .put("mtu", 1280).put("keepalive", 25)
                .put("country", s.optString("country")).put("city", s.optString("city")).put("node", s.optInt("node"));
    }
}

package com.torviza.shieldmobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tunnel + DNS firewall. It always does DNS protection. If a WireGuard config is available,
 * builds the full tunnel through the Wg engine. Otherwise stays a local-DNS firewall.
 */
public class ShieldVpn extends VpnService {
    static final String ADDR4 = "10.111.222.2";
    static final String DNS4 = "10.111.222.1";
    static final String ADDR6 = "fd11:2223::2";
    static final String DNS6 = "fd11:2223::1";
    static volatile boolean running;

    private volatile List<InetAddress> upstream = new ArrayList<>();
    private volatile List<InetAddress> adultUp;
    private final Map<String, Long> famShown = new ConcurrentHashMap<>();
    private ParcelFileDescriptor tun;
    private ThreadPoolExecutor pool;
    private BroadcastReceiver packages;
    private ConnectivityManager.NetworkCallback wifiCb;
    private volatile Network autoNet;
    private Thread reader, monitor;
    private volatile int wg = -1;         // WireGuard engine handle; -1 = DNS-only
    private volatile int gen;            // bumps per tun install; lets superseded readers retire
    private int wgStage;                 // 0 = primary endpoint, 1 = alternate endpoint
    private long wgGiveUp;
    private long wgRetryAt;              // >0 = retry the join at this epoch-ms
    private volatile long upstreamAt, ongoingAt;
    private FileOutputStream out;
    static volatile String lastError;

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent is a system restart of this sticky service and is treated as a start.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopVpn();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification n = Notify.protecting(this);
        if (Build.VERSION.SDK_INT >= 34)
            // API 34 requires a foreground service type.
            startForeground(Notify.ID_PROTECT, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(Notify.ID_PROTECT, n);
        // A repeated start while running does nothing; reload is honoured only when already
        // running.
        if (!running) startVpn();
        else if (ACTION_RELOAD.equals(action)) reload();
        return START_STICKY;
    }

    private void startVpn() {
        Features.catchCrashes(this);
        try {
            DomainList.load(this);
            // Fixed cap + drop-oldest: the pool never grows past 32 threads.
            pool = new ThreadPoolExecutor(32, 32, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1024), new ThreadPoolExecutor.DiscardOldestPolicy());
            // Idle threads, core ones included, exit after 30s, so a quiet service holds no
            // threads.
            pool.allowCoreThreadTimeOut(true);
            running = true;
            if (!buildInterface()) { running = false; stopSelf(); return; }
            lastError = null;
            listenForNewApps();
            watchWifi();
            Av.watch(ShieldVpn.this);
            monitor = new Thread(ShieldVpn.this::monitorLoop, "hsm-vpn");
            monitor.start();
        } catch (Exception e) {
            lastError = e.getMessage();
            running = false;
            stopSelf();
        }
    }

    /**
     * (Re)build the interface for the current state. Failing to reach a VPN never takes the
     * blocklist down with it: every failure falls back to startDnsOnly(). Serialised, so racing
     * callers can't over-assign tun/wg/gen/out.
     */
    private synchronized boolean buildInterface() {
        if (!Vpn.want(this) || !Vpn.allowed(this)) {
            // Off by intent, or not allowed: DNS-only, never a tunnel.
            if (Vpn.want(this)) { Vpn.status = "failed"; Vpn.error = Family.isChild(this) ? "child" : "not_allowed"; }
            return startDnsOnly();
        }
        if (Vpn.conf(this) == null) {
            // No config yet: firewall up now, joinAndReload brings the tunnel in.
            Vpn.status = "connecting";
            new Thread(() -> joinAndReload(0), "hsm-vpn-join").start();
            return startDnsOnly();
        }
        if (startTunnel(false)) return true;
        // Not running any more means the permission is gone; otherwise fall back to DNS-only.
        return running && startDnsOnly();
    }

    /** Rebuild for the current state, starting again from the primary endpoint. */
    private synchronized void reload() { wgStage = 0; wgRetryAt = 0; buildInterface(); refreshNotification(); }

    /** Common builder settings for both interface kinds. */
    private Builder base(String session) {
        // Blocking mode makes read() in readLoop wait for a packet instead of spinning.
        Builder b = new Builder().setSession(session).setBlocking(true);
        // Keep our own traffic (upstream DNS, engine sockets) out of the tunnel.
        try { b.addDisallowedApplication(getPackageName()); } catch (Exception ignored) { }
        b.setConfigureIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).putExtra("tab", "home"),
                PendingIntent.FLAG_IMMUTABLE));
        if (Build.VERSION.SDK_INT >= 29) b.setMetered(false);
        return b;
    }

    /** DNS-only firewall: route tiny fake DNS addresses to the tun and parse them ourselves. */
    private boolean startDnsOnly() {
        try {
            // The /32 and /128 routes cover only the fake DNS addresses, so only DNS traffic
            // enters this tun; everything else goes out normally.
            Builder b = base("helloShield Mobile").setMtu(1500)
                    .addAddress(ADDR4, 32).addDnsServer(DNS4).addRoute(DNS4, 32)
                    .addAddress(ADDR6, 128).addDnsServer(DNS6).addRoute(DNS6, 128);
            ParcelFileDescriptor fd = b.establish();
            if (fd == null) { permissionGone(); return false; }
            // The old interface is closed only after establish succeeded. A failed establish
            // leaves the current firewall running.
            closeCurrent();
            // The new gen is taken before the reader starts, so the old reader sees the change on
            // its next check.
            int g = ++gen;
            tun = fd;
            out = new FileOutputStream(fd.getFileDescriptor());
            reader = new Thread(() -> readLoop(fd, g), "hsm-dns");
            reader.start();
            Vpn.up = false;       // DNS-only: we own the firewall, but no tunnel
            if (!Vpn.want(this)) { Vpn.status = "off"; Vpn.error = ""; }
            return true;
        } catch (Exception e) {
            lastError = e.getMessage();
            return false;
        }
    }

    /** Full tunnel: route everything into the engine tun, with the config's DNS servers. */
    private boolean startTunnel(boolean alt) {
        JSONObject c = Vpn.conf(this);
        if (c == null) return false;
        if (!Wg.ready()) { Vpn.status = "failed"; Vpn.error = "engine"; return false; }
        try {
            String ep = endpoint(alt ? c.optString("endpoint_alt", c.optString("endpoint")) : c.optString("endpoint"));
            Builder b = base("helloShield VPN").setMtu(c.optInt("mtu", 1280));
            String[] v4 = c.optString("ip4").split("/"), v6 = c.optString("ip6").split("/");
            b.addAddress(v4[0], v4.length > 1 ? Integer.parseInt(v4[1]) : 32);
            if (!v6[0].isEmpty()) b.addAddress(v6[0], v6.length > 1 ? Integer.parseInt(v6[1]) : 128);
            JSONArray dns = c.optJSONArray("dns");
            if (dns != null) for (int i = 0; i < dns.length(); i++) b.addDnsServer(dns.getString(i));
            b.addRoute("0.0.0.0", 0);
            if (!v6[0].isEmpty()) b.addRoute("::", 0);
            String cfg = Wg.settings(Vpn.privateKey(this), c.getString("server_pubkey"), ep,
                    c.optInt("keepalive", 25));
            ParcelFileDescriptor fd = b.establish();
            if (fd == null) { permissionGone(); return false; }
            closeCurrent();
            // Bump the gen so the old DNS reader retires.
            gen++;
            // The engine takes ownership of the raw fd.
            int handle = Wg.turnOn("hsvpn", fd.detachFd(), cfg);
            if (handle < 0) { Vpn.status = "failed"; Vpn.error = "engine"; return false; }
            // The engine's UDP sockets must bypass the tunnel, or its encrypted packets would be
            // routed back into itself.
            protect(Wg.socketV4(handle));
            protect(Wg.socketV6(handle));
            wg = handle;
            Vpn.up = true;
            Vpn.status = "connecting";
            Vpn.error = "";
            Vpn.handshakeAt = 0; Vpn.tx = 0; Vpn.rx = 0;
            Vpn.since = System.currentTimeMillis();           // the handshake wait window starts now
            // The primary endpoint gets 45s to handshake, the alternate 60s. monitorLoop acts when
            // this passes.
            wgGiveUp = Vpn.since + (wgStage == 0 ? 45_000 : 60_000);
            return true;
        } catch (Exception e) {
            // Engine refused: the caller falls back to the DNS firewall.
            Vpn.status = "failed"; Vpn.error = "engine";
            lastError = "vpn: " + e.getMessage();
            return false;
        }
    }

    /** Resolve the endpoint host to an IP; an IPv6 address goes inside brackets. */
    private static String endpoint(String hostPort) throws Exception {
        // The last colon splits off the port, so bracketed IPv6 works. Example: "[fd00::1]:51820"
        // gives host fd00::1, port 51820. With no colon, i is -1 and substring throws, which the
        // caller's catch turns into an engine failure.
        int i = hostPort.lastIndexOf(':');
        String host = hostPort.substring(0, i).replace("[", "").replace("]", "");
        String port = hostPort.substring(i + 1);
        InetAddress a = InetAddress.getByName(host);
        return (a instanceof Inet6Address ? "[" + a.getHostAddress() + "]" : a.getHostAddress()) + ":" + port;
    }

    private void closeCurrent() {
        // wg is cleared before turnOff, so the monitor reads -1 instead of querying a handle being
        // torn down.
        int h = wg; wg = -1;
        if (h >= 0) Wg.turnOff(h);
        ParcelFileDescriptor t = tun;
        tun = null;
        out = null;
        if (t != null) try { t.close(); } catch (IOException ignored) { }
        if (reader != null) reader.interrupt();
        Vpn.up = false;
    }

    /** The VPN permission is gone (establish returned null). Stop clean. */
    private void permissionGone() {
        lastError = "VPN permission missing";
        Prefs.setWantOn(this, false);
        running = false;
        stopSelf();
    }

    /** Off the main thread: join, then bring the tunnel up unless the VPN was switched off meanwhile. */
    private void joinAndReload(int stage) {
        try {
            Vpn.join(this);
            synchronized (this) {
                // The join can take long. Under the lock, the service may have stopped or the
                // switch been turned off meanwhile, and then nothing is built.
                if (!running || !Vpn.want(this)) return;
                wgStage = stage;
                if (!startTunnel(stage == 1)) startDnsOnly();
            }
            refreshNotification();
        } catch (Api.Fail f) {
            vpnFailed(f.getMessage());
        } catch (Exception e) {
            // Only a failed primary join reports; the alternate-endpoint attempt stays silent.
            if (wgStage == 0 && stage == 0) vpnFailed("no_conn");
        }
    }

    /**
     * The tunnel could not be brought up: with kill switch on and the tunnel up, schedule a retry;
     * otherwise switch the VPN off and keep the DNS firewall.
     */
    private synchronized void vpnFailed(String code) {
        Vpn.error = code == null ? "" : code;
        // With the kill switch on and the tunnel installed, the tunnel is kept so traffic stays
        // blocked, and a fresh join is tried after 60s.
        if (Vpn.kill(this) && Vpn.up) {
            Vpn.status = "retrying";
            wgRetryAt = System.currentTimeMillis() + 60_000;
            return;
        }
        Vpn.status = "failed";
        Vpn.setWant(this, false);
        Vpn.setAutoOn(this, false);
        if (running) startDnsOnly();
        // startDnsOnly writes "off" and an empty error when the VPN is not wanted, and want was
        // just cleared above.
        Vpn.status = "failed"; Vpn.error = code == null ? "" : code;  // startDnsOnly may reset it
        Notify.vpnStopped(this, code);
        refreshNotification();
    }

    /** Status monitor: refresh the VPN state, drive the endpoint escalation and the retry, once per 5s. */
    private void monitorLoop() {
        long lastLog = 0;
        while (running) {
            // stopVpn interrupts this sleep. While still running, an interrupt just starts the
            // next cycle early.
            try { Thread.sleep(5000); } catch (InterruptedException e) { if (!running) return; }
            int h = wg;
            long now = System.currentTimeMillis();
            if (h < 0) {
                // No tunnel: only a scheduled retry is handled here.
                if ("retrying".equals(Vpn.status) && wgRetryAt > 0 && now > wgRetryAt) {
                    wgRetryAt = 0;
                    new Thread(() -> joinAndReload(0)).start();
                }
                continue;
            }
            String s = Wg.status(h);
            // The engine reports seconds; scaled to epoch-ms to compare with now.
            long lastHs = Wg.field(s, "last_handshake_time_sec") * 1000L;
            Vpn.rx = Wg.field(s, "rx_bytes");
            Vpn.tx = Wg.field(s, "tx_bytes");
            if (lastHs > 0) Vpn.handshakeAt = lastHs;
            // A handshake within the last 200s counts as connected.
            boolean fresh = lastHs > 0 && now - lastHs < 200_000;
            if (fresh) {
                if (!"on".equals(Vpn.status)) { Vpn.status = "on"; Vpn.error = ""; refreshNotification(); }
                wgStage = 0;                // stable: a later change gets fast escalation again
                // While fresh, the give-up point keeps moving 60s ahead, so escalation starts only
                // once handshakes stop.
                wgGiveUp = now + 60_000;
                if (now - lastLog > 60_000) { refreshNotification(); lastLog = now; }
                continue;
            }
            // Handshakes went stale after being on: shown as connecting again while the give-up
            // timer runs out.
            if (lastHs > 0 && "on".equals(Vpn.status)) { Vpn.status = "connecting"; refreshNotification(); }
            if ("retrying".equals(Vpn.status)) {
                if (wgRetryAt > 0 && now > wgRetryAt) {
                    wgRetryAt = 0;
                    Vpn.status = "connecting";
                    new Thread(() -> joinAndReload(0)).start();
                }
                continue;
            }
            if (now < wgGiveUp) continue;
            if (wgStage == 0) {
                // Primary endpoint gave up: try the alternate endpoint with a fresh join.
                wgStage = 1; wgGiveUp = now + 70_000;
                new Thread(() -> joinAndReload(1), "hsm-vpn-join").start();
                continue;
            }
            vpnFailed("no_server");   // both endpoints failed
        }
    }

    /** Live status line for the foreground notification. */
    private void refreshNotification() {
        try { getSystemService(NotificationManager.class).notify(Notify.ID_PROTECT, Notify.protecting(this)); }
        catch (Exception ignored) { }
    }

    /** Switch the VPN on automatically on open Wi-Fi, and off again when that network is lost. */
    private void watchWifi() {
        if (!Vpn.wifiSupported()) return;
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            wifiCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities caps) {
                    Boolean open = Vpn.openWifi(caps);
                    // null means the capabilities say nothing about openness; such updates are
                    // ignored.
                    if (open == null) return;
                    if (Vpn.autoOn(ShieldVpn.this) && Vpn.want(ShieldVpn.this)) {
                        // We auto-started this session: remember the open network; a non-open
                        // first reading is treated as leaving it.
                        if (open) autoNet = n;
                        else if (autoNet == null) { autoNet = n; onLost(n); }
                        return;
                    }
                    // Auto-start only on open Wi-Fi while the VPN is off.
                    if (open && Vpn.wifiAuto(ShieldVpn.this) && !Vpn.want(ShieldVpn.this) && Vpn.allowed(ShieldVpn.this)) {
                        // Remember the network so onLost switches off on leave.
                        autoNet = n;
                        Vpn.setWant(ShieldVpn.this, true);
                        Vpn.setAutoOn(ShieldVpn.this, true);
                        Notify.vpnAuto(ShieldVpn.this);
                        new Thread(() -> joinAndReload(0), "hsm-vpn-join").start();
                    }
                }
                @Override public void onLost(Network n) {
                    // Only the network that triggered auto-start turns the VPN off when lost.
                    if (!n.equals(autoNet)) return;
                    autoNet = null;
                    if (Vpn.autoOn(ShieldVpn.this) && Vpn.want(ShieldVpn.this)) {
                        Vpn.setWant(ShieldVpn.this, false);
                        Vpn.setAutoOn(ShieldVpn.this, false);
                        reload();                     // tear down the tunnel, firewall stays
                        // leave runs on its own thread, off the callback thread.
                        new Thread(() -> Vpn.leave(ShieldVpn.this)).start();
                    }
                }
            };
            cm.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), wifiCb);
        } catch (Exception e) { wifiCb = null; }
    }

    private void stopVpn() {
        running = false;
        Av.unwatch();
        if (packages != null) {
            try { unregisterReceiver(packages); } catch (Exception ignored) { }
            packages = null;
        }
        if (wifiCb != null) {
            try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(wifiCb); }
            catch (Exception ignored) { }
            wifiCb = null;
        }
        if (pool != null) pool.shutdownNow();
        closeCurrent();
        if (monitor != null) monitor.interrupt();
        if (Vpn.want(this)) Vpn.status = "connecting";
    }

    @Override
    public void onRevoke() {
        Prefs.setWantOn(this, false);
        Notify.stopped(this);
        stopVpn();
        stopSelf();
    }

    @Override
    public void onDestroy() { stopVpn(); super.onDestroy(); }

    /** Each install gets its own fd captured here. Only the current one drives the firewall. */
    private void readLoop(ParcelFileDescriptor fd, int g) {
        byte[] buf = new byte[32767];
        try {
            FileInputStream in = new FileInputStream(fd.getFileDescriptor());
            // Capturing g by value lets a superseded reader exit on its own even if the interrupt
            // does not wake it.
            while (running && g == gen) {
                int n = in.read(buf);
                if (n <= 0) continue;
                // read() blocks, so a rebuild can happen while this thread waits. A packet that
                // arrives after the gen moved on belongs to the new interface and is dropped here.
                if (g != gen) return;
                Dns.Query q = Dns.parse(buf, n);
                if (q == null) continue;
                handle(q);
            }
        } catch (Exception e) {
            if (running && g == gen) lastError = "stopped: " + e.getMessage();
        }
    }

    private void handle(Dns.Query q) {
        boolean child = Family.isChild(this);
        // Family rules first, then the scam and lookalike list.
        if (child) {
            String why = Family.check(this, q.name);
            if (why != null) { write(Dns.blockedReply(q)); familyBlocked(q.name, why); return; }
        }
        // A pause skips the blocklist, but not for a child device.
        String why = (!child && Prefs.pausedUntil(this) > System.currentTimeMillis()) ? null : DomainList.check(this, q.name);
        if (why != null) {
            write(Dns.blockedReply(q));
            blocked(q.name, why);
            return;
        }
        // Safe-search names are resolved under their safe replacement.
        String safe = child ? Family.safeSearch(this, q.name) : null;
        if (safe != null) {
            pool.execute(() -> forwardSafe(q, safe));
        } else {
            pool.execute(() -> forward(q));
        }
    }

    /** Resolve the safe name and rewrite the answer back to the original name. */
    private void forwardSafe(Dns.Query q, String safeName) {
        int type = Dns.qtype(q);
        // Only A (1) and AAAA (28) are rewritten; other types for a safe-search name get an empty
        // answer.
        if (type != 1 && type != 28) { write(Dns.emptyReply(q)); return; }
        // The original query id is kept so the rewritten reply matches what the client sent.
        byte[] answer = ask(Dns.question(Dns.u16(q.dns, 0), safeName, type), upstreamFor());
        // Fail rather than fall back to the original name.
        if (answer == null) { write(Dns.failReply(q)); return; }
        byte[] r = Dns.rewrite(q, answer);
        write(r == null ? Dns.emptyReply(q) : r);
    }

    /** One DNS transaction: ask the upstreams in turn, 700ms apart; the first matching non-failure reply wins. */
    private byte[] ask(byte[] query, List<InetAddress> ups) {
        if (ups.isEmpty()) return null;
        int id = Dns.u16(query, 0);
        long deadline = System.currentTimeMillis() + 5000;
        try (DatagramSocket s = new DatagramSocket()) {
            protect(s);
            byte[] rbuf = new byte[4096];
            // nextSend=0 makes the first upstream go out at once.
            long nextSend = 0; int i = 0;
            while (true) {
                long now = System.currentTimeMillis();
                if (now >= deadline) break;
                if (i < ups.size() && now >= nextSend) {
                    // A reply counts only if it holds a full 12-byte DNS header, carries our query
                    // id and comes from one of the upstreams asked. Stray or spoofed datagrams on
                    // this socket are ignored and the wait continues.
                    try {
                        // Each send advances i, so every upstream is tried at most once per
                        // transaction, even if an earlier one answers SERVFAIL.
                        s.send(new DatagramPacket(query, query.length,
                                new InetSocketAddress(ups.get(i), 53)));
                        i++; nextSend = now + 700;
                    } catch (IOException e) {
                        // This upstream can't be reached: move on to the next one right away.
                        i++; nextSend = 0;
                        continue;
                    }
                }
                // The wait runs until the next upstream's send slot, or until the overall deadline
                // once every upstream has been asked. The floor of 1 is needed because a timeout
                // of 0 would block forever. Example: now=1000, nextSend=1700, deadline=6000 gives
                // a 700ms wait.
                s.setSoTimeout((int) Math.max(1, Math.min(deadline, i < ups.size() ? nextSend : deadline) - now));
                DatagramPacket r = new DatagramPacket(rbuf, rbuf.length);
                try { s.receive(r); } catch (SocketTimeoutException te) { continue; }  // next upstream's turn
                if (r.getLength() >= 12 && Dns.u16(rbuf, 0) == id && ups.contains(r.getAddress())) {
                    int rcode = rbuf[3] & 0x0F;
                    if (rcode != 2 && rcode != 5) {
                        byte[] reply = new byte[r.getLength()];
                        System.arraycopy(rbuf, 0, reply, 0, reply.length);
                        return reply;
                    }
                    // SERVFAIL/REFUSED is one server declining: ask the next upstream right away.
                    if (i < ups.size()) nextSend = 0;
                }
            }
        } catch (IOException ignored) { }
        // Reached on timeout, on no usable reply, or on socket failure. Clearing the cache time
        // makes the next call re-read the network's resolvers.
        upstreamAt = 0;   // force a fresh upstream lookup next time
        return null;
    }

    /** Use the family-safe resolvers when the adult filter is on, the normal upstreams otherwise. */
    private List<InetAddress> upstreamFor() {
        if (!Family.adultFilter(this)) return upstream();
        List<InetAddress> a = adultUp;
        // The family resolvers are looked up once and kept for the service's lifetime. Hosts that
        // fail to resolve are skipped; if all fail, this query gets SERVFAIL and the next one
        // looks them up again.
        if (a == null || a.isEmpty()) {
            a = new ArrayList<>();
            for (String h : Family.ADULT_DNS)
                try { a.add(InetAddress.getByName(h)); } catch (Exception ignored) { }
            adultUp = a;
        }
        return a;
    }

    /** Ask upstream and relay. If no upstream answers, answer SERVFAIL. */
    private void forward(Dns.Query q) {
        List<InetAddress> ups = upstreamFor();
        // Reference equality marks a reply from the family resolvers; upstream() never returns
        // that list.
        boolean adult = ups == adultUp;
        byte[] reply = ask(q.dns, ups);
        if (reply == null) { write(Dns.failReply(q)); return; }
        write(Dns.packet(q, reply));
        // An empty answer from the family resolver counts as an adult block.
        if (adult && Dns.zeroAnswer(reply))
            familyBlocked(q.name, "adult");
    }

    private void write(byte[] data) {
        // The reader and the pool workers share one fd; the lock keeps their writes apart.
        FileOutputStream o = out;   // read once: closeCurrent may null the field meanwhile
        if (o == null) return;
        // This is the same monitor as buildInterface, so a write waits while the interface is
        // rebuilt.
        synchronized (this) {
            try { o.write(data); } catch (IOException ignored) { }
        }
    }

    /** Upstream resolvers from the active network, never our own 10.111.222.x / fd11:2223 addresses (that loops), plus public fallbacks (the "shield.upstream_dns" system property replaces them). */
    private List<InetAddress> upstream() {
        // Resolver lists are reused for 5s; an empty list is always re-read.
        if (System.currentTimeMillis() - upstreamAt < 5_000 && !upstream.isEmpty()) return upstream;
        List<InetAddress> out = new ArrayList<>();
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            Network active = cm.getActiveNetwork();
            LinkProperties lp = active == null ? null : cm.getLinkProperties(active);
            if (lp != null) for (InetAddress a : lp.getDnsServers()) {
                String h = a.getHostAddress();
                if (h == null || h.startsWith("10.111.222.") || h.startsWith("fd11:2223")) continue;
                out.add(a);
            }
        } catch (Exception ignored) { }
        try {
            for (String h : System.getProperty("shield.upstream_dns", "1.1.1.1,8.8.8.8").split(","))
                out.add(InetAddress.getByName(h));
        } catch (Exception ignored) { }
        upstream = out;
        upstreamAt = System.currentTimeMillis();
        return out;
    }

    /** Record a scam block: today tile, optional notification, and a once-a-day timeline event. */
    private void blocked(String domain, String why) {
        // A lookalike block reason arrives "lookalike:<brand>".
        Prefs.addBlocked(this, domain, why.startsWith("lookalike") ? why : "list");
        // 10 is the length of "lookalike:". Example: "lookalike:x" gives brand "x".
        String brand = why.startsWith("lookalike:") ? why.substring(10) : null;
        if (Features.on(this, "block_notify"))
            Notify.blocked(this, domain, brand);
        // Debounced: a busy page fires many queries; refresh the foreground notification at most every 30s.
        long now = System.currentTimeMillis();
        if (now - ongoingAt > 30_000) {
            ongoingAt = now;
            try { getSystemService(NotificationManager.class).notify(Notify.ID_PROTECT, Notify.protecting(this)); }
            catch (Exception ignored) { }
        }
        // The key holds the day and the domain, so each domain adds at most one event per day.
        if (Prefs.firstTime(this, "b:" + Prefs.today() + ":" + domain)) {
            String detail = brand != null ? "pretends to be " + brand : "known scam / malware site";
            Prefs.addEvent(this, "scam_blocked", domain, detail);
        }
    }

    /** Record a family block: recents log (debounced for busy pages) + a once-a-day event. */
    private void familyBlocked(String domain, String label) {
        // An app block passes as "app:<package>:<name>": group by the package so one app's many hosts collapse to one entry per minute.
        String key, display;
        if (label.startsWith("app:")) {
            // A limit of 3 keeps any colons inside the display name. Example:
            // "app:com.example.a:My:App" gives key "app:com.example.a" and display "My:App".
            String[] w = label.split(":", 3);
            key = "app:" + w[1];
            display = w.length > 2 ? w[2] : w[1];
        } else { key = label; display = label; }
        long now = System.currentTimeMillis();
        Long last = famShown.get(key);
        // Each key is logged to recents at most once per 60s.
        if (last == null || now - last > 60_000) {
            famShown.put(key, now);
            Prefs.addRecent(this, domain, "family:" + key + ":" + display);
        }
        if (Prefs.firstTime(this, "f:" + Prefs.today() + ":" + key)) {
            if ("bypass".equals(label))
                Prefs.addEvent(this, "bypass", "Tried to get around the filter", "encrypted DNS: " + domain);
            else if (!"bedtime".equals(label) && !"pause".equals(label))
                Prefs.addEvent(this, "family_blocked", display, label.startsWith("app") ? "app" : label);
        }
    }

    private void listenForNewApps() {
        packages = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent in) {
                if (in.getData() == null) return;
                String pkg = in.getData().getSchemeSpecificPart();
                // A fully removed app's threat record is no longer useful.
                if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(in.getAction())) { Av.appGone(c, pkg); return; }
                // Scan every install and update on its own thread.
                new Thread(() -> Av.scanOne(c, Av.appTarget(c, pkg)), "hsm-av-app").start();
                // An update is still scanned above, but only a fresh install raises a new-app
                // alert.
                if (in.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                if (Features.on(c, "new_app_alerts"))
                    new Thread(() -> AppScanner.checkNew(c, pkg)).start();
            }
        };
        IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        f.addDataScheme("package");
        // Package broadcasts come from the system, so the receiver is registered as exported.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(packages, f, RECEIVER_EXPORTED);
        else registerReceiver(packages, f);
    }

    static void start(Context c) {
        c.startForegroundService(new Intent(c, ShieldVpn.class).setAction(ACTION_START));
    }

    /** True only if the switch is on AND we actually still hold the VPN authorisation. */
    static boolean isOn(Context c) {
        if (!Prefs.wantOn(c)) return false;
        // prepare returns null only while this app holds the VPN consent. If it throws, the
        // service's own running flag decides.
        try { return VpnService.prepare(c) == null; }
        catch (Exception e) { return running; }
    }

    static void stop(Context c) {
        c.startService(new Intent(c, ShieldVpn.class).setAction(ACTION_STOP));
    }

    static void reload(Context c) {
        // A reload never starts a stopped service.
        if (!running) return;
        c.startForegroundService(new Intent(c, ShieldVpn.class).setAction(ACTION_RELOAD));
    }

    static final String ACTION_START = "start", ACTION_STOP = "stop", ACTION_RELOAD = "reload";
}

/*
 * Runs the protection engine end to end under Robolectric with Tun's shadows. The VPN builder
 * hands back a loopback datagram pair, and Tun.ask writes DNS queries into it and reads the
 * replies. Most tests call protect() and then check answer codes and addresses, blocked counts and
 * recent entries in Prefs, notifications, and the device record the portal holds. The VPN tests
 * move page intents to the service by hand with deliver(), then poll with await for results that
 * arrive later. An @After hook clears the allowance one test grants.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/** The DNS firewall, family rules, the VPN tunnel, auto VPN, crash record. */
@Config(shadows = {Tun.Builder.class, Tun.Service.class, Tun.Fd.class})
public class ProtectionTest extends AppTest {
    /** Delivers the next service intent the page sent, as the phone does. */
    private void deliver() {
        // Robolectric only records startService calls, so the next recorded intent is run through
        // onStartCommand on the vpn controller by hand.
        vpn.withIntent(shadowOf(page).getNextStartedService()).startCommand(0, 2);
    }

    // This runs after every test, so that an allowance for scam-shop.example cannot leave it
    // resolving in a later test.
    @After public void allowNothing() { DomainList.allow(app, "scam-shop.example", false); }

    @Test public void firewallBlocksListedAndLookalikeNamesAndForwardsTheRest() throws Exception {
        protect();
        // rcode 3 is NXDOMAIN in the DNS header. A listed name and a name imitating a bank both
        // get it, while an unlisted name is forwarded and answered with an address.
        assertEquals(3, Tun.rcode(Tun.ask("scam-shop.example", 1)));
        assertEquals(3, Tun.rcode(Tun.ask("maybank-login.example.com", 1)));
        assertEquals("192.0.2.10", Tun.address(Tun.ask("plain.example", 1)));
        // The two blocks above give the day's count of 2. Index 0 of recent holds the later one,
        // with reason lookalike:Maybank.
        assertEquals(2, Prefs.blockedOn(app, Prefs.today()));
        assertEquals("lookalike:Maybank", Prefs.recent(app).getJSONObject(0).getString("r"));
        assertTrue(Prefs.events(app).toString().contains("scam_blocked"));
        assertNotNull(note(Notify.ID_BLOCK));

        // While the pause lies in the future, the listed name resolves like any other. With the
        // pause reset to 0, allowing the name gives the same answer.
        Prefs.setPausedUntil(app, System.currentTimeMillis() + 60_000);
        assertEquals("192.0.2.66", Tun.address(Tun.ask("scam-shop.example", 1)));
        Prefs.setPausedUntil(app, 0);
        DomainList.allow(app, "scam-shop.example", true);
        assertEquals("192.0.2.66", Tun.address(Tun.ask("scam-shop.example", 1)));
    }

    @Test public void childRulesBlockBypassGamblingAdultAndRewriteSafeSearch() throws Exception {
        // The child rules turn on gambling blocking and put an app group titled Games, with domain
        // games.example, on a schedule.
        portalState("{family: {role: 'child', rules: {gambling: true}, apps: {games: {title: 'Games',"
                + " when: 'schedule', domains: ['games.example']}}}}");
        protect();
        // A public resolver name gets NXDOMAIN for a child, and so does a gambling name.
        assertEquals(3, Tun.rcode(Tun.ask("dns.google", 1)));
        assertEquals(3, Tun.rcode(Tun.ask("casino-win.example", 1)));
        String family = Family.ADULT_DNS[0];
        Family.ADULT_DNS[0] = "[offline";   // a resolver name that can't be looked up just now
        // While the adult-filter resolver cannot be reached, the query fails with rcode 2
        // (SERVFAIL) instead of being answered.
        try { assertEquals(2, Tun.rcode(Tun.ask("adult.example", 1))); }
        finally { Family.ADULT_DNS[0] = family; }
        assertEquals("192.0.2.20", Tun.address(Tun.ask("www.google.com", 1)));
        assertEquals("0.0.0.0", Tun.address(Tun.ask("adult.example", 1)));
        // The adult block reaches the recent list later, so it is polled rather than asserted at
        // once.
        await("adult block recorded", () -> Prefs.recent(app).toString().contains("family:adult"));
        assertEquals("192.0.2.40", Tun.address(Tun.ask("games.example", 1)));
        assertFalse(Vpn.allowed(app));

        JSONObject st = Prefs.state(app);
        // pause_until is in epoch seconds, here ten minutes ahead. After Family.load, the
        // scheduled game and even plain names get NXDOMAIN, while wa.me is still answered.
        st.getJSONObject("family").getJSONObject("rules").put("pause_until", System.currentTimeMillis() / 1000 + 600);
        Prefs.setState(app, st);
        Family.load(app);
        assertEquals(3, Tun.rcode(Tun.ask("games.example", 1)));
        assertEquals(3, Tun.rcode(Tun.ask("plain.example", 1)));
        assertEquals("192.0.2.50", Tun.address(Tun.ask("wa.me", 1)));
    }

    @Test public void aFirewallThatCannotBeBuiltStopsAndTheNextStartTriesAgain() throws Exception {
        // The next establish throws and clears refuse in doing so. The first start therefore
        // fails, and the second start on the same controller succeeds.
        Tun.refuse = new IllegalStateException("interface busy");
        assertNull(Checkin.run(app));
        Prefs.setWantOn(app, true);
        vpn = Robolectric.buildService(ShieldVpn.class).create().startCommand(0, 1);
        // The failed start stops the service by itself, clears running and keeps the exception
        // message in lastError.
        assertFalse(ShieldVpn.running);
        assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
        assertEquals("interface busy", ShieldVpn.lastError);
        vpn.startCommand(0, 2);
        assertTrue(ShieldVpn.running);
        assertEquals(3, Tun.rcode(Tun.ask("scam-shop.example", 1)));
    }

    @Test public void vpnJoinsBringsTheTunnelUpLeavesAndRejoinsTheChosenServer() throws Exception {
        protect();
        assertEquals("on", page.bridge.vpnSwitch(true));
        deliver();
        await("tunnel up", () -> "on".equals(Vpn.status));
        // Joining rebuilds the tun with a default route and the tunnel's DNS server. Leaving
        // rebuilds it with only a /32 route, and listed names are still blocked.
        assertTrue(Tun.built.contains("route 0.0.0.0/0"));
        assertTrue(Tun.built.contains("dns 10.66.0.1"));
        JSONObject view = new JSONObject(page.bridge.vpn());
        assertEquals("Singapore", view.getString("city"));
        // The device record's vpn holds the node of the joined server: 1 for Singapore here, and 2
        // after choosing GB.
        assertEquals(1, device().getInt("vpn"));
        await("place shown", () -> title(note(Notify.ID_PROTECT)).contains("Singapore"));

        assertEquals("off", page.bridge.vpnSwitch(false));
        deliver();
        await("left", () -> !device().has("vpn"));
        assertTrue(Tun.built.contains("route 10.111.222.1/32"));
        assertEquals(3, Tun.rcode(Tun.ask("scam-shop.example", 1)));

        page.bridge.vpnChoice("GB");
        assertEquals("on", page.bridge.vpnSwitch(true));
        deliver();
        await("joined the new server", () -> device().optInt("vpn") == 2 && Vpn.up);
        assertEquals("London", new JSONObject(page.bridge.vpn()).getString("city"));

        // A third server is added by copying the first one with node 3 and an endpoint without a
        // port. Choosing #3 joins on the portal (vpn 3), but the engine refuses it with error
        // engine, and SG then moves back to node 1.
        File list = new File(portal.dir, "servers.json");
        JSONArray servers = new JSONArray(Files.readString(list.toPath()));
        Files.writeString(list.toPath(), servers.put(new JSONObject(servers.getJSONObject(0).toString())
                .put("node", 3).put("endpoint", "no-port")).toString());
        page.bridge.vpnChoice("#3");
        deliver();
        await("refused by the engine", () -> "engine".equals(Vpn.error) && device().optInt("vpn") == 3);
        page.bridge.vpnChoice("SG");
        deliver();
        await("moved on", () -> device().optInt("vpn") == 1 && Vpn.up);
        assertEquals("Singapore", new JSONObject(page.bridge.vpn()).getString("city"));
    }

    @Test public void takenKeyIsReplacedAndAFailedJoinFallsBackToTheFirewall() throws Exception {
        protect();
        String key = Vpn.privateKey(app);
        portal.devices.put("someone-else", new JSONObject().put("vpn_pubkey", Wg.publicOf(key)));
        // The portal already holds this public key for another device, so join makes a new private
        // key and still succeeds.
        assertEquals("Singapore", Vpn.join(app).getString("city"));
        assertNotEquals(key, Vpn.privateKey(app));

        // #99 names no server. The join fails and posts a notice, the view shows status failed
        // with error no such server, the VPN want is cleared and the firewall keeps blocking.
        page.bridge.vpnChoice("#99");
        page.bridge.vpnSwitch(true);
        deliver();
        await("stopped notice", () -> note(Notify.ID_VPN) != null);
        JSONObject view = new JSONObject(page.bridge.vpn());
        assertEquals("failed", view.getString("status"));
        assertEquals("no such server", view.getString("error"));
        assertFalse(Vpn.want(app));
        assertEquals(3, Tun.rcode(Tun.ask("scam-shop.example", 1)));
    }

    @Test public void openWifiSwitchesTheVpnOnAndLosingItOff() throws Exception {
        protect();
        // Turning the wifi option on registers a network callback, which the test drives with a
        // wifi network whose security type is open.
        page.bridge.vpnOpt("wifi", true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network wifi = ShadowNetwork.newInstance(7);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setCurrentSecurityType(WifiInfo.SECURITY_TYPE_OPEN);
        shadowOf(caps).setTransportInfo(info);

        // An open wifi sets the VPN want and brings the tunnel up. Losing that network clears the
        // want and leaves the server.
        cb.onCapabilitiesChanged(wifi, caps);
        assertTrue(Vpn.want(app));
        await("tunnel up", () -> "on".equals(Vpn.status));
        cb.onLost(wifi);
        assertFalse(Vpn.want(app));
        await("left", () -> !device().has("vpn"));
    }

    @Test public void uncaughtExceptionAfterStartIsRecorded() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);   // a fresh process, not the one of the tests before
        protect();
        // The uncaught exception reaches the default handler in place after protect(). That
        // handler appends a crash event titled with the simple class name and the message.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        t.start();
        t.join();
        JSONObject e = Prefs.events(app).getJSONObject(Prefs.events(app).length() - 1);
        assertEquals("crash", e.getString("kind"));
        assertEquals("IllegalStateException: boom", e.getString("title"));
    }
}

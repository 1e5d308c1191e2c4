/*
 * Checks the pure rules under the DNS firewall and the family filter: parsing DNS queries out of
 * IPv6/UDP packets and building replies, the installed domain list with its parent walk and
 * exceptions, bank lookalike detection, and family schedules. Packets are built with Dns.question
 * and Dns.packet and read back by byte offset: the IPv6 header takes 40 bytes and UDP 8 more, so
 * the DNS message starts at 48. Only the list and family tests touch app state. The list is
 * installed gzipped, and after Prefs.setState the allow list and family state are reloaded because
 * they are cached.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the DNS firewall and the family filter rest on. */
public class FirewallRulesTest extends AppTest {

    /**
     * Builds a type 28 (AAAA) query with id 0x1234; Dns.packet addresses it to from.src on port
     * from.srcPort, 53, which is why the reply below takes its source from src[15] = 1.
     */
    private static byte[] v6Query(String name) {
        Dns.Query from = new Dns.Query();
        from.v6 = true;
        from.src = new byte[16];
        from.dst = new byte[16];
        from.src[15] = 1;
        from.dst[15] = 2;
        from.srcPort = 53;
        return Dns.packet(from, Dns.question(0x1234, name, 28));
    }

    @Test public void dnsParsesQueriesAndBuildsReplies() {
        byte[] p = v6Query("a.example");
        Dns.Query q = Dns.parse(p, p.length);
        assertEquals("a.example", q.name);
        assertTrue(q.v6);
        assertEquals(28, Dns.qtype(q));
        byte[] r = Dns.blockedReply(q);
        // The reply's DNS id sits at offset 48, right after the 40-byte IPv6 header and the 8-byte
        // UDP header.
        assertEquals(0x1234, Dns.u16(r, 48));
        assertEquals(0x83, r[51] & 0xFF);              // RA, NXDOMAIN
        assertEquals(1, r[23]);                         // source is the query's destination
        // A correct UDP checksum, taken over the segment plus the pseudo-header, sums to 0.
        assertEquals(0, Dns.checksum(r, 40, r.length - 40, sumPseudo(r)));

        // Offset 60 is the first byte of the question name, after the 12-byte DNS header; 0xC0
        // there turns it into a compression pointer.
        byte[] bad = p.clone();
        bad[48 + 12] = (byte) 0xC0;                     // compression in the question
        assertNull(Dns.parse(bad, bad.length));
        assertNull(Dns.parse(p, 40));                   // truncated
    }

    /**
     * Sums the IPv6 pseudo-header: the source and destination addresses (bytes 8 to 39) as 16-bit
     * words, the UDP length (packet minus the 40-byte header) and next header 17 for UDP.
     */
    private static long sumPseudo(byte[] r) {
        long s = 0;
        for (int i = 8; i < 40; i += 2) s += Dns.u16(r, i);
        return s + (r.length - 40) + 17;
    }

    @Test public void rewriteKeepsOnlyAnswersOfTheAskedTypeUnderTheAskedName() throws Exception {
        byte[] p = v6Query("www.google.com");
        Dns.Query q = Dns.parse(p, p.length);
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        // The upstream answer's question names another host, so rewrite has to put the asked name
        // back into the reply.
        byte[] qd = Dns.question(1, "forcesafesearch.google.com", 28);
        resp.write(qd, 0, qd.length);
        byte[] out = resp.toByteArray();
        // Byte 7 is the low byte of the answer count in the DNS header.
        out[7] = 2;                                     // two answers: a CNAME, then the AAAA
        resp.reset();
        resp.write(out, 0, out.length);
        // A CNAME record (type 5, class 1, TTL 60) whose owner name and 2-byte data are both
        // pointers C0 0C to offset 12, the question name.
        resp.write(new byte[]{(byte) 0xC0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 2, (byte) 0xC0, 12}, 0, 14);
        // Then an AAAA record (type 28, class 1, TTL 60) with 16 bytes of data, the address
        // written next.
        resp.write(new byte[]{(byte) 0xC0, 12, 0, 28, 0, 1, 0, 0, 0, 60, 0, 16}, 0, 12);
        byte[] addr = new byte[16];
        addr[0] = 0x20;
        addr[15] = 9;
        resp.write(addr, 0, 16);
        byte[] r = Dns.rewrite(q, resp.toByteArray());
        Dns.Query back = Dns.parse(swap(r), r.length);
        assertEquals("www.google.com", back.name);
        // Offset 54 (48 + 6) is the answer count: only the AAAA answer remains, and its address
        // ends the packet.
        assertEquals(1, Dns.u16(r, 40 + 8 + 6));
        byte[] last = new byte[16];
        System.arraycopy(r, r.length - 16, last, 0, 16);
        assertArrayEquals(addr, last);
        assertNull(Dns.rewrite(q, qd));                 // no answers at all
    }

    /** A reply as if it were a query again (destination port 53), to read its question back. */
    private static byte[] swap(byte[] r) {
        byte[] c = r.clone();
        // Offset 42 is the UDP destination port, two bytes into the UDP header.
        Dns.put16(c, 42, 53);
        return c;
    }

    private void installList(String... domains) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // install takes a gzip of newline-separated domains.
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(String.join("\n", domains).getBytes()); }
        DomainList.install(app, b.toByteArray(), null);
    }

    @Test public void listWalksParentsButNeverBlocksBigDomainsOrSuffixes() throws Exception {
        installList("evil.example", "google.com", "example");
        // The trailing dot is accepted, and parent names are walked until evil.example matches.
        assertEquals(DomainList.LIST, DomainList.check(app, "a.b.evil.example."));
        // Matching goes by whole labels, so notevil.example does not hit evil.example.
        assertNull(DomainList.check(app, "notevil.example"));
        assertNull(DomainList.check(app, "mail.google.com"));
        assertNull(DomainList.check(app, "x.example"));   // a bare suffix on the list is never looked up
        assertNull(DomainList.check(app, "localhost"));
        // Allowed domains override the list, and Features.load is needed before the new allow list
        // is read.
        Prefs.setState(app, new JSONObject("{allow: ['example']}"));
        Features.load(app);
        assertNull(DomainList.check(app, "evil.example"));
    }

    @Test public void lookalikesNeedTheBrandInTheOwnerOrAMimickingLabel() {
        // The brand is flagged as part of a hyphenated owner label or as a label over login.com or
        // web.app, but not as a label over example.org.
        assertEquals("Maybank", DomainList.lookalike("maybank-secure.example"));
        assertEquals("Maybank", DomainList.lookalike("maybank-login.example.com"));
        assertEquals("Maybank", DomainList.lookalike("maybank.login.com"));
        assertEquals("Maybank", DomainList.lookalike("maybank.web.app"));
        assertNull(DomainList.lookalike("maybank.example.org"));
        // registrable keeps three labels under a two-part suffix such as com.my, and two under
        // com.
        assertEquals("b.com.my", DomainList.registrable("a.b.com.my"));
        assertEquals("cimb.com", DomainList.registrable("m.cimb.com"));
        // The bank's own domain is never reported.
        assertNull(DomainList.check(app, "www.maybank2u.com.my"));
    }

    /**
     * Local time in a week that starts on Monday: isoDay 1 is Monday and 7 is Sunday.
     */
    private static long at(int hour, int minute, int isoDay) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 14 + isoDay - 1, hour, minute, 0);   // 14 December 2026 is a Monday
        return c.getTimeInMillis();
    }

    @Test public void familySchedulesCrossMidnightAndKeepTheirPrecedence() throws Exception {
        JSONObject r = new JSONObject("{bedtime: {on: true, from: '21:00', to: '07:00'},"
                + " homework: {on: true, from: '20:00', to: '22:00', days: [1]}}");
        // Bedtime from 21:00 to 07:00 runs over midnight: 23:30 Monday and 06:59 Tuesday are
        // inside, 07:00 is not, so the end is exclusive.
        assertEquals("bedtime", Family.now(r, at(23, 30, 1)));
        assertEquals("bedtime", Family.now(r, at(6, 59, 2)));
        assertEquals("", Family.now(r, at(7, 0, 2)));
        // Homework is set for day 1 only, so 20:30 is homework on Monday and nothing on Tuesday.
        assertEquals("homework", Family.now(r, at(20, 30, 1)));
        assertEquals("", Family.now(r, at(20, 30, 2)));
        // pause_until is in seconds: 23:00 plus 3600 is midnight, and at 23:30 the pause beats
        // bedtime.
        r.put("pause_until", at(23, 0, 1) / 1000 + 3600);
        assertEquals("pause", Family.now(r, at(23, 30, 1)));
        // Times are minutes of the day; a window whose start equals its end contains nothing, and
        // a one-digit hour gives -1.
        assertFalse(Family.inside(600, 420, 420));
        assertEquals(-1, Family.hm("7:30"));

        // A child whose pause ends ten minutes from now; Family.load rereads the state.
        Prefs.setState(app, new JSONObject("{family: {role: 'child', rules: {pause_until: "
                + (System.currentTimeMillis() / 1000 + 600) + "}, apps: {chat: {when: 'block',"
                + " domains: ['chat.example']}}}}"));
        Family.load(app);
        // Public encrypted-DNS hosts count as a bypass even during a pause; the paused app's
        // domain gets pause, and a domain of no listed app gets nothing.
        assertEquals("bypass", Family.check(app, "dns.google."));
        assertEquals("bypass", Family.check(app, "mozilla.cloudflare-dns.com"));
        assertEquals("pause", Family.check(app, "chat.example"));
        assertNull(Family.check(app, "web.whatsapp.com"));
        // Safe search is forced on the main video host but not on its music subdomain.
        assertNotNull(Family.safeSearch(app, "www.youtube.com"));
        assertNull(Family.safeSearch(app, "music.youtube.com"));
    }
}

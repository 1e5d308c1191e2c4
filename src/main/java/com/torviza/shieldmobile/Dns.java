/*
 * Parses one IP+UDP packet sent to port 53 into a Query and builds replies to it, all as raw byte
 * arrays with no shared state. Every reply builder copies the query's DNS header and question up
 * to qEnd, patches the header flags and counts, and hands the result to packet(), which wraps it
 * in IPv4 or IPv6 plus UDP with the addresses and ports swapped back toward the sender. question()
 * builds a bare outbound query, and rewrite() and zeroAnswer() walk an upstream response's records
 * using skipName().
 */
package com.torviza.shieldmobile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Hand-rolled IPv4/IPv6 + UDP + DNS parsing and reply building. */
final class Dns {

    /**
     * Fields of one parsed query: the addresses and ports are what packet() reverses, and dns plus
     * qEnd are what the replies echo.
     */
    static final class Query {
        byte[] src, dst;          // IPv4: 4 bytes. IPv6: 16 bytes.
        boolean v6;
        int srcPort, dstPort;
        byte[] dns;               // raw DNS message
        String name;              // QNAME, dot-separated
        int qEnd;                 // index in dns[] just past QTYPE/QCLASS
    }

    /** Parse an IP+UDP packet carrying DNS. Null = not one we handle. */
    static Query parse(byte[] p, int n) {
        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header, the smallest packet that can
        // pass.
        if (n < 28) return null;
        int version = (p[0] >> 4) & 0xF;
        int ipHdr, proto;
        Query q = new Query();
        if (version == 4) {
            // The IHL nibble counts 32-bit words, so a first byte of 0x45 gives 5 * 4 = 20 bytes;
            // protocol 17 is UDP.
            ipHdr = (p[0] & 0xF) * 4;
            proto = p[9] & 0xFF;
            if (proto != 17 || n < ipHdr + 8) return null;
            q.v6 = false;
            q.src = slice(p, 12, 4);
            q.dst = slice(p, 16, 4);
        } else if (version == 6) {
            // The next-header byte is checked directly, so any extension header makes this return
            // null; 48 is 40 IPv6 bytes plus 8 UDP bytes.
            if (n < 48 || (p[6] & 0xFF) != 17) return null;   // UDP, no ext headers
            ipHdr = 40;
            q.v6 = true;
            q.src = slice(p, 8, 16);
            q.dst = slice(p, 24, 16);
        } else return null;

        q.srcPort = u16(p, ipHdr);
        q.dstPort = u16(p, ipHdr + 2);
        // srcPort is kept so packet() can address the reply back to the querying socket.
        if (q.dstPort != 53) return null;

        // The UDP length field includes its own 8-byte header, and the smaller of it and the
        // captured bytes is used; e.g. a field of 45 with 52 captured payload bytes gives min(37,
        // 52) = 37.
        int dnsLen = Math.min(u16(p, ipHdr + 4) - 8, n - ipHdr - 8);
        if (dnsLen < 17) return null;                         // 12 header + 5 min question
        q.dns = slice(p, ipHdr + 8, dnsLen);

        if (u16(q.dns, 4) < 1) return null;                   // QDCOUNT >= 1
        // The question starts right after the 12-byte header, and only the first question is read.
        int i = 12;
        StringBuilder name = new StringBuilder();
        while (i < q.dns.length) {
            int len = q.dns[i] & 0xFF;
            if (len == 0) { i++; break; }
            if ((len & 0xC0) != 0) return null;               // compression in question: reject
            if (i + 1 + len > q.dns.length) return null;
            if (name.length() > 0) name.append('.');
            // Each byte becomes one char as-is, with no case folding.
            for (int j = 0; j < len; j++) name.append((char) (q.dns[i + 1 + j] & 0xFF));
            i += 1 + len;
        }
        // If the labels ran to the end without a zero byte, i equals the length and this fails;
        // otherwise four bytes must remain for QTYPE and QCLASS.
        if (i + 4 > q.dns.length) return null;
        q.qEnd = i + 4;
        q.name = name.toString();
        return q;
    }

    /** NXDOMAIN reply for a blocked name (RCODE=NXDOMAIN, QD echoed, no answers). */
    static byte[] blockedReply(Query q) {
        // Only header plus question is copied, so any records after qEnd are dropped, which is why
        // the answer and additional counts are zeroed.
        byte[] a = slice(q.dns, 0, q.qEnd);
        // Mask 0x79 keeps the opcode bits and RD while clearing AA and TC from the query.
        a[2] = (byte) (0x80 | (q.dns[2] & 0x79));             // QR=1, keep opcode+RD
        a[3] = (byte) 0x83;                                   // RA=1, RCODE=3
        a[4] = 0; a[5] = 1;                                   // QDCOUNT=1
        a[6] = 0; a[7] = 0;                                   // ANCOUNT=0
        a[8] = 0; a[9] = 0; a[10] = 0; a[11] = 0;            // NS/AR=0
        return packet(q, a);
    }

    /** QTYPE of a parsed query (the 2 bytes starting 4 below qEnd). */
    static int qtype(Query q) { return u16(q.dns, q.qEnd - 4); }

    /** NODATA reply: NOERROR, question echoed, zero answers. */
    static byte[] emptyReply(Query q) {
        byte[] a = slice(q.dns, 0, q.qEnd);
        a[2] = (byte) (0x80 | (q.dns[2] & 0x79));   // QR=1, keep opcode+RD
        a[3] = (byte) 0x80;                         // RA=1, RCODE=0
        a[4] = 0; a[5] = 1;                         // QDCOUNT=1
        a[6] = 0; a[7] = 0;                         // ANCOUNT=0
        a[8] = 0; a[9] = 0; a[10] = 0; a[11] = 0;   // NS/AR=0
        return packet(q, a);
    }

    /** SERVFAIL reply, question echoed, no answers. */
    static byte[] failReply(Query q) {
        byte[] a = slice(q.dns, 0, q.qEnd);
        a[2] = (byte) (0x80 | (q.dns[2] & 0x79));
        a[3] = (byte) 0x82;                         // RA=1, RCODE=SERVFAIL
        a[4] = 0; a[5] = 1;
        a[6] = 0; a[7] = 0; a[8] = 0; a[9] = 0; a[10] = 0; a[11] = 0;
        return packet(q, a);
    }

    /** Bare DNS question body (no IP/UDP wrapper). */
    static byte[] question(int id, String name, int qtype) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // 18 covers the 12-byte header, 4 bytes of QTYPE/QCLASS, the root byte and the first
        // label's length byte, since each dot becomes one length byte; e.g. "a.bc" needs 12 + 5 +
        // 1 + 4 = 22.
        byte[] d = new byte[18 + nameBytes.length];
        int i = 0;
        put16(d, i, id); i += 2;
        d[i++] = 0x01;          // RD set: "please recurse for me"
        d[i++] = 0x00;
        d[i++] = 0; d[i++] = 1; // QDCOUNT=1
        d[i++] = 0; d[i++] = 0; d[i++] = 0; d[i++] = 0; d[i++] = 0; d[i++] = 0;
        // Each label length is written as a single byte and each char is cast straight to a byte.
        for (String label : name.split("\\.")) {
            d[i++] = (byte) label.length();
            for (int j = 0; j < label.length(); j++) d[i++] = (byte) label.charAt(j);
        }
        d[i++] = 0;             // root
        put16(d, i, qtype); i += 2;
        put16(d, i, 1);         // QCLASS=IN
        i += 2;
        // The copy trims the buffer to the bytes actually written, which can be fewer when split
        // drops empty labels.
        return Arrays.copyOf(d, i);
    }

    /** Rebuild a response keeping only answers of the query's type with 4- or
     *  16-byte data. Null if there are none or the response is malformed. */
    static byte[] rewrite(Query q, byte[] resp) {
        int qtype = qtype(q);
        List<byte[]> answers = new ArrayList<>();
        try {
            int ancount = u16(resp, 6);
            int i = 12;
            int qdcount = u16(resp, 4);
            // Each question is its name plus 4 bytes of type and class.
            while (qdcount-- > 0) { i = skipName(resp, i) + 4; }
            for (int a = 0; a < ancount && i < resp.length; a++) {
                i = skipName(resp, i);
                int type = u16(resp, i);
                // After the owner name come TYPE, CLASS, TTL and RDLENGTH, 10 bytes in all, so
                // RDATA starts at i + 10.
                int rdlen = u16(resp, i + 8);
                // Records of other types, such as CNAMEs, are dropped, so a response holding only
                // those yields null.
                if (type == qtype && (rdlen == 4 || rdlen == 16))
                    answers.add(slice(resp, i + 10, rdlen));
                i += 10 + rdlen;
            }
        } catch (Exception e) { return null; }
        if (answers.isEmpty()) return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] hdr = slice(q.dns, 0, q.qEnd);
        hdr[2] = (byte) (0x80 | (q.dns[2] & 0x79));
        hdr[3] = (byte) 0x80;                                 // RA=1, RCODE=0
        hdr[4] = 0; hdr[5] = 1;
        put16(hdr, 6, answers.size());
        hdr[8] = 0; hdr[9] = 0; hdr[10] = 0; hdr[11] = 0;
        out.write(hdr, 0, hdr.length);
        for (byte[] rdata : answers) {
            byte[] rr = new byte[12 + rdata.length];
            // 0xC0 0x0C is a compression pointer to offset 12, where the echoed question name
            // begins.
            rr[0] = (byte) 0xC0; rr[1] = 12;                  // pointer to QNAME
            put16(rr, 2, qtype);
            put16(rr, 4, 1);
            rr[8] = 1; rr[9] = 0x2C;                          // TTL 300
            put16(rr, 10, rdata.length);
            System.arraycopy(rdata, 0, rr, 12, rdata.length);
            out.write(rr, 0, rr.length);
        }
        return packet(q, out.toByteArray());
    }

    /** True if at least one A/AAAA answer is 0.0.0.0 / ::. */
    static boolean zeroAnswer(byte[] resp) {
        try {
            int ancount = u16(resp, 6);
            int i = 12;
            int qdcount = u16(resp, 4);
            while (qdcount-- > 0) i = skipName(resp, i) + 4;
            for (int a = 0; a < ancount && i < resp.length; a++) {
                i = skipName(resp, i);
                int type = u16(resp, i);
                int rdlen = u16(resp, i + 8);
                // Type 1 is A and type 28 is AAAA.
                if (((type == 1 && rdlen == 4) || (type == 28 && rdlen == 16))) {
                    boolean zero = true;
                    for (int k = 0; k < rdlen; k++) if (resp[i + 10 + k] != 0) { zero = false; break; }
                    if (zero) return true;
                }
                i += 10 + rdlen;
            }
        } catch (Exception e) { /* malformed */ }
        return false;
    }

    /**
     * Walks length-prefixed labels to the terminating zero byte, or stops at a 2-byte compression
     * pointer, which always ends a name; bounds are not checked here, so an overrun throws into
     * the callers' catch blocks.
     */
    private static int skipName(byte[] p, int i) {
        while (true) {
            int len = p[i] & 0xFF;
            if (len == 0) return i + 1;
            if ((len & 0xC0) == 0xC0) return i + 2;           // compression pointer
            i += 1 + len;
        }
    }

    /** Wrap a UDP payload in IP+UDP, src/dst reversed. */
    static byte[] packet(Query q, byte[] udp) {
        // udpLen counts the 8-byte UDP header plus the payload.
        int udpLen = 8 + udp.length;
        byte[] pkt;
        int ipHdr;
        if (!q.v6) {
            ipHdr = 20;
            pkt = new byte[20 + udpLen];
            pkt[0] = 0x45;
            put16(pkt, 2, pkt.length);
            pkt[6] = 0x40; pkt[8] = 64; pkt[9] = 17;          // DF, TTL, UDP
            System.arraycopy(q.dst, 0, pkt, 12, 4);
            System.arraycopy(q.src, 0, pkt, 16, 4);
            // The header checksum is computed while its own field is still zero, as the algorithm
            // requires.
            put16(pkt, 10, checksum(pkt, 0, 20, 0));
        } else {
            ipHdr = 40;
            pkt = new byte[40 + udpLen];
            pkt[0] = 0x60;
            put16(pkt, 4, udpLen);
            pkt[6] = 17; pkt[7] = 64;                         // next-hdr UDP, hop
            System.arraycopy(q.dst, 0, pkt, 8, 16);
            System.arraycopy(q.src, 0, pkt, 24, 16);
        }
        // Source port 53 and destination set to the query's source port mirror the original
        // exchange.
        put16(pkt, ipHdr, 53);
        put16(pkt, ipHdr + 2, q.srcPort);
        put16(pkt, ipHdr + 4, udpLen);
        System.arraycopy(udp, 0, pkt, ipHdr + 8, udp.length);

        // UDP checksum: mandatory for IPv6; left zero for IPv4.
        if (q.v6) {
            int init = 0;
            // Offsets 8 to 39 are the two addresses, the pseudo-header part that, with the length
            // and next-header 17, seeds the UDP checksum.
            for (int i = 8; i < 40; i += 2) init += u16(pkt, i);
            long sum = init + udpLen + 17;
            int csum = checksum(pkt, ipHdr, udpLen, sum);
            // A computed zero is sent as 0xFFFF because zero in this field means no checksum.
            put16(pkt, ipHdr + 6, csum == 0 ? 0xFFFF : csum);
        }
        return pkt;
    }

    /** One's-complement checksum with a pseudo-header seed. */
    static int checksum(byte[] b, int off, int len, long initial) {
        long sum = initial;
        int i = off, end = off + len;
        while (i + 1 < end) { sum += u16(b, i); i += 2; }
        // An odd trailing byte is summed as the high half of a word padded with zero.
        if (i < end) sum += (b[i] & 0xFF) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    /**
     * Reads a big-endian unsigned 16-bit value; put16 below writes one the same way.
     */
    static int u16(byte[] b, int i) { return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF); }
    static void put16(byte[] b, int i, int v) { b[i] = (byte) (v >> 8); b[i + 1] = (byte) v; }
    static byte[] slice(byte[] b, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, off, r, 0, len);
        return r;
    }

    private Dns() {}
}

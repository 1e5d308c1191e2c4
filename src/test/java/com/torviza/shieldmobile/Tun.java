package com.torviza.shieldmobile;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part of a VPN, which Robolectric lacks: the interface a Builder establishes is a
 * connected loopback datagram pair standing in for the tun, one packet a datagram. The test writes
 * DNS query packets into it and reads the replies.
 */
public final class Tun {
    private Tun() {}

    /** The test's end of the last tun; the addresses, routes and DNS servers it was built with. */
    static volatile DatagramChannel phone;
    static volatile List<String> built = new ArrayList<>();
    /** When set, the next establish fails with it, as the system does for reasons other than a missing permission. */
    static volatile RuntimeException refuse;
    private static final List<DatagramChannel> open = new ArrayList<>();

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject VpnService.Builder real;
        private final List<String> config = new ArrayList<>();

        @Implementation protected VpnService.Builder addAddress(String a, int prefix) {
            config.add("address " + a + "/" + prefix);
            return real;
        }

        @Implementation protected VpnService.Builder addRoute(String a, int prefix) {
            config.add("route " + a + "/" + prefix);
            return real;
        }

        @Implementation protected VpnService.Builder addDnsServer(String a) {
            config.add("dns " + a);
            return real;
        }

        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            RuntimeException r = refuse;
            refuse = null;
            if (r != null) throw r;
            DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
            DatagramChannel test = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
            app.connect(test.getLocalAddress());
            test.connect(app.getLocalAddress());
            synchronized (open) { open.add(app); }
            built = config;
            phone = test;
            return new ParcelFileDescriptor((FileDescriptor) ReflectionHelpers.getField(app, "fd"));
        }
    }

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation protected boolean protect(int fd) { return true; }

        @Implementation protected boolean protect(DatagramSocket s) { return true; }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Fd extends ShadowParcelFileDescriptor {
        @RealObject ParcelFileDescriptor real;

        @Implementation protected int detachFd() {
            return (int) ReflectionHelpers.getField(real.getFileDescriptor(), "fd");
        }
    }

    /** Sends one DNS question through the tun as the phone's resolver would, and returns the reply's DNS part. */
    static byte[] ask(String name, int type) throws IOException {
        Dns.Query from = new Dns.Query();
        from.src = new byte[]{10, 111, (byte) 222, 1};
        from.dst = new byte[]{10, 111, (byte) 222, 2};
        from.srcPort = 53;
        byte[] packet = Dns.packet(from, Dns.question(name.hashCode() & 0xFFFF, name, type));
        DatagramSocket s = phone.socket();
        s.setSoTimeout(10_000);
        s.send(new DatagramPacket(packet, packet.length));
        byte[] buf = new byte[4096];
        DatagramPacket r = new DatagramPacket(buf, buf.length);
        s.receive(r);
        byte[] dns = new byte[r.getLength() - 28];
        System.arraycopy(buf, 28, dns, 0, dns.length);
        return dns;
    }

    static int rcode(byte[] dns) { return dns[3] & 0x0F; }

    /** The IPv4 address in the last answer of a reply to an A question; "" for none. */
    static String address(byte[] dns) {
        if (Dns.u16(dns, 6) == 0) return "";
        int n = dns.length;
        return (dns[n - 4] & 0xFF) + "." + (dns[n - 3] & 0xFF) + "." + (dns[n - 2] & 0xFF) + "." + (dns[n - 1] & 0xFF);
    }
}

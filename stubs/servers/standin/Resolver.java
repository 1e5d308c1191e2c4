/*
 * Stand-in for the DNS resolvers the app forwards to (the network's and the public family-filter
 * ones), which cannot be reached here: answers A and AAAA questions over UDP from its name file
 * (stubs/dns/names.txt), NXDOMAIN for names it lacks. Run as a family resolver it also answers
 * 0.0.0.0 / :: for the names on its adult list (stubs/dns/adult.txt).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Resolver implements Runnable {
    private final DatagramSocket socket;
    private final File names;
    private final Set<String> adult = new HashSet<>();

    /** Serves on address:53; adultList may be null for a plain resolver. */
    public Resolver(String address, File names, File adultList) throws IOException {
        this.names = names;
        if (adultList != null) for (String l : Files.readAllLines(adultList.toPath()))
            if (!l.isBlank() && !l.startsWith("#")) adult.add(l.trim().toLowerCase(Locale.ROOT));
        socket = new DatagramSocket(new InetSocketAddress(address, 53));
        Thread t = new Thread(this, "resolver " + address);
        t.setDaemon(true);
        t.start();
    }

    @Override public void run() {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] reply = answer(buf, p.getLength());
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** The reply to one DNS question, or null for a message that is not one. */
    byte[] answer(byte[] q, int n) throws IOException {
        if (n < 17 || (q[2] & 0x80) != 0) return null;
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (i < n && q[i] != 0) {
            int len = q[i] & 0xFF;
            if ((len & 0xC0) != 0 || i + 1 + len >= n) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, i + 1, len, "US-ASCII"));
            i += 1 + len;
        }
        int qEnd = i + 5;
        if (qEnd > n) return null;
        int type = (q[i + 1] & 0xFF) << 8 | (q[i + 2] & 0xFF);
        String host = name.toString().toLowerCase(Locale.ROOT);
        List<byte[]> rdata = new ArrayList<>();
        boolean known = adult.contains(host);
        if (known) rdata.add(new byte[type == 28 ? 16 : 4]);
        else for (String l : Files.readAllLines(names.toPath())) {
            String[] p = l.trim().split("\\s+");
            if (p.length != 2 || !p[0].equalsIgnoreCase(host)) continue;
            known = true;
            InetAddress a = InetAddress.getByName(p[1]);
            if ((type == 1) == (a instanceof Inet4Address) && (type == 1 || type == 28)) rdata.add(a.getAddress());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, 2);
        out.write(0x80 | (q[2] & 0x01));
        out.write(known ? 0x80 : 0x83);
        out.write(new byte[]{0, 1, 0, (byte) rdata.size(), 0, 0, 0, 0});
        out.write(q, 12, qEnd - 12);
        for (byte[] d : rdata) {
            out.write(new byte[]{(byte) 0xC0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) d.length});
            out.write(d);
        }
        return out.toByteArray();
    }
}

/*
 * Loads the wg-go native library and looks up GoBackend's static tunnel methods by reflection,
 * then wraps each call so failures come back as -1 or an empty string instead of exceptions. The
 * wrappers invoke the Method fields cached by ready(); until ready() succeeds, each call fails and
 * returns its fallback. Key helpers and settings() build the UAPI text passed to turnOn, and
 * field() reads numbers from status() output.
 */
package com.torviza.shieldmobile;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.lang.reflect.Method;

/**
 * WireGuard-go via GoBackend's static entry points, reached by reflection.
 */
final class Wg {

    private Wg() {}

    /**
     * Cache shared by all wrappers; on doubles as the loaded flag, so it is reset to null on any
     * failure and the next ready() retries.
     */
    private static Method on, off, sock4, sock6, config, version;
    /**
     * Holds the last failure text from ready() or turnOn; volatile so other threads read the
     * latest value.
     */
    static volatile String loadError;

    static synchronized boolean ready() {
        if (on != null) return true;
        try {
            System.loadLibrary("wg-go");
            Class<?> gb = Class.forName("com.wireguard.android.backend.GoBackend");
            on = gb.getDeclaredMethod("wgTurnOn", String.class, int.class, String.class);
            off = gb.getDeclaredMethod("wgTurnOff", int.class);
            sock4 = gb.getDeclaredMethod("wgGetSocketV4", int.class);
            sock6 = gb.getDeclaredMethod("wgGetSocketV6", int.class);
            config = gb.getDeclaredMethod("wgGetConfig", int.class);
            version = gb.getDeclaredMethod("wgVersion");
            // setAccessible lets invoke reach these methods even if they are not public.
            for (Method m : new Method[]{on, off, sock4, sock6, config, version}) m.setAccessible(true);
            return true;
        } catch (Throwable t) {
            on = null;
            loadError = t.toString();
            return false;
        }
    }

    static int turnOn(String name, int tunFd, String settings) {
        try { return (int) on.invoke(null, name, tunFd, settings); }
        catch (Throwable t) { loadError = t.toString(); return -1; }
    }

    static void turnOff(int h) {
        try { off.invoke(null, h); } catch (Throwable ignored) {}
    }

    /** UDP socket GoBackend uses for this tunnel; -1 if unavailable. */
    static int socketV4(int h) {
        try { return (int) sock4.invoke(null, h); } catch (Throwable t) { return -1; }
    }

    static int socketV6(int h) {
        try { return (int) sock6.invoke(null, h); } catch (Throwable t) { return -1; }
    }

    static String status(int h) {
        try {
            Object c = config.invoke(null, h);
            // A null result maps to "" like a failure, so field() on it returns 0.
            return c == null ? "" : (String) c;
        } catch (Throwable t) { return ""; }
    }

    static String version() {
        try { return (String) version.invoke(null); } catch (Throwable t) { return ""; }
    }

    /**
     * Sums every line of the form key=number, so rx_bytes=10 and rx_bytes=5 give 15; unparsable
     * values are skipped and a missing key gives 0.
     */
    static long field(String status, String key) {
        long sum = 0;
        for (String line : status.split("\n")) {
            if (line.startsWith(key + "=")) {
                try { sum += Long.parseLong(line.substring(key.length() + 1).trim()); }
                catch (NumberFormatException ignored) {}
            }
        }
        return sum;
    }

    /** Generates [private, public] base64 keys using the bundled library. */
    static String[] newKeys() {
        KeyPair kp = new KeyPair();
        return new String[] {
            kp.getPrivateKey().toBase64(),
            kp.getPublicKey().toBase64()
        };
    }

    static String publicOf(String priv) throws Exception {
        return new KeyPair(Key.fromBase64(priv)).getPublicKey().toBase64();
    }

    /** UAPI settings (hex keys, as wg-go requires) for a full-tunnel config. */
    static String settings(String priv, String peerPub, String endpoint, int keepalive) throws Exception {
        // Base64 keys are converted to hex; the replace flags drop earlier peers and routes so
        // this single peer with both catch-all ranges defines the tunnel.
        return "private_key=" + Key.fromBase64(priv).toHex() + "\n"
            + "replace_peers=true\n"
            + "public_key=" + Key.fromBase64(peerPub).toHex() + "\n"
            + "endpoint=" + endpoint + "\n"
            + "persistent_keepalive_interval=" + keepalive + "\n"
            + "replace_allowed_ips=true\n"
            + "allowed_ip=0.0.0.0/0\n"
            + "allowed_ip=::/0\n";
    }
}

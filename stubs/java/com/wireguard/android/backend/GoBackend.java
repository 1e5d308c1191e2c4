// Stand-in for the WireGuard engine (wireguard-go behind GoBackend), a native engine that is not
// rebuilt: it keeps each tunnel's settings, carries no traffic, and reports a handshake at the
// moment the tunnel was turned on.
package com.wireguard.android.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GoBackend {
    private static final Map<Integer, String> TUNNELS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger();

    private GoBackend() {}

    static int wgTurnOn(String ifName, int tunFd, String settings) {
        if (!settings.contains("private_key=") || !settings.contains("endpoint=")) return -1;
        int h = NEXT.getAndIncrement();
        TUNNELS.put(h, settings + "last_handshake_time_sec=" + System.currentTimeMillis() / 1000
                + "\nrx_bytes=0\ntx_bytes=0\n");
        return h;
    }

    static void wgTurnOff(int handle) { TUNNELS.remove(handle); }

    static int wgGetSocketV4(int handle) { return -1; }

    static int wgGetSocketV6(int handle) { return -1; }

    static String wgGetConfig(int handle) { return TUNNELS.get(handle); }

    static String wgVersion() { return "stand-in"; }
}

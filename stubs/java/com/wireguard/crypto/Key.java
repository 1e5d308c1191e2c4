// Stand-in for WireGuard's Key (com.wireguard.android:tunnel is not served): a 32-byte
// Curve25519 key in base64 and hex form.
package com.wireguard.crypto;

import java.util.Base64;

public final class Key {
    private final byte[] key;

    Key(byte[] key) { this.key = key.clone(); }

    byte[] bytes() { return key.clone(); }

    public static Key fromBase64(String s) {
        byte[] k = Base64.getDecoder().decode(s);
        if (k.length != 32) throw new IllegalArgumentException("key must be 32 bytes");
        return new Key(k);
    }

    public String toBase64() { return Base64.getEncoder().encodeToString(key); }

    public String toHex() {
        StringBuilder sb = new StringBuilder();
        for (byte b : key) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

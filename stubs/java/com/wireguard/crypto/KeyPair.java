// Stand-in for WireGuard's KeyPair (com.wireguard.android:tunnel is not served): real X25519
// keys through Bouncy Castle.
package com.wireguard.crypto;

import java.security.SecureRandom;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class KeyPair {
    private final Key privateKey, publicKey;

    public KeyPair() { this(newPrivate()); }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        byte[] pub = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(privateKey.bytes(), 0, pub, 0);
        publicKey = new Key(pub);
    }

    private static Key newPrivate() {
        byte[] k = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(new SecureRandom(), k);
        return new Key(k);
    }

    public Key getPrivateKey() { return privateKey; }

    public Key getPublicKey() { return publicKey; }
}

package com.torviza.shieldmobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/*
 * Apps trusted by their signing-certificate fingerprint (SHA-256, hex). An app
 * is trusted if its fingerprint is in the built-in list or in the list from
 * the server (state.trusted_certs).
 */
final class Trusted {
    /* Built-in list of trusted signing-certificate fingerprints. The list
       from state.trusted_certs is checked as well. */
    private static final Set<String> BUILT_IN = new HashSet<>(Arrays.asList(
        "b5705b81cbd696bbcf96b36f69e386f595f64731fa4d76a986661c9d31fe8f1b",
        "45be42ef76e86336e528102f7c3217eb79e73bb79ccc10f157bf801b2bdf1b2a",
        "c4f9328887dc956dbc4029cd7a928fd20924d56e8b6a38a3b01fafd5df1e6d42",
        "87e6a9bd2f754b9cea2d005ddf81a64f79d1da6a95d092aed9e2866fa2190fda",
        "91ed05516efde98511b2abad0fb4ae1c7361f9ef5a2a119f02d19c601af62d56",
        "ec4d87e4c42e0990332027b09cc891e6dd4c16f8f761501f84c7db4e35850b2c",
        "fc75b6612578f5a5dac59e212375a30d81a860e2eb85bffc8b5663d54a54d69f",
        "3d03bb90146c6b0c3746ae6a96a651e237dcb0ba4f9ef2e9e8f275cdd9429e57",
        "df905a8f227b107af1f15a83ba4f07c27788a86df951e709977a12942badc4fe",
        "53338321a006bbf2dbe59d9b3798665afb874bbdddd3554a6fb987f2eaeb3ac1",
        "791ade22f81dc186a34d04a9fc4e7264c62c07fd42cd216f9d1f5d1ed5015e7a",
        "a86d023fb09f4bdb882d0bf4687e878a55ff3460b71a3f6165c18c7a23ed9e87",
        "d9e665a810dd7ec21b627fdc28857416bbd4bd3f99f18ae15ac4dc006ec82800",
        "5c5f8b5d34c980d615586b90df59348d8adc9ee1f29e203cf0e5eb0c959090d2"));

    /* True if this cert fingerprint (from certSha) is in our list. fp is the
       64-character hex SHA-256 cert fingerprint. */
    static boolean isTrusted(Context ctx, String fp) {
        if (fp == null || fp.length() != 64) return false;   // not a valid 32-byte digest
        if (BUILT_IN.contains(fp)) return true;
        try {
            JSONArray certs = Prefs.state(ctx).optJSONArray("trusted_certs");
            if (certs != null) {
                for (int i = 0; i < certs.length(); i++)
                    if (fp.equalsIgnoreCase(certs.optString(i))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /* Hex SHA-256 fingerprint of the signing certificate of a PackageInfo. */
    static String certSha(PackageInfo pi) {
        try {
            android.content.pm.Signature[] sigs;
            if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
                sigs = pi.signingInfo.hasMultipleSigners()
                        ? pi.signingInfo.getApkContentsSigners()
                        : pi.signingInfo.getSigningCertificateHistory();
            } else {
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return "";
            byte[] d = MessageDigest.getInstance("SHA-256").digest(sigs[sigs.length - 1].toByteArray());
            return Av.hex(d);   // same 64-hex form as the trust list
        } catch (Exception e) {
            return "";
        }
    }

    /* True if this installed package's signing certificate is trusted. */
    static boolean installedTrusted(Context ctx, String pkg) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg,
                    Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                                                : PackageManager.GET_SIGNATURES);
            return isTrusted(ctx, certSha(pi));
        } catch (Exception e) { return false; }
    }

    private Trusted() {}
}

package com.torviza.shieldmobile;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Helpers for the scam check: pulls bare hostnames out of pasted text and
 * looks each one up in the on-device domain list, and JPEG-compresses an
 * image for upload. The check itself is one POST to /v1/scamcheck.
 */
final class ScamCheck {
    private static final Pattern HOST =
            Pattern.compile("(?i)(?:https?://)?((?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,24})(?=[/:?#\\s.,)\\]]|$)");

    /* Bare hostnames found in the text (at most 10), each flagged against the domain list. */
    static JSONArray linkHints(Context ctx, String text) {
        JSONArray out = new JSONArray();
        if (text == null) return out;
        Set<String> hosts = new LinkedHashSet<>();
        Matcher m = HOST.matcher(text);
        while (m.find() && hosts.size() < 10) {
            String h = m.group(1).toLowerCase(java.util.Locale.ROOT);
            if (h.startsWith("www.")) h = h.substring(4);
            if (h.matches(".*\\.(jpg|jpeg|png|gif|apk|pdf|txt|html|doc|docx|zip)$")) continue; // file names
            hosts.add(h);
        }
        for (String h : hosts) {
            try {
                String v = DomainList.check(ctx, h);
                out.put(new JSONObject().put("domain", h).put("verdict", v == null ? "" : v));
            } catch (Exception e) { /* skip one bad host */ }
        }
        return out;
    }

    /* Re-encode an image as JPEG and return it base64, sized so the base64 text
       stays under 1,500,000 characters. Null if the file can't be read/decoded
       or can't be compressed small enough. */
    static String imageToJpegB64(Context ctx, Uri uri) {
        try {
            android.graphics.BitmapFactory.Options b = new android.graphics.BitmapFactory.Options();
            b.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                android.graphics.BitmapFactory.decodeStream(in, null, b);
            }
            int max = Math.max(b.outWidth, b.outHeight);
            if (max <= 0) return null;
            int sample = 1;
            while (max / (sample * 2) >= 1280) sample *= 2;
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inSampleSize = sample;
            android.graphics.Bitmap bmp;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                bmp = android.graphics.BitmapFactory.decodeStream(in, null, o);
            }
            if (bmp == null) return null;
            int dim = Math.max(bmp.getWidth(), bmp.getHeight());
            if (dim > 1280) {
                float s = 1280f / dim;
                android.graphics.Bitmap small = android.graphics.Bitmap.createScaledBitmap(bmp,
                        Math.round(bmp.getWidth() * s), Math.round(bmp.getHeight() * s), true);
                if (small != bmp) bmp.recycle();
                bmp = small;
            }
            for (int q = 82; q >= 40; q -= 14) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, q, out);
                if (out.size() * 4 / 3 < 1_500_000) {
                    bmp.recycle();
                    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                }
            }
            bmp.recycle();
            return null;
        } catch (Exception e) { return null; }
    }

    /* data: URL for the on-screen preview of an image. */
    static String preview(String b64) {
        return b64 == null ? "" : "data:image/jpeg;base64," + b64;
    }

    /* One POST /v1/scamcheck; returns the server's reply.
       jpegB64 may be null for a text-only check. */
    static JSONObject ask(Context ctx, String text, String jpegB64) throws Exception {
        JSONObject body = new JSONObject()
                .put("lang", Prefs.lang(ctx))
                .put("link_hints", linkHints(ctx, text));
        if (text != null && !text.trim().isEmpty()) body.put("text", text.trim());
        if (jpegB64 != null) body.put("image_jpeg_b64", jpegB64);
        return Api.post(ctx, "/v1/scamcheck", body);
    }

    private ScamCheck() {}
}

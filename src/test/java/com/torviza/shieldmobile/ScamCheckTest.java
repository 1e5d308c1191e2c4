/*
 * Tests ScamCheck both through the page's bridge and directly. A checked text or shared image
 * comes back to the page as a JSON answer to onCheck, and each counted check shows in
 * WeeklyReport.checksSince. picture() makes a blank PNG of a given size and registers it under a
 * content URI, so the resolver can open it. A share opens MainActivity on the check tab, and the
 * image preview waits until the page has loaded.
 */
package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The scam check from the check tab and from a share, and its weekly count. */
public class ScamCheckTest extends AppTest {

    private Uri picture(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos.example/shot.png");
        // The supplier makes a new stream on each open, so the same image can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    @Test public void textWithAListedLinkIsCheckedAndCounted() throws Exception {
        assertNull(Checkin.run(app));
        openPage(null);
        // The www prefix and the path are dropped, so the reason names scam-shop.example.
        page.bridge.check("Pay now at https://www.scam-shop.example/pay");
        JSONObject r = new JSONObject(answer("onCheck"));
        assertEquals("scam", r.getString("verdict"));
        assertEquals("link to a known scam site: scam-shop.example", r.getJSONArray("reasons").getString(0));
        assertEquals(1, WeeklyReport.checksSince(app, 0));
        // A bare domain followed by a sentence's full stop is still matched.
        page.bridge.check("Pay now at scam-shop.example.");
        settled();
        assertEquals("scam", new JSONObject(answer("onCheck")).getString("verdict"));
    }

    @Test public void sharedTextAndImageAreCheckedTogether() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_TEXT, "Is this real?").putExtra(Intent.EXTRA_STREAM, picture(40, 30))
                .setComponent(new ComponentName(app, "com.torviza.shieldmobile.ShareCheck"));
        page = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertEquals("check", page.bridge.tab());
        assertEquals("Is this real?", page.bridge.checkText());
        settled();
        // Until loaded(), the WebView has evaluated no script. After it, onImage gets a JPEG data
        // URL.
        assertNull("preview sent before the page loaded", shadowOf(page.web).getLastEvaluatedJavascript());
        loaded();
        // Wrapping the argument in brackets lets JSONArray parse a lone JSON string.
        assertTrue(new JSONArray("[" + answer("onImage") + "]").getString(0).startsWith("data:image/jpeg;base64,"));
        page.bridge.check("Is this real?");
        JSONObject r = new JSONObject(answer("onCheck"));
        // The first check carries the image and is counted once. The next check goes without the
        // image.
        assertTrue(r.getBoolean("image"));
        assertEquals("safe", r.getString("verdict"));
        assertEquals(1, WeeklyReport.checksSince(app, 0));
        page.bridge.check("And this?");
        settled();
        assertFalse("the image went with its own check only", new JSONObject(answer("onCheck")).getBoolean("image"));
    }

    @Test public void emptyCheckIsRefusedAndNotCounted() throws Exception {
        openPage(null);
        // Whitespace-only text answers ok false with error nothing to check and is not counted.
        page.bridge.check("   ");
        JSONObject r = new JSONObject(answer("onCheck"));
        assertFalse(r.getBoolean("ok"));
        assertEquals("nothing to check", r.getString("error"));
        assertEquals(0, WeeklyReport.checksSince(app, 0));
    }

    @Test public void linkHintsAndImageSizing() throws Exception {
        JSONArray h = ScamCheck.linkHints(app, "see www.a1.example and photo.jpg, invoice.pdf then "
                + "b2.example c3.example d4.example e5.example f6.example g7.example h8.example i9.example j10.example k11.example");
        assertEquals(10, h.length());
        assertEquals("a1.example", h.getJSONObject(0).getString("domain"));
        assertFalse(h.toString().contains("photo.jpg"));
        // Brackets, commas and a trailing full stop around names are stripped, which leaves two
        // hints.
        assertEquals(2, ScamCheck.linkHints(app, "Ask (bank.example), or shop.example.").length());

        // A 2600 by 1300 picture comes back as a JPEG whose longer side is at most 1280 and whose
        // Base64 text is under 1.5 million characters.
        String b64 = ScamCheck.imageToJpegB64(app, picture(2600, 1300));
        assertTrue(b64.length() < 1_500_000);
        byte[] jpeg = Base64.decode(b64, Base64.DEFAULT);
        Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(Math.max(back.getWidth(), back.getHeight()) <= 1280);
    }
}

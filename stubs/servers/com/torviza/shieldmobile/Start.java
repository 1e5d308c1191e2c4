/*
 * The README's start command: the app started as the phone starts it, under Robolectric as its
 * host, against the portal stand-in on loopback. App.onCreate runs, then MainActivity from the
 * launcher intent; "sync now" checks in and the page's home state is printed.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.torviza.shieldmobile;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Portal;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void openTheApp() throws Exception {
        try (Portal portal = Host.phone()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            String sync = Checkin.run(a);
            System.out.println("check-in: " + (sync == null ? "ok" : sync));
            System.out.println("home: " + new org.json.JSONObject(a.bridge.home()).toString(2));
        }
    }
}

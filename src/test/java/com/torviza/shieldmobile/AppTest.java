package com.torviza.shieldmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.app.Application;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowVpnService;

import standin.Portal;

/** Shared by the app's tests: a phone with the portal stand-in, and ways to look at what came back. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Portal portal;
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before public void phone() throws Exception {
        portal = Host.phone();
        // Static caches of the app's classes live as long as the test JVM: start each test clean.
        Features.load(app);
        Family.load(app);
    }

    @After public void closePortal() {
        if (vpn != null) vpn.destroy();
        portal.close();
    }

    protected MainActivity page;
    protected ServiceController<ShieldVpn> vpn;

    /**
     * Protection switched on from the page after a check-in, and the service the phone then
     * starts. Needs the tun of {@link Tun} in the test's shadows.
     */
    protected void protect() {
        assertNull(Checkin.run(app));
        ShadowVpnService.setPrepareResult(null);
        page = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("on", page.bridge.protect(true, ""));
        vpn = Robolectric.buildService(ShieldVpn.class, shadowOf(page).getNextStartedService()).create();
        vpn.startCommand(0, 1);
        assertTrue(ShieldVpn.running);
    }

    /** The page as the phone shows it, opened by this intent (null: plainly): the activity up and index.html loaded. */
    protected MainActivity openPage(Intent i) {
        page = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        loaded();
        return page;
    }

    /** The WebView reports index.html loaded, as it does once the page's script has run. */
    protected void loaded() {
        shadowOf(page.web).getWebViewClient().onPageFinished(page.web, shadowOf(page.web).getLastLoadedUrl());
    }

    /** Waits until the page's background work is done and its answers are handed to the UI thread. */
    protected static void settled() throws Exception {
        await("page work done", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "hsm-ui".equals(t.getName())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The argument of the page's last HS.<callback>(...) call, waiting for it. */
    protected String answer(String callback) throws Exception {
        await(callback, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(page.web).getLastEvaluatedJavascript();
            return js != null && js.startsWith("HS." + callback + "(");
        });
        String js = shadowOf(page.web).getLastEvaluatedJavascript();
        return js.substring(callback.length() + 4, js.length() - 1);
    }

    protected static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) Thread.sleep(100);
        assertTrue(what, done.call());
    }

    /** Changes what the portal's check-in answers: keys given here replace those in state.json. */
    protected void portalState(String json) throws Exception {
        File f = new File(portal.dir, "state.json");
        JSONObject st = new JSONObject(Files.readString(f.toPath())), add = new JSONObject(json);
        for (java.util.Iterator<String> it = add.keys(); it.hasNext(); ) {
            String k = it.next();
            st.put(k, add.get(k));
        }
        Files.writeString(f.toPath(), st.toString());
    }

    /** The only device the portal knows. */
    protected JSONObject device() { return portal.devices.values().iterator().next(); }

    protected Notification note(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    protected static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    /** Runs one job of a job service as the scheduler does and waits until it says it is finished. */
    protected static void runJob(JobService s, int id) throws Exception {
        Constructor<?> k = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (k == null || c.getParameterCount() > k.getParameterCount()) k = c;
        Object[] args = new Object[k.getParameterCount()];
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> t = k.getParameterTypes()[i];
            if (t == int.class) { args[i] = idSet ? 0 : id; idSet = true; }
            else if (t == boolean.class) args[i] = false;
        }
        k.setAccessible(true);
        s.onStartJob((JobParameters) k.newInstance(args));
        ShadowJobService sh = shadowOf(s);
        for (int i = 0; i < 300 && !sh.getIsJobFinished(); i++) Thread.sleep(100);
        if (!sh.getIsJobFinished()) throw new AssertionError("job " + id + " did not finish");
    }
}

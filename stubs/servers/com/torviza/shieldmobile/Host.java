/*
 * Stand-in for the phone's own parts that Robolectric, the host here, does not give: shared
 * storage, and the portal stand-in that the "shield.portal" setting points the app at.
 */
package com.torviza.shieldmobile;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

import standin.Portal;

public final class Host {
    private Host() {}

    /** Gives the phone its shared storage, starts a portal on a copy of stubs/portal and points the app at it. */
    public static Portal phone() throws Exception {
        ShadowEnvironment.addExternalDir("emulated");
        Portal p = Portal.copyOf(new File("stubs/portal"));
        System.setProperty("shield.portal", p.url());
        return p;
    }
}

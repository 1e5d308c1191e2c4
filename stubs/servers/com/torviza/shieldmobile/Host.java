/*
 * Stand-in for the phone's own parts that Robolectric, the host here, does not give: shared
 * storage, the portal stand-in that the "shield.portal" setting points the app at, and the DNS
 * resolver stand-ins on loopback that "shield.upstream_dns" and "shield.family_dns" point it at.
 */
package com.torviza.shieldmobile;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

import standin.Portal;
import standin.Resolver;

public final class Host {
    private Host() {}

    private static boolean resolvers;

    /** Gives the phone its shared storage and resolvers, starts a portal on a copy of stubs/portal and points the app at them. */
    public static synchronized Portal phone() throws Exception {
        ShadowEnvironment.addExternalDir("emulated");
        if (!resolvers) {
            new Resolver("127.0.0.2", new File("stubs/dns/names.txt"), null);
            new Resolver("127.0.0.3", new File("stubs/dns/names.txt"), new File("stubs/dns/adult.txt"));
            System.setProperty("shield.upstream_dns", "127.0.0.2");
            System.setProperty("shield.family_dns", "127.0.0.3");
            resolvers = true;
        }
        Portal p = Portal.copyOf(new File("stubs/portal"));
        System.setProperty("shield.portal", p.url());
        return p;
    }
}

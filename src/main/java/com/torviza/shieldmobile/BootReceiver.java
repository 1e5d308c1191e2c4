package com.torviza.shieldmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/**
 * Reboot: re-register the jobs and, if the user wants protection on, bring
 * the VPN back up - unless the VPN permission is gone or protection was
 * disabled remotely.
 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context c, Intent intent) {
    CheckinJob.schedule(c);
    // Jobs are scheduled before this check, so they come back after reboot even with protection
    // off.
    if (!Prefs.wantOn(c)) return;

    // A non-null result is a consent intent, which cannot be shown from a boot receiver.
    if (VpnService.prepare(c) != null) return;   // VPN permission revoked - do nothing
    if (Prefs.state(c).optBoolean("disabled")) return;   // disabled remotely - stay down
    try { ShieldVpn.start(c); } catch (Exception ignore) {}   // a failed start is left for the next launch
  }
}

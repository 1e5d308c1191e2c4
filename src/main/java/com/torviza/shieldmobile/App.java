package com.torviza.shieldmobile;

import android.app.Application;

/**
 * Process start point. Runs for every entry (boot, broadcast, our own
 * service), so this is where push is initialised.
 */
public class App extends Application {
  @Override
  public void onCreate() {
    // onCreate runs once per process before any receiver or service, so every entry point gets
    // push started.
    super.onCreate();
    Push.start(this);
  }
}

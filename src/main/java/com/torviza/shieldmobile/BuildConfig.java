package com.torviza.shieldmobile;

/**
 * Build constants this app reads.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.torviza.shieldmobile";
  public static final String VERSION_NAME = "2.0.0";
  public static final int VERSION_CODE = 24;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final boolean DEBUG = false;
  public static final boolean PLAY = false;

  public static final String PORTAL = "https://portal.example/shield";
}

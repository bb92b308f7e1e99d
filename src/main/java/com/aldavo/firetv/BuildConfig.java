package com.aldavo.firetv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aldavo.android.darya";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "darya";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.1.1";
  public static final boolean preloaderView = false;
}

package dev.local.sunwindowdemo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "dev.nativecomplements.module";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9.19-signal-test1";
  public static final int VERSION_CODE = 96;
}

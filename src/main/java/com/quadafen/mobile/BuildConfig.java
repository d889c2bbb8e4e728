package com.quadafen.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quadafen.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.4.73";
  public static final int VERSION_CODE = 89;
  public static final boolean DOWNLOAD_WORLD = true;
  public static final boolean WORLD = true;
}

package com.garrolor.cloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String VERSION_NAME = "5.13";
  public static final int VERSION_CODE = 50013;

  public static final String APPLICATION_ID = "com.garrolor.cloud";

  public static final String BUILD_TYPE = "release";
}

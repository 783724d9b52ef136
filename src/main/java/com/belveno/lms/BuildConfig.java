package com.belveno.lms;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belveno.lms";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1920000012;
  public static final String VERSION_NAME = "1.3.0";
}

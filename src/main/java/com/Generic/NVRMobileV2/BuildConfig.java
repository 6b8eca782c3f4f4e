package com.Generic.NVRMobileV2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Generic.NVRMobileV2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2021090901;
  public static final String VERSION_NAME = "3.9.18";
}

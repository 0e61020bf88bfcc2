package com.elvalio.mobiledialer.fanytel.fanytel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elvalio.mobiledialer.fanytel.fanytel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4010030;
  public static final String VERSION_NAME = "4.2.5";
}

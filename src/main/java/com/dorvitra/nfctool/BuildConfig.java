package com.dorvitra.nfctool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dorvitra.nfctool";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorgebecert";
  public static final int VERSION_CODE = 210010102;
  public static final String VERSION_NAME = "1.1.2";
  // Fields from product flavor: flavorgebecert
  public static final String APP_TYPE = "GEBECERT";
}

package com.dorladex.lovedynasty;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorladex.lovedynasty";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 1124;
  public static final String VERSION_NAME = "0.1.124";
}

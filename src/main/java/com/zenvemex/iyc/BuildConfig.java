package com.zenvemex.iyc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvemex.iyc.antofagasta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "antofagasta";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "3.0.95";
}

package com.br.belreren.main_app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.br.belreren.auto_japan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "auto_japan";
  public static final int VERSION_CODE = 295;
  public static final String VERSION_NAME = "1.35.15";
}

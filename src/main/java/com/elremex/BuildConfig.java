package com.elremex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String ENV = "PROD";
  public static final String APPLICATION_ID = "com.elremex";
  public static final String APPLICATION_NAME = "Seed Driver";
  public static final String APPLICATION_VERSION_CODE_IOS = "1";
  public static final String APPLICATION_VERSION_CODE_ANDROID = "1005060012";
  public static final String APPLICATION_VERSION_NAME = "219.0.5";
  public static final String ANDROID_KEY_ALIAS = "my-key-alias";
  public static final String ANDROID_KEY_PASSWORD = "<ANDROID_KEY_PASSWORD>";
  public static final String ANDROID_KEY_STORE_PASSWORD = "<ANDROID_KEY_STORE_PASSWORD>";
  public static final int VERSION_CODE = 1005060012;
  public static final String VERSION_NAME = "219.0.5";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final String API_BASE_URL = "https://api.example/DriverWebApi";
  public static final String BUILD_TYPE = "release";
  public static final String BRAVEMEX_APPLICATION_ID = "<BRAVEMEX_APPLICATION_ID>";
}

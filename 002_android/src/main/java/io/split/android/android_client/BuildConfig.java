package io.split.android.android_client;

public final class BuildConfig {
  public static final String APPLICATION_ID = "io.split.android.android_client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 0;
  public static final String VERSION_NAME = "1.0.1.rc";
  public static final boolean DEBUG = false;
}

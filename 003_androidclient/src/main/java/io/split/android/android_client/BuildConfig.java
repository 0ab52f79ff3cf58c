package io.split.android.android_client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.3.0";
    public static final String APPLICATION_ID = "io.split.android.android_client";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 0;
    public static final String FLAVOR = "";
}

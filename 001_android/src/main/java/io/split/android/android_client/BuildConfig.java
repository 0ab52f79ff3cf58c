package io.split.android.android_client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "io.split.android.android_client";
    public static final String BUILD_TYPE = "release";
    public static final String FLAGS_SPEC = "1.2";
    public static final String SPLIT_VERSION_NAME = "5.1.0-rc1";
}

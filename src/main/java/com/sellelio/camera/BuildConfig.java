package com.sellelio.camera;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.sellelio.camera";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 111510;
    public static final String VERSION_NAME = "11.15.1.0";
}

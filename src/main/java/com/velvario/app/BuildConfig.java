package com.velvario.app;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.velvario.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.2.1";
    public static final int VERSION_CODE = 7;

    public static final String API_BASE = "https://portal.example";

    // Allows plain HTTP for development builds when true.
    public static final boolean DEV_HTTP = false;

}

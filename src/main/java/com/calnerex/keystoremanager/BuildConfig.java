package com.calnerex.keystoremanager;

public final class BuildConfig {
    @Deprecated
    public static final String APPLICATION_ID = "com.calnerex.keystoremanager";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String FLAVOR = "";
    public static final String LIBRARY_PACKAGE_NAME = "com.calnerex.keystoremanager";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}

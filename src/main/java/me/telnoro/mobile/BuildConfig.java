package me.telnoro.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "me.telnoro.mob.aa";
    public static final String APP_PACKAGE_NAME = "me.telnoro.mob.aa";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "aa";
    public static final String FULL_VERSION = "2.1.10 (build 28)";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "2.1.10";
}

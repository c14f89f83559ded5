package tv.zenmetor.smartlib;

public final class BuildConfig {
    public static final String SMARTLIB_REVISION = "934a570";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "tv.zenmetor.smartlib";
    public static final String BUILD_TYPE = "release";
    public static final String SMARTLIB_CORE_PATH = "smartlib.min.js";
}

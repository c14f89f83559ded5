package tv.zenmetor.smartlib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "tv.zenmetor.smartlib";
  public static final String BUILD_TYPE = "release";
  public static final String SMARTLIB_CORE_PATH = "smartlib.min.js",
  SMARTLIB_REVISION = "6fb0677";
}

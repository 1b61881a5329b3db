package nu.bi.coreapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "nu.bi.coreapp";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String CORE_VERSION_TAG = "1.2.11";
  public static final long BUILD_TIMESTAMP = 1638154912670L;
}

package nu.bi.binuapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.example.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "standard";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "Initial";
    public static final String VERSION_TAG = "4.0.14";
    public static final boolean DEBUG = false;
    public static final long BUILD_TIMESTAMP = 1669057932097L;

    public static final String PROXY_NAME = "production";

    public static final String CONFIG_URL = "https://proxyconfig.example";
}

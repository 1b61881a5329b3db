package nu.bi.binuproxy;

public final class BuildConfig {
    /**
     * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
     */
    @Deprecated
    public static final String APPLICATION_ID = "nu.bi.binuproxy";
    public static final String LIBRARY_PACKAGE_NAME = "nu.bi.binuproxy";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "1.2.2-10-g71f18d5";
    public static final String VERSION_TAG = "1.2.2-10-g71f18d5";
    public static final boolean DEBUG = false;
    public static final long BUILD_TIMESTAMP = 1637803570171L;
}

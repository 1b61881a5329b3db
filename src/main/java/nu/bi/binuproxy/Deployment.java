/*
 * Each constant names the set of servers one deployment talks to: a primary proxy, a config
 * server, an image host, a URL encoder, an ad server and a stats server. These are held in public
 * final fields that other classes read directly; ImageOptimizer, for example, builds https image
 * URLs from mImageServer.
 */
package nu.bi.binuproxy;

public enum Deployment {
    PRODUCTION(1,
            "http://proxy.example",
            "https://config.example",
            "image.example",
            "http://encoder.example/",
            "http://ads.example",
            "https://stats.example/"),

    SANDBOX(2,
            "http://proxy.sandbox.example",
            "https://config.sandbox.example",
            "image.example",
            "http://encoder.sandbox.example/",
            "http://ads.example",
            "https://stats.example/"),

    SYSTEST(3,
            "https://proxy.systest.example:443",
            "https://config.systest.example",
            "image.systest.example",
            "http://encoder.systest.example/",
            "http://ads.systest.example",
            "https://stats.systest.example/"),
    ;

    public final String mProxy;
    public final String mAdServerUrl;
    public final String mConfigServerUrl;
    public final String mImageServer;
    public final String mUrlEncoder;
    public final String mPiwikServer;
    public final String[] mSecondaryProxies = {};
    Deployment(int deployId, String primaryProxy, String configServerUrl, String imageServer, String urlEncoder, String adServerUrl, String piwikServer) {
        // URLs are stored exactly as given, so the encoder and stats URLs keep their trailing
        // slash while the proxy and config URLs have none.
        mProxy = primaryProxy;
        mImageServer = imageServer;
        mUrlEncoder = urlEncoder;
        mAdServerUrl = adServerUrl;
        mPiwikServer = piwikServer;
        mConfigServerUrl = configServerUrl;
    }
}

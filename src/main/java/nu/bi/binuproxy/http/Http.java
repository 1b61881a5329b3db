package nu.bi.binuproxy.http;

import app.proxy.ProxySelector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.R;
import nu.bi.binuproxy.Util;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;

public class Http {

    // Global http proxy settings instance
    public static ProxySettings settings;

    // Client ip address
    public static String clientIp = "0";

    // Global http client instance
    public static OkHttpClient client;

    // Global retrofit instance
    public static Retrofit retrofit;

    // Global http response cache
    public static File cacheDir;
    public static Cache httpCache;

    // Global connectivity manager instance
    public static ConnectivityManager connectivityManager;

    // Static picasso instance
    public static OkHttpClient mClient;
    public static Picasso mPicasso;

    /**
     * Read by BinuHeaders.buildHeaders: while false, every X-Binu header carries 0x1000 and
     * session context.
     */
    public static boolean APP_NET_CHANGE_SENT = false;
    public static boolean IMAGE_REQUEST_RESEND = false;

    public static ProxySelector proxyConfig;

    /**
     * Request failure reason codes
     */
    public enum ReasonCode {

        EAGAIN,             // try again
        ETIMEDOUT,          // timed out
        ENOENT,             // not found
        EPERM,              // not permitted
        ENOSPC,             // no space
        UNKNOWN;            // unknown reason

    }

    /**
     * Convert string to a reason code
     *
     * @param reason name
     * @return reason code
     */
    public static ReasonCode toReasonCode(String reason) {
        // Names match case-insensitively, so "eagain" gives EAGAIN; any other text, empty
        // included, gives UNKNOWN.
        ReasonCode rc;
        try {
            rc = ReasonCode.valueOf(reason.toUpperCase());
        } catch (IllegalArgumentException e) {
            rc = ReasonCode.UNKNOWN;
            String.format("toReasonCode: %s %s", rc, reason);
        }
        return rc;
    }

    public static boolean isNetworkAvailable(){
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Empties the http response cache
     */
    public static boolean clearCache(){
        try {
            httpCache.evictAll();
            return true;
        } catch (IOException e) {
            Log.e("Http", "clearCache: ignored", e);
        }
        return false;
    }

    /**
     * Return the client ip address
     */
    public static String getClientIpAddr (){
        return clientIp;
    }

    @Nullable
    public static InetSocketAddress getProxySocketAddress() {
        if (proxyConfig == null) {
            return null;
        }
        return proxyConfig.address;
    }

    public static String getProxyUrl(){
        String url;
        // With no ProxySelector, the deployment setting supplies the url.
        if (proxyConfig == null) {
            url = settings.mDeployment.mProxy;
        } else {
            url = proxyConfig.getBaseUrl();
        }
        return url;
    }

    /**
     * Intercepts requests and adds the X-Binu request headers
     */
    public static class BinuHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder();
            // 512 is 0x200 with context requested, so X-Binu-Context is added whenever a session
            // exists. addHeader appends rather than replaces.
            Map<String, String> headers = BinuHeaders.buildHeaders(true, 512);
            for (String key : headers.keySet()) {
                requestBuilder.addHeader(key, headers.get(key));
            }
            return chain.proceed(requestBuilder.build());
        }
    }

    /**
     * Intercepts GET requests carrying a binuTag parameter, or any GET request while
     * the network is unavailable, and allows them to be answered from the cache up to
     * a maximum stale age
     */
    public static class CacheStaleInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            okhttp3.Request request = chain.request();
            HttpUrl url = request.url();

            // Check for 'binuTag=n' parameter (n = max stale days)
            String query = url.query();
            // Matches "binuTag" anywhere in the query; only GET requests are rewritten.
            boolean binuTag = query != null && query.contains("binuTag");
            if ((!isNetworkAvailable() || binuTag) && request.method().equalsIgnoreCase("GET")) {
                int maxStale;
                if (binuTag) {
                    // The tag counts days: binuTag=3 allows 72 hours of staleness.
                    maxStale = Util.getIntValue(request.url().queryParameter("binuTag"), 2) * 24;
                } else {
                    maxStale = Http.settings.getCacheMaxStaleHours();
                }
                // Strip off optional binuTag url parameter
                HttpUrl newUrl = url.newBuilder().removeAllQueryParameters("binuTag").build();
                String.format("intercept: url=%s maxStale=%d", newUrl.toString(), maxStale);

                // Allow stale cached responses up to maxStale hours...
                CacheControl cc = new CacheControl.Builder()
                        .maxStale(maxStale, TimeUnit.HOURS)
                        .build();

                // and strip binuTag parameter and set new cache-control
                request = request.newBuilder()
                        .url(newUrl)
                        .cacheControl(cc)
                        .build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * Intercepts image requests and adds image specific headers as well as the X-Binu headers
     */
    public static class ImageHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();

            // Build new image request
            Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("Accept", "image/*")
                    .addHeader("Referer", "http://image.example/");

            // Add x-binu request headers
            Map<String, String> headers = BinuHeaders.buildHeaders(false, 1536);
            for (String key : headers.keySet()) {
                requestBuilder.addHeader(key, headers.get(key));
            }

            // Proceed with new request
            return chain.proceed(requestBuilder.build());
        }
    }

    /**
     * Authentication support for http proxy connections
     */
    public static class ProxyAuthenticator implements Authenticator {

        public String androidId;

        @SuppressLint("HardwareIds")
        public ProxyAuthenticator(Context context) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            // Returning null makes OkHttp give up, so a request refused despite carrying
            // credentials is not retried again.
            if (response.request().header("Proxy-Authorization") != null) {
                return null;
            }
            // The user name is the app id and the password is the device's ANDROID_ID.
            String credentials = Credentials.basic(Integer.toString(nu.bi.binuproxy.BinuProxy.getBinuAppId()), androidId);
            // Return request headers for the retry
            Map<String, String> headerMap = BinuHeaders.buildHeaders(true, 512);
            headerMap.put("Proxy-Authorization", credentials);
            Request.Builder retry = response.request().newBuilder();
            for (String key : headerMap.keySet()) {
                retry.header(key, headerMap.get(key));
            }

            // Retry with the request's own headers and the new ones
            return retry.build();
        }
    }

    /**
     * Initialize OkHttp http client instance and http disk based cache
     *
     * @param context android app context
     */
    public static void init(Context context) {
        settings = BinuProxy.getSettings();
        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        proxyConfig = new ProxySelector();
        String baseUrl = proxyConfig.getBaseUrl();
        // All traffic from the clients built here goes through this HTTP proxy address.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyConfig.address);

        OkHttpClient.Builder builder;
        File cache = context.getCacheDir();
        // Without a cache directory no client is built and the fallbacks below apply.
        if (cache != null) {
            cacheDir = new File(cache, "HttpResponseCache");
            CookieManager cm = new CookieManager();
            httpCache = new Cache(cacheDir, settings.getCacheSize());
            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            try {
                builder =
                        new OkHttpClient.Builder()
                                .proxy(proxy)
                                .connectionSpecs(Arrays.asList(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
                                .socketFactory(new DelegatingSocketFactory(SSLSocketFactory.getDefault()))
                                .cookieJar(new JavaNetCookieJar(cm))
                                .connectTimeout(settings.getConnectTimeout(), TimeUnit.SECONDS)
                                .readTimeout(settings.getReadTimeout(), TimeUnit.SECONDS)
                                .addInterceptor(new CacheStaleInterceptor())
                                .retryOnConnectionFailure(settings.getRetryOnConnectionFailure())
                                .proxyAuthenticator(new ProxyAuthenticator(context))
                                .cache(httpCache);

                // Build default client
                client = builder.build();
            } catch (Exception e) {
                // Any builder failure leaves client null, taking the same fallback as a missing
                // cache directory.
                e.printStackTrace();
                client = null;
            }
        } else {
            client = null;
        }

        // initialize picasso holder
        Picasso.Builder picassoBuilder;
        // Callbacks run on the main looper, as Retrofit does by itself only where it detects Android
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Executor mainThread = mainHandler::post;
        if (client == null) {
            // Retrofit then makes its own default client, so the proxy, cache, interceptors and
            // authenticator do not apply, mClient stays unset and Picasso uses its default
            // downloader.
            retrofit = new Retrofit.Builder().baseUrl(baseUrl).callbackExecutor(mainThread).build();
            picassoBuilder = new Picasso.Builder(context);
        } else {
            // Retrofit uses client, not mClient, so BinuHeaderInterceptor does not run on its
            // calls.
            retrofit = new Retrofit.Builder().client(client).baseUrl(baseUrl).callbackExecutor(mainThread).build();
            // Build a client adding the X-Binu headers
            mClient = client.newBuilder().addInterceptor(new BinuHeaderInterceptor()).build();
            // Build image client
            OkHttpClient imageClient =
                    client.newBuilder().addInterceptor(new Http.ImageHeaderInterceptor()).build();
            picassoBuilder =
                    new Picasso.Builder(context).downloader(new OkHttp3Downloader(imageClient));
        }
        mPicasso = picassoBuilder.build();
        mPicasso.setIndicatorsEnabled(settings.showImageCacheIndicator());

        // Load error page templates
        netErrorPage = Util.readRawFile(context, R.raw.net_error_t);
        restrictedErrorPage = Util.readRawFile(context, R.raw.restricted_error_t);
    }

    /**
     * Return true if http client was successfully initialized
     *
     * @return true/false
     */
    public static boolean isInitialized() {
        // True even on the fallback path where client is null.
        return retrofit != null && mPicasso != null;
    }

    // Error pages
    public static String netErrorPage;
    public static String restrictedErrorPage;
}

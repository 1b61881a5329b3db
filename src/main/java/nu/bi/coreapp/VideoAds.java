package nu.bi.coreapp;

import androidx.fragment.app.FragmentActivity;

import com.xminds.videoadlib.controller.VideoAdsClient;

/**
 * The app's video ad settings, set when the proxy starts; ads show only when the app enables them.
 */
public class VideoAds {
    public static boolean adsEnabled = false;
    public static String adUnitId;
    public static String proxyUrl;

    public static void showVideoAd(FragmentActivity activity) {
        if (adsEnabled) {
            VideoAdsClient.showAd(activity);
        }
    }
}

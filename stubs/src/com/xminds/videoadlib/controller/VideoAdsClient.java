package com.xminds.videoadlib.controller;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the video ad SDK, which no registry serves: an ad service is not rebuilt here, so
 * it only notes the calls.
 */
public class VideoAdsClient {
    public static void initialize(Context context) {
        Log.i("VideoAdsClient", "stand-in: no video ads");
    }

    public static void showAd(Context context) {
        Log.i("VideoAdsClient", "stand-in: no video ad to show");
    }
}

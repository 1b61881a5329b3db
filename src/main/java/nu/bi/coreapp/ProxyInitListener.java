/*
 * Handles the result of proxy start-up for an activity. On failure it shows a network error toast
 * and finishes the activity. On success it copies video-ad settings from the app attributes,
 * stores the ad server URL and starts the ad client when ads are enabled. It then either shows the
 * welcome page, on a first run with a non-empty welcome URL, or asks the activity to fetch its app
 * config with the saved extras.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xminds.videoadlib.controller.VideoAdsClient;

import java.net.InetSocketAddress;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.Http;

public class ProxyInitListener implements BinuProxy.OnInitFinishedListener {

  public final BinuActivity activity;
  public final Bundle extras;
  public final Context ctx;

  public ProxyInitListener (BinuActivity activity, Bundle extras, Context ctx) {
    this.activity = activity;
    this.extras = extras;
    this.ctx = ctx;
  }

  @Override
  public void onFailure() {
    Toast.makeText(ctx, R.string.network_error, Toast.LENGTH_LONG).show();
    activity.finish();
  }

  @Override
  public void onSuccess() {
    Context appCtx = activity.getApplicationContext();
    BinuAppAttributes appAttributes = BinuActivity.getAppAttributes();
    InetSocketAddress socketAddress = Http.getProxySocketAddress();
    // Without attributes the VideoAds fields keep their earlier values, so the enabled check below
    // reads whatever adsEnabled already held.
    if (appAttributes != null) {
      VideoAds.adsEnabled = appAttributes.showVideoAd;
      VideoAds.adUnitId = appAttributes.deployment.mAdServerUrl;
      VideoAds.proxyUrl = socketAddress.getHostString();
    }

    if (VideoAds.adsEnabled) {
      // store ad config
      String adConfigName = "VAC_ADS_API_INFO";
      SharedPreferences pref = appCtx.getSharedPreferences(adConfigName, Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = pref.edit();
      edit.putString("VAC_BASE_URL", VideoAds.adUnitId);
      // commit() writes synchronously, so VAC_BASE_URL is saved before VideoAdsClient.initialize
      // runs.
      edit.commit();
      VideoAdsClient.initialize(appCtx);
    }

    String welcomeUrl = BinuActivity.appAttributes.welcomeUrl;
    if (Constants.mConfig.mFirstRun && !welcomeUrl.isEmpty()) {
      BinuActivity.hideSplash(activity);
      Fragment content = WelcomeFragment.newInstance(welcomeUrl, false);
      FragmentManager fragMan = activity.getSupportFragmentManager();
      int count = fragMan.getBackStackEntryCount();
      // Popping inclusively from the first entry's id empties the whole back stack, so the welcome
      // page becomes the only content and Back cannot return to earlier screens.
      if (count > 0) {
        // remove all entries from back stack
        FragmentManager.BackStackEntry entry = fragMan.getBackStackEntryAt(0);
        fragMan.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
      // open fragment
      FragmentTransaction fragTrans = fragMan.beginTransaction();
      fragTrans.replace(R.id.main_content, content);
      fragTrans.commit();

    } else
      activity.fetchAppConfig(extras);
  }

}

/*
 * Collects this app's start-up attributes into a Bundle from resources and build constants, then
 * passes it to the parent through setAppAttributes before the parent's onCreate runs. onStop and
 * onDestroy only delegate to the parent.
 */
package nu.bi.binuapp;

import android.content.res.Resources;
import android.os.Bundle;

import nu.bi.coreapp.BinuActivity;
import nu.bi.coreapp.BinuAppAttributes;

public final class MainActivity extends BinuActivity {

    /**
     * A call-back for when the activity is first created.
     * The app attributes are collected from resources and handed to the parent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String tag = "onCreate: " + this;

        // Get settings from resources
        Resources res = getResources();

        Bundle ba = new Bundle();
        ba.putString("deployment", "production");
        ba.putInt("binuAppId", res.getInteger(R.integer.binuAppId));
        ba.putString("appNodeUrl", getString(R.string.homeUrl));
        ba.putString("welcomeUrl", getString(R.string.welcomeUrl));
        // The mode is stored as the enum constant's name, the string "STANDALONE", not its
        // ordinal.
        ba.putString("mode", BinuAppAttributes.DeployMode.STANDALONE.name());
        ba.putInt("buildId", res.getInteger(R.integer.buildId));
        ba.putString("productCode", getString(R.string.productCode));
        ba.putString("channel", getString(R.string.channel));
        // This comparison is a constant expression, so showVideoAd is always false.
        ba.putBoolean("showVideoAd", 0 == 1);
        // Colors are resolved to packed ARGB ints and stored as decimal strings, so opaque red
        // 0xFFFF0000 becomes "-65536".
        ba.putString("abColor", Integer.toString(res.getColor(R.color.actionBarColor)));
        ba.putString("sbColor", Integer.toString(res.getColor(R.color.statusBarColor)));
        ba.putBoolean("abDarkIcon", res.getBoolean(R.bool.useDarkActionBarIcons));
        ba.putBoolean("showSplash", res.getBoolean(R.bool.useSplashScreen));
        ba.putBoolean("useLocation", res.getBoolean(R.bool.locationPermission));
        ba.putBoolean("useStorage", res.getBoolean(R.bool.storagePermission));
        ba.putString("configUrl", BuildConfig.CONFIG_URL);
        setAppAttributes(ba);

        //Now, call the parent implementation
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

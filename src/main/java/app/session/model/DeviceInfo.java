/*
 * Takes a one-time snapshot of the installed package: id, version, APK size and install times. It
 * adds build, referral, channel, product and version tags taken from the ProxySettings extras, and
 * serialises them as a fixed-order JSON-style array. The values are read only in the constructor,
 * so an extras value written later, such as a referral delivered after construction, is not
 * reflected. If the package lookup fails, every field keeps its initial default.
 */
package app.session.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Locale;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.Util;

public class DeviceInfo {
    public String appId = "";
    public String versionCode = "";
    public String versionName = "";
    public long apkSize = 0;
    public long lastUpdateTime = 0;
    public long firstInstallTime = 0;
    public String channel = "";

    /**
     * This field is not filled in the constructor; it stays empty unless a caller assigns it.
     */
    public String deviceId = "";

    public String buildId = "0";
    public String referral = "";
    /**
     * This is the fallback tag, replaced by the "versionTag" extra when one is present.
     */
    public String versionTag = "1.2.2-10-g71f18d5";

    public String productCode = "SW";

    public DeviceInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable e) {
            // ignore
        }

        if (packageInfo != null) {
            ProxySettings settings = BinuProxy.getSettings();
            appId = Integer.toString(BinuProxy.getBinuAppId());
            versionCode = Integer.toString(packageInfo.versionCode);
            versionName = packageInfo.versionName;
            versionTag = Util.getOrDefault(settings.mExtras, "versionTag", versionTag);
            // These times are converted from milliseconds to whole seconds; for example,
            // 1700000000123 becomes 1700000000.
            lastUpdateTime = packageInfo.lastUpdateTime / 1000;
            firstInstallTime = packageInfo.firstInstallTime / 1000;
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                File file = new File(applicationInfo.publicSourceDir);
                // File.length gives 0 when the path does not exist, so apkSize can stay 0 even
                // when this succeeds.
                apkSize = file.length();
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }

            buildId = Util.getOrDefault(settings.mExtras, "buildId", buildId);
            referral = Util.getOrDefault(settings.mExtras, "referral", referral);
            channel = Util.getOrDefault(settings.mExtras, "channel", channel);
            productCode = Util.getOrDefault(settings.mExtras, "productCode", productCode);
        }
    }

    @Override
    public String toString() {
        // The order of the twelve positions is the wire format, so readers depend on it. The three
        // longs print as plain decimals under Locale.US, and every string field goes through
        // Util.jsonEncode.
        return String.format(Locale.US, "[%s, %s, %s, %d, %d, %d, %s, %s, %s, %s, %s, %s]",
                Util.jsonEncode(appId),
                Util.jsonEncode(versionCode),
                Util.jsonEncode(versionName),
                apkSize,
                lastUpdateTime,
                firstInstallTime,
                Util.jsonEncode(channel),
                Util.jsonEncode(deviceId),
                Util.jsonEncode(versionTag),
                Util.jsonEncode(buildId),
                Util.jsonEncode(referral),
                Util.jsonEncode(productCode));
    }
}

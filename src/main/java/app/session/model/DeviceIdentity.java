package app.session.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

import nu.bi.binuproxy.Util;

/**
 * The device's identity as the session reports it: its ANDROID_ID ("" where the platform has
 * none) and its screen density.
 */
public class DeviceIdentity {
    public final String deviceId;
    public final float screenDensity;

    @SuppressLint("HardwareIds")
    public DeviceIdentity(Context context) {
        deviceId = Util.defaultIfNull(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID), "");
        screenDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%s, %.2f]", Util.jsonEncode(deviceId), screenDensity);
    }
}

/*
 * Captures a coarse location together with the device locale, the default time zone and a network
 * tag. create asks the best enabled provider for its last known fix. When none is available, the
 * constructor sets zeros and, if coarse permission is granted and location is on, requests a
 * single update. That update later overwrites latitude, longitude, time and accuracy through
 * locationListener on the main looper. So these four fields can change after construction, while
 * tag, locale and timeZone are fixed.
 */
package app.session.model;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.TimeZone;

import nu.bi.binuproxy.Util;

public class LocationInfo {
    public long time;
    public double latitude;
    public double longitude;
    public float accuracy;
    public final String tag;
    public final String locale;
    public final String timeZone;

    public LocationInfo(Context context, Location location, String networkTag) {
        if (location == null) {
            latitude = 0.0;
            longitude = 0.0;
            time = 0;
            accuracy = 0.0f;

            // Only the coarse-location permission is checked, both here and in create.
            if (context.checkCallingOrSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (isLocationEnabled(context, locationManager)) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);

                    System.out.println("Requesting location update");
                    // locationListener is a field initializer, so it is already set when this
                    // constructor body runs. The callback is delivered on the main looper, and it
                    // updates this same instance.
                    locationManager.requestSingleUpdate(criteria, locationListener, context.getMainLooper());
                }
            }
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            time = location.getTime();
            accuracy = location.getAccuracy();
        }

        Configuration configuration = context.getResources().getConfiguration();
        Locale loc = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? configuration.locale : configuration.getLocales().get(0);
        // Builds a language-country pair: English/US gives "en-US". A locale with no country gives
        // a trailing dash, as in "en-".
        locale = loc.getLanguage() + "-" + loc.getCountry();

        tag = networkTag;
        timeZone = TimeZone.getDefault().getID();
    }

    public static LocationInfo create(Context context, String networkTag) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        Location location = null;
        // With true, only enabled providers are considered, so this is null when no provider is
        // on, and location then stays null.
        String locationProvider = locationManager.getBestProvider(criteria, true);
        if (locationProvider != null) {
            if (isLocationEnabled(context, locationManager)
                    && context.checkCallingOrSelfPermission(permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED)
                location = locationManager.getLastKnownLocation(locationProvider);
        }

        return new LocationInfo(context, location, networkTag);
    }

    public static boolean isLocationEnabled(Context context, LocationManager locationManager) {
        boolean enabled;
        // API 28+ asks LocationManager directly. Older releases read the LOCATION_MODE secure
        // setting, where a missing value counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            enabled = locationManager.isLocationEnabled();
        } else {
            //noinspection deprecation
            enabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
        }
        return enabled;
    }

    public LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            time = location.getTime();
            accuracy = location.getAccuracy();

            System.out.println("location update: " + location.toString());
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    @Override @NonNull
    public String toString() {
        // Coordinates are rounded to two decimals with a dot separator; for example, 12.3456
        // prints as 12.35. time stays 0 until a fix arrives.
        return String.format(Locale.US, "[%.2f,%.2f,%s,%s,%s,%d,%.2f]",
                latitude,
                longitude,
                Util.jsonEncode(tag),
                Util.jsonEncode(locale),
                Util.jsonEncode(timeZone),
                time,
                accuracy);
    }
}

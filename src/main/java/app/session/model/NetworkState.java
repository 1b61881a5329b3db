/*
 * snapshot reads operator, SIM and country details from TelephonyManager and the active network
 * from ConnectivityManager. From these it derives a type label, a roaming flag and a SIM-slot
 * count, builds an immutable NetworkState and pushes it to SessionManager.updateConnectivity
 * before returning it. Every snapshot call therefore also updates the session's connectivity
 * state. toString serialises a subset of the fields as a JSON-style array; countryIso and the raw
 * NetworkInfo are left out.
 */
package app.session.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import nu.bi.binuproxy.Util;
import nu.bi.binuproxy.session.SessionManager;

public class NetworkState {
    /**
     * Encoded as 1 for roaming, 0 for not roaming, and -1 when there was no active network.
     */
    public final int roaming;

    public final String operatorName;
    public final String simOperatorName;
    public final String networkOperator;
    public final String countryIso;
    public final String simOperator;
    public final NetworkInfo networkInfo;
    public final String networkType;
    public final int phoneCount;

    public NetworkState(String operatorName,
                         String simOperatorName,
                         String networkType,
                         NetworkInfo networkInfo,
                         String networkOperator,
                         String countryIso,
                         String simOperator,
                         int roaming,
                         int phoneCount) {
        this.operatorName = operatorName;
        this.simOperatorName = simOperatorName;
        this.networkType = networkType;
        this.networkInfo = networkInfo;
        this.networkOperator = networkOperator;
        this.countryIso = countryIso;
        this.simOperator = simOperator;
        this.roaming = roaming;
        this.phoneCount = phoneCount;
    }

    public static NetworkState snapshot(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = tel.getNetworkOperatorName();
        String simOperatorName = tel.getSimOperatorName();

        String networkOperator = tel.getNetworkOperator();
        String networkCountryIso = tel.getNetworkCountryIso();
        String simOperator = tel.getSimOperator();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        // A BLOCKED network is queried once more, and the second result is used whatever its
        // state.
        if (activeNetworkInfo != null && activeNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
            activeNetworkInfo = cm.getActiveNetworkInfo();
        }

        String networkType = "";
        int roaming = -1;
        if (activeNetworkInfo != null) {
            String networkName = activeNetworkInfo.getTypeName();
            String subType = activeNetworkInfo.getSubtypeName();
            // A subtype is appended when present: "MOBILE" with "LTE" gives "MOBILE-LTE", and
            // "WIFI" with an empty subtype stays "WIFI". With no active network the type stays "".
            networkType = (subType == null || subType.isEmpty()) ? networkName : networkName + "-" + subType;

            roaming = activeNetworkInfo.isRoaming() ? 1 : 0;
        }

        int phoneCount = -1;
        // getPhoneCount exists from API 23, so on API 22 and below the count stays -1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            phoneCount = tel.getPhoneCount();
        }

        String connectionMessage = "pollNetwork: Connection has changed to " + activeNetworkInfo;
        String.format("pollNetwork: roaming=%d slots=%d", roaming, phoneCount);

        NetworkState state = new NetworkState(operatorName,
                simOperatorName,
                networkType,
                activeNetworkInfo,
                networkOperator,
                networkCountryIso,
                simOperator,
                roaming,
                phoneCount
        );

        SessionManager.updateConnectivity(state);

        return state;
    }

    public boolean isConnected() {
        // Returns false both when there was no active network at snapshot time and when that
        // network was not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%s, %s, %s, %s, %s, %s, %s]",
                Util.jsonEncode(operatorName),
                Util.jsonEncode(simOperatorName),
                Util.jsonEncode(networkType),
                Util.jsonEncode(networkOperator),
                Util.jsonEncode(simOperator),
                Util.jsonEncode(Integer.toString(roaming)),
                Util.jsonEncode(Integer.toString(phoneCount)));
    }
}

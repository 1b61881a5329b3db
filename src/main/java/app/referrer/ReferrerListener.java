/*
 * Receives the result of a Play install-referrer connection. It records either the referrer string
 * or a status text under "referral" in the shared ProxySettings extras, where DeviceInfo later
 * reads it. It also stores in the "install_referrer" preference how many attempts remain: 0 after
 * success, -1 when the feature is unsupported, and one less than the given retries after any other
 * failure.
 */
package app.referrer;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;

public final class ReferrerListener implements InstallReferrerStateListener {
    public final InstallReferrerClient client;
    /**
     * The count of attempts the caller still allows. Failure cases store retries − 1, so a
     * listener built with 3 stores 2.
     */
    public final int retries;
    public final SharedPreferences preferences;

    public ReferrerListener(InstallReferrerClient client, SharedPreferences preferences, int retries) {
        this.client = client;
        this.preferences = preferences;
        this.retries = retries;
    }


    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        int retriesLeft;
        ProxySettings settings = BinuProxy.getSettings();

        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = client.getInstallReferrer();
                    settings.mExtras.put("referral", response.getInstallReferrer());
                    // Setting 0 records success in the same preference the failure cases use for
                    // the remaining-attempt count.
                    preferences.edit().putInt("install_referrer", 0).apply();
                } catch (RemoteException e) {
                    Log.e("Util", "onInstallReferrerSetupFinished: ", e);
                }
                // The connection is ended only on this path. In the other cases the client stays
                // connected after this callback.
                client.endConnection();
                break;

            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                retriesLeft = this.retries - 1;
                settings.mExtras.put("referral", "SERVICE UNAVAILABLE");
                preferences.edit().putInt("install_referrer", retriesLeft).apply();
                break;

            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // -1 is stored instead of a decremented count, so an unsupported device is marked
                // apart from one that may be retried.
                retriesLeft = -1;
                settings.mExtras.put("referral", "UNSUPPORTED");
                preferences.edit().putInt("install_referrer", retriesLeft).apply();
                break;

            default:
                retriesLeft = this.retries - 1;
                // The raw response code is kept in the status text; for example, code 3 stores
                // "ERROR 3".
                settings.mExtras.put("referral", "ERROR " + responseCode);
                preferences.edit().putInt("install_referrer", retriesLeft).apply();
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }
}

package nu.bi.binuproxy.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.session.model.NetworkState;

/**
 * Takes a new network snapshot on each connectivity change; the snapshot hands it on to
 * SessionManager.updateConnectivity, and it becomes the session's network.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static NetworkChangeReceiver getInstance() {
        return new NetworkChangeReceiver();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkState network = NetworkState.snapshot(context);
        if (SessionManager.sessionData != null) {
            SessionManager.sessionData.network = network;
        }
    }
}

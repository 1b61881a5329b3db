/*
 * Receives proxy network callbacks, records the new connectivity or free status through Util, and
 * refreshes the Banner after each change.
 */
package nu.bi.coreapp;

import nu.bi.binuproxy.BinuProxy;

public class NetworkListener implements BinuProxy.OnNetworkChangeListener {
  public NetworkListener(BinuActivity activity) {
  }

  @Override
  public void onConnectivityChange(BinuProxy.NetStatus netStatus) {
    Util.setNetStatus(netStatus);
    Banner.update();
  }

  @Override
  public void onFreeStatusChanged(BinuProxy.FreeStatus freeStatus) {
    Util.setFreeStatus(freeStatus);
    Banner.update();
  }
}

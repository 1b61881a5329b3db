/*
 * Builds a comma-separated list from the app config's primary proxy followed by the deployment's
 * secondary proxies, and probes each in order with a plain TCP connect. The first one that accepts
 * a connection within 2 seconds becomes address, and getBaseUrl turns it into an https URL. If
 * none answers, the primary is used anyway. The constructor blocks for up to 2 seconds per
 * unreachable entry, so it should not run on a thread that must stay responsive.
 */
package app.proxy;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.net.InetSocketAddress;
import java.net.Socket;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.session.SessionManager;

/**
 * Proxy selector tries to connect to a list of proxies and stores the
 * first one that seems to work
 */

public class ProxySelector {
    public InetSocketAddress address;

    public ProxySelector() throws IllegalArgumentException {
        ProxySettings settings = BinuProxy.getSettings();
        String sproxy = SessionManager.getAppConfig().mProxyServer;
        String proxies = sproxy + "," + TextUtils.join(",", settings.mDeployment.mSecondaryProxies);
        for (String s : proxies.split(",")) {
            // Surrounding spaces are trimmed, so "a, b" yields "a" and "b". An entry parseAddress
            // cannot parse gives null, the connect below throws, and the loop moves on to the next
            // entry.
            InetSocketAddress addr = parseAddress(s.trim());
			boolean result=false;
            try {
                Socket socket = new Socket();
                socket.connect(addr, 2000);
                socket.close();
				result = true;
            } catch (Exception e) {
                result = false;
            }
			if (result) {
				address = addr;
				break;
			}
        }

        // This line runs only when every probe failed. The primary entry is then used without
        // checking that it is reachable.
        if (address == null) address = parseAddress(sproxy);
    }

    @NonNull
    public String getBaseUrl() {
        String host = address.getHostName();
        int port = address.getPort();
        return "https://" + host + (port == 443 ? "" : ":" + Integer.toString(port));
    }

    public final InetSocketAddress parseAddress(String hostPort) {
        try {
            String[] parts = hostPort.split(":");
            // Takes "host" or "host:port" and defaults the port to 443. A non-numeric or
            // out-of-range port throws inside the try, and the method returns null.
            int port = parts.length < 2 ? 443 : Integer.parseInt(parts[1]);

            return new InetSocketAddress(parts[0], port);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Builds the X-Binu request headers carried by the requests in this package and reads the flags
 * value back out of an X-Binu response header. buildHeaders merges the caller's flags with bits
 * chosen from shared static state (the first-request marker here, plus Http.APP_NET_CHANGE_SENT,
 * Http.IMAGE_REQUEST_RESEND and the proxy settings). When context is wanted and a session exists,
 * it attaches the session bytes as X-Binu-Context. The interceptors and authenticator in Http and
 * the retry paths of the request classes call buildHeaders; the request classes call parseFlags on
 * failed responses.
 */
package nu.bi.binuproxy.http;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;
import nu.bi.binuproxy.session.SessionManager;

@SuppressWarnings("WeakerAccess")
public class BinuHeaders {

    /**
     * Cleared by the first buildHeaders call, so only that call adds bit 0x100 and forces context.
     */
    public static boolean isFirstRequest = true;

    /**
     * Get request flags from an X-Binu response header
     */
    @SuppressWarnings("unused")
    public static int parseFlags(String header) {
        int flags = 0;
        if (header == null || header.isEmpty()) {
            return flags;
        }
        // Accepts either a bare value or comma-separated key=value pairs, and the first bare value
        // or "flags" entry wins. Integer.decode takes hex, so "flags=0x10000" yields 65536. An
        // unparsable value is logged and gives 0.
        String[] values = header.split(", *");
        for (String value : values) {
            String[] kv = value.split(" *= *", 2);
            if (kv.length == 1 || kv[0].equals("flags")) {
                try {
                    flags = Integer.decode(kv[kv.length == 1 ? 0 : 1]);
                    return flags;
                } catch (Exception e) {
                    Log.e("BinuHeaders", "getBinuHeaderFlags: " + value, e);
                    return flags;
                }
            }
        }
        return flags;
    }

    public static Map<String, String> buildHeaders(boolean addContext, int flags) {
        if (isFirstRequest) {
            isFirstRequest = false;
            flags |= (1 << 8);
            addContext = true;
        }
        // While this stays false, every call adds bit 0x1000 and forces context.
        if (!Http.APP_NET_CHANGE_SENT) {
            flags |= (1 << 12);
            addContext = true;
        }
        if (BinuProxy.getSettings().useOptTrace()) {
            flags |= (1 << 3);
        }
        if (Http.IMAGE_REQUEST_RESEND) {
            addContext = true;
        }
        if (BinuProxy.FREE_STATUS == BinuProxy.FreeStatus.FREE) {
            flags |= (1<<20);
        }
        // Bits 0x6 mark context as present and 0x1 marks it as compressed; if compression throws,
        // the raw bytes are sent without 0x1. Example: on the first request, with the net change
        // already sent, no trace, not free and a session present, 0x100|0x6 gives 0x106, which %#x
        // prints as "0x106".
        byte[] data = null;
        if (addContext && SessionManager.getSession() != null){
            data = SessionManager.getSession().getBytes();
            flags |= 6;
            // Compress large session data
            if (data.length > 1024) {
                try {
                    data = Util.compress(data);
                    flags |= 1;
                } catch (IOException e) {
                    Log.e("BinuHeaders", "getBinuHeaders: session data compression failed", e);
                }
            }
        }
        // Build the X-Binu request header
        Map<String, String> headers = new HashMap<>();
        String binu = String.format(Locale.US,
                "proto=%d, did=%s, appId=%s, flags=%#x, echo=%s, auth=%s, t=%d",
                3,
                SessionManager.getDeviceId(),
                BinuProxy.getBinuAppId(),
                flags,
                System.currentTimeMillis(),
                null /* auth */,
                System.currentTimeMillis());
        headers.put("X-Binu", binu);

        // Add the X-Binu-Context request header
        if (addContext && (data != null)){
            // NO_WRAP keeps the Base64 text on one line, as a header value requires.
            headers.put("X-Binu-Context",
                    Base64.encodeToString(data, Base64.NO_WRAP));
        }
        return headers;
    }

    /**
     * Returns the X-Binu headers map
     *
     * @param addContext add context data in request if true
     * @return header key/value pairs
     */
    public static Map<String, String> getHeaders(boolean addContext) {
        return buildHeaders(addContext, 0x0000);
    }

}

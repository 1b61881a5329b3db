package app.referrer.support;

import java.util.Map;

import nu.bi.binuproxy.http.HttpGet;

/**
 * Sends a Google Analytics hit: a GET of the hit URL through the data-free proxy.
 */
public class AnalyticsRequest extends HttpGet {
    public AnalyticsRequest(String url, String contentType, Map<String, String> headerMap) {
        super(url, contentType, headerMap);
    }
}

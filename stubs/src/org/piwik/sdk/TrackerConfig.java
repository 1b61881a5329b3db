package org.piwik.sdk;

/**
 * Stand-in for the Piwik SDK: the tracking endpoint and the site id of a tracker.
 */
public class TrackerConfig {
    public final String apiUrl;
    public final int siteId;

    public TrackerConfig(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public static TrackerConfig createDefault(String apiUrl, int siteId) {
        return new TrackerConfig(apiUrl, siteId);
    }
}

package org.piwik.sdk.extra;

import org.piwik.sdk.TrackMe;

/**
 * Stand-in for the Piwik SDK: builds a page view (url, title) or an event (category, action,
 * name) hit.
 */
public class TrackHelper {
    public final TrackMe trackMe = new TrackMe();

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper screen(String url) {
        trackMe.set("url", url);
        return this;
    }

    public TrackHelper title(String title) {
        trackMe.set("action_name", title);
        return this;
    }

    public TrackHelper event(String category, String action) {
        trackMe.set("e_c", category).set("e_a", action);
        return this;
    }

    public TrackHelper name(String name) {
        trackMe.set("e_n", name);
        return this;
    }

    public TrackMe build() {
        return trackMe;
    }
}

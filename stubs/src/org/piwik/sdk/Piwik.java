package org.piwik.sdk;

import android.content.Context;

/**
 * Stand-in for the Piwik SDK, which no registry serves: only the members that BinuTracker calls.
 * Piwik hands out trackers.
 */
public class Piwik {
    public static Piwik instance;

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik();
        }
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}

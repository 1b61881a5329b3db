package org.piwik.sdk.extra;

import org.piwik.sdk.TrackMe;

/**
 * Stand-in for the Piwik SDK: a custom dimension of a hit, numbered from 1.
 */
public class CustomDimension {
    public static void setDimension(TrackMe trackMe, int id, String value) {
        trackMe.set("dimension" + id, value);
    }
}

package org.piwik.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Piwik SDK: one hit, as the query parameters of the Piwik tracking API.
 */
public class TrackMe {
    public final Map<String, String> params = new LinkedHashMap<>();

    public TrackMe set(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
        return this;
    }
}

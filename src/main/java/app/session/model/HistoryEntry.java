package app.session.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nu.bi.binuproxy.Util;

/**
 * One usage segment of a focus session: when it started and was last logged, whether the device
 * was online, whether it was flushed to the store, and the urls visited in it.
 */
public class HistoryEntry {
    public long timestamp;
    public long lastLogTime;
    public boolean online;
    public boolean flushed = false;
    public final boolean analytics;
    public final List<String> items = new ArrayList<>();
    public final List<String> urls = new ArrayList<>();

    public HistoryEntry(long timestamp, long lastLogTime, boolean online, boolean analytics) {
        this.timestamp = timestamp;
        this.lastLogTime = lastLogTime;
        this.online = online;
        this.analytics = analytics;
    }

    @Override
    public String toString() {
        List<String> encodedUrls = new ArrayList<>();
        for (String url : urls) {
            encodedUrls.add(Util.jsonEncode(url));
        }
        return String.format(Locale.US, "[%d, %d, %s, %s, %s, %s]",
                timestamp, lastLogTime, online, flushed, analytics, Util.jsonEncode(encodedUrls));
    }
}

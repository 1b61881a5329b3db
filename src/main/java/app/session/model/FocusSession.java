/*
 * Tracks one focus period as a list of HistoryEntry segments, starting with one segment at the
 * event's start time. reset closes out the period by emptying the segments and the list, starting
 * a new single segment, and saving the navigation counter. toString emits the device id, the app
 * id, the current time, the focus start and the segments as JSON-style fields without outer
 * braces.
 */
package app.session.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;

public class FocusSession {
    public final List<HistoryEntry> segments;
    public long focusStart;
    public final String deviceId;
    public final UsageDatabase usageDb;

    public int navCount;
    public boolean dataTest;

    public FocusSession(Context context, EventPayload event) {
        segments = new ArrayList<>();

        focusStart = event.startTime;
        deviceId = event.store.deviceId;

        // The constructor passes the same timestamp for both time arguments, so the first segment
        // begins and ends at focusStart.
        segments.add(new HistoryEntry(focusStart, focusStart, true, false));

        usageDb = new UsageDatabase(context);
        SharedPreferences sharedPref = context.getSharedPreferences(
                "MainActivity", Context.MODE_PRIVATE);
        // navCount survives restarts through the "MainActivity" preferences, where the start-up
        // dialogs (DialogNode) read it. It is read here and written back on reset.
        navCount = sharedPref.getInt("nav_count", 0);
    }

    public void reset(Context context, long timestamp,  long lastLogTime, boolean online, boolean analytics) {
        for (HistoryEntry s : segments) {
            // Each entry's items are emptied before the list is dropped, so code still holding an
            // old entry also sees it empty.
            s.items.clear();
        }

        segments.clear();

        segments.add(new HistoryEntry(timestamp, lastLogTime, online, analytics));

        SharedPreferences sharedPref = context.getSharedPreferences("MainActivity",
                Context.MODE_PRIVATE);
        // This is the only write of nav_count in this class, so increments made to navCount
        // persist only once reset runs.
        sharedPref.edit().putInt("nav_count", navCount).apply();
    }

    @Override
    public String toString() {
        // "time" is taken at the moment of formatting, not stored, so two calls give different
        // values. dataTest prints as a bare true or false.
        return String.format(Locale.US, "\"did\":%s,\"appId\":%s,\"time\":%d,\"focusStart\":%d,\"a\":%s,\"dataTest\":%s",
                Util.jsonEncode(deviceId),
                Util.jsonEncode(Integer.toString(BinuProxy.getBinuAppId())),
                System.currentTimeMillis(),
                focusStart,
                Util.jsonEncode(segments),
                dataTest);
    }
}

package org.piwik.sdk;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the Piwik SDK: sends each hit at once, as a GET of the tracker's server URL with
 * the hit's parameters and the site id. The dispatch interval is kept but not waited for.
 */
public class Tracker {
    public final OkHttpClient client = new OkHttpClient();
    public final TrackerConfig config;
    public long dispatchInterval;

    public Tracker(TrackerConfig config) {
        this.config = config;
    }

    public Tracker setDispatchInterval(long dispatchInterval) {
        this.dispatchInterval = dispatchInterval;
        return this;
    }

    public void track(TrackMe trackMe) {
        HttpUrl.Builder url = HttpUrl.get(config.apiUrl).newBuilder()
                .addQueryParameter("idsite", Integer.toString(config.siteId))
                .addQueryParameter("rec", "1");
        for (Map.Entry<String, String> p : trackMe.params.entrySet()) {
            url.addQueryParameter(p.getKey(), p.getValue());
        }
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("Piwik: hit not sent " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}

/*
 * Holds process-wide session state in static fields and drives it. init fetches and parses the app
 * config synchronously, builds the shared HTTP client and usage tracker, and only then sets
 * sessionReady. Most entry points do nothing until sessionReady is true. Lifecycle and navigation
 * callbacks update the newest usage segment. After the log interval, or on an app start, they send
 * stored and current usage to the proxy, or save usage locally when the device is offline. Network
 * snapshots map to net and free statuses, and BinuProxy is notified only when a status changes.
 */
package nu.bi.binuproxy.session;

import app.session.model.EventPayload;
import app.session.model.FocusSession;
import app.session.model.HistoryEntry;
import app.session.model.LocationInfo;
import app.session.model.NetworkState;

import android.content.Context;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.BinuTracker;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.TrackAttributes;
import nu.bi.binuproxy.http.BinuHeaders;
import nu.bi.binuproxy.http.Http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class SessionManager {

	public static OkHttpClient httpClient;
	public static AppConfig appConfig;
	public static BinuProxy.NetStatus netStatus;
	public static BinuProxy.FreeStatus freeStatus;
	public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
	public static EventPayload sessionData;
	public static FocusSession usageTracker;
	/**
	 * Set only at the end of a successful init; if config loading throws, it stays false and
	 * guarded calls return early or return null.
	 */
	public static boolean sessionReady = false;

	/**
	 * Produces "{"v":2,...}" with the tracker's string form as the remaining members, so that
	 * string must be bare JSON members for the result to parse.
	 */
	public static String toSessionJson() {
		return  sessionReady ? String.format("{%s,%s}", "\"v\":2", usageTracker ) : null;
	}

	public static void updateConnectivity(NetworkState network) {
		BinuProxy.NetStatus newNetStatus;
		BinuProxy.FreeStatus newFreeStatus;

		// A BLOCKED detailed state counts as connected, so it yields WIFI or ONLINE rather than
		// OFFLINE.
		if (network.networkInfo != null && (network.networkInfo.isConnected()
				|| network.networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED)
		) {
			if (network.networkType.equalsIgnoreCase("wifi")) {
				newNetStatus = BinuProxy.NetStatus.WIFI;
			} else {
				newNetStatus = BinuProxy.NetStatus.ONLINE;
			}
			if (newNetStatus == BinuProxy.NetStatus.WIFI) {
				newFreeStatus = BinuProxy.FreeStatus.WIFI;
			} else if (network.networkOperator == null) {
				newFreeStatus = BinuProxy.FreeStatus.UNKNOWN;
			} else if(appConfig != null && appConfig.getFreeHnis().size() < 1 ) {
				newFreeStatus = BinuProxy.FreeStatus.UNKNOWN;
			} else if (appConfig != null && appConfig.isFreeHni(network.networkOperator)) {
				newFreeStatus = BinuProxy.FreeStatus.FREE;
			} else {
				newFreeStatus = BinuProxy.FreeStatus.PAID;
			}
		} else {
			newNetStatus = BinuProxy.NetStatus.OFFLINE;
			newFreeStatus = BinuProxy.FreeStatus.UNKNOWN;
		}
		if (netStatus != newNetStatus) {
			netStatus = newNetStatus;
			BinuProxy.onNetworkChange(BinuProxy.NETWORK_CONNECTIVITY_CHANGE, netStatus);
		}
		// The override flag is false here, so this detected status always replaces the current
		// one.
		setFreeStatus(newFreeStatus,false);
	}

	/**
	 * Uploads run asynchronously on the shared client. A network failure or non-2xx status stores
	 * the same body for a later retry.
	 */
	public static void sendUsageData(final String usage) {
		if(!sessionReady ) return ;
		if(!Http.isInitialized()) {
			return;
		}
		RequestBody body = RequestBody.create(SessionManager.JSON_MEDIA_TYPE, usage);
		String proxyUrl = Http.getProxyUrl();
		Request request = new Request.Builder().url(proxyUrl + "/usage")
				.headers(Headers.of(BinuHeaders.getHeaders(false))).put(body).build();
		("postUsageData: sending usage - " + request.url()).toString();
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				Log.e("SessionManager", "onFailure: Failed to push usage data, saving for later");
				e.printStackTrace();
				saveUsageForLater(body);
			}
			
			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
				if (!response.isSuccessful()) {
					saveUsageForLater(body);
				}
				response.close();
			}
		});
	}
	
	/**
	 * Expects at least one tracker segment, since it flags the last one as flushed. If writing the
	 * body fails, whatever reached the buffer, possibly nothing, is still saved.
	 */
	public static void saveUsageForLater(RequestBody usage) {
		usageTracker.segments.get(usageTracker.segments.size() - 1).flushed = true;
		Buffer buffer = new Buffer();
		try {
				usage.writeTo(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		usageTracker.usageDb.saveUsage(buffer.readUtf8());
	}

	
	public static AppConfig getAppConfig() {
		return appConfig;
	}
	
	public static String getDeviceId() {
		return sessionReady ? sessionData.store.deviceId : null;
	}

	public static String getHNI() {
		return sessionReady ? sessionData.network.networkOperator : null ;
	}

	public static float getScreenDensity() {
		return  sessionReady ? sessionData.store.screenDensity : 1.f;
	}

	/**
	 * Unlike toSessionJson, this checks only that sessionData exists, so it can return a value
	 * before init completes.
	 */
	public static String getSession() {
		return sessionData != null ? String.format("{%s,%s}", "\"v\":2", sessionData.toFormFields() ) : null;
	}

	public static String getSimHNI() {
		return  sessionReady? sessionData.network.simOperator : null ;
	}

	/**
	 * Must run before the other methods, because they use the tracker, client and config it sets
	 * up. The config request runs synchronously with 30-second connect and read timeouts, so the
	 * caller blocks until it finishes.
	 */
	public static void init(Context context)  {
		sessionData = new EventPayload(context, System.currentTimeMillis() ) ;
		usageTracker = new FocusSession( context, sessionData );
		netStatus = BinuProxy.NetStatus.UNKNOWN;
		httpClient = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.build();
		sessionReady = false;
		ProxySettings pSettings = BinuProxy.getSettings();
		Request request = new Request.Builder()
				.url(pSettings.mExtras.get("binuConfigUrl") + "/config/" + BinuProxy.getBinuAppId())
				.headers(Headers.of(BinuHeaders.getHeaders( true ))).build();
		("getBinuConfig: get config " + request.url()).toString();
		// The response is closed by try-with-resources. A null body or an IOException aborts init
		// with a RuntimeException, leaving sessionReady false.
		try(okhttp3.Response response = httpClient.newCall(request).execute()) {
			if(response.body() == null)  {
				throw new RuntimeException("empty appConfig");
			}
			SessionManager.appConfig = new AppConfig(response.body().string());
			// Runs after appConfig is assigned, so the free-status decision can use the free HNI
			// list.
			updateConnectivity(sessionData.network);
		} catch (IOException e) {
			throw new RuntimeException("failed getting appConfig", e);
		}
		sessionReady = true;
	}

	/**
	 * ON_RESUME starts a focus period and takes fresh network and location snapshots. ON_START
	 * logs like a navigation with no URL. ON_DESTROY deletes the client profile on the proxy.
	 */
	public static void onLifecycleEvent(Context context, BinuProxy.Event event) {
		if(!sessionReady) return ;
		event.name();
		switch (event) {
			case ON_RESUME:
				long t = System.currentTimeMillis();
				usageTracker.focusStart = t;
				sessionData.network =  NetworkState.snapshot(context)  ;
				sessionData.location = LocationInfo.create(context,sessionData.network.countryIso);
				// Once a segment is marked online it stays online; a resume only sets the flag
				// from false to true when the device is not OFFLINE.
				HistoryEntry lastEntry = usageTracker.segments.get(usageTracker.segments.size() - 1);
				if (lastEntry != null) {
					lastEntry.timestamp = t;
					if(!lastEntry.online) {
						lastEntry.online = netStatus != BinuProxy.NetStatus.OFFLINE;
					}
				}
				break;
			case ON_PAUSE:
			case ON_STOP:
				break;
			case ON_START:
				onNavigate(context, null, null);
				break;
			case ON_DESTROY:
				if (!Http.isInitialized() ) {
					return;
				}
				// The body is non-null here because sessionReady was checked on entry. Failures of
				// this DELETE are not retried.
				RequestBody body = RequestBody.create(SessionManager.JSON_MEDIA_TYPE, toSessionJson());
				String proxyUrl = Http.getProxyUrl();
				Request request = new Request.Builder().url(proxyUrl + "/client")
						.headers(Headers.of(BinuHeaders.getHeaders( false ))).delete(body)
						.build();
				("onLifecycleEvent: deleting client profile " + request.url()).toString();
				httpClient.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(okhttp3.Call call, IOException e) {
						String.format("onFailure: Ignored - unable to %s %s", call.request().method(), call.request().url().toString());
						e.printStackTrace();
					}
					
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (!response.isSuccessful()) {
							String.format("Ignored - unable to %s %s", call.request().method(), call.request().url().toString());
						}
						response.close();
					}
				});
				break;
			default:
		}
	}
	/**
	 * Every call counts a navigation and records a VIEW. Logging happens only when the log
	 * interval has passed since the segment timestamp, or when url is null. For example, with a
	 * 60000 ms interval, a timestamp of 1000 and t of 70000, the gap of 69000 triggers a log.
	 */
	public static void onNavigate(Context context, String url, @Nullable String title) {
		if (!sessionReady) return;
		String.format("onNavigate: url=%s (title=%s)", url, title);
		long t = System.currentTimeMillis();
		HistoryEntry lastEntry = usageTracker.segments.get(usageTracker.segments.size() - 1);
		usageTracker.navCount++;
		if (url != null) {
			lastEntry.urls.add(url);
		}
		TrackAttributes trackAttributes = new TrackAttributes();
		trackAttributes.setUrl(url)
				.setTitle(title);
		BinuTracker.track(BinuTracker.TrackType.VIEW, trackAttributes);
		if(sessionData != null &&  ( (t - lastEntry.timestamp) >= BinuProxy.getSettings().getLogInterval() || url == null)) {
			lastEntry.lastLogTime = t;
			NetworkState network = sessionData.network ;
			// when connected, send stored usage records and the current session; otherwise store it
			if (network != null &&  network.isConnected() ) {
					JSONObject unloggedUsage;
					// Each stored record that has a "time" field gets it set to the current time
					// before being re-sent. A record that fails to parse is logged and not sent.
					for (String r : usageTracker.usageDb.readUsage(true)) {
						try {
							unloggedUsage = new JSONObject(r);
							if (unloggedUsage.has("time")) {
								unloggedUsage.remove("time");
								unloggedUsage.put("time", t);
							}
							unloggedUsage.toString();
							sendUsageData(unloggedUsage.toString());
						} catch (JSONException e) {
							Log.e("SessionManager", "onNavigate: " + r, e);
						}
					}
					// Stored records are queued first and the current session last; a failed
					// upload of any of them is saved again through saveUsageForLater.
					sendUsageData(toSessionJson());
				usageTracker.reset(context, t, t, network.isConnected(), false);
			} else {
				// Offline, the segment is flagged as flushed and the session JSON is stored for a
				// later connected navigation to send.
				lastEntry.flushed = true;
				toSessionJson();
				usageTracker.usageDb.saveUsage(toSessionJson());
				usageTracker.reset(context, t, t, sessionData != null && network != null && network.isConnected(), false);
			}
		}
	}

	public static void resetNavCount() {
		usageTracker.navCount = 0;
	}

	/**
	 * With override set, the call is ignored whenever the config lists free HNIs, so the status
	 * derived from those HNIs wins. Without override, or with no such list, the new status is
	 * applied and listeners are notified only if it differs.
	 */
	public static void setFreeStatus(BinuProxy.FreeStatus newFreeState, boolean overrideCurrentStatus) {
		if(overrideCurrentStatus) {
			if(appConfig != null && appConfig.getFreeHnis().size() > 0) {
				return ;
			}
		}
		if(SessionManager.freeStatus != newFreeState) {
			SessionManager.freeStatus = newFreeState;
			BinuProxy.onNetworkChange(BinuProxy.NETWORK_STATUS_CHANGE, freeStatus);
		}
	}


}

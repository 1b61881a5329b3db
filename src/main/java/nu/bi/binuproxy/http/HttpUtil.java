/*
 * Sends GET requests through the shared Retrofit instance with the proxy's default headers,
 * re-issuing the call when the server answers 500 with reason EAGAIN and the 0x10000 flag set. It
 * also pushes the client context to the proxy with a throttled PUT whose result is only logged.
 * Both static entry points do nothing, or return null, until Http reports it is initialized.
 * lastContextSent is the shared state that gates sendBinuContext. getAbsoluteUrl is a separate
 * string helper that resolves a location against a base URL.
 */
package nu.bi.binuproxy.http;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class HttpUtil {

	public interface GetService {
		@GET
		Call<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> q);
	}


	/**
	 * Epoch milliseconds of the last queued context send, not of a confirmed delivery; starting at
	 * 0 makes the first call always send.
	 */
	public static long lastContextSent = 0;
	
	/**
	 * Returns the response for every status except the retried case, error codes included, and
	 * null when Http is uninitialized or execution throws IOException.
	 */
	public static Response<ResponseBody> sGet(String url,  @Nullable  Map<String, String> headers) {
		if(!Http.isInitialized()) {
			return null;
		}
		System.out.println("HttpUtil: url=" + url);
		int retry = 0;
		// Default headers go in first so that caller headers with the same name replace them.
		Map<String,String> h = BinuHeaders.buildHeaders(false, 512) ;
		if(headers != null && !headers.isEmpty() ) h.putAll(headers);
		Uri uri = Uri.parse(url).normalizeScheme();
		HashMap<String,String> q = new HashMap<>();
		// The query moves into a map because the URL is sent with everything from "?" stripped;
		// getQueryParameter gives the first value only, so "?a=1&a=2" is sent as a=1.
		for(String k:  uri.getQueryParameterNames()) {
			q.put(k, uri.getQueryParameter(k));
		}
		GetService getService = Http.retrofit.create(GetService.class);
		Call<ResponseBody> c = getService.get(url.replaceAll("\\?.*", ""), h,q);
		try {
			while(true) {
				System.out.println("HttpUtilretry=" + retry);
				Response<ResponseBody> resp = c.execute();
				int binuFlags = BinuHeaders.parseFlags(resp.headers().get("X-Binu"));
				Http.ReasonCode reasonCode = Http.toReasonCode(resp.message());
				// retry up to 3 times when the server asks for a fresh context
				if(resp.code() == 500 && ++retry < 3 
						&& reasonCode == Http.ReasonCode.EAGAIN 
						&& (binuFlags & 0x10000 ) == 0x10000
						) {
					// retry is only incremented when the code is 500, and three 500s take it to 3,
					// so at most three executions happen. The old context headers are removed from
					// h because h is merged over the fresh headers and would otherwise overwrite
					// them.
					h.remove("X-Binu");
					h.remove("X-Binu-Context");
					// Only the 0x20000 bit of the response flags is carried over, and 0x200 is
					// always set.
					Map<String, String> hdr = BinuHeaders.buildHeaders(true, ((binuFlags & 0x20000) | 0x200));
					hdr.putAll(h);
					for(String k: h.keySet()) {
						hdr.put(k, h.get(k));
					}
					// A fresh Call is built because a Retrofit Call can be executed only once.
					c = getService.get(url.replaceAll("\\?.*", ""), hdr, q);
				} else {
					return resp;
				}
			}
		} catch (IOException e) {
			Log.e("HttpUtil", "sGet: ", e );
			return null;
		}
	}
	
	public static void sendBinuContext() {
		sendBinuContext(false);
	}

	public static void sendBinuContext(boolean force ) {
		long now = System.currentTimeMillis();
		if(!Http.isInitialized()) {
			return;
		}
		// 480000 ms is eight minutes, and force bypasses the wait. The timestamp is set once the
		// request is queued, so a failed send still holds off the next unforced send for eight
		// minutes.
		if(lastContextSent + 480000L < now || force) {
			RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "");
			String proxyUrl = Http.getProxyUrl();
			Request request = new Request.Builder().url(proxyUrl + "/client")
					.headers(Headers.of(BinuHeaders.getHeaders(true))).put(body).build();
			OkHttpClient client = new OkHttpClient.Builder().build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(@NonNull okhttp3.Call call, IOException e) {
					Log.e("HttpUtil", "onFailure: Sending binu context");
					e.printStackTrace();
				}
				@Override
				public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) {
					System.out.println("Sending Context - " + (
							response.isSuccessful() ? "OK" : "FAILED [" + response.code() + " " + response.message() + "]"));
					// Closing the response releases its connection.
					response.close();
				}
			});
			lastContextSent = now;
		}
	}
	
	public String getAbsoluteUrl(String location, String baseUrl) {
		if(location.matches("http[s]*://.*")) {
			return location;
		}
		if(location.isEmpty()) {
			return baseUrl;
		}
		
		if(location.substring(0,1).equals("/")) {
			int idx = baseUrl.indexOf('/', 8);
			baseUrl = (idx<8?baseUrl:baseUrl.substring(0, idx)) + location;
		} else {
			int idx = baseUrl.lastIndexOf('/');
			baseUrl = (idx<8? baseUrl + "/":baseUrl.substring(0, idx + 1)) + location;
		}
		return baseUrl;
	}
}

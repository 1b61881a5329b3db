package nu.bi.binuproxy.http;

import app.proxy.core.net.BaseRequest;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Get http content from a server
 */
public abstract class HttpGet extends BaseRequest {

    public String accept;

    /**
     * Constructor starts an asynchronous GET request for the
     * specified content
     *
     * @param url content url
     * @param contentType the accepted content type
     * @param headerMap map of additional http request headers
     */
    public HttpGet(String url, String contentType, Map<String, String> headerMap) {
        super(url, headerMap, true);
        // Add required Accept header
        this.accept = contentType == null ? "*/*" : contentType;

        // Skip the request if the http client is not set up
        if (!Http.isInitialized()) {
            return;
        }

        // Extract query parameters
        Uri uri = Uri.parse(url).normalizeScheme();
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            params.put(name, value == null ? "" : value);
        }
        // Connect to network and get resource (raw)
        Service service = Http.retrofit.create(Service.class);
        Call<ResponseBody> call = service.get(url.replaceAll("\\?.*", ""),
                this.accept, mHeaders, params);
        call.enqueue(this);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Get flags from the X-Binu response header
        int flags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        String reason = response.message();
        Http.ReasonCode code = Http.toReasonCode(reason);
        String.format("onFailure: code=%s flag=%08X", code, flags);
        if (response.code() == 500) {
            if (code == Http.ReasonCode.EAGAIN) {
                // Try to get fresh content if set in response flags
                if ((flags & 0x10000) == 0x10000) {
                    // Removed before copying, so the stale X-Binu values cannot overwrite the new
                    // ones.
                    mHeaders.remove("X-Binu");
                    mHeaders.remove("X-Binu-Context");
                    Map<String, String> headerMap =
                            BinuHeaders.buildHeaders(true, (flags & 0x20000) | flags);
                    for (String key : mHeaders.keySet()) {
                        headerMap.put(key, mHeaders.get(key));
                    }
                    // Retry with same url but new request headers
                    new HttpGet(mUrl, accept, headerMap) {
                        @Override
                        public void onSuccess(retrofit2.Response<ResponseBody> response, String content) {
                            HttpGet.this.onSuccess(response, content);
                        }
                    };
                    return;
                }
            }
        }
        // Report the failure: it was not retried
        super.onFailure(call, response);
    }

    // retrofit get service api
    public interface Service {
        @GET
        Call<ResponseBody> get(@Url String url, @Header("Accept") String accept,
                               @HeaderMap Map<String, String> headers,
                               @QueryMap Map<String, String> params);
    }
}

/*
 * Sends an asynchronous PUT with a body through the shared Retrofit client. A 500 reply whose
 * reason is EAGAIN and whose X-Binu flags contain 0x10000 causes the same url and body to be sent
 * again with newly built X-Binu headers. Other failures are passed to BaseRequest.
 */
package nu.bi.binuproxy.http;

import app.proxy.core.net.BaseRequest;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * Put http content to server
 */
public abstract class HttpPut extends BaseRequest {

    public String accept;
    public RequestBody body;

    public HttpPut(String url, String contentType, Map<String, String> headerMap, RequestBody body) {

        super(url, headerMap, false);

        // Add required Accept header
        this.accept = contentType == null ? "*/*" : contentType;
        this.body = body;
        // Enqueuing happens in the constructor, so Http.retrofit must already be set by Http.init.
        Service service = Http.retrofit.create(Service.class);
        Call<ResponseBody> call = service.put(url, contentType, mHeaders, body);
        call.enqueue(this);

    }


    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Get flags from the X-Binu response header
        int flags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        String reason = response.message();
        Http.ReasonCode code = Http.toReasonCode(reason);
        String.format("onFailure: code=%d reason=%s flag=0x%08X",
                response.code(), code, flags);
        if (response.code() == 500) {
            if (code == Http.ReasonCode.EAGAIN) {
                // Try to get fresh content if set in response flags
                if ((flags & 0x10000) == 0x10000) {
                    // The old X-Binu headers are removed so that the merged caller headers do not
                    // override the new ones. Example: flags 0x10000 with a session present become
                    // at least 0x10006.
                    mHeaders.remove("X-Binu");
                    mHeaders.remove("X-Binu-Context");
                    Map<String, String> headerMap =
                            BinuHeaders.buildHeaders(true, (flags & 0x20000) | flags);
                    headerMap.putAll(mHeaders);
                    // Retry with same url but new request headers
                    new HttpPut(mUrl, accept, headerMap, body) {
                        @Override
                        public void onSuccess(retrofit2.Response<ResponseBody> response, String content) {
                            // Success is forwarded to the original request; failures of the retry
                            // stay with the retry, which may itself retry.
                            HttpPut.this.onSuccess(response, content);
                        }
                    };
                    return;
                }
            }
        }
        // Report the failure: it was not retried
        super.onFailure(call, response);
    }

    public interface Service {
        @PUT()
        Call<ResponseBody> put(@Url String url, @Header("Accept") String accept,
                                @HeaderMap Map<String, String> headers,
                                @Body RequestBody body);
    }

}

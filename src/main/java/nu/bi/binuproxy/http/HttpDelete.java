/*
 * Sends an asynchronous DELETE with a request body through the shared Retrofit client. A 500 whose
 * reason is EAGAIN and whose X-Binu flags carry 0x10000 triggers a fresh request with newly built
 * X-Binu headers; every other failure is reported through BaseRequest.
 */
package nu.bi.binuproxy.http;

import app.proxy.core.net.BaseRequest;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;

public abstract class HttpDelete extends BaseRequest {

    public RequestBody body;

    public HttpDelete(String url, Map<String, String> headerMap, RequestBody body) {
        super(url, headerMap, false);
        this.body = body;
        // The call is enqueued from the constructor, so Http.init must already have set
        // Http.retrofit.
        Http.retrofit.create(Service.class).delete(url, mHeaders, body).enqueue(this);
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
                    // The old X-Binu headers are dropped so that putAll cannot overwrite the fresh
                    // ones. Example: response flags 0x10000 with a session present give at least
                    // 0x10006.
                    mHeaders.remove("X-Binu");
                    mHeaders.remove("X-Binu-Context");
                    Map<String, String> headers =
                            BinuHeaders.buildHeaders(true, (flags & 0x20000) | flags);
                    headers.putAll(mHeaders);
                    // Retry with same url but new request headers
                    new HttpDelete(mUrl, headers, body) {
                        @Override
                        public void onSuccess(retrofit2.Response<ResponseBody> response, String content) {
                            // Only success is forwarded to the original request; the retry handles
                            // its own failures and may retry again.
                            HttpDelete.this.onSuccess(response, content);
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
        @HTTP(method="DELETE", path="{path}", hasBody = true)
        Call<ResponseBody> delete(@Path(value = "path", encoded = true) String path,
                                  @HeaderMap Map<String, String> headers, @Body RequestBody body);
    }

}

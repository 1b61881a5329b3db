package app.proxy.core.net;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nu.bi.binuproxy.http.BinuHeaders;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the Retrofit requests: holds the url and the request headers (the X-Binu headers plus
 * the caller's own, which win), and sorts each answer into onSuccess with the body text, onFailure
 * for a non-2xx reply, or onNetworkingProblem when no reply came.
 */
public abstract class BaseRequest implements Callback<ResponseBody> {
    public final String mUrl;
    public final Map<String, String> mHeaders;

    public BaseRequest(String url, Map<String, String> headers, boolean addContext) {
        mUrl = url;
        mHeaders = new HashMap<>(BinuHeaders.buildHeaders(addContext, 0x200));
        if (headers != null) {
            mHeaders.putAll(headers);
        }
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
            onFailure(call, response);
            return;
        }
        String content;
        try (ResponseBody body = response.body()) {
            content = body == null ? "" : body.string();
        } catch (IOException e) {
            onNetworkingProblem(call, e);
            return;
        }
        onSuccess(response, content);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        onNetworkingProblem(call, t);
    }

    public void onSuccess(Response<ResponseBody> response, String content) {
    }

    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        Log.e("BaseRequest", "onFailure: " + response.code() + " " + response.message() + " " + mUrl);
    }

    public void onNetworkingProblem(Call<ResponseBody> call, Throwable t) {
        Log.e("BaseRequest", "onNetworkingProblem: " + mUrl, t);
    }
}

/*
 * An HttpPut that sends the given headers and body to url, passing null as the base class's second
 * argument. onSuccess defers entirely to the base class.
 */
package nu.bi.coreapp;

import java.util.Map;

import nu.bi.binuproxy.http.HttpPut;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

public class PutRequest extends HttpPut {
    public PutRequest(Util.AppListUploadTask uploadTask, String url,
                      String type, Map headers, RequestBody body) {
        super(url, null, headers, body);
    }

    @Override
    public void onSuccess(Response<ResponseBody> response, String content) {
        super.onSuccess(response, content);
    }
}

/*
 * Runs an XML GET request that turns server failures into error pages. Non-retryable 500 responses
 * and networking problems are rendered through one of two format templates and handed to onSuccess
 * as if they were content. EAGAIN and other status codes fall through to HttpGet's retry-or-report
 * handling.
 */
package nu.bi.binuproxy.http;

import java.util.Map;

import nu.bi.binuproxy.BinuProxy;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public abstract class HttpBinuGet extends HttpGet {

    public static final MediaType xmlMediaType = MediaType.parse("application/xml");
    public final String networkErrorTemplate;
    public final String restrictedErrorTemplate;

    public HttpBinuGet(String url) {
        super(url, xmlMediaType.toString(), null);
        // The templates are copied from the pages Http.init loads, so they are null if init has
        // not run.
        networkErrorTemplate = Http.netErrorPage;
        restrictedErrorTemplate = Http.restrictedErrorPage;
    }

    public HttpBinuGet(String url, Map<String, String> headerMap) {
        super(url, xmlMediaType.toString(), headerMap);
        networkErrorTemplate = Http.netErrorPage;
        restrictedErrorTemplate = Http.restrictedErrorPage;
    }

    public HttpBinuGet(String url, Map<String, String> headerMap,
                String networkErrorTemplate, String restrictedErrorTemplate) {
        super(url, xmlMediaType.toString(), headerMap);
        this.networkErrorTemplate = networkErrorTemplate;
        this.restrictedErrorTemplate = restrictedErrorTemplate;
    }

    @Override
    public void onSuccess(Response<ResponseBody> response, String content) {
        super.onSuccess(response, content);
        // Get flags from the X-Binu response header
        if (response != null) {
            int flags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Show an error page for server errors (500) unless the reason is retryable (EAGAIN)
        BinuProxy.getSettings();
        String content;
        Http.ReasonCode code =
                Http.toReasonCode(response.message());
        // Example: a 500 with message "eperm" maps to EPERM, since toReasonCode uppercases it, and
        // gets the restricted page. "Internal Server Error" is no enum name, so it becomes UNKNOWN
        // and the raw message appears in the network page.
        if (response.code() == 500 &&
                (code != Http.ReasonCode.EAGAIN)
                ) {
            String msg = "onFailure: server error " + code;
            switch (code) {
                case ENOSPC:
                case EPERM:
                    content =
                            String.format(restrictedErrorTemplate, response.message());
                    break;
                default:
                    String responseMessage;
                    if (code == Http.ReasonCode.UNKNOWN) {
                        responseMessage = response.message();
                    } else {
                        responseMessage = code.toString();
                    }
                    content =
                            String.format(networkErrorTemplate, responseMessage);
                    break;
            }
            // The error page is delivered together with the failing response, so subclasses
            // receive it through the normal success path.
            onSuccess(response, content);
        } else {
            super.onFailure(call, response);
        }
    }

    @Override
    public void onNetworkingProblem(Call<ResponseBody> call, Throwable t) {
        String.format("onNetworkingProblem: show error page - %s", call.request().url());
        String content = String.format(networkErrorTemplate, "Network Error");
        // This null response is why onSuccess checks for null before reading headers.
        onSuccess(null, content);
    }

}

/*
 * Fetches the welcome document for a WelcomeFragment and hands the result back to it. On success
 * the XML is parsed into a DocNode. If parsing fails or the root is not a DOC tag, an error
 * DocNode is built from the content_error string instead. The fragment's node and title are then
 * set; if it still has an activity, the menu is refreshed, the title optionally applied and the
 * views added. Network failures show a toast, then open the server configuration menu when the dev
 * menu is enabled, or else close the activity.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.StringReader;

import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeBuilder;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public class WelcomeGetRequest extends HttpBinuGet {

    public final boolean showViews;
    public final WelcomeFragment fragment;

    public WelcomeGetRequest(WelcomeFragment fragment, String url, boolean showViews) {
        super(url);
        this.fragment = fragment;
        this.showViews = showViews;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A fragment that the user has left has no activity to tell
        if (fragment.getActivity() == null)
            return;
        Toast.makeText(
                fragment.getActivity().getApplicationContext(),
                "Network Error", Toast.LENGTH_SHORT).show();
        if (Constants.mConfig.mUseDevMenu)
            MenuActionUtil.mi_serverConfigs(fragment.getActivity());  // open the server configuration menu
        else
            fragment.getActivity().finish();
    }

    @Override
    public void onNetworkingProblem(Call<ResponseBody> call, Throwable throwable) {
        // Same handling as onFailure, for failures reported as a Throwable rather than a response.
        if (fragment.getActivity() == null)
            return;
        Toast.makeText(
                fragment.getActivity().getApplicationContext(),
                "Network Error", Toast.LENGTH_SHORT).show();
        if (Constants.mConfig.mUseDevMenu)
            MenuActionUtil.mi_serverConfigs(fragment.getActivity());  // open the server configuration menu
        else
            fragment.getActivity().finish();
    }

    @Override
    public void onSuccess(Response<ResponseBody> response, String data) {
        Context context = fragment.getContext();
        DocNode rootNode = null;
        TagNode doc = null;
        TreeBuilder builder = new TreeBuilder();

        try {
            doc = (TagNode) builder.parseXML(new StringReader(data));
        } catch (IOException e) {
            Log.e("WelcomeFragment", "onSuccessMarkdown: " + mUrl, e);
        } catch (XmlPullParserException e) {
            Util.printXMLPullError(e, mUrl);
        }
        // Parse errors are logged and leave doc null, so every outcome still yields a DocNode,
        // possibly the error one, tied to the request URL.
        if (doc != null && doc.mLabel == TagNode.Label.DOC) {
            rootNode = new DocNode(doc, mUrl);
        } else {
            rootNode = new DocNode(fragment.getString(R.string.content_error), mUrl);
        }

        // node and title are stored before the activity check, so they are set even when the
        // fragment has no activity; only the UI updates are skipped then.
        fragment.node = rootNode;
        fragment.title = rootNode.getTitle();
        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
            if (fragment.overrideTitle && fragment.title != null)
                activity.setTitle(fragment.title);
            fragment.addViews(context, rootNode, showViews);
        }
    }
}

/*
 * Loads the app definition page and turns the response into the running app screen. The GET for
 * the given URL and headers goes through the HttpBinuGet superclass, and one of three callbacks
 * handles the result. An HTTP error shows an alert whose button finishes the activity. A
 * networking failure shows a toast and finishes. A success parses the XML into an AppNode through
 * BinuActivity.setupApp, then either finishes the dialogs, drawer, title and menu at once or
 * leaves those steps to StyleLoadedCallback. The activity, context and bundle are public fields so
 * FinishOnClickListener and StyleLoadedCallback can reach them.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.layoutnodes.DialogNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;
import nu.bi.coreapp.layoutnodes.StylesheetNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeBuilder;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public class AppLoader extends HttpBinuGet {
    public final BinuActivity activity;
    public final Context context;
    /**
     * Saved instance state passed through to initDrawer, which treats null as no saved drawer
     * selection.
     */
    public final Bundle bundle;

    public AppLoader(final BinuActivity activity, final String url, final Map headers, final Context context, final Bundle bundle) {
        super(url, headers);
        this.activity = activity;
        this.context = context;
        this.bundle = bundle;
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        BinuActivity.hideSplash(activity);
        final String urlStr = call.request().url().toString();
        // The error template comes from the app config, which is given the bundled error_msg text,
        // and its four placeholders are filled from the failed call; for example, a 404 response
        // puts 404 in [errcode] and the response's message in [errdesc].
        final String content = SessionManager.getAppConfig().getErrorText(Util.readRawFile(context, R.raw.error_msg))
                .replace("[url]", urlStr)
                .replace("[domain]", nu.bi.binuproxy.Util.getDomain(urlStr))
                .replace("[errdesc]", response.message())
                .replace("[errcode]", Integer.toString(response.code()));
        final Drawable icon = ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert);

        Util.showAlertDialog(
                context,
                activity.getString(R.string.server_error),
                content,
                icon,
                new FinishOnClickListener(this)
        );
    }

    @Override
    public void onNetworkingProblem(final Call<ResponseBody> call, final Throwable throwable) {
        BinuActivity.hideSplash(activity);
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
        activity.finish();
    }

    @Override
    public void onSuccess(Response<ResponseBody> response, final String payload) {
        final TreeBuilder treeBuilder = new TreeBuilder();
        TagNode root;

        try {
            // An empty body is raised as an IOException, so it takes the toast-and-finish path
            // without reaching the parser.
            if (payload.isEmpty()) {
                throw new IOException("No Content");
            }

            // The root must be a TagNode labelled APP. A null root, another label, or a root that
            // is not a TagNode (the cast fails) all raise ClassCastException and take the
            // invalid-page path below.
            root = (TagNode) treeBuilder.parseXML(new StringReader(payload));
            if (root == null || root.mLabel != TagNode.Label.APP)throw new ClassCastException(root == null ?
                    null : root.toString());
            // setupApp creates activity.appNode, which every following line reads, so it has to
            // run before them.
            BinuActivity.setupApp(activity, root, mUrl);
            BinuActivity.hideSplash(activity);
            StylesheetNode stylesheetNode = activity.appNode.getStylesheet();
            final ArrayList<DialogNode> dialogNodes = activity.appNode.getDialogNodes();
            final ShareIntentNode shareIntent = activity.appNode.getShareIntent();

            // Styling is skipped when the stylesheet node is present but empty, or when there is
            // no style URL, and the remaining steps run now; otherwise getStyle receives a
            // StyleLoadedCallback that runs the same dialog, drawer, title and menu steps.
            if ((stylesheetNode != null && stylesheetNode.getText().isEmpty()) || (activity.appNode.getStyleUrl() == null)) {
                if (dialogNodes != null) {
                    for (final DialogNode dialogNode : dialogNodes) {
                        dialogNode.execute(context, shareIntent);
                    }
                }
                activity.initDrawer(bundle);
                final String title = activity.appNode.getTitle();
                activity.setTitle(title == null ? "" : title);
                // Rebuilds the options menu now that appNode is set, since onCreateOptionsMenu
                // adds the app's items only when appNode is non-null.
                activity.invalidateOptionsMenu();
            } else {
                activity.appNode.getStyle(new StyleLoadedCallback(this, dialogNodes, shareIntent));
            }
            // Returning here skips the finish() at the end, which only the exception paths reach.
            return;
        } catch (final IOException ioe) {
            Log.e("BinuActivity", "onSuccess: IOException " + mUrl, ioe);
            Toast.makeText(activity.getApplicationContext(), "Invalid App page " + ioe, Toast.LENGTH_LONG).show();
        } catch (XmlPullParserException | ClassCastException ppse) {
            if (ppse instanceof XmlPullParserException){
                Util.printXMLPullError((XmlPullParserException) ppse, mUrl);
            } else {
                Log.e("BinuActivity", "onSuccess: " + payload.substring(0, Math.min(100, payload.length() - 1)), ppse);
            }
            BinuActivity.hideSplash(activity);
            Toast.makeText(activity.getApplicationContext(), "Invalid App page", Toast.LENGTH_SHORT).show();
            // With the dev menu enabled, the server configuration screen opens and the activity is
            // kept alive instead of finishing.
            if (BinuActivity.appAttributes.includeDevMenu) {
                MenuActionUtil.mi_serverConfigs(context);
                return;
            }
        }

        activity.finish();
    }
}

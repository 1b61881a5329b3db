/*
 * Turns a parsed app tag into the app's configuration. Attributes give the title, logo and feature
 * flags, and URL attributes are resolved against a base URL derived from the page URL. Direct
 * child tags become nodes. Menu, drawer, doc, style, share and markdown keep only their first
 * occurrence, while dialogs are all kept in order. Analysis nodes are keyed by platform and bottom
 * navigations by id. The data test URL and pending flag are static, so all instances share and
 * overwrite them. getStyle later fetches styleUrl, hands its CSS to Stylesheet and calls the
 * listener on each way the request ends.
 */
package nu.bi.coreapp.layoutnodes;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import nu.bi.binuproxy.http.HttpGet;
import nu.bi.coreapp.Util;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeBuilder;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public class AppNode extends TagNode {
    public boolean showFree = false;
    public String title;
    public String logo;
    public DocNode doc;
    public DrawerNode drawer;
    public MenuNode menu;
    public String showFreeUrl;
    /**
     * Static, so it holds the value from whichever AppNode last parsed a datatest attribute.
     */
    public static String dataTestUrl;
    public static boolean dataTestPending = false;
    public StylesheetNode stylesheet;
    public ShareIntentNode shareIntent;
    public ArrayList<DialogNode> dialogNodes;
    public boolean sendAppsEnabled = false;
    public Map<String, BottomNavNode> bottomNavs = new HashMap<>();
    /**
     * Holds one node per platform; a later analysis tag for the same platform replaces the earlier
     * one.
     */
    public Map<AnalysisNode.AnalyticPlatform, AnalysisNode> analysisNodes = new HashMap<>();
    public MarkdownNode markdown;
    public String styleUrl;

    @SuppressWarnings("unused")
    public AppNode(final TagNode src, String url) {
        super(src.getName());
        // Child nodes resolve relative URLs against this base, except DocNode, which gets the full
        // page URL.
        final String baseUrl = Util.getBaseUrl(url);     // Set up Style URL baseUrl...
        final AttributeList attrList = src.getAttrList();
        if (attrList != null) {
            final Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                final Attribute attrib = (Attribute) iterator.next();
                // Lower-casing makes spellings such as showFree_URL or StyleUrl match the cases
                // below; any other attribute is ignored.
                final String name = attrib.getName().toLowerCase(Locale.ROOT);
                String value;
                switch (name) {
                    case "title":
                        title = attrib.getValue();
                        break;
                    case "showfree":
                        // Only the text true, in any case, enables it; a missing attribute leaves
                        // it false.
                        showFree = attrib.getValue().equalsIgnoreCase("true");
                        break;
                    case "logo":
                        logo = attrib.getValue();
                        break;
                    case "showfree_url":
                        value = attrib.getValue();
                        // A value that the inherited httpRegex rejects is treated as relative and
                        // prefixed with baseUrl.
                        showFreeUrl = httpRegex.matcher(value).matches() ? value : baseUrl + value;
                        break;
                    case "styleurl":
                        value = attrib.getValue();
                        styleUrl = httpRegex.matcher(value).matches() ? value : baseUrl + value;
                        break;
                    case "datatest":
                        value = attrib.getValue();
                        dataTestUrl = httpRegex.matcher(value).matches() ? value : baseUrl + value;
                        break;
                    case "sendapps":
                        sendAppsEnabled = attrib.getValue().equalsIgnoreCase("true");
                        break;
                }
            }
        }
        // Only direct children are read; text and other non-tag nodes are skipped.
        for (TreeNode node = src.getChild(); node != null; node = node.getSibling()) {
            if (node.getType() == TreeNodeType.TAG) {
                final TagNode tagNode = (TagNode) node;
                switch (tagNode.mLabel) {
                    case MENU:
                        // A later MENU tag is ignored; the same first-one-wins rule holds for
                        // drawer, doc, style, share and markdown.
                        if (menu == null) menu = new MenuNode(tagNode, baseUrl);
                        break;
                    case DRAWER:
                        if (drawer == null) drawer = new DrawerNode(tagNode, baseUrl);
                        break;
                    case DOC:
                        if (doc == null) doc = new DocNode(tagNode, url);
                        break;
                    case STYLE:  // AppStyle
                        if (stylesheet == null) stylesheet = new StylesheetNode(tagNode, baseUrl);
                        break;
                    case SHARE: // AppSendIntent
                        if (shareIntent == null) shareIntent = new ShareIntentNode(tagNode);
                        break;
                    case DIALOG:      // AppDialog
                        // The list is created on the first DIALOG tag, so getDialogNodes returns
                        // null when there is no dialog.
                        if (dialogNodes == null) dialogNodes = new ArrayList<>();
                        dialogNodes.add(new DialogNode(tagNode));
                        break;
                    case ANALYSIS:
                        AnalysisNode analysisNode = new AnalysisNode(tagNode, baseUrl);
                        // Keyed by platform: two tags without a valid platform both land on NONE,
                        // and the second replaces the first.
                        analysisNodes.put(analysisNode.getPlatform(), analysisNode);
                        break;
                    case BOTTOM_NAV:
                        // AppNode contains a Map of bottom navigation definitions used by DrawerItems
                        final BottomNavNode bottomNavNode = new BottomNavNode(tagNode, baseUrl);
                        // Unlike analysis nodes, the first bottom navigation with a given id is
                        // kept and later ones are dropped.
                        if (!bottomNavs.containsKey(bottomNavNode.getId())) {  // Only allow first-one-wins.
                            bottomNavs.put(bottomNavNode.getId(), bottomNavNode);
                        }
                        break;
                    case MD:   // AppMarkdown
                        if (markdown == null) markdown = new MarkdownNode(tagNode, baseUrl);
                        break;
                }
            }
        }
    }

    public static void executeDataTest(final Map<String, String> responseHeaders) {
        if (dataTestPending) {
            dataTestPending = false;
        }
    }

    public static String getDataTestUrl() {
        return dataTestUrl;
    }

    public Map<AnalysisNode.AnalyticPlatform, AnalysisNode>getAnalysisNodes() {
        return analysisNodes;
    }

    public BottomNavNode getBottomNav(String id) {
        // Returns null for an id that no BOTTOM_NAV tag defined.
        return bottomNavs.get(id);
    }

    public int getBottomNavCount() {
        return bottomNavs.size();
    }

    public Map<String, BottomNavNode> getBottomNavs() {
        return bottomNavs;
    }

    public ArrayList<DialogNode> getDialogNodes() {
        return dialogNodes;
    }

    public DocNode getDoc() {
        return doc;
    }

    public DrawerNode getDrawer() {
        return drawer;
    }

    public String getLogo() {
        return logo;
    }

    public MarkdownNode getMarkdown() {
        return markdown;
    }

    public MenuNode getMenu() {
        return menu;
    }

    public ShareIntentNode getShareIntent() {
        return shareIntent;
    }

    public String getShowFreeUrl() {
        return showFreeUrl;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public StylesheetNode getStylesheet() {
        return stylesheet;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A drawer tag with no items counts as no drawer.
     */
    public boolean hasDrawer() {
        return drawer != null && !drawer.isEmpty();
    }

    public boolean hasMenu() {
        return menu != null && !menu.isEmpty();
    }

    /**
     * Replaces the drawer that was parsed from the tag.
     */
    public void setDrawer(final DrawerNode drawer) {
        this.drawer = drawer;
    }

    public boolean sendApps() {
        return sendAppsEnabled;
    }

    public boolean showFreeStatus() {
        return showFree;
    }

    public void getStyle(final Callback listener) {
        final HashMap<String, String> headers = new HashMap<>();
        // These headers ask servers and caches for a fresh copy, so a changed stylesheet is not
        // served from cache.
        headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
        headers.put("Accept", "*/*");

        // A plain GET: HttpBinuGet would turn a failure into an error page through onSuccess as well
        new HttpGet(styleUrl, null, headers) {

            @Override
            public void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
                // All three outcome callbacks call the listener, so a caller waiting on it also
                // continues after a failure.
                super.onFailure(call, response);
                if (listener != null) listener.function();  // Ensure that the listener is called
            }

            @Override
            public void onNetworkingProblem(Call<ResponseBody> call, Throwable t) {
                super.onNetworkingProblem(call, t);
                if (listener != null) listener.function();  // Ensure that the listener is called
            }

            @Override
            public void onSuccess(final Response<ResponseBody> response, final String cssString) {
                if (cssString != null && !cssString.isEmpty()) {
                    final TreeBuilder treeBuilder = new TreeBuilder();
                    try {
                        // The body is first tried as XML; a STYLE wrapper with a child is
                        // unpacked, and any other XML root is parsed but not applied.
                        final TagNode style = (TagNode) treeBuilder.parseXML(new StringReader(cssString));
                        // An XML response is applied only when its root is a STYLE tag with a
                        // child; the text of its first child is parsed.
                        if (style != null && style.mLabel == TagNode.Label.STYLE && style.getChild() != null) {
                            // The string form of the child is taken as the CSS text.
                            Stylesheet.parseStyleSheet(style.getChild().toString());
                        }
                    }
                    catch (IOException e) {
                        Log.e("AppNode", "onSuccessMarkdown: IOException " + mUrl, e);
                    } catch (XmlPullParserException xpe) {
                        Stylesheet.parseStyleSheet(cssString);  // Not XML, just vanilla stylesheet at this point.
                    }
                }
                // Also reached with an empty or null body, and always after any parsing has
                // finished.
                if (listener != null) listener.function();
            }
        };
    }

    /**
     * A no-argument notice that the style request has finished, whatever its outcome.
     */
    public interface Callback {
        void function();
    }
}

/*
 * Loads a page for this fragment's URL, parses the XML reply into a TagNode tree, wraps it in a
 * DocNode and builds one view per element (images, cards, tabs, markdown, lists, buttons, web
 * views) inside the fragment layout. onCreate reads the arguments, onCreateView inflates the
 * layout and finds the activity's app bar, swipe refresh and bottom navigation, and
 * onActivityCreated either fetches the page or redraws a document already held. The fragment also
 * serves the web view's chrome client: file choosers, geolocation, camera and microphone prompts,
 * and downloads. A request that needs runtime permissions is parked in a field and resumed by
 * request code in onRequestPermissionsResult. Chooser results return through onActivityResult
 * under code 1001.
 */
package nu.bi.coreapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import nu.bi.binuproxy.BinuTracker;
import nu.bi.binuproxy.TrackAttributes;
import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.layoutnodes.AdNode;
import nu.bi.coreapp.layoutnodes.AnalysisNode;
import nu.bi.coreapp.layoutnodes.BookmarkNode;
import nu.bi.coreapp.layoutnodes.ButtonNode;
import nu.bi.coreapp.layoutnodes.CardNode;
import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.ImageNode;
import nu.bi.coreapp.layoutnodes.ListNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;
import nu.bi.coreapp.layoutnodes.TabNode;
import nu.bi.coreapp.layoutnodes.WebviewNode;
import nu.bi.coreapp.styles.ListStyle;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeBuilder;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Response;

public class ContentFragment extends Fragment implements BinuWebChromeClient.OnWebkitListener {

    /**
     * Bundle keys read back in onCreate and createTabView.
     */
    public static final  String  ARG_CLICK_URL = "clickUrl";
    public static final  String  ARG_OVERRIDE_TITLE = "overrideTitle";
    public static final String ARG_SHOW_DEFAULT = "showDefault";
    public static final String ARG_POSITION = "position";
    /**
     * Query parameter naming a SharedPreferences store; openLink joins that store's keys into a
     * list_val parameter.
     */
    public static final String URL_PARAM_LIST_ID = "list_id";
    public static final String URL_PARAM_LIST_VAL = "list_val";

    /**
     * Page address taken from the arguments. It is also matched, ignoring case, against tab item
     * URLs in onPageSelected, and stored as the document's refUrl.
     */
    public String url;
    public String title;
    public SwipeRefreshLayout swipeRefresh;
    public BottomNavigationView bottomNav;
    /**
     * When true, a non-empty document title replaces the activity title.
     */
    public boolean overrideTitle = false;
    /**
     * Lets createTabView fall back to the tab node's default page when no position was passed.
     */
    public boolean showDefault = false;
    /**
     * Selected tab page; -1 means none chosen yet.
     */
    public int currentPosition = -1;
    public AppBarLayout appBar;
    /**
     * Read from a boolean resource in onCreate.
     */
    public boolean disableEmt = true;

    /**
     * Root of this fragment's layout. Snackbars and dialogs are anchored on it, so it must be set
     * before they run; onDestroy clears it.
     */
    public View contentView;
    /**
     * Current document; null makes onActivityCreated fetch the page again instead of redrawing.
     */
    public TagNode doc;

    /**
     * File-chooser callback from the web view, answered once in onActivityResult and then cleared.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Where a camera capture writes its picture; used as the result when the capture returns OK
     * with no data.
     */
    public Uri photoUri;

    /**
     * Download parked while storage permission is asked, replayed under request code 2004.
     */
    public DownloadArgs downloadArgs;
    /**
     * Chooser intent parked while permissions are asked under codes 2002, 2003 or 2005.
     */
    public Intent pendingIntent;
    /**
     * Geolocation origin and callback parked under request code 2001.
     */
    public String geolocationOrigin;
    public GeolocationPermissions.Callback geolocationCallback;

    /**
     * Permission groups handed to ungrantedPermissions: camera goes with image capture (code
     * 2002), the audio pair with sound recording (code 2003).
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    public static final String[] IMAGE_CAPTURE_PERMISSIONS = {
            Manifest.permission.CAMERA
    };
    public static final String[] RECORD_SOUND_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] READ_STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Holds startDownloadManager's arguments unchanged so the same call can be replayed after a
     * permission grant.
     */
    public static class DownloadArgs {
        public final Uri uri;
        public final String mimeType;
        public final String cookies;
        public final String userAgent;
        public final String fileName;

        public DownloadArgs(Uri uri, String mimeType, String cookies, String userAgent, String fileName) {

            this.uri = uri;
            this.mimeType = mimeType;
            this.cookies = cookies;
            this.userAgent = userAgent;
            this.fileName = fileName;
        }
    }

    /**
     * Sets only the click URL and overrideTitle=false; showDefault and position are absent, so
     * onCreate and createTabView fall back to false and -1.
     */
    public static ContentFragment newInstance(@NonNull String clickUrl) {

        Bundle args = new Bundle();
        args.putString(ARG_CLICK_URL, clickUrl);
        args.putBoolean(ARG_OVERRIDE_TITLE, false);

        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    /**
     * Arguments are read here, before any view exists. setHasOptionsMenu makes the host call
     * onCreateOptionsMenu, which adds the share and bookmark items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            url = args.getString(ARG_CLICK_URL);
            showDefault = args.getBoolean(ARG_SHOW_DEFAULT, false);
            overrideTitle = args.getBoolean(ARG_OVERRIDE_TITLE, false);
            String.format("onCreate: showDef=%s, OverrideTitle=%s", showDefault, overrideTitle);
        }

        setHasOptionsMenu(true);
        disableEmt = getResources().getBoolean(R.bool.disableEMT);
    }

    /**
     * Returns the permissions that are not yet granted, in input order; an empty list means all
     * are granted. Needs an attached context.
     */
    public final ArrayList<String> ungrantedPermissions(String[] permissions) {

        ArrayList<String> list = new ArrayList<>();

        for (String perm : permissions) {
            int res = ContextCompat.checkSelfPermission(getContext(), perm);
            if (res != PackageManager.PERMISSION_GRANTED) {
                list.add(perm);
            }
        }

        return list;
    }

    /**
     * Sends the web view's cookies and user agent as headers so the server sees the same session,
     * and saves under the file name in the public Downloads folder with a notification that stays
     * after completion.
     */
    public final void startDownloadManager(Uri uri, String mimeType, String cookies, String userAgent, String fileName) {

        String.format("startDownloadManager: uri=[%s] mime=[%s] cookies=[%s] ua=[%s] name=[%s]",
                uri, mimeType, cookies, userAgent, fileName);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setMimeType(mimeType)
                .addRequestHeader("Cookie", cookies)
                .addRequestHeader("User-Agent", userAgent)
                .setDescription("Download starting")
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        // Media scanning is requested only below Android 10, where the call is still in effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.allowScanningByMediaScanner();
        }

        Snackbar.make(contentView, "Download starting...", Snackbar.LENGTH_SHORT).show();
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * The app bar, swipe refresh and bottom navigation belong to the activity window, so the host
     * layout must contain them. The bottom bar is slid back into view in case a previous page hid
     * it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        view.toString();
        View decorView = getActivity().getWindow().getDecorView();
        appBar = decorView.findViewById(R.id.appBar);
        swipeRefresh = decorView.findViewById(R.id.swiperefresh_widget);
        bottomNav = decorView.findViewById(R.id.bottom_nav);
        bottomNav.animate().translationY(0);
        contentView = view;

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // The toolbar scrolls away with content, returns on any upward scroll and snaps fully open
        // or shut. addViews sets the flags to 0 when the page holds a web view.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        toolbar.requestLayout();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && appBar != null) {
            appBar.setEnabled(true);
            appBar.setActivated(true);
            appBar.setExpanded(true);
        }
        // Reset for each new view; createWebView sets it again when its web view uses native proxy
        // mode.
        proxyEnabled = false;
        return view;
    }

    /**
     * Adds share and bookmark items only when a document with a DOC label is loaded. showDocument
     * calls invalidateOptionsMenu, so this runs again once a page arrives.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        if (doc != null && doc.mLabel == TagNode.Label.DOC) {
            DocNode docNode = (DocNode) doc;
            ShareIntentNode shareIntent = docNode.getShareIntent();
            Context context = getContext();
            MenuActionUtil.mi_share(context, menu, shareIntent);
            MenuActionUtil.mi_bookmark_create(context, menu, docNode.getBookmark());
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * When no activity can handle the web view's intent, the chooser's own default intent is
     * launched with no permission checks. Otherwise the needed permissions are checked first, and
     * missing ones park the intent until onRequestPermissionsResult.
     */
    @Override
    @SuppressLint("QueryPermissionsNeeded")
    public void onFileChooserActivity(ValueCallback<Uri[]> filePathCallback, Intent intent, WebChromeClient.FileChooserParams params) {
        String s = "onFileChooserActivity: intentParam=" + intent;

        // The web view expects each callback to get a value, so an older pending one is answered
        // with null (cancelled) before being replaced.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
        }
        this.filePathCallback = filePathCallback;
        final String action = intent.getAction();

        if (intent.resolveActivity(this.contentView.getContext().getPackageManager()) == null) {
            intent = params.createIntent();
            try {
                startActivityForResult(intent, 1001);
            } catch (Exception e) {
                e.printStackTrace();
                // Routing the failure through onActivityResult answers the callback with null, so
                // the web view is not left waiting.
                onActivityResult(1001, Activity.RESULT_CANCELED, null);
                Snackbar.make( this.contentView, "Unsupported", Snackbar.LENGTH_SHORT).show();
            }

            return;
        }

        // The capture location comes from EXTRA_OUTPUT for a camera intent and from a "PHOTO_URI"
        // extra otherwise. onActivityResult uses it when the result carries no data.
        this.photoUri = intent.getParcelableExtra(action.equals(MediaStore.ACTION_IMAGE_CAPTURE) ? MediaStore.EXTRA_OUTPUT : "PHOTO_URI");

        // Runtime permissions exist only from Android 6; older versions launch directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ArrayList<String> list;
            // Request codes: 2003 for sound recording, 2002 for camera, 2005 for a chooser. Each
            // return leaves the intent in pendingIntent for the permission result.
            switch (action) {
                case MediaStore.Audio.Media.RECORD_SOUND_ACTION:
                    list = ungrantedPermissions(RECORD_SOUND_PERMISSIONS);
                    if (list.size() > 0) {
                        pendingIntent = intent;
                        requestPermissions(list.toArray(new String[]{}), 2003);
                        return;
                    }
                    break;

                case MediaStore.ACTION_IMAGE_CAPTURE:
                    list = ungrantedPermissions(IMAGE_CAPTURE_PERMISSIONS);
                    if (list.size() > 0) {
                        pendingIntent = intent;
                        requestPermissions(list.toArray(new String[]{}), 2002);
                        return;
                    }
                    break;

                // A chooser needs the permissions of every initial intent it offers. For example,
                // with camera already granted and a sound intent present, only the missing audio
                // permissions are requested. The same permission can be listed twice if two
                // initial intents share an action.
                case Intent.ACTION_CHOOSER:
                    Intent[] intents = (Intent[]) intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
                    list = new ArrayList<>();
                    for (Intent ie : (intents != null ? intents : new Intent[0])) {
                        String ieAction = ie.getAction();
                        // A null action becomes "" because a switch on a null String throws.
                        ieAction = ieAction == null ? "" : ieAction;
                        switch (ieAction) {
                            case MediaStore.ACTION_IMAGE_CAPTURE:
                                list.addAll(ungrantedPermissions(IMAGE_CAPTURE_PERMISSIONS));
                                break;
                            case MediaStore.Audio.Media.RECORD_SOUND_ACTION:
                                list.addAll(ungrantedPermissions(RECORD_SOUND_PERMISSIONS));
                                break;
                            default:
                                break;
                        }
                    }

                    if (list.size() > 0) {
                        pendingIntent = intent;
                        requestPermissions(list.toArray(new String[]{}), 2005);
                        return;
                    }
                    break;
                default:
                    String.format("onFileChooserActivity: other handlers [%s]", action);
                    break;
            }
        }

        // Launched under code 1001 so onActivityResult hands the result to filePathCallback.
        try {
            startActivityForResult(intent, 1001);
        } catch (Exception e) {
            e.printStackTrace();
            onActivityResult(1001, Activity.RESULT_CANCELED, null);
            Snackbar.make( this.contentView, "Feature currently unavailable", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Allow grants only the listed resources, not everything the page asked for. Deny rejects the
     * whole request.
     */
    public final void showPermissionDialog(PermissionRequest request, String[] resources, String message) {

        new AlertDialog.Builder(contentView.getContext(), R.style.RoundedCornersDialog)
                .setMessage(message)
                .setPositiveButton(R.string.web_confirmation_allow, (dialog, which) -> {
                    request.grant(resources);
                    String.format("createConfirmationDialog: allowed [%s]", Arrays.toString(resources));
                })
                .setNegativeButton(R.string.web_confirmation_deny, (dialog, which) -> {
                    request.deny();
                    String.format("createConfirmationDialog: blocked [%s]", Arrays.toString(resources));
                    dialog.dismiss();
                })
                .create().show();
    }

    /**
     * Empty or null links do nothing. The bookmark pseudo-link is built locally from stored
     * bookmarks. Any other link is fetched, with list_val added when a list_id store has entries.
     */
    public final void openLink(String clickUrl, boolean refresh) {

        if (clickUrl == null || clickUrl.isEmpty()) {
            return;
        }

        // Bookmark keys are the bookmarked click URLs, which the swipe handler in createListView
        // also removes by. With no bookmarks nothing is shown and the current view stays.
        if (clickUrl.equals(MenuAction.BOOKMARK.getLink())) {
            MenuAction action = MenuAction.BOOKMARK;
            SharedPreferences prefs = getContext().getSharedPreferences(action.getStore(), Context.MODE_PRIVATE);
            ArrayList<TagNode> list = new ArrayList<>();
            for (String key : prefs.getAll().keySet()) {
                Set<String> value = prefs.getStringSet(key, null);
                list.add(new BookmarkNode(key, value).toItemNode());
            }
            if (!list.isEmpty()) {
                ListNode listNode = new ListNode(getString(R.string.menu_bookmark_title), list, null, null);
                showDocument(new DocNode(listNode), false);
            }
            return;
        }

        Context context = getContext();
        Uri uri = Uri.parse(clickUrl).normalizeScheme();

        // Example: list_id=fav with a store holding keys a and b gives list_val=a,b. The order
        // follows the store's key set, and an empty or absent store adds nothing.
        String listId = uri.getQueryParameter(URL_PARAM_LIST_ID);
        String listVal = "";
        if (listId != null && !listId.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(listId, Context.MODE_PRIVATE);
            for (String key : prefs.getAll().keySet()) {
                listVal += listVal.isEmpty() ? key : ("," + key);
            }
        }
        if (!listVal.isEmpty()) {
            uri = uri.buildUpon().appendQueryParameter(URL_PARAM_LIST_VAL, listVal).build();
        }

        // Final copy so the anonymous callback can capture it.
        final boolean invalidate = refresh;

        clickUrl = uri.toString();
        // On success the reply is parsed as XML. A parse failure or a root that is not a DOC
        // becomes an error document with the content_error text, so either way a DocNode reaches
        // showDocument.
        HttpBinuGet httpBinuGet = new HttpBinuGet(uri.toString()) {

                @Override
                public void onSuccess(Response<ResponseBody> response, String data) {

                    TreeBuilder treeBuilder = new TreeBuilder();
                    TagNode node = null;
                    try {
                        node = (TagNode) treeBuilder.parseXML(new StringReader(data));
                    } catch (IOException e) {
                        Log.e("ContentFragment", "onSuccess: " + mUrl, e);
                    } catch (XmlPullParserException xe) {
                        Util.printXMLPullError(xe, mUrl);
                    }
                    DocNode docNode = (node != null && node.mLabel == TagNode.Label.DOC) ? new DocNode(node, mUrl) : new DocNode(getString(R.string.content_error), mUrl);
                    showDocument(docNode, invalidate);
                }
        };
    }

    /**
     * True when this fragment's web view runs in native proxy mode; onDestroy then resets the
     * shared web view proxy.
     */
    public boolean proxyEnabled;

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (proxyEnabled) {
            BinuWebView.resetProxy();
        }
        contentView = null;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * Also called by refresh with a null bundle. The app bar is re-expanded and swipe refresh
     * re-enabled, since createWebView turns refresh off.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && appBar != null) {
            appBar.setEnabled(true);
            appBar.setExpanded(true);
            appBar.requestLayout();
        }
        swipeRefresh.setEnabled(true);

        // Without a document the page is fetched. With one, for example after the view is rebuilt
        // from the back stack, the title and menu are restored and the views redrawn from the kept
        // document.
        if (doc == null) {
            openLink(url, false);
        } else {
            DocNode node = (DocNode) doc;
            if (activity != null) {

                activity.invalidateOptionsMenu();
                title = node.getTitle();
                if (overrideTitle && title != null && !title.isEmpty()) {
                    activity.setTitle(title);
                }
            }
            addViews(getContext(), node, true);
        }

        // Inside a ViewPager, refreshing tells the pager's adapter its data changed so it rebuilds
        // the pages; otherwise the page is refetched with refresh set. The spinner is cleared at
        // once, not when loading ends.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                View fragmentView  = getView();

                if (fragmentView != null && fragmentView.getParent() instanceof ViewPager) {

                    int cPos = currentPosition;
                    String s = fragmentView.toString();
                    ((ViewPager) fragmentView.getParent()).getAdapter().notifyDataSetChanged();

                } else {
                    openLink(url, true);
                }
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Builds a vertical RecyclerView for the list node and applies its style to both the layout
     * manager and the view.
     */
    public View createListView(LayoutInflater inflater, ListNode listNode, ViewGroup container) {

        int itemCount = listNode.getItemCount();
        View listFragment = inflater.inflate(R.layout.content_list, container, false);
        RecyclerView recyclerView = listFragment.findViewById(R.id.recyclerview_fragment);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        ListStyle listStyle = listNode.getStyle();
        listStyle.apply(linearLayoutManager);
        listStyle.apply(recyclerView);

        final String listTitle = listNode.getTitle();
        // An untitled list takes the fragment's title.
        if (listTitle == null || listTitle.isEmpty()) {
            listNode.setTitle(title);
        }

        // A list with an id gets the SharedPreferences store of that name, the same store openLink
        // reads for list_id.
        SharedPreferences prefs = null;
        String id = listNode.getId();
        if (id != null) {
            Context  context = getContext();
            prefs = context.getSharedPreferences(listNode.getId(), Context.MODE_PRIVATE);
        }

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new RecyclerViewAdapter(inflater, listNode, prefs));

        // A divider height of -1 keeps the style's decoration; any other value replaces it with a
        // simple divider of that height.
        if (listNode.getDividerHeight() != -1) {
            RecyclerView.ItemDecoration itemDecoration = new ListStyle.SimpleDividerItemDecoration(recyclerView.getContext(), listNode.getDividerHeight());
            recyclerView.removeItemDecoration(listStyle.mItemDecoration);
            recyclerView.addItemDecoration(itemDecoration);
        }

        // Relies on showDocument having set refUrl. On the bookmark page, swiping an item left
        // deletes its bookmark; onMove returning false keeps drag from reordering.
        if (((DocNode)doc).getRefUrl().equals(MenuAction.BOOKMARK.getLink())) {

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                    int position = viewHolder.getAdapterPosition();
                    RecyclerViewAdapter adapter = (RecyclerViewAdapter) recyclerView.getAdapter();
                    Context  context = getContext();
                    SharedPreferences prefs = context.getSharedPreferences(MenuAction.BOOKMARK.getStore(), Context.MODE_PRIVATE);
                    // The stored key is the item's click URL, matching how openLink reads bookmark
                    // keys. The adapter is then told, so the view and the store stay in step.
                    prefs.edit().remove(adapter.getItem(position).getClickUrl()).apply();
                    adapter.onItemRemoved(position);
                }
            });
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        return listFragment;
    }

    /**
     * The style is stored on the view and then applied to it.
     */
    public View createMarkdownView(LayoutInflater inflater, MarkdownNode markdownNode, ViewGroup container) {

        View markdownFragment = inflater.inflate(R.layout.content_markdown, container, false);
        MarkdownView markdownView = markdownFragment.findViewById(R.id.markdown_text);

        markdownView.setStyle(markdownNode.getStyle());
        markdownView.getStyle().apply(markdownView);
        markdownView.setText(markdownNode.getText());
        // Lets a tap on a link reach its span
        markdownView.setMovementMethod(LinkMovementMethod.getInstance());

        return markdownFragment;
    }

    /**
     * Width is forced to fill the parent. Loading is posted to ImageLoadTask, so it runs from the
     * view's message queue once the view is attached. The view is clickable only when the node has
     * a click URL.
     */
    public View createImageView(LayoutInflater inflater, ImageNode imageNode, ViewGroup container, boolean fill) {

        ImageView imageView = (ImageView) inflater.inflate(R.layout.item_image, container, false);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width=ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.post(new ImageLoadTask(this, imageView, imageNode, container));
        String strClickUrl = imageNode.getClickUrl();
        imageView.setClickable(strClickUrl != null);
        if (imageView.isClickable()) {
            imageView.setOnClickListener(new FragmentClickListener(this, strClickUrl));
        }

        return imageView;
    }

    /**
     * Inflated with attachToRoot true, which returns the container itself, so addViews does not
     * add it again. Tab pages are child fragments held by a TabPagerAdapter.
     */
    public View createTabView(LayoutInflater inflater, final TabNode tabNode, ViewGroup container, boolean fill) {

        View tabContent = inflater.inflate(R.layout.content_tab, container, true);
        ViewPager viewPager = tabContent.findViewById(R.id.viewpager_content);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), getContext(), tabNode);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                bottomNav.animate().translationY(0);
                MenuItemNode itemNode = tabNode.getMenuItemAt(position);
                currentPosition = position;
                String what = String.format("onPageSelected: cPos=%d title=[%s]", position, tabNode.getTitle());
                AppBarLayout abLayout = getView().getRootView().findViewById(R.id.appBar);
                abLayout.setExpanded(true);

                String subUrl = itemNode.getClickUrl();
                Uri uri = Uri.parse(subUrl).normalizeScheme();
                String listId = uri.getQueryParameter("list_id");

                List tabList = getChildFragmentManager().getFragments();

                if (tabList == null) {
                    return;
                }

                for (Object obj : tabList) {
                    // Every child fragment is cast to ContentFragment, so the adapter must supply
                    // only those.
                    ContentFragment frag = (ContentFragment) obj;
                    if (frag != null && frag.url.equalsIgnoreCase(subUrl)) {

                        // Pages driven by a list_id store are refreshed on each visit so their
                        // list_val reflects the current selections.
                        if (listId != null && !listId.isEmpty()) {
                            frag.getView().invalidate();
                            frag.refresh();
                        }

                        if (frag.doc != null) {
                            // Only a visible, valid page is reported: a navigation event, a video
                            // ad when its URL has the binuvid parameter, and a request from each
                            // analysis element.
                            if (isMenuVisible() && isValidDocument((DocNode) frag.doc)) {
                                SessionManager.onNavigate(getContext(), itemNode.getClickUrl(), ((DocNode) frag.doc).getTitle());
                                boolean suppressEMT = disableEmt;
                                String binuvid = Uri.parse(frag.url).getQueryParameter(getActivity().getResources().getString(R.string.binuvid));
                                if (binuvid != null) {
                                    VideoAds.showVideoAd(getActivity());
                                }
                                List<TagNode> elemList = ((DocNode) frag.doc).getElements();
                                for (TagNode node : elemList) {
                                    if (node.mLabel == TagNode.Label.ANALYSIS) {
                                        ((AnalysisNode)node).sendRequest(getContext(), frag.url);
                                    }
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh works only while the pager is idle, so horizontal swipes between
                // tabs do not start a refresh.
                swipeRefresh.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });

        int def = tabNode.getDefaultMenuItemPosition();
        String what = String.format("createTabView: def=%d cPos=%d", def, currentPosition);
        // Any arguments bundle overwrites the position, and a missing key gives -1; newInstance
        // always sets arguments without one.
        Bundle args = this.getArguments();
        if (args != null) {
            currentPosition = args.getInt(ARG_POSITION, -1);
            what = String.format("createTabView: arg=%d", currentPosition);
        }
        // Example: position -1, showDefault true and default 2 select page 2; with showDefault
        // false the position stays -1 and Math.max shows page 0.
        currentPosition = currentPosition < 0 && showDefault && def >= 0 ? def: currentPosition;
        what = String.format("createTabView: cPos=%d", currentPosition);
        viewPager.setCurrentItem(Math.max(0, currentPosition));
        TabLayout tabLayout = tabContent.findViewById(R.id.tab_content);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(tabNode.isVisible()? View.VISIBLE : View.GONE);
        tabNode.getStyle().apply(tabLayout);
        return tabContent;
    }

    /**
     * Cards use a staggered grid starting at one vertical column, which the card style may change.
     * Each item is wrapped in a card layout styled by the same card node.
     */
    public View createCardView(LayoutInflater inflater, CardNode cardNode, ViewGroup container, boolean fill) {

        final View cardView = inflater.inflate(R.layout.content_list, container, false);
        RecyclerView recyclerView = cardView.findViewById(R.id.recyclerview_fragment);

        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager( 1, StaggeredGridLayoutManager.VERTICAL);
        cardNode.getStyle().apply(staggeredGridLayoutManager);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setAdapter(new RecyclerViewAdapter(cardNode) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View wrapper = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_card, parent, false);
                CardView contentCard = wrapper.findViewById(R.id.card_content);
                cardNode.getStyle().apply(contentCard);
                return new RecyclerViewAdapter.ItemHolder(wrapper, cardNode);
            }
        });
        if (fill) {
            recyclerView.invalidate();
        }

        return cardView;
    }

    /**
     * A NAV button replaces the main content with a new fragment for its URL and adds it to the
     * back stack. Any other button type refreshes this fragment. The view's context must be an
     * AppCompatActivity.
     */
    public View createButton(LayoutInflater inflater, ButtonNode buttonNode, ViewGroup container) {

        View buttonView = inflater.inflate(R.layout.button_single, container, false);
        Button button = buttonView.findViewById(R.id.button1);
        button.setText(buttonNode.getText());
        final String clickUrl = buttonNode.getClickUrl();
        final boolean navigate = buttonNode.getButtonType() == ButtonNode.ButtonType.NAV;
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (navigate) {
                    ContentFragment contentFragment = ContentFragment.newInstance(clickUrl);
                    AppCompatActivity activity = (AppCompatActivity)v.getContext();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.main_content, contentFragment).addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    refresh();
                }
            }
        });

        return buttonView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * refUrl is set to this fragment's url argument, not the URL with list_val, and createListView
     * compares it with the bookmark link. Without an activity only the document is stored, and
     * onActivityCreated draws it later.
     */
    public final void showDocument(DocNode docNode, boolean refresh) {

        doc = docNode;
        ((DocNode) doc).setRefUrl(url);
        title = ((DocNode) doc).getTitle();
        ((DocNode) doc).getSegmentId();

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {

            activity.invalidateOptionsMenu();

            String what = String.format("process_content: getPage: %s title=%s", overrideTitle, title);

            if (overrideTitle && title != null && !title.isEmpty()) {
                activity.setTitle(title);
            }
            addViews(getContext(), (DocNode) doc, refresh);
        }
    }

    /**
     * False for null, for a document that is a single tab element, for markdown with null text, or
     * for markdown matching a configured error or restricted template. True otherwise, including
     * when there is no markdown.
     */
    public final boolean isValidDocument(@Nullable DocNode node) {

        boolean shouldProcess = false;
        if (node == null) {
            return shouldProcess;
        }

        List<TagNode> elements = node.getElements();
        if (elements.size() == 1 && node.getElementAt(0).mLabel == TagNode.Label.TABS) {
            return shouldProcess;
        }

        MarkdownNode mdNode = (MarkdownNode) node.getElement(TagNode.Label.MD);
        if (mdNode == null) {
            return !shouldProcess;
        }

        String text = mdNode.getText();
        if (text == null) {
            return shouldProcess;
        }

        // Replaces a backtick-quoted bracket span with a placeholder so it can be compared against
        // the templates. For example, "Failed `[abc]`" becomes "Failed `[%s]`", and the page is
        // treated as an error when a template contains that text.
        text = text.replaceAll("\\`\\[.*\\]\\`", "\\`\\[%s\\]\\`");
        if (Constants.mConfig.mErrorTextTemplate.contains(text) || Constants.mConfig.mRestrictedTextTemplate.contains(text)) {
            return shouldProcess;
        }

        return !shouldProcess;
    }

    /**
     * Rebuilds the layout from scratch: the old children are removed, the page is reported if
     * visible and valid, then each element is turned into a view in document order.
     */
    public void addViews(Context context, DocNode content, boolean fill) {

        ViewGroup root = contentView.findViewById(R.id.content_fragment);
        LayoutInflater inflater = LayoutInflater.from(context);

        root.removeAllViewsInLayout();

        if (isMenuVisible() && isValidDocument(content)) {
            String eventname = content.getTitle();

            SessionManager.onNavigate(getContext(), url, eventname);

            String binuvid = Uri.parse(url).getQueryParameter(getActivity().getResources().getString(R.string.binuvid));
            if (binuvid != null) {
                VideoAds.showVideoAd(getActivity());
            }
        }

        for (int i = 0, childCount = root.getChildCount(); i < childCount; i++) {
            String s = String.format("addViews: child [%d] %s", i + 1, root.getChildAt(i).toString());
        }

        // Documents without an exclusive element are placed in a scrolling linear layout;
        // otherwise elements go straight into the root.
        if (!content.hasExclusive()) {
            View view = View.inflate(context, R.layout.fragment_scroll, root);
            root = view.findViewById(R.id.content_linear);
        }

        root.toString();

        long now = System.currentTimeMillis();

        View view;
        for (TagNode node: content.getElements()) {
            String what1 = "addViews: " + node.mLabel;
            switch (node.mLabel) {
                case IMG:
                    view = createImageView(inflater, (ImageNode) node, root, fill);
                    break;
                case CARDS:
                    view = createCardView(inflater, (CardNode) node, root, fill);
                    break;
                case TABS:
                    view = createTabView(inflater, (TabNode) node, root, fill);
                    break;
                case MD:
                    view = createMarkdownView(inflater, (MarkdownNode) node, root);
                    break;
                case LIST:
                    view = createListView(inflater, (ListNode) node, root);
                    break;
                case BUTTON:
                    view = createButton(inflater, (ButtonNode) node, root);
                    break;
                case WEBVIEW:
                    // A web view keeps the toolbar fixed by clearing its scroll flags, undoing the
                    // flags set in onCreateView.
                    Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
                    params.setScrollFlags(0);
                    toolbar.requestLayout();

                    view = createWebView(inflater, (WebviewNode) node, root);
                    break;
                case ANALYSIS:
                    AnalysisNode anode = (AnalysisNode) node;
                    // Events are tracked only while this fragment's menu is visible, so pages that
                    // are not showing report nothing.
                    if (isMenuVisible() && anode.isEventTracking()) {
                        TrackAttributes trackAttributes = new TrackAttributes();
                        trackAttributes.setCategoty(anode.getCategory()).setAction(anode.getAction()).setName(anode.getEventName());

                        BinuTracker.track(BinuTracker.TrackType.EVENT, trackAttributes);
                    }
                    view = null;
                    break;
                case ADVIEW:
                    AdNode adNode = (AdNode) node;
                    view = null;
                    break;
                default:
                    view = null;
                    break;
            }
            // Analysis, ad and unknown elements give no view and are skipped.
            if (view != null) {
                // Tab views are inflated already attached to the root
                if (node.mLabel != TagNode.Label.TABS) root.addView(view);
            }
        }

        System.currentTimeMillis();

    }

    /**
     * Pull-to-refresh is turned off so vertical scrolling in the page is not taken as a refresh.
     * The progress bar starts hidden and is handed to the chrome client, and downloads go through
     * DownloadHandler.
     */
    public View createWebView(LayoutInflater inflater, WebviewNode webviewNode, ViewGroup container) {

        swipeRefresh.setEnabled(false);
        View webView = inflater.inflate(R.layout.content_webview, container, false);

        BinuWebView browser = webView.findViewById(R.id.webview_content);
        ProgressBar progressBar = webView.findViewById(R.id.progressbar_content);
        BinuWebChromeClient webChromeClient = new BinuWebChromeClient(this);
        if (progressBar != null) {
            webChromeClient.progressBar = progressBar;
            progressBar.setVisibility(View.GONE);
        }
        browser.setWebChromeClient(webChromeClient);
        browser.setDownloadListener(new DownloadHandler(this, browser));
        browser.setData(webviewNode);
        proxyEnabled = browser.getProxyMode() == BinuWebView.ProxyMode.NATIVE;
        return webView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        String what = String.format("onRequestPermissionsResult: code=[%d]\npermissions=[%s]\nresults=[%s]", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));

        // Any denied permission returns without resuming the parked action, and so does an empty
        // result, which an interrupted request gives. A parked file chooser is answered with
        // nothing, as a cancelled one is.
        boolean isPermsGranted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            int res = grantResults[i];
            if (res != PackageManager.PERMISSION_GRANTED) {
                String.format("isResultAllGranted: %s was not granted", permissions[i]);
                isPermsGranted = false;
                break;
            }
        }
        if (!isPermsGranted) {
            if (pendingIntent != null) {
                pendingIntent = null;
                onActivityResult(1001, Activity.RESULT_CANCELED, null);
            }
            return;
        }

        // Each code resumes the request parked under it: 2004 the download, 2001 the geolocation
        // prompt, 2002, 2003 and 2005 the chooser intent. The parked fields are then cleared.
        switch (requestCode) {
            case 2004:
                String.format("onRequestPermissionsResult: [%d] storage", requestCode);
                startDownloadManager(downloadArgs.uri, downloadArgs.mimeType, downloadArgs.cookies, downloadArgs.userAgent, downloadArgs.fileName);
                downloadArgs = null;
                break;
            case 2001:
                // The origin is granted location access, and the grant is retained for later
                // requests.
                geolocationCallback.invoke(geolocationOrigin, true, true);
                geolocationOrigin = null;
                geolocationCallback = null;
                break;
            case 2002:
            case 2003:
            case 2005:
                what = String.format("onRequestPermissionsResult: [%d] [%s]", requestCode, Arrays.toString(permissions));
                try {
                    startActivityForResult(pendingIntent, 1001);
                } catch (Exception e) {
                    e.printStackTrace();
                    onActivityResult(1001, Activity.RESULT_CANCELED, null);
                    Snackbar.make( contentView, "Feature currently unavailable", Snackbar.LENGTH_SHORT).show();
                }
                pendingIntent = null;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Handles only code 1001 while a chooser callback is pending. OK with data gives the parsed
     * URIs; OK without data gives the camera's photoUri; any other result gives null. The callback
     * is cleared after its single answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001 && filePathCallback != null) {

            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {

                String what = String.format("onActivityResult: resultCode=[%d] data=[%s] photoUri=[%s]", resultCode, data, photoUri);

                // If there is not data, then we may have taken a photo
                if (data == null || data.getData() == null) {
                    results = new Uri[]{photoUri};
                }

                else {
                    what = "onActivityResult: dataString=" + data.getData();
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                }
            } else {
                String what = String.format("onActivityResult: resultCode=[%d]", resultCode);
            }
            Arrays.toString(results);
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            photoUri = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dropping the document makes onActivityCreated fetch the page again; the fragment's view must
     * already exist.
     */
    public void refresh() {
        doc = null;
        onActivityCreated(null);
    }

    /**
     * A null document throws at getName.
     */
    public void setDoc(TagNode doc) {

        doc.getName();

        this.doc = doc;
    }

    /**
     * Allow is handled by GeolocationDialogListener. Block denies the origin without retaining the
     * choice, so the page may ask again.
     */
    @Override
    public void onWebkitGeolocationPermissionRequested(final String origin, final GeolocationPermissions.Callback callback) {
        new AlertDialog.Builder(contentView.getContext(), R.style.RoundedCornersDialog)
                .setMessage(String.format("Allow %s to access your location?", origin))
                .setPositiveButton("Allow", new GeolocationDialogListener(this, origin,callback))
                .setNegativeButton("Block", (dialog, which) -> {
                        callback.invoke(origin, false, false);
                        dialog.dismiss();
                })
                .create().show();
    }

    /**
     * Camera is checked before microphone, so a request for both is offered only the camera. Any
     * other resource set gets no grant or deny here.
     */
    @Override
    public void onWebkitPermissionRequested(PermissionRequest request) {

        List<String> resourceList = Arrays.asList(request.getResources());
        String s = resourceList.toString();

        if (resourceList.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            showPermissionDialog(request, new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, String.format("Allow %s to access Camera?", request.getOrigin()));
        } else if (resourceList.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            showPermissionDialog(request, new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, String.format("Allow %s to access Microphone?", request.getOrigin()));
        } else {
            String reason = String.format("onWebkitPermissionRequested: unsupported - resources=[%s]", resourceList);
        }

    }
}

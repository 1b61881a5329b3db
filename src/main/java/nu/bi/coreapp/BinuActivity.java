/*
 * Hosts the whole app: it reads static launch attributes, starts the proxy, loads the app
 * definition and builds navigation and content from it. onCreate checks appAttributes, lays out
 * the toolbar, splash and views, and starts BinuProxy with a ProxyInitListener. fetchAppConfig
 * sends the app request through AppLoader, whose success path calls setupApp and then initDrawer.
 * initDrawer picks a layout from appNode and the deploy mode: a side drawer, a one-item drawer
 * made from a doc node, a markdown page, or a bottom navigation bar. Content pages open through
 * showContent, and back handling, the options menu and saved state rely on the drawer and back
 * stack those methods leave behind.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Deployment;
import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.http.Http;
import nu.bi.coreapp.layoutnodes.AnalysisNode;
import nu.bi.coreapp.layoutnodes.AppNode;
import nu.bi.coreapp.layoutnodes.BottomNavNode;
import nu.bi.coreapp.layoutnodes.DocNode;
import nu.bi.coreapp.layoutnodes.DrawerNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.MenuItemNode;
import nu.bi.coreapp.layoutnodes.MenuNode;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.TagNode;

@SuppressWarnings("ALL")
public class BinuActivity extends AppCompatActivity {

    public AppBarLayout appBar;
    public Toolbar toolbar;
    public NavigationView navigationView;
    public DrawerLayout drawerLayout;
    public BottomNavigationView bottomNavView;
    public ViewGroup mainContent;
    /**
     * Static, so all instances and other classes share it; null means the launch attributes were
     * invalid, and onCreate then finishes.
     */
    public static BinuAppAttributes appAttributes;
    /**
     * Null until AppLoader's success path calls setupApp; onCreateOptionsMenu checks for that.
     */
    public AppNode appNode;
    public BottomNavNode bottomNavNode;
    public ApplicationInfo appInfo;
    /**
     * Drawer position written to saved state by onSaveInstanceState and used by initDrawer in
     * place of the default position.
     */
    public int menuItemId;
    public MenuNode menuNode;
    /**
     * Collects every icon loader that initDrawer and initBottomNav start for menu items.
     */
    public final List<MenuItemIconLoader> menuItemIconLoaders = new ArrayList<>();
    /**
     * -1 means the stored version code has not been read yet in this process. Once read it stays
     * cached, so isNewVersion keeps giving the same answer for the rest of the process even after
     * the new code is saved.
     */
    public static int previousVersionCode = -1;

    static {
        // Runs once when the class loads, before any activity is created, so AppCompat views can
        // use vector drawable resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static void hideSplash(final BinuActivity activity){
        // Removes the splash layout that onCreate inflates into mainContent when showSplash is
        // set.
        activity.mainContent.removeView(activity.findViewById(R.id.splash_content));
    }

    public void fetchAppConfig(final Bundle bundle){
        final String configUrl = appAttributes.appNodeUrl;
        // A changed version code clears the HTTP cache before the app request, so responses cached
        // under the previous build are not reused.
        if (isNewVersion())Http.clearCache();

        Map<String, String> headers = new HashMap<>();
        // Each ID header is sent only when its use flag is on and its value is non-empty.
        if (appAttributes.useGaid && !appAttributes.gaid.isEmpty()){
            headers.put("x-binu-gaid", appAttributes.gaid);
        }
        if (appAttributes.useDid && !appAttributes.did.isEmpty()){
            headers.put("x-binu-did", appAttributes.did);
        }

        // No reference to the loader is kept; the outcome arrives through its onSuccess, onFailure
        // or onNetworkingProblem callbacks.
        new AppLoader(this, appAttributes.appNodeUrl, headers, this, bundle);
    }

    public static void setupApp(final BinuActivity activity, final TagNode root, final String url) throws ClassCastException {
        // Building AppNode can throw ClassCastException, which AppLoader catches and reports as an
        // invalid page.
        activity.appNode = new AppNode(root, url);
        final String logoUrl = activity.appNode.getLogo();
        final ImageView appLogo = activity.toolbar.findViewById(R.id.toolbar_image);

        // Without a logo the image view is hidden and the toolbar keeps its text title; with one,
        // the title is hidden and the logo takes its place.
        if (logoUrl == null || logoUrl.isEmpty()) {
            appLogo.setVisibility(View.GONE);
        } else {
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);

            final ViewGroup.LayoutParams params = appLogo.getLayoutParams();
            final HashMap<String, Integer> dimensions = new HashMap<>();
            // The optimizer gets the view's layout width and fills dimensions, whose "dw" entry is
            // the width to resize to; a height of 0 lets Picasso keep the image's aspect ratio.
            final String optimizedUrl = ImageOptimizer.optimize(params.width, 0, logoUrl, dimensions);
            new ImageLoader()
                    .load(optimizedUrl)
                    .resize(dimensions.get("dw"), 0)
                    .priority(Picasso.Priority.LOW)
                    .into(appLogo);
        }

        // Enables tracking once per analysis node, passing its platform, id and whether navigation
        // is tracked.
        for (AnalysisNode analysisNode : activity.appNode.getAnalysisNodes().values()) {
            BinuProxy.getSettings().enableTracking(
                    activity.getApplicationContext(),
                    analysisNode.getPlatform().value(),
                    analysisNode.getId(),
                    analysisNode.trackNavigation()
            );
        }

        // The installed-app list is uploaded only on a run where the version code changed, and
        // only when the app node asks for it.
        if (activity.isNewVersion() && activity.appNode.sendApps()){
            new Util.AppListUploadTask().execute(activity.getApplicationContext());
        }
    }

    public final void initBottomNav(final String sectionId){
        bottomNavView = findViewById(R.id.bottom_nav);
        // The view caps how many items it can show; items past that count are never added.
        int maxDisplayedNavCount = bottomNavView.getMaxItemCount();
        ((CoordinatorLayout.LayoutParams) bottomNavView.getLayoutParams()).setBehavior(new BottomNavigationViewBehavior());
        bottomNavNode = appNode.getBottomNav(sectionId);
        Menu bottomNavMenu = bottomNavView.getMenu();
        // Both the menu and the shared segment map are cleared, so a repeated call starts empty.
        bottomNavMenu.clear();
        Util.bottomNavSegments.clear();

        int index = 0;
        for (MenuItemNode menuItemNode : bottomNavNode.getMenuItems()){
            // Item ids are the positions 0, 1, 2 and so on, which lets the listener below find the
            // node again with getMenuItemAt.
            MenuItem menuItem = bottomNavMenu.add(1, index++, 0, menuItemNode.getText());
            final String segmentId = menuItemNode.getBottomNavSegmentId();
            if (segmentId != null){
                // Maps the node's segment id to its menu item id in the shared Util map.
                Util.bottomNavSegments.put(segmentId, menuItem.getItemId());
            }
            String.format("initBottomNav: %d %s", menuItem.getItemId(), menuItemNode.getText());
            final MenuItemIconLoader iconLoader = new MenuItemIconLoader(this, menuItem, menuItemNode.getIconUrl());
            menuItemIconLoaders.add(iconLoader);
            iconLoader.loadIcon();
            // index is incremented before this test, so with a maximum of 5 the loop stops once
            // ids 0 to 4 are added, even if the node has 7 items.
            if (index >= maxDisplayedNavCount)break;
        }

        bottomNavView.setVisibility(View.VISIBLE);
        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                final int menuItemId = item.getItemId();
                // Because the item id is the node's position, an id with no node behind it is
                // logged and the selection is refused.
                if (bottomNavNode.getMenuItemAt(menuItemId) != null){
                    final String clickUrl = bottomNavNode.getMenuItemAt(menuItemId).getClickUrl();
                    showContent(clickUrl);
                    return true;
                } else {
                    Log.e("BinuActivity", "onNavigationItemSelected: Can't find the menuItemNode id:" + menuItemId);
                    return false;
                }
            }
        });

        // A negative default position means none is set, and a default past the view's maximum
        // was dropped above: both fall back to the first item.
        // setSelectedItemId behaves like a tap, so the listener shows that item's content.
        int defaultBottomNavItemPos = Math.max(bottomNavNode.getDefaultMenuItemPosition(), 0);
        if (defaultBottomNavItemPos >= bottomNavMenu.size()) defaultBottomNavItemPos = 0;
        bottomNavView.getMenu().getItem(defaultBottomNavItemPos).setChecked(true);
        bottomNavView.setSelectedItemId(defaultBottomNavItemPos);
    }

    public final boolean isNewVersion() {
        // Version code of this build
        final Integer versionCode = 1;
        String.format("isNewVersion: (1) current=%d previous=%d", versionCode, previousVersionCode);
        // The stored code is read only on the first call in the process. For example, stored 0 and
        // current 1 caches 0, saves 1 and returns true, and later calls in this process still
        // return true because the cache keeps 0.
        if (previousVersionCode < 0){
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            // A missing entry reads as 0, so a first install counts as a new version.
            previousVersionCode = sharedPref.getInt("versionCode", 0);
            // Only a higher code is saved; a stored code above this build's is left in place.
            if (previousVersionCode < versionCode){
                sharedPref.edit().putInt("versionCode", versionCode).apply();
            }
        }
        String.format("isNewVersion: (2) current=%d previous=%d", versionCode, previousVersionCode);
        return previousVersionCode < versionCode;
    }

    /**
     * Shows the toolbar, builds the navigation that fits appNode and the deploy mode, and opens
     * the starting content. savedInstanceState may be null; when present, its menuItemId replaces
     * the drawer's default position.
     */
    public final void initDrawer(final Bundle savedInstanceState){
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar.setVisibility(View.VISIBLE);
        Banner.setVisibility(appNode.showFreeStatus() ? View.VISIBLE : View.GONE);

        DrawerNode drawerNode = appNode.getDrawer();
        // A drawer outside embedded mode needs no preparation here; the other cases go through the
        // fallback setup below first.
        if (appNode.hasDrawer() && appAttributes.deployMode != BinuAppAttributes.DeployMode.EMBEDDED) {
            ;
        } else {
            if (appAttributes.deployMode == BinuAppAttributes.DeployMode.STANDALONE){
                // The drawer layout holds the whole screen: it stays, with its drawer locked shut
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (appNode.hasMenu()) {
                    //noinspection ConstantConditions
                    toolbar.setNavigationIcon(null);
                }
            }

            if (appAttributes.includeDevMenu) {
                ((View) toolbar.getParent()).setVisibility(View.GONE);
            }

            DocNode docNode = appNode.getDoc();
            MarkdownNode markdownNode = appNode.getMarkdown();

            // A doc node becomes a drawer with one default item, which replaces appNode's drawer.
            if (docNode != null){
                ArrayList<MenuItemNode> menuItemNodes = new ArrayList<>();
                MenuItemNode autoGeneratedDefaultMenuItemNode = new MenuItemNode(docNode);
                autoGeneratedDefaultMenuItemNode.setIsDefault(true);
                menuItemNodes.add(autoGeneratedDefaultMenuItemNode);

                drawerNode = new DrawerNode(menuItemNodes, null);
                appNode.setDrawer(drawerNode);
            } else if (markdownNode != null) {
                // Markdown is rendered straight into the main view, and the method returns without
                // building a drawer or bottom bar.
                MarkdownView markdownView = mainContent.findViewById(R.id.markdown_main);
                markdownView.setStyle(markdownNode.getStyle());
                markdownView.getStyle().apply(markdownView);
                markdownView.setText(markdownNode.getText());

                SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh_widget);
                // Pull-to-refresh reloads the whole app config with the same saved state, then
                // stops the spinner at once rather than waiting for the reload.
                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchAppConfig(savedInstanceState);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                return;
            }
        }

        // Only a standalone app with a drawer gets a working side drawer; every other case reaches
        // the else branch, which locks the drawer.
        if (appNode.hasDrawer() && appAttributes.deployMode == BinuAppAttributes.DeployMode.STANDALONE){
            // A null tint list shows the item icons in their own colours instead of the default
            // tint.
            navigationView.setItemIconTintList(null);
            //Build out navigation drawer
            Menu navDrawer = navigationView.getMenu();
            navDrawer.clear();
            int itemId = 0;
            for (MenuItemNode menuItemNode : drawerNode.getMenuItems()) {
                final MenuAction menuAction = menuItemNode.getAction();
                // Items with an UNKNOWN action are skipped without using up a position.
                if (menuAction == MenuAction.UNKNOWN)continue;
                // Items without an action get ids from 33 upward and load their icon from a URL,
                // while action items use the action's id and icon resource. The order is the count
                // of items added so far, so nodes [link, UNKNOWN, link] give ids 33 and 34 with
                // orders 0 and 1.
                MenuItem menuItem = navDrawer.add(
                        menuItemNode.getGroupId(),
                        menuAction == null ? 33 + itemId : menuAction.getId(),
                        itemId,
                        menuItemNode.getText()
                ).setCheckable(true);

                if (menuAction == null){
                    final MenuItemIconLoader iconLoader = new MenuItemIconLoader(this, menuItem, menuItemNode.getIconUrl());
                    menuItemIconLoaders.add(iconLoader);
                    iconLoader.loadIcon();
                } else {
                    menuItem.setIcon(menuAction.getIconRes());
                }
                itemId++;
            }

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close
            );

            drawerLayout.setDrawerListener(toggle);
            // Matches the toolbar's drawer icon to the drawer's current open or closed state.
            toggle.syncState();

            // The bookmark entry is added only when the drawer already has more than one item, and
            // it is shown only while the bookmark store holds entries.
            if (navDrawer.size() > 1){
                final SharedPreferences bookMarkPreferences = getSharedPreferences(MenuAction.BOOKMARK.getStore(), MODE_PRIVATE);
                // Ordered after the config items, its order is also its drawer position, which
                // NavItemSelectedListener saves as menuItemId and initDrawer reads back.
                MenuItem bookMarkItem = navDrawer.add(
                        MenuAction.GROUP_ID,
                        MenuAction.BOOKMARK.getId(),
                        navDrawer.size(),
                        R.string.menu_bookmark_title);
                boolean enabled = bookMarkPreferences.getAll().size() > 0;
                bookMarkItem.setIcon(MenuAction.BOOKMARK.getIconRes())
                        .setCheckable(true)
                        .setEnabled(enabled)
                        .setVisible(enabled);
                //Make sure stored bookmarks are available from the burger menu
            } else {
                toggle.setDrawerIndicatorEnabled(false);
                //noinspection ConstantConditions
                toolbar.setNavigationIcon(null);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                //A single item makes the side menu pointless
            }

            navigationView.setNavigationItemSelectedListener(new NavItemSelectedListener(this, this));
            // When there is saved state, its menuItemId overrides the drawer's default; either
            // value is a position in this menu, not an item id.
            int defaultMenuItemPosition = drawerNode.getDefaultMenuItemPosition();
            if (savedInstanceState != null) {
                defaultMenuItemPosition = savedInstanceState.getInt("menuItemId");
            }

            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(@NonNull View drawerView) {
                }

                @Override
                public void onDrawerClosed(@NonNull View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // Each drawer state change re-reads the bookmark store, so bookmarks added
                    // after the drawer was built show the entry, and clearing them hides it.
                    final SharedPreferences sharedPreferences = getSharedPreferences(MenuAction.BOOKMARK.getStore(), MODE_PRIVATE);
                    MenuItem menuItem = navigationView.getMenu().findItem(MenuAction.BOOKMARK.getId());
                    if (menuItem != null){
                        boolean enabled = sharedPreferences.getAll().size() > 0;
                        menuItem.setEnabled(enabled).setVisible(enabled);
                    }
                }
            });

            // Without a bottom bar the drawer decides the first screen; with one, the method falls
            // through to initBottomNav.
            if (appNode.getBottomNavCount() < 1) {
                if (defaultMenuItemPosition >= 0){
                    // Checking the item and performing its action shows its content as if it were
                    // tapped; a negative position opens the drawer instead, so the user picks.
                    int defaultItemId = navDrawer.getItem(defaultMenuItemPosition).getItemId();
                    navigationView.setCheckedItem(defaultItemId);
                    navigationView.getMenu().performIdentifierAction(defaultItemId, 0);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START, true);
                }

                return;
            }
        } else {
            // Any app that is not standalone with a drawer lands here, and its drawer stays locked
            // shut.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (appNode.getBottomNavCount() <= 0){
                // Embedded apps with a drawer open its default item directly, since the drawer
                // itself is locked; without a default, its first item.
                if (appNode.hasDrawer() && appAttributes.deployMode == BinuAppAttributes.DeployMode.EMBEDDED) {
                    final int defaultMenuItemPos = Math.max(drawerNode.getDefaultMenuItemPosition(), 0);
                    showContent(drawerNode.getMenuItemAt(defaultMenuItemPos).getClickUrl());
                    appBar.setExpanded(true);
                }
                return;
            }
        }

        // Reached only when there is at least one bottom-nav entry, since every path without one
        // has returned above.
        initBottomNav("default");
    }

    /**
     * Opens url in a ContentFragment as the only back-stack entry, replacing whatever main content
     * was shown.
     */
    public final void showContent(final String url){
        final Fragment fragment = ContentFragment.newInstance(url);
        final Bundle bundle = fragment.getArguments();
        // The flags are stored in the fragment's arguments; if newInstance set no arguments, the
        // fragment is still shown without them.
        if (bundle != null) {
            bundle.putBoolean("showDefault", true);
            bundle.putBoolean("overrideTitle", appAttributes.overrideTitle);
        }

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final int backStackEntryCount = supportFragmentManager.getBackStackEntryCount();
        // Popping inclusively from the first entry empties the stack, so after the add below the
        // count is 1 and onBackPressed treats the new page as top level.
        if (backStackEntryCount > 0){
            FragmentManager.BackStackEntry backStack0 = supportFragmentManager.getBackStackEntryAt(0);
            supportFragmentManager.popBackStack(backStack0.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // commitAllowingStateLoss lets this run after state has been saved, which can happen
        // because it is reached from network callbacks; such a transaction can be lost if that
        // state is later restored.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_content, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        final int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();

        // Below two entries the user is on the top-level page. The activity finishes if it is
        // embedded, has no drawer layout, already has the drawer open, or has fewer than two
        // drawer items. Otherwise the first back press opens the drawer with a hint, and a second
        // press, now with the drawer open, finishes.
        if (backStackEntryCount < 2) {
            if (
                    appAttributes.deployMode == BinuAppAttributes.DeployMode.EMBEDDED ||
                            drawerLayout == null || drawerLayout.isDrawerOpen(GravityCompat.START) ||
                            navigationView.getMenu().size() < 2
                    ) {
                finish();
            } else {
                if (navigationView.getMenu().size() > 1) {
                    drawerLayout.openDrawer(GravityCompat.START, true);
                    Toast.makeText(this, R.string.nav_drawer_exit, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String thisString = "onCreate: " + this;

        final Context appContext = getApplicationContext();

        // Without attributes nothing else can be set up, so the activity finishes right after a
        // toast.
        if (appAttributes == null) {
            Toast.makeText(appContext, R.string.invalid_app, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Constants.mConfig = new Constants.Config(this);
            // The theme is set before setContentView so the inflated layout uses it; the dark-icon
            // setting picks AppTheme, otherwise AppTheme_Dark is used.
            setTheme(appAttributes.actionBarDarkIcon ? R.style.AppTheme : R.style.AppTheme_Dark);
            setContentView(R.layout.binuactivity_main);
            appBar = findViewById(R.id.appBar);
            toolbar = findViewById(R.id.toolbar);
            toolbar.setBackground(new ColorDrawable(appAttributes.actionBarColor));
            getWindow().setStatusBarColor(appAttributes.statusBarColor);
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            // The toolbar stays hidden until initDrawer shows it after the app page loads.
            toolbar.setVisibility(View.GONE);
            Util.clearFilterSelections(this);
            Stylesheet.init(this);
            Banner.init(this);

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(view -> Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show());
            fab.hide();

            ProgressBar progressBar = findViewById(R.id.content_progressbar);

            navigationView = findViewById(R.id.nav_view);
            mainContent = findViewById(R.id.main_content);
            appInfo = getApplicationInfo();

            // The splash is inflated into mainContent, so mainContent must be looked up first;
            // hideSplash later removes it by id.
            if (appAttributes.showSplash) {
                getLayoutInflater().inflate(R.layout.splash_screen, mainContent);
                ProgressBar splashProgress = findViewById(R.id.splash_progress);
            }

            Deployment deployment = appAttributes.deployment;
            System.out.println("Deploying to " + deployment);

            // Properties the proxy starts with, taken from the launch attributes and the build
            // config.
            HashMap<String, String> proxyProperties = new HashMap<>();
            proxyProperties.put("binuConfigUrl", appAttributes.configUrl);
            proxyProperties.put("binuAppId", Integer.toString(appAttributes.appId));
            proxyProperties.put("binuToken", "YOUR_BINU_TOKEN");
            proxyProperties.put("versionTag", BuildConfig.CORE_VERSION_TAG);
            proxyProperties.put("buildId", Integer.toString(appAttributes.buildId));
            proxyProperties.put("channel", appAttributes.channel);
            proxyProperties.put("productCode", appAttributes.productCode);
            ProxySettings proxySettings = new ProxySettings(deployment, proxyProperties);
            proxySettings.setConnectTimeout(10);
            proxySettings.setReadTimeout(10);
            proxySettings.setUseHttpInterceptor(Constants.mConfig.mUseHttpInterceptor);
            // To disable Binu's notification:
            proxySettings.disableNotification(getApplicationContext());
            // The saved state is handed to the ProxyInitListener together with this activity, and
            // the network listener is registered after the proxy instance is requested.
            BinuProxy.getInstance(this, proxySettings, new ProxyInitListener(this, savedInstanceState, this));
            BinuProxy.setOnNetworkChangeListener(new NetworkListener(this));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setAppAttributes(final @Nullable Bundle bundle){
        try{
            // Invalid attributes throw IllegalArgumentException and leave the static field null,
            // which onCreate answers with an invalid-app toast and finish.
            appAttributes = new BinuAppAttributes(this, bundle);
        } catch (IllegalArgumentException iae){
            BinuActivity.appAttributes = null;
        }
    }

    public static @Nullable
    BinuAppAttributes getAppAttributes() {
        return appAttributes;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until the app page loads, appNode is null, so only the dev config item can appear.
        if (appNode != null){
            menuNode = appNode.getMenu();
            // Nothing is added when there is no menu node or when the menu passed in is the side
            // drawer's own menu.
            if (menuNode == null || navigationView.getMenu() == menu){
                ;
            } else {
                for (final MenuItemNode menuItemNode : menuNode.getMenuItems()) {
                    final MenuAction menuAction = menuItemNode.getAction();
                    // Only items with a known action are added. The order is the item's position
                    // in menuNode, which onOptionsItemSelected reads back.
                    if (menuAction == null || menuAction == MenuAction.UNKNOWN)continue;
                    menu.add(Menu.NONE, menuAction.getId(), menuNode.getMenuItems().indexOf(menuItemNode), menuItemNode.getText())
                            .setIcon(menuAction.getIconRes());
                }
            }
        }
        if (appAttributes.includeDevMenu) {
            final MenuAction menuAction = MenuAction.CONFIG;
            menu.add(Menu.NONE, menuAction.getId(), MenuAction.LAST_ITEM_SEQ, menuAction.getTitle());
        }

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // In embedded mode the up arrow closes the activity.
        if (appAttributes.deployMode == BinuAppAttributes.DeployMode.EMBEDDED && id == android.R.id.home){
            finish();
            return true;
        }

        final String text = Integer.toString(item.getItemId());
        switch (MenuAction.getName(id)){
            case SHARE:
                MenuActionUtil.mi_share(this, item, appNode.getShareIntent());
                break;
            case ABOUT:
                // The item's order is its index in menuNode, set in onCreateOptionsMenu, so it
                // leads back to the node that holds the about message and title.
                MenuItemNode menuItemNode = menuNode.getMenuItemAt(item.getOrder());
                MenuActionUtil.mi_about(this, item, menuItemNode.getMessage(), menuItemNode.getTitle());
                break;
            case USAGE:
                MenuActionUtil.mi_trafficStats(this, item, appInfo.uid);
                break;
            case CONFIG:
                MenuActionUtil.mi_serverConfigs(this);
                break;
            case RATE:
                MenuActionUtil.mi_rateApp(this);
                break;
            case UNKNOWN:
                break;
        }

        // Every case, handled or not, still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        MenuActionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("menuItemId", menuItemId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Banner.update();
        // The static flag is cleared before going back, so the back step runs once each time the
        // flag is set.
        if (BinuWebView.externalMode) {
            BinuWebView.externalMode = false;
            onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only when the fullscreen attribute is set are the immersive flags reapplied each time
        // the window regains focus, with the action bar hidden as well.
        if (hasFocus && appAttributes.fullscreen) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)actionBar.hide();
        }
    }
}

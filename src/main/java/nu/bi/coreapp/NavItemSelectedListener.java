/*
 * Handles a tap in the navigation drawer. The item's order picks its MenuItemNode from the app's
 * drawer and is also saved as the activity's menuItemId, while the item's id picks the behaviour.
 * Built-in actions run through MenuActionUtil and return false. Content items and the bookmark
 * item may swap the bottom navigation, show a page and expand the app bar. The drawer is closed on
 * both paths.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import nu.bi.coreapp.layoutnodes.BottomNavNode;
import nu.bi.coreapp.layoutnodes.MenuItemNode;

public final class NavItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener {

    public final Context context;
    public final BinuActivity activity;

    public NavItemSelectedListener(final BinuActivity activity, final Context context) {
        super();
        this.activity = activity;
        this.context = context;
    }


    @Override
    public final boolean onNavigationItemSelected(final MenuItem item) {
        boolean handled = true;
        activity.menuItemId = item.getOrder();  // Store the menuItemId (last item clicked)
        // The order value, not the id, is used as the index into the drawer's items.
        final MenuItemNode navItemNode = activity.appNode.getDrawer().getMenuItemAt(item.getOrder());
        final int id = item.getItemId();
        String.format("nav:onNavigationItemSelected: id=%d", id);
        // Ids up to 32 are built-in menu actions, except for the bookmark item
        if (id <= MenuAction.MAX_ID && id != MenuAction.BOOKMARK.getId()) {
            switch (MenuAction.getName(id)) {
                case SHARE:
                    MenuActionUtil.mi_share(context, item, activity.appNode.getShareIntent());
                    break;
                case ABOUT:
                    MenuActionUtil.mi_about(context, item, navItemNode.getMessage(), navItemNode.getTitle());
                    break;
                case RATE:
                    MenuActionUtil.mi_rateApp(context);
                    break;
                case USAGE:
                    MenuActionUtil.mi_trafficStats(context, item, activity.appInfo.uid);
                    break;
                case CONFIG:
                    MenuActionUtil.mi_serverConfigs(context);
                    break;
            }
            // Returning false tells NavigationView not to show the action item as the selected
            // one.
            handled = false;
        } else {
            // A content item brings in the bottom navigation that its bnid names ("default"
            // without one) when the app defines it and another one, or none, is showing.
            final BottomNavNode bottomNav = id > MenuAction.MAX_ID ? activity.appNode.getBottomNav(navItemNode.getBottomNavId()) : null;
            // This is an identity comparison, so an item that names the bar already shown does not
            // rebuild it.
            if (bottomNav != null && bottomNav != activity.bottomNavNode) {
                activity.initBottomNav(navItemNode.getBottomNavId());
            }
            // Content items open their own click URL; the bookmark item opens the fixed bookmark
            // link.
            activity.showContent(id > MenuAction.MAX_ID ? navItemNode.getClickUrl() : MenuAction.BOOKMARK.getLink());
            activity.appBar.setExpanded(true);
        }
        activity.drawerLayout.closeDrawer(GravityCompat.START);
        return handled;
    }
}

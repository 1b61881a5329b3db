/*
 * Checks the side drawer, the bottom navigation bar, back handling and bookmarks, each built from
 * app XML that a test puts on the server before startApp. Menu items are fired by id, and waitFor
 * polls until the expected page text shows. Drawer state is read only after frames has drawn and
 * idled the window long enough for the drawer animation to finish. Bookmarks live in the
 * bookmarkDb shared preferences; tests fill these directly through activityPrefs to set up saved
 * entries or reach the limit. frames and swipeLeft reproduce a device's frame loop and a finger
 * gesture.
 */
package nu.bi.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import nu.bi.AppTestBase;
import nu.bi.binuapp.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTestBase {

    @Test
    public void theDrawerShowsItsItemsOpensTheirPagesRunsItsActionsAndExitsOnTheSecondBack() {
        // The default item's relative img is resolved against app.example and fetched through the
        // image host's upload path, with the full icon URL appended.
        server.put("app.example", "/app.xml", "<app title=\"Drawer\"><drawer>"
                + "<menuitem href=\"home.xml\" default=\"true\" img=\"icon.png\">Home</menuitem>"
                + "<menuitem href=\"news.xml\">News</menuitem>"
                + "<menuitem action=\"about\" msg=\"Made by us\">About</menuitem>"
                + "<menuitem action=\"config\">Settings</menuitem>"
                + "</drawer></app>");
        MainActivity activity = startApp();
        assertEquals("Home, News, About, Settings", titles(activity.navigationView.getMenu()));
        // Waits up to 5000 ms for the icon request and keeps its path.
        String icon = server.await("GET", "image.example", "/image/upload/", 5000).path;
        assertTrue(icon, icon.endsWith("/https://app.example/icon.png"));

        // The drawer opens by animation, which only moves on as frames are drawn, so isDrawerOpen
        // is checked after frames.
        activity.drawerLayout.openDrawer(GravityCompat.START);
        frames(activity, 500);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Opening a page from the drawer is expected to close the drawer once the page shows.
        activity.navigationView.getMenu().performIdentifierAction(34, 0);
        waitFor(() -> page(activity).contains("The app starts through the data-free proxy"));
        frames(activity, 500);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));

        // Action items open dialogs over the current page without replacing it, as the page check
        // after them shows.
        activity.navigationView.getMenu().performIdentifierAction(MenuAction.ABOUT.getId(), 0);
        assertEquals("About", MenuActionsTest.shownIn(ShadowDialog.getLatestDialog(), R.id.mi_title));
        assertEquals("Made by us", MenuActionsTest.shownIn(ShadowDialog.getLatestDialog(), R.id.mi_text));
        assertTrue(page(activity).contains("The app starts"));
        // An item with action config, even when titled Settings, opens the dialog titled Developer
        // Menu.
        activity.navigationView.getMenu().performIdentifierAction(MenuAction.CONFIG.getId(), 0);
        assertEquals("Developer Menu", MenuActionsTest.shownIn(ShadowDialog.getLatestDialog(), R.id.mi_title));

        // The first back press only shows the exit toast and opens the drawer, and frames gives
        // the drawer time to open; the second press finishes the activity.
        activity.onBackPressed();
        frames(activity, 1000);
        assertEquals(activity.getString(R.string.nav_drawer_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDrawerItemWithAnUnknownActionIsLeftOutAndTheOthersOpenTheirOwnPages() {
        // The item with the unknown action later is left out of the titles, and item 34 is
        // expected to be checked once the default page is shown.
        server.put("app.example", "/app.xml", "<app><drawer><menuitem action=\"later\">Later</menuitem>"
                + "<menuitem href=\"home.xml\">Home</menuitem><menuitem href=\"news.xml\" default=\"true\">News</menuitem></drawer></app>");
        MainActivity activity = startApp();
        assertEquals("Home, News", titles(activity.navigationView.getMenu()));
        assertTrue(page(activity).contains("The app starts through the data-free proxy"));
        assertTrue(activity.navigationView.getMenu().findItem(34).isChecked());

        activity.navigationView.getMenu().performIdentifierAction(33, 0);
        waitFor(() -> page(activity).contains("This sample app comes from the stand-in server"));
    }

    @Test
    public void aBottomNavigationDefaultPastTheShownItemsOpensTheFirst() {
        // Six items are given with the default on the sixth. Only five are shown, so the default
        // lies past them and the first item's page opens instead.
        server.put("app.example", "/app.xml", "<app><bottom_nav><menuitem href=\"home.xml\">A</menuitem>"
                + "<menuitem href=\"b.xml\">B</menuitem><menuitem href=\"c.xml\">C</menuitem><menuitem href=\"d.xml\">D</menuitem>"
                + "<menuitem href=\"e.xml\">E</menuitem><menuitem href=\"news.xml\" default=\"true\">F</menuitem></bottom_nav></app>");
        MainActivity activity = startApp();
        assertEquals("A, B, C, D, E", titles(activity.bottomNavView.getMenu()));
        assertTrue(page(activity).contains("This sample app comes from the stand-in server"));
    }

    @Test
    public void aSingleDrawerItemLocksTheDrawer() {
        // A drawer with a single item is expected to be locked closed.
        server.put("app.example", "/app.xml", "<app><drawer><menuitem href=\"home.xml\" default=\"true\">Home</menuitem></drawer></app>");
        MainActivity activity = startApp();
        assertEquals("Home", titles(activity.navigationView.getMenu()));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void theBottomNavigationShowsItsItemsAndTheirPagesAndADrawerItemBringsInItsOwn() {
        // The drawer's Sport item names bnid sport, which matches the second bottom_nav by its
        // bnid; the bottom_nav without a bnid is shown at start.
        server.put("app.example", "/app.xml", "<app title=\"Tabs\"><drawer>"
                + "<menuitem href=\"home.xml\" default=\"true\">Home</menuitem>"
                + "<menuitem href=\"football.xml\" bnid=\"sport\">Sport</menuitem></drawer>"
                + "<bottom_nav><menuitem href=\"home.xml\" segmentid=\"a\">A</menuitem>"
                + "<menuitem href=\"news.xml\" segmentid=\"b\" default=\"true\">B</menuitem>"
                + "<menuitem href=\"c.xml\" segmentid=\"c\">C</menuitem><menuitem href=\"d.xml\" segmentid=\"d\">D</menuitem>"
                + "<menuitem href=\"e.xml\" segmentid=\"e\">E</menuitem><menuitem href=\"f.xml\" segmentid=\"f\">F</menuitem></bottom_nav>"
                + "<bottom_nav bnid=\"sport\"><menuitem href=\"football.xml\" segmentid=\"s1\">Football</menuitem>"
                + "<menuitem href=\"tennis.xml\" segmentid=\"s2\">Tennis</menuitem></bottom_nav></app>");
        server.put("app.example", "/football.xml", "<doc title=\"Football\"><md>Football scores</md></doc>");
        MainActivity activity = startApp();
        waitFor(() -> page(activity).contains("The app starts through the data-free proxy"));
        assertEquals("A, B, C, D, E", titles(activity.bottomNavView.getMenu()));
        assertEquals(View.VISIBLE, activity.bottomNavView.getVisibility());

        // Switching tabs loads that tab's page, which the test awaits by its text.
        activity.bottomNavView.getMenu().performIdentifierAction(0, 0);
        waitFor(() -> page(activity).contains("This sample app comes from the stand-in server"));

        // After the drawer item is opened, the bar is expected to show the sport group's items in
        // place of the default five.
        activity.navigationView.getMenu().performIdentifierAction(34, 0);
        waitFor(() -> page(activity).contains("Football scores"));
        assertEquals("Football, Tennis", titles(activity.bottomNavView.getMenu()));
    }

    @Test
    public void aPageIsBookmarkedFromItsMenuListedUnderBookmarksOpenedAndSwipedAway() {
        server.put("app.example", "/app.xml", "<app><drawer><menuitem href=\"saved.xml\" default=\"true\">Saved</menuitem>"
                + "<menuitem href=\"news.xml\">News</menuitem></drawer></app>");
        // saved.xml declares a bookmark tag with a title, a thumbnail and a description, which the
        // toolbar's bookmark action saves.
        server.put("app.example", "/saved.xml", "<doc title=\"Saved\"><bookmark title=\"A saved page\" thumburl=\"t.png\">"
                + "Worth reading</bookmark><md>Saved page text</md></doc>");
        MainActivity activity = startApp();
        assertEquals("Saved, News", titles(activity.navigationView.getMenu()));

        // Bookmarking adds a Bookmarks entry to the drawer. The drawer is opened and drawn before
        // its titles are read.
        activity.toolbar.getMenu().performIdentifierAction(MenuAction.BOOKMARK.getId(), 0);
        activity.drawerLayout.openDrawer(GravityCompat.START);
        frames(activity, 1000);
        assertEquals("Saved, News, Bookmarks", titles(activity.navigationView.getMenu()));

        // The bookmarks list shows the saved title and description; tapping the first row opens
        // the saved page itself.
        activity.navigationView.getMenu().performIdentifierAction(MenuAction.BOOKMARK.getId(), 0);
        waitFor(() -> page(activity).contains("A saved page"));
        assertTrue(page(activity), page(activity).contains("Worth reading"));
        RecyclerView list = activity.findViewById(R.id.recyclerview_fragment);
        list.getChildAt(0).performClick();
        waitFor(() -> page(activity).contains("Saved page text"));

        // Back returns to the list. A left swipe on the row is expected to remove it from both the
        // adapter and bookmarkDb.
        activity.onBackPressed();
        waitFor(() -> page(activity).contains("A saved page"));
        RecyclerView bookmarks = activity.findViewById(R.id.recyclerview_fragment);
        swipeLeft(bookmarks);
        waitFor(() -> bookmarks.getAdapter().getItemCount() == 0);
        assertTrue(activity.getSharedPreferences("bookmarkDb", 0).getAll().isEmpty());
    }

    @Test
    public void theBookmarksShownBeforeTheActivityIsRecreatedAreShownAfterIt() {
        // A bookmark is written straight into bookmarkDb: the key is the page URL and the value is
        // a set of key=value strings.
        activityPrefs("bookmarkDb").edit().putStringSet("https://app.example/news.xml?binuTag=2",
                new java.util.HashSet<>(java.util.Arrays.asList("title=Saved news", "thumbUrl=https://app.example/t.png", "days=2"))).commit();
        // Built with a main launcher intent and kept as a controller, so that the same activity
        // can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        waitFor(() -> shownDocument(controller.get()) != null);
        controller.get().navigationView.getMenu().performIdentifierAction(MenuAction.BOOKMARK.getId(), 0);
        waitFor(() -> page(controller.get()).contains("Saved news"));

        // recreate tears down and rebuilds the activity with its saved state. The list and the
        // checked Bookmarks item must come back once appNode is loaded again.
        controller.recreate();
        waitFor(() -> controller.get().appNode != null && page(controller.get()).contains("Saved news"));
        assertTrue(controller.get().navigationView.getMenu().findItem(MenuAction.BOOKMARK.getId()).isChecked());
    }

    @Test
    public void aBookmarkPastTheLimitIsRefusedWithItsText() {
        // Ten entries fill bookmarkDb up to the limit, so one more bookmark is refused with a
        // toast and the count stays at ten.
        for (int i = 0; i < 10; i++) {
            activityPrefs("bookmarkDb").edit().putStringSet("https://app.example/" + i + ".xml", new java.util.HashSet<>()).commit();
        }
        server.put("app.example", "/home.xml", "<doc title=\"Home\"><bookmark title=\"Home\"/><md>Home</md></doc>");
        MainActivity activity = startApp();
        activity.toolbar.getMenu().performIdentifierAction(MenuAction.BOOKMARK.getId(), 0);
        assertEquals("Bookmark limit reached (10)", ShadowToast.getTextOfLatestToast());
        assertEquals(10, activityPrefs("bookmarkDb").getAll().size());
    }

    /** Runs the main looper for this long, drawing the screen at each frame as a device does. */
    public static void frames(MainActivity activity, long millis) {
        // The canvas matches the decor view's size, so each draw covers the whole window.
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // One 16 ms step per frame. For example, 500 ms gives t = 0, 16, … 496, which is 32 frames
        // and 512 ms idled, because the last step still starts below the limit.
        for (long t = 0; t < millis; t += 16) {
            screen.draw(canvas);
            idleFor(16);
        }
    }

    /**
     * Reads the named preferences in private mode through the application, so they can be filled
     * before any activity exists.
     */
    public static android.content.SharedPreferences activityPrefs(String name) {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** A finger drawn from the right edge of the first row to the left edge of the list. */
    public static void swipeLeft(RecyclerView list) {
        // The gesture starts at the mid-height of the first visible row, 10 px in from the list's
        // right edge.
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart each step x/10 to the left, so the last move lands at 0. For
        // example, x = 1070 moves 107 px per step.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        // The release comes at 220 ms, after the last move, and the idle that follows lets the
        // swipe's animation and removal finish.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
        idleFor(1000);
    }
}

/*
 * Robolectric tests of how the app renders page content: markdown, images, lists in several
 * layouts, filters and favourites, cards, buttons, tabs, stylesheets, start-up dialogs, bookmarks
 * and unknown tags. `show` serves an app page whose drawer opens p.xml by default and
 * q.xml?list_id=favs second, along with the page under test, a Q page reading Arrived and the PNG,
 * then starts the app. Tests click or touch views and read the results through the base class's
 * page, open and shown helpers. Many replace /p.xml on the server and reopen drawer item 0, so one
 * activity shows several pages. MainActivityTest reuses PNG and loaded.
 */
package nu.bi.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import nu.bi.AppTestBase;
import nu.bi.binuapp.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/**
 * Native graphics mode gives real bitmap decoding and real layout measurement, which `loaded` and
 * the height and outline checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentPagesTest extends AppTestBase {
    /** A 40x20 red PNG. */
    public static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAIAAABwJOjsAAAAJElEQVR4nO3NMQ0AAAwEofdvupVxCwk7uy3RrGKxWCwWi8WJB336HQ594lo5AAAAAElFTkSuQmCC");

    /**
     * Only the opening tag, because `show` appends the drawer and closes it; callers may add
     * children such as analysis, style or dialog tags after it.
     */
    public static final String APP = "<app title=\"T\">";

    /**
     * Starts an app (its APP page starts with app) whose drawer opens app.example/p.xml, this page,
     * first, and q.xml?list_id=favs second.
     */
    public MainActivity show(String app, String page) {
        // The first item's default="true" makes p.xml the first page shown, and the second item's
        // list_id=favs links it to the list with id favs.
        server.put("app.example", "/app.xml", app + "<drawer><menuitem href=\"p.xml\" default=\"true\">"
                + "P</menuitem><menuitem href=\"q.xml?list_id=favs\">Q</menuitem></drawer></app>");
        // Later `server.put` calls on /p.xml replace this page for its next load.
        server.put("app.example", "/p.xml", page);
        server.put("app.example", "/q.xml", "<doc title=\"Q\"><md>Arrived</md></doc>");
        server.put("app.example", "/pic.png", PNG);
        return startApp();
    }

    /** Taps the drawer item at this position and waits for the page with this title. */
    public static void waitForText(MainActivity activity, String text) {
        // This only polls until the whole text of main_content equals `text`, so the caller must
        // already have started the navigation, as the list test does with `row.performClick()`.
        waitFor(() -> shown(activity.findViewById(R.id.main_content)).equals(text));
    }

    /** The text of the page that a pager shows. */
    public static String shownPage(ViewPager pager) {
        // scrolls on as each drawn frame does
        pager.computeScroll();
        // After computeScroll, the child whose left edge equals the scroll offset is the page in
        // view; the empty string means the pager rests between pages.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return shown(pager.getChildAt(i));
            }
        }
        return "";
    }

    /** What the refresh widget calls once the user has pulled the page down far enough. */
    public static void pullDown(MainActivity activity) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                activity.findViewById(R.id.swiperefresh_widget), "mListener")).onRefresh();
    }

    public static int textColor(TextView view, int at) {
        // Takes the first ForegroundColorSpan covering that offset and throws if none does.
        return ((Spanned) view.getText()).getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    public static void touch(View view, int action, float x, float y) {
        // The same uptime serves as both down time and event time, with meta state 0.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** True once the drawable shows the 40x20 picture, not a placeholder. */
    public static boolean loaded(Drawable drawable) {
        // The picture's width is twice its height (40 == 2 × 20), so a null drawable or one with
        // other proportions counts as not yet loaded.
        return drawable != null && drawable.getIntrinsicWidth() == 2 * drawable.getIntrinsicHeight();
    }

    public static int color(View view) {
        // The background is cast to ColorDrawable, so a view with any other background throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void markdownShowsItsStyledTextItsImageAndOpensItsLinkInTheApp() {
        // The markdown holds a heading, an inline link to q.xml and an image, in that order.
        MainActivity activity = show(APP, "<doc title=\"P\"><md>\n# Head\n\nGo [there](q.xml) now\n\n![pic](pic.png)\n</md></doc>");
        TextView md = page(activity, "P").findViewById(R.id.markdown_text);
        // The first ImageSpan's drawable starts out as a placeholder, so the test waits for the
        // real picture.
        waitFor(() -> loaded(((Spanned) md.getText()).getSpans(0, md.length(), ImageSpan.class)[0].getDrawable()));

        // The # and the link markup are dropped, leaving Head, a blank line and the link text.
        assertTrue(md.getText().toString().startsWith("Head\n\nGo there"));
        // Offset 7 falls on the o of "Go" (H is 0, the two newlines are 4 and 5, G is 6), and that
        // text must have the default colour.
        assertEquals(0xFF212121, textColor(md, 7));
        // The image was requested through the image server's upload path, with its relative src
        // resolved against the page.
        assertTrue(server.await("GET", "image.example", "/image/upload/", 0).path.endsWith("/https://app.example/pic.png"));
        // The tap lands two characters into "there": x is the layout position of that offset and y
        // is 5 px above the baseline, both shifted by the view's padding.
        int at = md.getText().toString().indexOf("there") + 2;
        Layout layout = md.getLayout();
        float x = layout.getPrimaryHorizontal(at) + md.getTotalPaddingLeft();
        float y = layout.getLineBaseline(layout.getLineForOffset(at)) + md.getTotalPaddingTop() - 5;
        touch(md, MotionEvent.ACTION_DOWN, x, y);
        touch(md, MotionEvent.ACTION_UP, x, y);
        // The link opens q.xml inside the app, and its page shows Arrived.
        assertEquals("Arrived", shown(page(activity, "Q")));
    }

    @Test
    public void anImageLoadsThroughTheImageServerAndATapOpensItsPage() {
        MainActivity activity = show(APP, "<doc title=\"P\"><img src=\"pic.png\" href=\"q.xml\"/></doc>");
        // The page holds only the img, so the image view is content_linear's first child.
        ImageView image = (ImageView) ((ViewGroup) page(activity, "P").findViewById(R.id.content_linear)).getChildAt(0);
        waitFor(() -> loaded(image.getDrawable()));

        assertTrue(server.await("GET", "image.example", "/image/upload/", 0).path.endsWith("/https://app.example/pic.png"));
        // The img's href makes the whole image view open q.xml.
        image.performClick();
        assertEquals("Arrived", shown(page(activity, "Q")));
    }

    @Test
    public void listRowsShowTheirItemsInEachLayoutAndATapOpensTheItemsPage() {
        MainActivity activity = show(APP, "<doc title=\"P\"/>");
        // Each layout reuses the activity: /p.xml is replaced and drawer item 0 is reopened under
        // the layout's name as the page title.
        for (String layout : new String[] {"linear", "relative", "fav_r", "list1"}) {
            server.put("app.example", "/p.xml", "<doc title=\"" + layout + "\"><list layout=\"" + layout + "\">"
                    + "<item href=\"q.xml\"><img src=\"pic.png\"/><md>Row one</md></item></list></doc>");
            RecyclerView list = open(activity, 0, layout).findViewById(R.id.recyclerview_fragment);
            ViewGroup row = (ViewGroup) list.getChildAt(0);

            // A row of zero height would mean the layout never measured it.
            assertTrue(layout, row.getHeight() > 0);
            // list1 rows hold a bare layout: the code binds nothing into it
            if (!layout.equals("list1")) {
                assertEquals("Row one", shown(row));
                // This relies on the row's child order, with the image as its next-to-last child.
                waitFor(() -> loaded(((ImageView) row.getChildAt(row.getChildCount() - 2)).getDrawable()));
            }
            // Tapping the row opens q.xml, whose text Arrived must then fill main_content.
            row.performClick();
            waitForText(activity, "Arrived");
        }
    }

    @Test
    public void aFilterFiltersTheRowsAndIsRememberedAndFavouritesGoToPagesWithTheListId() {
        // The favs list allows one selected item (maxselected="1"), and its filter offers #ALL and
        // tag a.
        MainActivity activity = show(APP, "<doc title=\"P\"><list id=\"favs\" action=\"fav\" maxselected=\"1\">"
                + "<filter id=\"f\" prompt=\"Show\"><option value=\"#ALL\">All</option><option value=\"a\">A</option></filter>"
                + "<item id=\"i1\" tags=\"a\" href=\"q.xml\"><md>Alpha</md></item>"
                + "<item id=\"i2\" tags=\"b\" href=\"q.xml\"><md>Beta</md></item></list></doc>");
        RecyclerView list = page(activity, "P").findViewById(R.id.recyclerview_fragment);
        // The filter's prompt and selected option come first, then one line per item.
        assertEquals("Show\nAll\nAlpha\nBeta", shown(list));

        ((CheckBox) list.getChildAt(1).findViewById(R.id.fav_toggle)).performClick();
        // Row 1 (Alpha; row 0 is the filter) was checked first, so checking Beta goes past
        // maxselected: a toast is shown and Beta stays unchecked.
        CheckBox beta = list.getChildAt(2).findViewById(R.id.fav_toggle);
        beta.performClick();
        assertEquals("too many items have been selected", ShadowToast.getTextOfLatestToast());
        assertFalse(beta.isChecked());

        ((Spinner) list.findViewById(R.id.filter_spinner)).setSelection(1);
        // Choosing option 1 (tag a) hides Beta, whose tag is b.
        waitFor(() -> shown(list).equals("Show\nA\nAlpha"));

        // Opening the second drawer item appends list_val=i1, the id of the one favourite, after
        // list_id=favs.
        open(activity, 1, "Q");
        assertNotNull(server.await("GET", "app.example", "/q.xml?list_id=favs&list_val=i1", 0));
        // Reopening P must restore both the filter choice and Alpha's checked box.
        RecyclerView again = open(activity, 0, "P").findViewById(R.id.recyclerview_fragment);
        waitFor(() -> shown(again).equals("Show\nA\nAlpha"));
        assertTrue(((CheckBox) again.getChildAt(1).findViewById(R.id.fav_toggle)).isChecked());
    }

    @Test
    public void cardsOpenTheirPagesButtonsPushOrReloadAndTabsPageFromTheDefaultTab() {
        // r.xml is served as the page of the default tab used later.
        server.put("app.example", "/r.xml", "<doc title=\"R\"><md>Second</md></doc>");
        MainActivity activity = show(APP, "<doc title=\"P\"><cards><item href=\"q.xml\"><md>Card one</md></item></cards>"
                + "<button href=\"q.xml\" type=\"nav\">Go</button><button type=\"refresh\">Again</button></doc>");
        ViewGroup content = page(activity, "P").findViewById(R.id.content_linear);
        // The cards element is content_linear's first child, a RecyclerView whose first child is
        // the card.
        CardView card = (CardView) ((RecyclerView) content.getChildAt(0)).getChildAt(0);
        // The card's markdown and the two button labels appear in page order.
        assertEquals("Card one\nGo\nAgain", shown(content));

        card.performClick();
        assertEquals("Arrived", shown(page(activity, "Q")));
        // Back returns to P after each opened page, so the next lookup finds P's views.
        activity.onBackPressed();
        // The first button1 in P is the nav button, which opens q.xml.
        page(activity, "P").findViewById(R.id.button1).performClick();
        assertEquals("Arrived", shown(page(activity, "Q")));
        activity.onBackPressed();

        // /p.xml now holds tabs, and clicking the refresh button (content_linear's third child)
        // reloads P so that the tabs page appears.
        server.put("app.example", "/p.xml", "<doc title=\"Tabs\"><tabs><menuitem href=\"q.xml\">One</menuitem>"
                + "<menuitem href=\"r.xml\" default=\"true\">Two</menuitem></tabs></doc>");
        ((ViewGroup) page(activity, "P").findViewById(R.id.content_linear)).getChildAt(2).findViewById(R.id.button1).performClick();
        View tabs = page(activity, "Tabs");
        ViewPager pager = tabs.findViewById(R.id.viewpager_content);
        // Both tab labels show and the tab bar has a height.
        assertEquals("One\nTwo", shown(tabs.findViewById(R.id.tab_content)));
        assertTrue(tabs.findViewById(R.id.tab_content).getHeight() > 0);
        // The pager starts on r.xml, because the default tab Two takes precedence over the first
        // tab.
        waitFor(() -> shownPage(pager).equals("Second"));
        ((TabLayout) tabs.findViewById(R.id.tab_content)).getTabAt(0).select();
        // Selecting tab 0 moves the pager to q.xml.
        waitFor(() -> shownPage(pager).equals("Arrived"));
    }

    @Test
    public void analysisSendsItsEventAdsAndUnknownTagsTakeNoRoomAndPullToRefreshShowsAnErrorForANonDocPage() {
        // The app-level analysis tag turns on tracking for site 3, and the page's analysis tag
        // sends one event.
        MainActivity activity = show(APP + "<analysis platform=\"piwik\" siteid=\"3\"/>", "<doc title=\"P\">"
                + "<analysis category=\"cat\" action=\"act\" name=\"nm\"/><adview/><unknown>Skipped</unknown><md>Only this</md></doc>");
        ViewGroup content = page(activity, "P").findViewById(R.id.content_linear);
        // Of analysis, adview, unknown and md, only md adds a view.
        assertEquals(1, content.getChildCount());
        assertEquals("Only this", shown(content));
        // The event request carries site 3 and the category, action and name from the tag.
        waitFor(() -> server.requests().toString().contains("GET stats.example/?idsite=3&rec=1&e_c=cat&e_a=act&e_n=nm"));

        // After a pull to refresh, the html root is rejected because it is not doc, and
        // main_content shows the content error text.
        server.put("app.example", "/p.xml", "<html>Not a page</html>");
        pullDown(activity);
        waitForText(activity, "Content error\n\nThis page could not be shown.");
    }

    @Test
    public void inlineAndLinkedStylesheetsStyleMarkdownListsCardsAndTabs() {
        // The linked sheet colours md paragraphs and the tabs background, while the inline style
        // sets the list background and two card columns, so both sources must apply together.
        server.put("app.example", "/style.css", "md p { color: #00AA00; } tabs { background-color: #DDFFDD; }");
        MainActivity activity = show("<app styleurl=\"style.css\"><style>list { background-color: #EEEEFF; } cards { columns: 2; }</style>",
                "<doc title=\"P\"><md>Green</md><cards><item><md>Card</md></item></cards></doc>");
        View page = page(activity, "P");
        // Colours are compared as opaque ARGB: FF followed by the CSS hex value.
        assertEquals(0xFF00AA00, textColor(page.findViewById(R.id.markdown_text), 0));
        RecyclerView cards = page.findViewById(R.id.recyclerview_fragment);
        // columns: 2 becomes a staggered grid with two spans.
        assertEquals(2, ((StaggeredGridLayoutManager) cards.getLayoutManager()).getSpanCount());

        server.put("app.example", "/p.xml", "<doc title=\"L\"><list><item><md>Row</md></item></list></doc>");
        // Each reload of /p.xml under a new title checks one more rule: the list background from
        // the inline style, then the tabs background from the linked sheet.
        assertEquals(0xFFEEEEFF, color(open(activity, 0, "L").findViewById(R.id.recyclerview_fragment)));
        server.put("app.example", "/p.xml", "<doc title=\"T\"><tabs><menuitem href=\"q.xml\">One</menuitem></tabs></doc>");
        assertEquals(0xFFDDFFDD, color(open(activity, 0, "T").findViewById(R.id.tab_content)));
    }

    @Test
    public void aFailedStylesheetRequestShowsTheStartUpDialogOnce() {
        // The stylesheet fails once, yet the app still starts and exactly one dialog is shown.
        server.failNext("app.example", "/style.css", 500, "Internal Server Error", null, 1);
        show("<app styleurl=\"style.css\"><dialog action=\"view\" mode=\"always\">Hello</dialog>", "<doc title=\"P\"/>");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aStylesheetThatArrivesLaterReachesTheStylesAlreadyBuilt() {
        server.put("app.example", "/style.css", "md p { color: #00AA00; }");
        // Here the app page itself holds the md, which renders into markdown_main.
        server.put("app.example", "/app.xml", "<app title=\"T\" styleurl=\"style.css\"><md>Text</md></app>");
        MainActivity activity = launch();
        TextView md = activity.findViewById(R.id.markdown_main);
        // Waits for the text before reading its colour, which must come from the stylesheet.
        waitFor(() -> md.length() > 0);
        assertEquals(0xFF00AA00, textColor(md, 0));

        // A new sheet served before the pull to refresh must recolour the same TextView, so styles
        // already applied are updated.
        server.put("app.example", "/style.css", "md p { color: #AA0000; }");
        pullDown(activity);
        waitFor(() -> textColor(md, 0) == 0xFFAA0000);
    }

    @Test
    public void markdownImagesAfterOneThatFailsStillLoad() {
        // gone.png is never put on the server, so the first image fails, and the second ImageSpan
        // must still load.
        MainActivity activity = show(APP, "<doc title=\"P\"><md>\n![gone](gone.png)\n\n![pic](pic.png)\n</md></doc>");
        TextView md = page(activity, "P").findViewById(R.id.markdown_text);
        waitFor(() -> loaded(((Spanned) md.getText()).getSpans(0, md.length(), ImageSpan.class)[1].getDrawable()));
    }

    @Test
    public void anImagesClickUrlOpensItsPageAndItemsWithoutChildrenOrWithTextBeforeTheirTagsAreListed() {
        // clickUrl on an img opens its page just as href does.
        MainActivity activity = show(APP, "<doc title=\"P\"><img src=\"pic.png\" clickUrl=\"q.xml\"/></doc>");
        ((ViewGroup) page(activity, "P").findViewById(R.id.content_linear)).getChildAt(0).performClick();
        assertEquals("Arrived", shown(page(activity, "Q")));

        // One item has no children and one has text before its md; both count as items, though
        // only Row two shows any text.
        server.put("app.example", "/p.xml", "<doc title=\"L\"><list><item href=\"q.xml\"/>"
                + "<item>Note <md>Row two</md></item></list></doc>");
        RecyclerView list = open(activity, 0, "L").findViewById(R.id.recyclerview_fragment);
        assertEquals(2, list.getAdapter().getItemCount());
        waitFor(() -> shown(list).equals("Row two"));
    }

    @Test
    public void storedBookmarksWithAnEqualsSignOrAnEmptyValueAreListed() {
        // The set is written with commit before the app starts. Its title holds a second = sign,
        // so the expected title 1+1=2 is everything after the first one, and the empty description
        // must not stop the entry from being listed.
        RuntimeEnvironment.getApplication().getSharedPreferences("bookmarkDb", 0).edit().putStringSet("https://app.example/q.xml",
                new HashSet<>(Arrays.asList("title=1+1=2", "description=", "thumbUrl=https://app.example/pic.png"))).commit();
        MainActivity activity = show(APP, "<doc title=\"P\"/>");
        // The bookmark menu action is triggered directly through its menu id.
        activity.navigationView.getMenu().performIdentifierAction(MenuAction.BOOKMARK.getId(), 0);
        // Waits until the bookmarks page shows the stored title.
        waitFor(() -> page(activity).equals("1+1=2"));
    }

    @Test
    public void anAlwaysDialogAfterAOnceDialogKeepsTheOnceDialogFromShowingAgain() {
        // The first start shows both dialogs. A second startApp adds only the always dialog, so
        // the once dialog with id tip stays remembered even though another dialog followed it.
        show("<app title=\"T\"><dialog mode=\"once\" id=\"tip\">Once</dialog><dialog>Always</dialog>", "<doc title=\"P\"/>");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        startApp();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void anEmptyLinkedStyleRootStartsTheAppAndBlocksWithoutASpaceAndCardCornersApply() {
        // The linked sheet is an empty style root.
        server.put("app.example", "/style.xml", "<style/>");
        MainActivity activity = show("<app title=\"T\" styleurl=\"style.xml\"><style>list{ background-color: #EEEEFF; }</style>",
                "<doc title=\"P\"><cards><item><md>Card</md></item></cards></doc>");
        CardView card = (CardView) ((RecyclerView) page(activity, "P").findViewById(R.id.recyclerview_fragment)).getChildAt(0);
        // the card's own rounded background, as a draw bounds it
        Outline outline = new Outline();
        // The card's background is bounded to 100×50 so that its outline can be read, and the
        // corner radius must be 4.
        card.getBackground().setBounds(0, 0, 100, 50);
        card.getBackground().getOutline(outline);
        assertEquals(4f, outline.getRadius(), 0f);

        // The inline list background still applies when the linked sheet is empty.
        server.put("app.example", "/p.xml", "<doc title=\"L\"><list><item><md>Row</md></item></list></doc>");
        assertEquals(0xFFEEEEFF, color(open(activity, 0, "L").findViewById(R.id.recyclerview_fragment)));
    }
}

/*
 * Robolectric tests that start MainActivity against the pages that `server` serves for
 * app.example. They check the first screen: its title, the drawer's menu titles and the first
 * page's markdown. Two tests make /app.xml fail or serve a doc that is no app page, then check the
 * error dialog and the developer menu. One reads the spans of the rendered markdown, and another
 * serves an image given only a height and checks its scaled size. The `size` helper reads the text
 * size at an offset so the span test can compare a heading with a list item.
 */
package nu.bi.binuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.ViewGroup;
import android.widget.ImageView;

import nu.bi.AppTestBase;
import nu.bi.coreapp.ContentPagesTest;
import nu.bi.coreapp.MarkdownView;
import nu.bi.coreapp.R;
import nu.bi.coreapp.styles.InternalURLSpan;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsAndShowsTheAppPageWithItsDrawerAndFirstPage() {
        // The expected title, menu titles and text all come from the pages the server holds for
        // app.example when no test overrides them.
        MainActivity activity = startApp();

        assertEquals("Home", activity.getTitle());
        assertEquals("Home, News", titles(activity.navigationView.getMenu()));
        // A null lookup shows that the splash layout has been replaced once the app page has
        // loaded.
        assertNull(activity.findViewById(R.id.splash_content));
        MarkdownView page = activity.findViewById(R.id.markdown_text);
        assertTrue(page.getText().toString().startsWith("Welcome\n\nThis sample app comes from the stand-in server"));
    }

    @Test
    public void aServerErrorOnTheAppPageShowsTheErrorDialog() {
        // The next request for /app.xml answers with status 500 and this reason text, so the first
        // load of the app page fails.
        server.failNext("app.example", "/app.xml", 500, "Internal Server Error", null, 1);
        MainActivity activity = launch();
        // The dialog appears asynchronously, so the test polls for it before reading its text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        String message = dialogText(android.R.id.message);
        // The message must hold the full URL, the host, and the reason followed by its status
        // code.
        assertTrue(message, message.contains("https://app.example/app.xml") && message.contains("app.example")
                && message.contains("Internal Server Error (error 500)"));
        // The activity stays open while the dialog is up, and clicking its positive button
        // (button1) is what makes it finish.
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void aPageThatIsNoAppPageOpensTheDeveloperMenu() {
        // The app page is served as a document whose root is doc rather than app.
        server.put("app.example", "/app.xml", "<doc title=\"Not an app\"/>");
        MainActivity activity = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // The rejection shows as a toast with the reason and a dialog whose title view reads
        // Developer Menu, and the activity stays open.
        assertEquals("Invalid App page", ShadowToast.getTextOfLatestToast());
        assertEquals("Developer Menu", dialogText(R.id.mi_title));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rendersMarkdownWithItsHeadingListAndLink() {
        MarkdownView page = startApp().findViewById(R.id.markdown_text);
        Spanned text = (Spanned) page.getText();
        String shown = text.toString();

        // Offsets of the heading and of the first list item, used to compare the text sizes at
        // each.
        int heading = shown.indexOf("Welcome");
        int item = shown.indexOf("Open the drawer");
        // Each bullet renders as U+2022 followed by two spaces, and the second item's line starts
        // with a space before its bullet.
        assertTrue(shown.contains("\u2022  Open the drawer for the pages\n \u2022  Pull down"));
        // The heading must render larger than the list item.
        assertTrue(size(text, heading) > size(text, item));
        // Exactly one internal link span covers the link text, and it points at the link resolved
        // to an absolute URL.
        InternalURLSpan[] links = text.getSpans(0, text.length(), InternalURLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://app.example/news.xml", links[0].url);
        assertEquals("Read the news", shown.substring(text.getSpanStart(links[0]), text.getSpanEnd(links[0])));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageGivenOnlyAHeightIsScaledToThatHeight() {
        // The option dw_0,dh_10 gives the image no width and a height of 10.
        server.put("app.example", "/home.xml", "<doc title=\"Home\"><img src=\"pic.png\" binuimgopt=\"dw_0,dh_10\"/></doc>");
        server.put("app.example", "/pic.png", ContentPagesTest.PNG);
        MainActivity activity = startApp();
        // The page holds only this img, so the image view is the first child of content_linear.
        ImageView image = (ImageView) ((ViewGroup) activity.findViewById(R.id.content_linear)).getChildAt(0);
        // Waits until the real picture has been decoded, not a placeholder.
        waitFor(() -> ContentPagesTest.loaded(image.getDrawable()));
        // An intrinsic height of 10 shows the picture was scaled to the requested height.
        assertEquals(10, image.getDrawable().getIntrinsicHeight());
    }

    /**
     * Returns the size of the last AbsoluteSizeSpan that getSpans gives for the one character at
     * `at`. If no size span covers it, `spans.length - 1` is -1 and an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static int size(Spanned text, int at) {
        AbsoluteSizeSpan[] spans = text.getSpans(at, at + 1, AbsoluteSizeSpan.class);
        return spans[spans.length - 1].getSize();
    }
}

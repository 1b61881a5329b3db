/*
 * Checks what the app shows as it starts: dialogs declared in app XML, the first-run welcome tabs,
 * the data-free banner, and attributes handed in by a host activity. Robolectric's list of shown
 * dialogs keeps growing across startApp calls within one test, so dialogs takes a skip index to
 * read only the later ones. Host extends BinuActivity and takes its attributes from a static
 * Bundle, which host fills before building the activity. Connectivity is changed by swapping the
 * shadow's active network and then sending the connectivity broadcast.
 */
package nu.bi.coreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import nu.bi.AppTestBase;
import nu.bi.binuapp.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppTestBase {

    /** "title: message" of each dialog shown since the first ones, comma separated. */
    public static String dialogs(int skip) {
        // Example: once Notice and Tip have been shown, dialogs(0) gives "Notice: Service ends
        // soon, Tip: Pull down to reload" and dialogs(1) gives only the Tip part. Any shown dialog
        // that is not an AlertDialog makes the cast throw.
        StringBuilder shown = new StringBuilder();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = skip; i < dialogs.size(); i++) {
            AlertDialog dialog = (AlertDialog) dialogs.get(i);
            shown.append(shown.length() > 0 ? ", " : "").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage());
        }
        return shown.toString();
    }

    @Test
    public void viewDialogsShowTheirTitleAndTextAlwaysOrOnceAndFinishEndsTheApp() {
        // The first dialog is expected on every start, and confirming it finishes the app through
        // onexit. The once dialog with id tip shows only on the first start.
        server.put("app.example", "/app.xml", "<app><dialog title=\"Notice\" onexit=\"finish\">Service ends soon</dialog>"
                + "<dialog mode=\"once\" id=\"tip\" title=\"Tip\">Pull down to reload</dialog>"
                + "<drawer><menuitem href=\"home.xml\" default=\"true\">Home</menuitem></drawer></app>");
        startApp();
        assertEquals("Notice: Service ends soon, Tip: Pull down to reload", dialogs(0));

        // The dialogs counted before the second start are skipped, so only the dialogs from that
        // start are read.
        int before = ShadowDialog.getShownDialogs().size();
        MainActivity again = startApp();
        assertEquals("Notice: Service ends soon", dialogs(before));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(again.isFinishing());
    }

    @Test
    public void theShareAndRateDialogsAppearOnceTheNavigationsPassTheirCount() {
        // Both dialogs have atcount 3. Three navigations in the first run show neither, and the
        // next start is expected to show both, the rate dialog under the default title Rate App.
        server.put("app.example", "/app.xml", "<app><share action=\"send\" text=\"Get the app\">Share</share>"
                + "<dialog action=\"share\" atcount=\"3\" title=\"Tell your friends\">Share this app?</dialog>"
                + "<dialog action=\"rate\" atcount=\"3\">Do you like it?</dialog>"
                + "<drawer><menuitem href=\"home.xml\" default=\"true\">Home</menuitem><menuitem href=\"news.xml\">News</menuitem></drawer></app>");
        MainActivity first = startApp();
        for (String shown : new String[] {"The app starts through", "This sample app comes", "The app starts through"}) {
            // Items 34 and 33 alternate, and each step waits for its page so that every navigation
            // is counted.
            first.navigationView.getMenu().performIdentifierAction(shown.startsWith("The") ? 34 : 33, 0);
            waitFor(() -> page(first).contains(shown));
        }
        assertEquals("", dialogs(0));

        startApp();
        assertEquals("Tell your friends: Share this app?, Rate App: Do you like it?", dialogs(0));
    }

    @Test
    public void theFirstRunShowsTheWelcomeTabsWithNextAndSkipAndThenTheApp() {
        // Clearing the MainActivity preferences makes this a first run, so the welcome tabs show;
        // skipping them is expected to store sc_firstrun as false.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().clear().commit();
        MainActivity activity = launch();
        waitFor(() -> page(activity).contains("Welcome to the sample app"));
        TabLayout tabs = activity.findViewById(R.id.welcome_tab_content);
        assertEquals("Hello", tabs.getTabAt(0).getText());
        assertEquals(3, tabs.getTabCount());

        // Next moves the pager to item 1. Skip leaves the welcome and loads the app's default
        // page.
        activity.findViewById(R.id.welcome_next).performClick();
        waitFor(() -> page(activity).contains("Its pages cost you no data"));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.welcome_viewpager)).getCurrentItem());
        activity.findViewById(R.id.welcome_skip).performClick();
        waitFor(() -> shownDocument(activity) != null);
        assertTrue(page(activity).contains("This sample app comes from the stand-in server"));
        assertFalse(activity.getSharedPreferences("MainActivity", 0).getBoolean("sc_firstrun", true));
    }

    @Test
    public void theBannerShowsTheDataFreeStatusWithItsIconAndFollowsConnectivity() {
        // The server lists operator 65501 as data-free and the telephony reports the same
        // operator, so the banner is expected to read Free data with its icon.
        server.datafreeHni.add("65501");
        shadowOf((TelephonyManager) Robolectric.buildActivity(Activity.class).get()
                .getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("65501");
        server.put("app.example", "/app.xml", "<app showfree=\"true\"><drawer><menuitem href=\"home.xml\" default=\"true\">Home</menuitem></drawer></app>");
        MainActivity activity = startApp();
        TextView banner = activity.findViewById(R.id.banner_text);
        waitFor(() -> banner.getText().toString().startsWith("Free data\n"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
        assertEquals(R.drawable.banner_icon_freedata, icon(activity));

        // With no active network the banner is expected to say Offline with the low-data icon; a
        // connected WIFI network brings the free-data icon back.
        connect(activity, null);
        waitFor(() -> banner.getText().toString().startsWith("Offline\n"));
        assertEquals(R.drawable.banner_icon_lowdata, icon(activity));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is written directly so that getTypeName returns WIFI, which the banner is
        // expected to show as Wi-Fi.
        org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        connect(activity, wifi);
        waitFor(() -> banner.getText().toString().startsWith("Wi-Fi\n"));
        assertEquals(R.drawable.banner_icon_freedata, icon(activity));
    }

    /** A host app that hands BinuActivity its attributes, as MainActivity does. */
    public static class Host extends BinuActivity {
        /**
         * Static, so it must be filled before the activity is built, and it keeps the last values
         * given until host replaces it.
         */
        public static Bundle attributes;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The attributes are set before super.onCreate, so they are in place while
            // BinuActivity is created.
            setAppAttributes(attributes);
            super.onCreate(savedInstanceState);
        }
    }

    /** Starts a host whose attributes are the launcher's required ones and these; see startApp. */
    public static Host host(String key, String value) {
        // The four required attributes come from the app's resources and build config. The given
        // key is put last, so it can override one of them.
        Context context = RuntimeEnvironment.getApplication();
        Host.attributes = new Bundle();
        Host.attributes.putString("deployment", "production");
        Host.attributes.putInt("binuAppId", context.getResources().getInteger(R.integer.binuAppId));
        Host.attributes.putString("appNodeUrl", context.getString(R.string.homeUrl));
        Host.attributes.putString("configUrl", nu.bi.binuapp.BuildConfig.CONFIG_URL);
        Host.attributes.putString(key, value);
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        // Returns once the host either finishes or shows a page, so a host whose attributes end
        // the app still returns.
        waitFor(() -> activity.isFinishing() || shownDocument(activity) != null);
        return activity;
    }

    @Test
    public void anEmptyBarColourFromTheHostGivesTheDefaultColour() {
        // An empty abColor is expected to leave the toolbar with the actionBarColor resource.
        Host activity = host("abColor", "");
        assertEquals(activity.getResources().getColor(R.color.actionBarColor), ((ColorDrawable) activity.toolbar.getBackground()).getColor());
    }

    @Test
    public void anEmbeddedAppWhoseDrawerHasNoDefaultShowsItsFirstItem() {
        // Neither drawer item is marked default, and in embedded mode the first item's page is
        // expected to show.
        server.put("app.example", "/app.xml", "<app><drawer><menuitem href=\"news.xml\">News</menuitem>"
                + "<menuitem href=\"home.xml\">Home</menuitem></drawer></app>");
        Host activity = host("mode", "embedded");
        assertTrue(shown(activity.findViewById(R.id.main_content)).contains("The app starts through the data-free proxy"));
    }

    @Test
    public void aWelcomePageAnsweredAfterTheUserLeftIsDropped() {
        // The welcome fragment is kept after its activity is destroyed. Requests made for it
        // afterwards must show no toast: one for a missing page, and one after the server has
        // stopped.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().clear().commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> page(controller.get()).contains("Welcome to the sample app"));
        WelcomeFragment welcome = (WelcomeFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content);
        controller.pause().stop().destroy();

        // settle after each request lets its answer arrive before the next step.
        new WelcomeGetRequest(welcome, "https://app.example/missing.xml", false); // a server error
        settle();
        server.stop();
        new WelcomeGetRequest(welcome, "https://app.example/welcome.xml", false); // no network
        settle();
        assertNull(ShadowToast.getLatestToast());
    }

    public static int icon(MainActivity activity) {
        // Gives the resource id that the banner icon's background was loaded from, so icons are
        // compared by their drawable resource.
        return shadowOf(activity.findViewById(R.id.banner_icon).getBackground()).getCreatedFromResId();
    }

    public static void connect(MainActivity activity, NetworkInfo network) {
        // The broadcast follows the change of active network, so the app's connectivity handling
        // sees the new network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}

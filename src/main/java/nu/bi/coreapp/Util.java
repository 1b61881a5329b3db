/*
 * Keeps the shell's shared state in static fields, which last for the process and are read and
 * written through the getters and setters. It also offers helpers that keep no state: unit
 * conversion, ids, base URLs, JSON printing, intents, dialogs and icon tinting. AppListUploadTask,
 * on a background thread, gathers the names of installed packages into a JSON array and hands them
 * as a body to PutRequest.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.Http;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The shell's settings (net and free status, show-image flag, bottom-nav segments) and helpers.
 * getIntValue and readRawFile come from the proxy library's Util.
 */
public class Util extends nu.bi.binuproxy.Util {

    public static final Map<String, Integer> bottomNavSegments = new HashMap<>();
    /**
     * UNKNOWN until setNetStatus is called.
     */
    public static BinuProxy.NetStatus netStatus = BinuProxy.NetStatus.UNKNOWN;
    /**
     * UNKNOWN until setFreeStatus is called.
     */
    public static BinuProxy.FreeStatus freeStatus = BinuProxy.FreeStatus.UNKNOWN;
    public static boolean showImage = true;

    /**
     * Uploads the list of installed apps to the proxy's /apps endpoint.
     */
    public static class AppListUploadTask extends AsyncTask<Context, Void, Void> {
        @Override
        public Void doInBackground(Context... contexts) {
            // Needs at least one Context in the execute arguments, since only contexts[0] is read.
            JSONArray apps = new JSONArray();
            // Flags 0 ask for no extra metadata, only the basic ApplicationInfo of every installed
            // app.
            for (ApplicationInfo app : contexts[0].getPackageManager().getInstalledApplications(0)) {
                apps.put(app.packageName);
            }
            // The body is the JSON array text, e.g. ["com.android.settings","app.one"].
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), apps.toString());
            new PutRequest(this, Http.getProxyUrl() + "/apps", "application/json", null, body);
            return null;
        }
    }

    /**
     * Forgets the filter options chosen in lists ("filter.<id>" in the MainActivity preferences).
     */
    public static void clearFilterSelections(BinuActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removals gather in the editor and take effect only at apply, so the key set being walked
        // does not change under the loop.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("filter.")) {
                editor.remove(key);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static int dpToPixel(int dp) {
        // Uses the system display density, not a given context's; e.g. 3 dp at density 2.75 gives
        // round(8.25) = 8 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static int generateViewId() {
        // Ids from View.generateViewId do not clash with the ids of the app's own resources.
        return View.generateViewId();
    }

    /**
     * The page URL up to and including the last slash of its path, e.g.
     * "https://a.example/dir/page.xml?x=1" gives "https://a.example/dir/".
     */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return "";
        }
        // Drops the query and fragment first, so a slash inside them is not taken as part of the
        // path.
        String path = url.replaceAll("[?#].*", "");
        int slash = path.lastIndexOf('/');
        return slash > path.indexOf("//") + 1 ? path.substring(0, slash + 1) : path + "/";
    }

    public static BinuProxy.FreeStatus getFreeStatus() {
        return freeStatus;
    }

    public static void setFreeStatus(BinuProxy.FreeStatus status) {
        freeStatus = status;
    }

    public static BinuProxy.NetStatus getNetStatus() {
        return netStatus;
    }

    public static void setNetStatus(BinuProxy.NetStatus status) {
        netStatus = status;
    }

    public static void setShowImage(boolean show) {
        showImage = show;
    }

    public static boolean isFastNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        int subtype = info.getSubtype();
        // Wi-Fi is fast whatever its subtype; otherwise only the LTE, NR and HSPA+ subtypes count
        // as fast.
        return info.getType() == ConnectivityManager.TYPE_WIFI
                || subtype == TelephonyManager.NETWORK_TYPE_LTE || subtype == TelephonyManager.NETWORK_TYPE_NR
                || subtype == TelephonyManager.NETWORK_TYPE_HSPAP;
    }

    /**
     * Indents a JSON object or array; other text comes back unchanged.
     */
    public static String jsonPrint(String json) {
        try {
            String text = json.trim();
            // A trimmed text starting with "[" is parsed as an array, anything else as an object,
            // and both are printed with two-space indents.
            return text.startsWith("[") ? new JSONArray(text).toString(2) : new JSONObject(text).toString(2);
        } catch (JSONException e) {
            // Gives back the untrimmed input as it came.
            return json;
        }
    }

    /**
     * Opens the URL outside the app, in the browser or the app that handles it.
     */
    public static void openCustomTab(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when the context is not an activity; if no app handles the URL, startActivity
        // throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void printXMLPullError(XmlPullParserException e, String url) {
        Log.e("Util", String.format("XML error in %s at line %d, column %d: %s",
                url, e.getLineNumber(), e.getColumnNumber(), e.getMessage()));
    }

    public static void showAlertDialog(Context context, String title, String message, Drawable icon,
                                       DialogInterface.OnClickListener listener) {
        // Back and outside taps do not close it; only the OK button does, and it then calls the
        // listener.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, listener)
                .show();
    }

    public static Drawable tintIcon(Context context, int resId, int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId)).mutate();
        DrawableCompat.setTint(icon, color);
        return icon;
    }
}

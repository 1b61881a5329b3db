/*
 * Builds the actions behind the app's menu entries: message dialogs for the about text, traffic
 * statistics and developer settings, plus menu items for bookmarking and sharing the current page.
 * Bookmarks live in a private SharedPreferences store keyed by click URL, while developer settings
 * go to the "MainActivity" store and are pushed to BinuProxy, Util and ImageLoader when the dialog
 * is confirmed. The log export spans two calls: the settings dialog asks for storage permission
 * with request code 0, and onRequestPermissionsResult then routes that code to sendLog. That
 * method captures logcat, writes it to Downloads and hands the file to an email chooser.
 */
package nu.bi.coreapp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.session.SessionManager;
import nu.bi.coreapp.layoutnodes.BookmarkNode;
import nu.bi.coreapp.layoutnodes.ShareIntentNode;
import nu.bi.coreapp.styles.MarkdownStyle;
import nu.bi.coreapp.styles.Stylesheet;

public class MenuActionUtil {

    /**
     * Shows the about text as Markdown in a scrollable view under the menu item's title. The
     * dialog has only an OK button, which just closes it, and the changelog argument is not shown.
     */
    static public void mi_about(final Context context, final MenuItem item, String about, String changelog) {
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.mi_message, null);
        TextView title = layout.findViewById(R.id.mi_title);

        title.setText(item.getTitle());


        MarkdownView tvText = layout.findViewById(R.id.mi_text);
        tvText.setMovementMethod(new ScrollingMovementMethod());
        // The "md"/"message" style is set and then applied to the view, so the Markdown text below
        // renders with it.
        tvText.setStyle((MarkdownStyle) Stylesheet.getStyle("md", "message", null));
        tvText.getStyle().apply(tvText);

        tvText.setText(about);

        final BinuProxy.NetStatus netStatus = Util.netStatus;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(null)
                .setCancelable(true)
                .setView(layout)
                .setPositiveButton(R.string.button_ok, null);
        AlertDialog dialog = alertDialogBuilder.create();

        dialog.show();
    }

    /**
     * Keeps the bookmark item in step with the page: a null node removes it, otherwise it is added
     * once and its click toggles the page in or out of the bookmark store.
     */
    static public void mi_bookmark_create(final Context context,
                                          final Menu menu, final BookmarkNode bookmarkNode) {

        final MenuAction action = MenuAction.BOOKMARK;
        final int id = action.getId();

        // Either remove or create the menu item.
        // This item belongs to the containing fragment.
        // {thumbUrl,title,days,description} will be stored in the shared preferences.
        if (bookmarkNode == null) {
            menu.removeItem(id);
            return;
        }

        String clickUrl = bookmarkNode.getClickUrl();
        final Uri u = Uri.parse(clickUrl).normalizeScheme();
        final String query = u.getQuery();

        String key = clickUrl;
        if (! (query != null && query.contains("binuTag"))) {
            key += (u.getQuery() == null ? "?" : "&") +
                    String.format("binuTag=%s", bookmarkNode.getValidDays());
        }

        final SharedPreferences pref = context.getSharedPreferences(action.getStore(), Context.MODE_PRIVATE);
        // Whether the page is bookmarked is read once here and captured by the listener, so each
        // click on this item toggles in the direction fixed at creation.
        final boolean isBookmarked = pref.contains(key);

        // An existing item is left untouched, so repeated calls for the same menu neither add a
        // duplicate nor replace its icon or listener.
        if (menu.findItem(id) == null) {

            // Order 31 places this item before the share item, which uses 32.
            MenuItem item = menu.add(Menu.NONE, id, 31, "Bookmark");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(Util.tintIcon(context,
                    isBookmarked ? action.getIconRes() : action.getIconResAlt(),
                    Constants.mConfig.mAppIconTintColor));

            final String finalKey = key;

            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem clickedItem) {

                    int resId;

                    // If bookmarked unbookmark it, now.
                    if (isBookmarked) {
                        // commit() writes synchronously, so the entry is gone before the icon
                        // changes and the menu is invalidated.
                        pref.edit().remove(finalKey).commit();
                        resId = action.getIconResAlt();
                    } else {
                        // The limit counts every entry in this store, so once it reaches
                        // mBookmarkLimit a toast names the limit and nothing is stored.
                        if (pref.getAll().size() >= Constants.mConfig.mBookmarkLimit) {
                            Toast.makeText(context,
                                    String.format(Locale.US,
                                            "%s (%d)",
                                            context.getString(R.string.bookmark_limit_exceeded),
                                            Constants.mConfig.mBookmarkLimit),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            return true;
                        }
                        // Fields are stored as "name=value" strings in an unordered set; the
                        // description entry is left out when it is null.
                        HashSet<String> category = new HashSet<>();
                        category.add("thumbUrl=" + bookmarkNode.getThumbURL());
                        category.add("title=" + bookmarkNode.getTitle());
                        category.add("days=" + bookmarkNode.getValidDays());
                        if (bookmarkNode.getDescription() != null)
                            category.add("description=" + bookmarkNode.getDescription());
                        pref.edit().putStringSet(finalKey, category).commit();
                        resId = action.getIconRes();
                    }
                    // The icon shows the new state, and invalidateOptionsMenu needs the context to
                    // be an AppCompatActivity or the cast throws.
                    clickedItem.setIcon(Util.tintIcon(context, resId, Constants.mConfig.mAppIconTintColor));
                    ((AppCompatActivity) context).invalidateOptionsMenu();
                    return true; // we've handled the click
                }
            });
        }
    }

    /**
     * Opens the store page for this package; "rated_app" is recorded only when an activity
     * accepted the intent, otherwise a toast reports the error.
     */
    static public void mi_rateApp(final Context context) {
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                    .edit().putBoolean("rated_app", true).apply();
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(context, context.getString(R.string.err_rateApp), Toast.LENGTH_SHORT).show();
        }
    }

    static public void mi_rateAppDlg(final Context context) {
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.mi_message, null);
        final TextView title = layout.findViewById(R.id.mi_title);
    }

    static public void mi_serverConfigs(final Context context) {
        // Does nothing unless the config enables the developer menu.
        if (!Constants.mConfig.mUseDevMenu) return;

        final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.server_configs, null);
        TextView title = layout.findViewById(R.id.mi_title);
        title.setText(MenuAction.CONFIG.getTitle());

        // Current values come from the "MainActivity" store, each with a default for a missing
        // key; the start URL falls back to the R.string.startUrl resource.
        SharedPreferences pref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        final String startURL = pref.getString("sc_starturl", context.getResources().getString(R.string.startUrl));
        final boolean showImage = pref.getBoolean("sc_showimage", true);
        final boolean imageCacheIndicator = pref.getBoolean("sc_imagecacheindicator", false);
        final boolean isFirstRun = pref.getBoolean("sc_firstrun", true);
        final boolean alwaysFree = pref.getBoolean("always_free", false);

        final TextView edProxy = layout.findViewById(R.id.sc_proxy);
        final EditText edStartURL = layout.findViewById(R.id.sc_starturl);
        final Switch swShowImage = layout.findViewById(R.id.sc_showImageState);
        final Switch swImageCacheIndicator = layout.findViewById(R.id.sc_imageCacheIndicator);

        final TextView lbDeviceId = layout.findViewById(R.id.sc_did);
        final TextView lbApp = layout.findViewById(R.id.sc_app);
        final Button btBuild = layout.findViewById(R.id.sc_build);
        final CheckBox welcomeCheckBox = layout.findViewById(R.id.sc_welcome_state);
        final CheckBox cbAlwaysFree = layout.findViewById(R.id.sc_always_free_state);

        edProxy.setText(
                context.getString(R.string.dlg_sc_proxy_prompt, BinuProxy.getSettings().mDeployment.name()));

        edStartURL.setText(startURL);
        swShowImage.setChecked(showImage);
        swImageCacheIndicator.setChecked(imageCacheIndicator);

        // Shows the binu app id, the core version tag and the proxy version on two lines.
        lbApp.setText(String.format("binuId=%s\nrev=%s (%s)",
          BinuProxy.getBinuAppId(), BuildConfig.CORE_VERSION_TAG, BinuProxy.getVersion()));


        lbDeviceId.setText(SessionManager.getDeviceId());

        // The build timestamp is formatted in the device's default time zone.
        final String buildDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(BuildConfig.BUILD_TIMESTAMP));

        btBuild.setText(String.format(Locale.US, "id=%d  date=%s", context.getResources().getInteger(R.integer.build_id), buildDate));
        cbAlwaysFree.setChecked(alwaysFree);

        // Tapping the build button shows the raw build_config resource as formatted JSON in a
        // non-cancelable dialog with small text.
        btBuild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                String text = Util.readRawFile(context, R.raw.build_config);
                // Strips a leading quote, a trailing quote and every backslash, so the stored text
                // "{\"a\":1}" in quotes becomes {"a":1} before jsonPrint formats it.
                text = text.replaceAll("^\"|\"$|\\\\", "" );
                text = Util.jsonPrint(text);

                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("Build Config")
                        .setCancelable(false)
                        .setMessage(text)
                        .setPositiveButton(R.string.button_ok, null);

                AlertDialog alertDialog = alert.create();
                alertDialog.show();
                ((TextView)alertDialog.findViewById(android.R.id.message)).setTextSize(12);
            }

        });
        // The welcome checkbox mirrors "sc_firstrun"; saving it checked keeps the first-run state
        // set.
        welcomeCheckBox.setChecked(isFirstRun);

        final Button btClearCache = layout.findViewById(R.id.sc_clearCache);

        btClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clears the HTTP cache right away, without waiting for the dialog's buttons.
                Http.clearCache();
                Toast.makeText(context, "cache cleared", Toast.LENGTH_SHORT).show();
            }
        });

        final Button btSendLog = layout.findViewById(R.id.sc_sendLog);

        btSendLog.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {

            // When the storage check fails, permissions are requested with code 0, which
            // onRequestPermissionsResult maps to sendLog; otherwise the log is sent at once. The
            // cast requires the context to be a BinuActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

              ActivityCompat.requestPermissions((BinuActivity)context,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                                0 );

            } else {
              sendLog(context);
            }
          }
        });

        // One listener serves all three buttons and tells them apart by the which value.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Positive saves every field with apply(), which writes in the background,
                    // then pushes the always-free flag to the proxy settings.
                    pref.edit()
                            .putString("sc_starturl", edStartURL.getText().toString())
                            .putBoolean("sc_showimage", swShowImage.isChecked())
                            .putBoolean("sc_imagecacheindicator", swImageCacheIndicator.isChecked())
                            .putBoolean("sc_firstrun", welcomeCheckBox.isChecked())
                            .putBoolean("always_free", cbAlwaysFree.isChecked())
                            .apply();

                    BinuProxy.getSettings().setAlwaysFree(cbAlwaysFree.isChecked());

                    // falls through to apply the image settings
                case DialogInterface.BUTTON_NEUTRAL:
                    // Image display and cache indicator changes take effect for positive and
                    // neutral; negative changes nothing.
                    Util.setShowImage(swShowImage.isChecked());
                    ImageLoader.setIndicatorsEnabled(swImageCacheIndicator.isChecked());
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }
            }
        };

        final BinuProxy.NetStatus netStatus = Util.netStatus;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder
                .setTitle(null)
                .setCancelable(true)
                .setView(layout)

                .setNeutralButton(null, listener)
                .setPositiveButton(context.getString(R.string.button_set), listener)
                .setNegativeButton(context.getString(R.string.button_cancel), listener);

        alertDialogBuilder.show();
    }


    /**
     * Adds the share item once, with order 32 and show-if-room, or removes it when the node is
     * null; each call with a node rebuilds its intent.
     */
    static public void mi_share(final Context context,
                                final Menu menu, final ShareIntentNode shareIntentNode) {

        final MenuAction action = MenuAction.SHARE_D;
        final int id = action.getId();

        // Either remove or create the menu item.
        // This item belongs to the containing fragment.
        if (shareIntentNode == null) {
            menu.removeItem(id);
            return;
        }

        MenuItem item = menu.findItem(id);

        if (item == null) {
            item = menu.add(Menu.NONE, id, 32, shareIntentNode.getTitle());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(Util.tintIcon(context, action.getIconRes(), Constants.mConfig.mAppIconTintColor));
        }

        // Context may be null here because the overload only uses it when no item is given.
        mi_share(null, item, shareIntentNode);
    }

    /**
     * Builds a plain-text intent from the node's action and string extras, then either attaches it
     * to the item, which launches it when tapped, or starts it at once through the context.
     */
    static public void mi_share(final Context context,
                                final MenuItem item, final ShareIntentNode shareNode) {

        if (shareNode == null)
            return;

        Intent i = new Intent(shareNode.getAction());
        // NEW_TASK lets a non-activity context start it, and CLEAR_TASK clears any existing task
        // for it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        i.setType("text/plain");
        HashMap<String,String> extras = shareNode.getExtras();
        for (String key : extras.keySet())
            i.putExtra(key,extras.get(key));

        // If a MenuItem is given, the intent is attached to it;
        // otherwise we use the context/activity to immediately handle the action.

        if (item != null)
            item.setIntent(i);
        else
            context.startActivity(i);
    }

    /**
     * Lists two lines in a dialog: data used by the given uid since boot with the boot time and
     * uptime, and the app label with version and build id.
     */
    static public void mi_trafficStats(final Context context, final MenuItem item, int uid) {
        // Bytes are divided into whole kilobytes first, so a -1 from TrafficStats becomes 0 and
        // anything under 1024 bytes counts as nothing.
        long rawRx = TrafficStats.getUidRxBytes(uid) / 1024;
        long rawTx = TrafficStats.getUidTxBytes(uid) / 1024;

        // Shown in MB with two decimals: 3072 KB received plus 1024 KB sent gives 4096 KB, printed
        // as "4.00 MBytes".
        float totalData = (float) rawRx + rawTx; // in KBytes


        long uptime = SystemClock.elapsedRealtime();
        // This holds the wall-clock time at which the device booted: now minus
        // elapsed time since boot.
        long bootTime = System.currentTimeMillis() - uptime;

        String dateCaption = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US).format(new Date(bootTime));
        // Uptime is split into whole days, hours and minutes: 90,061,000 ms gives 1d, 25 % 24 = 1h
        // and 1501 % 60 = 1m.
        long days = uptime / (1000*60*60*24);
        long hours = (uptime / (1000*60*60)) % 24;
        long minutes = (uptime / (1000*60)) % 60;

        ArrayList<String> strings = new ArrayList<>();

        strings.add(String.format(Locale.US, "Data Usage: %.2f MBytes\nSince: %s\n(%dd %dh %dm)", totalData/1024.0f,
            dateCaption, days, hours, minutes));

        // The label resource is joined into the format string, so its text is formatted together
        // with the version placeholders.
        strings.add(String.format(Locale.US, context.getString(R.string.label) + " Ver. %s\nRev. %s (%s) Build: %d",
          "1.2.2-10-g71f18d5", "1.2.2-10-g71f18d5", BinuProxy.getVersion(), context.getResources().getInteger(R.integer.build_id)
        ));

        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.traffic_stats, null);
        TextView title = layout.findViewById(R.id.mi_title);


        title.setText(item.getTitle());

        final ListView listView = layout.findViewById(R.id.ts_list);

        // Create the adapter to convert the array to views

        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(context,
                        android.R.layout.simple_list_item_1,
                        strings);

        // Attach the adapter to a ListView
        listView.setAdapter(adapter);

        final BinuProxy.NetStatus netStatus = Util.netStatus;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(null)
                .setCancelable(true)
                .setView(layout)
                .setPositiveButton(R.string.button_ok, null);
        AlertDialog dialog = alertDialogBuilder.create();


        dialog.show();

    }

  /**
   * Request code 0 comes from the send-log button; sendLog runs whatever grantResults hold, and
   * other codes do nothing.
   */
  public static void onRequestPermissionsResult(Context context,
                                                int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
        case 0:
            sendLog(context);
            break;
      }
  }

  /**
   * Writes this app's logcat lines to <package>.txt in the public Downloads folder, overwriting
   * any earlier file, and offers it to an email client through the FileProvider.
   */
  public static void sendLog(final Context context) {
    InputStreamReader reader = null;

    String value = "";

    try {
      // The -d flag makes logcat dump its buffer and exit, so the read loop below reaches end of
      // stream.
      final String cmd = "logcat -d -v time | grep " + context.getPackageName();
      // A shell runs the pipe; exec alone would pass "|" and grep to logcat as arguments
      final Process process = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
      reader = new InputStreamReader(process.getInputStream());

      char rbuf[] = new char[10000];
      int n = 0;

      // Output is read in chunks of up to 10,000 chars and appended until read returns -1.
      while ((n = reader.read(rbuf, 0, rbuf.length)) != -1) {
          value = value + String.copyValueOf(rbuf, 0, n);
      }
      reader.close();
    } catch (IOException e) {
      // After a read failure the reader is closed and whatever text was gathered, possibly empty,
      // is still written and shared.
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ignored) {
        }
      }
      e.printStackTrace();
    }

    File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    File logFile = new File(externalDir, context.getPackageName() + ".txt");

    try {
      logFile.createNewFile();

      // Passing false truncates the file, so only this capture is kept.
      FileOutputStream fileOutputStream = new FileOutputStream(logFile, false);

      fileOutputStream.write(value.getBytes());
      fileOutputStream.flush();
      fileOutputStream.close();

      // The authority must match the provider declared for this package, or getUriForFile throws
      // and the exception is only printed.
      Uri uri = FileProvider.getUriForFile(context,
                                           context.getApplicationContext().getPackageName() + ".nu.bi.provider",
                                           logFile);
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_SUBJECT, "Log");
      intent.putExtra(Intent.EXTRA_TEXT, "Captured from Logcat");
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.setType("message/rfc822");
      // The read grant lets the chosen email app open the content URI without storage permission.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.startActivity(Intent.createChooser(intent, "Choose an Email client:"));

    } catch (Exception e) {
        // Any write or share failure is printed and swallowed, so the user sees no error.
        e.printStackTrace();
    }
  }
}

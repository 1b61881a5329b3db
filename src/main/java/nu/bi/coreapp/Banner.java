/*
 * Builds and refreshes a two-line status banner inside the activity's app bar, choosing its icon
 * and text from the current network and free-data state. The static fields context, bannerEnabled
 * and bannerView hold state shared by all methods, so init must run before update or
 * setVisibility. Init reads the banner flag from the app attributes. It then calls show once,
 * which either detaches the banner from the app bar or fills it with the default low-data text,
 * and finally hides it. Later, update maps the network and free status to resources and calls show
 * again.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.appbar.AppBarLayout;

import nu.bi.binuproxy.BinuProxy;

public class Banner {

  public static Context context;
  public static boolean bannerEnabled;
  public static RelativeLayout bannerView;

  /**
   * When the activity has no attributes, bannerEnabled is false and the banner stays removed.
   */
  public static void init (Context appContext) {
    context = appContext;
    BinuAppAttributes appAttributes = BinuActivity.getAppAttributes();
    bannerEnabled = appAttributes != null && appAttributes.showBanner;
    // Passing nulls makes show fill in the low-data title and subtitle, so the view has content
    // before it is first made visible.
    show(context, null, null, null);
    // The banner starts hidden and appears only through setVisibility.
    bannerView.setVisibility(View.GONE);
  }

  /**
   * Ignoring calls while disabled keeps a detached banner view from being toggled.
   */
  public static void setVisibility (int visibility) {
    if (!bannerEnabled) {
      // if the banner is not shown, ignore the setVisibility() call
      return;
    }
    bannerView.setVisibility(visibility);
  }

  /**
   * The context must be a BinuActivity, because it is cast to find the app bar, and it replaces
   * the stored context used by update.
   */
  public static void show (Context ctx, @Nullable Drawable icon, @Nullable String text1,
                           @Nullable String text2) {

    context = ctx;
    AppBarLayout mainBar = ((BinuActivity) context).findViewById(R.id.appBar);
    bannerView = mainBar.findViewById(R.id.banner);
    // When the banner is disabled, it is taken out of the layout rather than hidden.
    if (!bannerEnabled) {
      // if the banner is not shown, remove it from the tree
      mainBar.removeView(bannerView);
    }
    else {
      TextView textView = bannerView.findViewById(R.id.banner_text);
      if (text1 == null) {
        text1 = context.getString(R.string.banner_title_lowdata);
      }
      if (text2 == null) {
        text2 = context.getString(R.string.banner_subtitle_lowdata);
      }
      // The newline sits at index text1.length(), so the subtitle starts one character later. For
      // example, an 8-character title spans 0 to 8, the newline is at 8, and the subtitle begins
      // at 9.
      String bannerText = text1 + "\n" + text2;
      SpannableString ss = new SpannableString(bannerText);

      // set font size of title and set title color
      ss.setSpan(new AbsoluteSizeSpan(Util.dpToPixel(14)), 0, text1.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
          text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      // set font size of subtitle and set suvtitle color
      ss.setSpan(new AbsoluteSizeSpan(Util.dpToPixel(12)), text1.length() + 1,
          text1.length() + 1 + text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ss.setSpan(new ForegroundColorSpan(Color.BLACK), text1.length() + 1,
          text1.length() + 1 + text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      // apply to banner
      textView.setText(ss);
      textView.setGravity(Gravity.CENTER_VERTICAL);

      // A null icon leaves the icon view's existing background unchanged.
      if (icon != null) {
        ImageView iconView = bannerView.findViewById(R.id.banner_icon);
        iconView.setBackground(icon);
      }
    }
  }

  /**
   * Wi-Fi shows the free-data resources and offline shows the offline texts with the low-data
   * icon. Online picks between free-data and low-data by free status, and any other status returns
   * without redrawing.
   */
  public static void update() {
    BinuProxy.FreeStatus freeStatus = Util.getFreeStatus();
    BinuProxy.NetStatus netStatus = Util.getNetStatus();
    Drawable bannerIcon;
    String text1;
    String text2;
    if (netStatus == BinuProxy.NetStatus.WIFI) {
      bannerIcon = context.getResources().getDrawable(R.drawable.banner_icon_freedata);
      text1 = context.getString(R.string.banner_title_wifi);
      text2 = context.getString(R.string.banner_subtitle_wifi);
    }
    else if (netStatus == BinuProxy.NetStatus.OFFLINE) {
      bannerIcon = context.getResources().getDrawable(R.drawable.banner_icon_lowdata);
      text1 = context.getString(R.string.banner_title_offline);
      text2 = context.getString(R.string.banner_subtitle_offline);
    }
    else if (netStatus == BinuProxy.NetStatus.ONLINE) {
      if (freeStatus == BinuProxy.FreeStatus.FREE) {
        bannerIcon = context.getResources().getDrawable(R.drawable.banner_icon_freedata);
        text1 = context.getString(R.string.banner_title_freedata);
        text2 = context.getString(R.string.banner_subtitle_freedata);
      }
      else if (freeStatus == BinuProxy.FreeStatus.PAID ||
          freeStatus == BinuProxy.FreeStatus.UNKNOWN) {
        bannerIcon = context.getResources().getDrawable(R.drawable.banner_icon_lowdata);
        text1 = context.getString(R.string.banner_title_lowdata);
        text2 = context.getString(R.string.banner_subtitle_lowdata);
      }
      else {
        // Free statuses other than FREE, PAID or UNKNOWN leave the banner as it is.
        return;
      }
    }
    else {
      return;
    }

    show(context, bannerIcon, text1, text2);
  }

}

/*
 * Loads a remote image as a menu item's icon through Picasso, which calls this Target back when
 * the bitmap is ready. The URL is first resized to a 48dp square by ImageOptimizer, and only a
 * successful load changes the icon.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.http.Http;

public class MenuItemIconLoader implements Target {

    public Context context;
    public MenuItem menuItem;
    public String iconUrl;

    /**
     * Converted to pixels once, when the class is loaded.
     */
    public static final int iconWidth = Util.dpToPixel(48);
    public static final int iconHeight = Util.dpToPixel(48);


    public MenuItemIconLoader(Context context, MenuItem menuItem, String url) {

        this.context = context;
        this.menuItem = menuItem;
        this.iconUrl = url;
    }

    public void loadIcon() { loadIcon(Picasso.Priority.LOW); }

    public void loadIcon(Picasso.Priority priority) {
        // A null or empty URL, or images turned off, loads nothing and leaves the current icon.
        if (iconUrl == null || iconUrl.isEmpty() || !Util.showImage)
            return;

        final String optimizedUrl = ImageOptimizer.optimize(iconWidth, iconHeight, iconUrl, null);
        // All these requests share the "menuItemIcon" tag so they can be handled together; Picasso
        // holds targets weakly, so the caller must keep this loader referenced until it finishes.
        Http.mPicasso.load(optimizedUrl).noPlaceholder().tag("menuItemIcon").priority(priority).into(this);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Drawable icon = new BitmapDrawable(context.getResources(), bitmap);
        int w = bitmap.getWidth();
        menuItem.setIcon(icon);
    }

    /**
     * Failure leaves the current icon in place, and with no placeholder the icon also stays as it
     * is while loading.
     */
    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}

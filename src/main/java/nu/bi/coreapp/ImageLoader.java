/*
 * Builds and runs Picasso image requests for ImageViews through a fluent API. The chained methods
 * record URL, tag, placeholder, resize size, fit, centre-inside and network policy in public
 * fields, and into() turns them into one request on the shared Http.mPicasso instance. download()
 * sizes a node's image URL and then does one of two things: it loads the image at once, or for
 * deferred nodes it shows only a cached copy and sets a tap handler that loads it from the
 * network. A failed request that is not offline is sent again with the no_image placeholder.
 */
package nu.bi.coreapp;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.HashMap;

import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.http.Http;
import nu.bi.coreapp.layoutnodes.ImageNode;

public class ImageLoader implements Target {
    public String url;
    public Object tag;
    public ImageView target;
    public int placeholderRes;
    public int resizeWidth;
    public int resizeHeight;
    public boolean centerInsideEnabled;
    public boolean fitEnabled;
    public NetworkPolicy networkPolicy;

    /**
     * Pausing or resuming acts on every Picasso request that carries the same tag, such as the tag
     * set with tag() before into().
     */
    public static void pauseTag(Object tag) {
        Http.mPicasso.pauseTag(tag);
    }

    public static void resumeTag(Object tag) {
        Http.mPicasso.resumeTag(tag);
    }

    public static void setIndicatorsEnabled(boolean enabled) {
        Http.mPicasso.setIndicatorsEnabled(enabled);
    }

    public ImageLoader centerInside() {
        centerInsideEnabled = true;
        return this;
    }

    /**
     * ImageOptimizer returns a URL sized to the max bounds and writes the chosen display size into
     * optDim under "dw" and "dh". The size is stored on this loader. It is then copied onto the
     * fresh loader from load(), together with the fit and centre-inside flags, because load()
     * keeps only the URL.
     */
    public void download(ImageView image, ImageNode imageNode, int maxWidth, int maxHeight) {
        HashMap<String, Integer> optDim = new HashMap<>();
        String url = ImageOptimizer.optimize(maxWidth, maxHeight, imageNode.getUrl(), null, imageNode.getBinuImgOpt(), optDim);
        resize(optDim.get("dw"), optDim.get("dh"));
        ImageLoader imageLoader = new ImageLoader().load(url).tag(tag);
        if (resizeWidth != 0 || resizeHeight != 0) {
            imageLoader.resize(resizeWidth, resizeHeight);
        }
        if (fitEnabled) {
            imageLoader.fit();
        }
        if (centerInsideEnabled) {
            imageLoader.centerInside();
        }

        // Immediate nodes and nodes with a click URL load at once behind the no_image placeholder;
        // every other node takes the deferred path.
        if (ImageNode.mModeMap.get(imageNode.getMode()) == ImageNode.Mode.IMMEDIATE || imageNode.getClickUrl() != null) {
            imageLoader.placeholder(R.drawable.no_image);
        } else {
            // Deferred image: show only a cached copy and load from the network on tap
            image.setBackground(new ColorDrawable(Color.parseColor("#f6f6f6")));
            image.setPadding(30, 50, 30, 50);
            // A single empty state set matches every view state, so the one color tints the
            // placeholder icon whatever state the view is in.
            int[][] states = new int[][] {
                new int[] {}
            };
            int[] colors = new int[] {
                Color.parseColor("#e0e0e0")
            };
            ColorStateList tList = new ColorStateList(states, colors);
            ImageViewCompat.setImageTintList(image, tList);
            // OFFLINE limits Picasso to its caches, and into() sends no retry for this policy, so
            // an uncached image stays as the download icon until tapped.
            imageLoader
                .networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(R.drawable.ic_file_download_black_24dp)
                .fit().centerInside();
            image.setClickable(true);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap request sets no network policy, so it may use the network. Its
                    // success callback in into() clears the background, padding and tint set
                    // above.
                    new ImageLoader()
                        .load(url)
                        .placeholder(R.drawable.no_image)
                        .resize(optDim.get("dw"), optDim.get("dh"))
                        .tag(tag)
                        .into(image);
                }
            });
        }
        imageLoader.into(image);
    }

    public ImageLoader fit() {
        this.fitEnabled = true;
        return this;
    }

    /**
     * The view is stored even when images are turned off. Http.IMAGE_REQUEST_RESEND is shared and
     * static: each request clears it, and a failure that sends a retry sets it again.
     */
    public void into(ImageView target) {
        this.target = target;
        // The developer menu can turn images off
        if (!Util.showImage) {
            return;
        }
        Http.IMAGE_REQUEST_RESEND = false;
        RequestCreator req = Http.mPicasso.load(url);
        if (placeholderRes != 0) {
            req.placeholder(placeholderRes);
        }
        if (tag != null) {
            req.tag(tag);
        }
        // Height 0 lets Picasso derive the height from the width and keep the aspect ratio. For
        // example, a 400x300 source resized to width 200 becomes 200x150. Without a width, the
        // height is kept and the width derived.
        if (resizeWidth > 0 || resizeHeight > 0) {
            req.resize(resizeWidth, resizeWidth > 0 ? 0 : resizeHeight);
        }
        if (networkPolicy != null) {
            req.networkPolicy(networkPolicy);
        }
        // On success, the deferred-image styling from download() is undone, so the bitmap shows
        // with no padding, background or tint.
        req.into(this.target, new Callback() {
            @Override
            public void onSuccess() {
                target.setBackground(new ColorDrawable(Color.TRANSPARENT));
                target.setPadding(0, 0, 0, 0);
                ImageViewCompat.setImageTintList(target, null);
            }
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // The retry passes the stored width and height unchanged, not the height-0 form
                // used above. For example, a loader resized to 200x150 first asks for 200x0, and
                // its retry asks for 200x150. The retry carries no tag, network policy or
                // callback.
                if (networkPolicy != NetworkPolicy.OFFLINE) {
                    Http.IMAGE_REQUEST_RESEND = true;
                    RequestCreator retry = Http.mPicasso.load(ImageLoader.this.url)
                        .placeholder(R.drawable.no_image);
                    if (resizeWidth > 0 || resizeHeight > 0) {
                        retry.resize(resizeWidth, resizeHeight);
                    }
                    retry.into(ImageLoader.this.target);
                }
            }
        });
    }

    /**
     * Returns a new loader that holds only the URL; fields already set on this instance are not
     * carried over, so a chain should start with load().
     */
    public ImageLoader load(String url) {
        ImageLoader loader = new ImageLoader();
        loader.url = url;
        return loader;
    }

    public ImageLoader networkPolicy(NetworkPolicy policy, NetworkPolicy... policies) {
        this.networkPolicy = policy;
        return this;
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    public ImageLoader placeholder(int placeholderRes) {
        this.placeholderRes = placeholderRes;
        return this;
    }

    public ImageLoader priority(Picasso.Priority priority) {
        return this;
    }

    /**
     * Negative sizes are clamped to 0, and 0 on both axes means into() applies no resize.
     */
    public ImageLoader resize(int width, int height) {
        resizeWidth = Math.max(0, width);
        resizeHeight = Math.max(0, height);
        return this;
    }

    public ImageLoader tag(Object tag) {
        this.tag = tag;
        return this;
    }

}

/*
 * Loads the images of a rendered Markdown text one at a time and swaps each placeholder ImageSpan
 * for a span of the loaded bitmap. Each loader is a Picasso Target that holds its span and URI.
 * loadInto() hands it the shared spannable and the list of all loaders. Whether its load succeeds
 * or fails, it starts the loader at the next index. After the last one, the spannable is set on
 * the MarkdownView again so the new spans show.
 */
package nu.bi.coreapp;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import nu.bi.binuproxy.ImageOptimizer;
import nu.bi.binuproxy.http.Http;

public class MarkdownImageLoader implements Target {
    public ImageSpan imageSpan;
    public Uri uri;
    public int maxWidth;
    public MarkdownView markdownView;
    public SpannableStringBuilder spannable;
    public ArrayList<MarkdownImageLoader> loaders;
    public int index;

    public MarkdownImageLoader(ImageSpan imageSpan, Uri uri, int maxWidth, int maxHeight) {
        this.imageSpan = imageSpan;
        this.uri = uri;
        this.maxWidth = Math.max(0, maxWidth);
        Math.max(0, maxHeight);
    }

    /**
     * uri is replaced by the optimized URL for the width limit, with height 0. When the optimizer
     * reports a positive "dw", Picasso resizes to dw by dh; otherwise the image loads at its own
     * size. The request targets this object, so the result arrives in the callbacks below.
     */
    public void loadInto(MarkdownView markdownView, SpannableStringBuilder spannable, ArrayList<MarkdownImageLoader> loaders, int index) {
        this.markdownView = markdownView;
        this.spannable = spannable;
        this.loaders = loaders;
        this.index = index;

        HashMap<String, Integer> optDim = new HashMap<>();
        String url = uri.toString();
        uri = Uri.parse(ImageOptimizer.optimize(maxWidth, 0, url, this.markdownView.getStyle().getImgOpt(), null, optDim));
        RequestCreator req;
        if (optDim.get("dw") > 0) {
            req = Http.mPicasso.load(uri).resize(optDim.get("dw"), optDim.get("dh"));
        } else {
            req = Http.mPicasso.load(uri);
        }
        req.into(this);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        String.format(Locale.US, "onBitmapLoaded: from=[%s]", from.toString());
        // The span's range is read before the old span is removed, so the new bitmap span covers
        // the same placeholder character in the text.
        int start = spannable.getSpanStart(imageSpan);
        int end = spannable.getSpanEnd(imageSpan);
        ImageSpan loadedSpan = new ImageSpan(markdownView.getContext(), bitmap);
        spannable.removeSpan(imageSpan);
        imageSpan = loadedSpan;
        spannable.setSpan(imageSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        loadNext();
    }

    /** Images are loaded one after another; the text is refreshed after the last one */
    private void loadNext() {
        // With 3 loaders, indexes 0 and 1 each start the next one, and index 2 refreshes the view.
        // Passing a CharSequence resolves to TextView's own setText, not MarkdownView's String
        // overload, so the source is not parsed again and the loaders are not restarted.
        if (index < loaders.size() - 1) {
            loaders.get(index+1).loadInto(markdownView, spannable, loaders, index+1);
        } else {
            markdownView.setText(spannable);
            markdownView.postInvalidate();
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // A failed image keeps its placeholder, and the chain goes on as after a loaded one
        loadNext();
    }
}

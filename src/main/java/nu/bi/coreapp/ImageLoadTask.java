package nu.bi.coreapp;

import android.view.ViewGroup;
import android.widget.ImageView;

import nu.bi.coreapp.layoutnodes.ImageNode;

/**
 * Loads an image element into its view once the view has been laid out and has its width.
 */
public class ImageLoadTask implements Runnable {
    public final ContentFragment fragment;
    public final ImageView view;
    public final ImageNode node;
    public final ViewGroup container;

    public ImageLoadTask(ContentFragment fragment, ImageView view, ImageNode node, ViewGroup container) {
        this.fragment = fragment;
        this.view = view;
        this.node = node;
        this.container = container;
    }

    @Override
    public void run() {
        if (!fragment.isAdded()) {
            return;
        }
        if (view.getWidth() == 0) {
            // not measured yet: try again after the next layout pass
            view.postDelayed(this, 10);
            return;
        }
        new ImageLoader().download(view, node, view.getWidth(), 0);
    }
}

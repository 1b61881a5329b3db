/*
 * Fills a list item's container with views built from the item node's elements: markdown text,
 * embedded BinuWebViews and images, skipping other element types. It runs as a Runnable and needs
 * the container's measured width. While that width is still 0, it posts the holder's layoutBuilder
 * to run again after 10 ms and does nothing else this time. In a RelativeLayout each view is
 * placed right of the previous one, and a positive weight gives it a share of the container width
 * in proportion to totalWeight. Images are then downloaded at the computed width.
 */
package nu.bi.coreapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import nu.bi.coreapp.layoutnodes.ImageNode;
import nu.bi.coreapp.layoutnodes.ItemNode;
import nu.bi.coreapp.layoutnodes.MarkdownNode;
import nu.bi.coreapp.layoutnodes.WebviewNode;
import nu.bi.coreapp.treebuilder.TagNode;

public class LayoutBuilder implements Runnable {
    public final RecyclerViewAdapter.ItemHolder holder;
    public final ItemNode node;
    public final LayoutInflater inflater;
    public final Context context;
    /**
     * Denominator for weighted widths; an element's weight is its share of this total.
     */
    public final int totalWeight;

    public LayoutBuilder(RecyclerViewAdapter.ItemHolder holder, ItemNode node,
                         LayoutInflater inflater, Context context, int totalWeight) {
        this.holder = holder;
        this.node = node;
        this.inflater = inflater;
        this.context = context;
        this.totalWeight = totalWeight;
    }

    @Override
    public void run() {


        View prev = null;

        // A zero width means the container has not been measured yet, and weighted views built now
        // would get no width.
        if (holder.container.getWidth() == 0) {
            // retry once the container has been measured
            Handler h = new Handler();
            // new Handler() binds to the current thread's Looper, so run must be called on a
            // thread that has one. The holder's layoutBuilder is posted, which need not be this
            // instance.
            h.postDelayed(holder.layoutBuilder, 10);

        } else {

            //build layout components and add listeners for interaction
            for (TagNode elem : node.getElements()) {
                View view;
                switch (elem.mLabel) {
                    case MD -> {
                        MarkdownNode markdownNode = (MarkdownNode) elem;
                        view = inflater.inflate(R.layout.item_markdown,
                                holder.container, false);
                        ((MarkdownView) view).setStyle(markdownNode.getStyle());
                        ((MarkdownView) view).setText(markdownNode.getText());
                        ((MarkdownView) view).getStyle().apply(view);
                        // A fresh id on each view lets the next sibling refer to it with RIGHT_OF.
                        view.setId(Util.generateViewId());
                        if (holder.container instanceof RelativeLayout) {
                            RelativeLayout.LayoutParams params
                                    = ((RelativeLayout.LayoutParams) view.getLayoutParams());
                            // The first element gets no rule and sits at the container's left
                            // edge; each later one goes right of the view added before it.
                            if (prev != null)
                                params.addRule(RelativeLayout.RIGHT_OF, prev.getId());

                            // Unweighted markdown keeps its inflated width and gets a 12 dp left
                            // margin. Weighted markdown gets width × weight / totalWeight minus
                            // its margins: a 1000 px container, weight 1 and total 4 give 250 px
                            // before margins.
                            if (markdownNode.getWeight() <= 0) {
                                params.setMargins(Util.dpToPixel(12),
                                        0, 0, 0);
                            } else {
                                int width = holder.container.getWidth();
                                //set the width of the view based on the weight attribute
                                params.width = (int) (((float) (width * markdownNode.getWeight()) / (float) totalWeight))
                                        - params.leftMargin - params.rightMargin;
                            }
                        }
                    }
                    case WEBVIEW -> {
                        WebviewNode webviewNode = (WebviewNode) elem;
                        view = inflater.inflate(R.layout.item_webview, holder.container, false);
                        view.setId(Util.generateViewId());
                        BinuWebView webView = (BinuWebView) view;
                        // No RIGHT_OF rule is added for web views, so in a RelativeLayout they are
                        // placed by their inflated params alone.
                        webView.setData(webviewNode);
                    }
                    case IMG -> {
                        ImageNode imageNode = (ImageNode) elem;
                        view = inflater.inflate(R.layout.item_image, holder.container, false);
                        view.setId(Util.generateViewId());
                        String clickUrl = imageNode.getClickUrl();
                        // Images are clickable only when the node has a click URL. A click opens
                        // that URL in a ContentFragment, with the same arguments
                        // ContentClickListener uses.
                        view.setClickable(clickUrl != null);
                        if (view.isClickable()) {
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Fragment fragment = ContentFragment.newInstance(clickUrl);
                                    Bundle args = fragment.getArguments();
                                    args.putBoolean("showDefault", true);
                                    args.putInt("position", -1);
                                    BinuAppAttributes attrs = BinuActivity.getAppAttributes();
                                    args.putBoolean("overrideTitle", attrs != null && attrs.overrideTitle);
                                    ((BinuActivity) context).getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.main_content, fragment).addToBackStack(null).commit();
                                }
                            });
                        }

                        DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
                        // width and height start as the inflated layout-param values. width is
                        // replaced by a pixel width in the weighted and LinearLayout/CardView
                        // cases, and whichever value remains is used for the download.
                        int w, h,
                                width = view.getLayoutParams().width,
                                height = view.getLayoutParams().height;

                        if (holder.container instanceof RelativeLayout) {
                            RelativeLayout.LayoutParams params
                                    = ((RelativeLayout.LayoutParams) view.getLayoutParams());
                            if (prev != null)
                                params.addRule(RelativeLayout.RIGHT_OF, prev.getId());

                            if (imageNode.getWeight() <= 0) {
                                // Unweighted images keep their inflated width and get a 6 dp right
                                // margin.
                                params.setMargins(0, 0, Util.dpToPixel(6), 0);
                                view.measure
                                        (
                                                View.MeasureSpec.makeMeasureSpec(view.getWidth(),
                                                        View.MeasureSpec.EXACTLY),
                                                View.MeasureSpec.makeMeasureSpec(view.getHeight(),
                                                        View.MeasureSpec.EXACTLY)
                                        );
                                w = Math.round((float) (Math.max(width, view.getWidth())) /
                                        metrics.density);
                                h = view.getMeasuredHeight();
                            } else {
                                int containerWidth = holder.container.getWidth();
                                //set the width of the view based on the weight attribute
                                width = (int) (((float) (containerWidth * imageNode.getWeight())) / ((float) totalWeight));
                                h = view.getMeasuredHeight();
                                view.getLayoutParams().width = width;
                            }
                        } else if (holder.container instanceof LinearLayout
                                || holder.container instanceof CardView) {
                            // In a LinearLayout or CardView the image fills the row, and it is
                            // downloaded at the configured screen width less 10.
                            view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                            width = Constants.mConfig.mScreenWidth - 10;
                        }

                        // Each image gets its own loader tagged "listImg" and is downloaded into
                        // the view at the chosen width.
                        ImageLoader loader = new ImageLoader().tag("listImg");
                        loader.download((ImageView) view, imageNode, width, 0);
                    }
                    // Other labels are skipped with continue, so no view is added and prev still
                    // points at the last view added.
                    default -> {
                        elem.mLabel.toString();
                        continue;
                    }
                }

                // Views are added in element order, and prev keeps the last one for the next
                // RIGHT_OF rule.
                holder.container.addView(view);
                prev = view;
            }
        }
    }
}

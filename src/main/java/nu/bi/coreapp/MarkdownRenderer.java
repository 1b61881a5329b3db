/*
 * Turns a parsed Markdown element tree into one styled SpannableStringBuilder. renderElement()
 * recurses depth first: it renders the children, then builds the element's own prefix, its text,
 * the joined children and trailing newlines, and finally lets the MarkdownStyle add its spans.
 * Ordered lists are numbered through listCounters, which holds an entry for a list only while its
 * children render. Each image gets a placeholder span and a MarkdownImageLoader in the shared
 * loaders list, which the constructor empties. render() joins the top-level elements and trims
 * trailing newlines.
 */
package nu.bi.coreapp;

import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import nu.bi.binumarkdown.MarkdownElement;
import nu.bi.coreapp.styles.MarkdownStyle;

public class MarkdownRenderer {
    public final MarkdownStyle style;
    public final MarkdownView view;
    public final ArrayList<MarkdownImageLoader> loaders;
    public final HashMap<MarkdownElement, Integer> listCounters = new HashMap<>();
    public final String baseUrl;

    public MarkdownRenderer(MarkdownView view, MarkdownStyle style, ArrayList<MarkdownImageLoader> loaders, String baseUrl) {
        this.style = style;
        this.view = view;
        this.loaders = loaders;
        this.baseUrl = baseUrl;
        this.loaders.clear();
    }

    public final SpannableStringBuilder renderElement(MarkdownElement element, MarkdownElement.Type type, boolean isLast) {
        int childCount = element.noOfChldn();
        MarkdownElement parent = element.getParent();
        MarkdownElement.Type parentType = (parent == null) ? null : parent.getType();

        boolean isOrdLs = element.isOrdLs();

        // The counter exists before the children render, so each child LIST_ITEM reads and
        // advances it, and three items become 1., 2. and 3. A nested list is keyed by its own
        // element, so its numbering stays separate.
        if (isOrdLs) {
            listCounters.put(element, 1);
        }

        CharSequence[] renderedChildren = new CharSequence[childCount];
        for (int i = 0; i < childCount; i++) {
            MarkdownElement child = element.getChld(i);
            renderedChildren[i] = renderElement(child, child.getType(), i == childCount-1);
        }

        if (isOrdLs) {
            listCounters.remove(element);
        }

        SpannableStringBuilder res = new ReversedSpanBuilder();

        switch (type) {
            // A list item starts with a space, then either the number and a dot (ordered parent)
            // or a bullet, then two spaces; the second item of an ordered list starts " 2.  ".
            case LIST_ITEM:
                res.append(" ");
                if (listCounters.containsKey(parent)) {
                    int itemNumber = listCounters.get(parent);
                    res.append(Integer.toString(itemNumber)).append('.');
                    listCounters.put(parent, itemNumber+1);
                } else
                    res.append('\u2022');
                res.append("  ");
                break;
            case IMAGE:
                // An image is one object replacement character covered by a no_image ImageSpan;
                // its loader later puts the bitmap span over that same range.
                res.append('\ufffc');
                int idx = res.length();
                ImageSpan image = new ImageSpan(view.getContext(), R.drawable.no_image);
                res.setSpan(image, idx-1, idx, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                try {
                    DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
                    Uri imgUri = Uri.parse(element.getAttr("link"));
                    // The view is measured at the full screen size, and the measured size minus
                    // padding gives the room for an image. For example, a 1080-pixel-wide screen
                    // with 16 pixels of padding on each side gives maxWidth 1048.
                    view.measure(
                        View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
                    int maxWidth = view.getMeasuredWidth() - view.getPaddingLeft() - view.getPaddingRight();
                    int maxHeight = view.getMeasuredHeight() - view.getPaddingTop() - view.getPaddingBottom();
                    MarkdownImageLoader loader = new MarkdownImageLoader(image, Uri.parse(imgUri.toString()), maxWidth, maxHeight);
                    loaders.add(loader);
                } catch (NullPointerException ex) {
                    Log.e("MarkdownRenderer","makeSpannable:" + ex.toString());
                }
                break;
            case AUTOLINK:
                res.append(element.getAttr("link"));
                break;
            case LINEBREAK:
                res.append("\n");
                break;
            case HRULE:
                res.append("-");
                break;
            case LIST:
                if (parentType == MarkdownElement.Type.LIST_ITEM) {
                    res.append("\n");
                }
                break;
        }

        String text = element.getText();
        // Leaf text below a parent has its newlines turned into spaces, except under block code,
        // so wrapped source lines flow as one line.
        if (childCount == 0 && parent != null) {
            if (parentType != MarkdownElement.Type.BLOCK_CODE) {
                text = text.replace('\n', ' ');
            }
        }

        SpannableStringBuilder copy = new SpannableStringBuilder(text);
        // Leaf text under a BLOCK_HTML element is parsed as HTML, so its markup becomes styled
        // text instead of literal tags.
        if (childCount == 0 && parent != null && parentType == MarkdownElement.Type.BLOCK_HTML) {
            res.append(Html.fromHtml(copy.toString()));
        } else {
            res.append(copy);
        }

        res.append(TextUtils.concat(renderedChildren));

        // Every element except a last child gets a separator. List items end with a newline unless
        // their last child is a block. Inline elements get one only after a link. A list gets one
        // unless it sits in an item. Blocks inside an item, and a paragraph holding a single
        // image, get one. Any other block except a heading gets a blank line.
        if (!isLast) {
            if (type == MarkdownElement.Type.LIST_ITEM) {
                if (childCount == 0 || !element.getChld(childCount - 1).isBlk())
                    res.append("\n");
            } else if (!element.isBlk()) {
                if (type == MarkdownElement.Type.LINK)
                    res.append("\n");
            } else if (type == MarkdownElement.Type.LIST) {
                if (parentType != MarkdownElement.Type.LIST_ITEM)
                    res.append("\n");
            } else if (parentType == MarkdownElement.Type.LIST_ITEM || type == MarkdownElement.Type.PARAGRAPH
                && childCount == 1 && element.getChld(0).getType() == MarkdownElement.Type.IMAGE) {
                res.append("\n");
            } else if (type != MarkdownElement.Type.HEAD){
                res.append("\n\n");
            }
        }

        // Styling runs once the element's whole text, children included, is in place, so its spans
        // can cover all of it.
        style.apply(res, element, null, baseUrl);
        return res;
    }

    public SpannableStringBuilder render(MarkdownElement[] elements) {
        SpannableStringBuilder res = new SpannableStringBuilder("");
        for (MarkdownElement el : elements) {
            res.append(renderElement(el, el.getType(), false));
        }
        // 65532 is the same character appended for each image. When the text opens with an image,
        // the top padding becomes minus the extra line spacing: extra spacing 8 gives top padding
        // -8. The right padding is set to the left one.
        if (res.length() > 0 && res.charAt(0) == 65532) {
            int left = view.getPaddingLeft();
            int bottom = view.getPaddingBottom();
            int top = (int) view.getLineSpacingExtra() * -1;
            view.setPadding(left, top, left, bottom);
        }
        // Newlines are removed one at a time from the end, so text ending "b\n\n" ends in "b".
        for (int i = res.length()-1; i > -1; i--) {
            if (res.charAt(i) == '\n') {
                res.delete(i, i+1);
            } else
                break;
        }
        return res;
    }

    // Returns the spans in the reverse of the order SpannableStringBuilder reports them
    public static class ReversedSpanBuilder extends SpannableStringBuilder {
        ReversedSpanBuilder() {
            super();
        }

        @Override
        public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
            T[] spans = super.getSpans(queryStart, queryEnd, kind);
            if (spans != null) {
                int left = 0;
                // Swaps pairs from both ends toward the middle; with 5 spans, indexes 0 and 4
                // swap, then 1 and 3, and 2 stays.
                for(int right = spans.length-1; right > left; left++) {
                    T temp = spans[right];
                    spans[right] = spans[left];
                    spans[left] = temp;
                    right--;
                }
            }
            return spans;
        }
    }
}

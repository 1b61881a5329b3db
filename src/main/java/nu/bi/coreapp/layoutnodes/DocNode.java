/*
 * Builds a page model from a doc tag. Attributes give the segment id, title and reference URL, and
 * each tag child is turned into the matching element node by its label, in document order. List,
 * tabs and webview exclude one another, and at most one bookmark and one share element are kept,
 * with their positions remembered for the getters. The other constructors wrap a single markdown,
 * tab or list node as a whole page.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.Util;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class DocNode extends TagNode {
    public ArrayList<TagNode> elements;
    public String title;
    public String refUrl;
    public String segmentId;
    public boolean exclusive = false;
    public boolean fromList = false;
    /**
     * Position of the share element in elements, or -1 when there is none; bookmarkIndex works the
     * same way.
     */
    public int shareIntentIndex = -1;
    public int bookmarkIndex = -1;

    public DocNode(TagNode tree, String pageUrl) {
        super(tree.getName());

        AttributeList attrList = tree.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName().toLowerCase(Locale.ROOT)) {
                    case "segmentid":
                        segmentId = attr.getValue();
                        break;
                    case "title":
                        title = attr.getValue();
                        break;
                    case "url":
                        refUrl = attr.getValue();
                        break;
                }
            }
        }

        // Relative URLs in the children are resolved against this base, which is derived from the
        // page URL.
        String baseUrl = Util.getBaseUrl(pageUrl);

        elements = new ArrayList<>();
        TreeNode topNode = tree.getChild();
        while (topNode != null) {
            // Non-tag children and tags with other labels are skipped without ending the scan.
            if (topNode.getType() == TreeNodeType.TAG) {
                TagNode tagNode = (TagNode) topNode;
                switch (tagNode.mLabel) {
                    case ADVIEW:
                        elements.add(new AdNode(tagNode));
                        break;
                    case ANALYSIS:
                        elements.add(new AnalysisNode(tagNode, baseUrl));
                        break;
                    case BUTTON:
                        elements.add(new ButtonNode(tagNode, baseUrl));
                        break;
                    case CARDS:
                        elements.add(new CardNode(tagNode, baseUrl));
                        break;
                    case IMG:
                        elements.add(new ImageNode(tagNode, baseUrl));
                        break;
                    case LIST:
                        // Only the first of list, tabs or webview is kept, so for children MD,
                        // LIST and TABS the tabs are dropped. Only a list sets fromList.
                        if (!exclusive) {
                            elements.add(new ListNode(tagNode, baseUrl));
                            exclusive = true;
                            fromList = true;
                        }
                        break;
                    case MD:
                        elements.add(new MarkdownNode(tagNode, baseUrl));
                        break;
                    case TABS:
                        if (!exclusive) {
                            elements.add(new TabNode(tagNode, baseUrl));
                            exclusive = true;
                        }
                        break;
                    case WEBVIEW:
                        if (!exclusive) {
                            elements.add(new WebviewNode(tagNode));
                            exclusive = true;
                        }
                        break;
                    case BOOKMARK:
                        if (bookmarkIndex < 0) {
                            // A relative page URL is prefixed with the base URL before it is
                            // handed to the bookmark.
                            String url = httpRegex.matcher(pageUrl).matches() ? pageUrl : baseUrl + pageUrl;
                            elements.add(new BookmarkNode(tagNode, url, baseUrl));
                            // The index stays valid because elements is only ever appended to; for
                            // children MD then BOOKMARK it is 1.
                            bookmarkIndex = elements.size() - 1;
                        }
                        break;
                    case SHARE:
                        if (shareIntentIndex < 0) {
                            elements.add(new ShareIntentNode(tagNode));
                            shareIntentIndex = elements.size() - 1;
                        }
                        break;
                }
            }
            topNode = topNode.getSibling();
        }
    }

    public DocNode(String md, String baseUrl) {
        super(Label.DOC.toString());
        MarkdownNode markdownNode = new MarkdownNode(md, null);
        elements = new ArrayList<>();
        elements.add(markdownNode);
    }

    /**
     * A tab or list page counts as exclusive and takes its title from the wrapped node.
     */
    public DocNode(TabNode tabNode) {
        super(Label.DOC.toString());
        exclusive = true;
        elements = new ArrayList<>();
        elements.add(tabNode);
        title = tabNode.getTitle();
    }

    public DocNode(ListNode listNode) {
        super(Label.DOC);
        exclusive = true;
        fromList = true;
        elements = new ArrayList<>();
        elements.add(listNode);
        title = listNode.getTitle();
    }

    public BookmarkNode getBookmark() {
        return (hasBookmark() ? (BookmarkNode) elements.get(bookmarkIndex) : null);
    }

    /**
     * Returns the first element with the given label, or null, so a second element with the same
     * label is never returned.
     */
    public TagNode getElement(Label label) {
        for (TagNode element : elements) {
            if (element.mLabel == label)
                return element;
        }
        return null;
    }

    public TagNode getElementAt(int position) {
        // Gives null when the element list is empty.
        return ((elements != null) && !elements.isEmpty()) ? elements.get(position) : null;
    }

    public ArrayList<TagNode> getElements() {
        return elements;
    }

    public String getRefUrl() {
        return refUrl;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public ShareIntentNode getShareIntent() {
        return (hasShareIntent() ? (ShareIntentNode) elements.get(shareIntentIndex) : null);
    }

    public String getTitle() {
        return title;
    }

    public boolean hasBookmark() {
        // A page built from a list reports no bookmark even when a bookmark element was parsed.
        // For example, children LIST then BOOKMARK leave bookmarkIndex at 1, yet this returns
        // false.
        return (!fromList && (bookmarkIndex > -1));
    }

    public boolean hasExclusive() {
        return exclusive;
    }

    public boolean hasShareIntent() {
        return (shareIntentIndex > -1);
    }

    public void setRefUrl(String url) {
        refUrl = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

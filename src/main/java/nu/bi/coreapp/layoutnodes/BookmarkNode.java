/*
 * Holds a bookmark's title, thumbnail, description, click URL and the number of days it stays
 * valid, with 2 days as the default. It is built in one of two ways. From a parsed bookmark tag,
 * attributes fill the fields and the tag's text and entity children join into the description.
 * From stored key=value strings, the keys named by the ATTR constants fill the fields. toItemNode
 * turns it into a list row.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import nu.bi.coreapp.Util;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.EntityRefNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class BookmarkNode extends TagNode {
    public static final String TAG = "BookmarkNode";

    /**
     * Keys of the stored key=value form, matched exactly by the set-based constructor, unlike the
     * tag parser, which lower-cases names.
     */
    public static final String ATTR_DAYS_VALID = "days";
    public static final String ATTR_THUMBNAIL_URL = "thumbUrl";
    public static final String TOKEN_DELIMITER = "=";
    public static final String ATTR_TITLE = "title";
    public String id;
    public String title;
    public String thumbUrl;
    public String description;
    public String clickUrl;
    /**
     * Used when no days attribute or key is given; 2 is also the fallback passed to getIntValue.
     */
    public int validDays = 2;

    public BookmarkNode(final TagNode src, final String clickUrl, final String baseUrl) {
        super(src.getName());
        this.clickUrl = clickUrl;
        String idTemp = null;
        final AttributeList attrList = src.getAttrList();
        if (attrList != null) {
            final Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                final Attribute attrib = (Attribute) iterator.next();
                final String name = attrib.getName().toLowerCase(Locale.ROOT);
                switch (name) {
                    case "id":
                        idTemp = attrib.getValue();
                        break;
                    case "title":
                        title = attrib.getValue();
                        break;
                    case "thumburl":
                        String url = attrib.getValue();
                        // An empty thumburl is skipped and thumbUrl stays null; a relative one is
                        // prefixed with baseUrl.
                        if (!url.isEmpty()) thumbUrl = httpRegex.matcher(url).matches() ? url : baseUrl + url;
                        break;
                    case "days":
                        validDays = Util.getIntValue(attrib.getValue(), 2);
                        break;
                }
            }
        }
        // A generated suffix keeps the id unique; "f" is used when no id attribute is given.
        id = (idTemp == null ? "f" : idTemp) + Util.generateId();
        for (TreeNode node = src.getChild(); node != null; node = node.getSibling()) {
            // Only leaf children count: text and entity references are appended in document order,
            // and description stays null when there are none.
            if (node.isLeaf()) {
                if (node.getType() == TreeNodeType.TEXT) {
                    description = (description == null ? "" : description) + ((TextNode) node).getText();
                } else if (node.getType() == TreeNodeType.ENTITY_REF) {
                    description = (description == null ? "" : description) + ((EntityRefNode) node).getText();
                }
            }
        }
    }

    /**
     * Rebuilds a bookmark from stored "key=value" strings. Keys match exactly and
     * case-sensitively, so "thumbUrl" needs the capital U. id stays null.
     */
    public BookmarkNode(final String clickUrl, final Set<String> attributes) {
        super(TagNode.Label.BOOKMARK);
        this.clickUrl = clickUrl;
        for (String attributeDef : attributes) {
            // Expecting key=value
            String[] tokens = attributeDef.split(TOKEN_DELIMITER, 2);
            // Only the part before the first '=' is the key; tokens[1] is the rest, empty or not.
            switch (tokens[0]) {
                case ATTR_DAYS_VALID: validDays = Util.getIntValue(tokens[1], 2); break;
                case ATTR_TITLE: title = tokens[1]; break;
                case ATTR_THUMBNAIL_URL: thumbUrl = tokens[1]; break;
                // The description key has no constant but is read the same way as the others.
                case "description": description = tokens[1]; break;
                // Everything else ignored
            }
        }
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getThumbURL() {
        return thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getValidDays() {
        return validDays;
    }

    /**
     * Builds a list row from the thumbnail and the title, with the title (and description) markdown
     * at weight 66.
     * Tapping the row opens clickUrl.
     */
    public ItemNode toItemNode() {
        ArrayList<TagNode> itemTagNodes = new ArrayList<>();
        // The thumbnail takes weight 33 beside the text's 66, about one third of the row.
        itemTagNodes.add(new ImageNode(thumbUrl, 33, null));
        // Without a description the text is only the title; otherwise a blank line separates title
        // and description, which markdown shows as two paragraphs.
        MarkdownNode markdownNode = new MarkdownNode(description == null ? title : title + "\n\n" + description, "bookmark_listmd");
        markdownNode.setWeight(66);
        itemTagNodes.add(markdownNode);
        return new ItemNode(itemTagNodes, clickUrl, "fav_r", null, null, false);
    }
}

/*
 * Builds a card list from a cards tag. The title and a named card style come from the attributes,
 * and each item-labelled child becomes an ItemNode. The accessors give bounds-checked access to
 * the items and fall back to the default card style when no style was named.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.styles.CardStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class CardNode extends TagNode {
    public ArrayList<ItemNode> items;
    public CardStyle style;
    public String title;

    public CardNode(TagNode tree, String baseUrl) {
        super(tree.getName());

        AttributeList attrList = tree.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName()) {
                    case "layout": {
                        String layout = attr.getValue();
                    }
                    break;

                    case "style":
                        // The style is looked up by the attribute's value in the "cards" group of
                        // the stylesheet.
                        style = (CardStyle) Stylesheet.getStyle("cards", attr.getValue(), null);
                        break;

                    case "title":
                        title = attr.getValue();
                        break;
                }
            }
        }

        items = new ArrayList<>();
        TreeNode topNode = tree.getChild();
        // Unlike the bottom-nav scan, a non-tag child is skipped rather than ending the scan, so
        // items that follow text are still collected.
        while (topNode != null) {
            if (topNode.getType() == TreeNodeType.TAG) {
                TagNode tagNode = (TagNode) topNode;
                if (tagNode.mLabel == Label.ITEM) {
                    items.add(new ItemNode(tagNode, baseUrl));
                }
            }
            topNode = topNode.getSibling();
        }
    }

    public ItemNode getItemAt(int position) {
        // Both ends of the range are checked, so -1 or a position past the end gives null.
        if (items != null && !items.isEmpty() && position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    public ArrayList<ItemNode> getItems() {
        return ((items != null) && !items.isEmpty()) ? items : null;
    }

    public CardStyle getStyle() {
        // The default style is fetched on first use and then kept in the field.
        if (style == null) {
            style = (CardStyle) Stylesheet.getStyle("cards", "default", null);
        }
        return style;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}

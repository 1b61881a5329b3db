/*
 * Builds a menu from a "Menu" tag. It first reads the "expandable" flag and then walks the tag's
 * direct children, turning each MENUITEM tag into a MenuItemNode through its tag constructor.
 * Items whose action attribute names no known MenuAction are dropped, and items with no action at
 * all are kept. Callers then read the list through position or whole-list getters, which return
 * null for an empty menu.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.styles.Style;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class MenuNode extends TagNode {

    public ArrayList<MenuItemNode> items;

    public boolean expandable = false;

    public MenuNode(ArrayList<MenuItemNode> items, Style style) {
        this.items = items;
    }

    public MenuNode(TagNode node, String contextUrl) {
        super(node.getName());

        TreeNodeType nodeType = node.getType();
        String tagName = node.getName();

        // The comparison ignores case, so "menu" and "MENU" are accepted; any other node type or
        // name throws before anything is parsed.
        if (nodeType != TreeNodeType.TAG || !tagName.equalsIgnoreCase("Menu")) {
            throw new IllegalArgumentException("Node must be TAG:Menu, got " + nodeType + ":" + tagName);
        }

        // Parse attributes
        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attribute = (Attribute) iterator.next();
                String key = attribute.getName();

                // The attribute name is not lowercased here, so only an exact "expandable" key is
                // recognised.
                switch (key) {
                    case "expandable":
                        this.expandable = attribute.getValue().equalsIgnoreCase("true");
                        break;
                    default:
                        break;
                }
            }
        }

        // Populate list from child items, stopping at the first non-tag child.
        this.items = new ArrayList<>();
        TreeNode childNode = node.getChild();

        while (childNode != null && childNode.getType() == TreeNodeType.TAG) {
            TagNode tagNode = (TagNode) childNode;
            if (tagNode.mLabel == Label.MENUITEM) {
                MenuItemNode item = new MenuItemNode(tagNode, contextUrl);

                MenuAction action = item.getAction();
                // A null action means the tag had no action attribute and stays in the menu; only
                // UNKNOWN actions are filtered out.
                if (action == null || action != MenuAction.UNKNOWN) {
                    items.add(item);
                }
            }
            childNode = childNode.getSibling();
        }
    }

    public MenuItemNode getMenuItemAt(int position) {
        // An empty list or a position at or past the end gives null rather than an exception.
        if (items == null || items.isEmpty() || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    public ArrayList<MenuItemNode> getMenuItems() {
        // Callers get null instead of an empty list, so they must null-check rather than test
        // size.
        return (items == null || items.isEmpty()) ? null : items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean isExpandable() {
        return expandable;
    }

}

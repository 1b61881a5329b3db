/*
 * Builds a navigation drawer model from a drawer tag, keeping in drawer order each menuitem child
 * whose action is recognised, as a MenuItemNode. The list constructor wraps items built elsewhere.
 * The lookups find the default item's position or the item at a given position, and return -1 or
 * null when there is none.
 */
package nu.bi.coreapp.layoutnodes;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class DrawerNode extends TagNode {
    public ArrayList<MenuItemNode> menuItems;

    public DrawerNode(TagNode tree, final String baseUrl) {
        super(tree.getName());

        TreeNodeType nodeType = tree.getType();
        // Anything other than a drawer tag is rejected before the items are read.
        if ((nodeType != TreeNodeType.TAG) || (tree.mLabel != Label.DRAWER)) {
            throw new IllegalArgumentException("Node must be TAG:Drawer, got "
                    + nodeType + ":" + tree.mLabel.toString());
        }

        AttributeList attrList = tree.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName()) {
                    case "expandable":
                        boolean expandable = attr.getValue().equalsIgnoreCase("true");
                        break;
                    case "layout":
                        String layout = attr.getValue();
                        break;
                }
            }
        }

        menuItems = new ArrayList<>();
        TreeNode topNode = tree.getChild();
        // The scan stops at the first non-tag child. Tags with other labels are skipped, and so
        // are items whose action was given but not recognised (UNKNOWN), as in MenuNode: a
        // position in the list is then the item's order in the drawer.
        while (topNode != null) {
            if (topNode.getType() == TreeNodeType.TAG) {
                TagNode tagNode = (TagNode) topNode;
                if (tagNode.mLabel == Label.MENUITEM) {
                    // The item is built first so that its parsed action can decide whether it is
                    // kept.
                    MenuItemNode item = new MenuItemNode(tagNode, baseUrl);
                    if (item.getAction() != MenuAction.UNKNOWN) {
                        menuItems.add(item);
                    }
                }
            } else
                break;
            topNode = topNode.getSibling();
        }
    }

    public DrawerNode(ArrayList<MenuItemNode> menuItemNodes, @Nullable String baseUrl) {
        menuItems = menuItemNodes;
    }

    public int getCount() {
        return menuItems.size();
    }

    /**
     * Returns the position of the first item flagged as default; with items A, B and C where only
     * B is default, the result is 1. Returns -1 when no item is default or the list is empty.
     */
    public int getDefaultMenuItemPosition() {
        if (menuItems != null && !menuItems.isEmpty()) {
            for (MenuItemNode menuItemNode : menuItems) {
                if (menuItemNode.isDefault()) {
                    return menuItems.indexOf(menuItemNode);
                }
            }
        }
        return -1;
    }

    public MenuItemNode getMenuItemAt(int position) {
        // Null when the list is empty or the position is at or past its end.
        if ((menuItems != null) && !menuItems.isEmpty() && (position < menuItems.size()))
            return menuItems.get(position);
        else
            return null;
    }

    public ArrayList<MenuItemNode> getMenuItems() {
        // Gives null rather than an empty list, so callers must check for null.
        return ((menuItems != null) && !menuItems.isEmpty()) ? menuItems : null;
    }

    public boolean isEmpty() {
        return menuItems.isEmpty();
    }
}

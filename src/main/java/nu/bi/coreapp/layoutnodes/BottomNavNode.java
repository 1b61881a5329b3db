/*
 * Builds a bottom navigation bar model from a parsed bottom_nav tag. The tree constructor checks
 * the tag, takes its bnid attribute as the id and turns each menuitem child into a MenuItemNode;
 * the list constructor wraps items built elsewhere. The lookups map a segment id, the default flag
 * or a position to an index or item, and return -1 or null when nothing matches, so a missing bar
 * and an empty bar are handled alike.
 */
package nu.bi.coreapp.layoutnodes;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class BottomNavNode extends TagNode {
    public static final String DEFAULT = "default";

    public ArrayList<MenuItemNode> menuItems;
    /**
     * Stays "default" unless a bnid attribute replaces it.
     */
    public String id = DEFAULT;

    public BottomNavNode(TagNode tree, String baseUrl) {
        super(tree.getName());

        TreeNodeType nodeType = tree.getType();
        // Anything other than a bottom_nav tag is rejected before any field is filled.
        if ((nodeType != TreeNodeType.TAG) || (tree.mLabel != Label.BOTTOM_NAV)) {
            throw new IllegalArgumentException("Node must be TAG:bottom_nav, got " + nodeType + ":" + tree.mLabel);
        }

        AttributeList attrList = tree.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                switch (attr.getName()) {
                    case "bnid":
                        id = attr.getValue();
                        break;
                }
            }
        }

        // The id starts out non-null, so this check only fails when a bnid attribute yields a null
        // value.
        if (id == null)
            throw new IllegalArgumentException("Id attribute must be defined");

        menuItems = new ArrayList<>();
        TreeNode topNode = tree.getChild();
        // Children are scanned in order, and the scan ends at the first non-tag child. Tags other
        // than menuitem are skipped, so list positions follow the order of the items in the bar.
        while (topNode != null) {
            if (topNode.getType() == TreeNodeType.TAG) {
                TagNode tagNode = (TagNode) topNode;
                if (tagNode.mLabel == Label.MENUITEM) {
                    menuItems.add(new MenuItemNode(tagNode, baseUrl));
                }
            } else
                break;
            topNode = topNode.getSibling();
        }
    }

    public BottomNavNode(ArrayList<MenuItemNode> menuItemNodes, @Nullable String baseUrl) {
        menuItems = menuItemNodes;
    }

    /**
     * Returns the position of the first item whose bottom-nav segment id equals segmentId, or -1
     * when nothing matches or there are no items; for items A, B and C where only B matches, the
     * result is 1.
     */
    public int findMenuItemBySegment(String segmentId) {
        if (menuItems != null && !menuItems.isEmpty()) {
            for (MenuItemNode menuItemNode : menuItems) {
                if (menuItemNode.getBottomNavSegmentId().equals(segmentId))
                    return menuItems.indexOf(menuItemNode);
            }
        }

        return -1;
    }

    public int getCount() {
        return menuItems == null ? 0 : menuItems.size();
    }

    public int getDefaultMenuItemPosition() {
        if (menuItems != null && !menuItems.isEmpty())
            for (MenuItemNode menuItemNode : menuItems)
                if (menuItemNode.isDefault())
                    return menuItems.indexOf(menuItemNode);

        return -1;
    }

    public String getId() {
        return id;
    }

    public MenuItemNode getMenuItemAt(int position) {
        if (menuItems != null && !menuItems.isEmpty() && position < menuItems.size())
            return menuItems.get(position);
        else
            return null;
    }

    /**
     * Gives null rather than an empty list, so callers must check for null.
     */
    public ArrayList<MenuItemNode> getMenuItems() {
        return ((menuItems != null) && !menuItems.isEmpty()) ? menuItems : null;
    }

    public boolean isEmpty() {
        return menuItems == null || menuItems.isEmpty();
    }
}

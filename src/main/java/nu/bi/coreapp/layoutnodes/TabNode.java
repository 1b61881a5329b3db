/*
 * Models a set of tabs, each a MenuItemNode, with a title, an optional style and a visibility
 * flag. Built from a tag, it reads "show", "style" and "title" and wraps every MENUITEM child.
 * Built from a ListNode, it wraps each item that has a click URL. Lookups find the default tab or
 * a tab by URL, and getStyle lazily resolves and caches the default "tabs" style.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;

import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.styles.TabStyle;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class TabNode extends TagNode {

    public ArrayList<MenuItemNode> menuItems;
    public String title;
    public TabStyle style;
    public boolean visible;

    public TabNode(TagNode node, String contextUrl) {
        super(node.getName());

        this.visible = true;

        // Parse attributes
        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attribute = (Attribute) iterator.next();
                // Keys are matched exactly, so "Show" or "TITLE" are ignored.
                String key = attribute.getName();

                switch (key) {
                    case "show":
                        setVisible(attribute.getValue().equalsIgnoreCase("true"));
                        break;
                    case "style":
                        // Looks the name up in the "tabs" style category; an unset style is
                        // resolved later by getStyle.
                        this.style = (TabStyle) Stylesheet.getStyle("tabs", attribute.getValue(), null);
                        break;
                    case "title":
                        this.title = attribute.getValue();
                        break;
                    default:
                        break;
                }
            }
        }

        // Parse children
        menuItems = new ArrayList<>();

        TreeNode childNode = node.getChild();
        while (childNode != null) {
            if (childNode.getType() == TreeNodeType.TAG) {
                TagNode childTag = (TagNode)childNode;

                // Unlike MenuNode, every MENUITEM child is kept, including those with an UNKNOWN
                // action, and non-tag children do not stop the scan.
                if (childTag.mLabel == Label.MENUITEM) {
                    MenuItemNode item = new MenuItemNode(childTag, contextUrl);
                    menuItems.add(item);
                }
            }

            childNode = childNode.getSibling();
        }

    }

    public TabNode(ListNode node, boolean visible) {
        super(Label.TABS.toString());

        setVisible(visible);

        this.title = node.getTitle();

        menuItems = new ArrayList<>();
        for (ItemNode item : node.getItems()) {
            // Items with a null or empty click URL are skipped, so tab positions count only linked
            // items.
            if (item.getClickUrl() != null && !item.getClickUrl().isEmpty()) {
                menuItems.add(new MenuItemNode(item));
            }
        }
    }

    public int getCount() {
        return menuItems.size();
    }

    /**
     * Gives the index of the first default item. With items [A, B(default), C(default)] it returns
     * 1; with none marked default it returns 0; with no items it returns -1.
     */
    public int getDefaultMenuItemPosition() {
        if (menuItems == null || menuItems.isEmpty()) {
            return -1;
        }

        for (MenuItemNode item : menuItems) {
            if (item.isDefault()) {
                return menuItems.indexOf(item);
            }
        }

        return 0;
    }

    public MenuItemNode getMenuItemAt(int position) {
        if (menuItems == null || menuItems.isEmpty() || position < 0 || position >= menuItems.size()) {
            return null;
        }

        return menuItems.get(position);
    }

    public ArrayList<MenuItemNode> getMenuItems() {
        return (menuItems == null || menuItems.isEmpty()) ? null : menuItems;
    }

    /**
     * Compares the tag against each item's click URL ignoring case and returns the first match's
     * index, or -1.
     */
    public int getPosition(String tag) {
        if (menuItems == null || menuItems.isEmpty()) {
            return -1;
        }

        for (MenuItemNode item : menuItems) {
            if (item.getClickUrl().equalsIgnoreCase(tag)) {
                return menuItems.indexOf(item);
            }
        }

        return -1;
    }

    public TabStyle getStyle() {
        // Fills the field on first call, so later calls return the same cached style object.
        if (this.style == null) {
            this.style = (TabStyle) Stylesheet.getStyle("tabs", "default", null);
        }

        return this.style;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEmpty() {
        return menuItems.isEmpty();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}

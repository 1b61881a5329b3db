/*
 * Wraps one menu entry (link target, icon, label, title, action, grouping and default flag) for
 * menus and tabs. It can be built from explicit values, from a DocNode, from an ItemNode's image
 * and markdown children, or from a parsed markup tag. The tag constructor works in two passes.
 * First it reads attributes, making relative URLs absolute with the context URL. Then it joins the
 * tag's text children into the label and falls back to a title when none was given. Later code
 * reads the result through the getters.
 */
package nu.bi.coreapp.layoutnodes;


import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.MenuAction;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.EntityRefNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class MenuItemNode extends TagNode {

    /**
     * Set only by the tag constructor, from the "bnid" attribute; getBottomNavId substitutes
     * "default" while it is null.
     */
    public String bottomNavId;
    public String bottomNavSegmentId;

    public String clickUrl;
    public String iconUrl;
    public String message;
    public String text;
    public String title;

    /**
     * Stays null when no action was given; becomes MenuAction.UNKNOWN when the given string names
     * no MenuAction constant.
     */
    public MenuAction action;

    public boolean defaultSelected = false;
    /**
     * Zero unless the tag constructor sets it from "groupid" or from a recognised "action"
     * attribute.
     */
    public int groupId = 0;

    public MenuItemNode(String text, String iconUrl, String action, boolean defaultSelected) {
        super(Label.MENUITEM);

        this.message = "";
        this.text = "";
        this.title = "";

        this.text = text;
        this.iconUrl = iconUrl;

        // Upper-casing with Locale.ROOT matches the value against the constant names regardless of
        // case, and the result does not depend on the device locale.
        try {
            this.action = MenuAction.valueOf(action.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            this.action = MenuAction.UNKNOWN;
        }

        this.defaultSelected = defaultSelected;

    }

    public MenuItemNode(DocNode node) {
        super(Label.MENUITEM);

        this.message = "";
        this.text = "";
        this.title = "";

        this.clickUrl = node.getRefUrl();
        this.text = node.getTitle();

    }

    public MenuItemNode(ItemNode node) {
        super(Label.MENUITEM);

        this.message = "";
        this.text = "";
        this.title = "";

        this.clickUrl = node.getClickUrl();

        // When several image or markdown children exist, each one overwrites the last, so the
        // final one wins.
        for (TagNode childTag : node.getElements()) {
            if (childTag instanceof ImageNode) {
                this.iconUrl = ((ImageNode)childTag).getUrl();
            } else if (childTag instanceof MarkdownNode) {
                this.text = ((MarkdownNode)childTag).getText();
            }
        }
    }

    public MenuItemNode(TagNode node, String contextUrl) {
        // Uses the source tag's own name rather than Label.MENUITEM.
        super(node.getName());

        this.message = "";
        this.text = "";
        this.title = "";

        // Read attributes
        AttributeList attrList = node.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attribute = (Attribute) iterator.next();
                // Lowercasing the attribute name makes keys such as "ClickUrl" and "HREF" hit the
                // same cases.
                String key = attribute.getName().toLowerCase(Locale.ROOT);

                switch (key) {
                    case "clickurl":
                    case "href":
                        this.clickUrl = attribute.getValue();

                        // Any value not matched by httpRegex is treated as relative and prefixed,
                        // e.g. contextUrl "base/" with href "page" gives "base/page".
                        if (!TagNode.httpRegex.matcher(this.clickUrl).matches()) {
                            this.clickUrl = contextUrl + this.clickUrl;
                        }

                        break;
                    case "bnid":
                        this.bottomNavId = attribute.getValue();
                        break;
                    case "action":
                        try {
                            this.action = MenuAction.valueOf(attribute.getValue().toUpperCase(Locale.ROOT));
                            // A known action puts the item in group 2147483646. Attributes are
                            // applied in order, so a "groupid" after "action" overrides this, and
                            // one before it is overwritten.
                            this.groupId = Integer.MAX_VALUE-1;
                        } catch (IllegalArgumentException e) {
                            this.action = MenuAction.UNKNOWN;
                        }

                        break;
                    case "img":
                    case "icon":
                        this.iconUrl = attribute.getValue();

                        if (!TagNode.httpRegex.matcher(this.iconUrl).matches()) {
                            this.iconUrl = contextUrl + this.iconUrl;
                        }

                        break;
                    case "default":
                        // Any value other than "true" in some letter case, including an empty one,
                        // clears the flag.
                        this.defaultSelected = attribute.getValue().equalsIgnoreCase("true");
                        break;
                    case "groupid":
                        try {
                            this.groupId = Integer.parseInt(attribute.getValue());
                        } catch (NumberFormatException e) {
                            // A non-numeric group id falls back to group 0 instead of failing the
                            // whole item.
                            this.groupId = 0;
                        }
                        break;
                    case "msg":
                        this.message = attribute.getValue();
                        break;
                    case "segmentid":
                        this.bottomNavSegmentId = attribute.getValue();
                        break;
                    case "style":
                        break;
                    case "title":
                        this.title = attribute.getValue();
                        break;
                    default:
                        break;
                }
            }
        }

        // Read value
        TreeNode childNode = node.getChild();

        // Only direct leaf children count: text and entity references are appended in document
        // order, and nested tags and their contents are skipped.
        while (childNode != null) {
            if (childNode.isLeaf()) {
                if (childNode.getType() == TreeNodeType.TEXT) {
                    this.text += ((TextNode) childNode).getText();
                } else if (childNode.getType() == TreeNodeType.ENTITY_REF) {
                    this.text += ((EntityRefNode) childNode).getText();
                }
            }

            childNode = childNode.getSibling();
        }

        this.text = this.text.trim();
        // With no "title" attribute the title falls back. An item with action="home" and no text
        // takes action.getTitle(). An item with text "News" gets the title "News".
        if (this.title.isEmpty()) {
            this.title = (this.text.isEmpty() && action != null && action != MenuAction.UNKNOWN) ? action.getTitle() : this.text;
        }

    }

    public MenuAction getAction() {
        return action;
    }

    public String getBottomNavId() {
        // Callers always get a non-null id, "default" when no "bnid" attribute was read.
        return (bottomNavId == null) ? "default" : bottomNavId;
    }

    public String getBottomNavSegmentId() {
        return bottomNavSegmentId;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getText() {
        // Trims again because the value-based constructors store text untrimmed.
        return text.trim();
    }

    public String getTitle() {
        return title;
    }

    public boolean isDefault() {
        return defaultSelected;
    }

    public void setIsDefault(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

}

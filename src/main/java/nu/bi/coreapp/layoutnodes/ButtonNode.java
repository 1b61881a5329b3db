/*
 * Turns a button tag into a button model. Attributes set the click URL, the borderless flag and
 * the button type, and the text and entity-reference leaves directly under the tag are joined into
 * the label.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.EntityRefNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class ButtonNode extends TagNode {
    public String text = "";
    public String clickUrl;
    public boolean borderless = false;
    public ButtonType buttonType = ButtonType.NAV;

    public ButtonNode(TagNode tree, String baseUrl) {
        super(tree.getName());

        ButtonType tempType;
        AttributeList attrList = tree.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute attr = (Attribute) iterator.next();
                // Attribute names are matched case-insensitively, so HREF and href are treated the
                // same.
                switch (attr.getName().toLowerCase(Locale.ROOT)) {
                    case "href":
                    case "clickurl":
                        String url = attr.getValue();
                        if (!url.isEmpty()) {
                            // A URL that matches the inherited http pattern is kept as it is. Any
                            // other URL is treated as relative and appended to baseUrl, so "p/2"
                            // becomes baseUrl followed by "p/2". An empty value leaves clickUrl
                            // null.
                            clickUrl = httpRegex.matcher(url).matches() ? url : baseUrl + url;
                        }
                        break;
                    case "l_icon":
                    case "r_icon":
                        String ignore = attr.getValue();
                        break;

                    case "borderless":
                        // Only a case-insensitive "true" sets the flag; any other value clears it.
                        borderless = attr.getValue().equalsIgnoreCase("true");
                        break;
                    case "type":
                        try {
                            // A value that names no constant, such as "submit", gives UNKNOWN
                            // instead of throwing.
                            tempType =
                                    ButtonType.valueOf(attr.getValue().toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ex) {
                            tempType = ButtonType.UNKNOWN;
                        }
                        buttonType = tempType;
                        break;
                }
            }
        }

        // Include text, ignore elements
        TreeNode childNode = tree.getChild();
        // Only direct leaf children count. Text and entity-reference leaves are appended in order,
        // and any text inside a nested element is left out.
        while (childNode != null) {
            if (childNode.isLeaf()) {
                if (childNode.getType() == TreeNodeType.TEXT)
                    text += ((TextNode) childNode).getText();
                else if (childNode.getType() == TreeNodeType.ENTITY_REF)
                    text += ((EntityRefNode) childNode).getText();
            }
            childNode = childNode.getSibling();
        }
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getText()
    {
        return text;
    }

    public boolean isBorderless() {
        return borderless;
    }

    /**
     * UNKNOWN marks a type attribute that named no other constant.
     */
    public enum ButtonType {
        NAV,
        REFRESH,

        UNKNOWN
    }
}

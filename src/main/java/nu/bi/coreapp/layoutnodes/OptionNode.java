/*
 * Represents one selectable choice: a submitted value, display text and a default flag. It is
 * built either from explicit values or from an option tag, whose "value" and "default" attributes
 * are read first. The tag's direct text and entity-reference children are then concatenated into
 * the display text.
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

public class OptionNode extends TagNode {

    public static final String OPTION_ALL = "#ALL";
    public static final String OPTION_SELECTED = "#SELECTED";

    public String text;
    public String value;
    public boolean defaultOption;

    /**
     * No explicit super call, so the no-argument TagNode constructor runs; the "" assignments are
     * immediately replaced by the arguments.
     */
    public OptionNode(String value, String text, boolean defaultOption) {
        this.value = "";
        this.text = "";
        this.defaultOption = false;

        this.value = value;
        this.text = text;
        this.defaultOption = defaultOption;
    }

    public OptionNode(TagNode option) {
        super(option.getName());

        this.value = "";
        this.text = "";
        this.defaultOption = false;

        // Read attributes
        AttributeList attrList = option.getAttrList();
        if (attrList != null) {
            Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                Attribute currAttr = (Attribute) iterator.next();
                // Lowercased so "Value" and "DEFAULT" are recognised; any other attribute is
                // ignored.
                String key = currAttr.getName().toLowerCase(Locale.ROOT);

                switch (key) {
                    case "value":
                        this.value = currAttr.getValue();
                        break;
                    case "default":
                        // Only "true", in any letter case, marks the option as default.
                        this.defaultOption = currAttr.getValue().equalsIgnoreCase("true");
                        break;
                }
            }

        }

        // Read value
        TreeNode childNode = option.getChild();

        // Unlike MenuItemNode, the joined text is not trimmed, so surrounding whitespace from the
        // markup is kept.
        while (childNode != null) {
            if (childNode.isLeaf()) {
                if (childNode.getType() == TreeNodeType.TEXT) {
                    this.text += ((TextNode)childNode).getText();
                } else if (childNode.getType() == TreeNodeType.ENTITY_REF) {
                    this.text += ((EntityRefNode)childNode).getText();
                }
            }

            childNode = childNode.getSibling();
        }

    }

    /**
     * Takes an OptionNode, so it overloads rather than overrides equals(Object); the comparison is
     * only on value, ignoring case, so "A" equals "a" whatever the texts.
     */
    public boolean equals(OptionNode option) {
        return this.value.equalsIgnoreCase(option.value);
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }

    public boolean isDefault() {
        return defaultOption;
    }

    public void setDefault() {
        defaultOption = true;
    }

    /**
     * Returns the display text, so anything that renders the node through toString shows the
     * label, not the value.
     */
    @Override
    public String toString() {
        return text;
    }

}

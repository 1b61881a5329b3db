/*
 * Holds the text of a style block. When built from a tag, a leading text child becomes the text
 * and is passed to Stylesheet.parseStyleSheet right away. The String constructor only stores the
 * text and parses nothing.
 */
package nu.bi.coreapp.layoutnodes;

import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class StylesheetNode extends TagNode {

    public String text = "";

    public StylesheetNode(TagNode node, String contextUrl) {
        super(node.getName());

        TreeNode childNode = node.getChild();
        if (childNode != null && childNode.isLeaf() && childNode.getType() == TreeNodeType.TEXT) {
            this.text = ((TextNode) childNode).getText();
        }

        // Parsing is skipped when the first child was not a text leaf, leaving text empty.
        if (this.text != null && !this.text.isEmpty()) {
            Stylesheet.parseStyleSheet(text);
        }
    }

    public StylesheetNode(String text) {
        // Named with the MD label, not the source tag's name, because there is no source tag here.
        super(TagNode.Label.MD.toString());

        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

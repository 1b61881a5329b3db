/*
 * A leaf node holding text. Its type is TEXT by default, and the second constructor lets
 * TreeBuilder store comments under the COMMENT type.
 */
package nu.bi.coreapp.treebuilder;

public class TextNode extends TreeNode {
    public String mText = null;

    public TextNode(String text) {
        super(TreeNodeType.TEXT);
        mText = text;
    }

    public TextNode(TreeNodeType type, String text) {
        super(type);
        mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String toString() {
        return mText;
    }
}

/*
 * A leaf node that holds the raw text of an entity reference. Its type is ENTITY_REF unless
 * another is passed, and toString returns the text so that TreeToString prints it unchanged.
 */
package nu.bi.coreapp.treebuilder;

public class EntityRefNode extends TreeNode {
    public String text = null;

    public EntityRefNode(String text) {
        super(TreeNodeType.ENTITY_REF);
        this.text = text;
    }

    public EntityRefNode(TreeNodeType type, String text) {
        super(type);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}

package nu.bi.coreapp.treebuilder;

/**
 * A node of the parsed page: the first child and the next sibling link the tree. Only tags have
 * children; every other type is a leaf.
 */
public class TreeNode {
    public final TreeNodeType type;
    public TreeNode child = null;
    public TreeNode sibling = null;

    public TreeNode(TreeNodeType type) {
        this.type = type;
    }

    public TreeNode getChild() {
        return child;
    }

    public void setChild(TreeNode c) {
        child = c;
    }

    public TreeNode getSibling() {
        return sibling;
    }

    public void setSibling(TreeNode s) {
        sibling = s;
    }

    public TreeNodeType getType() {
        return type;
    }

    public boolean isLeaf() {
        return type != TreeNodeType.TAG;
    }
}

package nu.bi.coreapp.treebuilder;

/**
 * Marks the end of a tag, or of the document, for TreeBuilder; it never enters the tree.
 */
public class EndTag extends TreeNode {
    public final String name;

    public EndTag(String name) {
        super(TreeNodeType.TAG);
        this.name = name;
    }
}

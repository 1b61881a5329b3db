/*
 * Renders a node tree as indented text, writing each element as "<" followed by its name, its
 * children and a closing ">", with leaves separated by spaces. toString resets the shared out
 * buffer and indent level, then renders root and each of its siblings. The append methods write
 * into out, so they work only after toString has created it.
 */
package nu.bi.coreapp.treebuilder;

public class TreeToString {
    public StringBuffer out = null;
    public TreeNode root;
    public int indent;

    public TreeToString(TreeNode r) {
        root = r;
    }

    public final void appendChildren(TreeNode node)
    {
        TreeNode child = node.getChild();
        while (child != null)
        {
            // Leaves are written inline. Other nodes become nested elements, which start on a new
            // indented line.
            if (child.isLeaf())
                appendLeaf(child);
            else
                appendElement(child);
            child = child.getSibling();
        }
    }

    public final void appendLeaf(TreeNode node)
    {
        TreeNodeType type = node.getType();
        String ret = node.toString();
        // Text is trimmed and comments are wrapped as "<--...-->" on a new line. Any result that
        // ends up empty, such as whitespace-only text, writes nothing at all.
        if (type==TreeNodeType.TEXT)
            ret = ret.trim();
        else if (type==TreeNodeType.COMMENT)
            ret = "\n<--"+ret+"-->";

        if (ret.length() > 0)
        {
            out.append(ret);
            out.append(' ');
        }
    }

    public final void appendElement(TreeNode node)
    {
        if (node == null)
            return;

        // Only nested elements start a new line; a top-level element begins where the buffer ends.
        if (indent > 0)
            out.append('\n');
        // Put spaces first
        for (int i = 0; i < indent; i++)
            out.append(' ');
        out.append('<');
        indent += 2;
        // For a tag, toString gives its qualified name, so this writes the element name after the
        // "<".
        appendLeaf(node);
        // If every child is a leaf, the closing bracket stays on the same line, for example
        // "<title Hello > ". Otherwise it goes on a new line at the element's own indent.
        boolean all_children_are_leaves = true;
        if (!node.isLeaf()) {
            TreeNode child = node.getChild();
            while (child != null) {
                if (!(child.isLeaf()))
                    all_children_are_leaves = false;
                child = child.getSibling();
            }
            appendChildren(node);
        }
        // This check runs only when Java assertions are enabled.
        assert(indent > 0);
        indent -= 2;
        if (!all_children_are_leaves)
        {
            out.append('\n');
            for (int i = 0; i < indent; i++)
                out.append(' ');
        }
        out.append('>');
        out.append(' ');
    }

    @Override
    public String toString()
    {
        out = new StringBuffer();
        TreeNode node = root;
        while (node != null)
        {
            indent = 0;
            appendElement(node);
            out.append('\n');
            node = node.getSibling();
        }
        return out.toString();
    }
}

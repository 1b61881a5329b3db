/*
 * A tree node with a name and an optional prefix and namespace, shared by tags and attributes.
 * toString prints the qualified name that TreeToString uses for element output.
 */
package nu.bi.coreapp.treebuilder;

public class NamedEntity extends TreeNode {
    public String namespace = null;
    public String prefix = null;
    public String name = null;

    public NamedEntity(TreeNodeType type) {
        super(type);
    }
    public NamedEntity(TreeNodeType type, String name) {
        super(type);
        this.name = name;
    }
    public NamedEntity(TreeNodeType type, String name, String prefix, String namespace) {
        super(type);
        this.name = name;
        this.prefix = prefix;
        this.namespace = namespace;
    }

    public java.lang.String getName() {
        return name;
    }

    public java.lang.String getNamespace() {
        return namespace;
    }

    public java.lang.String getPrefix() {
        return prefix;
    }

    public void setName(java.lang.String n) {
        name = n;
    }

    public void setNamespace(java.lang.String n) {
        namespace = n;
    }

    public void setPrefix(java.lang.String p) {
        prefix = p;
    }

    @Override
    public String toString()
    {
        // For example, prefix "xmlns" and name "a" give "xmlns:a"; with a null prefix only "a" is
        // printed.
        return prefix==null?name:prefix+":"+name;
    }
}

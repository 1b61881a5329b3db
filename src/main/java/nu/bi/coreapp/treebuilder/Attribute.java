/*
 * An attribute node that carries a value and a type string. It is chained to the next attribute
 * through the inherited sibling link and can never have children, because getChild always returns
 * null and setChild ignores its argument.
 */
package nu.bi.coreapp.treebuilder;

public class Attribute extends NamedEntity {
    public String value = null;
    public String attrType = null;

    public Attribute(String name) {
        super(TreeNodeType.ATTRIBUTE, name);
    }

    public Attribute(String name, String prefix, String namespace) {
        super(TreeNodeType.ATTRIBUTE, name, prefix, namespace);
    }

    public String getAttrType() { return attrType; }

    @Override
    public TreeNode getChild() {
        return null;
    }

    /**
     * The cast expects the sibling to have been set through setNext; any other node type there
     * throws ClassCastException.
     */
    public Attribute getNext() {
        return (Attribute)getSibling();
    }

    public String getValue() { return value; }

    public void setAttrType(String a) { attrType = a; }

    @Override
    public void setChild(TreeNode c) { /* do nothing */ }

    public void setNext(Attribute n) { setSibling(n); }

    public void setValue(String v) { value = v; }
}

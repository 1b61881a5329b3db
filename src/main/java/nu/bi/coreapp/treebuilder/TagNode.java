/*
 * An element node that links its tag name to a Label constant, holds its attribute list, and looks
 * up attributes and child tags. The label is worked out from the name when a name is given, and
 * any name that matches no constant maps to UNKNOWN.
 */
package nu.bi.coreapp.treebuilder;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

public class TagNode extends NamedEntity {
    public enum Label {
        UNKNOWN,
        APP,
        MD,
        LIST,
        CARDS,
        CARD,
        WEBVIEW,
        TABS,
        IMG,
        MENU,
        DOC,
        DOCS,
        DRAWER,
        ITEM,
        MENUITEM,
        SHARE,
        ADVIEW,
        STYLE,
        ANALYSIS,
        BOTTOM_NAV,
        BOTTOM_NAVS,
        DIALOG,
        BUTTON,
        FILTER,
        OPTION,
        BOOKMARK
    }

    public AttributeList attrList = null;
    public TagNode.Label mLabel;


    public static final Pattern httpRegex =
            Pattern.compile("http[s]*://.+");

    /**
     * This constructor leaves both the name and mLabel null.
     */
    public TagNode() {
        super(TreeNodeType.TAG);
    }

    public TagNode(String name) {
        super(TreeNodeType.TAG, name);
        parseLabel();
    }
    public TagNode(String name, String prefix, String namespace) {
        super(TreeNodeType.TAG, name, prefix, namespace);
        parseLabel();
    }
    public TagNode(TagNode.Label label) {
        super(TreeNodeType.TAG, label.toString());
        mLabel = label;
    }
    public final void parseLabel() {
        try {
            // The name is upper-cased with Locale.ROOT so the result does not depend on the device
            // locale. For example, "bottom_nav" becomes BOTTOM_NAV, while "bottom-nav" falls to
            // UNKNOWN.
            mLabel = TagNode.Label.valueOf(this.getName().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            mLabel = TagNode.Label.UNKNOWN;
        }
    }

    /**
     * Compares names without regard to case and returns the first match. It needs a non-null
     * attribute list, but parsed tags without attributes have a null one.
     */
    public Attribute findAttribute(String s)
    {
        Iterator it = getAttrList().getIterator();
        while (it.hasNext())
        {
            Attribute a = (Attribute) it.next();
            if (a.getName().equalsIgnoreCase(s))
                return a;
        }
        return null;
    }

    public TagNode findChildTag(TagNode.Label label) {
        TreeNode c = getChild();
        // The scan stops at the first child that is not a tag, so a matching tag placed after a
        // text or comment node is not found.
        while (c!=null && c.getType()==TreeNodeType.TAG) {
            TagNode t = (TagNode)c;
            if (t.mLabel==label) {
                return t;
            }
            c = c.getSibling();
        }
        return null;

    }

    public AttributeList getAttrList() { return attrList; }

    public void setAttrList(AttributeList a) { attrList = a; }

}

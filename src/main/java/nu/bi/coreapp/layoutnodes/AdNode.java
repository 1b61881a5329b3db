package nu.bi.coreapp.layoutnodes;

import nu.bi.coreapp.treebuilder.TagNode;

/**
 * An ad element of a page; it takes no room in the page.
 */
public class AdNode extends TagNode {
    public AdNode(TagNode node) {
        super(node.getName());
        setAttrList(node.getAttrList());
    }
}

/*
 * Builds a node tree from XML by recursive descent over pull-parser tokens. Each parseNode call
 * returns one node. A start tag recurses to collect its children until an EndTag marker arrives,
 * and that marker also stands for the end of the document. The outermost element is kept in root,
 * and when it closes, its namespace declarations are added to its attribute list. Each parseXML
 * overload creates a new parser, stores it in the parser field that parseNode reads, and returns
 * the first node that parseNode produces.
 */
package nu.bi.coreapp.treebuilder;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TreeBuilder {
    public XmlPullParser parser = null;
    public TreeNode root = null;

    public final TreeNode parseNode()
            throws XmlPullParserException, IOException
    {
        TreeNode ret = null;
        boolean got_node = false;

        do {
            // nextToken also reports comments, CDATA and entity references. Token types that are
            // not handled below leave got_node false, so the loop reads on.
            int type = parser.nextToken();
            if (type == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                java.lang.String prefix = parser.getPrefix();
                java.lang.String namespace = parser.getNamespace();

                ret = new TagNode(name, prefix, namespace);

                int numAttributes = parser.getAttributeCount();
                AttributeList attrList = null;

                if (numAttributes >= 1) {
                    attrList = new AttributeList();
                    for (int i = 0; i < numAttributes; i++) {
                        Attribute a = new Attribute(parser.getAttributeName(i));
                        a.setAttrType(parser.getAttributeType(i));
                        a.setValue(parser.getAttributeValue(i));
                        attrList.append(a);
                    }
                }
                ((TagNode) ret).setAttrList(attrList);
                // At a start tag, depth 1 means the outermost element.
                if (parser.getDepth() == 1) // root
                    root = ret;
                TreeNode firstChild = null;
                TreeNode lastChild = null;
                TreeNode aChild = null;
                // Each recursive call returns either the next child or the EndTag that closes this
                // element, which ends the loop. An end-of-document EndTag also ends it, so
                // truncated input does not loop forever.
                do {
                    aChild = parseNode();
                    if (aChild instanceof EndTag)
                        break; // Stop here
                    if (firstChild==null)
                        firstChild = aChild;
                    else
                        lastChild.setSibling(aChild);
                    lastChild = aChild;
                } while (true);

                ((TagNode) ret).setChild(firstChild);
                got_node = true;
            } else if (type == XmlPullParser.END_TAG) {
                String name = parser.getName();
                ret = new EndTag(name);
                // Add all namespace declarations for the current node inside the node, lest they be lost.
                int depth = parser.getDepth();
                // At an end tag the depth is that of the element being closed, so 1 means the root
                // is closing. Its declarations lie between getNamespaceCount(0) and
                // getNamespaceCount(1). Walking them backward while inserting each at the front
                // keeps document order: for declarations a then b, b is inserted, then a, giving
                // a, b.
                if (depth==1) {
                    AttributeList attrList = ((TagNode) root).getAttrList();
                    Attribute a;
                    int start = parser.getNamespaceCount(depth-1);
                    int end = parser.getNamespaceCount(depth);
                    for (int i = end-1; i >= start ; i--) {
                        java.lang.String n = parser.getNamespacePrefix(i);
                        java.lang.String u = parser.getNamespaceUri(i);
                        // The prefix becomes the attribute name and "xmlns" the prefix, so it
                        // prints as "xmlns:prefix", and the URI is stored as both the namespace
                        // and the value.
                        a = new Attribute(n, "xmlns", u);
                        a.setValue(u);
                        attrList.insert(a);
                    }
                }
                got_node = true;
            } else if (type == XmlPullParser.CDSECT) {
                java.lang.String text = parser.getText();
                ret = new TextNode(text);
                got_node = true;
            } else if (type == XmlPullParser.TEXT) {
                java.lang.String text = parser.getText();
                // Whitespace-only text is dropped, and the loop moves on to the next token.
                if (!(parser.isWhitespace())) {
                    ret = new TextNode(text);
                    got_node = true;
                }
            } else if (type == XmlPullParser.END_DOCUMENT)
            {
                // The document end is reported as an EndTag so that any open child loop stops.
                ret = new EndTag("END DOCUMENT");
                got_node = true;
            } else if (type == XmlPullParser.ENTITY_REF)
            {
                java.lang.String text = parser.getText();
                ret = new EntityRefNode(text); // NOT VERY ROBUST, SHOULD BE CONVERTED TO CHAR CODE
                got_node = true;
            } else if (type == XmlPullParser.COMMENT) {
                java.lang.String text = parser.getText();
                ret = new TextNode(TreeNodeType.COMMENT, text);
                got_node = true;
            }
        } while (!got_node);
        return ret;
    }

    /**
     * Uses the same settings as LayoutTree: namespace processing and validation are both off.
     */
    public final XmlPullParser createParser()
            throws XmlPullParserException
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        return factory.newPullParser();
    }

    public TreeNode parseXML(FileReader fr)
            throws XmlPullParserException, IOException
    {
        TreeNode ret = null;

        parser = createParser();

        if (parser != null) {
            parser.setInput(fr);
            // If a comment comes before the root element, this returns that comment node, not the
            // root.
            ret = parseNode();
        }
        return ret;
    }
    public TreeNode parseXML(InputStream is)
            throws XmlPullParserException, IOException
    {
        TreeNode ret = null;

        parser = createParser();

        if (parser != null) {
            // A null encoding lets the parser detect the encoding.
            parser.setInput(is, null);
            ret = parseNode();
        }
        return ret;
    }
    public TreeNode parseXML(StringReader sr)
            throws XmlPullParserException, IOException
    {
        TreeNode ret = null;

        parser = createParser();

        if (parser != null) {
            parser.setInput(sr);
            ret = parseNode();
        }
        return ret;
    }
}

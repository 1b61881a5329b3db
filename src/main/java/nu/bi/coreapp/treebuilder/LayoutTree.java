/*
 * Reads only the outermost tag of an XML stream, which must be <app>, and returns it as a TagNode
 * with its attributes and no children, also storing it in root. The parser is neither
 * namespace-aware nor validating.
 */
package nu.bi.coreapp.treebuilder;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LayoutTree {
    public XmlPullParser parser;
    public TreeNode root;

    // Reads only the root <app> tag and its attributes
    public TreeNode parseXML(InputStream is)
            throws XmlPullParserException, IOException
    {
        TreeNode ret = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        parser = factory.newPullParser();

        if (parser != null) {
            // A null encoding lets the parser detect the stream's encoding itself.
            parser.setInput(is, null);
            parser.nextTag();
            // Throws XmlPullParserException if the first tag is not a start tag named "app".
            parser.require(XmlPullParser.START_TAG, null, "app");
            String name = parser.getName();
            ret = new TagNode(name);
            int numAttributes = parser.getAttributeCount();
            AttributeList attrList = null;

            // A tag without attributes gets a null attribute list, not an empty one.
            if (numAttributes >= 1) {
                attrList = new AttributeList();
                for (int i = 0; i < numAttributes; i++)
                {
                    Attribute a = new Attribute(parser.getAttributeName(i));
                    a.setAttrType(parser.getAttributeType(i));
                    a.setValue(parser.getAttributeValue(i));
                    attrList.append(a);
                }
            }
            ((TagNode)ret).setAttrList(attrList);
            root = ret;
        }

        return ret;
    }
}

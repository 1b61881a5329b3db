package nu.bi.coreapp.treebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeBuilderTest {

    @Test
    public void buildsTheTreeThatTheNodeClassesWalk() throws Exception {
        String page = "<app title=\"Demo\"><drawer><menuitem href=\"a.xml\">Tom &amp; Jerry</menuitem>"
                + "<menuitem href=\"b.xml\"/></drawer><!-- pages --><doc url=\"d.xml\"/></app>";
        TagNode app = (TagNode) new TreeBuilder().parseXML(new StringReader(page));

        assertEquals(TagNode.Label.APP, app.mLabel);
        assertEquals("Demo", app.findAttribute("TITLE").getValue());
        assertNull(app.getSibling());

        TagNode drawer = app.findChildTag(TagNode.Label.DRAWER);
        TagNode first = (TagNode) drawer.getChild();
        assertEquals("a.xml", first.getAttrList().toMap().get("href"));
        TreeNode text = first.getChild();
        assertEquals(TreeNodeType.TEXT, text.getType());
        assertEquals(TreeNodeType.ENTITY_REF, text.getSibling().getType());
        assertEquals("Tom & Jerry", text + "" + text.getSibling() + text.getSibling().getSibling());

        TagNode second = (TagNode) first.getSibling();
        assertEquals(TagNode.Label.MENUITEM, second.mLabel);
        assertNull(second.getChild());
        assertTrue(!second.isLeaf() && text.isLeaf());

        TreeNode comment = drawer.getSibling();
        assertEquals(TreeNodeType.COMMENT, comment.getType());
        assertEquals(" pages ", comment.toString());
        assertEquals(TagNode.Label.DOC, ((TagNode) comment.getSibling()).mLabel);
        // the search for a child tag stops at the comment
        assertNull(app.findChildTag(TagNode.Label.DOC));
        assertEquals("<app \n  <drawer \n    <menuitem Tom & Jerry > \n    <menuitem > \n  > \n<-- pages --> \n  <doc > \n> \n",
                new TreeToString(app).toString());
    }

    @Test
    public void layoutTreeReadsOnlyTheAppTag() throws Exception {
        TagNode app = (TagNode) new LayoutTree().parseXML(new ByteArrayInputStream(
                "<app title=\"Demo\"><doc url=\"d.xml\"/></app>".getBytes(StandardCharsets.UTF_8)));

        assertEquals("Demo", app.findAttribute("title").getValue());
        assertNull(app.getChild());
    }

    @Test
    public void tagNamesWithAnIGetTheirLabelOnADeviceWithTurkishCasing() throws Exception {
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            TagNode list = (TagNode) new TreeBuilder().parseXML(new StringReader("<list><item/></list>"));
            assertEquals(TagNode.Label.LIST, list.mLabel);
            assertEquals(TagNode.Label.ITEM, ((TagNode) list.getChild()).mLabel);
        } finally {
            Locale.setDefault(device);
        }
    }
}

/*
 * Describes an Android share or view intent. The static tables map short markup names to the
 * platform's intent action and extra keys. Both constructors run parseAttributes, which picks the
 * action and copies any recognised extras into the extras map. The tag constructor then takes its
 * title from a leading text child. The other constructor uses the title argument unless it is
 * null, in which case "Share To" stays.
 */
package nu.bi.coreapp.layoutnodes;

import androidx.collection.SimpleArrayMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class ShareIntentNode extends TagNode {

    /**
     * Keys are exact lowercase names; lookup is case-sensitive, so "Send" finds nothing.
     */
    public static final SimpleArrayMap<String, String> actionMap = new SimpleArrayMap<>();
    public static final SimpleArrayMap<String, String> extraKeyMap;

    static {
        actionMap.put("send", "android.intent.action.SEND");
        actionMap.put("view", "android.intent.action.VIEW");

        extraKeyMap = new SimpleArrayMap<>();
        extraKeyMap.put("email", "android.intent.extra.EMAIL");
        extraKeyMap.put("subject", "android.intent.extra.SUBJECT");
        extraKeyMap.put("text", "android.intent.extra.TEXT");
        extraKeyMap.put("title", "android.intent.extra.TITLE");
    }

    public String action;
    public HashMap<String, String> extras = new HashMap<>();
    public String title = "Share To";

    public ShareIntentNode(TagNode node) {
        super(node.getName());

        parseAttributes(node.getAttrList());

        // Only the first child is checked; if it is not a text leaf, the default "Share To" title
        // stays.
        TreeNode textNode = node.getChild();

        if (textNode != null && textNode.isLeaf() && textNode.getType() == TreeNodeType.TEXT) {
            this.title = ((TextNode) textNode).getText();
        }
    }

    public ShareIntentNode(AttributeList attrList, String title) {
        super("Share");

        parseAttributes(attrList);

        if (title != null) {
            this.title = title;
        }
    }

    /**
     * Declared final so subclasses cannot override it while constructors call it. A null list
     * leaves action null and extras empty.
     */
    public final void parseAttributes(AttributeList attrList) {
        if (attrList == null) {
            return;
        }

        Iterator iterator = attrList.getIterator();
        while (iterator.hasNext()) {
            Attribute attribute = (Attribute) iterator.next();
            String key = attribute.getName().toLowerCase(Locale.ROOT);

            if (key.equals("action")) {
                // The value, unlike the key, is not lowercased. An unrecognised value leaves
                // action null, and the break skips every attribute after it, so later extras are
                // not read.
                this.action = actionMap.get(attribute.getValue());

                if (this.action == null) {
                    String.format("ShareIntentNode: invalid action=[%s]", attribute.getValue());
                    break;
                }
            } else {
                // Keys other than email, subject, text and title are ignored. A "title" attribute
                // becomes the intent's title extra, not this node's title field.
                String extraKey = extraKeyMap.get(key);

                if (extraKey != null) {
                    this.extras.put(extraKey, attribute.getValue());
                }
            }
        }
    }

    public String getAction() {
        return action;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public String getTitle() {
        return title;
    }

}

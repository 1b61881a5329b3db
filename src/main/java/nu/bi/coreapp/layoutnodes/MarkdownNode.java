/*
 * Represents a markdown block, built either from a parsed tag or directly from text and an
 * optional style name. The tag constructor routes "share_"-prefixed attributes into a separate
 * list and reads the remaining ones. It then picks a share intent and concatenates the direct text
 * and entity-reference children into text. When no style is given, getStyle fetches the default
 * and caches it.
 */
package nu.bi.coreapp.layoutnodes;

import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.Util;
import nu.bi.coreapp.styles.MarkdownStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.EntityRefNode;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class MarkdownNode extends TagNode {
	public String title = "";
	public String text = "";
	public String clickUrl;
	public ShareIntentNode shareIntent;
	public int weight = -1;
	public MarkdownStyle style;
	public String action, binuContext;

	public MarkdownNode(TagNode node, String currentUrl) {
		super(node.getName());

		AttributeList attrs = node.getAttrList();
		AttributeList shareAttrs = new AttributeList();

		if(attrs != null) {
			Iterator iterator = attrs.getIterator();
			while (iterator.hasNext()) {
				Attribute a = (Attribute) iterator.next();
				String attrName = a.getName().toLowerCase(Locale.ROOT);
				// "share_"-prefixed attributes are collected for the share intent
				if(attrName.startsWith("share_")) {
					// replace strips every occurrence of the prefix, so "share_title" becomes an
					// attribute named "title".
					Attribute attr = new Attribute(attrName.replace("share_", ""));
					attr.setValue(a.getValue());
					shareAttrs.insert(attr);
					continue;
				}

				switch (attrName) {
					case "title":
						setTitle(a.getValue());
						break;
					case "linkify":
						a.getValue();
						break;
					case "scrollable":
						a.getValue().equalsIgnoreCase("true");
						break;
					case "clickurl":
						String clickUrl = a.getValue();
						// Relative values get currentUrl prepended; an empty value is not skipped
						// and becomes currentUrl itself.
						if(!httpRegex.matcher(clickUrl).matches())
							clickUrl = currentUrl + clickUrl;
						this.clickUrl = clickUrl;
						break;
					case "style":
						style = (MarkdownStyle) Stylesheet.getStyle("md", a.getValue(), null);
						break;
					case "weight":
						weight = Util.getIntValue(a.getValue(), -1);
						break;
					case "action":
						action = a.getValue();
						break;
					case "binucontext":
						binuContext = a.getValue();
				}
			}
		}

		// A SHARE child tag takes precedence. The share_ attributes are used only when no such
		// child exists, with "Share" passed to ShareIntentNode.
		TagNode shareIntentNode = node.findChildTag(Label.SHARE);
		if(shareIntentNode != null)
			shareIntent = new ShareIntentNode(shareIntentNode);
		else if(shareAttrs.hasAttributes())
			shareIntent = new ShareIntentNode(shareAttrs, "Share");

		TreeNode child = node.getChild();
		while(child != null) {
			// Only leaf children count; text inside nested tags is not collected.
			if(child.isLeaf()) {
				switch(child.getType()) {
					case TEXT:
						text += ((TextNode)child).getText();
						break;
					case ENTITY_REF:
						text += ((EntityRefNode)child).getText();
						break;
				}
			}
			child = child.getSibling();
		}
	}

	public MarkdownNode(String text, @Nullable String style) {
		super(Label.MD.toString());
		this.text = text;

		// A null or empty style name leaves style null for getStyle to fill later.
		if(style != null && !style.isEmpty())
			this.style = (MarkdownStyle)Stylesheet.getStyle("md", style, null);
	}

	private void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public String getAction() {
		return action;
	}
	public String getBinuContext() {
		return binuContext;
	}
	public String getClickUrl() {
		return clickUrl;
	}
	public ShareIntentNode getShareIntent() {
		return shareIntent;
	}
	public MarkdownStyle getStyle() {
		if(style == null)
			style = (MarkdownStyle)Stylesheet.getStyle("md", "default", null);
		return style;
	}
	public String getText() {
		return text;
	}
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}

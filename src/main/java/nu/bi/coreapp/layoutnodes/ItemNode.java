/*
 * Represents one list item. It is either assembled in code from prepared elements, or parsed from
 * an item tag whose attributes set the id, click URL, tags, action, default flag, line limit,
 * style and layout. Parsing then reduces the children to plain text (when there is a lone text
 * child) or to a list of markdown, webview, image and ad nodes. getLayoutId lets a non-NONE action
 * override the parsed layout, and getStyle fetches the default style from the Stylesheet on first
 * use.
 */
package nu.bi.coreapp.layoutnodes;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import nu.bi.coreapp.R;
import nu.bi.coreapp.styles.ItemStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class ItemNode extends TagNode {
	public Action action = Action.NONE;
	public boolean defaultItem = false;
	public ArrayList<TagNode> elements;
	public String text;
	public int maxLines = 0;
	public ItemStyle style;
	public int layoutId = R.layout.item_relative;

	/**
	 * These are the layout keys accepted here and by ListNode; lookups lowercase the key first,
	 * and unknown keys leave the current layout in place.
	 */
	public static final SimpleArrayMap<String, Integer> layoutIds = new ArrayMap<>();
	static {
		layoutIds.put("linear", R.layout.item_linear);
		layoutIds.put("relative", R.layout.item_relative);
		layoutIds.put("list1", R.layout.recyclerview_list_item);
		layoutIds.put("fav_r", R.layout.item_fav_r);
	}

	public String itemId, clickUrl;

	public Set<String> itemTags = new HashSet<>();


	public enum Action {
		NONE, INFO, FAV
	}

	public ItemNode(ArrayList<TagNode> elements, String clickUrl, String layout, String itemId, String[] tags, boolean defaultItem) {
		super(Label.ITEM);
		this.elements = elements;
		this.clickUrl = clickUrl;
		this.itemId = itemId;
		this.defaultItem = defaultItem;
		// A null, empty or unknown layout name keeps the item_relative default.
		if(layout != null && !layout.isEmpty()) {
			Integer resId = layoutIds.get(layout.toLowerCase(Locale.ROOT));
			this.layoutId = (resId == null ? this.layoutId : resId);
		}
		if(tags != null)
			itemTags = new HashSet<>(Arrays.asList(tags));
	}

	public ItemNode(TagNode node, String currentUrl) {
		// Uses the relative layout and no action, matching the field defaults.
		this(node, currentUrl, Action.NONE, layoutIds.get("relative"));
	}
	
	public ItemNode(TagNode node, String currentUrl, Action a, int layoutId) {
		super(node.getName());
		action = a;
		// The passed action and layoutId act as defaults (ListNode supplies its own); the item's
		// attributes below can override both.
		this.layoutId = layoutId;
		AttributeList attrs = node.getAttrList();
		if(attrs!=null) {
			Iterator iterator = attrs.getIterator();
			while(iterator.hasNext()) {
				Attribute attr = (Attribute) iterator.next();
				// Attribute names are compared exactly, unlike the other nodes here, so "clickUrl"
				// matches but "clickurl" or "ID" do not.
				switch(attr.getName()) {
					case "id":
						this.itemId = attr.getValue();
						break;
					case "href":
					case "clickUrl":
						String cu = attr.getValue();
						if(!cu.isEmpty()) {
							if (!httpRegex.matcher(cu).matches())
								cu = currentUrl + cu;
							clickUrl = cu;
						}
						break;
					case "tags":
						// Whitespace is stripped before splitting on "|", so "news | sport" yields
						// {"news", "sport"}. A later tags attribute replaces the set rather than
						// adding to it.
						String t = attr.getValue().replaceAll("\\s", "");
						String[] tags = t.split("\\|");
						itemTags = new HashSet<>(Arrays.asList(tags));
						break;
					case "action":
						try {
							// Unknown action names fall back to NONE instead of failing the parse.
							action = Action.valueOf(attr.getValue().toUpperCase(Locale.ROOT));
						} catch (IllegalArgumentException e) {
							action = Action.NONE;
						}
						break;
					case "default":
						defaultItem = attr.getValue().equalsIgnoreCase("TRUE");
						break;
					case "maxlines":
						// A non-numeric value throws NumberFormatException out of the constructor.
						maxLines = Integer.parseInt(attr.getValue());
						break;
					case "style":
						style = (ItemStyle) Stylesheet.getStyle("item", attr.getValue(), null);
						break;
					case "layout":
						Integer resId = layoutIds.get(attr.getValue().toLowerCase(Locale.ROOT));
						this.layoutId = (resId == null ? this.layoutId : resId);
						break;
					default:
						break;
				}
			}
		}

		elements = new ArrayList<>();
		TreeNode child = node.getChild();
		// A single text leaf becomes text and returns early, which leaves elements empty.
		if(child != null && child.getSibling() == null && child.isLeaf() && child.getType() == TreeNodeType.TEXT) {
			text = ((TextNode)child).getText();
			return;
		}

		while(child != null) {
			if(child.getType() == TreeNodeType.TAG) {
				TagNode tag = (TagNode)child;
				switch(tag.mLabel) {
					case MD:
						MarkdownNode markdown = new MarkdownNode(tag, currentUrl);
						elements.add(markdown);
						// With several markdown children, text ends up as the last one's text.
						text = markdown.getText();
						break;
					case WEBVIEW:
						elements.add(new WebviewNode(tag));
						break;
					case IMG:
						elements.add(new ImageNode(tag, currentUrl));
						break;
					case ADVIEW:
						elements.add(new AdNode(tag));
						break;
				}
			}
			child = child.getSibling();
		}
	}

	public int getElementCount() {
		if(elements == null)
			return 0;
		return elements.size();
	}

	public Action getAction() {
		return action;
	}

	public MenuItemNode toMenuItem(ItemNode parentItem) {
		// Builds the menu item from parentItem, not from this item.
		return new MenuItemNode(parentItem);
	}
	
	public String getClickUrl() {
		return clickUrl;
	}
	
	public ArrayList<TagNode> getElements() {
		return elements;
	}

	public String getItemId() {
		return itemId;
	}

	public Set<String> getItemTags() {
		return itemTags;
	}

	public int getLayoutId() {
		// Any action other than NONE selects the fav_r layout and ignores layoutId.
		return (action == Action.NONE ? layoutId : layoutIds.get("fav_r"));
	}

	public int getMaxLines() {
		return maxLines;
	}

	public ItemStyle getStyle() {
		if(style == null) {
			// The default item style is fetched once and then cached in the field.
			style = (ItemStyle)Stylesheet.getStyle("item", "default", null);
		}
		return style;
	}

	public String getText() {
		return text;
	}

	public boolean isDefault() {
		return defaultItem;
	}
}

/*
 * Describes a list of items with an optional filter, built either from already-parsed nodes or
 * from a list tag. When parsing, the list's attributes are read first, so its action and layout
 * can be handed to every ItemNode created from the ITEM children. FILTER children supply at most
 * one filter. Accessors expose the items and the tab and divider settings, and getStyle falls back
 * to the default list style on demand.
 */
package nu.bi.coreapp.layoutnodes;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.styles.ListStyle;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class ListNode extends TagNode {
	public String title;
	public ArrayList<ItemNode> items;
	public ItemNode.Action action = ItemNode.Action.NONE;
	public FilterNode filter;
	public String id;
	public ListStyle style;

	public ListNode.AutoTab autoTab = ListNode.AutoTab.HIDE;
	public boolean showTab = false;

	/**
	 * Unboxes the map entry, so the list starts with the same relative layout that ItemNode uses.
	 */
	public int layoutId = ItemNode.layoutIds.get("relative");
	public int maxSelected = 0;
	public boolean dividerEnabled = true;
	public int dividerHeight = -1;

	public enum AutoTab {
		HIDE, SHOW, OFF
	}

	public ListNode(String title, ArrayList<TagNode> itemCollection, @Nullable String listId, @Nullable String list_style) {
		super(Label.LIST);
		action = ItemNode.Action.NONE;
		setTitle(title);
		setId(listId);
		this.items = new ArrayList<ItemNode>();
		// ItemNode entries become items. Each FilterNode entry overwrites the previous one, so the
		// last filter wins. Other node types are dropped.
		for(TagNode n : itemCollection) {
			if(n instanceof ItemNode)
				items.add((ItemNode)n);
			else if(n instanceof FilterNode) {
				filter = (FilterNode) n;
			}
		}

		// With a null style name, style stays null until getStyle supplies the default.
		if(list_style != null)
			style = (ListStyle)Stylesheet.getStyle("list", list_style, null);
	}
	
	public ListNode(TagNode node, String currentUrl) {
		super(node.getName());
		AttributeList attrs = node.getAttrList();
		if(attrs != null) {
			Iterator iterator = attrs.getIterator();
			while (iterator.hasNext()) {
				Attribute a = (Attribute) iterator.next();
				// Unknown action or autotab names fall back to NONE and HIDE; unrecognised
				// attribute names are ignored.
				switch(a.getName().toLowerCase(Locale.ROOT)) {
					case "action":
						try {
							action = ItemNode.Action.valueOf(a.getValue().toUpperCase(Locale.ROOT));
						} catch (IllegalArgumentException e) {
							action = ItemNode.Action.NONE;
						}
						break;
					case "layout":
						Integer resId = ItemNode.layoutIds.get(a.getValue().toLowerCase(Locale.ROOT));
						this.layoutId = (resId == null ? this.layoutId : resId);
						break;
					case "autotab":
						try {
							autoTab = AutoTab.valueOf(a.getValue().toUpperCase(Locale.ROOT));
						} catch (IllegalArgumentException e) {
							autoTab = AutoTab.HIDE;
						}
						break;
					case "id":
						setId(a.getValue());
						break;
					case "style":
						style = (ListStyle) Stylesheet.getStyle("list", a.getValue(), null);
						break;
					case "title":
						setTitle(a.getValue());
						break;
					case "showtab":
						showTab = a.getValue().equalsIgnoreCase("true");
						break;
					case "divider-height":
						// A non-numeric value here throws NumberFormatException out of the
						// constructor, whereas maxselected falls back to 0.
						dividerHeight = Integer.parseInt(a.getValue());
						break;
					case "maxselected":
						try {
							maxSelected = Integer.parseInt(a.getValue());
						} catch (NumberFormatException e) {
							maxSelected = 0;
						}
						break;
				}
			}
		}

		items = new ArrayList<ItemNode>();
		TreeNode child = node.getChild();
		while(child!=null) {
			if(child.getType() == TreeNodeType.TAG) {
				TagNode tag = (TagNode)child;
				switch(tag.mLabel) {
					case ITEM:
						// All attributes are read before this loop, so action and layoutId reflect
						// the list tag whatever the attribute order; each item may still override
						// them.
						ItemNode item = new ItemNode(tag, currentUrl, action, layoutId);
						items.add(item);
						break;
					case FILTER:
						// Only the first filter that passes isValid is kept; invalid filters and
						// any later ones are skipped.
						if(this.filter == null && new FilterNode(tag).isValid())
							this.filter = new FilterNode(tag);
						break;
				}
			}
			child = child.getSibling();
		}
	}

	public ItemNode.Action getAction() {
		return action;
	}

	public ListNode.AutoTab getAutoTab() {
		return autoTab;
	}

	public int getDividerHeight() { return dividerHeight; }

	public FilterNode getFilter() {
		return filter;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns null rather than throwing for an empty list or a position outside 0 to size-1.
	 */
	public ItemNode getItemAt(int position) {
		if(items == null || items.isEmpty())
			return null;

		if(position < 0 || position >= items.size())
			return null;

		return items.get(position);
	}

	public int getItemCount() { return items.size(); }

	public ArrayList<ItemNode> getItems() {
		return items;
	}

	public int getLayoutId() { return layoutId; }

	public int getMaxSelected() { return maxSelected; }

	public ListStyle getStyle() {
		if(style == null)
			style = (ListStyle)Stylesheet.getStyle("list", "default", null);
		return style;
	}

	public String getTitle() {
		return title;
	}

	public boolean isEmpty() { return items.isEmpty(); }

	public boolean isShowTab() {
		return showTab;
	}

	public void setAutoTab(ListNode.AutoTab autoTab) {
		this.autoTab = autoTab;
	}

	private void setId(String id) {
		this.id = id;
	}

	public void setShowTab(boolean showTab) {
		this.showTab = showTab;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean useDivider() {
		return dividerEnabled;
	}
}

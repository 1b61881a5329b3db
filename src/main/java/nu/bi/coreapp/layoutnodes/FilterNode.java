/*
 * Builds a filter from a parsed tag. The constructor reads the id, prompt and hide attributes,
 * then turns each direct OPTION child into an OptionNode, skipping any that equals an option
 * already kept. Callers then ask for the default option's position, check validity, or strip
 * "#SELECTED" entries from the options list.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class FilterNode extends TagNode {
	public String id;
	public String prompt;
	public boolean hide = false;
	
	public ArrayList<OptionNode> options;

	public FilterNode(TagNode node) {
		super(node.getName());
		AttributeList attrs = node.getAttrList();
		if(attrs != null) {
			Iterator iterator = attrs.getIterator();
			while (iterator.hasNext()) {
				Attribute a = (Attribute) iterator.next();
				switch(a.getName().toLowerCase(Locale.ROOT)) {
					case "id":
						setId(a.getValue());
						break;
					case "prompt":
						setPrompt(a.getValue());
						break;
					case "hide":
						// Only a case-insensitive "true" hides the filter; any other value sets
						// false.
						setHide(a.getValue().equalsIgnoreCase("true"));
						break;
					default:
						break;
				}
			}
		}

		options = new ArrayList<OptionNode>();
		TreeNode child = node.getChild();

		while(child != null) {
			if(child.getType() == TreeNodeType.TAG) {
				TagNode tag = (TagNode)child;
				if(tag.mLabel == TagNode.Label.OPTION) {
					OptionNode opt = new OptionNode(tag);
					// The duplicate test relies on OptionNode equality, so the first of two equal
					// options keeps its place.
					if(!options.contains(opt))
						options.add(opt);
				}
			}
			child = child.getSibling();
		}
	}

	/**
	 * Returns -1 when there are no options, the index of the first option flagged default, or 0
	 * when none is flagged; for example, defaults at positions 2 and 4 give 2.
	 */
	public int getDefaultOptionPosition() {
		if(options == null || options.isEmpty())
			return -1;

		for(OptionNode opt : options) {
			if(opt.isDefault())
				return options.indexOf(opt);
		}

		return 0;
	}

	public String getId() {
		return id;
	}

	private void setId(String id) {
		this.id = id;
	}

	public int getOptionCount() { return options.size(); }

	public ArrayList<OptionNode> getOptions() {
		return options;
	}

	public String getPrompt() {
		return prompt;
	}

	private void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public boolean hideFilter() {
		return hide;
	}

	private void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean isValid() {
		// A non-empty id alone makes the filter valid, even with no options.
		return (id != null && !id.isEmpty()) || getOptionCount() > 0;
	}

	public void removeSelected() {
		Iterator<OptionNode> it = options.iterator();
		while(it.hasNext()) {
			// Matching ignores case, and the iterator's remove lets the list shrink during the
			// loop.
			if(it.next().getValue().equalsIgnoreCase("#SELECTED")) {
				it.remove();
			}
		}
	}
}

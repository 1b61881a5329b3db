/*
 * Builds an image element in one of two ways: from a parsed tag, resolving its source and click
 * URLs against the current page, or directly from a URL, weight and caption. Attribute names are
 * matched case-insensitively and unrecognised ones are ignored. Fields that are not set keep their
 * defaults, such as the "c_fit" option and the "immediate" mode.
 */
package nu.bi.coreapp.layoutnodes;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.Util;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;

public class ImageNode extends TagNode {
	public String url;
	public int weight = -1;
	public String binuImgOpt = "c_fit";
	public String caption;
	public String clickUrl;
	public String mode = "immediate";

	/**
	 * Maps lowercase mode strings to Mode values; the mode field itself keeps the raw string.
	 */
	public static final HashMap<String, ImageNode.Mode> mModeMap = new HashMap<String, ImageNode.Mode>();
	static {
		mModeMap.put("immediate", ImageNode.Mode.IMMEDIATE);
		mModeMap.put("onclick", ImageNode.Mode.ONCLICK);
	}
	
	public enum Mode {
		IMMEDIATE, ONCLICK
	}
	
	public ImageNode(TagNode node, String currentUrl) {
		super(node.getName());
		AttributeList attrs = node.getAttrList();
		if(attrs!=null) {
			Iterator iterator = attrs.getIterator();
			while(iterator.hasNext()) {
				Attribute a = (Attribute) iterator.next();
				switch(a.getName().toLowerCase(Locale.ROOT)) {
				// "src" and "url" are aliases; when both appear, the later attribute wins.
				case "src":
				case "url":
					String url = a.getValue();
					// Values that don't match httpRegex get currentUrl prepended; for example,
					// currentUrl "base/" with "pic.png" gives "base/pic.png".
					if(!httpRegex.matcher(url).matches())
						url = currentUrl + url;
					setUrl(url);
					break;
				case "binuimgopt":
					binuImgOpt = a.getValue();
					break;
				case "weight":
					// Util.getIntValue is given -1 as the fallback, the same value the field uses
					// for no weight.
					setWeight(Util.getIntValue(a.getValue(), -1));
					break;
				case "alttext":
					setCaption(a.getValue());
					break;
				case "href":
				case "clickurl":
					String clickUrl = a.getValue();
					// An empty click URL is skipped, so clickUrl stays null instead of becoming
					// currentUrl.
					if(!clickUrl.isEmpty()) {
						if (!httpRegex.matcher(clickUrl).matches())
							clickUrl = currentUrl + clickUrl;
						setClickUrl(clickUrl);
					}
					break;
				case "mode":
					setMode(a.getValue());
				default:
					break;
				}
			}
		}
	}

	/**
	 * The url is stored as given, with no resolution against a page URL.
	 */
	public ImageNode(String url, int weight, @Nullable String caption) {
		super(Label.IMG);
		setUrl(url);
		setWeight(weight);
		setCaption(caption);
	}

	public String getBinuImgOpt() {
		return binuImgOpt;
	}

	public String getCaption() {
		return caption;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getMode() {
		return mode;
	}

	public String getUrl() {
		return url;
	}

	public int getWeight() {
		return weight;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	private void setWeight(int weight) {
		this.weight = weight;
	}

	private void setCaption(String caption) {
		this.caption = caption;
	}

	private void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}

/*
 * Builds the settings for an embedded web view from a parsed tag. The constructor walks the tag's
 * attributes once and turns each known name into a typed field, with a fallback for bad values. It
 * then takes the tag's text child and makes a URL proxy force the progress display.
 * Comma-separated wildcard domain lists become case-insensitive regex lists. Attributes are read
 * in document order and one case reads a field another sets, so the result of useurlproxy depends
 * on whether proxymode came first. After construction the getters only read fields, except
 * getStyle, which fills in a default style, and getBaseUrl, which falls back to the click URL.
 */
package nu.bi.coreapp.layoutnodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nu.bi.coreapp.BinuWebView.ContentMode;
import nu.bi.coreapp.BinuWebView.ProxyMode;
import nu.bi.coreapp.Util;
import nu.bi.coreapp.styles.Stylesheet;
import nu.bi.coreapp.styles.WebviewStyle;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;
import nu.bi.coreapp.treebuilder.TextNode;
import nu.bi.coreapp.treebuilder.TreeNode;
import nu.bi.coreapp.treebuilder.TreeNodeType;

public class WebviewNode extends TagNode {

    public enum TargetView {BINU, BROWSER}

    public boolean jsEnabled = true;
    /**
     * Null when no acl attribute is given or its value holds only commas and spaces; otherwise it
     * holds one pattern per listed entry that compiled.
     */
    public ArrayList<Pattern> acl;
    public String clickUrl;
    public String title;
    public String binuImgOpt;
    public String binuContext;
	public WebviewStyle style;
    public int weight = 0;
    public boolean hScrollEnabled = false;
    public boolean internalSite = false;
    public String text;
    public String warningMsg;
    /**
     * Default when no target attribute is present; an unrecognised value gives BROWSER instead.
     */
    public TargetView targetView = TargetView.BINU;
    public boolean showProgress = false;
    public boolean useUrlProxy = false;
    public ContentMode contentMode = ContentMode.LIMITED;
    public String baseUrl;
    public boolean showAds = false;
    public ProxyMode proxyMode = ProxyMode.NATIVE;
    /**
     * Built the same way as acl, from the extdomains attribute.
     */
    public ArrayList<Pattern> extDomains;

    public WebviewNode(TagNode tagNode) {

        super(tagNode.getName());

		AttributeList attrs = tagNode.getAttrList();

		if(attrs != null) {
			for(Iterator<Attribute> it = attrs.getIterator(); it.hasNext(); ) {
				Attribute attr = it.next();
				// Lower-casing with the root locale makes attribute names match regardless of case
				// and device language; names not listed below are ignored.
				String name = attr.getName().toLowerCase(Locale.ROOT);
				switch(name) {
                    case "disablejs":
                        // JavaScript is turned off only by a value of true in any case; any other
                        // value keeps it on.
                        this.jsEnabled = !attr.getValue().equalsIgnoreCase("true");
                    break;
                    case "binuimgopt":
                        this.binuImgOpt = attr.getValue();
                        break;
                    case "binucontext":
                        this.binuContext = attr.getValue();
                        break;
					case "acl":
						// Splits on commas together with any spaces around them, so "a.com ,
						// *.b.org" gives two entries; a value made only of commas and spaces
						// yields no entries and leaves acl null.
						String[] aclElements = attr.getValue().split(" *, *");
						if(aclElements.length > 0) {
                            this.acl = new ArrayList<>();
							for (String ele : aclElements) {
                                try {
                                    // Dots are escaped before stars are expanded, so *.b.org
                                    // becomes .*\.b\.org; swapping the two replaces would also
                                    // escape the dot inside .* and stop the wildcard working.
                                    Pattern p = Pattern.compile(ele.replace(".", "\\.").replace("*", ".*"), Pattern.CASE_INSENSITIVE);
                                    acl.add(p);
                                } catch(PatternSyntaxException se) {
                                    String.format("WebviewNode: Invalid regex [e=%s]", ele);
                                } catch(Exception e) {
                                    e.getMessage();
                                }
                            }
						}
						break;
                    case "target":
                        try {
                            // Matched against the enum name after upper-casing, so binu or Browser
                            // both work; any other value falls back to BROWSER rather than the
                            // BINU default.
                            this.targetView = TargetView.valueOf(attr.getValue().toUpperCase(Locale.ROOT));
                        } catch(IllegalArgumentException e) {
                            this.targetView = TargetView.BROWSER;
                        }
                    break;
					case "weight":
						// Util.getIntValue is given 0 as its fallback, the same as the field's
						// default.
						this.weight = Util.getIntValue(attr.getValue(), 0);
						break;
					case "href":
						this.clickUrl = attr.getValue();
						break;
					case "title":
						this.title = attr.getValue();
						break;
					case "internal":
						this.internalSite = attr.getValue().equalsIgnoreCase("true");
						break;
					case "hscrollenabled":
						this.hScrollEnabled = attr.getValue().equalsIgnoreCase("true");
						break;
					case "warn":
						this.warningMsg = attr.getValue();
						break;
                    case "showprogress":
                        this.showProgress = attr.getValue().equalsIgnoreCase("true");
                        break;
                    case "useurlproxy":
                        // The flag is always stored, but proxyMode is only rewritten when it
                        // already holds INAPP, which can only come from a proxymode attribute
                        // earlier in the tag, so attribute order changes the result.
                        this.useUrlProxy = attr.getValue().equalsIgnoreCase("true");
                        if(proxyMode == ProxyMode.INAPP)
                            proxyMode = (useUrlProxy) ? ProxyMode.URLPROXY : ProxyMode.INAPP;
                        break;
                    case "contentmode":
                        try {
                            // Unknown names fall back to LIMITED, the same as the default.
                            contentMode = ContentMode.valueOf(attr.getValue().toUpperCase(Locale.ROOT));
                        } catch(IllegalArgumentException e) {
                            contentMode = ContentMode.LIMITED;
                        }
                        break;
                    case "proxymode":
                        try {
                            // Unknown names fall back to NATIVE before the remap below runs.
                            proxyMode = ProxyMode.valueOf(attr.getValue().toUpperCase(Locale.ROOT));
                        } catch(IllegalArgumentException e) {
                            proxyMode = ProxyMode.NATIVE;
                        }
                        // Remap modes by their position in ProxyMode
                        switch(proxyMode.ordinal()) {
                            // This mapping depends on constant order: ordinal 1 becomes
                            // NATIVE, 2 becomes EXTERNAL, and all others are kept. Reordering
                            // ProxyMode changes the result.
                            case 1:
                                proxyMode = ProxyMode.NATIVE;
                                break;
                            case 2:
                                proxyMode = ProxyMode.EXTERNAL;
                                break;
                            default:
                        }
                        break;
                    case "baseurl":
                        this.baseUrl = attr.getValue();
                        break;
					case "style":
						// Looked up among the stylesheet's webview styles by the given name;
						// getStyle supplies the default one when this attribute is absent.
						this.style = (WebviewStyle)Stylesheet.getStyle("webview", attr.getValue(), null);
						break;
                    case "extdomains":
                        // Parsed like acl: a comma list with dots escaped, stars widened and
                        // matching case-insensitive.
                        String[] domains = attr.getValue().split(" *, *");
                        System.out.printf("extDomains=[%s]", Arrays.toString(domains));
                        if(domains.length > 0) {
                            this.extDomains = new ArrayList<>();
                            for(String domain : domains) {
                                try {
                                    Pattern p = Pattern.compile(domain.replace(".", "\\.").replace("*", ".*"), Pattern.CASE_INSENSITIVE);
                                    extDomains.add(p);
                                } catch(PatternSyntaxException e) {
                                    String.format("WebviewNode: Invalid regex [e=%s]", domain);
                                } catch(Exception e) {
                                    e.getMessage();
                                }
                            }
                        }
                        break;
                    case "showads":
                        showAds = attr.getValue().equalsIgnoreCase("true");
                    break;
				}
			}
		}

		// Only the first child is checked; text is kept only when that child is a text leaf,
		// otherwise text stays null.
		TreeNode child = tagNode.getChild();
		if(child != null && child.isLeaf() && child.getType() == TreeNodeType.TEXT) {
			text = ((TextNode)child).getText();
		}

        // If loading via proxy, always show progress
        if(useUrlProxy) {
            // Applied after the loop so it overrides showprogress=false whatever order the
            // attributes came in.
            showProgress = true;
        }
    }

    /**
     * Returns the inverse of the disablejs attribute, so it is true when that attribute is absent.
     */
    public boolean IsEnableJS() {
        return jsEnabled;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isHScrollEnabled() { return hScrollEnabled; }

    public ArrayList<Pattern> getExtDomains() {
        return extDomains;
    }

    public boolean isInternalSite() { return internalSite; }

    public boolean showAds() { return showAds; }

    public String getClickUrl() {
        return clickUrl;
    }

    public TargetView getTargetView() {
        return targetView;
    }

    public ArrayList<Pattern> getACL() {
        return acl;
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    public WebviewStyle getStyle() {
        // Filled in on first call and cached, so later calls return the same default style object.
        if(style == null)
            style = (WebviewStyle)Stylesheet.getStyle("webview", "default", null);
        return style;
    }

    public int getWeight() { return weight; }

    public String getBinuImgOpt() {
        return binuImgOpt;
    }

    public String getBinuContext() { return binuContext; }

    public boolean showProgress() { return showProgress; }

    public boolean useUrlProxy() { return useUrlProxy; }

    public ContentMode getContentMode() { return contentMode; }

    public ProxyMode getProxyMode() { return proxyMode; }

    /**
     * A tag with href but no baseurl uses its href as the base.
     */
    public String getBaseUrl() { return this.baseUrl == null ? clickUrl : baseUrl; }
}

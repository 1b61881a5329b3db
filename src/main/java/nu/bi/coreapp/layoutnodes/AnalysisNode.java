/*
 * Reads an analytics tag into plain fields: site id, event category, action, name and value, a
 * caption, a tracking URL and the platform. Attribute names match in any case, unknown ones are
 * skipped, and a repeated attribute keeps its last value. A navigate attribute other than true
 * also switches on the disable flag in the shared Constants config. Nothing in this class switches
 * that flag back off.
 */
package nu.bi.coreapp.layoutnodes;

import android.content.Context;

import java.util.Iterator;
import java.util.Locale;

import nu.bi.coreapp.Constants;
import nu.bi.coreapp.treebuilder.Attribute;
import nu.bi.coreapp.treebuilder.AttributeList;
import nu.bi.coreapp.treebuilder.TagNode;

@SuppressWarnings("WeakerAccess")
public class AnalysisNode extends TagNode {
    public String url;
    public AnalyticPlatform platform = AnalyticPlatform.NONE;
    public String category;
    public String action;
    public String id;
    public String eventName;
    public String eventValue;
    public String caption;

    public boolean navigate = true;

    /**
     * Platforms with numeric codes; NONE, with code 0, stays the platform when the attribute is
     * absent or unknown.
     */
    public enum AnalyticPlatform {
        PIWIK(1),
        GOOGLE(2),
        NONE(0);

        public int code;
        AnalyticPlatform(int code) { this.code = code;}
        public int value() { return code; }
    }

    public AnalysisNode(final TagNode src, final String baseUrl) {
        super(src.getName());
        final AttributeList attrList = src.getAttrList();
        if (attrList != null) {
            final Iterator iterator = attrList.getIterator();
            while (iterator.hasNext()) {
                final Attribute attrib = (Attribute) iterator.next();
                final String name = attrib.getName().toLowerCase(Locale.ROOT);
                switch (name) {
                    case "siteid":
                        id = attrib.getValue();
                        break;
                    case "action":
                        action = attrib.getValue();
                        break;
                    case "url":
                    case "src":
                        String urlValue = attrib.getValue();
                        this.url = httpRegex.matcher(urlValue).matches() ? urlValue : baseUrl + urlValue;
                        break;
                    case "category":
                        category = attrib.getValue();
                        break;
                    case "name":
                        eventName = attrib.getValue();
                        break;
                    case "value":
                        eventValue = attrib.getValue();
                        break;
                    case "alttext":
                        caption = attrib.getValue();
                        break;
                    case "platform":
                        try {
                            // Upper-casing with the root locale lets a lower-case value match the
                            // constant names under any device locale.
                            platform = AnalyticPlatform.valueOf(attrib.getValue().toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException e) {
                            // Silently ignore invalid enum values.
                            platform = AnalyticPlatform.NONE;
                        }
                        break;
                    case "navigate":
                        // Any value but true, in any case, turns navigation tracking off,
                        // including an empty value.
                        navigate = attrib.getValue().equalsIgnoreCase("true");
                        Constants.Config config = Constants.mConfig;  // Guard against early nulls for Piwik
                        // The flag is ORed, so one non-navigating tag keeps it set for the rest of
                        // the config's life.
                        if (config != null) config.mDisablePiwik = config.mDisablePiwik || !navigate;
                        break;
                }
            }
        }
    }

    public String getAction() {
        return action;
    }

    public String getCaption() {
        return caption;
    }

    public String getCategory() {
        return category;
    }

    public String getEventName() { return eventName; }

    public String getEventValue() { return eventValue; }

    public String getId() {
        return id;
    }

    public AnalyticPlatform getPlatform() {
        return platform;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Event tracking needs both category and action; name and value stay optional.
     */
    public boolean isEventTracking() {
        return category != null && action != null;
    }

    /**
     * Stays true unless a navigate attribute says otherwise.
     */
    public boolean trackNavigation() {
        return navigate;
    }

    public void sendRequest(final Context context, final String host) {
    }
}

/*
 * Parses a CSS-like text into one shared JSONObject tree and answers dotted-path lookups against
 * it. parseStyleSheet splits the text into blocks, turns each block name plus selector into a
 * chain of nested objects, and stores each declaration there as a string, with later ones
 * overwriting earlier ones. getString walks a dotted key down the tree, so a value set higher up
 * is inherited unless a deeper level sets it again. getStyle builds the Style subclass for a type
 * and name, falling back to a second name when the first has no block, and caches it until init or
 * the next parse clears the cache. All state is static, and until a sheet is parsed the lookups
 * return null.
 */
package nu.bi.coreapp.styles;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.bi.coreapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Stylesheet {
    /**
     * Null until a sheet is parsed; every lookup treats null as having no stylesheet.
     */
    public static JSONObject root;
    /**
     * Group 1 is the block name, group 2 is the selector list (may be empty), and group 3 is the
     * body. For example, ".md card { color: red; }" gives "md", "card " and " color: red; ".
     */
    public static Pattern blockPattern = Pattern.compile("[.]?([\\w+.]+)\\s*([\\w+\\s]*)\\s*[{]([^}]+)[}]");
    /**
     * Splits a selector list on whitespace; each token names a child of the block.
     */
    public static Pattern selectorPattern = Pattern.compile("([\\w+|.]+)");
    /**
     * Group 1 is a property name and group 2 its value. The value ends at the first character
     * other than word characters and | - # , : . so "color: #ff0000;" gives "color" and "#ff0000",
     * while "font-family: sans serif" keeps only "sans".
     */
    public static Pattern declarationPattern = Pattern.compile("([\\w|-]+)\\s*:\\s*([\\w|\\-|#|,|:|.]+)[;]?");
    /**
     * Each match is one segment of a dotted path; dots and other punctuation only separate
     * segments.
     */
    public static Pattern pathPattern = Pattern.compile("([\\w|-]+)");
    /**
     * Matches only segments followed by a dot, which means every segment but the last.
     */
    public static Pattern pathSegmentPattern = Pattern.compile("([\\w|-]+)[.]");

    /**
     * Keyed by type + "." + key, without the fallback name.
     */
    public static HashMap<String, Style> styleCache = new HashMap<String, Style>();

    /**
     * Walks the path from the root and stops at the first missing segment, returning the deepest
     * object found. With a sheet loaded, "md.nope" returns the "md" object when it exists and the
     * root when it does not, never null.
     */
    public static JSONObject getJSONObject(String path) {
        if(root == null){
            return null;
        }

        Matcher m = pathPattern.matcher(path.trim());
        JSONObject obj = root;

        while(m.find()) {
            String segment = m.group(1);

            // Descending into namespaces can only happen if
            // an object already exists. We break as soon as the first
            // missing namespace is found.

            if(obj != null && obj.has(segment)){
                try {
                    obj = obj.getJSONObject(segment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else break;
        }
        return obj;
    }

    public static String getString(String key) {
        return getString(key, root);
    }

    /**
     * Returns the deepest value of the last segment along the key's path. With {color: red, md:
     * {color: blue, message: {}}}, "md.message.color" checks the root, then md, then message, and
     * returns blue. The walk stops at the first missing segment.
     */
    public static String getString(String key, JSONObject json) {
        if(json == null) return null;

        String ret = null;

        Matcher k = pathPattern.matcher(key.trim());
        String leaf = null;
        while(k.find()) {
            leaf = k.group(1);
        }
        if(json.has(leaf)) {
            try {
                ret = json.getString(leaf);
            }catch(JSONException e){}
        }

        Matcher m = pathSegmentPattern.matcher(key.trim());

        while(m.find()) {
            String segment = m.group(1);
            if(json != null && json.has(segment)) {
                try {
                    json = json.getJSONObject(segment);
                    if(json.has(leaf)) {
                        ret = json.getString(leaf);
                    }
                }catch(JSONException e){}
            }else break;
        }
        return ret;
    }

    /**
     * Returns null when no sheet is loaded or the type matches none of the case-insensitive names
     * below. The fallback is used without checking its own block. The result is cached under the
     * first key only, so a later call with a different fallback gets the cached style.
     */
    public static Style getStyle(String type, String key, String fallback) {
        if(root == null) {
            return null;
        }
        Style style = styleCache.get(type + "." + key);

        if(style == null) {
            switch(type.toLowerCase(Locale.ROOT)) {
                case "md":
                    style = new MarkdownStyle(key);
                    if(!hasBlock(style.mName)) {
                        style = new MarkdownStyle(fallback);
                    }
                    break;
                case "item":
                    style = new ItemStyle(key);
                    if(!hasBlock(style.mName)) {
                        style = new ItemStyle(fallback);
                    }
                    break;
                case "list":
                    style = new ListStyle(key);
                    if(!hasBlock(style.mName)) {
                        style = new ListStyle(fallback);
                    }
                    break;
                case "tabs":
                    style = new TabStyle(key);
                    if(!hasBlock(style.mName)) {
                        style = new TabStyle(fallback);
                    }
                    break;
                case "cards":
                    style = new CardStyle(key);
                    if(!hasBlock(style.mName)) {
                        style = new CardStyle(fallback);
                    }
                    break;
                case "webview":
                    style = new WebviewStyle(key);
                    if(!hasBlock(style.mName)) {
                        style = new WebviewStyle(fallback);
                    }
                    break;
            }
            styleCache.put(type + "." + key, style);
        }
        return style;
    }

    /**
     * True when the sheet has an object for each segment of the dotted path, e.g. "md.message".
     */
    public static boolean hasBlock(String path) {
        // optJSONObject gives null for a missing key or a non-object value, so a declaration with
        // the same name as a segment does not count as a block.
        Matcher m = pathPattern.matcher(path.trim());
        JSONObject obj = root;
        while(obj != null && m.find()) {
            obj = obj.optJSONObject(m.group(1));
        }
        return obj != null;
    }

    /**
     * Clearing root first makes the resource replace the tree instead of merging into it.
     */
    public static void init(Context ctx) {
        root = null;

        styleCache.clear();

        parseStyleSheet(ctx, R.raw.stylesheet);
    }

    public static void parseStyleSheet(Context ctx, int stylesheet) {
        try(InputStream is = ctx.getResources().openRawResource(stylesheet)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            parseStyleSheet(new String(buffer).trim());
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Merges into any existing tree, so a second sheet adds to the first and overrides matching
     * declarations.
     */
    public static void parseStyleSheet(String ss) {
        if(root == null)
            root = new JSONObject();
        // Styles built from the tree before this sheet are built again from the merged tree
        styleCache.clear();

        Matcher blocks = blockPattern.matcher(ss.trim());

        while(blocks.find()) {
            // An empty selector list becomes "." so the loop below still runs once and the
            // declarations land on the block name itself. For example, ".md.message.h1 {
            // font-size: 20 }" fills md.message.h1, while ".md message h1 { ... }" fills
            // md.message and md.h1.
            String ids = blocks.group(2).trim();
            if(ids.equalsIgnoreCase("")) {
                ids = ".";
            }

            Matcher selectors = selectorPattern.matcher(ids);

            while(selectors.find()) {
                String declarationBlockId = blocks.group(1);

                if(selectors.group(1) != ".") {
                    declarationBlockId += "." + selectors.group(1);
                }

                Matcher m = pathPattern.matcher(declarationBlockId);
                JSONObject parent = Stylesheet.root;

                // Creates each missing segment as an empty object and then steps into it, so the
                // whole path exists before declarations are stored.
                while(m.find()) {
                    String segment = m.group(1);
                    if(parent == null || !parent.has(segment)) {
                        try {
                            parent.put(segment, new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    try {
                        parent = parent.getJSONObject(segment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Matcher declarations = declarationPattern.matcher(blocks.group(3).trim());

                while(declarations.find()){
                    String name = declarations.group(1);
                    // A repeated property replaces the earlier value, even when that value was a
                    // nested object.
                    if(parent.has(name)) {
                        parent.remove(name);
                    }
                    try {
                        parent.put(name, declarations.group(2));
                    }catch(JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

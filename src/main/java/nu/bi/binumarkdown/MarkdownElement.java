// One node of the parsed markdown tree that MarkdownRenderer and MarkdownStyle read.
package nu.bi.binumarkdown;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Containers hold their content as children and have "" as text. Text lives in leaves: a plain
 * text leaf has type HEAD (no caller styles or decorates it) and is not a block, a CODE_SPAN keeps
 * its code as its own text. Attributes: "link" on LINK/IMAGE/AUTOLINK, "level" on HEADER.
 */
public class MarkdownElement {
    public enum Type {AUTOLINK, BLOCK_CODE, BLOCK_HTML, CODE_SPAN, DOUBLE_EMPHASIS, EMPHASIS, HEAD, HEADER, HRULE, IMAGE, LINEBREAK, LINK, LIST, LIST_ITEM, PARAGRAPH, STRIKETHROUGH, TRIPLE_EMPHASIS}

    public Type type;
    public String text;
    public boolean blk;
    public boolean ordLs;
    public MarkdownElement parent;
    public final ArrayList<MarkdownElement> children = new ArrayList<>();
    public final HashMap<String, String> attrs = new HashMap<>();

    public MarkdownElement(Type type, boolean blk, String text) {
        this.type = type;
        this.blk = blk;
        this.text = (text == null) ? "" : text;
    }

    public MarkdownElement add(MarkdownElement child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    public boolean isTextLeaf() {
        return type == Type.HEAD && !blk && children.isEmpty();
    }

    public String getAttr(String name) { return attrs.get(name); }
    public MarkdownElement getChld(int i) { return children.get(i); }
    public MarkdownElement getParent() { return parent; }
    public String getText() { return text; }
    public Type getType() { return type; }
    public boolean isBlk() { return blk; }
    public boolean isOrdLs() { return ordLs; }
    public int noOfChldn() { return children.size(); }
}

// Parses markdown with commonmark-java and turns its nodes into the MarkdownElement tree.
package nu.bi.binumarkdown;

import org.commonmark.node.*;
import org.commonmark.parser.Parser;

import nu.bi.binumarkdown.MarkdownElement.Type;

public class BinuMarkdown {
    private static final Parser parser = Parser.builder().build();

    /**
     * Returns the top-level elements, whose parent is null. Relative link and image URLs get
     * baseUrl prepended.
     */
    public static MarkdownElement[] parseMarkdown(String baseUrl, String source) {
        Node doc = parser.parse(source == null ? "" : source);
        MarkdownElement root = new MarkdownElement(Type.HEAD, true, "");
        addChildren(root, doc, baseUrl);
        MarkdownElement[] res = root.children.toArray(new MarkdownElement[0]);
        for (MarkdownElement e : res) e.parent = null;
        return res;
    }

    private static void addChildren(MarkdownElement out, Node n, String base) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNext()) {
            convert(out, c, base);
        }
    }

    private static void convert(MarkdownElement out, Node n, String base) {
        MarkdownElement e;
        if (n instanceof Paragraph) {
            // A list item holds its inline content directly.
            addChildren(out.type == Type.LIST_ITEM ? out : out.add(new MarkdownElement(Type.PARAGRAPH, true, "")), n, base);
        } else if (n instanceof Heading) {
            e = out.add(new MarkdownElement(Type.HEADER, true, ""));
            e.attrs.put("level", Integer.toString(((Heading) n).getLevel()));
            addChildren(e, n, base);
        } else if (n instanceof ListBlock) {
            e = out.add(new MarkdownElement(Type.LIST, true, ""));
            e.ordLs = n instanceof OrderedList;
            addChildren(e, n, base);
        } else if (n instanceof ListItem) {
            // The renderer ends a line in an item only after a block other than a list, and ends
            // the item's line only if its last child is not a block: line breaks and an empty
            // text leaf fill the gaps, so each paragraph and item gets its own line.
            e = out.add(new MarkdownElement(Type.LIST_ITEM, true, ""));
            for (Node c = n.getFirstChild(); c != null; c = c.getNext()) {
                MarkdownElement last = e.children.isEmpty() ? null : e.children.get(e.children.size() - 1);
                if (last != null && (!last.blk || last.type == Type.LIST) && !(c instanceof ListBlock || c instanceof LinkReferenceDefinition))
                    e.add(new MarkdownElement(Type.LINEBREAK, false, ""));
                convert(e, c, base);
            }
            if (!e.children.isEmpty() && e.children.get(e.children.size() - 1).blk) e.add(text(""));
        } else if (n instanceof FencedCodeBlock || n instanceof IndentedCodeBlock) {
            String code = (n instanceof FencedCodeBlock) ? ((FencedCodeBlock) n).getLiteral() : ((IndentedCodeBlock) n).getLiteral();
            out.add(new MarkdownElement(Type.BLOCK_CODE, true, "")).add(text(trimEnd(code)));
        } else if (n instanceof HtmlBlock) {
            out.add(new MarkdownElement(Type.BLOCK_HTML, true, "")).add(text(trimEnd(((HtmlBlock) n).getLiteral())));
        } else if (n instanceof ThematicBreak) {
            out.add(new MarkdownElement(Type.HRULE, true, ""));
        } else if (n instanceof Emphasis || n instanceof StrongEmphasis) {
            Node only = n.getFirstChild();
            boolean triple = only != null && only.getNext() == null
                && (n instanceof Emphasis ? only instanceof StrongEmphasis : only instanceof Emphasis);
            Type t = triple ? Type.TRIPLE_EMPHASIS : (n instanceof Emphasis ? Type.EMPHASIS : Type.DOUBLE_EMPHASIS);
            addChildren(out.add(new MarkdownElement(t, false, "")), triple ? only : n, base);
        } else if (n instanceof Code) {
            out.add(new MarkdownElement(Type.CODE_SPAN, false, ((Code) n).getLiteral()));
        } else if (n instanceof HardLineBreak) {
            out.add(new MarkdownElement(Type.LINEBREAK, false, ""));
        } else if (n instanceof SoftLineBreak) {
            addText(out, "\n");
        } else if (n instanceof Link) {
            e = out.add(new MarkdownElement(Type.LINK, false, ""));
            e.attrs.put("link", resolve(base, ((Link) n).getDestination()));
            if (((Link) n).getTitle() != null) e.attrs.put("title", ((Link) n).getTitle());
            addChildren(e, n, base);
        } else if (n instanceof Image) {
            // The alt text is kept as an attribute: as children it would show after the image.
            e = out.add(new MarkdownElement(Type.IMAGE, false, ""));
            e.attrs.put("link", resolve(base, ((Image) n).getDestination()));
            e.attrs.put("alt", plainText(n));
            if (((Image) n).getTitle() != null) e.attrs.put("title", ((Image) n).getTitle());
        } else if (n instanceof Text) {
            addText(out, ((Text) n).getLiteral());
        } else if (n instanceof HtmlInline) {
            addText(out, ((HtmlInline) n).getLiteral());
        } else {
            // Block quotes and anything else unknown are unwrapped; link definitions have no children.
            addChildren(out, n, base);
        }
    }

    private static MarkdownElement text(String s) {
        return new MarkdownElement(Type.HEAD, false, s);
    }

    // Adjacent text joins into one leaf.
    private static void addText(MarkdownElement out, String s) {
        int last = out.children.size() - 1;
        if (last >= 0 && out.children.get(last).isTextLeaf()) {
            out.children.get(last).text += s;
        } else {
            out.add(text(s));
        }
    }

    private static String plainText(Node n) {
        StringBuilder sb = new StringBuilder();
        for (Node c = n.getFirstChild(); c != null; c = c.getNext()) {
            if (c instanceof Text) sb.append(((Text) c).getLiteral());
            else if (c instanceof Code) sb.append(((Code) c).getLiteral());
            else if (c instanceof SoftLineBreak || c instanceof HardLineBreak) sb.append(' ');
            else sb.append(plainText(c));
        }
        return sb.toString();
    }

    private static String trimEnd(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) end--;
        return s.substring(0, end);
    }

    // URLs with a scheme (http:, https:, binu-http:, mailto:, ...) stay; others are joined to base.
    private static String resolve(String base, String url) {
        if (url == null) url = "";
        if (base == null || base.isEmpty() || url.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return url;
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = url.startsWith("/");
        if (slashEnd && slashStart) return base + url.substring(1);
        if (!slashEnd && !slashStart) return base + "/" + url;
        return base + url;
    }
}

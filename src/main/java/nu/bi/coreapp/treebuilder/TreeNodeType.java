package nu.bi.coreapp.treebuilder;

/**
 * The kind of a parsed node: a tag, its attributes, and the leaves text, comment and entity
 * reference.
 */
public enum TreeNodeType {
    TAG,
    TEXT,
    ATTRIBUTE,
    COMMENT,
    ENTITY_REF
}

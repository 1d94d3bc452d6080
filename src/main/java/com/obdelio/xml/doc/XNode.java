package com.obdelio.xml.doc;

/**
 * Any node of a document tree, attributes and the document included.
 */
public interface XNode
{
    /**
     * Lets nodes and attributes be handled through one interface.
     */
    Node.Type type();

    /**
     * Returns the parent of this node: the element of an attribute; null for
     * a document or a detached node.
     */
    XNode parent();

    /**
     * Returns the document containing this node; null for a detached node.
     */
    Document document();
}

package com.obdelio.xml.doc;

import java.util.HashMap;

import com.obdelio.xml.name.Name;

/**
 * A node which may be the child of a document or an element. The nodes which
 * have children (a document, an element) and properties keep them here.
 */
public abstract class Node implements XNode
{
    public enum Type
    {
        DOCUMENT,
        ELEMENT,
        ATTRIBUTE,
        TEXT,
        COMMENT,
        PROCESSING_INSTRUCTION
    }

    /**
     * These links form a doubly linked list of children; firstChild, lastChild and both sibling
     * links are always changed together, as insertChild and removeChild do.
     */
    Node parent;
    Node previousSibling;
    Node nextSibling;
    Node firstChild;
    Node lastChild;
    private HashMap<Name,Object> properties;

    public abstract Type getType();

    public Type type()
    {
        return getType();
    }

    public XNode parent()
    {
        return parent;
    }

    public Node getParent()
    {
        return parent;
    }

    /**
     * Walks up to the root; a detached subtree, whose root is not a Document, gives null.
     */
    public Document document()
    {
        Node node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return (node instanceof Document) ? (Document) node : null;
    }

    public Node getNextSibling()
    {
        return nextSibling;
    }

    public Node getPreviousSibling()
    {
        return previousSibling;
    }

    public Node getFirstChild()
    {
        return firstChild;
    }

    public Node getLastChild()
    {
        return lastChild;
    }

    /**
     * Inserts <code>child</code>, detached first if needed, before
     * <code>before</code>; at the end when <code>before</code> is null.
     */
    public void insertChild(Node child, Node before)
    {
        // Detaching first unlinks the child from its old parent's list, which the links below
        // would otherwise leave pointing at it.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        child.parent = this;
        child.nextSibling = before;
        // With before null the child goes after lastChild; in an empty list previousSibling stays
        // null, so the child becomes firstChild as well.
        child.previousSibling = (before == null) ? lastChild : before.previousSibling;
        if (child.previousSibling == null) {
            firstChild = child;
        } else {
            child.previousSibling.nextSibling = child;
        }
        if (before == null) {
            lastChild = child;
        } else {
            before.previousSibling = child;
        }
    }

    public void appendChild(Node child)
    {
        insertChild(child, null);
    }

    /**
     * Detaches <code>child</code>, which must be a child of this node.
     */
    public Node removeChild(Node child)
    {
        if (child.previousSibling == null) {
            firstChild = child.nextSibling;
        } else {
            child.previousSibling.nextSibling = child.nextSibling;
        }
        if (child.nextSibling == null) {
            lastChild = child.previousSibling;
        } else {
            child.nextSibling.previousSibling = child.previousSibling;
        }
        // Clearing the links lets a later insertChild see the child as detached.
        child.parent = child.previousSibling = child.nextSibling = null;
        return child;
    }

    /**
     * Returns the child element at <code>index</code>, counting only the
     * child elements; null if there is none.
     */
    public Element getChildElement(int index)
    {
        for (Node child = firstChild; child != null; child = child.nextSibling) {
            // index is decremented only on elements, so other children are skipped; a negative
            // index never reaches 0 and gives null.
            if (child instanceof Element && index-- == 0) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Returns the text contained in this node and its descendants.
     */
    public String getText()
    {
        StringBuilder buffer = new StringBuilder();
        appendText(buffer);
        return buffer.toString();
    }

    void appendText(StringBuilder buffer)
    {
        for (Node child = firstChild; child != null; child = child.nextSibling) {
            // Comments and processing instructions add no text; elements add the text of their own
            // descendants.
            if (child instanceof Element || child instanceof Text) {
                child.appendText(buffer);
            }
        }
    }

    public Object getProperty(Name name)
    {
        return (properties == null) ? null : properties.get(name);
    }

    public void putProperty(Name name, Object value)
    {
        // The map is created on the first put, so nodes without properties carry none.
        if (properties == null) {
            properties = new HashMap<Name,Object>();
        }
        properties.put(name, value);
    }

    public Object removeProperty(Name name)
    {
        return (properties == null) ? null : properties.remove(name);
    }
}

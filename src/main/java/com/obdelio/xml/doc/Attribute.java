/*
 * An attribute is a name/value pair that records its owning element, so parent() and document()
 * can reach the tree.
 */
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * An attribute of an element.
 */
public final class Attribute implements XNode
{
    public final Name name;

    public String value;

    /**
     * Set and cleared only by Element; it is null while detached, and then document() returns
     * null.
     */
    Element element;

    public Attribute(Name name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public Node.Type type()
    {
        return Node.Type.ATTRIBUTE;
    }

    public XNode parent()
    {
        return element;
    }

    public Element getElement()
    {
        return element;
    }

    public Document document()
    {
        return (element == null) ? null : element.document();
    }
}

package com.obdelio.xml.doc;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

/**
 * An element: a name, attributes, the namespace declarations found on it when
 * it was loaded (used to pick prefixes when it is written back) and children.
 */
public final class Element extends Node
{
    private final Name name;

    /**
     * Insertion order is kept. Replacing a value keeps the attribute's position and its object.
     */
    private final LinkedHashMap<Name,Attribute> attributes =
        new LinkedHashMap<Name,Attribute>();

    /**
     * The prefixes declared on this element, in order; "" for the default
     * namespace.
     */
    public final ArrayList<PrefixEntry> namespaceDeclarations =
        new ArrayList<PrefixEntry>();

    private URL baseURL;

    public Element(Name name)
    {
        this.name = name;
    }

    public Type getType()
    {
        return Type.ELEMENT;
    }

    public Name getName()
    {
        return name;
    }

    public String getAttribute(Name name)
    {
        Attribute attribute = attributes.get(name);
        return (attribute == null) ? null : attribute.value;
    }

    public void putAttribute(Name name, String value)
    {
        Attribute attribute = attributes.get(name);
        if (attribute == null) {
            attribute = new Attribute(name, value);
            // The back-link lets the attribute report its parent and document.
            attribute.element = this;
            attributes.put(name, attribute);
        } else {
            attribute.value = value;
        }
    }

    /**
     * Returns the value of the removed attribute; null if there was none.
     */
    public String removeAttribute(Name name)
    {
        Attribute attribute = attributes.remove(name);
        if (attribute == null) {
            return null;
        }
        // The removed attribute is detached, so it no longer reports this element as its parent.
        attribute.element = null;
        return attribute.value;
    }

    /**
     * Iterates over the {@link Attribute}s of this element.
     */
    public Iterator<Attribute> getAttributes()
    {
        // The iterator walks a copy, so attributes can be put or removed while iterating. Removing
        // through the iterator does not change this element.
        return new ArrayList<Attribute>(attributes.values()).iterator();
    }

    /**
     * Returns the value of the attribute, whitespace collapsed;
     * <code>defaultValue</code> if the attribute is absent.
     */
    public String getTokenAttribute(Name name, String defaultValue)
    {
        String value = getAttribute(name);
        return (value == null) ? defaultValue : XMLText.collapseWhiteSpace(value);
    }

    /**
     * Returns the value of the attribute, trimmed; <code>defaultValue</code>
     * if the attribute is absent or if its value is not an XML name token.
     */
    public String getNmtokenAttribute(Name name, String defaultValue)
    {
        String value = getTokenAttribute(name, null);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            // Prefixing "a" tests each character as a name character, not as a start character.
            // For example, "1x" passes because "a1" and "ax" are names.
            if (!XMLText.isName("a" + c)) {
                return defaultValue;
            }
        }
        return value;
    }

    /**
     * Sets the base URL of this element, when it differs from the one it
     * inherits (e.g. when it comes from an external entity).
     */
    public void setBaseURL(URL url)
    {
        baseURL = url;
    }

    /**
     * Returns the URL against which the relative URLs found in this element
     * are resolved: its <tt>xml:base</tt> resolved against the base URL of its
     * parent, else the URL of the document. May be null.
     */
    public URL getBaseURL()
    {
        URL base = baseURL;
        // A base set with setBaseURL overrides the inherited one, but xml:base is still applied on
        // top of it.
        if (base == null) {
            if (parent instanceof Element) {
                base = ((Element) parent).getBaseURL();
            } else if (parent instanceof Document) {
                base = ((Document) parent).getBaseURL();
            }
        }
        String xmlBase = getAttribute(Constants.XML_BASE);
        if (xmlBase != null) {
            try {
                base = new URL(base, xmlBase);
            } catch (MalformedURLException ignored) {
            }
        }
        return base;
    }

    /**
     * Returns the namespace bound to <code>prefix</code> ("" for the default
     * namespace) by the declarations found on this element and its
     * ancestors; null if unbound.
     */
    public Namespace getNamespace(String prefix)
    {
        // The nearest element wins. Within one element, the first matching declaration wins.
        for (Node node = this; node instanceof Element; node = node.parent) {
            for (PrefixEntry entry : ((Element) node).namespaceDeclarations) {
                if (entry.prefix.equals(prefix)) {
                    return entry.namespace;
                }
            }
        }
        // The xml prefix is bound implicitly, and only when no declaration binds it.
        return "xml".equals(prefix) ? Namespace.XML : null;
    }
}

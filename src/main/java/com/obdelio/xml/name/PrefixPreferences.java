package com.obdelio.xml.name;

import java.util.HashMap;

/**
 * The prefixes used to refer to namespaces, for example in an XPath
 * expression. Prefix <tt>xml</tt> is always bound.
 */
public final class PrefixPreferences
{
    private final HashMap<String,Namespace> namespaces =
        new HashMap<String,Namespace>();

    /**
     * @param entries the prefixes to be used
     * @param standardPrefixes if true, the usual prefixes are bound too,
     * unless <code>entries</code> binds them: <tt>html</tt> to XHTML and
     * <tt>xsl</tt> to XSLT
     */
    public PrefixPreferences(PrefixEntry[] entries, boolean standardPrefixes)
    {
        // The standard bindings go in first so that entries, put last, override them.
        namespaces.put("xml", Namespace.XML);
        if (standardPrefixes) {
            namespaces.put("html", Namespace.XHTML);
            namespaces.put("xsl",
                           Namespace.get("http://www.w3.org/1999/XSL/Transform"));
        }
        // A later entry with the same prefix replaces an earlier one.
        for (PrefixEntry entry : entries) {
            namespaces.put(entry.prefix, entry.namespace);
        }
    }

    /**
     * Returns the namespace bound to <code>prefix</code>; null if unbound.
     */
    public Namespace getNamespace(String prefix)
    {
        return namespaces.get(prefix);
    }
}

package com.obdelio.xml.name;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A namespace. Namespaces are interned: two namespaces having the same URI
 * are the same object, so they may be compared with <code>==</code>.
 */
public final class Namespace
{
    /**
     * Must stay above the constants below: static fields are initialized in order, and get called
     * from them needs this map.
     */
    private static final ConcurrentHashMap<String,Namespace> namespaces =
        new ConcurrentHashMap<String,Namespace>();

    /**
     * The URI of this namespace; "" for {@link #NONE}.
     */
    public final String uri;

    private Namespace(String uri)
    {
        this.uri = uri;
    }

    public static Namespace get(String uri)
    {
        // computeIfAbsent keeps one instance per URI across threads, which comparisons with ==
        // rely on.
        return namespaces.computeIfAbsent(uri, Namespace::new);
    }

    /**
     * No namespace at all.
     */
    public static final Namespace NONE = get("");

    public static final Namespace XML =
        get("http://www.w3.org/XML/1998/namespace");

    public static final Namespace XHTML = get("http://www.w3.org/1999/xhtml");

    public String toString()
    {
        return uri;
    }
}

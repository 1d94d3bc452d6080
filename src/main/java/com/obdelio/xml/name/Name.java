package com.obdelio.xml.name;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A qualified name: a namespace and a local part. Names are interned, so they
 * may be compared with <code>==</code>.
 */
public final class Name
{
    private static final ConcurrentHashMap<String,Name> names =
        new ConcurrentHashMap<String,Name>();

    public final Namespace namespace;

    public final String localPart;

    private Name(Namespace namespace, String localPart)
    {
        this.namespace = namespace;
        this.localPart = localPart;
    }

    /**
     * Returns the name having this local part and no namespace.
     */
    public static Name get(String localPart)
    {
        return get(Namespace.NONE, localPart);
    }

    public static Name get(Namespace namespace, String localPart)
    {
        // The key joins URI and local part with '}', e.g. "urn:x}item", or "}item" in no
        // namespace; computeIfAbsent keeps one instance per key even when threads race.
        return names.computeIfAbsent(namespace.uri + "}" + localPart,
                                     key -> new Name(namespace, localPart));
    }

    /**
     * Returns <tt>{uri}local</tt>, or just <tt>local</tt> for a name having
     * no namespace.
     */
    public String toString()
    {
        return (namespace == Namespace.NONE) ?
            localPart : "{" + namespace.uri + "}" + localPart;
    }
}

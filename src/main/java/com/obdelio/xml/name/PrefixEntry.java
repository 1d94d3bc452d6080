package com.obdelio.xml.name;

/**
 * Binds a prefix to a namespace. Entries are sorted by prefix.
 */
public final class PrefixEntry implements Comparable<PrefixEntry>
{
    public final String prefix;

    public final Namespace namespace;

    public PrefixEntry(String prefix, Namespace namespace)
    {
        this.prefix = prefix;
        this.namespace = namespace;
    }

    public int compareTo(PrefixEntry other)
    {
        // Only the prefix counts; entries with the same prefix compare equal whatever their
        // namespace.
        return prefix.compareTo(other.prefix);
    }
}

package com.obdelio.util;

/**
 * An entry of a {@link LinearHashtable}.
 */
public class KeyValuePair<K,V>
{
    /**
     * Key and value may be null; nothing here checks them.
     */
    public K key;
    public V value;

    public KeyValuePair(K key, V value)
    {
        this.key = key;
        this.value = value;
    }
}

/*
 * Wraps a LinkedHashMap, so keys, values and entries iterate in first-insertion order; putting an
 * existing key again replaces its value but keeps its position. entries copies each map entry into
 * a new KeyValuePair, so assigning to the pair's fields leaves the table unchanged.
 */
package com.obdelio.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A hashtable which iterates over its entries in the order they were first
 * put.
 */
public class LinearHashtable<K,V>
{
    private final LinkedHashMap<K,V> map = new LinkedHashMap<K,V>();

    public V get(K key)
    {
        return map.get(key);
    }

    /**
     * Returns the previous value of <code>key</code>, if any.
     */
    public V put(K key, V value)
    {
        return map.put(key, value);
    }

    public V remove(K key)
    {
        return map.remove(key);
    }

    public boolean containsKey(K key)
    {
        return map.containsKey(key);
    }

    public void clear()
    {
        map.clear();
    }

    public int size()
    {
        return map.size();
    }

    public Iterator<K> keys()
    {
        return map.keySet().iterator();
    }

    public Iterator<V> elements()
    {
        return map.values().iterator();
    }

    public Iterator<KeyValuePair<K,V>> entries()
    {
        final Iterator<Map.Entry<K,V>> i = map.entrySet().iterator();
        // The returned iterator defines no remove, so Iterator's default remove throws
        // UnsupportedOperationException.
        return new Iterator<KeyValuePair<K,V>>() {
            public boolean hasNext()
            {
                return i.hasNext();
            }

            public KeyValuePair<K,V> next()
            {
                Map.Entry<K,V> e = i.next();
                return new KeyValuePair<K,V>(e.getKey(), e.getValue());
            }
        };
    }
}

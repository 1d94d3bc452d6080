/*
 * Produces edited copies of object arrays: each method allocates the result with Array.newInstance
 * on the input's component type, so a String[] stays a String[], and fills it with
 * System.arraycopy; append is insert at the end.
 */
package com.obdelio.util;

import java.lang.reflect.Array;

/**
 * Helpers for arrays. The arrays returned have the component type of the
 * arrays passed.
 */
public final class ArrayUtil
{
    private ArrayUtil()
    {}

    public static <T> T[] trimToSize(T[] array, int newLength)
    {
        // Only an unchanged length returns the input itself; a newLength above array.length makes
        // System.arraycopy throw.
        if (newLength == array.length) {
            return array;
        }
        @SuppressWarnings("unchecked")
        T[] copy = (T[]) Array.newInstance(
            array.getClass().getComponentType(), newLength);
        System.arraycopy(array, 0, copy, 0, newLength);
        return copy;
    }

    /**
     * Returns a copy of <code>array</code> with <code>items</code> inserted
     * at <code>index</code>.
     */
    public static Object insert(Object[] array, int index, Object[] items)
    {
        Object[] copy = (Object[]) Array.newInstance(
            array.getClass().getComponentType(), array.length + items.length);
        // For {a, b, c}, index 1 and items {x}: the head {a}, then x, then {b, c} shifted by one
        // give {a, x, b, c}.
        System.arraycopy(array, 0, copy, 0, index);
        System.arraycopy(items, 0, copy, index, items.length);
        System.arraycopy(array, index, copy, index + items.length,
                         array.length - index);
        return copy;
    }

    public static Object append(Object[] array, Object item)
    {
        return insert(array, array.length, new Object[] { item });
    }

    public static Object removeAt(Object[] array, int index)
    {
        // An empty array asks for length -1, which Array.newInstance rejects.
        Object[] copy = (Object[]) Array.newInstance(
            array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, copy, 0, index);
        System.arraycopy(array, index + 1, copy, index,
                         array.length - 1 - index);
        return copy;
    }
}

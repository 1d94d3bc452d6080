/*
 * Gives String[] versions of ArrayUtil's append and removeAt, whose results can be cast because
 * ArrayUtil keeps the component type, and a remove by value built on removeAt.
 */
package com.obdelio.util;

/**
 * Helpers for arrays of strings.
 */
public final class StringList
{
    public static final String[] EMPTY_LIST = StringUtil.EMPTY_LIST;

    private StringList()
    {}

    public static String[] append(String[] list, String string)
    {
        return (String[]) ArrayUtil.append(list, string);
    }

    public static String[] removeAt(String[] list, int index)
    {
        return (String[]) ArrayUtil.removeAt(list, index);
    }

    /**
     * Removes the first occurrence of <code>string</code>, if any.
     */
    public static String[] remove(String[] list, String string)
    {
        for (int i = 0; i < list.length; ++i) {
            // Only the first match goes; with no match the same array comes back, and a null
            // element throws.
            if (list[i].equals(string)) {
                return removeAt(list, i);
            }
        }
        return list;
    }
}

package com.obdelio.util;

/**
 * Object helpers.
 */
public final class ObjectUtil
{
    private ObjectUtil()
    {}

    /**
     * Like <code>o1.equals(o2)</code>, but either may be null.
     */
    public static boolean equals(Object o1, Object o2)
    {
        // Two nulls are equal; null is never equal to a non-null object.
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }
}

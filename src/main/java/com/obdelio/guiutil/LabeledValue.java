package com.obdelio.guiutil;

import java.util.Objects;

/**
 * A value shown by its label, e.g. as an item of a combo box.
 */
public final class LabeledValue
{
    public final String label;

    public final Object value;

    public LabeledValue(String label, Object value)
    {
        this.label = label;
        this.value = value;
    }

    public String toString()
    {
        // Combo boxes and lists display toString, so the label is what is shown.
        return label;
    }

    /**
     * Returns the index of the item whose value equals <code>value</code>; -1
     * if none.
     */
    public static int indexOfValue(LabeledValue[] items, Object value)
    {
        for( int i = 0; i < items.length; ++i )
        {
            // Objects.equals lets a null value match an item whose value is null. With duplicate
            // values, the first item wins.
            if( Objects.equals(items[i].value, value) )
            {
                return i;
            }
        }
        return -1;
    }
}

package com.obdelio.xml.xpath;

import java.util.ArrayList;
import java.util.List;

import org.jaxen.function.BooleanFunction;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;

import com.obdelio.xml.doc.XNode;

/**
 * The value of an XPath expression: a string, a number, a boolean or a
 * node-set (a list of {@link XNode}s in document order).
 */
public final class Variant
{
    private final Object value;

    /**
     * @param value a String, a Number, a Boolean or a List of XNodes
     */
    public Variant(Object value)
    {
        // Numbers other than Double become Double, so every number converts the same way. For
        // example, Integer 3 becomes 3.0, which converts to the string "3".
        this.value = (value instanceof Number && !(value instanceof Double)) ?
            Double.valueOf(((Number) value).doubleValue()) : value;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isNodeSet()
    {
        return (value instanceof List);
    }

    /**
     * Returns the nodes of a node-set; an empty list for other values.
     */
    @SuppressWarnings("unchecked")
    public List<XNode> getNodes()
    {
        // A node-set's own list is returned, so changing it changes this value. Any other value
        // gives a new, empty list each time.
        return isNodeSet() ? (List<XNode>) value : new ArrayList<XNode>();
    }

    public String convertToString()
    {
        // The XPath 1.0 conversions of Jaxen, with node string values taken from DocNavigator.
        return StringFunction.evaluate(value, DocNavigator.INSTANCE);
    }

    public boolean convertToBoolean()
    {
        return BooleanFunction.evaluate(value, DocNavigator.INSTANCE).booleanValue();
    }

    public double convertToDouble()
    {
        return NumberFunction.evaluate(value, DocNavigator.INSTANCE).doubleValue();
    }

    public String toString()
    {
        return convertToString();
    }
}

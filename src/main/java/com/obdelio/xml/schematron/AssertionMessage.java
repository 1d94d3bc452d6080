/*
 * Keeps an assertion message as an ordered array of text strings and value-of or name descriptors.
 * format evaluates each descriptor against a node and joins everything into one collapsed string.
 * writeXML writes the parts back as escaped text and empty sch:value-of or sch:name elements.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * The message of an assertion: text, <tt>sch:value-of select</tt> and
 * <tt>sch:name [path]</tt> parts.
 */
final class AssertionMessage
{
    /**
     * Strings (text), or for each <tt>value-of</tt> and <tt>name</tt>, an
     * array { "value-of" or "name", expression text or null,
     * VariantExpr or null }.
     */
    private final Object[] parts;

    public AssertionMessage(Object[] parts)
    {
        this.parts = parts;
    }

    /**
     * Returns the message for <code>node</code>, whitespace collapsed.
     */
    public String format(XNode node, ValidateExprContext context)
        throws EvalException
    {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof String) {
                sb.append((String) part);
                continue;
            }
            Object[] p = (Object[]) part;
            // Only descriptors with a parsed expression are evaluated. A name part without path
            // has p[2] null, so value stays null. SchematronLoader never builds a value-of part
            // without an expression.
            Variant value = (p[2] == null) ? null : ((VariantExpr) p[2]).eval(node, context);
            if ("value-of".equals(p[0])) {
                sb.append(value.convertToString());
            } else {
                List<XNode> nodes = (value == null) ? null : value.getNodes();
                // With no path, the name is that of the node itself. With a path, it is the first
                // node of the result, or nothing when the node-set is empty; path ".." names the
                // parent element.
                XNode named = (value == null) ? node : (nodes.isEmpty() ? null : nodes.get(0));
                // Only element and attribute names are written, as local parts without prefix; any
                // other node kind adds nothing.
                if (named instanceof Element) {
                    sb.append(((Element) named).getName().localPart);
                } else if (named instanceof Attribute) {
                    sb.append(((Attribute) named).name.localPart);
                }
            }
        }
        // Collapsing runs once on the joined string, so whitespace that spans text and evaluated
        // values is normalized together.
        return XMLText.collapseWhiteSpace(sb.toString());
    }

    public void writeXML(Writer writer)
        throws IOException
    {
        for (Object part : parts) {
            if (part instanceof String) {
                writer.write(XMLText.escapeXML((String) part));
            } else {
                Object[] p = (Object[]) part;
                writer.write("<sch:" + p[0]);
                // p[1] is the select or path source text. A name part with no path is written as a
                // bare sch:name element.
                if (p[1] != null) {
                    writer.write(("name".equals(p[0]) ? " path=" : " select=") +
                                 XMLText.quoteXML((String) p[1]));
                }
                writer.write("/>");
            }
        }
    }
}

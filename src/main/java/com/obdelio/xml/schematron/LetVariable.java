package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

/**
 * A <tt>sch:let</tt> variable: its value is evaluated against the document
 * (schema and phase variables), the document (pattern variables) or the node
 * matched by its rule (rule variables).
 */
final class LetVariable
{
    public final String name;
    public final VariantExpr value;
    public final String exprText;

    /**
     * The URL of the schema declaring the variable.
     */
    public final URL baseURL;

    /**
     * value is the parsed form of exprText. Evaluation uses value while writeXML uses exprText, so
     * both must describe the same expression.
     */
    public LetVariable(String name, VariantExpr value, String exprText, URL baseURL)
    {
        this.name = name;
        this.value = value;
        this.exprText = exprText;
        this.baseURL = baseURL;
    }

    public void writeXML(Writer writer, int indentLevel)
        throws IOException
    {
        KeySpec.writeIndent(writer, indentLevel);
        writer.write("<sch:let name=" + XMLText.quoteXML(name) + " value=" +
                     XMLText.quoteXML(exprText) + "/>\n");
    }
}

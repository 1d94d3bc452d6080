/*
 * Holds one xsl:key declaration as a parsed match pattern and use expression plus their source
 * texts. ValidateExprContext reads match and use to look nodes up. writeXML writes the declaration
 * back, and writeIndent is the indentation helper shared by the other schema parts.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.xpath.Pattern;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;

/**
 * An <tt>xsl:key</tt> declaration of a schema: the nodes matching
 * <code>match</code> are indexed by the string value of <code>use</code>,
 * for the XPath function <tt>key(NAME, VALUE)</tt>.
 */
final class KeySpec
{
    public final String name;
    public final Pattern match;
    public final String matchText;
    public final VariantExpr use;
    public final String useText;

    public KeySpec(String name, Pattern match, String matchText,
                   VariantExpr use, String useText)
    {
        this.name = name;
        this.match = match;
        this.matchText = matchText;
        this.use = use;
        this.useText = useText;
    }

    public static void writeIndent(Writer writer, int level)
        throws IOException
    {
        // Indentation is one space per level, so level 4 writes four spaces.
        for (int i = 0; i < level; ++i) {
            writer.write(' ');
        }
    }

    public void writeXML(Writer writer, int indentLevel)
        throws IOException
    {
        writeIndent(writer, indentLevel);
        // The source texts, not the parsed pattern and expression, are written, all on one
        // self-closed line.
        writer.write("<xslt:key name=" + XMLText.quoteXML(name) + " match=" +
                     XMLText.quoteXML(matchText) + " use=" + XMLText.quoteXML(useText) +
                     "/>\n");
    }
}

/*
 * Holds one pattern, made of an optional id, its let variables and its ordered rules. It writes
 * itself as an sch:pattern element whose children are indented two columns deeper than the
 * element.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;

import java.io.IOException;
import java.io.Writer;

final class Pattern
{
    public final String id;

    public final LetVariable letVariables[];

    public final Rule rules[];

    // -----------------------------------------------------------------------

    public Pattern(String id, LetVariable letVariables[], Rule rules[])
    {
        this.id = id;
        this.letVariables = letVariables;
        this.rules = rules;
    }

    // -----------------------------------------------------------------------

    public void writeXML(Writer writer, int indentLevel) throws IOException
    {
        KeySpec.writeIndent(writer, indentLevel);
        writer.write("<sch:pattern");

        // A null id leaves the id attribute off entirely.
        if (id != null) {
            writer.write(" id=");
            writer.write(XMLText.quoteXML(id));
        }
        writer.write(">\n");

        // The blank line separating variables from rules is written only when there is at least
        // one variable.
        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(writer, indentLevel+2);
            }
            writer.write('\n');
        }

        for (int i = 0; i < rules.length; ++i) {
            // Rules are separated by single blank lines, so none comes before the first rule or
            // after the last.
            if (i > 0) {
                writer.write('\n');
            }
            rules[i].writeXML(writer, indentLevel+2);
        }

        KeySpec.writeIndent(writer, indentLevel);
        writer.write("</sch:pattern>\n");
    }
}

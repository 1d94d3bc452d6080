/*
 * Checks a node against a compiled XPath match pattern. On a match it evaluates each assertion and
 * records a SEMANTIC_ERROR diagnostic for every assertion that fails. Apply reports only whether
 * the context matched, not whether the assertions passed, which lets the phase stop at the first
 * matching rule of a pattern. Writing the rule out uses the context text, not the compiled
 * pattern.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xpath.EvalException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

final class Rule
{
    public final com.obdelio.xml.xpath.Pattern contextPattern;

    /**
     * Source text of the context pattern, used only by writeXML.
     */
    public final String contextString;

    public final LetVariable letVariables[];

    public final Assertion assertions[];

    // -----------------------------------------------------------------------

    public Rule(com.obdelio.xml.xpath.Pattern contextPattern,
                String contextString,
                LetVariable letVariables[], Assertion assertions[])
    {
        this.contextPattern = contextPattern;
        this.contextString = contextString;
        this.letVariables = letVariables;
        this.assertions = assertions;
    }

    // -----------------------------------------------------------------------

    public boolean apply(XNode n, ValidateExprContext context,
                         ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        // When there is no match, apply returns false before any variable is pushed, so nothing
        // needs popping.
        if (!contextPattern.matches(n, context)) {
            return false;
        }

        // Rule variables are evaluated with the matched node as context and stay in scope for
        // every assertion check and message.
        if (letVariables.length > 0) {
            context.pushVariables(letVariables, n);
        }

        for (int i = 0; i < assertions.length; ++i) {
            Assertion assertion = assertions[i];
            if (assertion.check(n, context)) {
                continue;
            }

            // Diagnostics attach to an element. An element reports itself, while a text, comment,
            // processing instruction or attribute reports its parent, and any other node reports
            // its document. For example, a failing check on an id attribute of an item element is
            // reported on that item element.
            XNode loc = null;
            switch (n.type()) {
            case ELEMENT:
                loc = n;
                break;
            case TEXT:
            case COMMENT:
            case PROCESSING_INSTRUCTION:
            case ATTRIBUTE:
                loc = n.parent();
                break;
            default:
                loc = n.document();
                break;
            }

            Element e;
            // A Document location is replaced by its root element.
            if (loc instanceof Document) {
                e = ((Document) loc).getRootElement();
            } else {
                e = (Element) loc;
            }

            String message = assertion.message.format(n, context);
            diagnostics.add(new DiagnosticImpl(
                                e, message, Diagnostic.Severity.SEMANTIC_ERROR));
        }

        // Pops the rule variables before returning. Once the context has matched, the result is
        // true whatever the assertions gave.
        if (letVariables.length > 0) {
            context.popVariables();
        }

        return true;
    }

    // -----------------------------------------------------------------------

    public void writeXML(Writer writer, int indentLevel) throws IOException
    {
        KeySpec.writeIndent(writer, indentLevel);
        writer.write("<sch:rule context=");
        writer.write(XMLText.quoteXML(contextString));
        writer.write(">\n");

        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(writer, indentLevel+2);
            }
            writer.write('\n');
        }

        for (int i = 0; i < assertions.length; ++i) {
            assertions[i].writeXML(writer, indentLevel+2);
        }

        KeySpec.writeIndent(writer, indentLevel);
        writer.write("</sch:rule>\n");
    }
}

/*
 * Holds one parsed sch:assert or sch:report test together with its source text and message. check
 * evaluates the test against a node, and writeXML writes the element back using
 * KeySpec.writeIndent and the message's own writeXML.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;

/**
 * A <tt>sch:assert</tt> (fails when its test is false) or a
 * <tt>sch:report</tt> (fails when its test is true).
 */
final class Assertion
{
    public final boolean report;
    public final VariantExpr test;
    public final String testText;
    public final AssertionMessage message;

    public Assertion(boolean report, VariantExpr test, String testText,
                     AssertionMessage message)
    {
        this.report = report;
        this.test = test;
        this.testText = testText;
        this.message = message;
    }

    /**
     * Returns true if <code>node</code> passes this assertion.
     */
    public boolean check(XNode node, ValidateExprContext context)
        throws EvalException
    {
        // The boolean result is compared with report. For an assert (report false), a true test
        // passes. For a report, a true test fails: true != true gives false.
        return test.eval(node, context).convertToBoolean() != report;
    }

    public void writeXML(Writer writer, int indentLevel)
        throws IOException
    {
        String name = report ? "sch:report" : "sch:assert";
        KeySpec.writeIndent(writer, indentLevel);
        // The test is written from testText rather than from the parsed expression, so the output
        // keeps the schema's own spelling; quoteXML supplies the surrounding quotes.
        writer.write("<" + name + " test=" + XMLText.quoteXML(testText) + ">");
        message.writeXML(writer);
        writer.write("</" + name + ">\n");
    }
}

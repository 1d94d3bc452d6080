/*
 * Parses XPath expressions and patterns with ExprParser against a three-paragraph XHTML document,
 * resolving prefixes through a fixed PrefixPreferences table. It covers variable scopes pushed
 * onto and popped from an ExprContext, and an extension function table for urn:test. It also
 * checks pattern matching on elements, attributes, text and the document node, and the parse and
 * evaluation errors on bad input.
 */
package com.obdelio.xml.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.FileUtil;
import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

public class XPathTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final PrefixPreferences PREFIXES = new PrefixPreferences(
        new PrefixEntry[] { new PrefixEntry("h", Namespace.XHTML),
                            new PrefixEntry("t", Namespace.get("urn:test")) },
        false);

    /**
     * TemporaryFolder.newFile fails if the file already exists, so each test can call this helper
     * only once. The body holds p#a, p and a div with p#b.
     */
    private Document load()
        throws Exception
    {
        File file = tmp.newFile("in.xml");
        Files.writeString(file.toPath(),
                          "<html xmlns='http://www.w3.org/1999/xhtml'><body>" +
                          "<p id='a'>one</p><p>two</p><div><p id='b'>three</p></div>" +
                          "</body></html>");
        return LoadDocument.load(FileUtil.fileToURL(file), 1024, null, null, null);
    }

    /**
     * Parses with the shared prefix table, evaluates at the given node and unwraps the raw value.
     */
    private Object eval(String expr, XNode node, ExprContext context)
        throws Exception
    {
        return ExprParser.parseVariantExpr(expr, PREFIXES).eval(node, context).getValue();
    }

    @Test
    public void evaluatesWithVariablesAndAddedFunctions()
        throws Exception
    {
        Document doc = load();
        ExprContext context = new ExprContext();
        LinearHashtable<String,Variant> vars = new LinearHashtable<String,Variant>();
        vars.put("min", new Variant(Double.valueOf(4)));
        // The variables form a scope on the context; after popVariables, $min is unbound and
        // evaluation throws.
        context.pushVariables(vars);
        // Only "three" has a length of at least 4 ("one" and "two" have 3), so the filtered node
        // set converts to "three".
        assertEquals("three", ExprParser.parseVariantExpr(
                         "//h:p[string-length(.) >= $min]", PREFIXES)
                     .eval(doc, context).convertToString());
        assertEquals(3, ExprParser.parseVariantExpr("//h:p", PREFIXES)
                     .eval(doc, context).getNodes().size());
        // An unprefixed p means no namespace, so it matches nothing in the XHTML document and
        // count returns 0.0.
        assertEquals(Double.valueOf(0), eval("count(//p)", doc, context));

        // Registers functions for urn:test. This table answers only "twice" and returns null for
        // any other name.
        ExprParser.setSimpleFunctionTable(Namespace.get("urn:test"), new SimpleFunctionTable() {
            public Variant call(String name, Variant[] args, XNode node, ExprContext c)
                throws EvalException
            {
                if (!"twice".equals(name)) {
                    return null;
                }
                if (args.length != 1) {
                    throw new EvalException("twice: one argument expected");
                }
                // Appends the context element's text to the argument, then doubles it: '-' + "two"
                // gives "-two", then "-two-two". The cast assumes the context node is an element.
                String s = args[0].convertToString() + ((Element) node).getText();
                return new Variant(s + s);
            }
        });
        Element p = doc.getRootElement().getChildElement(0).getChildElement(1);
        assertEquals("-two-two", eval("t:twice('-')", p, context));

        context.popVariables();
        try {
            eval("$min", doc, context);
            fail();
        } catch (EvalException expected) {
        }
        try {
            // The table's EvalException reaches the caller with its message unchanged.
            eval("t:twice()", p, context);
            fail();
        } catch (EvalException e) {
            assertEquals("twice: one argument expected", e.getMessage());
        }
        try {
            // The unclosed predicate is rejected at parse time, before any evaluation.
            ExprParser.parseVariantExpr("//h:p[", PREFIXES);
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void patternsMatchElementsAttributesAndText()
        throws Exception
    {
        Document doc = load();
        ExprContext context = new ExprContext();
        Element body = doc.getRootElement().getChildElement(0);
        Element p1 = body.getChildElement(0);
        Element p3 = body.getChildElement(2).getChildElement(0);

        // Patterns test the node's ancestry: p3's parent is div, while p1's parent is body.
        Pattern nested = ExprParser.parsePattern("h:div/h:p", PREFIXES);
        assertTrue(nested.matches(p3, context));
        assertFalse(nested.matches(p1, context));
        assertTrue(ExprParser.parsePattern("h:body/h:p[1]", PREFIXES).matches(p1, context));
        // An unprefixed step names no namespace, so it does not match an XHTML p.
        assertFalse(ExprParser.parsePattern("p", PREFIXES).matches(p1, context));

        // p3 has only the id attribute, so the first entry is that attribute.
        XNode id = (XNode) p3.getAttributes().next();
        assertTrue(ExprParser.parsePattern("h:p/@id", PREFIXES).matches(id, context));
        // The attribute's parent p sits inside div, not body, so the longer path fails.
        assertFalse(ExprParser.parsePattern("h:body/h:p/@id", PREFIXES).matches(id, context));

        XNode text = p1.getFirstChild();
        assertTrue(ExprParser.parsePattern("h:p[@id='a']/text()", PREFIXES).matches(text, context));
        assertFalse(ExprParser.parsePattern("h:p[@id='b']/text()", PREFIXES).matches(text, context));
        // "/" matches only the document node.
        assertTrue(ExprParser.parsePattern("/", PREFIXES).matches(doc, context));

        try {
            // A function call is a valid expression but not a pattern, so parsePattern rejects it.
            ExprParser.parsePattern("count(//p)", PREFIXES);
            fail();
        } catch (ParseException expected) {
        }
    }
}

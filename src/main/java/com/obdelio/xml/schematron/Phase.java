/*
 * Applies a chosen set of patterns to a document and writes itself as an sch:phase element.
 * Validation pushes the phase's let variables and evaluates each pattern's own variables once. It
 * then visits the document node, followed by every element, comment and processing instruction in
 * document order, with each element's attributes visited before its children. At each visited
 * node, every pattern tries its rules in order and stops at the first rule whose apply returns
 * true. A pattern's variables are pushed just around its rules and popped right after, so pushes
 * and pops on the shared context stay paired.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.Variant;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

final class Phase
{
    public final String id;

    public final LetVariable letVariables[];

    public final Pattern patterns[];

    // -----------------------------------------------------------------------

    public Phase(String id, LetVariable letVariables[], Pattern patterns[])
    {
        this.id = id;
        this.letVariables = letVariables;
        this.patterns = patterns;
    }

    // -----------------------------------------------------------------------

    public void validate(Document doc, ValidateExprContext context,
                         ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        // Phase variables go on first, so the pattern variables and rules evaluated below can see
        // them.
        if (letVariables.length > 0) {
            context.pushVariables(letVariables, doc);
        }

        // Index i holds the variable table of patterns[i], or null when that pattern declares no
        // variables.
        LinearHashtable<String, Variant> patternVars[] =
            new LinearHashtable[patterns.length];

        for (int i = 0; i < patterns.length; ++i) {
            Pattern pattern = patterns[i];
            LinearHashtable<String, Variant> vars = null;

            // The pattern's variables are evaluated with the document as context, and the returned
            // table is kept. Popping at once keeps one pattern's variables out of scope for the
            // next pattern, and the kept table is pushed again wherever that pattern's rules run.
            if (pattern.letVariables.length > 0) {
                vars = context.pushVariables(pattern.letVariables, doc);
                context.popVariables();
            }

            patternVars[i] = vars;
        }

        // This first pass applies every pattern to the document node itself, before any
        // descendant.
        for (int i = 0; i < patterns.length; ++i) {
            Rule rules[] = patterns[i].rules;
            LinearHashtable<String, Variant> vars = patternVars[i];

            if (vars != null) {
                context.pushVariables(vars);
            }

            // Apply returns true once a rule's context matches, so later rules of the same pattern
            // never see a node that an earlier rule already claimed.
            for (int j = 0; j < rules.length; ++j) {
                if (rules[j].apply(doc, context, diagnostics)) {
                    break;
                }
            }

            if (vars != null) {
                context.popVariables();
            }
        }

        for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
            boolean xn = false;
            boolean el = false;

            // Elements fall through and set both flags, while comments and processing instructions
            // set only xn. Every other node type, text included, gets no rules.
            switch (n.getType()) {
            case ELEMENT:
                el = true;
                // No break;
            case COMMENT:
            case PROCESSING_INSTRUCTION:
                xn = true;
                break;
            }

            if (!xn) {
                continue;
            }

            for (int i = 0; i < patterns.length; ++i) {
                Rule rules[] = patterns[i].rules;
                LinearHashtable<String, Variant> vars = patternVars[i];

                if (vars != null) {
                    context.pushVariables(vars);
                }

                for (int j = 0; j < rules.length; ++j) {
                    if (rules[j].apply(n, context, diagnostics)) {
                        break;
                    }
                }

                if (vars != null) {
                    context.popVariables();
                }
            }

            // Recursion happens after the element's own rules, giving a pre-order walk.
            if (el) {
                validate((Element) n, context, patternVars, diagnostics);
            }
        }

        // Pairs with the push at the top of the method.
        if (letVariables.length > 0) {
            context.popVariables();
        }
    }

    /**
     * Visits the attributes of e, then its child elements, comments and processing instructions in
     * order, recursing into each child element. Rules for e itself have already run in the caller,
     * and recursion depth grows with element nesting.
     */
    private void validate(Element e, ValidateExprContext context,
                          LinearHashtable<String, Variant> patternVars[],
                          ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        for (Iterator i = e.getAttributes(); i.hasNext(); ) {
            Attribute a = (Attribute) i.next();

            for (int j = 0; j < patterns.length; ++j) {
                Rule rules[] = patterns[j].rules;
                LinearHashtable<String, Variant> vars = patternVars[j];

                if (vars != null) {
                    context.pushVariables(vars);
                }

                for (int k = 0; k < rules.length; ++k) {
                    // Attributes get the same first-matching-rule-per-pattern treatment as other
                    // nodes.
                    if (rules[k].apply(a, context, diagnostics)) {
                        break;
                    }
                }

                if (vars != null) {
                    context.popVariables();
                }
            }
        }

        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            boolean xn = false;
            boolean el = false;

            switch (n.getType()) {
            case ELEMENT:
                el = true;
                // No break;
            case COMMENT:
            case PROCESSING_INSTRUCTION:
                xn = true;
                break;
            }

            if (!xn) {
                continue;
            }

            for (int i = 0; i < patterns.length; ++i) {
                Rule rules[] = patterns[i].rules;
                LinearHashtable<String, Variant> vars = patternVars[i];

                if (vars != null) {
                    context.pushVariables(vars);
                }

                for (int j = 0; j < rules.length; ++j) {
                    if (rules[j].apply(n, context, diagnostics)) {
                        break;
                    }
                }

                if (vars != null) {
                    context.popVariables();
                }
            }

            if (el) {
                validate((Element) n, context, patternVars, diagnostics);
            }
        }
    }

    // -----------------------------------------------------------------------

    public void writeXML(Writer writer, int indentLevel) throws IOException
    {
        KeySpec.writeIndent(writer, indentLevel);
        writer.write("<sch:phase id=");
        writer.write(XMLText.quoteXML(id));
        writer.write(">\n");

        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(writer, indentLevel+2);
            }
            writer.write('\n');
        }

        // Patterns appear here only as sch:active references by id; their bodies are written by
        // Schematron.writeXML from the #ALL phase.
        for (int i = 0; i < patterns.length; ++i) {
            writeActive(patterns[i].id, writer, indentLevel+2);
        }

        KeySpec.writeIndent(writer, indentLevel);
        writer.write("</sch:phase>\n");
    }

    /**
     * Writes a self-closing sch:active element naming one pattern id, quoted for XML.
     */
    private void writeActive(String pattern, Writer writer, int indentLevel)
        throws IOException
    {
        KeySpec.writeIndent(writer, indentLevel);
        writer.write("<sch:active pattern=");
        writer.write(XMLText.quoteXML(pattern));
        writer.write("/>\n");
    }
}

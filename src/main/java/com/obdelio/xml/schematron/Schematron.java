package com.obdelio.xml.schematron;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Schematron represents a loaded Schematron schema.
 *
 * <p>
 * A {@link SchematronLoader} is used for loading a Schematron schema
 * as a Schematron object.
 */
public final class Schematron implements Constants
{
    /**
     * Non-null.
     */
    private final PrefixEntry prefixEntries[];

    /**
     * Non-null.
     */
    private final KeySpec keySpecs[];

    /**
     * Non-null.
     */
    private final LetVariable letVariables[];

    /**
     * Non-null. Maps phase ids to phases.
     * <p>
     * The Phase made up of all the patterns in the schematron is associated
     * with phase id <code>#ALL</code>.
     */
    private final LinearHashtable<String, Phase> phaseMap;

    /**
     * URL of the Schematron schema.
     */
    private final URL schemaURL;

    /**
     * Created lazily.
     */
    private PrefixPreferences prefixPreferences = null;

    // -----------------------------------------------------------------------

    Schematron(PrefixEntry prefixEntries[],
               KeySpec keySpecs[],
               LetVariable letVariables[],
               LinearHashtable<String, Phase> phaseMap,
               URL schemaURL)
    {
        // All arrays and the phase map are kept by reference, not copied.
        this.prefixEntries = prefixEntries;
        this.keySpecs = keySpecs;
        this.letVariables = letVariables;
        this.phaseMap = phaseMap;
        this.schemaURL = schemaURL;
    }

    // -----------------------------------------------------------------------
    // Basic services
    // -----------------------------------------------------------------------

    /**
     * Returns the URL from which this Schematron was loaded.
     */
    public URL getURL() {
        return schemaURL;
    }

    /**
     * Validates <code>doc</code> in the phase whose id is obtained by
     * evaluating <code>patterns</code>.
     * <p>
     * Any Schematron diagnostic is produced as a {@link Diagnostic} object,
     * with {@link Diagnostic#getSeverity()} set to {@link
     * Diagnostic.Severity#SEMANTIC_ERROR}.
     *
     * @param doc the document to validate
     * @param patterns an expression evaluated against <code>doc</code>
     * which returns the id of the phase to be used. If it returns null,
     * the <code>#DEFAULT</code> phase is used if it is defined; the
     * <code>#ALL</code> phase is used otherwise.
     * @param parameters a (possibly null) list of &lt;<em>variable name</em>,
     * <em>XPath expression</em>&gt; pairs overriding the values of the
     * global variables of this Schematron.
     *
     * @return an array of Diagnostic's.
     */
    public Diagnostic[] validate(Document doc, StringExpr patterns,
                                 String parameters[])
        throws EvalException
    {
        ValidateExprContext context = createValidateExprContext(doc, parameters);
        // The default base URL is the schema URL, set before the phase expression is evaluated.
        context.defaultBaseURL = schemaURL;

        return doValidate(doc, patterns.eval(doc, context), context);
    }

    /**
     * Validates <code>doc</code> in phase <code>phaseId</code>.
     *
     * @param doc the document to validate
     * @param phaseId a phase id. See {@link #getPhaseIds}. The <code>#ALL</code>
     * phase validates <code>doc</code> using all the rules contained in the
     * Schematron schema. If null, the <code>#DEFAULT</code> phase is used if
     * it is defined; the <code>#ALL</code> phase is used otherwise.
     * @param parameters a (possibly null) list of &lt;<em>variable name</em>,
     * <em>XPath expression</em>&gt; pairs overriding the values of the
     * global variables of this Schematron.
     *
     * @return an array of Diagnostic's.
     */
    public Diagnostic[] validate(Document doc, String phaseId,
                                 String parameters[])
        throws EvalException
    {
        ValidateExprContext context = createValidateExprContext(doc, parameters);
        context.defaultBaseURL = schemaURL;
        return doValidate(doc, phaseId, context);
    }

    private ValidateExprContext createValidateExprContext(Document doc,
                                                          String parameters[])
        throws EvalException
    {
        // Global variables are pushed once here and stay on the context for the whole validation.
        ValidateExprContext context = new ValidateExprContext(keySpecs);

        if (letVariables.length > 0) {
            LetVariable vars[] = letVariables;

            // parameters holds name/expression pairs at even/odd indexes, e.g.
            // {"max","10","mode","'strict'"} overrides max and mode; odd lengths would fail on the
            // missing expression.
            if (parameters != null && parameters.length > 0)
            {
                if (prefixPreferences == null) {
                    prefixPreferences = new PrefixPreferences(prefixEntries, false);
                }

                // The array is cloned so overrides apply only to this validation and leave the
                // schema's own variables untouched.
                vars = letVariables.clone();

                for (int i = 0; i < parameters.length; i += 2) {
                    String var = parameters[i];
                    String expr = parameters[i+1];

                    // A name that matches no declared variable is ignored silently; only the first
                    // variable with that name is replaced.
                    for (int j = 0; j < vars.length; ++j) {
                        if (vars[j].name.equals(var)) {
                            VariantExpr value = null;
                            try {
                                value = ExprParser.parseVariantExpr(expr, prefixPreferences);
                            } catch (ParseException e) {
                                throw new EvalException(
                                    Msg.msg("cannotParseVariableValue",
                                            expr, var, ThrowableUtil.reason(e)));
                            }
                            vars[j] = new LetVariable(var, value, expr, schemaURL);
                            break;
                        }
                    }
                }
            }

            context.pushVariables(vars, doc);
        }

        return context;
    }

    private Diagnostic[] doValidate(Document doc, String phaseId,
                                    ValidateExprContext context)
        throws EvalException
    {
        // A null id selects #DEFAULT if present, otherwise #ALL, which holds every pattern.
        if (phaseId == null) {
            if (phaseMap.containsKey("#DEFAULT")) {
                phaseId = "#DEFAULT";
            } else {
                phaseId = "#ALL";
            }
        }

        Phase phase = phaseMap.get(phaseId);
        if (phase == null) {
            throw new EvalException(Msg.msg("unknownPhase", phaseId));
        }

        ArrayList<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        phase.validate(doc, context, diagnostics);

        return diagnostics.toArray(DiagnosticImpl.NO_DIAGNOSTICS);
    }

    /**
     * Returns a list of all the phase ids defined in this Schematron.
     * The elements of the returned array are sorted using the natural ordering
     * of Strings. The <code>#DEFAULT</code> and <code>#ALL</code> phase ids
     * are not included in the returned list.
     *
     * @return an array of String's. May be empty.
     */
    public String[] getPhaseIds()
    {
        ArrayList<String> v = new ArrayList<String>();

        for (Iterator<String> e = phaseMap.keys(); e.hasNext(); ) {
            String id = e.next();
            if ((!"#DEFAULT".equals(id)) &&
                (!"#ALL".equals(id))) {

                v.add(id);
            }
        }

        // #DEFAULT and #ALL are excluded because writeXML emits them another way; sorting gives
        // stable output.
        String ids[] = v.toArray(StringUtil.EMPTY_LIST);

        if (ids.length > 1) {
            Arrays.sort(ids);
        }
        return ids;
    }

    /**
     * Returns the default phase id of this Schematron. This method searches
     * for the <code>#DEFAULT</code> phase and if found, returns its phase id.
     * Returns null if the <code>#DEFAULT</code> phase is not defined.
     *
     * @return the default phase id or null if the <code>#DEFAULT</code> phase
     * is not defined.
     */
    public String getDefaultPhaseId()
    {
        // #DEFAULT maps to the same Phase object as a named phase, so the id is found by identity
        // in the table and read from the phase itself.
        Phase phase = phaseMap.get("#DEFAULT");
        if (phase == null) {
            return null;
        }

        for (Iterator<Phase> e = phaseMap.elements(); e.hasNext(); ) {
            Phase p = e.next();
            if (p == phase) {
                return p.id;
            }
        }

        return null;
    }

    // -----------------------------------------------------------------------
    // Schematron -> Schematron XML
    // -----------------------------------------------------------------------

    /**
     * Serializes this Schematron as a Schematron XML markup.
     *
     * <p>
     * Note.<br>
     * <code>writeXML</code> does not try to preserve declarations, rules
     * or assertions verbatim. Instead, it writes them using its own layout.
     *
     * @param writer a Writer object
     * @throws IOException
     */
    public void writeXML(Writer writer) throws IOException
    {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        writer.write("<sch:schema queryBinding=\"xslt\"");
        String defaultPhaseId = getDefaultPhaseId();
        if (defaultPhaseId != null) {
            writer.write(" defaultPhase=");
            writer.write(XMLText.quoteXML(defaultPhaseId));
        }
        writer.write("\n  xmlns:sch=\"http://purl.oclc.org/dsdl/schematron\"");
        writer.write("\n  xmlns:xslt=\"http://www.w3.org/1999/XSL/Transform\"");
        writer.write(">\n");

        if (prefixEntries.length > 0) {
            if (prefixEntries.length > 1) {
                // Sorts the shared prefixEntries array in place, which changes the order later
                // seen by this object.
                Arrays.sort(prefixEntries);
            }

            for (int i = 0; i < prefixEntries.length; ++i) {
                writeNs(prefixEntries[i], writer, 2);
            }
            writer.write('\n');
        }

        if (keySpecs.length > 0) {
            for (int i = 0; i < keySpecs.length; ++i) {
                keySpecs[i].writeXML(writer, 2);
            }
            writer.write('\n');
        }

        if (letVariables.length > 0) {
            for (int i = 0; i < letVariables.length; ++i) {
                letVariables[i].writeXML(writer, 2);
            }
            writer.write('\n');
        }

        String phaseIds[] = getPhaseIds();
        for (int i = 0; i < phaseIds.length; ++i) {
            phaseMap.get(phaseIds[i]).writeXML(writer, 2);
            writer.write('\n');
        }

        // Patterns come from #ALL, so each pattern is written once even if several phases use it;
        // writeXML requires that #ALL exist.
        Pattern patterns[] = phaseMap.get("#ALL").patterns;
        for (int i = 0; i < patterns.length; ++i) {
            if (i > 0) {
                writer.write('\n');
            }
            patterns[i].writeXML(writer, 2);
        }

        writer.write("</sch:schema>\n");
    }

    private void writeNs(PrefixEntry entry, Writer writer, int indentLevel)
        throws IOException
    {
        KeySpec.writeIndent(writer, indentLevel);
        writer.write("<sch:ns prefix=\"");
        // The prefix is written without escaping, unlike the namespace URI.
        writer.write(entry.prefix);
        writer.write("\" uri=");
        writer.write(XMLText.quoteXML(entry.namespace.uri));
        writer.write("/>\n");
    }
}

/*
 * Reads a schema document and builds a Schematron from its ns, let, xsl:key, pattern, rule and
 * phase elements. Parsing goes on after each problem, so one load reports every error it can find;
 * if any error was recorded, load returns null. The ns prefixes must be set up before any
 * expression or pattern is parsed, because the helper parsers read the prefixes field. The errors,
 * url and prefixes fields are reset by each load, so getErrors describes the most recent call.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.VariantExpr;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xml.sax.SAXParseException;

/**
 * Loads an ISO Schematron schema (query binding XSLT 1.0, that is, XPath
 * 1.0): <tt>ns</tt>, <tt>let</tt>, <tt>xsl:key</tt>, <tt>phase</tt> with its
 * <tt>active</tt> patterns, <tt>pattern</tt>, <tt>rule</tt> with its
 * <tt>context</tt>, <tt>assert</tt> and <tt>report</tt> whose messages may
 * contain <tt>value-of</tt> and <tt>name</tt>.
 */
public final class SchematronLoader implements Constants
{
    /**
     * Filled only through error(), which every helper calls instead of throwing.
     */
    private final ArrayList<SchematronError> errors = new ArrayList<SchematronError>();
    /**
     * Stamped on each error and passed as the base URL of each LetVariable.
     */
    private URL url;
    private PrefixPreferences prefixes;

    /**
     * Returns the schema found at <code>url</code>; null if it has errors,
     * see {@link #getErrors}.
     */
    public Schematron load(URL url)
    {
        // Clearing here keeps errors from an earlier load out of this one.
        errors.clear();
        this.url = url;

        Document doc;
        try {
            doc = LoadDocument.load(url, 8*1024, null, null, null);
        } catch (SAXParseException e) {
            // SAX gives a line and column, so the location reads like "12:5".
            error(e.getMessage(), e.getLineNumber() + ":" + e.getColumnNumber());
            return null;
        } catch (Exception e) {
            error(Msg.msg("cannotLoad", ThrowableUtil.reason(e)), null);
            return null;
        }

        Element schema = doc.getRootElement();
        // Names are compared with == here and throughout this class, which relies on Name.get
        // returning the same object for the same namespace and local name.
        if (schema.getName() != Name.get(SCHEMATRON_NS, "schema")) {
            error(Msg.msg("notASchema"), path(schema));
            return null;
        }

        ArrayList<PrefixEntry> entries = new ArrayList<PrefixEntry>();
        // An ns element missing prefix or uri is reported by attribute() and then skipped.
        for (Element ns : children(schema, "ns")) {
            String prefix = attribute(ns, "prefix");
            String uri = attribute(ns, "uri");
            if (prefix != null && uri != null) {
                entries.add(new PrefixEntry(prefix, Namespace.get(uri)));
            }
        }
        PrefixEntry[] prefixEntries = entries.toArray(new PrefixEntry[0]);
        // This must happen before lets(schema) and every later parse, since expr() and pattern()
        // read this field.
        prefixes = new PrefixPreferences(prefixEntries, false);

        LetVariable[] lets = lets(schema);
        ArrayList<KeySpec> keys = new ArrayList<KeySpec>();
        // Keys are in the XSLT namespace, which children() does not match, so the direct children
        // are scanned by hand.
        for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getName() == Name.get(XSLT_NS, "key")) {
                Element key = (Element) n;
                String name = attribute(key, "name");
                String match = attribute(key, "match");
                String use = attribute(key, "use");
                // All three attributes are read and parsed before the null check, so every missing
                // or malformed one is reported, not just the first.
                com.obdelio.xml.xpath.Pattern pattern = pattern(key, match);
                VariantExpr useExpr = expr(key, use);
                if (name != null && pattern != null && useExpr != null) {
                    keys.add(new KeySpec(name, pattern, match, useExpr, use));
                }
            }
        }

        LinkedHashMap<String,Pattern> patternMap = new LinkedHashMap<String,Pattern>();
        ArrayList<Pattern> allPatterns = new ArrayList<Pattern>();
        for (Element p : children(schema, "pattern")) {
            ArrayList<Rule> rules = new ArrayList<Rule>();
            for (Element r : children(p, "rule")) {
                Rule rule = rule(r);
                if (rule != null) {
                    rules.add(rule);
                }
            }
            // The id is optional, so it is read without attribute(), and a missing id is not
            // reported. Rules that failed to parse are left out.
            Pattern pattern = new Pattern(p.getAttribute(Name.get("id")), lets(p),
                                          rules.toArray(new Rule[0]));
            allPatterns.add(pattern);
            // Only patterns with an id can be activated by a phase. With duplicate ids, the later
            // pattern replaces the earlier one in the map.
            if (pattern.id != null) {
                patternMap.put(pattern.id, pattern);
            }
        }

        LinearHashtable<String,Phase> phaseMap = new LinearHashtable<String,Phase>();
        for (Element ph : children(schema, "phase")) {
            String id = attribute(ph, "id");
            ArrayList<Pattern> active = new ArrayList<Pattern>();
            for (Element a : children(ph, "active")) {
                String patternId = attribute(a, "pattern");
                // A missing pattern attribute has already been reported by attribute(), so only a
                // named but undeclared pattern gets this error.
                if (patternId != null && !patternMap.containsKey(patternId)) {
                    error(Msg.msg("unknownPattern", patternId), path(a));
                } else if (patternId != null) {
                    active.add(patternMap.get(patternId));
                }
            }
            // A phase without id is reported and dropped, but its active children are still
            // checked above.
            if (id != null) {
                phaseMap.put(id, new Phase(id, lets(ph), active.toArray(new Pattern[0])));
            }
        }
        // #ALL is put after the declared phases, so it replaces any phase declared with that id.
        // It holds every pattern in document order, including those without an id.
        phaseMap.put("#ALL", new Phase("#ALL", new LetVariable[0],
                                       allPatterns.toArray(new Pattern[0])));
        String defaultPhase = schema.getAttribute(Name.get("defaultPhase"));
        if (defaultPhase != null) {
            // defaultPhase may name "#ALL", since that entry already exists.
            Phase phase = phaseMap.get(defaultPhase);
            if (phase == null) {
                error(Msg.msg("unknownPhase", defaultPhase), path(schema) + "/@defaultPhase");
            } else {
                // #DEFAULT is an alias for the same Phase object, not a copy.
                phaseMap.put("#DEFAULT", phase);
            }
        }

        // Any error recorded anywhere above discards the whole schema.
        if (!errors.isEmpty()) {
            return null;
        }
        return new Schematron(prefixEntries, keys.toArray(new KeySpec[0]), lets, phaseMap, url);
    }

    /**
     * Returns the errors found by the last {@link #load}.
     */
    public SchematronError[] getErrors()
    {
        return errors.toArray(new SchematronError[0]);
    }

    /**
     * Returns null only when the context is missing or malformed. A bad assertion is reported and
     * dropped while the rule is kept. Assertions are still parsed after a bad context, so their
     * errors are reported too.
     */
    private Rule rule(Element r)
    {
        String context = attribute(r, "context");
        com.obdelio.xml.xpath.Pattern pattern = pattern(r, context);
        ArrayList<Assertion> assertions = new ArrayList<Assertion>();
        for (Node n = r.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) ||
                ((Element) n).getName().namespace != SCHEMATRON_NS) {
                continue;
            }
            Element a = (Element) n;
            String kind = a.getName().localPart;
            // Other Schematron children, such as let, are skipped here; lets(r) handles let.
            if (!"assert".equals(kind) && !"report".equals(kind)) {
                continue;
            }
            String test = attribute(a, "test");
            VariantExpr testExpr = expr(a, test);
            AssertionMessage message = message(a);
            if (testExpr != null && message != null) {
                assertions.add(new Assertion("report".equals(kind), testExpr, test, message));
            }
        }
        return (pattern == null) ? null :
            new Rule(pattern, context, lets(r), assertions.toArray(new Assertion[0]));
    }

    /**
     * Returns null at the first bad value-of or name expression, so the whole assertion is dropped
     * and later parts are not checked. Text nodes are kept verbatim; whitespace is collapsed only
     * by format.
     */
    private AssertionMessage message(Element a)
    {
        ArrayList<Object> parts = new ArrayList<Object>();
        for (Node n = a.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Text) {
                parts.add(((Text) n).text);
            } else if (n instanceof Element) {
                Element e = (Element) n;
                if (e.getName() == Name.get(SCHEMATRON_NS, "value-of")) {
                    String select = attribute(e, "select");
                    VariantExpr expr = expr(e, select);
                    if (expr == null) {
                        return null;
                    }
                    parts.add(new Object[] { "value-of", select, expr });
                } else if (e.getName() == Name.get(SCHEMATRON_NS, "name")) {
                    String path = e.getAttribute(Name.get("path"));
                    // path is optional, so its absence is not reported; when it is present, it
                    // must parse.
                    VariantExpr expr = (path == null) ? null : expr(e, path);
                    if (path != null && expr == null) {
                        return null;
                    }
                    parts.add(new Object[] { "name", path, expr });
                } else {
                    // Any other element, in any namespace, contributes its text content as plain
                    // text.
                    parts.add(e.getText());
                }
            }
        }
        return new AssertionMessage(parts.toArray());
    }

    /**
     * A let with a missing name, or with a missing or malformed value, is reported and left out;
     * the others keep their document order.
     */
    private LetVariable[] lets(Element parent)
    {
        ArrayList<LetVariable> lets = new ArrayList<LetVariable>();
        for (Element let : children(parent, "let")) {
            String name = attribute(let, "name");
            String value = attribute(let, "value");
            VariantExpr expr = expr(let, value);
            if (name != null && expr != null) {
                lets.add(new LetVariable(name, expr, value, url));
            }
        }
        return lets.toArray(new LetVariable[0]);
    }

    private VariantExpr expr(Element e, String text)
    {
        // A null text comes from a missing attribute that attribute() has already reported, so no
        // second error is added.
        if (text == null) {
            return null;
        }
        try {
            return ExprParser.parseVariantExpr(text, prefixes);
        } catch (ParseException ex) {
            error(ex.getMessage(), path(e));
            return null;
        }
    }

    private com.obdelio.xml.xpath.Pattern pattern(Element e, String text)
    {
        if (text == null) {
            return null;
        }
        try {
            return ExprParser.parsePattern(text, prefixes);
        } catch (ParseException ex) {
            error(ex.getMessage(), path(e));
            return null;
        }
    }

    /**
     * Returns the value of a required attribute; reports it if missing.
     */
    private String attribute(Element e, String name)
    {
        // Attributes are looked up in no namespace.
        String value = e.getAttribute(Name.get(name));
        if (value == null) {
            error(Msg.msg("missingAttribute", name), path(e));
        }
        return value;
    }

    /**
     * Only direct children in the Schematron namespace are matched, in document order.
     */
    private static ArrayList<Element> children(Element parent, String localName)
    {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element &&
                ((Element) n).getName() == Name.get(SCHEMATRON_NS, localName)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * Returns the path of <code>e</code>, e.g. "/schema/pattern[2]/rule[1]".
     */
    private static String path(Element e)
    {
        StringBuilder sb = new StringBuilder();
        for (Node n = e; n instanceof Element; n = n.getParent()) {
            Element element = (Element) n;
            int index = 1;
            for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                if (s instanceof Element && ((Element) s).getName() == element.getName()) {
                    ++index;
                }
            }
            String step = "/" + element.getName().localPart;
            if (n.getParent() instanceof Element) {
                step += "[" + index + "]";
            }
            sb.insert(0, step);
        }
        return sb.toString();
    }

    private void error(String message, String location)
    {
        errors.add(new SchematronError(message, url, location));
    }
}

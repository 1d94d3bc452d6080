/*
 * Loads Schematron schemas from temporary files with SchematronLoader and validates shop documents
 * by phase, default phase, #ALL and overridden variables. It checks the diagnostic messages,
 * severities and error locations, and checks that a schema written by writeXML loads back with the
 * same phases and results. It also runs the bundled schema for Schematron against a schema with a
 * dangling pattern reference.
 */
package com.obdelio.xml.schematron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.xpath.EvalException;

public class SchematronTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String SCHEMA =
        "<sch:schema xmlns:sch='http://purl.oclc.org/dsdl/schematron' queryBinding='xslt'" +
        " defaultPhase='prices' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
        "<sch:ns prefix='s' uri='urn:shop'/>" +
        "<sch:let name='max' value='100'/>" +
        "<xsl:key name='item' match='s:item' use='@id'/>" +
        "<sch:phase id='prices'><sch:active pattern='price'/></sch:phase>" +
        "<sch:phase id='refs'><sch:active pattern='ref'/></sch:phase>" +
        "<sch:pattern id='price'><sch:rule context='s:item'>" +
        "<sch:assert test='@price &lt;= $max'>Item <sch:value-of select='@id'/> (<sch:name/>)" +
        " costs more than <sch:value-of select='$max'/>.</sch:assert></sch:rule></sch:pattern>" +
        "<sch:pattern id='ref'><sch:rule context='s:ref'>" +
        "<sch:report test='not(key(\"item\", @to))'>No item <sch:value-of select='@to'/>." +
        "</sch:report></sch:rule></sch:pattern></sch:schema>";

    private File write(String name, String text)
        throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * The loader returns null when a schema has errors; callers then read getErrors.
     */
    private Schematron load(String text)
        throws Exception
    {
        return new SchematronLoader().load(FileUtil.fileToURL(write("s.sch", text)));
    }

    private Document doc(String text)
        throws Exception
    {
        return LoadDocument.load(FileUtil.fileToURL(write("d.xml", text)), 1024, null, null, null);
    }

    /**
     * Item b at 250 fails the price assert, and the ref to z matches no item, so the fixture
     * yields one diagnostic per pattern.
     */
    private static final String BAD =
        "<shop xmlns='urn:shop'><item id='a' price='10'/><item id='b' price='250'/>" +
        "<ref to='a'/><ref to='z'/></shop>";

    @Test
    public void validatesInPhases()
        throws Exception
    {
        Schematron schema = load(SCHEMA);
        Document bad = doc(BAD);

        // A null phase selects the default phase "prices". The message fills value-of @id with
        // "b", sch:name with "item" and $max with 100.
        Diagnostic[] d = schema.validate(bad, (String) null, null);
        assertEquals(1, d.length);
        assertEquals("b", d[0].getElement().getAttribute(com.obdelio.xml.name.Name.get("id")));
        assertEquals("Item b (item) costs more than 100.", d[0].getMessage());
        assertEquals(Diagnostic.Severity.SEMANTIC_ERROR, d[0].getSeverity());

        d = schema.validate(bad, "refs", null);
        assertEquals(1, d.length);
        assertEquals("No item z.", d[0].getMessage());
        // "#ALL" runs both patterns, which gives the two diagnostics.
        assertEquals(2, schema.validate(bad, "#ALL", null).length);

        // The name/value pair sets max to 300, so 250 <= 300 and item b passes.
        assertEquals(0, schema.validate(bad, (String) null, new String[] { "max", "300" }).length);
        assertEquals(0, schema.validate(doc("<shop xmlns='urn:shop'><item id='a' price='1'/>" +
                                            "<ref to='a'/></shop>"), "#ALL", null).length);
        // Phase ids come back in declaration order.
        assertEquals("[prices, refs]", Arrays.toString(schema.getPhaseIds()));
        assertEquals("prices", schema.getDefaultPhaseId());

        try {
            schema.validate(bad, "nope", null);
            fail();
        } catch (EvalException e) {
            assertEquals("Unknown phase \"nope\".", e.getMessage());
        }
    }

    @Test
    public void errorsAreLocated()
        throws Exception
    {
        SchematronLoader loader = new SchematronLoader();
        // The stray "]" makes the assert test unparsable. The error locates it by file and element
        // path and quotes the expression with &lt; already decoded.
        assertNull(loader.load(FileUtil.fileToURL(write("bad.sch", SCHEMA.replace("@price &lt;=", "@price &lt;= ]")))));
        assertTrue(loader.getErrors()[0].getMessageWithLocation(),
                   loader.getErrors()[0].getMessageWithLocation().contains(
                       "bad.sch:/schema/pattern[1]/rule[1]/assert[1]: '@price <= ] $max', invalid"));

        // An unclosed root is an XML parse error, so the location is the file name followed by a
        // line number instead of an element path.
        assertNull(loader.load(FileUtil.fileToURL(write("bad.sch", "<sch:schema xmlns:sch='x'>"))));
        assertTrue(loader.getErrors()[0].getMessageWithLocation().contains("bad.sch:1:"));

        assertNull(loader.load(FileUtil.fileToURL(write("bad.sch", SCHEMA.replace("pattern='ref'", "pattern='nope'")))));
        // Index 0 holds this load's error even though the same loader failed twice before, so each
        // load starts with a fresh error list.
        assertEquals("Unknown pattern \"nope\".", loader.getErrors()[0].getMessage());
    }

    @Test
    public void writtenSchemaLoadsBack()
        throws Exception
    {
        StringWriter out = new StringWriter();
        load(SCHEMA).writeXML(out);
        Schematron again = load(out.toString());
        assertNotNull(out.toString(), again);
        assertEquals("[prices, refs]", Arrays.toString(again.getPhaseIds()));
        assertEquals("prices", again.getDefaultPhaseId());
        // Under "#ALL" the price diagnostic comes before the ref diagnostic, matching pattern
        // order.
        Diagnostic[] d = again.validate(doc(BAD), "#ALL", null);
        assertEquals("Item b (item) costs more than 100.", d[0].getMessage());
        assertEquals("No item z.", d[1].getMessage());
    }

    @Test
    public void schematronForSchematron()
        throws Exception
    {
        assertNotNull(SchematronForSchematron.getGrammar());
        Schematron sfs = SchematronForSchematron.getSchematron();
        assertNotNull(sfs);
        // The schema is validated here as an ordinary document; its dangling "nope" reference
        // yields exactly one diagnostic that names both the phase and the pattern.
        Diagnostic[] d = sfs.validate(doc(SCHEMA.replace("pattern='ref'", "pattern='nope'")),
                                      (String) null, null);
        assertEquals(1, d.length);
        assertEquals("Phase \"refs\" activates pattern \"nope\", which does not exist.",
                     d[0].getMessage());
    }
}

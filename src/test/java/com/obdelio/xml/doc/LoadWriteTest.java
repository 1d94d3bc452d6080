/*
 * Loads a sample XHTML document from a temporary file through LoadDocument and checks the
 * resulting tree: interned names, decoded text, base URLs, kept comments and processing
 * instructions, attribute and child removal, and per-node properties. It then writes the tree with
 * XMLWriter in US-ASCII, loads the output back, and checks that a second write gives identical
 * text. It also checks pseudo-attribute parsing for processing instructions.
 */
package com.obdelio.xml.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

public class LoadWriteTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The fixture covers a processing instruction before the root, default and prefixed
     * namespaces, entity references and non-ASCII characters in the title, xml:base on body, a
     * comment and a processing instruction inside body, and a p that undeclares the default
     * namespace with xmlns="".
     */
    static final String XML =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<?pi-before a=\"1\"?>\n" +
        "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:m=\"urn:m\">" +
        "<head><title>T &amp; &lt;b&gt; \u00e9\u20ac</title></head>" +
        "<body xml:base=\"sub/\"><!-- note --><p m:k=\"a&quot;b\" class=\"c\">x<m:i/>y</p>" +
        "<?pagebreak?><p xmlns=\"\">none</p></body></html>\n";

    /**
     * Writes the text under the temporary folder, so tests can rebuild the same file URL from the
     * same name and compare it with the source URL property.
     */
    private Document load(String name, String xml)
        throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        // Files.writeString encodes as UTF-8, which matches the encoding declared in the fixture's
        // XML declaration.
        Files.writeString(file.toPath(), xml);
        return LoadDocument.load(FileUtil.fileToURL(file), 8*1024, null, null, null);
    }

    @Test
    public void loadsNamespacesTextAndBaseURLs()
        throws Exception
    {
        Document doc = load("in.xml", XML);
        URL url = FileUtil.fileToURL(new File(tmp.getRoot(), "in.xml"));
        assertEquals(url, doc.getProperty(Constants.SOURCE_URL_PROPERTY));
        // The document's first child is the pi-before instruction rather than the root, so prolog
        // nodes are kept as document children.
        assertEquals(Node.Type.PROCESSING_INSTRUCTION, doc.getFirstChild().getType());

        Element html = doc.getRootElement();
        // assertSame relies on Name.get returning one shared instance for a given namespace and
        // local name.
        assertSame(Name.get(Namespace.XHTML, "html"), html.getName());
        assertEquals("T & <b> \u00e9\u20ac", html.getChildElement(0).getText());

        Element body = html.getChildElement(1);
        // The base URL is the source URL resolved against xml:base, so .../in.xml becomes
        // .../sub/.
        assertEquals(new URL(url, "sub/"), body.getBaseURL());
        // The comment stays as body's first child, while getChildElement(0) skips it and counts
        // elements only.
        assertEquals(Node.Type.COMMENT, body.getFirstChild().getType());
        Element p = body.getChildElement(0);
        assertEquals("a\"b", p.getAttribute(Name.get(Namespace.get("urn:m"), "k")));
        // getText joins "x" and "y"; the empty m:i element adds nothing.
        assertEquals("xy", p.getText());
        // xmlns="" puts this p in no namespace, so its name is the same instance as the plain
        // Name.get("p").
        assertSame(Name.get("p"), body.getChildElement(1).getName());
        assertSame(doc, p.getFirstChild().document());

        assertEquals("c", p.removeAttribute(Name.get("class")));
        assertNull(p.getAttribute(Name.get("class")));
        body.removeChild(p);
        // Once the first p is removed, only "none" remains; the comment and the pagebreak
        // instruction add no text.
        assertEquals("none", body.getText());
    }

    @Test
    public void propertiesBelongToTheirNode()
        throws Exception
    {
        Document doc = load("in.xml", XML);
        Name key = Name.get(Namespace.get("urn:test"), "rules");
        Object value = new Object();
        // The document and the root element each keep their own value under the same key, and
        // removeProperty returns the value it removed.
        doc.putProperty(key, value);
        doc.getRootElement().putProperty(key, "elem");
        assertSame(value, doc.getProperty(key));
        assertEquals("elem", doc.getRootElement().removeProperty(key));
        assertNull(doc.getRootElement().getProperty(key));
    }

    @Test
    public void writtenDocumentLoadsBackTheSame()
        throws Exception
    {
        Document doc = load("in.xml", XML);
        doc.getRootElement().getChildElement(1).appendChild(
            new Element(Name.get(Namespace.get("urn:new"), "added")));

        File out = new File(tmp.getRoot(), "out.xml");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // With US-ASCII as the output encoding, the writer has to escape é and €, and declare
            // urn:new for the added element.
            XMLWriter.write(doc, stream, "US-ASCII");
        }
        String text = Files.readString(out.toPath());
        // Replacing every non-ASCII character with '?' leaves the text unchanged only if the file
        // is pure ASCII.
        assertEquals(text, text.replaceAll("[^\\x00-\\x7F]", "?"));

        Document back = LoadDocument.load(FileUtil.fileToURL(out), 1024, null, null, null);
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        XMLWriter.write(back, again, "US-ASCII");
        // Writing the reloaded tree must give the same text again, so the output is stable across
        // a load/write cycle.
        assertEquals(text, again.toString("US-ASCII"));

        Element body = back.getRootElement().getChildElement(1);
        assertEquals("T & <b> \u00e9\u20ac", back.getRootElement().getChildElement(0).getText());
        // The comment text keeps its surrounding spaces exactly.
        assertEquals(" note ", ((Comment) body.getFirstChild()).text);
        assertEquals("pagebreak", ((ProcessingInstruction) body.getChildElement(0)
                                   .getNextSibling()).target);
        assertSame(Name.get("p"), body.getChildElement(1).getName());
        assertSame(Name.get(Namespace.get("urn:new"), "added"), body.getChildElement(2).getName());
        assertEquals("a\"b", body.getChildElement(0).getAttribute(
                         Name.get(Namespace.get("urn:m"), "k")));
    }

    @Test
    public void pseudoAttributesAreParsed()
    {
        // Expects a flat array of alternating names and values. Values keep entity references
        // undecoded, either quote style is accepted, and outer whitespace is ignored.
        String[] pairs = ProcessingInstruction.parsePseudoAttributes(" a=\"1 &amp; 2\"  b='x' ");
        assertEquals("[a, 1 &amp; 2, b, x]", java.util.Arrays.toString(pairs));
        // An unquoted value makes the whole parse return null, as does a missing space between two
        // pairs on the next line.
        assertNull(ProcessingInstruction.parsePseudoAttributes("a=1"));
        assertNull(ProcessingInstruction.parsePseudoAttributes("a=\"1\"b=\"2\""));
    }
}

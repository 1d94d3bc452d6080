/*
 * Converts the test document into each XSLT-based format and checks fragments of the output text.
 * The shared convert helper also parses every output with a namespace-aware SAX parser, so a test
 * fails when the output is not well-formed, and then returns the text for the checks. Loading of
 * external DTDs is turned off, so the DOCTYPE declarations of the DocBook and XHTML outputs do not
 * make the parser fetch their DTDs.
 */
package com.obdelio.w2x.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.NoProgressMonitor;
import com.obdelio.w2x.TestDocx;

/**
 * The formats made by the XSLT stylesheets of w2x_resources/xslt.
 */
public class StylesheetsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Converts the test document and returns the output, checked to be
     * well-formed.
     */
    static String convert(TemporaryFolder tmp, String outName, String... options)
        throws Exception
    {
        // A new folder per call keeps the outputs of several conversions in one test apart.
        File dir = tmp.newFolder();
        File out = new File(dir, outName);
        Processor processor = new Processor();
        processor.configure(options);
        processor.process(TestDocx.write(new File(dir, "test.docx")), out, new NoProgressMonitor());
        String xml = Files.readString(out.toPath());
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        javax.xml.parsers.SAXParser parser = factory.newSAXParser();
        // A switch of the Xerces-based parser shipped with the JDK; it must be set before parse is
        // called.
        parser.getXMLReader().setFeature(
            "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Throws a SAXException when the output is not well-formed; the text read earlier is what
        // gets returned.
        parser.getXMLReader().parse(out.toURI().toString());
        return xml;
    }

    @Test
    public void docbookBookAndArticleWithCALSTables()
        throws Exception
    {
        // Setting column numbers and CALS tables yields tgroup and colspec, spans written as
        // namest and nameend, and morerows for merged rows; hierarchy-name book makes the top
        // headings chapters.
        String book = convert(tmp, "out.xml", "-o", "docbook", "-p", "convert.set-column-number", "yes",
                              "-p", "transform.cals-tables", "yes",
                              "-p", "transform.hierarchy-name", "book");
        assertTrue(book.contains("<!DOCTYPE book PUBLIC \"-//OASIS//DTD DocBook XML V4.5//EN\""));
        assertTrue(book.contains("<book><title>The Test Document</title><chapter id=\"intro\">" +
                                 "<title>Introduction</title><para>Plain text, <emphasis role=\"bold\">"));
        assertTrue(book.contains("<section><title>Details</title><informaltable><tgroup cols=\"3\">" +
                                 "<colspec colname=\"c1\"/><colspec colname=\"c2\"/><colspec colname=\"c3\"/>"));
        assertTrue(book.contains("<entry namest=\"c2\" nameend=\"c3\"><para>Inyhrf</para></entry>"));
        assertTrue(book.contains("<row><entry colname=\"c1\" morerows=\"1\"><para>Merged</para></entry>" +
                                 "<entry colname=\"c2\"><para>a1</para></entry>"));
        assertTrue(book.contains("<footnote><para> A footnote.</para></footnote><indexterm>" +
                                 "<primary>Widgets</primary><secondary>Blue</secondary></indexterm>"));
        assertTrue(book.contains("<imagedata fileref=\"out_files/image2.png\" width=\"20px\""));
        assertTrue(book.contains("<ulink url=\"http://example.com/\">Example site</ulink> and " +
                                 "<link linkend=\"intro\">"));
        assertTrue(book.contains("<inlineequation><inlinemediaobject><imageobject>" +
                                 "<imagedata fileref=\"out_files/equation1.mml\" format=\"MathML\"/>"));

        // Without cals-tables the table keeps thead, tr, th and colspan, and the article hierarchy
        // uses sections instead of chapters.
        String article = convert(tmp, "out.xml", "-o", "docbook",
                                 "-p", "transform.hierarchy-name", "article");
        assertTrue(article.contains("<article><title>The Test Document</title><section id=\"intro\">"));
        assertFalse(article.contains("<chapter"));
        assertTrue(article.contains("<informaltable><thead><tr><th><para>Name</para></th>" +
                                    "<th colspan=\"2\"><para>Inyhrf</para></th></tr></thead>"));
    }

    @Test
    public void docbook5()
        throws Exception
    {
        // DocBook 5 output is namespace-prefixed, uses xml:id and xlink links, embeds MathML
        // inline and has no DOCTYPE.
        String x = convert(tmp, "out.xml", "-o", "docbook5");
        assertTrue(x.contains("<db:article xmlns:db=\"http://docbook.org/ns/docbook\" version=\"5.0\">" +
                              "<db:title>The Test Document</db:title><db:section xml:id=\"intro\">"));
        assertTrue(x.matches("(?s).*<db:link xmlns:xlink=\"http://www.w3.org/1999/xlink\" " +
                             "xlink:href=\"http://example.com/\">.*"));
        assertTrue(x.contains("<db:inlineequation><math xmlns=\"http://www.w3.org/1998/Math/MathML\">"));
        assertFalse(x.contains("<!DOCTYPE"));
    }

    @Test
    public void theFourXHTMLFlavours()
        throws Exception
    {
        // Each row pairs a format name with the start of the text its output must contain; all
        // four formats must drop style and class attributes and the index term text.
        String[][] flavours = {
            { "xhtml_strict", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"" },
            { "xhtml_loose", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"" },
            { "xhtml1_1", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\"" },
            { "xhtml5", "<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>" +
              "<meta charset=\"UTF-8\"/>" },
        };
        for (String[] flavour : flavours) {
            String x = convert(tmp, "out.html", "-o", flavour[0]);
            assertTrue(flavour[0], x.contains(flavour[1]));
            assertFalse(flavour[0], x.contains("style="));
            assertFalse(flavour[0], x.contains("class="));
            assertFalse(flavour[0], x.contains("Widgets"));
            assertTrue(flavour[0], x.contains("<p>Plain text, <b>bold</b> naq <i>italic</i>"));
        }
    }

    @Test
    public void multiFileVariantsCleanUp()
        throws Exception
    {
        // Each variant must write its output file and leave no out_tmp.xhtml file or out__epub
        // folder behind.
        for (String format : new String[] { "frameset_strict", "webhelp5", "epub1_1" }) {
            File dir = tmp.newFolder();
            File out = new File(dir, format.startsWith("epub") ? "out.epub" : "out.html");
            Processor processor = new Processor();
            processor.configure(new String[] { "-o", format });
            processor.process(TestDocx.write(new File(dir, "test.docx")), out,
                              new NoProgressMonitor());
            assertTrue(format, out.isFile());
            assertFalse(format, new File(dir, "out_tmp.xhtml").exists());
            assertFalse(format, new File(dir, "out__epub").exists());
        }
    }
}

package com.obdelio.w2x.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.NoProgressMonitor;
import com.obdelio.w2x.TestDocx;

public class DitaTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void topicAndConcept()
        throws Exception
    {
        // The namest/nameend assertion below is made with "convert.set-column-number" set to yes.
        String topic = StylesheetsTest.convert(tmp, "out.dita", "-o", "topic",
                                               "-p", "convert.set-column-number", "yes");
        assertTrue(topic.contains("<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n" +
                                  "<topic id=\"document\"><title>The Test Document</title><body>" +
                                  "<section id=\"intro\"><title>Introduction</title><p>Plain text, <b>bold</b>"));
        assertTrue(topic.contains("<entry namest=\"c2\" nameend=\"c3\"><p>Inyhrf</p></entry>"));
        assertTrue(topic.contains("<fn><p> A footnote.</p></fn><indexterm>Widgets<indexterm>Blue"));
        assertTrue(topic.contains("<image href=\"out_files/image2.png\" width=\"20px\" height=\"10px\">"));
        assertTrue(topic.contains("<xref href=\"#document/intro\">"));

        // Same conversion with only the topic type changed, so the doctype, root element and body
        // element all switch to their concept forms.
        String concept = StylesheetsTest.convert(tmp, "out.dita", "-o", "topic",
                                                 "-p", "transform.topic-type", "concept");
        assertTrue(concept.contains("<!DOCTYPE concept PUBLIC \"-//OASIS//DTD DITA Concept//EN\"" +
                                    " \"concept.dtd\">\n<concept id=\"document\"><title>" +
                                    "The Test Document</title><conbody>"));
    }

    /**
     * Converts to a map; checks that each written file is well-formed and
     * that the hrefs of the map and topics name existing files; returns the
     * names of the files of the topic folder.
     */
    private String map(String format, String depth)
        throws Exception
    {
        // Each call gets a fresh folder, so the file listing returned at the end holds only this
        // conversion's output.
        File dir = tmp.newFolder();
        File out = new File(dir, "out.ditamap");
        Processor processor = new Processor();
        processor.configure(new String[] {
            "-o", format, "-p", "transform2.section-depth", depth,
            "-p", "transform2.topic-path", "%{~nO}_files" });
        processor.process(TestDocx.write(new File(dir, "test.docx")), out, new NoProgressMonitor());
        // A map format writes the map and its topic files, never a single out.dita.
        assertFalse(new File(dir, "out.dita").exists());

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        // Stops the parser from fetching the DTD named in each DOCTYPE; that file is not beside
        // the output, so parsing checks well-formedness only.
        parser.getXMLReader().setFeature(
            "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        File topics = new File(dir, "out_files");
        for (File file : new File[] { out, topics }) {
            // The map file is checked alone; for the topic folder, every file in it is listed, and
            // the images are skipped by the extension test.
            for (File f : file.isDirectory() ? topics.listFiles() : new File[] { file }) {
                if (!f.getName().endsWith(".dita") && !f.getName().endsWith(".ditamap")) {
                    continue;
                }
                parser.getXMLReader().parse(f.toURI().toString());
                // Captures the file part of an href, ending at '#' or the closing quote; values
                // containing ':' and bare "#id" links are not matched. For example,
                // href="out_files/intro.dita" gives out_files/intro.dita.
                Matcher m = Pattern.compile("href=\"([^\":#]+)[#\"]").matcher(Files.readString(f.toPath()));
                while (m.find()) {
                    // Resolved against the file's own folder: map hrefs include out_files/, while
                    // topic hrefs name sibling files.
                    assertTrue(m.group(1) + " in " + f, new File(f.getParentFile(), m.group(1)).isFile());
                }
            }
        }
        // The TreeSet sorts the names so the result does not depend on listing order; "Image1.PNG"
        // sorts before lowercase names.
        return Files.readString(out.toPath()) + new TreeSet<String>(Arrays.asList(topics.list()));
    }

    @Test
    public void mapsWriteATopicFilePerSection()
        throws Exception
    {
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE map PUBLIC " +
                     "\"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\n<map><title>The Test Document" +
                     "</title><topicref href=\"out_files/intro.dita\" type=\"topic\"><topicref " +
                     "href=\"out_files/section2.dita\" type=\"topic\"/></topicref><topicref " +
                     "href=\"out_files/section3.dita\" type=\"topic\"/></map>" +
                     "[Image1.PNG, image2.png, intro.dita, section2.dita, section3.dita]",
                     map("map", "6"));

        // At depth 1 only top-level sections get topic files, so section2, which is nested under
        // intro at depth 6, has none; depth 2 brings it back.
        String depth1 = map("bookmap", "1");
        assertTrue(depth1.contains("<bookmap><booktitle><mainbooktitle>The Test Document" +
                                   "</mainbooktitle></booktitle><chapter href=\"out_files/intro.dita\"" +
                                   " type=\"topic\"/><chapter href=\"out_files/section3.dita\""));
        assertTrue(depth1.endsWith("[Image1.PNG, image2.png, intro.dita, section3.dita]"));
        assertTrue(map("bookmap", "2").endsWith(
                       "[Image1.PNG, image2.png, intro.dita, section2.dita, section3.dita]"));
    }
}

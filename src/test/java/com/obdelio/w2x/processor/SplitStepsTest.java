/*
 * Checks the multi-file formats that split the converted document into several pages: frameset,
 * web help and EPUB. convert writes the test document to the temp root and each time converts it
 * into a new folder, so folder listings show one conversion's files only. checkLinks pulls each
 * local href or src out of a page's text and asserts that its file exists and, when it has a
 * fragment, that the target contains that id; the tests compare the returned list to pin down both
 * the targets and their order.
 */
package com.obdelio.w2x.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.NoProgressMonitor;
import com.obdelio.w2x.TestDocx;

public class SplitStepsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * test.docx is rewritten at the same path on each call; only the output folder is new.
     */
    private File convert(String outName, String... options)
        throws Exception
    {
        File docx = TestDocx.write(new File(tmp.getRoot(), "test.docx"));
        File out = new File(tmp.newFolder(), outName);
        Processor processor = new Processor();
        processor.configure(options);
        processor.process(docx, out, new NoProgressMonitor());
        return out;
    }

    private static String read(File file)
        throws Exception
    {
        return Files.readString(file.toPath());
    }

    /**
     * Checks that each local href of <code>file</code> names an existing
     * file and, after '#', an id of it; returns them.
     */
    private static ArrayList<String> checkLinks(File file)
        throws Exception
    {
        ArrayList<String> hrefs = new ArrayList<String>();
        // Matches the raw text, not a parsed tree, so only double-quoted attribute values are
        // seen.
        Matcher m = Pattern.compile("(?:href|src)=\"([^\"]*)\"").matcher(read(file));
        while (m.find()) {
            String href = m.group(1);
            // External links are skipped and left out of the returned list.
            if (href.startsWith("http:")) {
                continue;
            }
            hrefs.add(href);
            // The limit of 2 keeps everything after the first '#' as the id; an empty part before
            // '#' means the page itself.
            String[] parts = href.split("#", 2);
            File target = parts[0].isEmpty() ? file : new File(file.getParentFile(), parts[0]);
            assertTrue(href + " in " + file.getName(), target.isFile());
            if (parts.length == 2) {
                assertTrue(href + " in " + file.getName(),
                           read(target).matches("(?s).*id=\"" + parts[1] + "\".*"));
            }
        }
        return hrefs;
    }

    @Test
    public void framesetListsEachHeadingAndItsLinksResolve()
        throws Exception
    {
        File out = convert("out.html", "-o", "frameset");
        File dir = out.getParentFile();
        assertTrue(read(out).contains("<frameset cols=\"25%,*\"><frame src=\"out_toc.html\" " +
                                      "name=\"toc\"/><frame src=\"out_1.html\" name=\"page\"/>"));
        // With default settings the first two headings end up in out_1.html and the third in
        // out_2.html, and the contents page links to each heading's id in order.
        assertEquals("[out_1.html#intro, out_1.html#_h1, out_2.html#_h2]",
                     checkLinks(new File(dir, "out_toc.html")).toString());
        assertTrue(read(new File(dir, "out_toc.html")).contains(">Introduction</a><ul><li>"));
        checkLinks(new File(dir, "out_1.html"));
        // The footnote text sits on the second page while its reference is on the first, so the
        // back link must cross pages.
        assertTrue(read(new File(dir, "out_2.html")).contains(
                       "<a href=\"out_1.html#fnref1\" class=\"role-footnote-number\">"));
        checkLinks(new File(dir, "out_2.html"));

        // Splitting before level 2 with ids as file names gives one page per heading, named intro,
        // _h1 and _h2, and no numbered pages.
        out = convert("out.html", "-o", "frameset", "-p", "split.split-before-level", "2",
                      "-p", "split.use-id-as-filename", "yes");
        assertEquals("[_h1.html, _h2.html, intro.html, out.html, out_files, out_toc.html]",
                     new TreeSet<String>(Arrays.asList(out.getParentFile().list())).toString());
        checkLinks(new File(out.getParentFile(), "out_toc.html"));
    }

    @Test
    public void webHelpHasAContentsPaneAndAnIndex()
        throws Exception
    {
        File out = convert("help.html", "-o", "webhelp");
        String start = read(out);
        // The start page links the CSS and script in help_files, the first page, the index page,
        // then every contents entry, and finally the first page again.
        assertEquals("[help_files/webhelp.css, help_files/webhelp.js, help_1.html, help_index.html, " +
                     "help_1.html#intro, help_1.html#_h1, help_2.html#_h2, help_1.html]",
                     checkLinks(out).toString());
        // Contents entries start collapsed by default; wh-collapse-toc set to no makes them
        // expanded.
        assertTrue(start.contains("<li class=\"wh-collapsed\"><span class=\"wh-toggle\""));
        // The index page lists the single index term, nested under its main entry, linked to its
        // anchor on the first page.
        assertEquals("[help_1.html#_it1]",
                     checkLinks(new File(out.getParentFile(), "help_index.html")).toString());
        assertTrue(read(new File(out.getParentFile(), "help_index.html"))
                   .contains("<li>Widgets<ul><li><a href=\"help_1.html#_it1\">Blue</a>"));

        out = convert("help.html", "-o", "webhelp", "-p", "webhelp.wh-collapse-toc", "no");
        assertTrue(read(out).contains("<li class=\"wh-expanded\"><span class=\"wh-toggle\""));
    }

    @Test
    public void epubIsAZipWithItsManifest()
        throws Exception
    {
        File out = convert("book.epub", "-o", "epub", "-p", "epub.identifier", "urn:isbn:123");
        // The folder holds only the EPUB file, so no intermediate files or folders remain.
        assertEquals("[book.epub]", Arrays.toString(out.getParentFile().list()));

        ArrayList<String> names = new ArrayList<String>();
        String container = null;
        String opf = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
                // Each entry is read fully before moving to the next, because ZipInputStream reads
                // entries in sequence.
                String text = new String(in.readAllBytes(), "UTF-8");
                // EPUB requires the first entry to be mimetype, stored without compression,
                // holding exactly application/epub+zip.
                if (names.size() == 1) {
                    assertEquals(ZipEntry.STORED, e.getMethod());
                    assertEquals("application/epub+zip", text);
                }
                if (e.getName().equals("META-INF/container.xml")) {
                    container = text;
                } else if (e.getName().equals("content.opf")) {
                    opf = text;
                }
            }
        }
        assertEquals("mimetype", names.get(0));
        assertTrue(container.contains("<rootfile full-path=\"content.opf\""));
        assertTrue(opf.contains("<dc:identifier id=\"bookid\">urn:isbn:123</dc:identifier>"));
        assertTrue(opf.contains("<dc:title>The Test Document</dc:title>"));
        // Every content entry, that is each one except mimetype, META-INF and the package file,
        // must appear as an href in the package manifest.
        for (String name : names) {
            if (!name.equals("mimetype") && !name.startsWith("META-INF/") &&
                !name.equals("content.opf")) {
                assertTrue(name, opf.contains("href=\"" + name + "\""));
            }
        }
        assertTrue(names.contains("book_files/image2.png"));
    }
}

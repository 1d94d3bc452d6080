/*
 * Runs single process steps on their own and checks what each leaves behind: the run helper wraps
 * the input in a one-slot state array, calls process, and returns whatever the step put back in
 * that slot. Steps read their settings from the shared params map, keyed as the step's name, a dot
 * and the parameter name, so a step built as "save" reads "save.out-file". JUnit creates a new
 * instance for each test method, so params put by one test are not seen by another.
 */
package com.obdelio.w2x.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.Console;
import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.xml.doc.Document;

public class FileStepsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passed to every step by run; the cancel test uses its own subclass instead.
     */
    private final ProgressMonitor monitor = new NoProgressMonitor();

    private final Map<String,String> params = new HashMap<String,String>();

    /**
     * process writes its output into the slot that held the input instead of returning it, so the
     * result is read back from state[0]; each call gets a fresh one-element int array.
     */
    private Object run(ProcessStep step, Object input)
        throws Exception
    {
        Object[] state = { input };
        step.process(state, params, new int[1], monitor);
        return state[0];
    }

    @Test
    public void loadThenSaveKeepsContentAndCharset()
        throws Exception
    {
        // Both the XML prolog and the meta tag declare ISO-8859-1, and the title holds a Latin-1
        // character and a character reference to one outside Latin-1; because the saved bytes must
        // decode to exactly this text, loading and saving have to keep the encoding, the
        // reference, the pagebreak processing instruction and the trailing newline.
        String xhtml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>" +
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/>" +
            "<title>Caf\u00e9 &#8364;</title></head><body><p class=\"p-Normal\">a &amp; b</p>" +
            "<?pagebreak?></body></html>\n";
        File in = tmp.newFile("in.xhtml");
        Files.write(in.toPath(), xhtml.getBytes("ISO-8859-1"));

        Object doc = run(new LoadStep("load"), in);
        assertTrue(doc instanceof Document);

        // The "out" folder does not exist yet, so the save step must create it; its result is the
        // File it wrote.
        File out = new File(tmp.getRoot(), "out/out.xhtml");
        params.put("save.out-file", out.getPath());
        assertEquals(out, run(new SaveStep("save"), doc));
        String saved = new String(Files.readAllBytes(out.toPath()), Charset.forName("ISO-8859-1"));
        assertEquals(xhtml, saved);
    }

    @Test
    public void transformPassesParametersAndNeedsAnOutFile()
        throws Exception
    {
        File xslt = tmp.newFile("t.xslt");
        Files.writeString(xslt.toPath(),
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
            "<xsl:param name='greeting' select=\"'none'\"/><xsl:output method='text'/>" +
            "<xsl:template match='/'><xsl:value-of select=\"concat($greeting, ' ', count(//item))\"/>" +
            "</xsl:template></xsl:stylesheet>");
        File in = tmp.newFile("in.xml");
        Files.writeString(in.toPath(), "<list><item/><item/></list>");

        // With only the stylesheet given, the step must refuse to run and name the missing
        // out-file parameter in its message.
        params.put("transform.xslt-url-or-file", xslt.getPath());
        try {
            run(new TransformStep("transform"), in);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("\"transform.out-file\" is missing"));
        }

        File out = new File(tmp.getRoot(), "out.txt");
        params.put("transform.out-file", out.getPath());
        // transform.greeting reaches the stylesheet as its greeting param and count(//item) is 2,
        // so the text output is "hello 2".
        params.put("transform.greeting", "hello");
        assertEquals(out, run(new TransformStep("transform"), in));
        assertEquals("hello 2", Files.readString(out.toPath()));

        // The step also accepts a loaded Document; with the greeting removed the param falls back
        // to its select default, so out.txt is rewritten as "none 2".
        Object doc = run(new LoadStep("load"), in);
        params.remove("transform.greeting");
        run(new TransformStep("transform"), doc);
        assertEquals("none 2", Files.readString(out.toPath()));
    }

    @Test
    public void deleteFilesRemovesFilesAndFolders()
        throws Exception
    {
        File file = tmp.newFile("a_tmp.xhtml");
        File dir = tmp.newFolder("x__epub");
        new File(dir, "page.html").createNewFile();
        // Paths are joined with File.pathSeparator; the third path does not exist and must not
        // make the step fail. The step returns its input unchanged.
        params.put("cleanUp.files", file + File.pathSeparator + dir + File.pathSeparator +
                   new File(tmp.getRoot(), "missing"));
        assertEquals("in", run(new DeleteFilesStep("cleanUp"), "in"));
        assertFalse(file.exists());
        assertFalse(dir.exists());
    }

    @Test
    public void zipStepArchivesThenDeletesTheOutputFolder()
        throws Exception
    {
        File dir = tmp.newFolder("X");
        File page = new File(dir, "out.html");
        Files.writeString(page.toPath(), "<html/>");
        new File(dir, "out_files").mkdir();
        Files.writeString(new File(dir, "out_files/i.png").toPath(), "PNG");

        File zip = new File(tmp.getRoot(), "X.zip");
        params.put("zip.out-file", zip.getPath());
        // ZipStep is a class in the default package, loaded by name and built through a public
        // constructor taking the step name.
        ProcessStep step = (ProcessStep) Class.forName("ZipStep")
            .getConstructor(String.class).newInstance("zip");
        // Given the page, the step archives the page's parent folder X, returns the zip file and
        // deletes X.
        assertEquals(zip, run(step, page));
        assertFalse(dir.exists());

        TreeSet<String> names = new TreeSet<String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        // The TreeSet sorts the names so entry order in the archive does not matter; entries start
        // with the folder name and folders appear with a trailing slash.
        assertEquals("[X/, X/out.html, X/out_files/, X/out_files/i.png]", names.toString());
    }

    @Test
    public void aCancelFromTheMonitorStopsTheStep()
        throws Exception
    {
        File in = tmp.newFile("in.xml");
        Files.writeString(in.toPath(), "<a/>");
        ProcessStep step = new LoadStep("load");
        try {
            // This monitor answers false to every message, which the step must treat as a cancel
            // request and end with CanceledException.
            step.process(new Object[] { in }, params, new int[1], new NoProgressMonitor() {
                public boolean message(String message, Console.MessageType type)
                {
                    return false;
                }
            });
            fail();
        } catch (CanceledException e) {
            assertEquals("Conversion canceled.", e.getMessage());
        }
    }
}

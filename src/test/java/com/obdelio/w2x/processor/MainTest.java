/*
 * Runs the command-line program as a separate Java process, with the same java executable and
 * class path, the temp folder as working directory and stdout and stderr sent to files, then
 * checks its exit status and printed text. Relative paths in the arguments therefore resolve
 * against the temp folder. The first two tests go only through that child process; the plugin test
 * instead calls Start.findPlugins, Main.initPlugins and Processor in this JVM. Exit status 0 means
 * success, 1 a usage error and 2 a failed conversion, as the assertions show.
 */
package com.obdelio.w2x.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.w2x.TestDocx;

/**
 * Runs the w2x command as its users do, in another process.
 */
public class MainTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Text printed by the latest w2x call; each call replaces both fields.
     */
    private String out;
    private String err;

    /**
     * The command is java -cp <class path> <Main class> followed by args. waitFor returns only
     * after the child has exited, so the redirected files are complete when read; each call
     * truncates and reuses the same two files.
     */
    private int w2x(String... args)
        throws Exception
    {
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        File stdout = new File(tmp.getRoot(), "stdout.txt");
        File stderr = new File(tmp.getRoot(), "stderr.txt");
        Process process = new ProcessBuilder(command).directory(tmp.getRoot())
            .redirectOutput(stdout).redirectError(stderr).start();
        int status = process.waitFor();
        out = Files.readString(stdout.toPath());
        err = Files.readString(stderr.toPath());
        return status;
    }

    @Test
    public void versionUsageAndListSteps()
        throws Exception
    {
        assertEquals(0, w2x("-version"));
        assertEquals("ObdeLio Word To XML Evaluation Edition 1.6.0\n", out);

        // An unknown option prints an error line, a blank line and the usage; no arguments at all
        // prints only the usage.
        assertEquals(1, w2x("-o", "docbook", "-bad", "in.docx", "out.xml"));
        assertTrue(err.startsWith("Error: Unknown option -bad.\n\nUsage: w2x "));
        assertEquals(1, w2x());
        assertTrue(err.startsWith("Usage: w2x "));

        // -liststeps prints each step of the format as a -step option, followed by one -p line per
        // parameter of that step.
        assertEquals(0, w2x("-o", "docbook", "-liststeps"));
        assertTrue(out.startsWith("-step:com.obdelio.w2x.processor.ConvertStep:convert\n" +
                                  "-step:com.obdelio.w2x.processor.EditStep:edit\n" +
                                  "-p edit.xed-url-or-file "));
        assertTrue(out.contains("-step:com.obdelio.w2x.processor.TransformStep:transform\n"));
    }

    @Test
    public void convertsWithOptionsFilesAndExtraSteps()
        throws Exception
    {
        TestDocx.write(tmp.newFile("in.docx"));
        // With no -o the output embeds a CSS style element and its images go to out_files beside
        // the output file.
        assertEquals(0, w2x("in.docx", "out.html"));
        String html = Files.readString(new File(tmp.getRoot(), "out.html").toPath());
        assertTrue(html.contains("<style type=\"text/css\">\n.p-Heading1 {"));
        assertTrue(html.contains("<img src=\"out_files/Image1.PNG\""));
        assertTrue(new File(tmp.getRoot(), "out_files/image2.png").isFile());

        // Relative URLs of an options file are relative to it.
        File dir = tmp.newFolder("opts");
        // The script sets the h1 title from ${greeting}; the options file defines edit2.greeting
        // as "hello %{~nI}", and for input in.docx %{~nI} gives "in", so the title becomes "hello
        // in".
        Files.writeString(new File(dir, "extra.xed").toPath(),
                          "parse-styles\nset-attribute //h:h1 title \"'${greeting}'\"\nwrite-styles\n");
        // The options file refers to extra.xed relative to itself, while -pu below gives the same
        // file relative to the working directory; both resolve to opts/extra.xed. -v makes the run
        // print progress lines such as "Saving".
        Files.writeString(new File(dir, "options.txt").toPath(),
                          "# Styled, then an extra script.\n-c -e w2x:xed/main-styled.xed\n" +
                          "-e2 extra.xed\n-s\n-p edit2.greeting \"hello %{~nI}\"\n");
        assertEquals(0, w2x("-v", "-f", "opts/options.txt", "-pu", "edit2.xed-url-or-file",
                            "opts/extra.xed", "in.docx", "x/out2.html"));
        assertTrue(out.contains("Saving \""));
        assertTrue(Files.readString(new File(tmp.getRoot(), "x/out2.html").toPath())
                   .contains("<h1 id=\"intro\" title=\"hello in\" class=\"p-Heading1\">"));

        // -step appends the zip step; %{~pO} gives the output folder path "site", so the archive
        // is site.zip and the site folder is removed after zipping.
        assertEquals(0, w2x("-o", "xhtml_css", "-step:ZipStep:zip", "-p", "zip.out-file",
                            "%{~pO}.zip", "in.docx", "site/out.html"));
        assertTrue(new File(tmp.getRoot(), "site.zip").isFile());
        assertFalse(new File(tmp.getRoot(), "site").exists());

        // A file that is not a zip archive ends the run with status 2 and an error naming the file
        // and the zip error.
        Files.writeString(new File(tmp.getRoot(), "bad.docx").toPath(), "not a zip");
        assertEquals(2, w2x("bad.docx", "bad.html"));
        assertTrue(err.endsWith("'bad.docx' is not a DOCX file: zip END header not found\n"));
    }

    @Test
    public void pluginsAreFoundAndRunAsFormats()
        throws Exception
    {
        // Plugins are folders under install/plugin holding a plugin.xml; the "empty" folder has
        // none and is reported in errors without stopping the search.
        File pluginDir = new File(tmp.getRoot(), "install/plugin/styled");
        pluginDir.mkdirs();
        Files.writeString(new File(pluginDir, "tag.xed").toPath(),
                          "set-attribute //h:body class \"'plugin'\"\n");
        Files.writeString(new File(pluginDir, "plugin.xml").toPath(),
                          "<plugin name='styled-plus' outputDescription='Styled, tagged'" +
                          " outputExtension='html' multiFileOutput='no'>" +
                          "<arguments>-c -e w2x:xed/main-styled.xed -e2 tag.xed -s</arguments></plugin>");
        new File(tmp.getRoot(), "install/plugin/empty").mkdirs();

        ArrayList<String> errors = new ArrayList<String>();
        URL[] urls = Start.findPlugins(new File(tmp.getRoot(), "install"), errors,
                                       new ArrayList<URL>());
        assertEquals(1, urls.length);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("empty"));
        // After registration, Processor finds the plugin by its name attribute.
        Main.initPlugins(StringUtil.EMPTY_LIST, urls);
        Plugin plugin = Processor.getPlugin("styled-plus");
        assertEquals("Styled, tagged", plugin.outputDescription);
        assertTrue(Arrays.asList(Processor.getPlugins()).contains(plugin));

        File out = new File(tmp.getRoot(), "out.html");
        Processor processor = new Processor();
        // Naming the plugin with -o runs its arguments, with tag.xed taken from the plugin's own
        // folder.
        processor.configure(new String[] { "-o", "styled-plus" });
        processor.process(TestDocx.write(tmp.newFile("in.docx")), out, new NoProgressMonitor());
        String html = Files.readString(out.toPath());
        assertTrue(html.contains("<body class=\"plugin\"><h1 id=\"intro\" class=\"p-Heading1\">"));

        // The same format named in an options file.
        Files.writeString(new File(tmp.getRoot(), "opts.txt").toPath(), "-o styled-plus\n");
        // Deleted first so the assertion can only pass on a freshly written output.
        out.delete();
        processor = new Processor();
        processor.configure(new String[] { "-f", new File(tmp.getRoot(), "opts.txt").getPath() });
        processor.process(new File(tmp.getRoot(), "in.docx"), out, new NoProgressMonitor());
        assertTrue(Files.readString(out.toPath()).contains("<body class=\"plugin\">"));
    }
}

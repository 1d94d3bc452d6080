package com.obdelio.w2x.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.Console;
import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.w2x.TestDocx;
import com.obdelio.xml.doc.Document;

public class EditStepTest
{
    static {
        // Registers the XED commands and functions and the w2x: scheme.
        new Processor();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<String,String> params = new HashMap<String,String>();

    private final ArrayList<String> errors = new ArrayList<String>();

    /**
     * Collects error messages instead of printing them; returning true lets the step go on, while
     * false would cancel it.
     */
    private final ProgressMonitor monitor = new NoProgressMonitor() {
        public boolean message(String message, Console.MessageType type)
        {
            if (type == Console.MessageType.ERROR) {
                errors.add(message);
            }
            return true;
        }
    };

    /**
     * The params map lives for one test, so a later call in the same test keeps earlier edit.*
     * entries unless it sets them again.
     */
    private String edit(String script, String... nameValues)
        throws Exception
    {
        // A step reads its input from slot 0 of this array and leaves its result there; after
        // ConvertStep that result is a Document.
        Object[] state = { TestDocx.write(new File(tmp.getRoot(), "test.docx")) };
        params.put("convert.xhtml-file", new File(tmp.getRoot(), "out.html").getPath());
        new ConvertStep("convert").process(state, params, new int[1], monitor);
        return edit((Document) state[0], script, nameValues);
    }

    private String edit(Document doc, String script, String... nameValues)
        throws Exception
    {
        params.put("edit.xed-url-or-file", script);
        // nameValues alternate name and value, so an odd count throws. Each name gets the "edit."
        // prefix; for example, "do.sections" becomes "edit.do.sections".
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put("edit." + nameValues[i], nameValues[i + 1]);
        }
        Object[] state = { doc };
        new EditStep("edit").process(state, params, new int[1], monitor);
        return ConvertStepTest.toString((Document) state[0]);
    }

    @Test
    public void styledScriptKeepsTheCSS()
        throws Exception
    {
        String x = edit("w2x:xed/main-styled.xed", "before.remove-pis", "w2x:xed/index.xed");
        assertTrue(x.contains("<style type=\"text/css\">\n.p-Heading1 {\n    -ms-name: \"heading 1\";\n" +
                              "    font-size: 16pt;\n    font-weight: bold;\n}"));
        assertTrue(x.contains("<p class=\"p-Normal\">Plain text, <span style=\"font-weight: bold;\">"));
        assertTrue(x.contains("<span title=\"Widgets:Blue\" id=\"_it1\" class=\"role-index-term\"/>"));
        assertTrue(x.contains("<span class=\"role-tab\">\u00a0\u00a0\u00a0\u00a0</span>"));
        assertFalse(x.contains("<?pagebreak"));
    }

    @Test
    public void semanticScriptDropsTheStyling()
        throws Exception
    {
        String x = edit("w2x:xed/main.xed");
        assertFalse(x.contains("<style"));
        assertFalse(x.contains("style=\""));
        assertFalse(x.contains("p-Normal"));
        assertTrue(x.contains("<body><div class=\"role-section\"><h1 id=\"intro\">Introduction</h1>" +
                              "<p>Plain text, <b>bold</b> naq <i>italic</i> then keyword"));
        assertTrue(x.contains("<div class=\"role-section\"><h2>Details</h2><table>"));
        assertTrue(x.contains("<span title=\"Widgets:Blue\" class=\"role-index-term\"/>"));

        // An empty do.sections turns off the role-section wrappers, and the except list lets the
        // pagebreak instruction survive.
        x = edit("w2x:xed/main.xed", "do.sections", "", "remove-pis.except", "pagebreak counter");
        assertFalse(x.contains("role-section"));
        assertTrue(x.contains("<body><h1 id=\"intro\">Introduction</h1>"));
        assertTrue(x.contains("<p>Before gur break.<?pagebreak?></p>"));
    }

    @Test
    public void styleMappingsConvertAndGroup()
        throws Exception
    {
        String x = edit("w2x:xed/main.xed",
                        "blocks.convert", "p-Note blockquote class='note' ! " +
                        "p-Normal p g:id='p-Normal' g:container='div class=\"group\"'",
                        "inlines.convert", "c-Keyword code",
                        "blocks.convert-to-pre", "p-Heading2 pre");
        assertTrue(x.contains("<blockquote class=\"note\"><p>A note in a phfgbz style.</p></blockquote>"));
        assertTrue(x.contains("then <code>keyword</code>"));
        assertTrue(x.contains("<pre>Details</pre>"));
        assertTrue(x.contains("<div class=\"group\"><p><img src=\"out_files/Image1.PNG\" alt=\"red picture\"" +
                              " width=\"20\" height=\"10\"/> and <img"));
        assertTrue(x.contains("</object></p><p>Before gur break.</p></div>"));

        // blocks.convert-to-pre and inlines.convert are still set from the first call. With
        // allow-flow, the note text sits directly in the blockquote without a p.
        x = edit("w2x:xed/main.xed", "before-save.allow-flow", "yes",
                 "blocks.convert", "p-Note blockquote");
        assertTrue(x.contains("<blockquote>A note in a phfgbz style.</blockquote>"));
    }

    @Test
    public void errorsAreReported()
        throws Exception
    {
        File script = tmp.newFile("bad.xed");
        Files.writeString(script.toPath(), "phase one\nparse-styles\nno-such-command x\n");
        try {
            edit("w2x:xed/main.xed", "xed-url-or-file", script.getPath());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().endsWith("bad.xed:3: unknown command 'no-such-command'"));
        }

        File xhtml = tmp.newFile("in.xhtml");
        Files.writeString(xhtml.toPath(), "<html xmlns='http://www.w3.org/1999/xhtml'><head/><body>" +
                          "<p style='color' class='c'>x</p><p style='color: red'>y</p></body></html>");
        // LoadStep reads XHTML directly, skipping conversion. The unparsable style is reported and
        // dropped, and its class is kept.
        Object[] state = { xhtml };
        new LoadStep("load").process(state, params, new int[1], monitor);
        String x = edit((Document) state[0], "w2x:xed/main-styled.xed");
        assertEquals("[Cannot parse CSS \"color\".]", errors.toString());
        assertTrue(x.contains("<p class=\"c\">x</p><p style=\"color: red;\">y</p>"));
    }
}

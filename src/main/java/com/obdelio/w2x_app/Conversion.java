/*
 * Describes one conversion choice: an id, a display label, the arguments passed to the processor,
 * the output file extension and whether output spans several files. When the extension or the flag
 * is not given, the constructor infers it by scanning the arguments (read from an options file for
 * "-f path"), falling back to "xml" and single-file output. getStockConversions builds the list
 * once from the built-in entries, letting each plugin replace the built-in entry with the same id
 * or appending it. Equality and hashing use only the id, while sorting uses the label.
 */
package com.obdelio.w2x_app;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.processor.Plugin;
import com.obdelio.w2x.processor.Processor;

import java.io.File;
import java.io.IOException;

final public class Conversion implements Comparable<Conversion>
{
    /**
     * id decides equality and is matched against plugin names; label is what toString returns for
     * display.
     */
    public final String id, label;
    public final String outFileExt;
    public final Boolean multiFile;
    /**
     * Arguments for the processor; exactly "-f" followed by a path means the options are read from
     * that file.
     */
    public final String[] args;

    public Conversion(String id, String label,
                      String outFileExt, Boolean multiFile,
                      String... args)
    {
        this.id = id;
        this.label = label;

        // Guessing runs only when a value is missing, and an explicitly given value always wins
        // over the guess.
        if (outFileExt == null || multiFile == null) {
            Object[] fileInfo = guessOutputFileInfo(args);
            if (fileInfo != null) {
                if (outFileExt == null) {
                    outFileExt = (String) fileInfo[0];
                }
                if (multiFile == null) {
                    multiFile = (Boolean) fileInfo[1];
                }
            }
        }

        // Fallbacks used when the guess returned null, for null args or an unreadable options
        // file.
        if (outFileExt == null) {
            outFileExt = "xml";
        }
        this.outFileExt = outFileExt;

        if (multiFile == null) {
            multiFile = Boolean.FALSE;
        }
        this.multiFile = multiFile;

        this.args = args;
    }

    // fileInfo[0] = String -> output-file extension.
    // fileInfo[1] = Boolean -> multi-file output?
    private static Object[] guessOutputFileInfo(String[] args)
    {
        if (args == null) {
            return null;
        }

        // Only the exact form of two arguments, "-f" then a path, is read as an options file; the
        // file is decoded as UTF-8 and split into options.
        if (args.length == 2 && "-f".equals(args[0])) {
            try {
                String options =
                    FileUtil.loadString(new File(args[1]), "UTF-8");
                args = Processor.splitOptions(options);
            } catch (IOException e) {
                return null;
            }
        }

        String outFileExt;
        boolean htmlOutput = false;
        boolean multiFile = false;

        int count = args.length;
        outFileExt = "xhtml";

        for (int i = 0; i < count; ++i) {
            String arg = args[i];

            if ("-p".equals(arg)) {
                // A "-p" needs both a property and a value after it, or it is skipped; the charset
                // value is compared without regard to case.
                if (i + 2 < count) {
                    String property = args[++i];
                    String value = args[++i];
                    if ("convert.charset".equals(property)) {
                        if ("UTF-8".equalsIgnoreCase(value)) {
                            htmlOutput = true;
                        }
                    }
                }
            } else if ("-o".equals(arg)) {
                if (i + 1 < count) {
                    String target = args[++i];
                    if ("topic".equals(target)) {
                        outFileExt = "dita";
                    } else if (target.startsWith("docbook")) {
                        outFileExt = "xml";
                    } else if (target.startsWith("xhtml")) {
                        outFileExt = "xhtml";
                    } else if (target.endsWith("map")) { // map, bookmap
                        outFileExt = "ditamap";
                    } else if (target.startsWith("frameset")) {
                        // frameset sets multi-file output but leaves html off, so it yields html
                        // only with a UTF-8 charset.
                        outFileExt = "xhtml";
                        multiFile = true;
                    } else if (target.startsWith("webhelp")) {
                        htmlOutput = true;
                        outFileExt = "html";
                        multiFile = true;
                    } else if (target.startsWith("epub")) {
                        outFileExt = "epub";
                    } else {
                        // Check if "target" is actually a plugin name.
                        // If so, ask the plugin.
                        Plugin plugin = Processor.getPlugin(target);
                        if (plugin != null) {
                            outFileExt = plugin.outputExtension;
                        }
                    }
                }
            }
        }

        // Applied after the loop so the order of -p and -o does not matter; only xhtml is changed,
        // so epub plus UTF-8 stays epub.
        if ("xhtml".equals(outFileExt) && htmlOutput) {
            outFileExt = "html";
        }

        return new Object[] {
            outFileExt,
            multiFile ? Boolean.TRUE : Boolean.FALSE
        };
    }

    /**
     * Hashes by id, matching equals.
     */
    public int hashCode()
    {
        return this.id.hashCode();
    }

    public boolean equals(Object other)
    {
        if (other != null && other instanceof Conversion) {
            return this.id.equals(((Conversion) other).id);
        } else {
            return false;
        }
    }

    public String toString()
    {
        return this.label;
    }

    // Orders conversions alphabetically by label.
    public int compareTo(Conversion other)
    {
        // Ordering uses the label while equality uses the id, so two conversions with the same
        // label compare as 0 without being equal.
        return this.label.compareTo(other.label);
    }

    /**
     * Builds an HTML tool tip: a bold heading, then either an italic note that there are no
     * options, or each argument in small monospace after StringUtil.quoteArgument, with a line
     * break before each argument that starts with "-" and a space before the others. For "-o
     * xhtml5 -p convert.charset UTF-8" that gives two lines. Messages and arguments are
     * XML-escaped so that characters such as < and & stay literal text.
     */
    public String getToolTip()
    {
        StringBuilder b = new StringBuilder("<html><b>");
        XMLText.escapeXML(Msg.msg("conv.toolTip"), b);
        b.append("</b>");

        if (this.args.length == 0) {
            b.append("<br>\n");
            b.append("<i>");
            XMLText.escapeXML(Msg.msg("conv.noOptions"), b);
            b.append("</i>");
        } else {
            // Insert a <br> in front of all options which start with "-". 
            for (String arg : this.args) {
                if (arg.startsWith("-")) {
                    b.append("<br>\n");
                } else {
                    b.append(' ');
                }
                b.append("<tt style='font-size: 90%;'>");

                arg = StringUtil.quoteArgument(arg);
                XMLText.escapeXML(arg, b);

                b.append("</tt>");
            }
        }

        return b.toString();
    }

    /**
     * Each built-in entry passes its extension and multi-file flag explicitly, so the constructor
     * never guesses for them. The (X)HTML, frameset, webhelp and EPUB labels are built by Msg.msg
     * with format names as parameters, while the DocBook and DITA labels are fixed strings.
     */
    private static final Conversion[] STOCK_CONVERSIONS = {
        new Conversion(
            "xhtml_css", Msg.msg("conv.styled_xhtml", "(X)HTML"),
            "html", false,
            "-o", "xhtml_css",
            "-p", "convert.charset", "UTF-8"),
        new Conversion(
            "xhtml_strict", Msg.msg("conv.semantic_xhtml", "XHTML 1.0 Strict"),
            "xhtml", false,
            "-o", "xhtml_strict",
            "-p", "edit.do.sections", ""),
        new Conversion(
            "xhtml_loose",
            Msg.msg("conv.semantic_xhtml", "XHTML 1.0 Transitional"),
            "xhtml", false,
            "-o", "xhtml_loose",
            "-p", "edit.do.sections", ""),
        new Conversion(
            "xhtml1_1", Msg.msg("conv.semantic_xhtml", "XHTML 1.1"), 
            "xhtml", false,
            "-o", "xhtml1_1",
            "-p", "edit.do.sections", ""),
        new Conversion(
            "xhtml5", Msg.msg("conv.semantic_xhtml", "(X)HTML 5.0"),
            "html", false,
            "-o", "xhtml5",
            "-p", "convert.charset", "UTF-8"),
        new Conversion(
            "frameset", Msg.msg("conv.styled_frameset", "(X)HTML"),
            "html", true,
            "-p", "convert.charset", "UTF-8",
            "-p", "split.split-before-level", "0",
            "-p", "split.use-id-as-filename", "no",
            "-o", "frameset"),
        new Conversion(
            "frameset_strict",
            Msg.msg("conv.semantic_frameset", "(X)HTML 1.0 Strict"),
            "html", true,
            "-p", "convert.charset", "UTF-8",
            "-p", "split.split-before-level", "0",
            "-p", "split.use-id-as-filename", "no",
            "-o", "frameset_strict"),
        new Conversion(
            "frameset_loose",
            Msg.msg("conv.semantic_frameset", "(X)HTML 1.0 Transitional"),
            "html", true,
            "-p", "convert.charset", "UTF-8",
            "-p", "split.split-before-level", "0",
            "-p", "split.use-id-as-filename", "no",
            "-o", "frameset_loose"),
        new Conversion(
            "frameset1_1", Msg.msg("conv.semantic_frameset", "(X)HTML 1.1"),
            "html", true,
            "-p", "convert.charset", "UTF-8",
            "-p", "split.split-before-level", "0",
            "-p", "split.use-id-as-filename", "no",
            "-o", "frameset1_1"),
        new Conversion(
            "frameset5", Msg.msg("conv.semantic_frameset", "(X)HTML 5.0"),
            "html", true,
            "-p", "convert.charset", "UTF-8",
            "-p", "split.split-before-level", "0",
            "-p", "split.use-id-as-filename", "no",
            "-o", "frameset5"),
        new Conversion(
            "webhelp", Msg.msg("conv.styled_xhtml_2", "Web Help", "(X)HTML"),
            "html", true,
            "-p", "webhelp.split-before-level", "0",
            "-p", "webhelp.use-id-as-filename", "no",
            "-p", "webhelp.wh-collapse-toc", "no",
            "-o", "webhelp"),
        new Conversion(
            "webhelp_strict",
            Msg.msg("conv.semantic_xhtml_2", "Web Help", "(X)HTML 1.0 Strict"),
            "html", true,
            "-p", "webhelp.split-before-level", "0",
            "-p", "webhelp.use-id-as-filename", "no",
            "-p", "webhelp.wh-collapse-toc", "no",
            "-o", "webhelp_strict"),
        new Conversion(
            "webhelp_loose",
            Msg.msg("conv.semantic_xhtml_2", "Web Help",
                    "(X)HTML 1.0 Transitional"),
            "html", true,
            "-p", "webhelp.split-before-level", "0",
            "-p", "webhelp.use-id-as-filename", "no",
            "-p", "webhelp.wh-collapse-toc", "no",
            "-o", "webhelp_loose"),
        new Conversion(
            "webhelp1_1",
            Msg.msg("conv.semantic_xhtml_2", "Web Help", "(X)HTML 1.1"),
            "html", true,
            "-p", "webhelp.split-before-level", "0",
            "-p", "webhelp.use-id-as-filename", "no",
            "-p", "webhelp.wh-collapse-toc", "no",
            "-o", "webhelp1_1"),
        new Conversion(
            "webhelp5",
            Msg.msg("conv.semantic_xhtml_2", "Web Help", "(X)HTML 5.0"),
            "html", true,
            "-p", "webhelp.split-before-level", "0",
            "-p", "webhelp.use-id-as-filename", "no",
            "-p", "webhelp.wh-collapse-toc", "no",
            "-o", "webhelp5"),
        new Conversion(
            "epub",
            Msg.msg("conv.styled_xhtml_2", "EPUB 2.0", "XHTML"),
            "epub", false,
            "-p", "epub.split-before-level", "0",
            "-p", "epub.use-id-as-filename", "no",
            "-p", "epub.identifier", "",
            "-o", "epub"),
        new Conversion(
            "epub1_1",
            Msg.msg("conv.semantic_xhtml_2", "EPUB 2.0", "XHTML 1.1"),
            "epub", false,
            "-p", "epub.split-before-level", "0",
            "-p", "epub.use-id-as-filename", "no",
            "-p", "epub.identifier", "",
            "-o", "epub1_1"),
        new Conversion(
            "docbook_book",
            "DocBook V4.5 book",
            "xml", false,
            "-o", "docbook",
            "-p", "convert.set-column-number", "yes",
            "-p", "transform.cals-tables", "yes",
            "-p", "transform.hierarchy-name", "book"),
        new Conversion(
            "docbook_article",
            "DocBook V4.5 article",
            "xml", false,
            "-o", "docbook",
            "-p", "convert.set-column-number", "yes",
            "-p", "transform.cals-tables", "yes",
            "-p", "transform.hierarchy-name", "article"),
        new Conversion(
            "docbook5_book",
            "DocBook V5.0 book",
            "xml", false,
            "-o", "docbook5",
            "-p", "convert.set-column-number", "yes",
            "-p", "transform.cals-tables", "yes",
            "-p", "transform.hierarchy-name", "book"),
        new Conversion(
            "docbook5_article",
            "DocBook V5.0 article",
            "xml", false,
            "-o", "docbook5",
            "-p", "convert.set-column-number", "yes",
            "-p", "transform.cals-tables", "yes",
            "-p", "transform.hierarchy-name", "article"),
        new Conversion(
            "dita_topic", "DITA topic",
            "dita", false,
            "-o", "topic",
            "-p", "transform.topic-type", "topic"),
        new Conversion(
            "dita_concept", "DITA concept",
            "dita", false,
            "-o", "topic",
            "-p", "transform.topic-type", "concept"),
        new Conversion(
            "dita_map", "DITA map",
            "ditamap", false,
            "-o", "map",
            "-p", "transform2.section-depth", "6",
            "-p", "transform2.topic-path", "%{~nO}_files"),
        new Conversion(
            "dita_bookmap", "DITA bookmap",
            "ditamap", false,
            "-o", "bookmap",
            "-p", "transform2.section-depth", "6",
            "-p", "transform2.topic-path", "%{~nO}_files"),
    };

    /**
     * Built on the first call to getStockConversions and reused afterwards.
     */
    private static Conversion[] stockConversions;

    /**
     * Example: with 25 built-in entries and three plugins, one named "epub", a 28-slot array is
     * filled, the epub slot is replaced, the other two plugins go to slots 25 and 26, and the
     * array is trimmed to 27. Every caller gets the same cached array.
     */
    public static Conversion[] getStockConversions()
    {
        if (stockConversions == null) {
            int n0 = STOCK_CONVERSIONS.length;
            // Plugins are read only on the first call, so plugins registered later never appear.
            Plugin[] plugins = Processor.getPlugins();

            stockConversions = new Conversion[n0 + plugins.length];
            System.arraycopy(STOCK_CONVERSIONS, 0, stockConversions, 0, n0);
            int i0 = n0;

            for (Plugin p : plugins) {
                // A plugin having the same name as a stock conversion
                // replaces it.
                String id = p.name;
                // Only built-in entries are searched, so a plugin never replaces another plugin,
                // and two plugins with the same new name are both appended.
                int where = -1;
                for (int i = 0; i < n0; ++i) {
                    if (STOCK_CONVERSIONS[i].id.equals(id)) {
                        where = i;
                        break;
                    }
                }

                // Without an output description, the plugin name is used as the label.
                String label = p.outputDescription;
                if (label == null) {
                    label = p.name;
                }

                // Plugin conversions run with only "-o" and the plugin name; a null extension or
                // multi-file flag from the plugin is filled in by the constructor's guessing from
                // these arguments.
                Conversion conv = new Conversion(
                    id, label,
                    p.outputExtension, p.multiFileOutput,
                    "-o", id
                );

                if (where >= 0) {
                    stockConversions[where] = conv;
                } else {
                    stockConversions[i0++] = conv;
                }
            }

            // Replacements leave unused slots at the end, which trimming removes.
            if (stockConversions.length != i0) {
                stockConversions =
                    ArrayUtil.trimToSize(stockConversions, i0);
            }
        }

        return stockConversions;
    }
}

/*
 * Drives the desktop application's own classes: a Conversion run by ConvertThread in the
 * background, a plugin appearing as a stock conversion, the options wizard state saved as an
 * options file and used by a conversion, the custom styles read from a DOCX, each OutputFormat
 * configuring a Processor, and the main window. The convert helper starts the thread with a
 * monitor that records every message into the messages list, waits for the thread, and returns its
 * final status. The window test runs only where a display is available.
 */
package com.obdelio.w2x_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.Console;
import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.w2x.TestDocx;
import com.obdelio.w2x.processor.Main;
import com.obdelio.w2x.processor.Processor;
import com.obdelio.w2x.processor.Start;
import com.obdelio.w2x.processor.XSLTCache;

/**
 * The jobs of w2x-app, through its own classes.
 */
public class AppTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the monitor in convert and never cleared within a test, so it holds messages from
     * every conversion run so far.
     */
    private final ArrayList<String> messages = new ArrayList<String>();

    /**
     * requestStop is called before start, so the stop request is already set when the thread
     * begins. join waits at most 30 seconds, and the status is read whatever state the thread
     * reached by then.
     */
    private ConversionStatus convert(Conversion conversion, File in, File out, boolean stop)
        throws Exception
    {
        ConvertThread thread = new ConvertThread(conversion, in, out, new NoProgressMonitor() {
            public boolean message(String message, Console.MessageType type)
            {
                // Answering true lets the conversion go on.
                messages.add(message);
                return true;
            }
        });
        if (stop) {
            thread.requestStop();
        }
        thread.start();
        thread.join(30000);
        return thread.getStatus();
    }

    /**
     * Linear search by id; returns null when no stock conversion has it. Plugins registered
     * through Main.initPlugins are found here too.
     */
    private static Conversion stock(String id)
    {
        for (Conversion conversion : Conversion.getStockConversions()) {
            if (conversion.id.equals(id)) {
                return conversion;
            }
        }
        return null;
    }

    @Test
    public void stockAndPluginConversionsRunAndStop()
        throws Exception
    {
        // A plugin, found as the launcher finds them, becomes a conversion.
        File pluginDir = new File(tmp.getRoot(), "install/plugin/tagged");
        pluginDir.mkdirs();
        Files.writeString(new File(pluginDir, "plugin.xml").toPath(),
                          "<plugin name='tagged' outputDescription='Tagged XHTML' " +
                          "outputExtension='html' multiFileOutput='no'><arguments>" +
                          "-o xhtml_css</arguments></plugin>");
        Main.initPlugins(StringUtil.EMPTY_LIST, Start.findPlugins(
            new File(tmp.getRoot(), "install"), new ArrayList<String>(), new ArrayList<URL>()));

        File docx = TestDocx.write(tmp.newFile("in.docx"));
        File out = new File(tmp.getRoot(), "out/out.html");
        Conversion styled = stock("xhtml_css");
        assertEquals("html", styled.outFileExt);
        assertEquals(ConversionStatus.DONE, convert(styled, docx, out, false));
        assertTrue(Files.readString(out.toPath()).contains("<style type=\"text/css\">"));
        assertTrue(messages.contains("Converting \"" + docx + "\"..."));

        // The same conversion, started with a stop request, must end CANCELED.
        assertEquals(ConversionStatus.CANCELED, convert(styled, docx, out, true));

        // The plugin's name becomes the conversion id and its outputDescription the label.
        Conversion plugin = stock("tagged");
        assertNotNull(plugin);
        assertEquals("Tagged XHTML", plugin.label);
        File pluginOut = new File(tmp.getRoot(), "plugin/out.html");
        assertEquals(ConversionStatus.DONE, convert(plugin, docx, pluginOut, false));
        assertTrue(pluginOut.isFile());
    }

    @Test
    public void optionsWizardSavesAStyleMappingWhichTheConversionApplies()
        throws Exception
    {
        File docx = TestDocx.write(tmp.newFile("in.docx"));
        OptionsWizardState state = new OptionsWizardState();
        state.inputFile = docx;
        state.outputFormat = OutputFormat.get("docbook");
        state.options = new OptionsWizardState.Option[] {
            new OptionsWizardState.Option("cals-tables", "yes") };
        state.styleMappings = new OptionsWizardState.StyleMapping[] {
            new OptionsWizardState.StyleMapping(StyleMappingType.PARAGRAPH_STYLE, "p-Note",
                                                "remark", new String[] { "role", "n" }) };
        // The suggested file is <format>_options.txt beside the input file, here
        // docbook_options.txt in the temp root.
        state.saveFile = state.getSuggestedSaveFile();
        state.save();
        assertEquals(new File(tmp.getRoot(), "docbook_options.txt"), state.saveFile);

        OptionsWizardState loaded = OptionsWizardState.load(state.saveFile);
        assertEquals("docbook", loaded.outputFormat.name);
        // Mappings are compared through their toString text.
        assertEquals(state.styleMappings[0].toString(), loaded.styleMappings[0].toString());

        File out = new File(tmp.getRoot(), "custom.xml");
        // A conversion given "-f" and the saved file runs with the wizard's options; the paragraph
        // mapping turns p-Note into remark with role n, and cals-tables gives the tgroup.
        Conversion custom = new Conversion("__CUSTOM", "custom", null, null,
                                           "-f", state.saveFile.getPath());
        assertEquals(ConversionStatus.DONE, convert(custom, docx, out, false));
        String xml = Files.readString(out.toPath());
        assertTrue(xml.contains("<remark role=\"n\">A note in a phfgbz style.</remark>"));
        assertTrue(xml.contains("<tgroup cols=\"3\">"));

        // In DocBook 5, the mapped elements and their content are all DocBook elements.
        state.outputFormat = OutputFormat.get("docbook5");
        state.styleMappings = new OptionsWizardState.StyleMapping[] {
            new OptionsWizardState.StyleMapping(StyleMappingType.PARAGRAPH_STYLE_N_TO_1,
                                                "p-Note", "warning", null),
            new OptionsWizardState.StyleMapping(StyleMappingType.CHARACTER_STYLE, "c-Keyword",
                                                "code", new String[] { "role", "kw" }) };
        state.save();
        // The options file is rewritten at the same path, so clearing the cache keeps the next
        // conversion from reusing a stylesheet built from the earlier mappings.
        XSLTCache.clear(); // As ConvertPane does after the wizard.
        assertEquals(ConversionStatus.DONE, convert(custom, docx, out, false));
        xml = Files.readString(out.toPath());
        assertTrue(xml.contains("<db:warning><db:para>A note in a phfgbz style.</db:para></db:warning>"));
        assertTrue(xml.contains("<db:code role=\"kw\">keyword</db:code>"));
    }

    @Test
    public void customStylesOfADocx()
        throws Exception
    {
        File docx = TestDocx.write(tmp.newFile("in.docx"));
        CustomStyles styles = new CustomStyles();
        assertTrue(styles.load(docx, null));
        assertEquals(docx, styles.lastLoadedFile());
        assertTrue(styles.getLoadedFiles().contains(docx));

        // getAll(true) returns the character styles and getAll(false) the paragraph styles.
        CustomStyles.Entry[] chars = styles.getAll(true);
        assertEquals(1, chars.length);
        assertEquals("c-Keyword", chars[0].styleName);
        assertEquals("Keyword", chars[0].localStyleName);
        assertEquals(".c-Keyword {\n    font-family: \"Courier New\";\n}", chars[0].cssRule);

        assertEquals("[p-Note]", Arrays.toString(styles.getAll(false)));
        assertEquals(StyleMappingType.PARAGRAPH_STYLE, styles.getAll(false)[0].styleMappingType);
        // put changes the mapping type of a loaded style or adds a new one; entries come back
        // sorted by name, and p-Code, absent from the DOCX, has no CSS rule.
        styles.put("p-Note", StyleMappingType.PARAGRAPH_STYLE_N_TO_1);
        styles.put("p-Code", StyleMappingType.PARAGRAPH_STYLE_1_TO_PRE);
        CustomStyles.Entry[] paras = styles.getAll(false);
        assertEquals("[p-Code, p-Note]", Arrays.toString(paras));
        assertEquals(StyleMappingType.PARAGRAPH_STYLE_N_TO_1, paras[1].styleMappingType);
        assertNull(paras[0].cssRule);

        // Character types accept the c- prefix and paragraph types p- or tp-, so p-Note as a
        // character style and c-Key as a paragraph style are refused, and so is a name with a
        // space.
        assertTrue(CustomStyles.checkEntry("c-Keyword", StyleMappingType.CHARACTER_STYLE));
        assertTrue(CustomStyles.checkEntry("tp-Grid", StyleMappingType.PARAGRAPH_STYLE));
        assertFalse(CustomStyles.checkEntry("p-Note", StyleMappingType.CHARACTER_STYLE));
        assertFalse(CustomStyles.checkEntry("c-Key", StyleMappingType.PARAGRAPH_STYLE_N_TO_1));
        assertFalse(CustomStyles.checkEntry("p-A B", StyleMappingType.PARAGRAPH_STYLE));

        // A custom style without a name, after one with a name, has no local name.
        try (FileSystem zip = FileSystems.newFileSystem(docx.toPath())) {
            Path xml = zip.getPath("word/styles.xml");
            Files.writeString(xml, Files.readString(xml).replace("<w:name w:val='Note'/>", ""));
        }
        styles = new CustomStyles();
        assertTrue(styles.load(docx, null));
        assertNull(styles.getAll(false)[0].localStyleName);
    }

    @Test
    public void eachOutputFormatIsAFormatOfTheProcessor()
        throws Exception
    {
        // Builds arguments for every category and subcategory: -o with the format name plus each
        // option whose default is set, its parameterTemplate with %V replaced by the default;
        // templates starting with "if(" are not used. configure must accept each set without
        // throwing.
        int count = 0;
        for (String category : OutputFormat.getCategories()) {
            for (String sub : OutputFormat.getSubCategories(category)) {
                OutputFormat format = OutputFormat.get(category, sub);
                ArrayList<String> args = new ArrayList<String>(Arrays.asList("-o", format.name));
                for (OutputFormat.Option option : format.options) {
                    if (option.defaultValue != null &&
                        !option.parameterTemplate.startsWith("if(")) {
                        args.addAll(Arrays.asList(StringUtil.splitArguments(
                            option.parameterTemplate.replace("%V", option.defaultValue))));
                    }
                }
                new Processor().configure(args.toArray(StringUtil.EMPTY_LIST));
                ++count;
            }
        }
        assertTrue(count >= 22);
    }

    @Test
    public void theWindowOpensWithTheBannerAndTakesPreferences()
        throws Exception
    {
        // Skipped when the JVM has no display.
        assumeFalse(GraphicsEnvironment.isHeadless());
        App app = new App();
        // run is called on the event dispatch thread; -putpref and -delpref change the user
        // preferences, which are checked right after.
        javax.swing.SwingUtilities.invokeAndWait(() -> app.run(new String[] {
            "-putpref", "w2x.inputFile", "/tmp/some.docx", "-delpref", "w2x.outputFile" }));
        assertEquals("/tmp/some.docx",
                     Preferences.getUserPreferences().getString("w2x.inputFile", null));
        assertNull(Preferences.getUserPreferences().getString("w2x.outputFile", null));
        // Gives the window time to appear; each frame is then searched for the banner text and
        // disposed.
        Thread.sleep(500);
        boolean banner = false;
        for (Frame frame : Frame.getFrames()) {
            banner |= frame.isVisible() && containsText(frame, "Evaluation Edition");
            frame.dispose();
        }
        assertTrue(banner);
    }

    /**
     * Depth-first search of the component tree for a JLabel whose text contains the given text;
     * String.valueOf turns a null label text into "null" so contains never sees null.
     */
    private static boolean containsText(java.awt.Container c, String text)
    {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof javax.swing.JLabel &&
                String.valueOf(((javax.swing.JLabel) child).getText()).contains(text)) {
                return true;
            }
            if (child instanceof java.awt.Container && containsText((java.awt.Container) child, text)) {
                return true;
            }
        }
        return false;
    }
}

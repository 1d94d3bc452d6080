/*
 * Collects the custom styles of DOCX files: load() runs the translator on a background thread with
 * custom styles marked, translate() takes the CSS text of the resulting XHTML's style element,
 * parseRules() keeps only the rules flagged as custom, and updateLists() rebuilds the merged name
 * lists and lookup maps from every file loaded so far. Each file's styles are stored as a flat
 * list of triples, so loading the same file again replaces its entry. Mapping types given to put()
 * are kept apart and are merged in only by getAll().
 */
package com.obdelio.w2x_app;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.w2x.docx.toxhtml.ResourceDirectory;
import com.obdelio.w2x.docx.toxhtml.Translator;
import com.obdelio.w2x.docx.toxhtml.Util;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

final class CustomStyles {
    /**
     * Values are flat lists of name, local name (or "-" when none) and rule text, three items per
     * style, as built by parseRules().
     */
    private HashMap<File, List<String>> fileToStyles;
    /**
     * Sorted union of the "c-" style names over all files, rebuilt wholesale by updateLists().
     */
    private String[] characterStyleNames;
    private String[] paragraphStyleNames;
    // HashMap<w:styleId, cssRule>
    private HashMap<String, String> styleNameToCSSRule;
    // HashMap<w:styleId, w:localName>
    private HashMap<String, String> styleNameToLocalName;
    // The mapping types given by put().
    private HashMap<String, StyleMappingType> styleNameToType;
    /**
     * Set only when load() succeeds, so a failed load keeps the previous file.
     */
    private File lastLoadedFile;
    
    public CustomStyles() {
        fileToStyles = new HashMap<File, List<String>>();
        // Both arrays start as the shared empty list until the first successful translate().
        characterStyleNames = paragraphStyleNames = StringUtil.EMPTY_LIST;
        styleNameToCSSRule = new HashMap<String, String>();
        styleNameToLocalName = new HashMap<String, String>();
        styleNameToType = new HashMap<String, StyleMappingType>();
    }
    
    private String doGet(final File docxFile, Component parent) {
        // A one-element array lets the anonymous thread hand its error message back; it stays null
        // on success, which is what load() treats as success.
        final String[] runError = new String[1];
        
        Thread t = new Thread("CustomStyles.getThread") {
                public void run() {
                    try {
                        translate(docxFile);
                    } catch (Exception e) {
                        runError[0] = ThrowableUtil.reason(e);
                    }
                }
            };
        
        t.start();
        
        try {
            // If the DOCX is very short, the translation process will finish
            // on time (within 1 second). Therefore do not bother showing the
            // progress bar dialog.
            t.join(1000);
        } catch (InterruptedException cannotHappen) {
        }
        
        // A thread that ended within the second returns its result without any dialog.
        if (!t.isAlive()) {
            return runError[0];
        }
        
        ThreadMonitorDialog dialog =
            new ThreadMonitorDialog(parent,
                                    Msg.msg("CS.pleaseWait"),
                                    Msg.msg("CS.translatingDOCX", docxFile) +
                                    " " +
                                    Msg.msg("CS.pleaseWait"),
                                    0,
                                    0,
                                    true);
        dialog.setIndeterminateProgressBar(true);
        
        // Wait until giving up and then (possibly) perform some cleanup
        // (in finally.)
        
        if (!dialog.attachThread(t)) {
            // When attachThread() returns false, a failure message already recorded by the thread
            // takes precedence over the cancellation message.
            if (runError[0] == null) {
                runError[0] = Msg.msg("CS.canceledByUser");
            }
        }
        
        return runError[0];
    }
    
    public void translate(File docxFile) throws IOException {
        Translator translator = new Translator();
        translator.setMarkCustomStyles(true);
        
        // The XHTML file and the resource directory are only scratch output: the finally block
        // deletes both whether or not translation throws, and only the returned in-memory document
        // is used afterwards.
        File xhtmlFile = File.createTempFile("w2x-app_", ".xhtml");
        ResourceDirectory resourceDirectory = new ResourceDirectory();
        
        Document xhtmlDoc = null;
        try {
            xhtmlDoc = translator.translate(docxFile, xhtmlFile,
                                            resourceDirectory);
        } finally {
            if (xhtmlFile.exists()) {
                FileUtil.deleteFileOrDir(xhtmlFile);
            }
            
            if (resourceDirectory.directory != null &&
                  resourceDirectory.directory.exists()) {
                FileUtil.deleteFileOrDir(resourceDirectory.directory);
            }
        }
        
        // When no style element is found or it has no text, the file's earlier styles and the
        // lists stay as they were.
        Element style = Util.findDescendant(xhtmlDoc.getRootElement(),
                                            Constants.STYLE_ELEM,
                                            true);
        if (style != null) {
            String css = style.getText();
            if (css != null) {
                List<String> styles = new ArrayList<String>();
                parseRules(css, styles);
                
                // Replacing the file's entry before updateLists() means that styles dropped from a
                // reloaded file disappear from the lists.
                fileToStyles.put(docxFile, styles);
                
                updateLists();
            }
        }
    }
    
    /**
     * Scans the CSS line by line as a small state machine: a selector line opens a rule, the flag
     * and name lines set isCustomStyle and localName, other lines are indented into the rule, and
     * "}" emits a triple only if the rule was flagged, so each selector, property and closing
     * brace must be on its own line. Example: ".p-Note {", "-ms-customStyle: true;", "-ms-name:
     * \"Note\";", "margin: 0;", "}" yields "p-Note", "Note" and ".p-Note {\n    margin: 0;\n}".
     */
    private static void parseRules(String css, List<String> styles) {
        String name = null;
        boolean isCustomStyle = false;
        String localName = null;
        StringBuilder rule = null;
        
        String[] lines = StringUtil.split(css, '\n');
        
        for (String line : lines) {
            line = line.trim();
            if (line.endsWith("{") &&
                  startsWith(line, ".c-", ".p-", ".tp-")) {
                // Drops the leading dot and the brace: ".p-Note {" gives "p-Note".
                name = line.substring(1, line.length() - 1).trim();
                // Rules for table style parts with these suffixes are skipped.
                if (endsWith(name,
                             "-firstRow", "-lastRow", "-firstCol", "-lastCol")) {
                    // With rule null, every line up to the next selector is ignored, including
                    // this rule's closing brace.
                    name = null;
                    isCustomStyle = false;
                    rule = null;
                } else {
                    isCustomStyle = false;
                    rule = new StringBuilder();
                    // The flag and -ms-name lines are never appended, so the stored rule holds
                    // only the selector and the real properties.
                    rule.append(line).append('\n');
                }
            } else if ("-ms-customStyle: true;".equals(line)) {
                if (rule != null) {
                    isCustomStyle = true;
                }
            } else if (line.startsWith("-ms-name:")) {
                if (rule != null) {
                    // Strips the 9-character "-ms-name:" prefix and then the trailing semicolon,
                    // so "-ms-name: \"Note\";" leaves "\"Note\"" for fromCSSString().
                    line = line.substring(9).trim();
                    if (line.endsWith(";")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    localName = fromCSSString(line);
                    if (localName.length() == 0) {
                        localName = null;
                    }
                }
            } else if ("}".equals(line)) {
                if (rule != null) {
                    if (isCustomStyle) {
                        rule.append('}');
                        
                        styles.add(name);
                        // "-" stands for a missing local name; updateLists() skips it when filling
                        // styleNameToLocalName.
                        styles.add((localName != null) ? localName : "-");
                        styles.add(rule.toString());
                    }
                    
                    name = null;
                    isCustomStyle = false;
                    localName = null;
                    rule = null;
                }
            } else {
                if (rule != null) {
                    rule.append("    ").append(line).append('\n');
                }
            }
        }
    }
    
    /**
     * Turns a CSS string literal back into text, so "A \"B\"" with its surrounding quotes becomes
     * A "B"; only surrounding double quotes and escaped double quotes are handled.
     */
    private static String fromCSSString(String str) {
        int len = str.length();
        
        // Remove surrounding quotes.
        if (len >= 2 && str.charAt(0) == '"' && str.charAt(len - 1) == '"') {
            str = str.substring(1, len - 1);
        }
        
        // Unescape double-quotes
        if (str.indexOf("\\\"") >= 0) {
            str = StringUtil.replaceAll(str, "\\\"", "\"");
        }
        
        return str;
    }
    
    private static boolean startsWith(String string, String... prefixes) {
        for (String prefix : prefixes) {
            if (string.startsWith(prefix)) {
                return true;
            }
        }
        
        return false;
    }
    
    private static boolean endsWith(String string, String... suffixes) {
        for (String suffix : suffixes) {
            if (string.endsWith(suffix)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Rebuilds everything from fileToStyles: names starting with "c-" go to the character list,
     * all others (p- and tp-) go to the paragraph list, and the sets merge names repeated across
     * files. When two files define the same name, the rule and local name kept are those of
     * whichever file the HashMap iteration visits last.
     */
    private void updateLists() {
        styleNameToCSSRule.clear();
        styleNameToLocalName.clear();
        
        HashSet<String> chr = new HashSet<String>();
        HashSet<String> prg = new HashSet<String>();
        
        // create union
        for (List<String> styles : fileToStyles.values()) {
            int len = styles.size();
            // Steps by three because each style occupies name, local name and rule, in that order.
            for (int i = 0; i < len; i += 3) {
                String name  = styles.get(i);
                String local = styles.get(i + 1);
                String rule  = styles.get(i + 2);
                
                if (name.indexOf("c-") == 0) {
                    chr.add(name);
                } else {
                    prg.add(name);
                }
                
                styleNameToCSSRule.put(name, rule);
                
                if (!"-".equals(local)) {
                    styleNameToLocalName.put(name, local);
                }
            }
        }
        
        characterStyleNames = chr.toArray(StringUtil.EMPTY_LIST);
        if (characterStyleNames.length > 1) {
            Arrays.sort(characterStyleNames);
        }
        
        paragraphStyleNames = prg.toArray(StringUtil.EMPTY_LIST);
        if (paragraphStyleNames.length > 1) {
            Arrays.sort(paragraphStyleNames);
        }
    }
    
    // ---------------------------------------------------------------------
    public String[] get(boolean characterStyles) {
        // Returns the internal array itself, as rebuilt by the last updateLists().
        return (characterStyles) ? characterStyleNames : paragraphStyleNames;
    }
    
    public String getCSSRule(String styleId) {
        return styleNameToCSSRule.get(styleId);
    }
    
    public String getLocalName(String styleId) {
        return styleNameToLocalName.get(styleId);
    }
    
    // ---------------------------------------------------------------------
    
    /**
     * A custom style: its name (e.g. "p-Note"), its name in Word, its CSS
     * rule and the type of its style mapping.
     */
    public static final class Entry {
        public final String styleName;
        public final String localStyleName; // may be null
        public final String cssRule; // may be null
        public final StyleMappingType styleMappingType;
        
        public Entry(String styleName, String localStyleName, String cssRule,
                     StyleMappingType styleMappingType) {
            this.styleName = styleName;
            this.localStyleName = localStyleName;
            this.cssRule = cssRule;
            this.styleMappingType = styleMappingType;
        }
        
        public String toString() {
            return styleName;
        }
    }
    
    /**
     * Returns the character or paragraph styles of all the loaded files,
     * and those given to put(), sorted by name. A paragraph style has the
     * mapping type given to put(), PARAGRAPH_STYLE by default.
     */
    public Entry[] getAll(boolean characterStyles) {
        // The TreeSet both sorts the names and merges duplicates between the loaded styles and
        // those given to put().
        java.util.TreeSet<String> names =
            new java.util.TreeSet<String>(Arrays.asList(get(characterStyles)));
        for (String name : styleNameToType.keySet()) {
            // Names given to put() that do not start with "c-" land in the paragraph list,
            // whatever their prefix.
            if (name.startsWith("c-") == characterStyles) {
                names.add(name);
            }
        }
        
        ArrayList<Entry> entries = new ArrayList<Entry>();
        for (String name : names) {
            StyleMappingType type = styleNameToType.get(name);
            if (type == null) {
                type = characterStyles ? StyleMappingType.CHARACTER_STYLE :
                    StyleMappingType.PARAGRAPH_STYLE;
            }
            // A style known only from put() gets a null local name and a null CSS rule.
            entries.add(new Entry(name, getLocalName(name), getCSSRule(name), type));
        }
        return entries.toArray(new Entry[0]);
    }
    
    /**
     * Remembers the mapping type of a style, added to the styles if unknown.
     */
    public void put(String styleName, StyleMappingType type) {
        styleNameToType.put(styleName, type);
    }
    
    /**
     * Returns the file last loaded by load(File, Component); null if none.
     */
    public File lastLoadedFile() {
        return lastLoadedFile;
    }
    
    public java.util.Collection<File> getLoadedFiles() {
        // The key set is a view of the map, so it reflects files loaded later.
        return fileToStyles.keySet();
    }
    
    /**
     * Loads the custom styles of a DOCX file, showing a progress dialog if
     * it takes long and an error message if it fails.
     *
     * @return true if the styles were loaded
     */
    public boolean load(File docxFile, Component parent) {
        String errorMessage = doGet(docxFile, parent);
        if (errorMessage != null) {
            Alert.showError(parent,
                            Msg.msg("CS.cannotTranslateDOCX", docxFile, errorMessage));
            return false;
        }
        
        lastLoadedFile = docxFile;
        return true;
    }
    
    /**
     * Tests whether styleName can be mapped with this type: a character
     * style name starts with "c-", the others with "p-" or "tp-"; none
     * contains a space.
     */
    public static boolean checkEntry(String styleName, StyleMappingType type) {
        // For example, "c-Emphasis" with CHARACTER_STYLE passes, "p-Note" with CHARACTER_STYLE
        // fails, and "p-My Note" fails with any type because of the space.
        if ((type == StyleMappingType.CHARACTER_STYLE &&
             !styleName.startsWith("c-")) ||
            (type != StyleMappingType.CHARACTER_STYLE &&
             !(styleName.startsWith("p-") || styleName.startsWith("tp-"))) ||
            styleName.indexOf(' ') >= 0) {
            return false;
        }
        return true;
    }
}

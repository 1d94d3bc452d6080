package com.obdelio.w2x_app;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.processor.HTMLElements;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class OptionsWizardState {
    public final static class StyleMapping {
        public final StyleMappingType type;
        public final String styleName;
        public final String elementQName;
        public final String[] attributes; // {name1, value1 [, name2, value2... ]}

        public StyleMapping(StyleMappingType type, String styleName,
                            String elementQName, String[] attributes) {
            this.type = type;
            this.styleName = styleName;
            this.elementQName = elementQName;
            this.attributes = attributes;
        }

        public static StyleMapping fromString(String s) {
            StyleMappingType typ;
            String s2;
            int index, index2;

            if (!s.startsWith("styleMapping ")) {
                System.err.println("'" + s + "', not a styleMapping");
                return null;
            }

            index = 13;
            index2 = s.indexOf(' ', index);
            if (index2 < 0) {
                System.err.println("'" + s + "', missing mapping type");
                return null;
            }

            typ = StyleMappingType.fromString(s.substring(index, index2));
            if (typ == null) {
                System.err.println("'" + s + "', invalid mapping type");
                return null;
            }

            index = index2 + 1;
            index2 = s.indexOf(' ', index);
            if (index2 < 0) {
                System.err.println("'" + s + "', missing style name");
                return null;
            }

            s2 = s.substring(index, index2);
            if (!CustomStyles.checkEntry(s2, typ)) {
                System.err.println("'" + s2 + "', invalid style name");
                return null;
            }

            String styleName = s2;

            index = index2 + 1;
            index2 = s.indexOf(' ', index);
            if (index2 < 0) {
                index2 = s.length();
            }

            String elementQName = s.substring(index, index2);
            if (!XMLText.isNCName(elementQName)) {
                System.err.println("'" + s + "', invalid element name");
                return null;
            }

            String[] attributes = null;
            if (index2 < s.length()) {
                String ds = s.substring(index2+1).trim();
                if (ds.length() > 0) {
                    attributes = ProcessingInstruction.parsePseudoAttributes(ds);
                    if (attributes == null) {
                        System.err.println("'" + ds + "', invalid attributes");
                        return null;
                    }

                    int n = attributes.length;
                    if (n == 0) {
                        attributes = null;
                    } else {
                        for (int i = 0; i < n; i += 2) {
                            attributes[i + 1] = XMLText.unescapeXML(
                                    attributes[i + 1]);
                        }
                    }
                }
            }

            return new StyleMapping(typ, styleName, elementQName, attributes);
        }

        @Override public String toString() {
            StringBuilder builder = new StringBuilder();
            toString(builder);
            return builder.toString();
        }

        public void toString(StringBuilder builder) {
            builder.append("styleMapping ");
            builder.append(type);
            builder.append(' ');
            builder.append(styleName);
            builder.append(' ');
            builder.append(getStartTag("\""));
        }

        public String getXEDParameterValue(String stylesheetTemplate,
                                           Namespace ns) {
            boolean dynamic = needsTransform(stylesheetTemplate, ns);

            String value = null;
            switch (type) {
            case CHARACTER_STYLE:
                if (dynamic) {
                    value = "span class='" + styleName + "'";
                } else {
                    value = getStartTag("'");
                }
                break;

            case PARAGRAPH_STYLE:
                if (dynamic) {
                    value = "p class='" + styleName + "'";
                } else {
                    value = getStartTag("'");
                }
                break;

            case PARAGRAPH_STYLE_N_TO_1:
                if (dynamic) {
                    value = "p g:id='" + styleName + "' g:container='div class=\\\"" + styleName + "\\\"'";
                } else {
                    value = "p g:id='" + styleName + "' g:container='" + getStartTag("\\\"") + "'";
                }
                break;

            case PARAGRAPH_STYLE_N_TO_PRE:
                if (dynamic) {
                    value = "span g:id='" + styleName + "' g:container='pre class=\\\"" + styleName + "\\\"'";
                } else {
                    value = "span g:id='" + styleName + "' g:container='" + getStartTag("\\\"") + "'";
                }
                break;

            case PARAGRAPH_STYLE_1_TO_PRE:
                if (dynamic) {
                    value = "pre class='" + styleName + "'";
                } else {
                    value = getStartTag("'");
                }
                break;
            }
            return value;
        }

        public boolean needsTransform(String stylesheetTemplate, Namespace ns) {
            if (stylesheetTemplate == null) {
                return false;
            }
            if (ns == Namespace.XHTML) {
                Name name = Name.get(Namespace.XHTML, elementQName);
                if (HTMLElements.has(name)) {
                    return false;
                }
            }
            return true;
        }

        private String getStartTag(String quote) {
            if (attributes == null) {
                return elementQName;
            }

            StringBuilder builder = new StringBuilder(elementQName);

            int n = attributes.length;
            for (int i = 0; i < n; i += 2) {
                String name = attributes[i];
                String value = attributes[i + 1];

                builder.append(' ');
                builder.append(name);
                builder.append('=');
                builder.append(quote);
                XMLText.escapeXML(value, builder);
                builder.append(quote);
            }

            return builder.toString();
        }

        // The rest of this class is used only by save().

        public String getXSLTPattern() {
            String pattern = null;
            switch (type) {
            case CHARACTER_STYLE:
                pattern = "h:span[@class='" + styleName + "']";
                break;

            case PARAGRAPH_STYLE:
                pattern = "h:p[@class='" + styleName + "']";
                break;

            case PARAGRAPH_STYLE_N_TO_1:
                pattern = "h:div[@class='" + styleName + "']";
                break;

            case PARAGRAPH_STYLE_N_TO_PRE:
            case PARAGRAPH_STYLE_1_TO_PRE:
                pattern = "h:pre[@class='" + styleName + "']";
                break;
            }
            return pattern;
        }

        public String getXSLTStartTag() {
            return getStartTag("\"");
        }

        public String getXSLTDynamicElement() {
            StringBuilder builder = new StringBuilder();
            builder.append("<xsl:element name=\"");
            builder.append(elementQName);
            builder.append("\">");

            if (attributes != null) {
                int n = attributes.length;
                for (int i = 0; i < n; i += 2) {
                    String name = attributes[i];
                    String value = attributes[i + 1];
                    builder.append("\n    <xsl:attribute name=\"");
                    builder.append(name);
                    builder.append("\">");
                    XMLText.escapeXML(value, builder);
                    builder.append("</xsl:attribute>");
                }
            }

            return builder.toString();
        }
    }

    public final static class Option {
        public final String name;
        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public static Option fromString(String s) {
            if (!s.startsWith("option ")) {
                return null;
            }

            int index = 7;
            int index2 = s.indexOf(' ', index);
            if (index2 < 0) {
                index2 = s.length();
            }
            String name = s.substring(index, index2);

            String value = null;
            if (index2 < s.length()) {
                value = s.substring(index2+1).trim();
                if (value.length() == 0) {
                    value = null;
                }
            }

            return new Option(name, value);
        }

        @Override public String toString() {
            StringBuilder builder = new StringBuilder();
            toString(builder);
            return builder.toString();
        }

        public void toString(StringBuilder builder) {
            builder.append("option ");
            builder.append(name);
            if (value != null) {
                builder.append(' ');
                builder.append(value);
            }
        }
    }

    public File inputFile;
    public File saveFile; // If determined
    public OutputFormat outputFormat;
    public Option[] options;
    public CustomStyles customStyles;
    public StyleMapping[] styleMappings;
    public String[] otherParameters; // triples of {option, name, value}

    public OptionsWizardState() {
    }

    public Option getOption(String name) {
        if (options != null) {
            for (Option option : options) {
                if (option.name.equals(name)) {
                    return option;
                }
            }
        }
        return null;
    }

    public File getSuggestedSaveFile() {
        File file = saveFile;
        if (file == null) {
            if (outputFormat != null) {
                File parent = null;

                if (inputFile != null) {
                    parent = inputFile.getParentFile();
                }
                if (parent == null) {
                    parent = SystemUtil.homeDir();
                }

                file = (new File(parent, outputFormat.name +"_options.txt")).getAbsoluteFile();
            }
        }
        return file;
    }

    public static OptionsWizardState load(File saveFile) throws IOException {
        String text = FileUtil.loadString(saveFile, "UTF-8");

        OutputFormat outputFormat = null;

        ArrayList<Option> options = new ArrayList();
        ArrayList<StyleMapping> styleMappings = new ArrayList();

        String[] otherParameters = StringUtil.EMPTY_LIST;

        String[] lines = StringUtil.split(text, '\n');
        for (String s : lines) {
            s = s.trim();

            if (s.startsWith("###outputFormat")) {
                if (outputFormat != null) {
                    System.err.println("'" + s + "', duplicate outputFormat");
                    return null;
                }

                outputFormat = OutputFormat.get(s.substring(15).trim());
                if (outputFormat == null) {
                    System.err.println("'" + s + "', unknown outputFormat");
                    return null;
                }
            } else if (s.startsWith("###option")) {
                Option option = Option.fromString(s.substring(3));
                if (option == null) {
                    System.err.println("'" + s + "', invalid option");
                    return null;
                }

                if (outputFormat == null) {
                    System.err.println("'" + s + "', missing outputFormat");
                    return null;
                }
                if (option.value == null ||
                    outputFormat.getOption(option.name) == null) {
                    System.err.println("ignoring option '" + s + "'");
                } else {
                    options.add(option);
                }
            } else if (s.startsWith("###styleMapping")) {
                StyleMapping sm = StyleMapping.fromString(s.substring(3));
                if (sm == null) {
                    System.err.println("'" + s + "', invalid styleMapping");
                    return null;
                }

                if (outputFormat == null) {
                    System.err.println("'" + s + "', missing outputFormat");
                    return null;
                }
                if (!outputFormat.hasStyleMapping) {
                    System.err.println("ignoring styleMapping '" + s + "'");
                } else {
                    styleMappings.add(sm);
                }
            } else if (s.startsWith("###otherParameter")) {
                String[] triple = splitOtherParameters(s.substring(17));
                if (triple == null) {
                    System.err.println("'" + s + "', invalid otherParameter");
                } else {
                    otherParameters = (String[]) ArrayUtil.insert(
                        otherParameters, otherParameters.length, triple);
                }
            }
        }

        if (outputFormat == null) {
            return null;
        }

        OptionsWizardState state = new OptionsWizardState();
        state.outputFormat = outputFormat;

        if (options.size() > 0) {
            state.options = new Option[options.size()];
            options.toArray(state.options);
        }

        if (styleMappings.size() > 0) {
            state.styleMappings = new StyleMapping[styleMappings.size()];
            styleMappings.toArray(state.styleMappings);
        }

        if (otherParameters.length > 0) {
            state.otherParameters = otherParameters;
        }

        state.saveFile = saveFile;
        return state;
    }

    // Return null if error.
    public static String[] splitOtherParameters(String s) {
        String[] a = null;

        if (s != null) {
            s = s.trim();
            if (s.length() > 0) {
                String[] triple = StringUtil.splitArguments(s);
                int n = triple.length;
                if (n > 0 && n % 3 == 0) {
                    a = triple;

                    for (int i = 0; i < n; i += 3) {
                        String option = triple[i];
                        String v = triple[i + 1];
                        if ("-p".equals(option) ||
                            "-pu".equals(option)) {
                            if (v.equals(v.trim()) && v.length() > 0) {
                                // OK.
                            } else {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }
                }
            }
        }

        return a;
    }

    public void save() throws IllegalStateException, RuntimeException,
                              IOException {
        if (outputFormat == null ||
            saveFile == null) {
            throw new IllegalStateException();
        }

        String EOL = System.getProperty("line.separator");
        if (EOL == null) {
            EOL = "\n";
        }

        StringBuilder builder = new StringBuilder();

        builder.append(
            "# AUTOMATICALLY CREATED BY w2x-app SETUP ASSISTANT." +
            " PLEASE DO NOT EDIT BY HAND!");
        builder.append(EOL);
        builder.append("###outputFormat ");
        builder.append(outputFormat.name);
        builder.append(EOL);

        if (options != null) {
            for (Option option : options) {
                builder.append("###");
                builder.append(option);
                builder.append(EOL);
            }
        }

        if (styleMappings != null) {
            for (StyleMapping st : styleMappings) {
                builder.append("###");
                builder.append(st);
                builder.append(EOL);
            }
        }

        if (otherParameters != null) {
            joinOtherParameters("###otherParameter ", otherParameters, EOL, builder);
            builder.append(EOL);
        }
        builder.append(EOL);

        //  Mimic w2x-app command line options.
        builder.append("-o ");
        builder.append(outputFormat.name);
        builder.append(EOL);

        if (otherParameters != null) {
            joinOtherParameters(null, otherParameters, EOL, builder);
            builder.append(EOL);
        }

        if (options != null) {
            for (Option option : options) {
                OutputFormat.Option opt = outputFormat.getOption(option.name);
                if (opt == null) {
                    throw new RuntimeException("internal error: '" +
                                               option.name +
                                               "', unknown output format option");
                }

                if (option.value != null &&
                    !option.value.equals(opt.defaultValue)) {
                    String template = opt.parameterTemplate;

                    if (template.startsWith("if(%V=")) {
                        int i = template.indexOf(')', 6);
                        if (i < 0) {
                            throw new RuntimeException("internal error: {" +
                                                       opt +
                                                       "} invalid output format option");
                        }

                        String ds = template.substring(6, i).trim();
                        if (option.value.equals(ds)) {
                            template = template.substring(i+1).trim();
                        } else {
                            template = null;
                        }
                    }

                    if (template != null) {
                        template = StringUtil.replaceAll(template, "%V",
                                                         StringUtil.quoteArgument(option.value));
                        builder.append(template);
                        builder.append(EOL);
                    }
                }
            }
        }

        // Scripts folder.

        boolean needsTransformFile = false;

        File transformFile = getTransformFile(saveFile);
        File scriptsDir = transformFile.getParentFile();

        if (styleMappings != null) {
            for (StyleMapping sm : styleMappings) {
                if (sm.needsTransform(outputFormat.stylesheetTemplate,
                                      outputFormat.targetNamespace)) {
                    needsTransformFile = true;
                    break;
                }
            }

            StringBuilder sbInlines = new StringBuilder();
            StringBuilder sbBlocks = new StringBuilder();
            StringBuilder sbPreserves = new StringBuilder();
            StringBuilder sbToPre = new StringBuilder();

            for (StyleMapping sm : styleMappings) {
                String parameterValue = sm.getXEDParameterValue(
                outputFormat.stylesheetTemplate,
                outputFormat.targetNamespace);

                switch (sm.type) {
                case CHARACTER_STYLE:
                    if (sbInlines.length() > 0) {
                        sbInlines.append(" ! ");
                    }

                    sbInlines.append(sm.styleName);
                    sbInlines.append(' ');
                    sbInlines.append(parameterValue);
                    break;

                case PARAGRAPH_STYLE_N_TO_PRE:
                    if (sbPreserves.length() > 0) {
                        sbPreserves.append(' ');
                    }
                    sbPreserves.append(sm.styleName);
                    // Falls through: also converted as a block.
                case PARAGRAPH_STYLE:
                case PARAGRAPH_STYLE_N_TO_1:
                    if (sbBlocks.length() > 0) {
                        sbBlocks.append(" ! ");
                    }

                    sbBlocks.append(sm.styleName);
                    sbBlocks.append(' ');
                    sbBlocks.append(parameterValue);
                    break;

                case PARAGRAPH_STYLE_1_TO_PRE:
                    if (sbToPre.length() > 0) {
                        sbToPre.append(" ! ");
                    }

                    sbToPre.append(sm.styleName);
                    sbToPre.append(' ');
                    sbToPre.append(parameterValue);
                    break;
                }
            }

            if (sbPreserves.length() > 0) {
                builder.append("-p edit.prune.preserve \"");
                builder.append(sbPreserves.toString());
                builder.append('"');
                builder.append(EOL);
            }

            if (sbInlines.length() > 0) {
                builder.append("-p edit.inlines.convert \"");
                builder.append(sbInlines.toString());
                builder.append('"');
                builder.append(EOL);
            }

            if (sbBlocks.length() > 0) {
                builder.append("-p edit.blocks.convert \"");
                builder.append(sbBlocks.toString());
                builder.append('"');
                builder.append(EOL);
            }

            if (sbToPre.length() > 0) {
                builder.append("-p edit.blocks.convert-to-pre \"");
                builder.append(sbToPre.toString());
                builder.append('"');
                builder.append(EOL);
            }

            if (needsTransformFile) {
                // "_scripts" directory beside 'saveFile'.

                builder.append("-t ");
                builder.append(URIComponent.quotePath(scriptsDir.getName()));
                builder.append('/');
                builder.append(URIComponent.quotePath(transformFile.getName()));
                builder.append(EOL);
            }
        }

        {
            // Create any missing parent directories.

            File parent = saveFile.getParentFile();
            if (!parent.isDirectory()) {
                FileUtil.checkedMkdirs(parent);
            }
        }

        // Save 'saveFile'.
        FileUtil.saveString(builder.toString(), saveFile, "UTF-8");

        if (scriptsDir.exists()) {
            FileUtil.deleteFileOrDir(scriptsDir);
        }

        if (needsTransformFile) {
            if (!scriptsDir.isDirectory()) {
                // NOT a checkedMkdirs().
                FileUtil.checkedMkdir(scriptsDir);
            }

            // Start with a minimal XSLT stylesheet (template) as defined by
            // the 'outputFormat' and add rules.

            StringBuilder sb = new StringBuilder(
                outputFormat.stylesheetTemplate);

            int index = outputFormat.stylesheetTemplate.indexOf(
                "</xsl:stylesheet>");
            if (index <= 0) {
                throw new RuntimeException("internal error: {" +
                                           outputFormat +
                                           "} invalid output format");
            }

            // Add rules in the same order they are listed in styleMappings.

            for (int i = styleMappings.length-1; i >= 0; --i) {
                StyleMapping sm = styleMappings[i];
                if (sm.needsTransform(outputFormat.stylesheetTemplate,
                                      outputFormat.targetNamespace)) {
                    String rule = StringUtil.replaceAll(
                    outputFormat.ruleTemplate,
                    "%{MATCHED_XHTML_ELEMENT}",
                    sm.getXSLTPattern());

                    if (rule.indexOf("%{TARGET_START_TAG}") >= 0) {
                        rule = StringUtil.replaceAll(rule,
                                                     "%{TARGET_START_TAG}",
                                                     sm.getXSLTStartTag());
                        rule = StringUtil.replaceAll(rule,
                                                     "%{TARGET_END_TAG}",
                                                     sm.elementQName);
                    } else {
                        rule = StringUtil.replaceAll(rule,
                                                     "%{DYNAMIC_TARGET_ELEMENT}",
                                                     sm.getXSLTDynamicElement());
                    }

                    sb.insert(index, "\n\n");
                    sb.insert(index, rule);
                }
            }

            String text = sb.toString();
            if (!"\n".equals(EOL)) {
                text = StringUtil.replaceAll(text, "\n", EOL);
            }

            // Save 'transformFile'.
            FileUtil.saveString(text, transformFile, "UTF-8");
        }
    }

    public static void joinOtherParameters(String prefix,
                                           String[] triple,
                                           String EOL,
                                           StringBuilder builder) {
        int n = (triple.length/3)*3; // Just in case...

        for (int i = 0; i < n; i += 3) {
            if (i > 0) {
                builder.append(EOL);
            }

            if (prefix != null) {
                builder.append(prefix);
            }
            builder.append(StringUtil.quoteArgument(triple[i]));
            builder.append(' ');
            builder.append(StringUtil.quoteArgument(triple[i + 1]));
            builder.append(' ');
            builder.append(StringUtil.quoteArgument(triple[i + 2]));
        }
    }

    // "_scripts" directory beside 'saveFile'. For example:
    //
    // convert_options.txt
    // convert_scripts/
    //                 custom_transform.xslt
    //
    private static File getTransformFile(File saveFile) {
        String name = saveFile.getName();
        int index = name.lastIndexOf('.');
        if (index > 0) {
            name = name.substring(0, index) + "_scripts";
        } else {
            name = name + "_scripts";
        }

        File parent = new File(saveFile.getParentFile(), name);
        return new File(parent, "custom_transform.xslt");
    }
}

/*
 * Describes the conversion targets offered to the user, each identified by a category and
 * subcategory and carrying its options and, optionally, XSLT style-mapping templates. Every static
 * lookup first calls loadAll, which on its first call parses the bundled output_formats.xml
 * resource into OutputFormat and Option objects, appends one entry per processor plugin, then
 * builds sorted category and subcategory indexes that later calls reuse. Plugin entries copy
 * style-mapping data from the loaded format named by their "-o" argument. A load error is printed
 * to standard error, and the table keeps whatever formats were read before it plus the plugin
 * entries.
 */
package com.obdelio.w2x_app;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.w2x.processor.Plugin;
import com.obdelio.w2x.processor.Processor;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

final class OutputFormat
{
    /**
     * Kind of value an option accepts; loadOption picks it from the option's 'type' attribute.
     */
    static public enum OptionType
    {
        STRING,
        ID,
        YES_NO,
        ENUMERATED_VALUES,
        OPEN_FILE_PATH,
        SAVE_FILE_URI,
        SAVE_DIRECTORY_URI
    }

    /**
     * One user-settable option of a format, read from an 'option' element; hint, enumeratedValues
     * and defaultValue may be null, while the other fields are never null for loaded options.
     */
    static public final class Option
    {
        public Option(String name, String label, String hint,
                      OptionType type, String[] enumeratedValues,
                      String defaultValue, String parameterTemplate)
        {
            this.name = name;
            this.label = label;
            this.hint = hint;
            this.type = type;
            this.enumeratedValues = enumeratedValues;
            this.defaultValue = defaultValue;
            this.parameterTemplate = parameterTemplate;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            toString(sb);
            return sb.toString();
        }

        /**
         * Appends a one-line description, leaving out hint, enumeratedValues and defaultValue when
         * they are null.
         */
        public void toString(StringBuilder sb)
        {
            sb.append("Option name=");
            sb.append(name);
            sb.append(", label=");
            sb.append(label);

            if (hint != null) {
                sb.append(", hint=");
                sb.append(hint);
            }

            sb.append(", type=");
            sb.append(type);

            if (enumeratedValues != null) {
                sb.append(", enumeratedValues=");
                // Values are joined with '|', the same separator loadOption split them on.
                sb.append(StringUtil.join('|', enumeratedValues));
            }

            if (defaultValue != null) {
                sb.append(", defaultValue=");
                sb.append(defaultValue);
            }

            sb.append(", parameterTemplate=");
            sb.append(parameterTemplate);
        }

        public final String name;
        public final String label;
        public final String hint;
        public final OptionType type;
        public final String[] enumeratedValues;
        public final String defaultValue;
        public final String parameterTemplate;
    }

    /**
     * Shared empty array given to plugin formats, which have no options; toString can then loop
     * over options without a null check.
     */
    static public final Option[] NO_OPTIONS = new Option[0];

    public final String name;
    public final String category;
    public final String subCategory;
    /**
     * Never null: loaded formats have at least one option and plugin formats get NO_OPTIONS.
     */
    public final Option[] options;
    public final boolean hasStyleMapping;
    /**
     * XSLT with the first xsl:template removed; set only when that template was found, so it may
     * be null even when hasStyleMapping is true.
     */
    public final String stylesheetTemplate;
    /**
     * The xsl:template element cut out of the style-mapping transform, or null.
     */
    public final String ruleTemplate;
    /**
     * Default namespace declared on xsl:stylesheet, Namespace.NONE if none is declared, or null
     * when the format has no usable transform text.
     */
    public final Namespace targetNamespace;

    public OutputFormat(String name, String category,
                        String subCategory,
                        Option[] options,
                        boolean hasStyleMapping,
                        String stylesheetTemplate,
                        String ruleTemplate,
                        Namespace targetNamespace)
    {
        this.name = name;
        this.category = category;
        this.subCategory = subCategory;
        this.options = options;
        this.hasStyleMapping = hasStyleMapping;
        this.stylesheetTemplate = stylesheetTemplate;
        this.ruleTemplate = ruleTemplate;
        this.targetNamespace = targetNamespace;
    }

    /**
     * Linear search by option name; returns null if none matches.
     */
    public Option getOption(String name)
    {
        if (options != null) {
            for (Option opt : options) {
                if (opt.name.equals(name)) {
                    return opt;
                }
            }
        }

        return null;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(sb);
        return sb.toString();
    }

    /**
     * Appends a multi-line description: a header line, one indented line per option, then the
     * style-mapping data only when hasStyleMapping is set.
     */
    public void toString(StringBuilder sb)
    {
        sb.append("OutputFormat name=");
        sb.append(name);
        sb.append(", category=");
        sb.append(category);
        sb.append(", subCategory=");
        sb.append(subCategory);
        sb.append('\n');

        for (Option opt : options) {
            sb.append("    ");
            opt.toString(sb);
            sb.append('\n');
        }

        if (hasStyleMapping) {
            sb.append("    hasStyleMapping=true\n");

            if (stylesheetTemplate != null) {
                sb.append("    stylesheetTemplate={\n");
                sb.append(stylesheetTemplate);
                sb.append("\n    }\n");
            }
            if (ruleTemplate != null) {
                sb.append("    ruleTemplate={\n");
                sb.append(ruleTemplate);
                sb.append("\n    }\n");
            }
            if (targetNamespace != null) {
                sb.append("    targetNamespace=\"");
                sb.append(targetNamespace.uri);
                sb.append("\"\n");
            }
        }
    }

    /**
     * Sorted category names, with the localized "other" category last; the shared array is
     * returned.
     */
    static public String[] getCategories()
    {
        loadAll();
        return categories;
    }

    /**
     * Sorted subcategories of the given category, or null if the category is unknown.
     */
    static public String[] getSubCategories(String category)
    {
        loadAll();
        return subCategories.get(category);
    }

    /**
     * Returns the first format whose category and subcategory both match, or null.
     */
    static public OutputFormat get(String category, String subCategory)
    {
        loadAll();

        for (OutputFormat of : outputFormats) {
            if (of.category.equals(category) &&
                of.subCategory.equals(subCategory)) {
                return of;
            }
        }

        return null;
    }

    /**
     * Returns the first format with this name; a plugin sharing a loaded format's name is never
     * found, since loaded formats come first.
     */
    static public OutputFormat get(String name)
    {
        loadAll();

        for (OutputFormat of : outputFormats) {
            if (of.name.equals(name)) {
                return of;
            }
        }

        return null;
    }

    /**
     * Debugging dump of every format, framed by "---" lines.
     */
    static public String allToString()
    {
        loadAll();

        StringBuilder sb = new StringBuilder();
        sb.append("---\n");

        for (OutputFormat of : outputFormats) {
            of.toString(sb);
            sb.append('\n');
        }

        sb.append("---\n");
        return sb.toString();
    }

    /**
     * Loaded formats first, in document order, then plugin formats; null until loadAll has run.
     */
    static private OutputFormat[] outputFormats;

    // Maps a category to its subcategories.
    static private HashMap<String,String[]> subCategories;

    /**
     * Keys of subCategories, sorted with OTHER_CATEGORY last.
     */
    static private String[] categories;

    /**
     * Fills outputFormats, subCategories and categories once; later calls return at once because
     * outputFormats is no longer null.
     */
    static private void loadAll()
    {
        if (outputFormats != null) {
            return;
        }

        ArrayList<OutputFormat> list = new ArrayList<OutputFormat>();

        // A failure stops reading the resource but keeps formats already added, so the application
        // still starts with a partial list.
        try {
            loadOutputFormats(list);
        } catch (Exception e) {
            // Should not happen.
            System.err.println("internal error: cannot load output formats: " +
                               ThrowableUtil.reason(e));
        }

        // Plugins are appended after the loaded formats, which addPlugins relies on to find the
        // format a plugin outputs.
        addPlugins(list);

        outputFormats = new OutputFormat[list.size()];
        list.toArray(outputFormats);

        // Groups subcategories by category, growing each array by one per format; two formats
        // sharing a category and subcategory yield a duplicate entry.
        subCategories = new HashMap<String,String[]>();

        for (OutputFormat of : outputFormats) {
            String[] list2 = subCategories.get(of.category);

            if (list2 == null) {
                list2 = new String[] {of.subCategory};
            } else {
                list2 = StringList.append(list2, of.subCategory);
            }

            subCategories.put(of.category, list2);
        }

        // Arrays in the map are sorted in place, so getSubCategories hands out sorted arrays.
        for (String[] list2 : subCategories.values()) {
            Arrays.sort(list2);
        }

        // The EMPTY_LIST argument only gives toArray the element type.
        categories = subCategories.keySet().toArray(StringList.EMPTY_LIST);

        // Comparison is by reference, so only the OTHER_CATEGORY string object itself sorts last;
        // plugins assign that exact object.
        Arrays.sort(categories, new Comparator<String>() {
            public int compare(String s1, String s2) {
                // OTHER_CATEGORY is always sorted last.
                if (s1 == OTHER_CATEGORY) {
                    return 1;
                }
                if (s2 == OTHER_CATEGORY) {
                    return -1;
                }

                return s1.compareTo(s2);
            }
        });
    }

    /**
     * Builds one option-less format per plugin and appends it to the list.
     */
    static private void addPlugins(List<OutputFormat> list)
    {
        // Size before any plugin is added, so plugins are matched only against formats loaded from
        // the resource.
        int count = list.size();

        for (Plugin plugin : Processor.getPlugins()) {
            // The plugin's output description becomes its subcategory, falling back to its name
            // when absent.
            String subCategory = plugin.outputDescription;

            if (subCategory == null) {
                subCategory = plugin.name;
            }

            String category = OTHER_CATEGORY;
            boolean hasStyleMapping = false;
            String stylesheetTemplate = null;
            String ruleTemplate = null;
            Namespace targetNamespace = null;

            String output = null;
            String[] w2xArguments = plugin.w2xArguments;

            // Finds the value after the first "-o" argument; for arguments {"-x", "-o", "a"}
            // output becomes "a", while a trailing "-o" leaves output null.
            if (w2xArguments != null) {
                int len = w2xArguments.length;

                for (int i = 0; i < len; ++i) {
                    if ("-o".equals(w2xArguments[i])) {
                        if ((i+1) < len) {
                            output = w2xArguments[i+1];
                        }
                        break;
                    }
                }
            }

            // Without a matching loaded format, the plugin stays in OTHER_CATEGORY with no style
            // mapping.
            if (output != null) {
                for (int i = 0; i < count; ++i) {
                    OutputFormat of = list.get(i);

                    if (of.name.equals(output)) {
                        // A plugin whose subcategory equals that of the format it outputs stays in
                        // OTHER_CATEGORY, so the same category and subcategory pair does not
                        // appear twice under the format's category.
                        if (! of.subCategory.equals(subCategory)) {
                            category = of.category;
                        }

                        hasStyleMapping = of.hasStyleMapping;
                        stylesheetTemplate = of.stylesheetTemplate;
                        ruleTemplate = of.ruleTemplate;
                        targetNamespace = of.targetNamespace;
                        break;
                    }
                }
            }

            OutputFormat of =
                new OutputFormat(plugin.name, category, subCategory,
                                 NO_OPTIONS,
                                 hasStyleMapping, stylesheetTemplate,
                                 ruleTemplate, targetNamespace);

            list.add(of);
        }
    }

    /**
     * Localized label for plugins that cannot be placed under a loaded format's category.
     */
    static private final String OTHER_CATEGORY = Msg.msg("otherCategory");

    /**
     * Element and attribute names used to read output_formats.xml; they are compared by reference,
     * which relies on Name.get returning the same object for the same string.
     */
    static private final Name CATEGORY_NAME = Name.get("category");
    static private final Name DEFAULT_NAME = Name.get("default");
    static private final Name HINT_NAME = Name.get("hint");
    static private final Name LABEL_NAME = Name.get("label");
    static private final Name NAME_NAME = Name.get("name");
    static private final Name OPTIONS_NAME = Name.get("options");
    static private final Name OPTION_NAME = Name.get("option");
    static private final Name OUPUT_FORMAT_NAME = Name.get("ouputFormat");
    static private final Name PARAMETER_NAME = Name.get("parameter");
    static private final Name STYLE_MAPPING_NAME = Name.get("styleMapping");
    static private final Name SUB_CATEGORY_NAME = Name.get("subCategory");
    static private final Name TRANSFORM_NAME = Name.get("transform");
    static private final Name TYPE_NAME = Name.get("type");

    /**
     * Reads each top-level 'ouputFormat' element of the bundled resource, skipping other nodes,
     * and appends the resulting formats in document order.
     */
    static private void loadOutputFormats(List<OutputFormat> list)
        throws Exception
    {
        // Resolved relative to this class's package.
        URL url = OutputFormat.class.getResource("output_formats.xml");

        if (url == null) {
            throw new RuntimeException("did not find resource 'output_formats.xml'");
        }

        Document doc =
            LoadDocument.load(url, 8*1024, null, null, null);

        Element root = doc.getRootElement();

        // The root element must be named 'ouputFormats'; anything else aborts the whole load.
        if (root.getName() != Name.get("ouputFormats")) {
            throw new RuntimeException("expected a 'ouputFormats' root " +
                                       "element; got '" + root.getName() +
                                       "'");
        }

        for (Node node = root.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) node;

                if (elem.getName() == OUPUT_FORMAT_NAME) {
                    OutputFormat of = loadOutputFormat(elem);
                    list.add(of);
                }
            }
        }
    }

    /**
     * Builds a format from its name, category and subCategory attributes, an 'options' child and
     * an optional 'styleMapping' child; other children are ignored, and a later 'options' or
     * 'styleMapping' replaces an earlier one.
     */
    static private OutputFormat loadOutputFormat(Element ouputFormat)
        throws Exception
    {
        // The name must be a valid NMTOKEN, while category and subCategory must be non-empty
        // tokens.
        String name =
            ouputFormat.getNmtokenAttribute(NAME_NAME, null);

        if (name == null) {
            throw new RuntimeException("missing or invalid 'name' attribute");
        }

        String category =
            ouputFormat.getTokenAttribute(CATEGORY_NAME, null);

        if (category == null || category.length() == 0) {
            throw new RuntimeException("missing or invalid 'category' attribute");
        }

        String subCategory =
            ouputFormat.getTokenAttribute(SUB_CATEGORY_NAME, null);

        if (subCategory == null || subCategory.length() == 0) {
            throw new RuntimeException("missing or invalid 'subCategory' attribute");
        }

        Option[] options = null;
        boolean hasStyleMapping = false;
        String stylesheetTemplate = null;
        String ruleTemplate = null;
        Namespace targetNamespace = null;

        for (Node node = ouputFormat.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) node;
                Name eltName = elem.getName();

                if (eltName == OPTIONS_NAME) {
                    ArrayList<Option> list = new ArrayList<Option>();

                    for (Node child = elem.getFirstChild(); child != null;
                         child = child.getNextSibling()) {
                        if (child.getType() == Node.Type.ELEMENT) {
                            Element childElem = (Element) child;

                            if (childElem.getName() == OPTION_NAME) {
                                Option opt = loadOption(childElem);
                                list.add(opt);
                            }
                        }
                    }

                    options = new Option[list.size()];
                    list.toArray(options);
                    continue;
                }

                if (eltName == STYLE_MAPPING_NAME) {
                    hasStyleMapping = true;
                    // Only the first child element is examined, and it must be a 'transform';
                    // otherwise hasStyleMapping is still true but both templates stay null.
                    elem = elem.getChildElement(0);

                    if (elem != null && elem.getName() == TRANSFORM_NAME) {
                        String xslt = elem.getText();

                        if (xslt != null) {
                            xslt = xslt.trim();

                            // Computed from the trimmed text even when the template split below
                            // fails.
                            targetNamespace = parseTargetNamespace(xslt);

                            String start = "<xsl:template";
                            String end = "</xsl:template>";

                            // Template cut-out: with an xsl:stylesheet header before
                            // "<xsl:template ...>R</xsl:template>\n", ruleTemplate gets the
                            // template from its start tag to its end tag, and stylesheetTemplate
                            // gets the rest of the text with the template and its line break
                            // removed. A template at position 0 is not cut out.
                            int i = xslt.indexOf(start);
                            int j = (i > 0) ? xslt.indexOf(end, i+start.length()) : -1;

                            if (i > 0 && j > 0) {
                                j += end.length();
                                ruleTemplate = xslt.substring(i, j);

                                // Also remove the line break following the template.
                                int k = xslt.indexOf('\n', j);
                                if (k > 0) {
                                    j = k+1;
                                }

                                // Deleting from a StringBuilder copy keeps the text before and
                                // after the template in place.
                                stylesheetTemplate =
                                    new StringBuilder(xslt).delete(i, j).toString();
                            }
                        }
                    }

                    continue;
                }
            }
        }

        // A format with no 'options' element, or with one holding no 'option' child, is rejected.
        if (options == null || options.length == 0) {
            throw new RuntimeException("missing or invalid 'options' element");
        }

        return new OutputFormat(name, category, subCategory,
                                options, hasStyleMapping, stylesheetTemplate,
                                ruleTemplate, targetNamespace);
    }

    /**
     * Reads one option's attributes; name, label, type and parameter are required, while an empty
     * hint or default is treated as absent.
     */
    static private Option loadOption(Element option)
        throws Exception
    {
        String name =
            option.getNmtokenAttribute(NAME_NAME, null);

        if (name == null) {
            throw new RuntimeException("missing or invalid 'name' attribute");
        }

        String label =
            option.getTokenAttribute(LABEL_NAME, null);

        if (label == null || label.length() == 0) {
            throw new RuntimeException("missing or invalid 'label' attribute");
        }

        String hint =
            option.getTokenAttribute(HINT_NAME, null);

        if (hint != null && hint.length() == 0) {
            hint = null;
        }

        OptionType type = null;
        String[] enumeratedValues = null;

        {
            String type_ =
                option.getTokenAttribute(TYPE_NAME, null);

            if (type_ == null || type_.length() == 0) {
                throw new RuntimeException("missing or invalid 'type' attribute");
            }

            // A '|' after the first character marks a list of values: "a|b|c" gives
            // ENUMERATED_VALUES with three values, and exactly "no|yes" in that order becomes
            // YES_NO with no value array.
            if (type_.indexOf('|') > 0) {
                type = OptionType.ENUMERATED_VALUES;
                enumeratedValues = StringUtil.split(type_, '|');

                // A single value, as in "a|", is rejected.
                if (enumeratedValues.length < 2) {
                    throw new RuntimeException("'" + type_ + "', invalid " +
                                               "'type' attribute");
                }
                if (enumeratedValues.length == 2 &&
                    "no".equals(enumeratedValues[0]) &&
                    "yes".equals(enumeratedValues[1])) {
                    // Change to YES_NO.
                    type = OptionType.YES_NO;
                    enumeratedValues = null;
                }
            } else if ("OpenFilePath".equals(type_)) {
                type = OptionType.OPEN_FILE_PATH;
            } else if ("SaveFileURI".equals(type_)) {
                type = OptionType.SAVE_FILE_URI;
            } else if ("SaveDirectoryURI".equals(type_)) {
                type = OptionType.SAVE_DIRECTORY_URI;
            } else if ("String".equals(type_)) {
                type = OptionType.STRING;
            } else if ("ID".equals(type_)) {
                type = OptionType.ID;
            } else {
                throw new RuntimeException("'" + type_ + "', unknown option type");
            }
        }

        String defaultValue =
            option.getTokenAttribute(DEFAULT_NAME, null);

        if (defaultValue != null && defaultValue.length() == 0) {
            defaultValue = null;
        }

        String parameterTemplate =
            option.getTokenAttribute(PARAMETER_NAME, null);

        if (parameterTemplate == null || parameterTemplate.length() == 0) {
            throw new RuntimeException("missing or invalid 'parameter' attribute");
        }

        return new Option(name, label, hint, type, enumeratedValues,
                          defaultValue, parameterTemplate);
    }

    /**
     * Returns the default namespace declared by xmlns="..." in the xsl:stylesheet start tag, or
     * Namespace.NONE when there is no such tag or declaration.
     */
    static private Namespace parseTargetNamespace(String xslt)
    {
        Namespace ns = Namespace.NONE;

        String start = "<xsl:stylesheet";
        int i = xslt.indexOf(start);

        if (i >= 0) {
            i += start.length();
            // Narrows the search to the start tag, so an xmlns attribute on a later element is not
            // picked up.
            int j = xslt.indexOf('>', i);
            if (j > 0) {
                xslt = xslt.substring(i, j);
            }

            String xmlns = "xmlns=\"";
            i = xslt.indexOf(xmlns);

            // The attribute must come after at least one character of the tag text, which holds
            // when it is preceded by whitespace.
            if (i > 0) {
                i += xmlns.length();
                j = xslt.indexOf('"', i);
                if (j > 0) {
                    String uri = xslt.substring(i, j);
                    ns = Namespace.get(uri);
                }
            }
        }

        return ns;
    }
}

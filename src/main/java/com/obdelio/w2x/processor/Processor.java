/*
 * Builds a pipeline of ProcessStep objects from command-line style options and runs it on one
 * input document. configure turns the options into stepList and parameterMap in three passes. The
 * first pass expands '-f' options files and plugin arguments. The second rewrites shorthand
 * options and '-o' formats through SHORTHAND_OPTION_MAP into '-step:' and '-p'/'-pu' entries. The
 * third creates each step reflectively and stores the parameters, with a convert, edit, save
 * sequence used when no step is named. process copies the parameters, fills in '%{...}' variables
 * from the input and output files, defaults output-related parameters, then executeSteps runs
 * every step in list order. Static state holds the 'w2x:' resolver registration, the plugin
 * registry and the shorthand tables; process relies on configure having filled stepList.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.ExprParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
   The W2X DOCX processor.

   <P>This "engine" consists of a sequence of ProcessSteps.

<!-- ================================================================= -->
*/
public class Processor {
    /**
     * Registers the 'w2x:' scheme with the bundled resource root, so default parameter values such
     * as the edit script location can be resolved; only the first effective registration in the
     * JVM has any effect.
     */
    public Processor() {
        initResolver(null);
    }

    /**
     * Scans from the end and returns the index of the last step whose stepName matches, or -1.
     * configure uses it to replace a redefined step in place, so step names stay unique within
     * stepList.
     */
    public int indexOfStep(String stepName) {
        int i = stepList.size() - 1;
        for (; i >= 0; --i) {
            if (stepList.get(i).stepName.equals(stepName)) {
                return i;
            }
        }

        return -1;
    }

    // -----------------------------------------------------------------

    /**
       Not thread-safe.
    */
    public int configure(String[] options)
        throws UsageException {

        // Passes a null stepDoc, so '-liststeps' is accepted here but its listing is never
        // produced.
        return configure(options, null);
    }

    /**
       Not thread-safe.
    */
    protected int configure(String[] options, StringBuilder stepDoc)
        throws UsageException {

        // Both fields are reset so that a configured instance can be configured again without
        // keeping earlier steps or parameters; this mutation of shared fields is why the method is
        // not thread-safe.
        stepList.clear();
        parameterMap.clear();

        boolean listSteps = false;

        // First pass: expand '-f' options files and collect the options
        // found before the first non-option argument.
        //
        ArrayList<String> out = new ArrayList<String>();
        // i is declared outside the loop because its value after the loop, where the first
        // non-option argument stopped it, is returned to the caller; for ["-o", "xhtml5",
        // "in.docx", "out.html"] the loop breaks at i = 2 and configure returns 2.
        int i = 0, max = options.length;
        for (; i < max; ++i) {
            String arg = options[i];

            // The '-f' pair is replaced in out by the options read from the file, already
            // normalized by parseOptions. parseOptions does not accept '-f', so an options file
            // cannot include another one.
            if ("-f".equals(arg)) {
                // External options file.

                if (i+1 >= max) {
                    // usage always throws UsageException, so the increment below is never reached
                    // when the option has no argument.
                    usage(Msg.msg("tooFewOptionArgs", arg),
                          null);
                }

                // Consumes the file name so that the loop's own increment moves past it.
                ++i;
                loadOptionsFile(urlOrFile(options[i], null), out);
            } else if ("-c".equals(arg) ||
                       "-l".equals(arg) ||
                       "-s".equals(arg) ||
                       arg.startsWith("-step:")) {

                // Options without an argument, and explicit steps, are copied unchanged for the
                // second pass.
                out.add(arg);
            } else if ("-o".equals(arg) || // Shorthand
                       "-e".equals(arg) ||
                       "-e2".equals(arg) ||
                       "-t".equals(arg) ||
                       "-t2".equals(arg)) {

                // These options need exactly one following argument; the check keeps options[i+1]
                // in bounds.
                if (i+1 >= max) {
                    usage(Msg.msg("tooFewOptionArgs", arg),
                          null);
                }

                // When the '-o' name is a plugin rather than a built-in format, the plugin's
                // argument list replaces the pair. The extra increment plus the loop's own skip
                // both the option and its name. Plugin arguments are copied as they are, so they
                // must already be forms that the second pass accepts.
                if ("-o".equals(arg) && addPluginArguments(out, options[i+1])) {
                    ++i;
                    continue;
                }

                // The option and its raw argument stay together. For '-e', '-e2', '-t' and '-t2'
                // the argument becomes a '-pu' value in the second pass and is resolved to a URL
                // only in the third.
                out.add(arg);
                out.add(options[++i]);
            } else if ("-p".equals(arg) ||
                       "-pu".equals(arg)) {
                // Parameter.

                if (i+2 >= max) {
                    // '-p' and '-pu' need two more arguments, a name and a value, hence i+2.
                    usage(Msg.msg("tooFewOptionArgs", arg),
                          null);
                }

                // Parameters are kept as triples; '-pu' resolution is deferred to the third pass.
                out.add(arg);
                out.add(options[++i]); // Name.
                out.add(options[++i]); // Value.
            } else if ("-liststeps".equals(arg)) {
                // Undocumented option.

                listSteps = true;
            } else {
                // The first argument not starting with '-' ends option parsing, and it and
                // everything after it are left to the caller through firstArg. Any other dash
                // argument, including '-f' once the file is gone, is unknown here.
                if (arg.startsWith("-")) {
                    usage(Msg.msg("unknownOption", arg), 
                          null);
                }

                // Note that '-liststeps' sets its flag above and is not copied to out, so the
                // later passes never see it.
                break;
            }
        }

        // Index of the first argument which is not an option.
        int firstArg = i;

        // From here on, options holds the expanded list and indices refer to it rather than to the
        // command line; firstArg was captured before this switch.
        options = out.toArray(StringUtil.EMPTY_LIST);
        out.clear();
        max = options.length;

        // Second pass: handle shorthand options except for parameters
        // (i.e. replace shorthand '-o' option by the properly parametrized
        // ProcessSteps).
        //
        for (i = 0; i < max; ++i) {
            String arg = options[i];

            // Second pass: explicit steps pass through, while '-c', '-l' and '-s' (handled in the
            // next branch) expand through addShorthand with no argument to substitute.
            if (arg.startsWith("-step:")) {
                out.add(arg);
            } else if ("-c".equals(arg) ||
                       "-l".equals(arg) ||
                       "-s".equals(arg)) {

                // Shorthands without arguments.
                //
                addShorthand(out, arg, null);
            } else if ("-e".equals(arg) || "-e2".equals(arg) ||
                       "-t".equals(arg) || "-t2".equals(arg)) {
                // Shorthands with arguments.
                //
                if (i+1 >= max) {
                    // Pass one already checked arguments for options typed on the command line;
                    // this guard matters for lists copied from plugin arguments without checking.
                    usage(Msg.msg("tooFewOptionArgs", arg),
                          null);
                }

                // The argument replaces '%{0}' in the shorthand expansion; '-e my.xed' becomes the
                // '-step:' entry for an EditStep named 'edit' followed by "-pu",
                // "edit.xed-url-or-file", "my.xed".
                addShorthand(out, arg, options[++i]);
            } else if ("-o".equals(arg)) {
                if (i+1 >= max) {
                    usage(Msg.msg("tooFewOptionArgs", arg),
                          null);
                }

                // The format name itself is the map key, and the format entries contain no '%{0}',
                // so null is passed. An unknown name is reported by addShorthand as "-o name".
                addShorthand(out, options[++i], null);
            } else if ("-p".equals(arg) ||
                       "-pu".equals(arg)) {
                // Parameter.

                if (i+2 >= max) {
                    usage(Msg.msg("tooFewOptionArgs", arg),
                          null);
                }

                // Parameters keep their position relative to the expanded steps, because in the
                // third pass a later duplicate overwrites an earlier one.
                out.add(arg);
                out.add(options[++i]); // Name.
                out.add(options[++i]); // Value.
            } else {
                // Reached, for example, by '-f' or a non-option word inside a plugin's argument
                // list.
                usage(Msg.msg("unknownOption", arg),
                      null);
            }
        }

        // Third pass: only '-step:' entries and parameter triples remain at this point.
        options = out.toArray(StringUtil.EMPTY_LIST);
        out.clear();
        max = options.length;

        // Third pass: handle '-step:package.ClassName:stepName' Java params.
        //
        for (i = 0; i < max; ++i) {
            String arg = options[i];

            // Explicit step definitions have the form '-step:class:name'.
            if (arg.startsWith("-step:")) {
                String stepClass = null;
                String stepName = null;

                // The split must give exactly three parts, prefix, class name and step name, each
                // non-blank after trimming; anything else, such as a missing name, leaves a null
                // and is rejected as invalidOption.
                String[] a = StringUtil.split(arg, ':');
                if (a.length == 3) {
                    stepClass = a[1].trim();
                    if (stepClass.length() == 0) stepClass = null;

                    stepName = a[2].trim();
                    if (stepName.length() == 0) stepName = null;
                }

                if (stepClass == null || stepName == null) {
                    usage(Msg.msg("invalidOption", arg),
                          null);
                }

                // The class is loaded and initialized through the context class loader, must have
                // a public constructor taking the step name as its only String argument, and must
                // be a ProcessStep. Any failure, including a ClassCastException, is reported
                // through usage with the reason.
                ProcessStep step = null;
                try {
                    // The context class loader holds the jars of the plugins.
                    Class<?> clazz = Class.forName(stepClass, true,
                                                  Thread.currentThread().getContextClassLoader());
                    Constructor<?> ctor = clazz.getConstructor(String.class);
                    step = (ProcessStep) ctor.newInstance(stepName);
                } catch (Exception ex) {
                    usage(Msg.msg("invalidOption2", arg,
                                  "cannot instantiate step class '" + stepClass + "': " +
                                  ThrowableUtil.reason(ex)),
                          null);
                }

                // A redefined name replaces the earlier step at the same index, so the order is
                // kept. With '-o xhtml5 -e my.xed' the 'edit' step from the format is swapped for
                // a new EditStep at index 1, ahead of 'transform'.
                int ith = indexOfStep(stepName);
                if (ith < 0) {
                    stepList.add(step);
                } else {
                    stepList.set(ith, step);
                }
            } else if ("-p".equals(arg) || 
                       "-pu".equals(arg)) {
                // Parameter.

                if (i+2 >= max) {
                    usage(Msg.msg("tooFewOptionArgs", arg),
                          null);
                }

                // Later values overwrite earlier ones: '-o xhtml5 -p edit.title.keep-title no'
                // ends with "no", while putting the '-p' before the '-o' leaves the format's
                // "yes".
                String key = options[++i];
                String value = options[++i];

                // Here '-pu' is resolved with no context URL. Values that came from an options
                // file arrive as '-p' with an already resolved URL, because parseOptions rewrites
                // them that way.
                if ("-pu".equals(arg)) {
                    value = urlOrFile(value, null).toExternalForm();
                }

                // Overwrite previous dups, if any.
                parameterMap.put(key, value);
            } else {
                usage(Msg.msg("unknownOption", arg),
                      null);
            }
        }

        // If no step defined explicitly, create default sequence: C E S.
        //
        if (stepList.size() == 0) {
            // The default sequence is built only when no step was defined at all; parameters given
            // alone still apply to it. Only these steps are marked defaultStep here, which process
            // checks to choose a charset.
            ProcessStep step = new ConvertStep("convert");
            step.defaultStep = true;
            stepList.add(step);

            EditStep editStep = new EditStep("edit");
            editStep.defaultStep = true;
            stepList.add(editStep);

            // A user-supplied edit script wins; otherwise the edit step uses a 'w2x:' location,
            // which depends on the scheme registered by initResolver.
            if (!parameterMap.containsKey("edit.xed-url-or-file")) {
                parameterMap.put("edit.xed-url-or-file", "w2x:xed/main-styled.xed");
            }

            step = new SaveStep("save");
            step.defaultStep = true;
            stepList.add(step);
        }

        // List the configured steps and their parameters if '-liststeps'
        // was specified.
        //
        if (listSteps && stepDoc != null) {
            // Writes one '-step:class:name' line per step, followed by whatever joinAllParameters
            // returns for it with prefix '-p ', separator ' ' and line end '\n'; a null result
            // adds nothing.
            for (ProcessStep step : stepList) {
                stepDoc.append("-step:");
                stepDoc.append(step.getClass().getName());
                stepDoc.append(':');
                stepDoc.append(step.stepName);
                stepDoc.append('\n');

                String cmds = step.joinAllParameters(parameterMap, "-p ", " ", "\n");
                if (cmds != null) stepDoc.append(cmds);
            }
        }

        return firstArg;
    }

    /**
     * Always throws, so callers never continue after it. The exception carries the full option
     * help OPTIONS_DOC, the message and the URL of the options file being parsed, which is null
     * for command-line errors.
     */
    protected static void usage(String errMsg, URL url)
        throws UsageException {

        throw new UsageException(OPTIONS_DOC, errMsg, url);
    }

    // -----------------------------------------------------------------

    protected static void loadOptionsFile(URL optionsFileURL, List<String> out)
        throws UsageException {

        // The file is read as UTF-8; a read failure becomes a UsageException naming the file and
        // the reason, and str is not parsed.
        String str = null;
        try {
            str = URLUtil.loadString(optionsFileURL, "UTF-8");
        } catch (IOException ex) {
            usage(Msg.msg("cannotLoad",
                          URLUtil.toLabel(optionsFileURL), ThrowableUtil.reason(ex)),
                  optionsFileURL);
        }

        parseOptions(str, optionsFileURL, out);
    }

    /**
     * Normalizes options-file text. '-pu' is emitted as '-p' with its value resolved against the
     * file URL. '-e', '-e2', '-t' and '-t2' arguments are resolved the same way. '-o' names are
     * kept as they are unless they expand to plugin arguments. '-f' and any non-option word are
     * rejected, so a file cannot supply input or output names.
     */
    protected static void parseOptions(String str, URL optionsFileURL, List<String> out)
        throws UsageException {

        String[] options = splitOptions(str);

        for (int i = 0, max = options.length; i < max; ++i) {
            String arg = options[i];

            if ("-c".equals(arg) ||
                "-l".equals(arg) ||
                "-s".equals(arg) ||
                arg.startsWith("-step:")) {

                out.add(arg);
            } else if ("-o".equals(arg) ||
                       "-e".equals(arg) ||
                       "-e2".equals(arg) ||
                       "-t".equals(arg) ||
                       "-t2".equals(arg)) {

                // After the increment, arg holds the argument and options[i-1] the option itself,
                // which is why the code below tests options[i-1].
                if (i+1 < max) {
                    arg = options[++i];
                } else {
                    usage(Msg.msg("tooFewOptionArgs", arg),
                          optionsFileURL);
                }

                // The same plugin expansion as on the command line; nothing else is emitted for
                // the pair.
                if ("-o".equals(options[i-1]) && addPluginArguments(out, arg)) {
                    continue;
                }

                out.add(options[i-1]);

                // An '-o' argument is a format name, not a location, so only the other options get
                // their argument turned into an absolute URL form.
                if (!"-o".equals(options[i-1])) {
                    arg = urlOrFile(arg, optionsFileURL).toExternalForm();
                }
                out.add(arg);
            } else if ("-p".equals(arg) ||
                       "-pu".equals(arg)) {

                // Both a name and a value must follow; otherwise the error names the file URL.
                if (i+2 < max) {
                    String key = options[++i];
                    arg = options[++i];

                    // The option is always written as '-p', so configure's third pass does not
                    // resolve the value a second time.
                    out.add("-p");
                    out.add(key);

                    // i has advanced twice, so options[i-2] is the original '-p' or '-pu'.
                    if ("-pu".equals(options[i-2])) {
                        arg = urlOrFile(arg, optionsFileURL).toExternalForm();
                    }
                    out.add(arg);
                } else {
                    usage(Msg.msg("tooFewOptionArgs", arg), 
                          optionsFileURL);
                }
            } else {
                usage(Msg.msg("unknownOption", arg), 
                      optionsFileURL);
            }
        }
    }

    // '-o NAME' where NAME is a plugin, not a built-in format, stands for the arguments of the
    // plugin, on the command line and in an options file alike.
    protected static boolean addPluginArguments(List<String> out, String format) {
        // Returns false, adding nothing, when no plugin has that name, when it declares no
        // arguments, or when a built-in format has the same name, so built-in formats take
        // precedence over plugins. A true result tells the caller to skip the name.
        Plugin plugin = getPlugin(format);
        if (plugin == null || plugin.w2xArguments == null ||
            SHORTHAND_OPTION_MAP.containsKey(format)) {
            return false;
        }

        for (String a : plugin.w2xArguments) {
            out.add(a);
        }
        return true;
    }

    /**
     * Only lines whose first non-blank character is '#' are dropped; a '#' later in a line is
     * kept. For "-c\n  # old\n-s" the text becomes "-c\n-s\n" before being split into arguments.
     */
    public static String[] splitOptions(String str) {
        // Drop the lines commented out using #, if any.

        if (str.indexOf('#') >= 0) {
            StringBuilder w = new StringBuilder();

            for (String line : StringUtil.split(str, '\n')) {
                if (!line.trim().startsWith("#")) {
                    w.append(line);
                    w.append('\n');
                }
            }

            str = w.toString();
        }

        return StringUtil.splitArguments(str);
    }

    protected static URL urlOrFile(String urlOrFileName, URL context)
        throws UsageException {

        // Never returns null: a name that cannot be turned into a URL raises a usage error with
        // the context URL.
        URL url = ProcessStep.urlOrFile(urlOrFileName, context);
        if (url == null) {
            usage(Msg.msg("notAnURLOrFile", urlOrFileName), 
                  context);
        }

        return url;
    }

    /**
     * Expands a dash shorthand or an output format name into its list from SHORTHAND_OPTION_MAP.
     * Unknown format names are reported as "-o name" so the message matches what the user typed.
     */
    protected void addShorthand(List<String> out,
                                String option,
                                String parameter)
        throws UsageException {

        String[] v = SHORTHAND_OPTION_MAP.get(option);
        if (v == null) {
            usage(Msg.msg("invalidOption", 
                          (option.startsWith("-") ? 
                           option :
                           "-o " + option)),
                  null);
        }

        // v is non-null here because usage throws. Only '%{0}' is replaced now; entries such as
        // '%{~pnO}.dita' are kept for substitution when process runs.
        for (String s : v) {
            if (s.indexOf("%{0}") >= 0) {
                s = StringUtil.replaceAll(s, "%{0}", parameter);
            }
            out.add(s);
        }
    }

    // ---------------------------------------------------------------

    public static String[] loadOptionsFile(File file)
        throws UsageException {

        // Returns the normalized option list of an options file as an array, using the file's URL
        // as the context for relative references.
        ArrayList<String> out = new ArrayList<String>();
        loadOptionsFile(FileUtil.fileToURL(file), out);
        return out.toArray(StringUtil.EMPTY_LIST);
    }

    public static String[] parseOptions(String str, URL optionsFileURL)
        throws UsageException {

        ArrayList<String> out = new ArrayList<String>();

        // Without a file URL, the current working directory is used as context so that relative
        // references still resolve.
        if (optionsFileURL == null) {
            // Resolve relative URLs against the current working directory.

            optionsFileURL = FileUtil.fileToURL(new File("."));
        }

        parseOptions(str, optionsFileURL, out);
        return out.toArray(StringUtil.EMPTY_LIST);
    }

    // -----------------------------------------------------------------

    public Object process(Object input, File docxFile,
                          ProgressMonitor monitor)
        throws Exception {
        
        // A local copy shadows the field so that substituted values never replace the configured
        // ones, and the same configured instance can process several files, each with its own
        // input and output variables.
        Map<String,String> parameterMap = new HashMap<String,String>();

        // Substitute %{VAR} for command line '-p' and '-pu'.
        //
        File inputFile = null;
        // Only a File input provides values for the 'i' and 'I' variables; for other input types
        // they expand to the empty string.
        if (input instanceof File) {
            inputFile = ((File) input).getAbsoluteFile();
        }

        // Absolute paths satisfy the assertion in fileVarValue and give the 'p' modifier a parent
        // directory to return.
        if (docxFile != null) {
            docxFile = docxFile.getAbsoluteFile();
        }

        for (Map.Entry<String,String> p : this.parameterMap.entrySet()) {
            String name = p.getKey();
            String value = p.getValue();
            // References are looked up in the unsubstituted field map. For "%{~pnO}.dita", '%{' is
            // at 0 and '}' at 6, so the name is "~pnO" with modifier "pn" on the output file, and
            // ".dita" is appended literally.
            if (value.indexOf("%{") >= 0) {
                value = substituteVars(value, inputFile, docxFile, this.parameterMap);
            }

            parameterMap.put(name, value);
        }

        // Default the parameters which depend on the output file:
        // the XHTML file of the first convert step and the output file
        // of the last step writing one.
        //
        if (docxFile != null) {
            // Output-related defaults apply only when an output file is given, and they fill only
            // parameters the user left unset.
            ProcessStep firstStep = stepList.get(0);
            if (firstStep instanceof ConvertStep) {
                // Only the default convert step gets a charset default: an output such as out.html
                // or out.shtml sets convert.charset to "UTF-8".
                if (firstStep.defaultStep) {
                    String fileext = FileUtil.getExtension(docxFile);
                    if (fileext != null &&
                        (fileext.startsWith("htm") ||
                         fileext.startsWith("shtm"))) {

                        String param = firstStep.stepName + ".charset";
                        if (!parameterMap.containsKey(param)) {
                            parameterMap.put(param, "UTF-8");
                        }
                    }
                }

                // The intermediate file takes the output path with extension "html" when the
                // charset is UTF-8, compared case-insensitively, and "xhtml" otherwise.
                String param = firstStep.stepName + ".xhtml-file";
                if (!parameterMap.containsKey(param)) {
                    String fileext = null;

                    if ("UTF-8".equalsIgnoreCase(parameterMap.get(firstStep.stepName +
                                                                  ".charset"))) {
                        fileext = "html";
                    } else {
                        fileext = "xhtml";
                    }

                    parameterMap.put(param, 
                                     FileUtil.setExtension(docxFile, fileext).getPath());
                }
            }

            // Scans backwards for the last step that writes a file. Reaching a convert, load or
            // edit step first means no writer follows it, and no out-file is defaulted. Other step
            // types are skipped. With the default sequence convert, edit, save, the save step is
            // chosen and save.out-file becomes the output path.
            ProcessStep lastStep = null;
            for (int i = stepList.size()-1; i >= 0; --i) {
                ProcessStep step = stepList.get(i);
                if (step instanceof ConvertStep ||
                    step instanceof LoadStep ||
                    step instanceof EditStep) {
                    break;
                }

                if (step instanceof SaveStep ||
                    step instanceof TransformStep ||
                    step instanceof SplitStep) {
                    lastStep = step;
                    break;
                }
            }

            if (lastStep != null) {
                String param = lastStep.stepName + ".out-file";
                if (!parameterMap.containsKey(param)) {
                    parameterMap.put(param, docxFile.getPath());
                }
            }
        }

        // The steps receive the local map with substituted and defaulted values, not the field.
        return executeSteps(input, parameterMap, monitor);
    }

    /**
     * Each '%{name}' is looked up first as a parameter, then as a system property, then as a
     * built-in variable: 'i' and 'o' give the input and output as URLs, 'I' and 'O' as file paths,
     * and '~<modifier><letter>' applies a modifier. A name that stays unresolved becomes the empty
     * string.
     */
    protected static final String substituteVars(String value,
                                                 File input,
                                                 File output, 
                                                 Map<String,String> parameterMap) {

        StringBuilder w = new StringBuilder();

        int beg = 0;
        for ( ; ; ) {
            // A '%{' without a closing '}' ends scanning; everything from beg on is then appended
            // literally below.
            int i = value.indexOf("%{", beg);
            if (i < 0) break;

            int j = value.indexOf('}', i+2);
            if (j < 0) break;

            // Literal text between the previous variable and this one is copied as it is.
            if (i > beg) w.append(value.substring(beg, i));
            // Scanning resumes just after the closing brace.
            beg = j+1;

            String name = value.substring(i+2, j);
            String s = parameterMap.get(name);

            if (s == null) {
                // System properties are consulted only for names that are not parameters.
                s = System.getProperty(name);

                if (s == null) {
                    URL u = null;
                    File f = null;

                    // Whether the letter means input or output, and URL or path, is decided by the
                    // last character of a '~' name; "~pi" selects the input URL with modifier "p".
                    if ("i".equals(name) ||
                        (name.startsWith("~") && name.endsWith("i"))) {

                        u = (input == null ? null : FileUtil.fileToURL(input));
                    } else if ("o".equals(name) ||
                               (name.startsWith("~") && name.endsWith("o"))) {
                        u = (output == null ? null : FileUtil.fileToURL(output));
                    } else if ("I".equals(name) ||
                               (name.startsWith("~") && name.endsWith("I"))) {

                        f = input;
                    } else if ("O".equals(name) ||
                               (name.startsWith("~") && name.endsWith("O"))) {

                        f = output;
                    }

                    if (u != null  || f != null) {
                        String option = null;

                        if (name.startsWith("~")) {
                            // The modifier is the text between '~' and the final letter; "~i"
                            // leaves an empty modifier, which becomes null and selects the plain
                            // form.
                            option = name.substring(1, name.length() - 1);
                            if (option.length() == 0) option = null;
                        }

                        if (u != null) {
                            s = urlVarValue(u, option);
                        } else {
                            s = fileVarValue(f, option);
                        }
                    }
                }
            }

            // Unresolved names, or modifiers that yield null, collapse to nothing: "%{nosuch}x"
            // gives "x".
            if (s == null) s = "";
            w.append(s);
        }

        // Appends the text after the last variable, or the whole tail after an unterminated '%{'.
        if (beg < value.length()) {
            w.append(value.substring(beg));
        }

        return w.toString();
    }

    /**
     * Modifier letters select parts of the URL: 'p' the parent, 'n' the base name without
     * extension, 'x' the extension with a dot, and combinations of these; null and "pnx" both give
     * the full URL. Any other modifier returns null, which substituteVars turns into the empty
     * string.
     */
    protected static final String urlVarValue(URL url, String modifier) {
        String value = null;

        if (modifier == null) {
            value = url.toExternalForm();
        } else {
            if ("n".equals(modifier)) {
                URL url2 = URLUtil.setRawExtension(url, null);
                // setRawExtension may return null, in which case the value stays null.
                if (url2 != null) value = URLUtil.getRawBaseName(url2);
            } else if ("x".equals(modifier)) {
                value = URLUtil.getRawExtension(url);
                // A dot is added only to a non-empty extension, so a URL ending in "report.docx"
                // gives ".docx".
                if (value != null && value.length() > 0) {
                    value = "." + value;
                }
            } else if ("p".equals(modifier)) {
                URL url2 = URLUtil.getParent(url);
                if (url2 != null) value = url2.toExternalForm();
            } else if ("nx".equals(modifier)) {
                value = URLUtil.getRawBaseName(url);
            } else if ("pn".equals(modifier)) {
                URL url2 = URLUtil.setRawExtension(url, null);
                if (url2 != null) value = url2.toExternalForm();
            } else if ("pnx".equals(modifier)) {
                value = url.toExternalForm();
            }
        }

        return value;
    }

    /**
     * Mirrors urlVarValue for files. The assertion requires an absolute file, which process
     * ensures. For /a/b/report.docx, 'p' gives "/a/b" and 'nx' gives "report.docx" through
     * File.getParent and File.getName.
     */
    protected static final String fileVarValue(File file, String modifier) {
        assert(file.isAbsolute());
        String value = null;

        if (modifier == null) {
            value = file.getPath();
        } else {
            if ("n".equals(modifier)) {
                file = FileUtil.setExtension(file, null);
                value = file.getName();
            } else if ("x".equals(modifier)) {
                value = FileUtil.getExtension(file);
                if (value != null && value.length() > 0) {
                    value = "." + value;
                }
            } else if ("p".equals(modifier)) {
                value = file.getParent();
            } else if ("nx".equals(modifier)) {
                value = file.getName();
            } else if ("pn".equals(modifier)) {
                file = FileUtil.setExtension(file, null);
                value = file.getPath();
            } else if ("pnx".equals(modifier)) {
                value = file.getPath();
            }
        }

        return value;
    }

    /**
     * Turns a URL string into a local path when URLUtil maps it to a file; a null file or any
     * exception leaves the string unchanged.
     */
    public static final String fileURLToPath(String s) {
        try {
            URL u = URLUtil.createURL(s);
            File f = URLUtil.urlToFile(u);
            if (f != null) s = f.getPath();
        } catch (Exception ex) {
        }

        return s;
    }

    // -----------------------------------------------------------------

    /**
       Executes all the steps in turn. Returns null if the processing
       was canceled.
    */
    public Object executeSteps(Object input,
                               Map<String,String> parameterMap,
                               ProgressMonitor monitor)
        throws Exception {

        // A no-op monitor lets steps report progress without null checks.
        if (monitor == null) monitor = new NoProgressMonitor();

	Object result = null;
	// Every step receives the same one-element array holding the current document, and the same
	// counter array for progress; out[0] after the last step is the result.
	Object[] out = new Object[] { input };
	int[] step = new int[1];

        // start is paired with stop in the finally block, so the monitor is stopped even when a
        // step throws.
        monitor.start();

	try {
            // When stepCount returns false, no step runs and null is returned.
            if (monitor.stepCount(stepList.size())) {
                for (ProcessStep s : stepList) {
                    s.process(out, parameterMap, step, monitor);
                }

                result = out[0];
            }
	} catch (CanceledException ex) {
            // A cancellation is reported as information and not rethrown, so result stays null,
            // matching the documented return on cancel.
            monitor.message(ex.getMessage(), Console.MessageType.INFO);
        } catch (Exception ex) {
            // For NullPointerException and IndexOutOfBoundsException the message uses
            // detailedReason instead of reason; the exception is still rethrown after being
            // reported.
            boolean detailed = 
                (ex instanceof NullPointerException) ||
                (ex instanceof IndexOutOfBoundsException);

	    monitor.message(Msg.msg("conversionFailed",
                    detailed ? ThrowableUtil.detailedReason(ex) : ThrowableUtil.reason(ex)),
                            Console.MessageType.ERROR);
	    throw ex;
	} finally {
            monitor.stop();
        }

	return result;
    }

    // -----------------------------------------------------------------
    // static
    // -----------------------------------------------------------------

    private static final boolean[] resolverInitalized = new boolean[1];

    /**
       Initializes Resolver so that URLs having 'w2x:' scheme
       get resolved to:
       <ul>
       <li>"java:w2x_resources/"
       <li>or to root_url;
       </ul>

       <P>This method does nothing if <tt>w2x:</tt> scheme was already
       registered with Resolver.

       <P>This method is thread-safe.

       @param root_url w2x root URL. May be null. If null, then by default
       root_url = "java:w2x_resources/".
    */
    public static final void initResolver(URL root_url) {
        // The array is both the mutable flag and the lock. The flag is set only once registration
        // is effective, so a call that finds no resource root leaves it false and a later call
        // with an explicit root_url can still register.
        synchronized (resolverInitalized) {
            if (!resolverInitalized[0]) {
                // When 'w2x:xed/' already resolves, for example through a catalog configured
                // elsewhere, nothing is added.
                if (XMLCatalogs.resolveURI("w2x:xed/") != null) {
                    // XMLCatalogs already resolves "w2x:xed/".

                    resolverInitalized[0] = true;
                } else {
                    if (root_url == null) {
                        // The absolute classpath path looks up the bundled resource directory; it
                        // is null if no such resource is found.
                        root_url = Processor.class.getResource("/w2x_resources/");
                    }

                    if (root_url != null) {
                        String root_url_2 = root_url.toExternalForm();
                        // The trailing slash makes the rewrite join paths correctly: with root
                        // ".../w2x_resources/", "w2x:xed/main.xed" becomes
                        // ".../w2x_resources/xed/main.xed".
                        if (!root_url_2.endsWith("/")) {
                            root_url_2 += "/";
                        }

                        XMLCatalogs.addRewriteURIEntry("w2x:", root_url_2);

                        resolverInitalized[0] = true;
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------
    // plugins
    // -----------------------------------------------------------------

    private static final List<Plugin> plugins = new ArrayList<Plugin>();

    /**
       Makes <tt>plugin</tt> available as output format
       <tt>-o plugin.name</tt>, replacing any plugin of the same name.
    */
    public static synchronized void addPlugin(Plugin plugin) {
        // Both methods hold the class lock, and the nested getPlugin call re-enters it. A replaced
        // plugin is removed, and the new one goes to the end of the list.
        plugins.remove(getPlugin(plugin.name));
        plugins.add(plugin);
    }

    /**
     * Returns a snapshot array, so callers cannot change the registry through it.
     */
    public static synchronized Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /**
       Returns the plugin named <tt>name</tt>; null if none.
    */
    public static synchronized Plugin getPlugin(String name) {
        // Returns the first plugin whose name matches exactly.
        for (Plugin plugin : plugins) {
            if (plugin.name.equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------
    // variables
    // -----------------------------------------------------------------

    public final List<ProcessStep> stepList = new ArrayList<ProcessStep>();
    /**
     * Configured parameters keyed "stepName.paramName", with '%{...}' variables left
     * unsubstituted; process copies them per run.
     */
    public final Map<String,String> parameterMap = new HashMap<String,String>();

    // Shorthand options and possible output formats.
    private static final String[][] SHORTHAND_OPTION_SPECS = new String[][] {
        // Basic:
        //
        { "-c", "-step:" + ConvertStep.class.getName() + ":" + "convert" },
        { "-l", "-step:" + LoadStep.class.getName() + ":" + "load" },
        { "-s", "-step:" + SaveStep.class.getName() + ":" + "save" },

        { "-e", "-step:" + EditStep.class.getName() + ":" + "edit",
                "-pu", "edit.xed-url-or-file", "%{0}" },
        { "-e2", "-step:" + EditStep.class.getName() + ":" + "edit2",
                 "-pu", "edit2.xed-url-or-file", "%{0}" },
        { "-t", "-step:" + TransformStep.class.getName() + ":" + "transform",
                "-pu", "transform.xslt-url-or-file", "%{0}" },
        { "-t2", "-step:" + TransformStep.class.getName() + ":" + "transform2",
                 "-pu", "transform2.xslt-url-or-file", "%{0}" },

        // Various output formats.
        //
        { "docbook", 
          "-step:" + ConvertStep.class.getName()  + ":" + "convert",
          "-step:" + EditStep.class.getName()     + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/docbook.xslt" },
          
        { "docbook5", 
          "-step:" + ConvertStep.class.getName()  + ":" + "convert",
          "-p", "convert.create-mathml-object", "no",
          "-step:" + EditStep.class.getName()     + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/docbook5.xslt" },
          
        { "topic", 
          "-step:" + ConvertStep.class.getName()  + ":" + "convert",
          "-p", "convert.create-mathml-object", "no",
          "-p", "convert.set-column-number", "yes",
          "-step:" + EditStep.class.getName()     + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/topic.xslt" },
          
        { "map", 
          "-step:" + ConvertStep.class.getName()  + ":" + "convert",
          "-p", "convert.create-mathml-object", "no",
          "-p", "convert.set-column-number", "yes",
          "-step:" + EditStep.class.getName()     + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/topic.xslt",
          "-p", "transform.single-topic", "no",
          "-p", "transform.out-file", "%{~pnO}.dita",
          "-step:" + TransformStep.class.getName() + ":" + "transform2",
          "-pu", "transform2.xslt-url-or-file", "w2x:xslt/map.xslt",
          "-p", "transform2.output-path", "%{~po}",
          "-p", "transform2.topic-type", "%{transform.topic-type}",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}.dita", },

        { "bookmap", 
          "-step:" + ConvertStep.class.getName()  + ":" + "convert",
          "-p", "convert.create-mathml-object", "no",
          "-p", "convert.set-column-number", "yes",
          "-step:" + EditStep.class.getName()     + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/topic.xslt",
          "-p", "transform.single-topic", "no",
          "-p", "transform.out-file", "%{~pnO}.dita",
          "-step:" + TransformStep.class.getName() + ":" + "transform2",
          "-pu", "transform2.xslt-url-or-file", "w2x:xslt/bookmap.xslt",
          "-p", "transform2.output-path", "%{~po}",
          "-p", "transform2.topic-type", "%{transform.topic-type}",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}.dita", },

        { "xhtml_css",
          "-step:" + ConvertStep.class.getName()   + ":" + "convert",
          "-step:" + EditStep.class.getName()      + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main-styled.xed",
          "-step:" + SaveStep.class.getName()    + ":" + "save" },

        { "xhtml_strict",
          "-step:" + ConvertStep.class.getName()     + ":" + "convert",
          "-step:" + EditStep.class.getName()      + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml_strict.xslt" },

        { "xhtml_loose",
          "-step:" + ConvertStep.class.getName()     + ":" + "convert",
          "-step:" + EditStep.class.getName()      + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.before-save.allow-flow", "yes",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml_loose.xslt" },
          
        { "xhtml1_1", 
          "-step:" + ConvertStep.class.getName()     + ":" + "convert",
          "-step:" + EditStep.class.getName()      + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml1_1.xslt" },
          
        { "xhtml5",
          "-step:" + ConvertStep.class.getName()   + ":" + "convert",
          "-p", "convert.create-mathml-object", "no",
          "-step:" + EditStep.class.getName()      + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.before-save.allow-flow", "yes",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml5.xslt" },

        { "frameset",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main-styled.xed",
          "-p", "edit.remove-pis.except", "counter",
          "-step:" + SplitStep.class.getName()     + ":" + "split" },

        { "webhelp",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main-styled.xed",
          "-pu", "edit.before.remove-pis", "w2x:xed/index.xed",
          "-p", "edit.remove-pis.except", "counter",
          "-step:" + WebHelpStep.class.getName()  + ":" + "webhelp" },

        { "epub",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-p", "convert.version", "1.1",
          "-p", "convert.create-mathml-object", "no",
          "-p", "convert.lower-case-resource-names", "true",
          "-p", "convert.xhtml-file", "%{~pnO}__epub/%{~nO}.xhtml",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main-styled.xed",
          "-p", "edit.remove-pis.except", "counter",
          "-p", "edit.do.expand-tabs", "",
          "-step:" + EpubStep.class.getName()    + ":" + "epub" },

        { "frameset_strict",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml_strict.xslt",
          "-p", "transform.out-file", "%{~pnO}_tmp.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + SplitStep.class.getName()     + ":" + "split",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}_tmp.xhtml"},

        { "frameset_loose",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.before-save.allow-flow", "yes",
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml_loose.xslt",
          "-p", "transform.out-file", "%{~pnO}_tmp.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + SplitStep.class.getName()     + ":" + "split",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}_tmp.xhtml"},

        { "frameset1_1",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml1_1.xslt",
          "-p", "transform.out-file", "%{~pnO}_tmp.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + SplitStep.class.getName()     + ":" + "split",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}_tmp.xhtml"},

        { "frameset5",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-p", "convert.create-mathml-object", "no",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.before-save.allow-flow", "yes",
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml5.xslt",
          "-p", "transform.out-file", "%{~pnO}_tmp.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + SplitStep.class.getName()     + ":" + "split",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}_tmp.xhtml"},

        { "epub1_1",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-p", "convert.create-mathml-object", "no",
          "-p", "convert.lower-case-resource-names", "true",
          "-p", "convert.xhtml-file", "%{~pnO}__epub/%{~nO}.xhtml",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml1_1.xslt",
          "-p", "transform.out-file", "%{~pnO}__epub/%{~nO}.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}__epub/%{~nO}.xhtml",
          "-step:" + EpubStep.class.getName()    + ":" + "epub" },

        { "webhelp_strict",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml_strict.xslt",
          "-p", "transform.discard-index-terms", "no",
          "-p", "transform.out-file", "%{~pnO}_tmp.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + WebHelpStep.class.getName()  + ":" + "webhelp",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}_tmp.xhtml"},

        { "webhelp_loose",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.before-save.allow-flow", "yes", 
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml_loose.xslt",
          "-p", "transform.discard-index-terms", "no",
          "-p", "transform.out-file", "%{~pnO}_tmp.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + WebHelpStep.class.getName()  + ":" + "webhelp",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}_tmp.xhtml"},

        { "webhelp1_1",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml1_1.xslt",
          "-p", "transform.discard-index-terms", "no",
          "-p", "transform.out-file", "%{~pnO}_tmp.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + WebHelpStep.class.getName()  + ":" + "webhelp",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}_tmp.xhtml"},

        { "webhelp5",
          "-step:" + ConvertStep.class.getName() + ":" + "convert",
          "-p", "convert.create-mathml-object", "no",
          "-step:" + EditStep.class.getName()    + ":" + "edit",
          "-pu", "edit.xed-url-or-file", "w2x:xed/main.xed",
          "-p", "edit.before-save.allow-flow", "yes",
          "-p", "edit.do.sections", "",
          "-p", "edit.title.keep-title", "yes",
          "-step:" + TransformStep.class.getName() + ":" + "transform",
          "-pu", "transform.xslt-url-or-file", "w2x:xslt/xhtml5.xslt",
          "-p", "transform.discard-index-terms", "no",
          "-p", "transform.out-file", "%{~pnO}_tmp.xhtml",
          "-step:" + LoadStep.class.getName()      + ":" + "load",
          "-step:" + WebHelpStep.class.getName()  + ":" + "webhelp",
          "-step:" + DeleteFilesStep.class.getName() + ":" + "cleanUp",
          "-p", "cleanUp.files", "%{~pnO}_tmp.xhtml"},
    };

    /**
     * Maps each first element of SHORTHAND_OPTION_SPECS, a dash shorthand or an output format
     * name, to the remaining elements, which are option words in the same form configure's third
     * pass accepts. It is filled in the static block below, which runs after the table has been
     * initialized because it comes later in the text.
     */
    private static final HashMap<String,String[]> SHORTHAND_OPTION_MAP = new HashMap();

    static {
        // Register own XPath functions.

        ExprParser.setSimpleFunctionTable(Namespace.NONE, new XPathFunctions());

        // Register additional commands.

        RegisterCmds.registerAll();

	// --------------------------------------------------------------

        for (String[] v : SHORTHAND_OPTION_SPECS) {
            // The key is dropped; a repeated key would let the later entry win.
            String[] options = new String[v.length-1];
            System.arraycopy(v, 1, options, 0, options.length);

            SHORTHAND_OPTION_MAP.put(v[0], options);
        }
    }

    /**
     * The '%FORMATS%' placeholder is filled in once, at class initialization.
     */
    private static final String OPTIONS_DOC0 = 
"-o format\n" +
"    This option automatically adds all the steps needed to convert\n" +
"    input DOCX file to an output file having specified format.\n" +
"    Possible formats are: %FORMATS%.\n" +
"\n" +
"-p name value\n" +
"    Set parameter name to value.\n" +
"    Use parameter step_name.param_name to parametrize the step\n" +
"    called step_name.\n" +
"-pu name URL_or_file\n" +
"    Same as '-p', except that parameter value URL_or_file is first\n" +
"    converted to an URL.\n" +
"    URL_or_file is an absolute or relative URL (relative to current\n" +
"    '-f' options file if any, to current working directory\n" +
"    otherwise) or the filename of an existing file or directory.\n" +
"\n" +
"-c\n" +
"    Add or replace 'convert' step. This step converts input\n" +
"    DOCX file to an in-memory XHTML+CSS document.\n" +
"-l\n" +
"    Add or replace 'load' step. This step, mainly used to test\n" +
"    XED scripts, loads input XML file.\n" +
"-e xed_URL_or_file\n" +
"    Add or replace 'edit' step. This step edits in place input\n" +
"    XHTML document using XED script xed_URL_or_file.\n" +
"-e2 xed_URL_or_file\n" +
"    Add or replace 'edit2' step. This step edits in place input\n" +
"    XHTML document using XED script xed_URL_or_file.\n" +
"-t xslt_URL_or_file\n" +
"    Add or replace 'transform' step. This step transforms input\n" +
"    XML document or file using XSLT stylesheet xslt_URL_or_file.\n" +
"    The output file is specified by parameter 'transform.out-file'.\n" +
"-t2 xslt_URL_or_file\n" +
"    Add or replace 'transform2' step. This step transforms input\n" +
"    XML document or file using XSLT stylesheet xslt_URL_or_file.\n" +
"    The output file is specified by parameter 'transform2.out-file'.\n" +
"-s\n" +
"    Add or replace 'save' step. This step saves to disk input\n" +
"    XHTML document.\n" +
"    The output file is specified by parameter 'save.out-file'.\n" +
"-step:java_class_name:step_name\n" +
"    Add or replace step called step_name by an instance of\n" +
"    Java class java_class_name.\n" +
"\n" +
"-f options_URL_or_file\n" +
"    Load one or more of the above options from options_URL_or_file,\n" +
"    a plain UTF-8 text file.";

    /**
     * Full option help carried by every UsageException.
     */
    protected static final String OPTIONS_DOC;

    static {
        // Entries whose key does not start with '-' are output formats; they are listed in table
        // order and separated by ", ". Plugins added later never appear, since this runs only
        // once.
        StringBuilder formats = new StringBuilder();
        boolean first = true;
        for (String[] v : SHORTHAND_OPTION_SPECS) {
            if (!v[0].startsWith("-")) {
                if (first) {
                    first = false;
                } else {
                    formats.append(", ");
                }

                formats.append(v[0]);
            }
        }

        OPTIONS_DOC = StringUtil.replaceAll(OPTIONS_DOC0, "%FORMATS%", formats.toString());
    }
}

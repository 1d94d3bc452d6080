package com.obdelio.xml.xed;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.xpath.ExprContext;

/**
 * An XED script: a sequence of commands which edit a document, grouped in
 * named phases.
 *
 * <h3>Syntax</h3>
 * A script is UTF-8 text, one command a line:
 * <pre>
 * # A comment.
 * phase NAME
 * COMMAND ARGUMENT ...
 * </pre>
 * <ul>
 * <li>Empty lines and lines starting with <tt>#</tt> are ignored.
 * <li><tt>phase NAME</tt> starts phase NAME: the commands following it, up to
 * the next <tt>phase</tt>, belong to it. Commands before the first phase
 * belong to no phase and are always executed.
 * <li>A command line is the name of a registered {@link Command} followed by
 * its arguments, separated by whitespace. An argument containing whitespace
 * or quotes is quoted as by {@link StringUtil#quoteArgument}: between
 * <tt>'</tt>, or between <tt>"</tt> where <tt>\"</tt> and <tt>\\</tt> stand
 * for <tt>"</tt> and <tt>\</tt>. In the arguments, <tt>${NAME}</tt> is
 * replaced, when the command is executed, by the value of parameter NAME
 * ("" when the parameter is not set).
 * <li>An unknown command is an error reported when the script is parsed.
 * </ul>
 * XPath expressions in arguments may use prefix <tt>h</tt> for the XHTML
 * namespace.
 *
 * <h3>Parameters</h3>
 * The parameters of a script (see {@link #execute}) control its phases:
 * <ul>
 * <li><tt>do.NAME</tt> set to "" skips phase NAME;
 * <li><tt>before.NAME</tt> is the URL (the <tt>w2x:</tt> scheme allowed) of
 * a script executed, with the same parameters, before phase NAME;
 * <li><tt>NAME.PARAM</tt> is, by convention, parameter PARAM of phase NAME,
 * passed to its commands as <tt>${NAME.PARAM}</tt>.
 * </ul>
 */
public final class Script
{
    /**
     * The prefixes of the XPath expressions of the scripts.
     */
    public static final PrefixPreferences PREFIXES = new PrefixPreferences(
        new PrefixEntry[] { new PrefixEntry("h", Namespace.XHTML) }, false);

    /**
     * One command line, kept as parsed. phase is null for commands before the first phase line.
     */
    private static final class Line
    {
        String phase;
        Command command;
        String name;
        String[] args;
    }

    private final URL url;
    private final ArrayList<Line> lines = new ArrayList<Line>();
    /**
     * Replaced by each call to execute; getParameter returns values from the latest call.
     */
    private Map<String,String> parameters = new HashMap<String,String>();

    /**
     * Parses the script found at <code>url</code>.
     *
     * @throws IllegalArgumentException if a command is unknown
     */
    public Script(URL url)
        throws java.io.IOException
    {
        this.url = url;
        String phase = null;
        // A carriage return left before each newline is removed by trim. Line i is reported as
        // line i + 1.
        String[] text = StringUtil.split(LoadSource.loadSource(url), '\n');
        for (int i = 0; i < text.length; ++i) {
            String line = text[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] words = StringUtil.splitArguments(line);
            // A "phase" line with more or fewer than one name is not a phase line; it is taken as
            // a command named "phase".
            if ("phase".equals(words[0]) && words.length == 2) {
                phase = words[1];
                continue;
            }
            Line command = new Line();
            command.phase = phase;
            command.name = words[0];
            command.command = Command.get(words[0]);
            // An unknown command fails the whole parse, and the message gives the script label and
            // the line number.
            if (command.command == null) {
                throw new IllegalArgumentException(
                    URLUtil.toLabel(url) + ":" + (i + 1) + ": unknown command '" +
                    words[0] + "'");
            }
            // The arguments are kept with their ${NAME} references; these are replaced only when
            // the command is executed.
            command.args = new String[words.length - 1];
            System.arraycopy(words, 1, command.args, 0, command.args.length);
            lines.add(command);
        }
    }

    public URL getURL()
    {
        return url;
    }

    /**
     * Returns the value of parameter <code>name</code>; null if not set.
     */
    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    /**
     * Executes this script on <code>doc</code>.
     *
     * @param parameters the parameters of the script
     */
    public void execute(Document doc, Map<String,String> parameters,
                        Console console)
        throws Exception
    {
        this.parameters = parameters;
        ExprContext context = new ExprContext();
        String phase = null;
        boolean skip = false;
        for (Line line : lines) {
            // A phase is entered whenever the phase name changes. A phase that comes back after
            // another phase has its do. and before. parameters checked again.
            if (line.phase != null && !line.phase.equals(phase)) {
                phase = line.phase;
                // Only an empty string skips the phase; an absent parameter, or any other value,
                // runs it.
                skip = "".equals(parameters.get("do." + phase));
                String before = parameters.get("before." + phase);
                if (!skip && before != null && before.trim().length() > 0) {
                    // The before. URL is resolved against this script's URL. The script is parsed
                    // again each time and edits the same document with the same parameters.
                    new Script(XMLCatalogs.resolveURI(before.trim(), url))
                        .execute(doc, parameters, console);
                    this.parameters = parameters;
                }
            }
            if (skip) {
                continue;
            }
            Object[] args = new Object[line.args.length];
            for (int i = 0; i < args.length; ++i) {
                // Substitution is done at each execution, so the parameters of the current call
                // are used.
                args[i] = substitute(line.args[i]);
            }
            try {
                line.command.executeCommand(args, doc, context, this, console);
            } catch (Exception e) {
                // A message that already names the command in quotes is rethrown as is, so the
                // prefix is not doubled. Any other exception is wrapped with "command 'NAME': "
                // and kept as the cause.
                if (e.getMessage() != null && e.getMessage().contains("'" + line.name + "'")) {
                    throw e;
                }
                throw new Exception("command '" + line.name + "': " +
                                    com.obdelio.util.ThrowableUtil.reason(e), e);
            }
        }
    }

    private String substitute(String arg)
    {
        StringBuilder out = new StringBuilder();
        int beg = 0;
        int i;
        // For example, "a${x}b" with x set to "1" gives "a1b". An unset parameter gives "". A "${"
        // with no closing "}" is copied literally, and the rest of the argument is copied from
        // there. A substituted value is not expanded again.
        while ((i = arg.indexOf("${", beg)) >= 0) {
            int j = arg.indexOf('}', i + 2);
            if (j < 0) {
                break;
            }
            out.append(arg, beg, i);
            String value = parameters.get(arg.substring(i + 2, j));
            out.append((value == null) ? "" : value);
            beg = j + 1;
        }
        return out.append(arg.substring(beg)).toString();
    }
}

package com.obdelio.xml.xed;

import java.util.concurrent.ConcurrentHashMap;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.ExprContext;

/**
 * A command of the XED language. Commands are registered by name with
 * {@link #register}; see {@link Script} for the syntax of the scripts.
 */
public abstract class Command
{
    /**
     * A concurrent map, so commands can be registered and looked up from several threads.
     */
    private static final ConcurrentHashMap<String,Command> commands =
        new ConcurrentHashMap<String,Command>();

    static {
        // Registered in the static initializer, so this command exists before any call to get.
        register("set-attribute", new SetAttributeCmd());
    }

    /**
     * Makes <code>command</code> available under <code>name</code> to the
     * scripts parsed from now on.
     */
    public static void register(String name, Command command)
    {
        // A later registration under the same name replaces the earlier one. Scripts that are
        // already parsed keep the Command they looked up.
        commands.put(name, command);
    }

    /**
     * Returns the command registered under <code>name</code>; null if none.
     */
    public static Command get(String name)
    {
        return commands.get(name);
    }

    /**
     * Executes this command.
     *
     * @param args the arguments of the command, parameters substituted
     * @param at the node the command applies to: the document being edited
     * @param context the context of the XPath expressions of the command
     * @param script the script running the command
     * @param console receives the messages
     */
    public abstract void executeCommand(Object[] args, XNode at,
                                        ExprContext context, Script script,
                                        Console console)
        throws Exception;

    /**
     * Checks that each argument is one of <code>optionNames</code>.
     *
     * @return the arguments, as strings
     * @throws IllegalArgumentException naming <code>cmdName</code> and the
     * first argument which is not an option of the command
     */
    protected String[] parseArguments(Object[] args, String[] optionNames,
                                      String cmdName, XNode at,
                                      ExprContext context, Script script)
    {
        // Each argument goes through String.valueOf, so a null argument becomes "null". Duplicate
        // arguments are allowed, and an empty args array gives an empty result.
        String[] options = new String[args.length];
        for (int i = 0; i < args.length; ++i) {
            options[i] = String.valueOf(args[i]);
            if (!java.util.Arrays.asList(optionNames).contains(options[i])) {
                // The message names the command in quotes, so Script.execute rethrows this
                // exception without wrapping it.
                throw new IllegalArgumentException(
                    "command '" + cmdName + "': unexpected argument '" + options[i] + "'");
            }
        }
        return options;
    }
}

package com.obdelio.util;

/**
 * The ProgressMonitor of command-line tools: prints the messages up to a
 * given level, errors and warnings on stderr, the others on stdout.
 */
public class SimpleProgressMonitor extends NoProgressMonitor
{
    private final Console.MessageType level;

    public SimpleProgressMonitor(Console.MessageType level)
    {
        this.level = level;
    }

    public boolean message(String message, Console.MessageType type)
    {
        // With level VERBOSE, messages from ERROR to VERBOSE are printed and DEBUG is dropped.
        // With level ERROR, only errors are printed.
        if (type.ordinal() <= level.ordinal()) {
            switch (type) {
            case ERROR:
                System.err.println("Error: " + message);
                break;
            case WARNING:
                System.err.println("Warning: " + message);
                break;
            default:
                System.out.println(message);
            }
        }
        // Never asks the task to stop.
        return true;
    }
}

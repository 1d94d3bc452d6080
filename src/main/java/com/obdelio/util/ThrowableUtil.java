package com.obdelio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Describes a Throwable to the user.
 */
public final class ThrowableUtil
{
    private ThrowableUtil()
    {}

    /**
     * Returns the message of <code>e</code>, or its class name when it has
     * none.
     */
    public static String reason(Throwable e)
    {
        String message = e.getMessage();
        // A blank message counts as none; for example, new IOException() gives
        // "java.io.IOException".
        if (message == null || message.trim().length() == 0) {
            message = e.getClass().getName();
        }
        return message;
    }

    /**
     * Returns the stack trace of <code>e</code>, causes included.
     */
    public static String detailedReason(Throwable e)
    {
        StringWriter out = new StringWriter();
        // printStackTrace also prints the causes and suppressed exceptions.
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}

package com.obdelio.util;

import java.util.ArrayList;

/**
 * String helpers.
 */
public final class StringUtil
{
    public static final String[] EMPTY_LIST = new String[0];

    private StringUtil()
    {}

    /**
     * Splits <code>s</code> at each occurrence of <code>separator</code>.
     * Empty parts are kept: "a;;b" gives { "a", "", "b" }.
     */
    public static String[] split(String s, char separator)
    {
        ArrayList<String> parts = new ArrayList<String>();
        int beg = 0;
        int end;
        while ((end = s.indexOf(separator, beg)) >= 0) {
            parts.add(s.substring(beg, end));
            beg = end + 1;
        }
        parts.add(s.substring(beg));
        return parts.toArray(EMPTY_LIST);
    }

    /**
     * Splits <code>s</code> at whitespace. A part may be quoted with
     * <code>"</code> (where <code>\"</code> and <code>\\</code> stand for
     * <code>"</code> and <code>\</code>) or with <code>'</code> (taken
     * literally). Outside quotes, <code>\</code> is an ordinary character.
     * This is the inverse of {@link #quoteArgument}.
     */
    public static String[] splitArguments(String s)
    {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder arg = null;
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                if (arg != null) {
                    args.add(arg.toString());
                    arg = null;
                }
                continue;
            }

            // The builder is created before any quote is seen, so an empty pair of quotes still
            // yields an empty argument.
            if (arg == null) {
                arg = new StringBuilder();
            }

            // Quoted and unquoted parts touching each other join into one argument: x"y z" gives
            // "xy z". An unclosed quote runs to the end of s.
            if (c == '"') {
                // The loop stops on the closing quote, and the outer ++i then skips it.
                for (++i; i < length && (c = s.charAt(i)) != '"'; ++i) {
                    // A backslash before any other character is kept as it is.
                    if (c == '\\' && i + 1 < length &&
                        (s.charAt(i + 1) == '"' || s.charAt(i + 1) == '\\')) {
                        c = s.charAt(++i);
                    }
                    arg.append(c);
                }
            } else if (c == '\'') {
                for (++i; i < length && (c = s.charAt(i)) != '\''; ++i) {
                    arg.append(c);
                }
            } else {
                arg.append(c);
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        return args.toArray(EMPTY_LIST);
    }

    /**
     * Quotes <code>arg</code>, if needed, so that {@link #splitArguments}
     * gives it back as a single argument.
     */
    public static String quoteArgument(String arg)
    {
        // An empty argument must be quoted as "", or splitting would drop it.
        boolean quote = (arg.length() == 0);
        for (int i = 0; i < arg.length() && !quote; ++i) {
            char c = arg.charAt(i);
            // A backslash alone does not force quoting, because outside quotes it is ordinary.
            quote = (Character.isWhitespace(c) || c == '"' || c == '\'');
        }
        if (!quote) {
            return arg;
        }

        StringBuilder buffer = new StringBuilder("\"");
        for (int i = 0; i < arg.length(); ++i) {
            char c = arg.charAt(i);
            // Inside double quotes, " and \ must be escaped for splitArguments to restore them;
            // for example it's becomes "it's" with the quotes added.
            if (c == '"' || c == '\\') {
                buffer.append('\\');
            }
            buffer.append(c);
        }
        return buffer.append('"').toString();
    }

    /**
     * Replaces each occurrence of the literal string <code>from</code> by
     * <code>to</code>.
     */
    public static String replaceAll(String s, String from, String to)
    {
        return s.replace(from, to);
    }

    public static String join(char separator, String[] strings)
    {
        return String.join(String.valueOf(separator), strings);
    }

    /**
     * Returns <code>text</code> cut to <code>maxLength</code> characters, an
     * ellipsis replacing the middle.
     */
    public static String shortenText(String text, int maxLength)
    {
        if (text.length() <= maxLength) {
            return text;
        }
        // For maxLength 7 and "abcdefghij", head is 3 and tail is 3, giving "abc…hij" of exactly 7
        // characters. For maxLength 1 the result is the ellipsis alone.
        int head = (maxLength - 1) / 2;
        int tail = maxLength - 1 - head;
        return text.substring(0, head) + "\u2026" +
            text.substring(text.length() - tail);
    }
}

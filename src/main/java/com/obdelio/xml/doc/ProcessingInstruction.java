/*
 * Holds a processing instruction's target and data as public fields, and splits a data string of
 * pseudo-attributes into alternating names and values.
 */
package com.obdelio.xml.doc;

import java.util.ArrayList;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

/**
 * A processing instruction node.
 */
public final class ProcessingInstruction extends Node
{
    public String target;

    public String data;

    public ProcessingInstruction(String target, String data)
    {
        this.target = target;
        this.data = data;
    }

    public Type getType()
    {
        return Type.PROCESSING_INSTRUCTION;
    }

    /**
     * Parses pseudo-attributes such as <tt>a="1" b='2'</tt>.
     *
     * @return name/value pairs, the values still escaped; null if
     * <code>s</code> is not a list of pseudo-attributes
     */
    public static String[] parsePseudoAttributes(String s)
    {
        // Names and values alternate in one list: for the input a="1" b='x' the list ends as a, 1,
        // b, x.
        ArrayList<String> pairs = new ArrayList<String>();
        int i = 0;
        int length = s.length();
        for (;;) {
            while (i < length && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (i == length) {
                break;
            }
            // The name runs up to the next equals sign and is trimmed, so spaces around the sign
            // are allowed; with no sign left, the rest cannot be a pair.
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                return null;
            }
            String name = s.substring(i, eq).trim();
            i = eq + 1;
            while (i < length && Character.isWhitespace(s.charAt(i))) {
                ++i;
            }
            if (!XMLText.isName(name) || i == length ||
                (s.charAt(i) != '"' && s.charAt(i) != '\'')) {
                return null;
            }
            // The value ends at the next copy of its opening quote, so it may contain the other
            // quote character.
            int end = s.indexOf(s.charAt(i), i + 1);
            if (end < 0) {
                return null;
            }
            pairs.add(name);
            pairs.add(s.substring(i + 1, end));
            i = end + 1;
            // A closing quote followed directly by a non-space, as in a="1"b="2", rejects the
            // whole string.
            if (i < length && !Character.isWhitespace(s.charAt(i))) {
                return null;
            }
        }
        return pairs.toArray(StringUtil.EMPTY_LIST);
    }
}

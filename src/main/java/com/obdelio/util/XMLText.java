/*
 * Escapes and unescapes XML text, checks XML names, and splits or collapses whitespace-separated
 * lists. The String-returning forms of escapeXML and quoteXML each create a new StringBuilder and
 * pass it to the appending form, so the escaping rules are kept in one place. unescapeXML reverses
 * the escaping of escapeXML and also decodes numeric character references. For both splitList and
 * collapseWhiteSpace, only space, tab, line feed and carriage return count as whitespace.
 */
package com.obdelio.util;

import java.util.ArrayList;

/**
 * Helpers for XML text: escaping, names and whitespace.
 */
public final class XMLText
{
    private XMLText()
    {}

    /**
     * Appends <code>text</code> to <code>buffer</code>, with
     * <code>&amp;</code>, <code>&lt;</code>, <code>&gt;</code> and
     * <code>"</code> escaped.
     */
    public static void escapeXML(String text, StringBuilder buffer)
    {
        // Apostrophes are not escaped, so this output fits double-quoted attribute values such as
        // those quoteXML writes.
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            default:
                buffer.append(c);
            }
        }
    }

    public static String escapeXML(String text)
    {
        StringBuilder buffer = new StringBuilder();
        escapeXML(text, buffer);
        return buffer.toString();
    }

    /**
     * Appends <code>text</code> escaped and between double quotes, as an
     * attribute value.
     */
    public static void quoteXML(String text, StringBuilder buffer)
    {
        buffer.append('"');
        escapeXML(text, buffer);
        buffer.append('"');
    }

    public static String quoteXML(String text)
    {
        StringBuilder buffer = new StringBuilder();
        quoteXML(text, buffer);
        return buffer.toString();
    }

    /**
     * Replaces the predefined entities and the character references of
     * <code>text</code> by the characters they stand for. A reference which
     * is not understood is kept as it is.
     */
    public static String unescapeXML(String text)
    {
        StringBuilder buffer = new StringBuilder();
        int beg = 0;
        int amp;
        // Finds the next ampersand from beg and copies the text between references in one piece;
        // for example "a&lt;b&#65;" gives "a<bA".
        while ((amp = text.indexOf('&', beg)) >= 0) {
            int semi = text.indexOf(';', amp);
            if (semi < 0) {
                // If no semicolon follows, no reference can follow either, so the append after the
                // loop copies the rest unchanged, this ampersand included.
                break;
            }
            buffer.append(text, beg, amp);
            String ref = text.substring(amp + 1, semi);
            String c = null;
            if ("lt".equals(ref)) {
                c = "<";
            } else if ("gt".equals(ref)) {
                c = ">";
            } else if ("amp".equals(ref)) {
                c = "&";
            } else if ("quot".equals(ref)) {
                c = "\"";
            } else if ("apos".equals(ref)) {
                c = "'";
            } else if (ref.startsWith("#")) {
                try {
                    // "#x41" is read as hexadecimal and "#65" as decimal, and both give "A". A
                    // malformed number or an invalid code point throws a RuntimeException, which
                    // leaves c null so the reference is kept.
                    int code = ref.startsWith("#x") ?
                        Integer.parseInt(ref.substring(2), 16) :
                        Integer.parseInt(ref.substring(1));
                    c = new String(Character.toChars(code));
                } catch (RuntimeException e) {
                }
            }
            if (c == null) {
                // An unknown reference keeps its ampersand and scanning resumes just after it, so
                // "&foo;" reaches the output unchanged.
                buffer.append('&');
                beg = amp + 1;
            } else {
                buffer.append(c);
                beg = semi + 1;
            }
        }
        buffer.append(text.substring(beg));
        return buffer.toString();
    }

    private static boolean isNameStartChar(char c)
    {
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    private static boolean isNameChar(char c)
    {
        // After the first character, a name may also contain digits, hyphen, period, middle dot
        // and combining marks.
        return isNameStartChar(c) || Character.isDigit(c) || c == '-' ||
            c == '.' || c == '\u00B7' ||
            Character.getType(c) == Character.NON_SPACING_MARK ||
            Character.getType(c) == Character.COMBINING_SPACING_MARK;
    }

    public static boolean isName(String s)
    {
        // A null or empty string is never a name.
        if (s == null || s.length() == 0 || !isNameStartChar(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); ++i) {
            if (!isNameChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A name without a colon.
     */
    public static boolean isNCName(String s)
    {
        return isName(s) && s.indexOf(':') < 0;
    }

    private static boolean isXMLSpace(char c)
    {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Trims <code>text</code> and replaces each run of whitespace by a single
     * space.
     */
    public static String collapseWhiteSpace(String text)
    {
        // Joins the non-empty items with single spaces, so "  a \n b  " gives "a b" and text made
        // only of whitespace gives "".
        return String.join(" ", splitList(text));
    }

    /**
     * Splits a whitespace-separated list.
     */
    public static String[] splitList(String text)
    {
        ArrayList<String> items = new ArrayList<String>();
        int i = 0;
        int length = text.length();
        while (i < length) {
            // Skips a run of whitespace; trailing whitespace leaves beg equal to i, so no empty
            // item is added.
            while (i < length && isXMLSpace(text.charAt(i))) {
                ++i;
            }
            int beg = i;
            while (i < length && !isXMLSpace(text.charAt(i))) {
                ++i;
            }
            if (i > beg) {
                items.add(text.substring(beg, i));
            }
        }
        return items.toArray(StringUtil.EMPTY_LIST);
    }
}

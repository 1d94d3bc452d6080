package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * %-escaping of the parts of a URI.
 */
public final class URIComponent
{
    private static final String UNRESERVED = "-._~";
    private static final String SUB_DELIMS = "!$&()*+,;=:@";
    /**
     * '%' is allowed by encode, so escapes already present are not escaped a second time.
     */
    private static final String GEN_DELIMS = "/?#[]%'";

    private URIComponent()
    {}

    /**
     * Replaces each %-escape by the character it encodes in
     * <code>charset</code>. A malformed escape is kept as it is.
     */
    public static String decode(String s, String charset)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder buffer = new StringBuilder();
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            int high = -1;
            int low = -1;
            // An escape needs two hex digits after '%'. Otherwise, as with "%G1" or a trailing
            // "%4", the '%' is kept as a literal.
            if (c == '%' && i + 2 < length) {
                high = Character.digit(s.charAt(i + 1), 16);
                low = Character.digit(s.charAt(i + 2), 16);
            }
            if (high >= 0 && low >= 0) {
                // Consecutive escapes are gathered before decoding, so a multi-byte sequence such
                // as "%C3%A9" in UTF-8 gives one character, "é".
                bytes.write(high * 16 + low);
                i += 2;
            } else {
                flush(bytes, charset, buffer);
                buffer.append(c);
            }
        }
        flush(bytes, charset, buffer);
        return buffer.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, String charset,
                              StringBuilder buffer)
    {
        // Flushing before each literal character keeps decoded and literal text in their original
        // order.
        if (bytes.size() > 0) {
            buffer.append(new String(bytes.toByteArray(),
                                     Charset.forName(charset)));
            bytes.reset();
        }
    }

    /**
     * Escapes the characters which are not allowed in a URI (spaces,
     * non-ASCII characters, etc), keeping its delimiters.
     */
    public static String encode(String uri)
    {
        return escape(uri, UNRESERVED + SUB_DELIMS + GEN_DELIMS);
    }

    /**
     * Escapes a file name so that it may be used as a segment of the path
     * of a URI.
     */
    public static String quotePath(String name)
    {
        // Unlike encode, this also escapes '/', '?', '#' and '%'. For example, "a b/c" gives
        // "a%20b%2Fc".
        return escape(name, UNRESERVED + SUB_DELIMS);
    }

    private static String escape(String s, String allowed)
    {
        StringBuilder buffer = new StringBuilder();
        // Bytes are taken from UTF-8, so every non-ASCII character becomes escapes; "é" becomes
        // "%C3%A9".
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') || allowed.indexOf(c) >= 0) {
                buffer.append(c);
            } else {
                buffer.append('%');
                buffer.append(Character.toUpperCase(
                    Character.forDigit((c >> 4) & 0xF, 16)));
                buffer.append(Character.toUpperCase(
                    Character.forDigit(c & 0xF, 16)));
            }
        }
        return buffer.toString();
    }
}

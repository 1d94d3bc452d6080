package com.obdelio.xml.xed;

import java.io.IOException;
import java.net.URL;

import com.obdelio.util.URLUtil;

/**
 * Loads the text of a script, a style sheet, etc.
 */
public final class LoadSource
{
    private LoadSource()
    {}

    /**
     * Returns the text found at <code>url</code>, read as UTF-8 (a leading
     * byte order mark is dropped).
     */
    public static String loadSource(URL url)
        throws IOException
    {
        String text = URLUtil.loadString(url, "UTF-8");
        // Only one U+FEFF is dropped, and only at the very start; a U+FEFF elsewhere in the text
        // is kept.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }
}

/*
 * Holds one load error's message, URL and position, and formats any LoadError as a single line of
 * text.
 */
package com.obdelio.xml.load;

import org.xml.sax.SAXParseException;

/**
 * A plain LoadError.
 */
public final class LoadErrorImpl implements LoadError
{
    private final String message;
    private final String url;
    private final int line;
    private final int column;

    public LoadErrorImpl(String message, String url, int line, int column)
    {
        this.message = message;
        this.url = url;
        this.line = line;
        this.column = column;
    }

    public LoadErrorImpl(SAXParseException e)
    {
        // SAX reports -1 for an unknown line or column, which matches the LoadError convention.
        this(e.getMessage(), e.getSystemId(), e.getLineNumber(),
             e.getColumnNumber());
    }

    public String getMessage()
    {
        return message;
    }

    public String getURL()
    {
        return url;
    }

    public int getLine()
    {
        return line;
    }

    public int getColumn()
    {
        return column;
    }

    /**
     * Formats <code>error</code> as <tt>URL:LINE:COLUMN: MESSAGE</tt>.
     *
     * @param fullURL if false, only the last segment of the URL is shown
     */
    public static String format(LoadError error, boolean fullURL)
    {
        StringBuilder buffer = new StringBuilder();
        String url = error.getURL();
        if (url != null) {
            buffer.append(fullURL ? url : url.substring(url.lastIndexOf('/') + 1));
            if (error.getLine() > 0) {
                buffer.append(':').append(error.getLine());
                // The column is shown only after a known line; without a URL the message is
                // returned alone.
                if (error.getColumn() > 0) {
                    buffer.append(':').append(error.getColumn());
                }
            }
            buffer.append(": ");
        }
        return buffer.append(error.getMessage()).toString();
    }

    public String toString()
    {
        return format(this, true);
    }
}

package com.obdelio.xml.schematron;

import com.obdelio.util.URLUtil;

import java.net.URL;

/**
 * An error found in a Schematron schema by {@link SchematronLoader}.
 */
public final class SchematronError
{
    private final String message;
    private final URL url;
    private final String location;

    /**
     * @param location where in the schema: a line number (e.g. "12:5") or
     * the path of an element (e.g. "/schema/pattern[2]/rule[1]"); may be null
     */
    public SchematronError(String message, URL url, String location)
    {
        this.message = message;
        this.url = url;
        this.location = location;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Returns <tt>URL:LOCATION: MESSAGE</tt>.
     */
    public String getMessageWithLocation()
    {
        StringBuilder sb = new StringBuilder();
        // For example, with a URL and a location the result is "LABEL:12:5: message". With
        // neither, it is the message alone, with no leading space.
        if (url != null) {
            sb.append(URLUtil.toLabel(url)).append(':');
        }
        if (location != null) {
            sb.append(location).append(':');
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        return sb.append(message).toString();
    }

    public String toString()
    {
        return getMessageWithLocation();
    }
}

package com.obdelio.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Gives the messages of a package: file <tt>Messages.properties</tt> found
 * beside an anchor class, read as UTF-8. Messages with arguments use the
 * syntax of <code>java.text.MessageFormat</code>.
 */
public class Localizer
{
    private final Properties messages = new Properties();

    public Localizer(Class<?> anchor)
    {
        // A missing or unreadable file leaves the table empty, and every msg call then returns its
        // key.
        try (InputStream in = anchor.getResourceAsStream("Messages.properties")) {
            if (in != null) {
                // The stream is read through a UTF-8 reader, not Properties.load(InputStream),
                // which would use ISO-8859-1.
                messages.load(new InputStreamReader(in, "UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the message of <code>key</code>, or the key itself when there is
     * none.
     */
    public String msg(String key)
    {
        return messages.getProperty(key, key);
    }

    /**
     * MessageFormat treats single quotes as quoting, so a message must write "''" for one
     * apostrophe. A missing key is formatted as the pattern itself.
     */
    public String msg(String key, Object... args)
    {
        return MessageFormat.format(msg(key), args);
    }
}

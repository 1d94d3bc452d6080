/*
 * Keeps string properties in memory, read from and written to a file on request, with typed
 * getters and setters layered on getString and putString; getInt reads through getInts, so an int
 * is a one-item list. A single static instance, replaceable by setPreferences, is shared through
 * getUserPreferences.
 */
package com.obdelio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * User preferences kept in a properties file. Ints are stored as text and
 * int arrays as their values separated by spaces. Errors reading or writing
 * the file are reported on stderr.
 */
public class Preferences
{
    /**
     * Starts as an empty instance until setPreferences replaces it.
     */
    private static Preferences userPreferences = new Preferences();

    private final Properties properties = new Properties();

    public static void setPreferences(Preferences preferences)
    {
        userPreferences = preferences;
    }

    public static Preferences getUserPreferences()
    {
        return userPreferences;
    }

    /**
     * Does nothing when <code>file</code> does not exist yet.
     */
    public void load(File file)
    {
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Loading adds to the keys already held; a value in the file replaces one held under
            // the same key.
            properties.load(in);
        } catch (Exception e) {
            System.err.println("Cannot load preferences from '" + file +
                               "': " + ThrowableUtil.reason(e));
        }
    }

    public void save(File file, String header)
    {
        // The file is created or overwritten with all held properties.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, header);
        } catch (Exception e) {
            System.err.println("Cannot save preferences to '" + file +
                               "': " + ThrowableUtil.reason(e));
        }
    }

    public String getString(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    public void putString(String key, String value)
    {
        properties.setProperty(key, value);
    }

    public void remove(String key)
    {
        properties.remove(key);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        String value = getString(key, null);
        // parseBoolean treats only "true", in any case, as true, so "yes" gives false rather than
        // the default.
        return (value == null) ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value)
    {
        putString(key, Boolean.toString(value));
    }

    public int getInt(String key, int defaultValue)
    {
        int[] values = getInts(key, null);
        // For "42" the list is {42} and 42 is returned; "1 2" gives two items and "x" fails to
        // parse, both returning defaultValue.
        return (values == null || values.length != 1) ?
            defaultValue : values[0];
    }

    public void putInt(String key, int value)
    {
        putString(key, Integer.toString(value));
    }

    /**
     * Returns <code>defaultValue</code> when the key is absent or its value is
     * not a list of ints.
     */
    public int[] getInts(String key, int[] defaultValue)
    {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        String[] items = XMLText.splitList(value);
        int[] ints = new int[items.length];
        try {
            for (int i = 0; i < items.length; ++i) {
                // One bad item discards the whole list: "1 x 3" returns defaultValue.
                ints[i] = Integer.parseInt(items[i]);
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return ints;
    }

    public void putInts(String key, int[] values)
    {
        StringBuilder buffer = new StringBuilder();
        // {1, 2, 3} becomes "1 2 3"; an empty array stores an empty string.
        for (int value : values) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append(value);
        }
        putString(key, buffer.toString());
    }
}

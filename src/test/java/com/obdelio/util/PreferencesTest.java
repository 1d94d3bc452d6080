package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreferencesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedPreferencesLoadBack()
    {
        File file = new File(tmp.getRoot(), "w2x-app.properties");
        Preferences prefs = new Preferences();
        prefs.putString("w2x.inputFile", "C:\\docs\\in file.docx");
        prefs.putInt("windowX", -12);
        prefs.putInts("fileChooserSize", new int[] { 640, 480 });
        prefs.putBoolean("w2x.preview", true);
        prefs.putString("gone", "x");
        prefs.remove("gone");
        prefs.save(file, "w2x");

        Preferences loaded = new Preferences();
        loaded.load(file);
        assertEquals("C:\\docs\\in file.docx", loaded.getString("w2x.inputFile", null));
        assertEquals(-12, loaded.getInt("windowX", 0));
        assertArrayEquals(new int[] { 640, 480 }, loaded.getInts("fileChooserSize", null));
        assertTrue(loaded.getBoolean("w2x.preview", false));
        assertNull(loaded.getString("gone", null));
        assertEquals(7, loaded.getInt("fileChooserSize", 7));
    }
}

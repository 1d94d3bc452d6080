/*
 * Tests how FileUtil finds, replaces and removes file name extensions, on File objects and on path
 * strings.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class FileUtilTest
{
    @Test
    public void extensionIsTheLastDotOfTheName()
    {
        assertEquals("gz", FileUtil.getExtension(new File("a/b.tar.gz")));
        assertEquals("", FileUtil.getExtension(new File("a/b.")));
        // A dot in a directory name does not count, nor does a leading dot alone, so both give
        // null; a trailing dot gives an empty extension.
        assertNull(FileUtil.getExtension(new File("dir.d/file")));
        assertNull(FileUtil.getExtension(new File("dir/.profile")));
    }

    @Test
    public void setExtensionReplacesOrRemoves()
    {
        String s = File.separator;
        assertEquals("dir.d" + s + "file.html",
                     FileUtil.setExtension(new File("dir.d/file"), "html").getPath());
        // A null extension removes only the last extension, and a dotfile keeps its leading dot
        // and gains the new one. The String overload keeps the separators as given, while the File
        // results use the platform separator.
        assertEquals("d" + s + "a.tar",
                     FileUtil.setExtension(new File("d/a.tar.gz"), null).getPath());
        assertEquals("d" + s + ".profile.bak",
                     FileUtil.setExtension(new File("d/.profile"), "bak").getPath());
        assertEquals("out/doc.xml", FileUtil.setExtension("out/doc.docx", "xml"));
    }
}

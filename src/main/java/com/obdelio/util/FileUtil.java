/*
 * Converts files to URIs and URLs, reads and replaces file-name extensions, reads and writes whole
 * files as text, and creates and deletes directories. deleteFileOrDir, deleteDir and emptyDir call
 * one another to remove a tree depth first, and the checked variants report failure with an
 * IOException rather than a boolean result.
 */
package com.obdelio.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtil
{
    private FileUtil()
    {}

    public static URI fileToURI(File file)
    {
        return file.getAbsoluteFile().toURI();
    }

    public static URL fileToURL(File file)
    {
        try {
            return fileToURI(file).toURL();
        } catch (MalformedURLException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
    }

    /**
     * Returns the extension of the name of <code>file</code>, without the
     * dot; null when the name has no extension. A leading dot, as in
     * ".profile", does not start an extension.
     */
    public static String getExtension(File file)
    {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For "a.b.txt" dot is 3 and the result is "txt"; ".profile" has dot 0 and "README" has
        // -1, so both give null; "name." gives an empty string.
        return (dot <= 0) ? null : name.substring(dot + 1);
    }

    /**
     * Returns <code>file</code> with its extension replaced by
     * <code>extension</code>; removed when <code>extension</code> is null.
     */
    public static File setExtension(File file, String extension)
    {
        return new File(setExtension(file.getPath(), extension));
    }

    public static String setExtension(String path, String extension)
    {
        // Both separators are checked so that a dot in a directory is not cut. For "dir.d/file"
        // nameStart is 6, so the dot at 3 is ignored, giving "dir.d/file.xml"; for "dir/a.txt" the
        // dot at 5 follows nameStart 4, giving "dir/a.xml".
        int nameStart = Math.max(path.lastIndexOf('/'),
                                 path.lastIndexOf(File.separatorChar)) + 1;
        int dot = path.lastIndexOf('.');
        if (dot > nameStart) {
            path = path.substring(0, dot);
        }
        return (extension == null) ? path : path + "." + extension;
    }

    public static String loadString(File file, String charset)
        throws IOException
    {
        // The whole file is held in memory; an unknown charset name throws an unchecked exception
        // from Charset.forName.
        return new String(Files.readAllBytes(file.toPath()),
                          Charset.forName(charset));
    }

    public static void saveString(String text, File file, String charset)
        throws IOException
    {
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
    }

    public static void checkedMkdirs(File dir)
        throws IOException
    {
        // An existing directory counts as success; a plain file at that path makes mkdirs fail and
        // throw.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory '" + dir + "'");
        }
    }

    public static void checkedMkdir(File dir)
        throws IOException
    {
        if (!dir.isDirectory() && !dir.mkdir()) {
            throw new IOException("cannot create directory '" + dir + "'");
        }
    }

    /**
     * Deletes <code>file</code>, a file or a directory with all its
     * contents.
     */
    public static void deleteFileOrDir(File file)
        throws IOException
    {
        // A path that does not exist is passed over without error.
        if (file.isDirectory()) {
            deleteDir(file);
        } else if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete '" + file + "'");
        }
    }

    /**
     * Same as {@link #deleteFileOrDir} but returns false instead of throwing.
     */
    public static boolean doDeleteFileOrDir(File file)
    {
        try {
            deleteFileOrDir(file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void deleteDir(File dir)
        throws IOException
    {
        emptyDir(dir);
        // File.delete only removes an empty directory, hence emptyDir first.
        if (!dir.delete()) {
            throw new IOException("cannot delete directory '" + dir + "'");
        }
    }

    /**
     * Deletes the contents of <code>dir</code>.
     */
    public static void emptyDir(File dir)
        throws IOException
    {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read.
        if (files == null) {
            throw new IOException("cannot list directory '" + dir + "'");
        }
        // The first failure stops the loop, leaving the remaining entries in place.
        for (File file : files) {
            deleteFileOrDir(file);
        }
    }

    public static boolean isEmptyDir(File dir)
    {
        String[] names = dir.list();
        return (names != null && names.length == 0);
    }
}

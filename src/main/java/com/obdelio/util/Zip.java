package com.obdelio.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates zip archives.
 */
public final class Zip
{
    private Zip()
    {}

    /**
     * Archives the contents of directory <code>dir</code> into
     * <code>zipFile</code>.
     *
     * @param includeTopDir if true, the entries are inside a folder named
     * like <code>dir</code>
     * @param filter if not null, only the files and directories it accepts
     * are archived
     */
    public static void zip(File dir, boolean includeTopDir, FileFilter filter,
                           File zipFile)
        throws IOException
    {
        try (ZipOutputStream out =
             new ZipOutputStream(new FileOutputStream(zipFile))) {
            // With includeTopDir every entry name starts with the directory's own name, e.g. dir
            // "out" gives "out/" and then "out/a.png". The folder entry itself is written first.
            String prefix = includeTopDir ? dir.getName() + "/" : "";
            if (includeTopDir) {
                out.putNextEntry(new ZipEntry(prefix));
                out.closeEntry();
            }
            add(dir, prefix, filter, out);
        }
    }

    private static void add(File dir, String prefix, FileFilter filter,
                            ZipOutputStream out)
        throws IOException
    {
        // listFiles returns null when dir is not a directory or cannot be read. The filter is
        // applied again at every level of the recursion.
        File[] files = dir.listFiles(filter);
        if (files == null) {
            throw new IOException("cannot list directory '" + dir + "'");
        }
        // listFiles guarantees no order, so sorting keeps the entry order the same from run to
        // run.
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // A trailing "/" is what marks a zip entry as a directory.
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                add(file, name + "/", filter, out);
            } else {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }
}

package com.obdelio.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TreeMap<String,String> unzip(File zipFile)
        throws Exception
    {
        TreeMap<String,String> entries = new TreeMap<String,String>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        return entries;
    }

    @Test
    public void zipsWithAndWithoutTheTopFolder()
        throws Exception
    {
        File dir = tmp.newFolder("out");
        Files.writeString(new File(dir, "out.html").toPath(), "<html/>");
        new File(dir, "out_files").mkdir();
        Files.writeString(new File(dir, "out_files/a.png").toPath(), "PNG");

        File zip = new File(tmp.getRoot(), "out.zip");
        Zip.zip(dir, false, null, zip);
        assertEquals("{out.html=<html/>, out_files/=, out_files/a.png=PNG}",
                     unzip(zip).toString());

        Zip.zip(dir, true, null, zip);
        assertEquals("{out/=, out/out.html=<html/>, out/out_files/=, out/out_files/a.png=PNG}",
                     unzip(zip).toString());
    }
}

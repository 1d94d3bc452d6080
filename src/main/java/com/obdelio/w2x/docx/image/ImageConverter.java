package com.obdelio.w2x.docx.image;

import java.io.File;

/**
 * Converts an image file to another format.
 */
public interface ImageConverter
{
    /**
     * Writes outFile from inFile. Any failure is reported by throwing.
     */
    void convertImage(File inFile, File outFile)
        throws Exception;
}

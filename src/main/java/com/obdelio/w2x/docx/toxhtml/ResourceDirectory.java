package com.obdelio.w2x.docx.toxhtml;

import java.io.File;

/**
 * Where the Translator extracts the resources of a document: its images and
 * equations.
 */
public final class ResourceDirectory
{
    /**
     * The folder created by the Translator; null if it created none.
     */
    public File directory;
}

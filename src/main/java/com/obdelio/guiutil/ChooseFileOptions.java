package com.obdelio.guiutil;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * The options of {@link ChooseFile}.
 */
public class ChooseFileOptions
{
    /**
     * Use the native dialog of the platform (TRUE) or a Swing one.
     */
    public Boolean nativeDialog;

    /**
     * The size of the (Swing) dialog; null or (-1,-1) for its own size. Set
     * to the size the dialog had when it was closed.
     */
    public Dimension size;

    /**
     * The filters: each an array of extensions, without dot.
     */
    public final List<String[]> filters = new ArrayList<String[]>();

    /**
     * The extensions of the filter active when the dialog opens; null for
     * all files.
     */
    public String[] activeFilter;

    /**
     * A filter made of a single extension.
     */
    public void addFilter(String extension)
    {
        addFilter(new String[] { extension });
    }

    public void addFilter(String[] extensions)
    {
        filters.add(extensions);
    }

    /**
     * Activates the filter having these extensions, added if needed.
     */
    public void setActiveFilter(String[] extensions)
    {
        for( String[] filter : filters )
        {
            // Compared by content, so an equal array reuses the stored instance that ChooseFile
            // matches by identity.
            if( java.util.Arrays.equals(filter, extensions) )
            {
                activeFilter = filter;
                return;
            }
        }
        // A new filter is appended after the existing ones.
        addFilter(extensions);
        activeFilter = extensions;
    }
}

/*
 * Shows a dialog for choosing a file to open or save and returns that file, or null when the user
 * cancels. Both public methods delegate to choose, passing a save flag. When options.nativeDialog
 * is Boolean.TRUE the platform's AWT FileDialog is used; otherwise a Swing JFileChooser is used,
 * with one extension filter per entry of options.filters. The Swing path writes the dialog's final
 * size back into options.size, so passing the same options again reopens the dialog at that size.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Lets the user choose a file to open or to save.
 */
public final class ChooseFile
{
    private ChooseFile()
    {
    }

    /**
     * Returns the chosen file; null if the user canceled.
     *
     * @param preselected a file or a folder shown first; may be null
     */
    public static File chooseOpenFile(Component parent, File preselected,
        ChooseFileOptions options)
    {
        return choose(parent, preselected, options, false);
    }

    public static File chooseSaveFile(Component parent, File preselected,
        ChooseFileOptions options)
    {
        return choose(parent, preselected, options, true);
    }

    private static File choose(Component parent, File preselected,
        ChooseFileOptions options, boolean save)
    {
        if( options.nativeDialog == Boolean.TRUE )
        {
            Window window = (parent == null)? null : SwingUtilities.getWindowAncestor(parent);
            // A parent that is itself a window and has no ancestor window becomes the owner.
            if( window == null && parent instanceof Window )
            {
                window = (Window) parent;
            }
            // FileDialog takes either a Dialog owner or a Frame owner, so the window's type picks
            // the constructor.
            FileDialog dialog = (window instanceof java.awt.Dialog)?
                new FileDialog((java.awt.Dialog) window) : new FileDialog((Frame) window);
            dialog.setMode(save? FileDialog.SAVE : FileDialog.LOAD);
            if( preselected != null )
            {
                // A bare file name has no parent folder, so only its name is preset.
                File dir = preselected.isDirectory()? preselected : preselected.getParentFile();
                if( dir != null )
                {
                    dialog.setDirectory(dir.getPath());
                }
                if( !preselected.isDirectory() )
                {
                    dialog.setFile(preselected.getName());
                }
            }
            dialog.setVisible(true);
            // A null file name means the user closed the dialog without choosing.
            return (dialog.getFile() == null)? null : 
                new File(dialog.getDirectory(), dialog.getFile());
        }

        JFileChooser chooser = new JFileChooser();
        FileFilter active = null;
        for( String[] extensions : options.filters )
        {
            FileFilter filter = new FileNameExtensionFilter(
                Msg.msg("filesOfType", String.join(", ", extensions).toUpperCase()), 
                extensions);
            chooser.addChoosableFileFilter(filter);
            // Identity comparison: activeFilter must be the same array object stored in filters,
            // which setActiveFilter guarantees.
            if( extensions == options.activeFilter )
            {
                active = filter;
            }
        }
        if( active != null )
        {
            chooser.setFileFilter(active);
        }
        if( preselected != null )
        {
            if( preselected.isDirectory() )
            {
                chooser.setCurrentDirectory(preselected);
            }
            else
            {
                chooser.setSelectedFile(preselected);
            }
        }
        // A null size, or (-1,-1), leaves the chooser at its own preferred size.
        if( options.size != null && options.size.width > 0 && options.size.height > 0 )
        {
            chooser.setPreferredSize(options.size);
        }

        int answer = save? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        // The size is recorded even when the user cancels.
        options.size = chooser.getSize();
        if( answer != JFileChooser.APPROVE_OPTION )
        {
            return null;
        }
        File file = chooser.getSelectedFile();
        // A file saved without extension gets that of the active filter.
        if( save && file.getName().indexOf('.') < 0 && 
            chooser.getFileFilter() instanceof FileNameExtensionFilter )
        {
            // The first extension of the filter is added only when the name has no dot, e.g.
            // "report" with filter {"xml","xsl"} becomes "report.xml".
            file = new File(file.getPath() + "." + 
                ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()[0]);
        }
        return file;
    }
}

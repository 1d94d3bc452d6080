package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Helpers for the system clipboard.
 */
public final class ClipboardHelper
{
    private ClipboardHelper()
    {
    }

    /**
     * Copies <code>text</code> to the clipboard.
     *
     * @param component a component whose toolkit is used; may be null
     */
    public static void setString(Component component, String text)
    {
        Toolkit toolkit = (component == null)? 
            Toolkit.getDefaultToolkit() : component.getToolkit();
        StringSelection selection = new StringSelection(text);
        // The selection is also its own clipboard owner, whose lostOwnership() does nothing.
        toolkit.getSystemClipboard().setContents(selection, selection);
    }
}

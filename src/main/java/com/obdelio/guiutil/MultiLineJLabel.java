package com.obdelio.guiutil;

import javax.swing.JLabel;

/**
 * A label showing text made of lines separated by '\n'.
 */
public class MultiLineJLabel extends JLabel
{
    public MultiLineJLabel(String text)
    {
        // The text is escaped, so markup in it shows literally, and each '\n' starts a new line.
        super(DialogUtil.multiLineToHTML(text));
    }
}

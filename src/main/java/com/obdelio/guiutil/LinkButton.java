/*
 * A flat, borderless button showing HTML-escaped, underlined dark-blue text and a hand cursor, so
 * "&", "<" and ">" appear literally.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button which looks like a hyperlink.
 */
public class LinkButton extends JButton
{
    public LinkButton(String text, Icon icon)
    {
        super("<html><u>" + DialogUtil.escapeHTML(text) + "</u></html>", icon);
        setForeground(Color.BLUE.darker());
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Returns the icon marking a link.
     */
    public static Icon getStockIcon()
    {
        // Loads link.png from this class's package, or a blank 16x16 icon if the image is missing.
        return new IconResource(LinkButton.class, "link.png");
    }
}

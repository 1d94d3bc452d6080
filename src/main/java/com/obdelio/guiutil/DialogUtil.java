package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * Helpers for dialogs. Sizes are in pixels at 100% display scaling and are
 * scaled with {@link AWTUtil#px}. In labels, '&amp;' marks the mnemonic
 * character ("&amp;&amp;" stands for '&amp;').
 */
public final class DialogUtil
{
    private DialogUtil()
    {
    }

    /**
     * Returns a copy of <code>c</code> with its insets and pads scaled.
     */
    public static GridBagConstraints px(GridBagConstraints c)
    {
        // Cloned, and given new Insets, so the constraints passed in keep their unscaled values
        // and can be reused for further components.
        GridBagConstraints scaled = (GridBagConstraints) c.clone();
        scaled.insets = new Insets(AWTUtil.px(c.insets.top), AWTUtil.px(c.insets.left),
            AWTUtil.px(c.insets.bottom), AWTUtil.px(c.insets.right));
        scaled.ipadx = AWTUtil.px(c.ipadx);
        scaled.ipady = AWTUtil.px(c.ipady);
        return scaled;
    }

    public static Component pxHorizontalStrut(int width)
    {
        return Box.createHorizontalStrut(AWTUtil.px(width));
    }

    public static Component pxVerticalStrut(int height)
    {
        return Box.createVerticalStrut(AWTUtil.px(height));
    }

    public static Border pxEmptyBorder(int top, int left, int bottom, int right)
    {
        return BorderFactory.createEmptyBorder(AWTUtil.px(top), AWTUtil.px(left),
            AWTUtil.px(bottom), AWTUtil.px(right));
    }

    public static Border pxLineBorder(Color color, int thickness)
    {
        return BorderFactory.createLineBorder(color, AWTUtil.px(thickness));
    }

    public static JScrollPane createScrollPane(Component view)
    {
        return new JScrollPane(view);
    }

    /**
     * Returns the window containing <code>component</code>; null if none.
     */
    public static Component getDialogAnchor(Component component)
    {
        // A Window is its own anchor, and null stays null.
        if( component == null || component instanceof Window )
        {
            return component;
        }
        return SwingUtilities.getWindowAncestor(component);
    }

    /**
     * Reports a field whose value is wrong: beeps, focuses it and selects its
     * text.
     */
    public static void badField(JTextComponent field)
    {
        field.getToolkit().beep();
        field.requestFocus();
        field.selectAll();
    }

    /**
     * Returns the label without its mnemonic marker.
     */
    public static String buttonLabel(String label)
    {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < label.length(); ++i )
        {
            char c = label.charAt(i);
            // An '&' is dropped and the character after it is kept as it is, so "Save &As" gives
            // "Save As" and "R&&D" gives "R&D". A trailing '&' is kept.
            if( c == '&' && i + 1 < label.length() )
            {
                c = label.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Sets the mnemonic marked in <code>label</code>, if any, on
     * <code>button</code>.
     */
    public static void setMnemonic(AbstractButton button, String label)
    {
        int index = 0;
        // index counts the characters of the label without markers: "&&" moves i by two but index
        // by one. For "R&&D &Save" the mnemonic is 'S' at index 4 of "R&D Save".
        for( int i = 0; i < label.length(); ++i, ++index )
        {
            if( label.charAt(i) == '&' && i + 1 < label.length() )
            {
                // "&&" is a literal '&', not a marker, so the search goes on.
                if( label.charAt(++i) != '&' )
                {
                    button.setMnemonic(label.charAt(i));
                    // The button text may be shorter than the label. setDisplayedMnemonicIndex
                    // throws IllegalArgumentException for an index at or past its end.
                    if( index < button.getText().length() )
                    {
                        button.setDisplayedMnemonicIndex(index);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Gives a button showing only an icon a compact look.
     */
    public static void setIconic(AbstractButton button)
    {
        button.setMargin(new Insets(AWTUtil.px(2), AWTUtil.px(2), AWTUtil.px(2), AWTUtil.px(2)));
        button.setFocusPainted(false);
    }

    /**
     * Makes <code>button</code> a Help button: its tooltip says so.
     */
    public static void setHelpText(AbstractButton button)
    {
        button.setToolTipText(Msg.msg("help"));
    }

    /**
     * Returns <code>text</code> as HTML, lines separated by '\n' becoming
     * lines of the label.
     */
    public static String multiLineToHTML(String text)
    {
        StringBuilder sb = new StringBuilder("<html>");
        appendHTML(text, sb);
        return sb.append("</html>").toString();
    }

    /**
     * Appends <code>text</code> to <code>out</code>, escaped, each '\n'
     * becoming <tt>&lt;br&gt;</tt>.
     */
    public static void appendHTML(String text, StringBuilder out)
    {
        // Escaping comes first, or the inserted "<br>" would be escaped too.
        out.append(escapeHTML(text).replace("\n", "<br>"));
    }

    static String escapeHTML(String text)
    {
        // '&' must be replaced first, or the '&' of "&lt;" and "&gt;" would be escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns the title of a dialog opened by a button having this label: no
     * mnemonic marker, no trailing ellipsis.
     */
    public static String dialogTitle(String buttonLabel)
    {
        // The marker is removed before the ellipsis test, so "&Open..." gives "Open".
        String title = buttonLabel(buttonLabel).trim();
        if( title.endsWith("...") )
        {
            // Three dots are checked here, and the single ellipsis character U+2026 below.
            title = title.substring(0, title.length() - 3);
        }
        else if( title.endsWith("\u2026") )
        {
            title = title.substring(0, title.length() - 1);
        }
        // Trimmed again so "Open ..." gives "Open", not "Open ".
        return title.trim();
    }

    /**
     * Sets the row height of <code>table</code> to the height of its font
     * plus some space, plus <code>extra</code> pixels.
     */
    public static void adjustRowHeight(JTable table, int extra)
    {
        int height = table.getFontMetrics(table.getFont()).getHeight();
        // For a font 15 pixels high and extra 2, at 100% scaling, rows are 15 + 6 = 21 pixels
        // high.
        table.setRowHeight(height + AWTUtil.px(4 + extra));
    }
}

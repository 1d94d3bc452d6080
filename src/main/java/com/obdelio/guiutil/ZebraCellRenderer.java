/*
 * Gives table rows alternating backgrounds: after the superclass has set up the cell, an
 * unselected cell in an even row keeps the table background, and one in an odd row gets a shade
 * derived from it by AWTUtil.editHSB.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders table cells with alternating row backgrounds.
 */
public class ZebraCellRenderer extends DefaultTableCellRenderer
{
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if( !isSelected )
        {
            Color background = table.getBackground();
            setBackground((row % 2 == 0)? background : 
                AWTUtil.editHSB(background, -1, 0f, -0.05f, false));
        }
        return this;
    }
}

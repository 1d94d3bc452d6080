package com.obdelio.guiutil;

import java.awt.Font;

/**
 * A hint: text, possibly made of lines separated by '\n', in a smaller font.
 */
public class HintLabel extends MultiLineJLabel
{
    public HintLabel(String text)
    {
        super(text);
        Font font = getFont();
        // One point smaller, but never under 10 points: 12 gives 11, and 10.5 gives 10.
        setFont(font.deriveFont(Font.PLAIN, Math.max(10f, font.getSize2D() - 1f)));
    }
}

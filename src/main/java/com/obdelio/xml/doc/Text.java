/*
 * A leaf node holding a string, which it adds unchanged when its ancestors gather their text.
 */
package com.obdelio.xml.doc;

/**
 * A text node.
 */
public final class Text extends Node
{
    public String text;

    public Text(String text)
    {
        this.text = text;
    }

    public Type getType()
    {
        return Type.TEXT;
    }

    void appendText(StringBuilder buffer)
    {
        buffer.append(text);
    }
}

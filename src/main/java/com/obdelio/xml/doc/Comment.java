/*
 * Comment node whose text is a public, mutable field.
 */
package com.obdelio.xml.doc;

/**
 * A comment node.
 */
public final class Comment extends Node
{
    public String text;

    public Comment(String text)
    {
        this.text = text;
    }

    public Type getType()
    {
        return Type.COMMENT;
    }
}

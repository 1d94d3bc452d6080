package com.obdelio.w2x.docx.toxhtml;

/**
 * Facts about this product.
 */
public final class Product
{
    private Product()
    {}

    /**
     * Returns the name and version of this product, as the w2x command
     * prints them.
     */
    public static String getFullName()
    {
        // The name and version the w2x command prints.
        return "ObdeLio Word To XML Evaluation Edition 1.6.0";
    }

    /**
     * This is the Evaluation Edition: the Translator mangles part of the
     * text of the documents it converts.
     */
    public static boolean isMangled()
    {
        // While this returns true, Translator.translate rotates the letters of every fifth word of
        // body.
        return true;
    }
}

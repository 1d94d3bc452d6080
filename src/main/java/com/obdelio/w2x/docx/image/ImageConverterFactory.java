package com.obdelio.w2x.docx.image;

/**
 * Creates the ImageConverters for the conversions it supports.
 * Implementations have a public constructor without arguments.
 */
public interface ImageConverterFactory
{
    void setParameter(String name, String value);

    String getParameter(String name);

    /**
     * Returns the supported conversions as flat input/output extension pairs,
     * e.g. <code>{ "emf", "png", "wmf", "png" }</code>.
     */
    String[] getImageConversions();

    /**
     * inExt and outExt are one of the pairs returned by getImageConversions. The converter
     * returned performs that pair.
     */
    ImageConverter createImageConverter(String inExt, String outExt)
        throws Exception;
}

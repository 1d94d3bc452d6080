package com.obdelio.xml.doc;

import java.net.URL;

/**
 * A document: its children are comments, processing instructions and one
 * root element. Its properties hold what the tools attach to it, e.g. the URL
 * it was loaded from ({@link Constants#SOURCE_URL_PROPERTY}).
 */
public final class Document extends Node
{
    public Type getType()
    {
        return Type.DOCUMENT;
    }

    public Element getRootElement()
    {
        // A document holds a single root element, so index 0 is that element.
        return getChildElement(0);
    }

    /**
     * Returns the URL the document was loaded from; null if unknown.
     */
    public URL getBaseURL()
    {
        // The property must hold a URL; any other value makes this cast throw.
        return (URL) getProperty(Constants.SOURCE_URL_PROPERTY);
    }
}

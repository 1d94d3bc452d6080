package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Names used by the document model.
 */
public final class Constants
{
    private Constants()
    {}

    /**
     * This namespace names document properties, not elements or attributes.
     */
    public static final Namespace PROPERTY_NAMESPACE =
        Namespace.get("urn:x-w2x:namespace:property");

    /**
     * The document property holding the URL the document was loaded from.
     */
    public static final Name SOURCE_URL_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "source-url");

    /**
     * This is the xml:base attribute, read by Element.getBaseURL.
     */
    public static final Name XML_BASE = Name.get(Namespace.XML, "base");
}

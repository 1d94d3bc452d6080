/*
 * Defines the namespace and names that the Translator shares with readers of its XHTML: the MathML
 * namespace, the style and link elements, and the attribute names it sets.
 */
package com.obdelio.w2x.docx.toxhtml;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * The XHTML names used by the Translator and by the tools reading its output.
 */
public final class Constants
{
    private Constants()
    {}

    /**
     * Equation elements are created in this namespace; every other output element uses
     * Namespace.XHTML.
     */
    public static final Namespace MATHML_NS =
        Namespace.get("http://www.w3.org/1998/Math/MathML");

    public static final Name STYLE_ELEM = Name.get(Namespace.XHTML, "style");
    public static final Name LINK_ELEM = Name.get(Namespace.XHTML, "link");

    public static final Name REL_ATTR = Name.get("rel");
    public static final Name TYPE_ATTR = Name.get("type");
    public static final Name HREF_ATTR = Name.get("href");
    public static final Name CLASS_ATTR = Name.get("class");
    public static final Name STYLE_ATTR = Name.get("style");
    public static final Name ID_ATTR = Name.get("id");
}

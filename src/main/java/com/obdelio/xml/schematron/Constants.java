package com.obdelio.xml.schematron;

import com.obdelio.xml.name.Namespace;

/**
 * The namespaces of ISO Schematron schemas.
 */
public interface Constants
{
    /**
     * The loader only recognizes schema elements in this namespace.
     */
    Namespace SCHEMATRON_NS = Namespace.get("http://purl.oclc.org/dsdl/schematron");

    /**
     * The namespace of the <tt>xsl:key</tt> declarations of a schema.
     */
    Namespace XSLT_NS = Namespace.get("http://www.w3.org/1999/XSL/Transform");
}

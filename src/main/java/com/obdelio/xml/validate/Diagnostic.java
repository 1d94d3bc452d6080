package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * A problem found by validating a document.
 */
public interface Diagnostic
{
    public enum Severity
    {
        WARNING,
        ERROR,
        /**
         * A rule of a schema which is not a grammar (e.g. Schematron) is
         * broken.
         */
        SEMANTIC_ERROR
    }

    Severity getSeverity();

    /**
     * DiagnosticImpl.toString prefixes this text with the severity.
     */
    String getMessage();

    /**
     * Returns the element the problem was found on; may be null.
     */
    Element getElement();
}

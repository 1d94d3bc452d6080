/*
 * Immutable Diagnostic that holds an element, a message and a severity as given. NO_DIAGNOSTICS is
 * a shared empty array for callers with nothing to report. toString gives "ERROR: text" and leaves
 * out the element.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * A plain Diagnostic.
 */
public final class DiagnosticImpl implements Diagnostic
{
    public static final Diagnostic[] NO_DIAGNOSTICS = new Diagnostic[0];

    /**
     * May be null, as Diagnostic.getElement allows.
     */
    private final Element element;
    private final String message;
    private final Severity severity;

    public DiagnosticImpl(Element element, String message, Severity severity)
    {
        this.element = element;
        this.message = message;
        this.severity = severity;
    }

    public Severity getSeverity()
    {
        return severity;
    }

    public String getMessage()
    {
        return message;
    }

    public Element getElement()
    {
        return element;
    }

    public String toString()
    {
        return severity + ": " + message;
    }
}

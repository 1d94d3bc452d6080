package com.obdelio.xml.xpath;

/**
 * Thrown when an expression or a pattern cannot be parsed.
 */
public class ParseException extends Exception
{
    /**
     * cause may be null, as for a text that parses but is not a pattern.
     */
    public ParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

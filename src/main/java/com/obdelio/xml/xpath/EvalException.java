package com.obdelio.xml.xpath;

/**
 * Thrown when an expression cannot be evaluated.
 */
public class EvalException extends Exception
{
    public EvalException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that stopped the evaluation as the cause.
     */
    public EvalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

package com.obdelio.xml.load;

/**
 * An error found while loading a document or a schema.
 */
public interface LoadError
{
    /**
     * The message alone, without URL or position.
     */
    String getMessage();

    /**
     * Returns the URL of the file containing the error; may be null.
     */
    String getURL();

    /**
     * Returns the line number of the error, starting at 1; -1 if unknown.
     */
    int getLine();

    /**
     * Returns the column number of the error, starting at 1; -1 if unknown.
     */
    int getColumn();
}

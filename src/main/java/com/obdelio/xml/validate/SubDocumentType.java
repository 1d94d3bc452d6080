package com.obdelio.xml.validate;

/**
 * A grammar against which a document, or a part of it, can be validated.
 */
public interface SubDocumentType
{
}

package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * XPath functions added to those of XPath 1.0, all in one namespace. See
 * {@link ExprParser#setSimpleFunctionTable}.
 */
public interface SimpleFunctionTable
{
    /**
     * Calls function <code>localName</code>.
     *
     * @param args the values of the arguments
     * @param contextNode the context node of the call
     * @param context the context of the evaluation
     * @return the value of the function; null if this table has no function
     * named <code>localName</code>
     * @throws EvalException if the arguments are not those the function
     * expects
     */
    Variant call(String localName, Variant[] args, XNode contextNode,
                 ExprContext context)
        throws EvalException;
}

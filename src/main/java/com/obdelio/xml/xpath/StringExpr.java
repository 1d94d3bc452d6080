package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An expression whose value is converted to a string.
 */
public final class StringExpr
{
    public final VariantExpr expr;

    public StringExpr(VariantExpr expr)
    {
        this.expr = expr;
    }

    public String eval(XNode node, ExprContext context)
        throws EvalException
    {
        // A node-set gives the string value of its first node, and an empty node-set gives "".
        return expr.eval(node, context).convertToString();
    }
}

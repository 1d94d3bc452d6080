package com.obdelio.xml.xpath;

import java.util.List;

import com.obdelio.xml.doc.XNode;

/**
 * An XSLT 1.0 match pattern. As in XSLT, a node matches the pattern if it
 * belongs to the node-set the pattern selects when it is evaluated as an
 * expression with the node, or one of its ancestors, as the context node.
 */
public final class Pattern
{
    public final VariantExpr expr;

    Pattern(VariantExpr expr)
    {
        this.expr = expr;
    }

    public boolean matches(XNode node, ExprContext context)
        throws EvalException
    {
        // The node itself, then each ancestor up to the root, is tried as the context node. The
        // expression is evaluated once per level until the node is found in a result, compared by
        // identity.
        for (XNode at = node; at != null; at = at.parent()) {
            Object value = expr.evaluate(at, context);
            // A result that is not a node-set never matches.
            if (value instanceof List) {
                for (Object selected : (List<?>) value) {
                    if (selected == node) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

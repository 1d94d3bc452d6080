/*
 * Wraps a Jaxen BaseXPath compiled by ExprParser and binds it, at construction, to prefixes from
 * the given PrefixPreferences and to a function context. That context tries the XPath 1.0 core
 * functions first, then the SimpleFunctionTable registered for the namespace, and last
 * ExprContext.callFunction. Each evaluation installs a fresh variable context around the caller's
 * ExprContext. It does this under a lock on the BaseXPath, because that context is state on the
 * shared object. Function calls reach the caller's ExprContext back through that variable context.
 */
package com.obdelio.xml.xpath;

import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;
import org.jaxen.expr.Expr;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;

/**
 * A compiled XPath 1.0 expression. See {@link ExprParser}.
 */
public class VariantExpr
{
    /**
     * The source of the expression.
     */
    public final String text;

    private final BaseXPath xpath;

    VariantExpr(String text, BaseXPath xpath, final PrefixPreferences prefixes)
    {
        this.text = text;
        this.xpath = xpath;
        // Prefixes come from the preferences given at parse time, not from the document; null
        // preferences or an unknown prefix resolve to null.
        xpath.setNamespaceContext(new NamespaceContext() {
            public String translateNamespacePrefixToUri(String prefix)
            {
                Namespace ns = (prefixes == null) ? null : prefixes.getNamespace(prefix);
                return (ns == null) ? null : ns.uri;
            }
        });
        xpath.setFunctionContext(FUNCTIONS);
    }

    Expr getRootExpr()
    {
        return xpath.getRootExpr();
    }

    public Variant eval(XNode node, ExprContext context)
        throws EvalException
    {
        return new Variant(evaluate(node, context));
    }

    /**
     * Returns the Jaxen value of this expression: a List for a node-set.
     */
    Object evaluate(XNode node, final ExprContext context)
        throws EvalException
    {
        try {
            // The variable context is set on the shared BaseXPath and read during evaluate, so
            // both steps must run under one lock, or two threads evaluating the same expression
            // could see each other's variables.
            synchronized (xpath) {
                xpath.setVariableContext(new Variables(context));
                return xpath.evaluate(node);
            }
        } catch (JaxenException e) {
            // An EvalException thrown by a table or context function reaches here wrapped in the
            // FunctionCallException built below; rethrowing the cause keeps its own message
            // instead of prefixing it with the expression.
            if (e.getCause() instanceof EvalException) {
                throw (EvalException) e.getCause();
            }
            throw new EvalException("cannot evaluate '" + text + "': " + e.getMessage(), e);
        }
    }

    private static final class Variables implements VariableContext
    {
        final ExprContext context;

        Variables(ExprContext context)
        {
            this.context = context;
        }

        public Object getVariableValue(String namespaceURI, String prefix,
                                       String localName)
            throws UnresolvableException
        {
            // Only the local name is looked up, so $p:x and $x read the same variable; with a null
            // context every variable is undefined.
            Variant value = (context == null) ? null : context.getVariable(localName);
            if (value == null) {
                throw new UnresolvableException("undefined variable '$" + localName + "'");
            }
            return value.getValue();
        }
    }

    private static final FunctionContext FUNCTIONS = new FunctionContext() {
        public Function getFunction(String namespaceURI, String prefix,
                                    final String localName)
            throws UnresolvableException
        {
            // An unprefixed call tries the core functions first, so a table in the empty namespace
            // cannot replace a function such as count().
            if (namespaceURI == null || namespaceURI.length() == 0) {
                try {
                    return XPathFunctionContext.getInstance().getFunction(
                        namespaceURI, prefix, localName);
                } catch (UnresolvableException e) {
                    // Look for it among the added functions.
                }
            }
            final SimpleFunctionTable table = ExprParser.getSimpleFunctionTable(
                Namespace.get((namespaceURI == null) ? "" : namespaceURI));
            // A namespaced function with no registered table fails right away; an unprefixed one
            // with no table still gets a Function, which may be answered by
            // ExprContext.callFunction.
            if (table == null && namespaceURI != null && namespaceURI.length() > 0) {
                throw new UnresolvableException("unknown function '" + localName + "'");
            }
            return new Function() {
                public Object call(Context call, List args)
                    throws FunctionCallException
                {
                    Variant[] values = new Variant[args.size()];
                    for (int i = 0; i < values.length; ++i) {
                        values[i] = new Variant(args.get(i));
                    }
                    // The first node of the call's context node-set is passed as the context node;
                    // null when that set is empty.
                    List nodes = call.getNodeSet();
                    XNode node = nodes.isEmpty() ? null : (XNode) nodes.get(0);
                    // evaluate installs a Variables before each evaluation, so this cast recovers
                    // the ExprContext the caller passed in.
                    ExprContext context = ((Variables)
                        call.getContextSupport().getVariableContext()).context;
                    Variant value;
                    try {
                        value = (table == null) ? null :
                            table.call(localName, values, node, context);
                        // The context is consulted only after the table returns null, and it
                        // receives only the local name, so it cannot tell a namespaced call from
                        // an unprefixed one.
                        if (value == null && context != null) {
                            value = context.callFunction(localName, values, node);
                        }
                        if (value == null) {
                            throw new EvalException("unknown function '" + localName + "'");
                        }
                    } catch (EvalException e) {
                        throw new FunctionCallException(e.getMessage(), e);
                    }
                    return value.getValue();
                }
            };
        }
    };
}

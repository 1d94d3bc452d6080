package com.obdelio.xml.xpath;

import java.util.concurrent.ConcurrentHashMap;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.PathExpr;
import org.jaxen.expr.UnionExpr;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;

/**
 * Compiles XPath 1.0 expressions and XSLT match patterns (with Jaxen). The
 * functions of XPath 1.0 may be extended with those of the tables added with
 * {@link #setSimpleFunctionTable}.
 */
public final class ExprParser
{
    /**
     * One table per namespace; a later setSimpleFunctionTable for the same namespace replaces the
     * earlier table.
     */
    private static final ConcurrentHashMap<Namespace,SimpleFunctionTable> tables =
        new ConcurrentHashMap<Namespace,SimpleFunctionTable>();

    private ExprParser()
    {}

    /**
     * Adds the functions of <code>table</code>, in <code>namespace</code>.
     * A function in {@link Namespace#NONE} is called without a prefix; the
     * functions of XPath 1.0 have precedence over it.
     */
    public static void setSimpleFunctionTable(Namespace namespace,
                                              SimpleFunctionTable table)
    {
        tables.put(namespace, table);
    }

    static SimpleFunctionTable getSimpleFunctionTable(Namespace namespace)
    {
        return tables.get(namespace);
    }

    /**
     * @param prefixes the prefixes used in <code>text</code>; may be null
     */
    public static VariantExpr parseVariantExpr(String text,
                                               PrefixPreferences prefixes)
        throws ParseException
    {
        try {
            return new VariantExpr(text, new BaseXPath(text, DocNavigator.INSTANCE),
                                   prefixes);
        } catch (JaxenException e) {
            // Jaxen syntax errors become a ParseException that quotes the text.
            throw new ParseException("'" + text + "', invalid expression: " +
                                     e.getMessage(), e);
        }
    }

    public static Pattern parsePattern(String text, PrefixPreferences prefixes)
        throws ParseException
    {
        VariantExpr expr = parseVariantExpr(text, prefixes);
        // The check is on the parse tree. For example, "a/b | key('k','v')/c" is accepted, while
        // "count(a)" and "1 + 2" are rejected.
        if (!isPattern(expr.getRootExpr())) {
            throw new ParseException("'" + text + "', not a pattern", null);
        }
        return new Pattern(expr);
    }

    /**
     * A pattern is a union of location paths, which may start with a call to
     * id() or key().
     */
    private static boolean isPattern(Expr expr)
    {
        if (expr instanceof UnionExpr) {
            return isPattern(((UnionExpr) expr).getLHS()) &&
                isPattern(((UnionExpr) expr).getRHS());
        } else if (expr instanceof PathExpr) {
            PathExpr path = (PathExpr) expr;
            // A path may have a filter part (the id() or key() call), a location path after it, or
            // both. Each part present must pass.
            return (path.getFilterExpr() == null || isPattern(path.getFilterExpr())) &&
                (path.getLocationPath() == null || isPattern(path.getLocationPath()));
        } else if (expr instanceof FunctionCallExpr) {
            String name = ((FunctionCallExpr) expr).getFunctionName();
            // Only the function name is checked, not the arguments.
            return "id".equals(name) || "key".equals(name);
        }
        // Any location path is accepted, whether relative or absolute, and with or without
        // predicates.
        return (expr instanceof LocationPath);
    }
}

package com.obdelio.xml.xpath;

import java.util.ArrayList;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.XNode;

/**
 * The context of the evaluation of an expression: a stack of variable
 * scopes. A variable is looked up from the innermost scope outwards.
 */
public class ExprContext
{
    /**
     * The innermost scope is the last one in the list.
     */
    private final ArrayList<LinearHashtable<String,Variant>> scopes =
        new ArrayList<LinearHashtable<String,Variant>>();

    public void pushVariables(LinearHashtable<String,Variant> variables)
    {
        scopes.add(variables);
    }

    public void popVariables()
    {
        // Pushes and pops must pair: popping with no scope left throws IndexOutOfBoundsException.
        scopes.remove(scopes.size() - 1);
    }

    /**
     * Calls function <code>localName</code> (no namespace), unknown to
     * XPath 1.0 and to the function tables. Returns null: this context
     * provides no function; a subclass may.
     */
    public Variant callFunction(String localName, Variant[] args, XNode contextNode)
        throws EvalException
    {
        return null;
    }

    /**
     * Returns the value of variable <code>name</code>; null if undefined.
     */
    public Variant getVariable(String name)
    {
        for (int i = scopes.size() - 1; i >= 0; --i) {
            Variant value = scopes.get(i).get(name);
            // A null from a scope means the name is not there, and the search goes on outwards.
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}

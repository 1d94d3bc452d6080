/*
 * Gives XPath evaluation the schema's variables and the key() function. pushVariables evaluates
 * let values in order and hands them to the inherited ExprContext. callFunction answers key() by
 * walking the whole document of the context node and testing each element and attribute against
 * the named KeySpec. No index is built, so each key() call rescans the tree.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.Variant;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The context of the expressions of a Schematron schema: its variables and
 * its keys (function <tt>key(NAME, VALUE)</tt>).
 */
public class ValidateExprContext extends ExprContext
{
    /**
     * The URL of the schema; may be null.
     */
    public URL defaultBaseURL;

    /**
     * Searched in array order; when two keys share a name, the first one wins.
     */
    private final KeySpec[] keys;

    public ValidateExprContext(KeySpec[] keys)
    {
        this.keys = keys;
    }

    /**
     * Evaluates <code>variables</code>, in order, against <code>node</code>
     * and pushes their values. Each may refer to those before it.
     *
     * @return the values pushed
     */
    public LinearHashtable<String,Variant> pushVariables(LetVariable[] variables, XNode node)
        throws EvalException
    {
        LinearHashtable<String,Variant> values = new LinearHashtable<String,Variant>();
        // The table is pushed empty and then filled, which is how each variable can refer to those
        // evaluated before it in the same call.
        pushVariables(values);
        for (LetVariable variable : variables) {
            values.put(variable.name, variable.value.eval(node, this));
        }
        return values;
    }

    public Variant callFunction(String localName, Variant[] args, XNode contextNode)
        throws EvalException
    {
        if (!"key".equals(localName)) {
            return null;
        }
        if (args.length != 2) {
            throw new EvalException("key(): two arguments expected");
        }
        // The key name is the string value of the first argument, so a node-set argument uses its
        // string value.
        String name = args[0].convertToString();
        for (KeySpec key : keys) {
            if (key.name.equals(name)) {
                ArrayList<XNode> found = new ArrayList<XNode>();
                // The search starts at the document, so key() covers the whole tree wherever the
                // context node is.
                find(contextNode.document(), key, args[1], found);
                return new Variant(found);
            }
        }
        throw new EvalException("key(): no key named '" + name + "'");
    }

    private void find(Node node, KeySpec key, Variant value, List<XNode> found)
        throws EvalException
    {
        if (node instanceof com.obdelio.xml.doc.Element) {
            // An element is tested before its attributes and children, so found ends up in
            // document order.
            if (key.match.matches(node, this) && matches(key.use.eval(node, this), value)) {
                found.add(node);
            }
            for (Iterator<com.obdelio.xml.doc.Attribute> i =
                     ((com.obdelio.xml.doc.Element) node).getAttributes(); i.hasNext(); ) {
                XNode attribute = i.next();
                if (key.match.matches(attribute, this) &&
                    matches(key.use.eval(attribute, this), value)) {
                    found.add(attribute);
                }
            }
        }
        // Recursion depth equals the depth of the tree, and non-element nodes are visited only to
        // reach their children.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            find(child, key, value, found);
        }
    }

    /**
     * As XSLT's key(): a node-set value matches if one of its nodes does.
     */
    private static boolean matches(Variant use, Variant value)
    {
        // True if any string of value is among the strings of use. For example, use giving "a" and
        // "b" and value "b" gives true; an empty node-set on either side gives false.
        List<String> uses = strings(use);
        for (String v : strings(value)) {
            if (uses.contains(v)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> strings(Variant v)
    {
        ArrayList<String> list = new ArrayList<String>();
        if (v.isNodeSet()) {
            for (XNode n : v.getNodes()) {
                // Each node's string value is taken through a one-node Variant, so a node-set
                // yields one string per node instead of only its first.
                list.add(new Variant(java.util.Collections.singletonList(n)).convertToString());
            }
        } else {
            list.add(v.convertToString());
        }
        return list;
    }
}

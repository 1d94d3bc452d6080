package com.obdelio.xml.xed;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.VariantExpr;

/**
 * <tt>set-attribute ELEMENTS NAME VALUE</tt>: sets attribute NAME of each
 * element selected by XPath expression ELEMENTS to the string value of XPath
 * expression VALUE, evaluated with that element as context node.
 */
final class SetAttributeCmd extends Command
{
    public void executeCommand(Object[] args, XNode at, ExprContext context,
                               Script script, Console console)
        throws Exception
    {
        // The message names the command in quotes, so Script rethrows it unwrapped.
        if (args.length != 3) {
            throw new IllegalArgumentException(
                "command 'set-attribute': 3 arguments expected");
        }
        // Parsed at every execution, because each argument may contain substituted parameter
        // values.
        VariantExpr elements = ExprParser.parseVariantExpr((String) args[0], Script.PREFIXES);
        Name name = Name.get((String) args[1]);
        VariantExpr value = ExprParser.parseVariantExpr((String) args[2], Script.PREFIXES);
        // A result that is not a node-set gives an empty list, so nothing is set. Selected nodes
        // that are not elements are skipped.
        for (XNode node : elements.eval(at, context).getNodes()) {
            if (node instanceof Element) {
                ((Element) node).putAttribute(
                    name, value.eval(node, context).convertToString());
            }
        }
    }
}

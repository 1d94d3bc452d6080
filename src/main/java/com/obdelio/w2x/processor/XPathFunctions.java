package com.obdelio.w2x.processor;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.SimpleFunctionTable;
import com.obdelio.xml.xpath.Variant;

import java.util.List;

/**
 * The XPath functions of the XED scripts, which read the properties attached
 * by <tt>parse-styles</tt> to the context element:
 * <ul>
 * <li><tt>has-class(NAME)</tt>: true if the element has class NAME;
 * <li><tt>style(NAME)</tt>: the value of property NAME of its
 * <tt>style</tt>, "" if none.
 * </ul>
 */
public final class XPathFunctions implements SimpleFunctionTable
{
	public Variant call(String localName, Variant[] args, XNode contextNode,
		ExprContext context)
		throws EvalException
	{
		// Names other than these two give null rather than an error.
		if (!"has-class".equals(localName) && !"style".equals(localName))
			return null;
		// Checked before the context node, so a wrong argument count fails even off an element.
		if (args.length != 1)
			throw new EvalException(localName + "(): one argument expected");

		String name = args[0].convertToString();
		if (!(contextNode instanceof Element))
			return new Variant("has-class".equals(localName)? Boolean.FALSE : "");
		Element elem = (Element) contextNode;

		if ("has-class".equals(localName))
		{
			List<String> classes = ParseStylesCmd.getClassProperty(elem);
			return new Variant(Boolean.valueOf(classes != null && classes.contains(name)));
		}

		LinearHashtable<String,String> style = ParseStylesCmd.getStyleProperty(elem);
		String value = (style == null)? null : style.get(name);
		return new Variant((value == null)? "" : value);
	}
}

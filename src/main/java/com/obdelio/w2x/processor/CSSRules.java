package com.obdelio.w2x.processor;

import com.obdelio.util.LinearHashtable;

import java.util.Iterator;

/**
 * The CSS rules of a document, by selector, in the order they were first
 * put.
 */
public final class CSSRules
{
	private final LinearHashtable<String,CSSRule> rules = 
		new LinearHashtable<String,CSSRule>();

	/**
	 * Adds <code>rule</code>; when a rule with the same selector is already
	 * there, the declarations of <code>rule</code> are merged into it.
	 */
	void put(CSSRule rule)
	{
		// A merged rule keeps the place of the first rule put with that selector.
		CSSRule existing = rules.get(rule.selector);
		if (existing == null)
			rules.put(rule.selector, rule);
		else
			existing.merge(rule);
	}

	CSSRule get(String selector)
	{
		return rules.get(selector);
	}

	/**
	 * Returns the rules as CSS text, one declaration a line.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Iterator<CSSRule> i = rules.elements(); i.hasNext(); )
		{
			// Each rule is preceded by a newline and the text ends with one, so no rules gives
			// "\n".
			sb.append('\n');
			i.next().toString(sb);
		}
		sb.append('\n');
		return sb.toString();
	}
}

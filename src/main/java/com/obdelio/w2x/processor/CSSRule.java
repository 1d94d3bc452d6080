/*
 * Holds one CSS rule, a selector plus a table of declarations. The table can be filled from a
 * style attribute string, from an array of "name: value" declarations, or by merging another rule,
 * and a later declaration replaces an earlier one with the same name. Serialization writes each
 * declaration as "name: value;" in sorted order. The static toString also serves other tables; a
 * newline separator gives the indented block form.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.KeyValuePair;
import com.obdelio.util.LinearHashtable;

import java.util.Arrays;
import java.util.Iterator;

final class CSSRule
{
	public final String selector;
	public final LinearHashtable<String,String> properties;	

	public CSSRule(String selector)
	{
		this.selector = selector;
		this.properties = new LinearHashtable<String,String>();
	}
	
	public String getProperty(String name)
	{
		return properties.get(name);	
	}
	
	/**
	 * A null value removes name instead of storing it.
	 */
	public String setProperty(String name, String value)
	{
		if (value == null)
			return properties.remove(name);
		else
			return properties.put(name, value);
	}
	
	/**
	 * Returns false on the first malformed declaration; declarations accepted before it stay in
	 * the table.
	 */
	public boolean setProperties(String styleAttribute)
	{
		return addProperties(
			com.obdelio.w2x.docx.toxhtml.Util.splitStyleProps(styleAttribute),
			properties);
	}
		
	public static boolean addProperties(String[] declarations, 
		LinearHashtable<String,String> declarationTable)
	{
		// An empty array returns true. Parsing stops at the first bad declaration, and the entries
		// already put remain, so the table may be left partly filled.
		for (String decl : declarations)
		{
			int k = decl.indexOf(':');
			// k <= 0 rejects both a missing colon (-1) and an empty name before the colon (0),
			// e.g. ": red".
			if (k <= 0)
				return false;

			String name = decl.substring(0, k).trim();
			String value = decl.substring(k+1).trim();
			// After trimming, a blank name or value such as "color:  " is rejected.
			if (name.length() <= 0 || value.length() <= 0)
				return false;
				
			// Replace existing declaration...
			declarationTable.put(name, value);
		}

		return true;
	}
	
	/**
	 * Copies every declaration of rule into this one; for a name present in both, the value from
	 * rule wins.
	 */
	public void merge(CSSRule rule)
	{
		Iterator<KeyValuePair<String,String>> i = rule.properties.entries();		
		while (i.hasNext())
		{
			KeyValuePair<String,String> entry = i.next();
			
			// Replace existing declaration...
			properties.put(entry.key, entry.value);
		}
	}
		
	public void clearProperties()
	{
		properties.clear();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		toString(sb);
		return sb.toString();
	}
	
	public void toString(StringBuilder sb)
	{
		sb.append(selector);
		sb.append(" {\n");
		toString(properties, '\n', sb);
		sb.append("\n}");
	}

	// +-----------------------------------------------------------------------
	// | Utilities
	// +-----------------------------------------------------------------------
		
	/**
	 * Constant.
	 */
	public static final CSSRule[] EMPTY_LIST = new CSSRule[0];
		
	/**
	 * Each "key: value" string is built first so the whole set can be sorted. E.g. {margin=0,
	 * color=red} with separator ' ' gives "color: red; margin: 0;", and with '\n' gives each
	 * declaration on its own line, indented by four spaces.
	 */
	public static void toString(
		LinearHashtable<String,String> properties, char separator,
		StringBuilder sb)
	{
		String[] decls = new String[properties.size()];		
		StringBuilder tmp = new StringBuilder();
		
		int k = 0;
		Iterator<KeyValuePair<String,String>> i = properties.entries();		
		while (i.hasNext())
		{
			KeyValuePair<String,String> property = i.next();
			tmp.setLength(0);
			tmp.append(property.key);
			tmp.append(": ");
			tmp.append(property.value);
			
			decls[k++] = tmp.toString();
		}
		
		// Sorting gives a fixed alphabetical order whatever order entries() yields.
		if (k > 1)
			Arrays.sort(decls);
			
		boolean is_block = (separator == '\n');
		for (int j = 0; j < k; ++j)
		{
			if (j > 0)
				sb.append(separator);
			if (is_block)
				sb.append("    "); // indent declarations in block form
			
			sb.append(decls[j]);
			sb.append(';');
		}
	}
}

package com.obdelio.w2x.processor;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The elements of XHTML 1.0 Transitional and which elements each one may
 * contain.
 */
public final class HTMLElements
{
	/**
	 * del, ins and script are in both INLINE and BLOCK, so FLOW repeats them; the HashSet keeps
	 * one of each.
	 */
	private static final String INLINE = 
		"a abbr acronym applet b basefont bdo big br button cite code del dfn " +
		"em font i iframe img input ins kbd label map object q s samp script " +
		"select small span strike strong sub sup textarea tt u var";

	private static final String BLOCK = 
		"address blockquote center del dir div dl fieldset form h1 h2 h3 h4 " +
		"h5 h6 hr ins isindex menu noframes noscript ol p pre script table ul";

	private static final String FLOW = BLOCK + " " + INLINE;

	/**
	 * Element names followed by the names of their possible children.
	 */
	private static final String[][] CONTENT_MODELS = {
		{ "p h1 h2 h3 h4 h5 h6 pre a abbr acronym b bdo big caption cite code " +
		  "dfn dt em font i kbd label legend q s samp small span strike " +
		  "strong sub sup tt u var", INLINE },
		{ "address", INLINE + " p" },
		{ "blockquote body button center dd del div fieldset form iframe ins " +
		  "li noframes noscript td th", FLOW + " legend" },
		{ "object applet", FLOW + " param" },
		{ "ul ol dir menu", "li" },
		{ "dl", "dt dd" },
		{ "table", "caption col colgroup thead tfoot tbody tr" },
		{ "thead tbody tfoot", "tr" },
		{ "tr", "th td" },
		{ "colgroup", "col" },
		{ "map", BLOCK + " area" },
		{ "select", "optgroup option" },
		{ "optgroup", "option" },
		{ "html", "head body" },
		{ "head", "title base meta link style script object" },
		{ "title style option textarea area base basefont br col hr img " +
		  "input isindex link meta param", "" },
	};

	private static final HashMap<Name,HashSet<Name>> models = 
		new HashMap<Name,HashSet<Name>>();

	/**
	 * All containers of one row share the same HashSet instance. A name listed in two rows would
	 * keep only the later row's set.
	 */
	static
	{
		for (String[] model : CONTENT_MODELS)
		{
			HashSet<Name> children = new HashSet<Name>();
			for (String child : model[1].split(" "))
			{
				// Skips the empty token of an empty model, so the elements of the last row map to
				// an empty set and still count for has().
				if (child.length() > 0)
					children.add(Name.get(Namespace.XHTML, child));
			}
			for (String container : model[0].split(" "))
				models.put(Name.get(Namespace.XHTML, container), children);
		}
	}

	private HTMLElements()
	{
	}

	/**
	 * Tests whether <code>name</code> is the name of an XHTML element.
	 */
	public static boolean has(Name name)
	{
		// Only names in the first column of CONTENT_MODELS count; a name listed only as a child,
		// such as script, gives false.
		return models.containsKey(name);
	}

	/**
	 * Tests whether XHTML element <code>container</code> may contain 
	 * element <code>child</code>.
	 */
	public static boolean mayContain(Name container, Name child)
	{
		HashSet<Name> children = models.get(container);
		// An unknown container gives false instead of an exception.
		return children != null && children.contains(child);
	}
}

/*
 * Implements the parse-styles command. It gathers the CSS from style elements and linked text/css
 * stylesheets in the root's first child element, and parses it into rules stored as a document
 * property. It then walks every element, moving its class and style attributes into element
 * properties. The style and link elements and the attributes are removed from the tree as they are
 * read, so afterwards this data lives only in the properties named in the style namespace. A bad
 * stylesheet aborts with an exception quoting the nearby text. A bad style attribute only drops
 * that element's style property and reports an error on the console.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.LoadSource;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The <tt>parse-styles</tt> command: parses the CSS style sheets of a 
 * document and the <tt>class</tt> and <tt>style</tt> attributes of its 
 * elements and stores the result as properties.
 */
public final class ParseStylesCmd extends Command
{
	// +-----------------------------------------------------------------------
	// | Overriding/implementing Command
	// +-----------------------------------------------------------------------

	// @Inherited
	public void executeCommand(Object[] args, XNode at, ExprContext context, 
		Script script, Console console)
		throws Exception
	{
		// No arguments are accepted; the command acts on the document that contains the node it
		// runs at.
		parseArguments(args, StringUtil.EMPTY_LIST,
                "parse-styles", at, context, script);

		execute(at.document(), console);		
	}
	
	// +-----------------------------------------------------------------------
	// | Implementation
	// +-----------------------------------------------------------------------

	public void execute(Document doc, Console console) throws Exception
	{
		// A fresh rule set is attached before parsing, so the property exists even when the
		// document has no CSS.
		CSSRules cssRules = newRulesProperty(doc);		
		Element startElem = doc.getRootElement();		
		
		String cssText = getCSS(startElem);
		if (cssText != null)
			parseRules(cssText, cssRules);
		
		process(startElem, console);
	}
		
	/**
	 * Returns null when no CSS text was collected, including when every sheet is empty.
	 */
	private static String getCSS(Element startElem) throws Exception
	{
		StringBuilder sb = new StringBuilder();
			
		// Only direct children of the root's first child element are examined.
		Element headElem = startElem.getChildElement(0);
		if (headElem != null)
		{
			Node child = headElem.getFirstChild();
			while (child != null)
			{
				// The next sibling is read before the current child may be removed, so removal
				// does not break the walk.
				Node next = child.getNextSibling();
				
				if (child.getType() == Node.Type.ELEMENT)
				{
					Element elem = (Element) child;
					Name name = elem.getName();

					String cssfile = null;
					
					if (name == Constants.STYLE_ELEM)
					{
						// Inline style text is used as it is; @charset rules and comments are
						// stripped only from linked sheets, by loadCSS.
						cssfile = elem.getText();						
						headElem.removeChild(elem);					
					}
					else if (name == Constants.LINK_ELEM &&
					         "stylesheet".equals(elem.getAttribute(Constants.REL_ATTR)) &&
						       "text/css".equals(elem.getAttribute(Constants.TYPE_ATTR)))
					{
						// Reached only for a link whose rel is exactly "stylesheet" and whose type
						// is exactly "text/css"; any other link is neither used nor removed.
						URL url = null;
						String href = elem.getAttribute(Constants.HREF_ATTR);
						if (href != null)
						{
							try
							{
								// href is resolved against the element's base URL; a malformed
								// result leaves url null.
								url = URLUtil.createURL(elem.getBaseURL(), href);
							}
							catch (MalformedURLException ex)
							{
								// noop								
							}
						}
						
						// The link is removed before the error check, so it is gone even when its
						// href is missing or invalid.
						headElem.removeChild(elem);

						if (url == null)
						{
							// A missing href appears in the message as an empty value.
							if (href == null)
								href = ""; // empty
							throw new RuntimeException(Msg.msg(
								"missingOrInvalidAttr", href, "href"));			
						}
							
						try
						{
							cssfile = loadCSS(url);
						}
						catch (IOException ex)
						{
							throw ex;
						}
					}
					
					if (cssfile != null)
					{
						// Sheets are joined in document order, with a newline between them.
						if (sb.length() > 0)
							sb.append('\n');
						sb.append(cssfile);
					}
				}

				child = next;
			}
		}

		return (sb.length() == 0)? null : sb.toString();
	}
	
	static String loadCSS(URL url) throws IOException
	{
		String cssfile;
		
		try
		{
			cssfile = LoadSource.loadSource(url);
		}
		catch (IOException ex)
		{
			throw new IOException(
				Msg.msg("cannotLoad", URLUtil.toLabel(url), 
					ThrowableUtil.reason(ex)));
		}

		cssfile = CHARSET_REGEX.matcher(cssfile).replaceAll("");
		cssfile = COMMENT_REGEX.matcher(cssfile).replaceAll("");
		// Normalize line ends.
		if (cssfile.indexOf("\r\n") >= 0)
			cssfile = StringUtil.replaceAll(cssfile, "\r\n", "\n");
		cssfile = cssfile.trim();	
	
		return cssfile;
	}	
			
	private static final Pattern CHARSET_REGEX = 
		Pattern.compile("@charset[^;]*;", Pattern.DOTALL);
			
	private static final Pattern COMMENT_REGEX =
		Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);

	/**
	 * Each pass reads a selector list up to '{'. splitStyleProps then consumes the declarations up
	 * to the closing '}', and one rule is added per selector. Each rule gets its own table, filled
	 * from the same declarations.
	 */
	private void parseRules(String css, CSSRules cssRules) 
		throws RuntimeException
	{
		int length = css.length();
		int pos = 0;
        int[] _pos = new int[1];
		boolean failed;
		
		failed = false; // for the moment
		while (pos < length) 
		{
			int lbrace = css.indexOf('{', pos);
			if (lbrace < pos) // No more '{': the remaining text is ignored.
				break;

			String selectorList = css.substring(pos, lbrace).trim();
			if (selectorList.length() == 0)
			{
				failed = true; // missing selector list
				break;
			}
			
        	// _pos passes the start index into splitStyleProps and brings back an index; the
        	// character just before that index must be '}' for the block to count as closed.
        	_pos[0] = lbrace + 1;
        	String[] declarations = 
        		com.obdelio.w2x.docx.toxhtml.Util.splitStyleProps(css, _pos);
        	int rbrace = _pos[0] - 1;
        	if (rbrace < 0 || rbrace >= length || css.charAt(rbrace) != '}')
        	{
        		// Missing '}'.
				failed = true;
				break;
			}

			boolean any = false;
			// E.g. "h1, h2 {color: red}" yields two rules, h1 and h2, each with color: red.
			String[] selectors = MULTI_SELECTOR_REGEX.split(selectorList, 0);
			for (String selector : selectors)
			{
				if (selector.length() <= 0) 
					// Multiple ',' or missing selector in a selector list.
					continue;
					
				CSSRule rule = new CSSRule(selector);

				// A malformed declaration aborts the whole sheet, not just this rule; rules
				// already put stay in cssRules.
				if (!CSSRule.addProperties(declarations, rule.properties))
		        {
					failed = true;
					break;
		        }
		        	        
		        cssRules.put(rule);
		        any = true;
			}

			// A selector list made only of commas yields no rule and is treated as an error.
			if (failed || !any)
			{
				failed = true;
				break;
			}
			
			pos = _pos[0];
		}

		if (failed)
		{
			// This is not so easy to do precisely. 
			
			final int BEFORE = 30;
			final int AFTER = 30; 
		
			// pos is the start of the block that failed. E.g. pos 100 previews characters 70 to
			// 130, and pos 10 previews 0 to 60; both ends are capped at the text length.
			int start = (pos > BEFORE)? (pos - BEFORE) : 0;
			int end = Math.min(pos > BEFORE ? (pos + AFTER) : 
				(start + BEFORE + AFTER), length);
			
			String preview = XMLText.collapseWhiteSpace(css.substring(start, end));
			
			throw new RuntimeException(Msg.msg("cssParseError", preview));
		}
	}
	
	private static final Pattern MULTI_SELECTOR_REGEX =
		Pattern.compile("\\s*,\\s*", Pattern.DOTALL);

	/**
	 * Depth-first over element children; each element's class and style attributes are removed
	 * before its children are visited.
	 */
	private static void process(Element elem, Console console)
	{		
		String classAttribute = 
			elem.removeAttribute(Constants.CLASS_ATTR);

		if (classAttribute != null)
		{
			// An attribute holding only whitespace gives no tokens, so no property is created, but
			// the attribute is still removed.
			String[] classes = XMLText.splitList(classAttribute);
			if (classes.length > 0)
			{
				List<String> classProp = newClassProperty(elem); 
				Collections.addAll(classProp, classes);
			}
		}
		
		String styleAttribute = 
			elem.removeAttribute(Constants.STYLE_ATTR);

		if (styleAttribute != null)
		{
			String[] declarations = 
				com.obdelio.w2x.docx.toxhtml.Util.splitStyleProps(styleAttribute);
			if (declarations.length > 0)
			{
				LinearHashtable<String,String> properties = 
					newStyleProperty(elem);
				
				// On a malformed declaration the partly filled property is removed and an error is
				// shown. The walk continues, and the style attribute stays removed.
				if (!CSSRule.addProperties(declarations, properties))
				{
					removeStyleProperty(elem);

					console.showMessage(
						Msg.msg("cssParseError", styleAttribute),
						Console.MessageType.ERROR);
				}
			}
		}
				
		Node child = elem.getFirstChild();
		while (child != null)
		{
			// Text and other non-element children are skipped.
			if (child.getType() == Node.Type.ELEMENT)
			{
				Element e = (Element) child;
				process(e, console);
			}
			
			child = child.getNextSibling();
		}													
	}
		
	// +-----------------------------------------------------------------------
	// | CSSRules as property of a document.
	// +-----------------------------------------------------------------------

	public static CSSRules newRulesProperty(XNode target)
	{
		// Returns null, attaching nothing, when the node belongs to no document.
		Document doc = target.document();
		if (doc == null)
			return null;

		CSSRules rules = new CSSRules();
		doc.putProperty(RULES_PROP, rules);
		
		return rules;
	}
	
	public static CSSRules getRulesProperty(XNode target)
	{
		Document doc = target.document();
		if (doc == null)
			return null;
		else
			return (CSSRules) doc.getProperty(RULES_PROP);
	}

	public static CSSRules removeRulesProperty(XNode target)
	{
		Document doc = target.document();
		if (doc == null)
			return null;
		else
			return (CSSRules) doc.removeProperty(RULES_PROP);
	}
	
	/**
	 * The rules, style and class properties are all named in this namespace.
	 */
	private static final Namespace STYLE_NAMESPACE =
		Namespace.get("urn:x-mlmind:namespace:style");

	/**
	 * Name of the property dynamically attached to a document.
	 *
	 * @see com.obdelio.w2x.processor.CSSRules
	 */
	private static final Name RULES_PROP = 
		Name.get(STYLE_NAMESPACE, "rules");
		
	// +-----------------------------------------------------------------------
	// | Definition and manipulation of CSS style properties as element 
	// | properties.
	// +-----------------------------------------------------------------------
	
	public static LinearHashtable<String,String> newStyleProperty(Element elem)
	{
		// Each call creates a new empty table under STYLE_PROP, which getStyleProperty returns
		// from then on.
		LinearHashtable<String,String> prop = 
			new LinearHashtable<String,String>();
		elem.putProperty(STYLE_PROP, prop);
		
		return prop;
	}
	
	public static LinearHashtable<String,String> getStyleProperty(Element elem)
	{
		LinearHashtable<String,String> result = null;

		// Null when parse-styles left no style here: no style attribute, one with no declarations,
		// or one whose declarations were malformed.
		Object prop = elem.getProperty(STYLE_PROP);
		if (prop != null)
			result = (LinearHashtable<String,String>) prop;
		
		return result;
	}
	
	public static LinearHashtable<String,String> removeStyleProperty(Element elem)
	{
		LinearHashtable<String,String> result = null;

		Object prop = elem.removeProperty(STYLE_PROP);
		if (prop != null)
			result = (LinearHashtable<String,String>) prop;
		
		return result;
	}
	
	/**
	 * Name of the property dynamically attached to an element. The value of 
	 * an attribute <tt>style</tt> is tokenized into (property, value) pairs
	 * which are saved as value of the property under <code>STYLE_PROP</code>.
	 */
	private static final Name STYLE_PROP = 
		Name.get(STYLE_NAMESPACE, "style");
		
	// +-----------------------------------------------------------------------
	// | Definition and manipulation of an element's class token-s as element 
	// | properties.
	// +-----------------------------------------------------------------------
	
	public static List<String> newClassProperty(Element elem)
	{
		// The caller appends the class tokens in attribute order; duplicates are kept.
		List<String> prop = new ArrayList<String>();
		elem.putProperty(CLASS_PROP, prop);
		
		return prop;
	}
	
	public static List<String> getClassProperty(Element elem)
	{
		List<String> result = null;

		// Null when the element had no class attribute, or one holding only whitespace.
		Object prop = elem.getProperty(CLASS_PROP);
		if (prop != null)
			result = (List<String>) prop;
		
		return result;
	}
	
	public static List<String> removeClassProperty(Element elem)
	{
		List<String> result = null;

		Object prop = elem.removeProperty(CLASS_PROP);
		if (prop != null)
			result = (List<String>) prop;
		
		return result;
	}
	
	/**
	 * Name of the property dynamically attached to an element. The value
	 * of a <tt>class</tt> attribute is tokenized into a list of 
	 * (whitespace separated) class tokens which is saved as value of the
	 * property under <code>CLASS_PROP</code>.
	 */
	private static final Name CLASS_PROP = 
		Name.get(STYLE_NAMESPACE, "class");
}

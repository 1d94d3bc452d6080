package com.obdelio.w2x.processor;

import com.obdelio.util.Console;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xed.Command;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the XED commands of the w2x scripts (<tt>w2x:xed/*.xed</tt>).
 * All work on the XHTML made by the Translator, after <tt>parse-styles</tt>
 * has moved its classes and styles into properties:
 * <ul>
 * <li><tt>parse-styles</tt>: see {@link ParseStylesCmd}.
 * <li><tt>write-styles [no-rules]</tt>: the inverse of <tt>parse-styles</tt>:
 * writes the class and style properties back as attributes and, unless
 * <tt>no-rules</tt>, the CSS rules as a <tt>style</tt> element of the head.
 * <li><tt>remove-pis TARGETS</tt>: removes the processing instructions but
 * those whose target is in the whitespace-separated list TARGETS.
 * <li><tt>expand-tabs</tt>: replaces the tab of each
 * <tt>span.role-tab</tt> by 4 non-breaking spaces.
 * <li><tt>title KEEP</tt>: a first paragraph of style Title gives its text to
 * the title of the document; it is removed unless KEEP is <tt>yes</tt>.
 * <li><tt>prune STYLES</tt>: removes the empty paragraphs, but those of the
 * styles (class names) of the whitespace-separated list STYLES, and the empty
 * spans.
 * <li><tt>convert-blocks MAPPINGS</tt> and <tt>convert-inlines
 * MAPPINGS</tt>: MAPPINGS is a list of <tt>CLASS SPEC</tt> separated by
 * <tt>!</tt>, where SPEC is an element name followed by attributes as in a
 * start tag (e.g. <tt>blockquote class='note'</tt>). The paragraphs (resp.
 * spans) having class CLASS become SPEC. When SPEC has the attributes
 * <tt>g:id</tt> and <tt>g:container</tt>, consecutive such paragraphs are
 * grouped in the element <tt>g:container</tt> (a SPEC); grouped in a
 * <tt>pre</tt>, they are separated by newlines.
 * <li><tt>semantic</tt>: turns direct formatting into <tt>b</tt>,
 * <tt>i</tt>, <tt>u</tt>, <tt>sup</tt>, <tt>sub</tt>, then drops all styles
 * and classes but those set by a mapping and the <tt>role-*</tt> ones;
 * spans left without a class are replaced by their contents.
 * <li><tt>sections</tt>: groups each heading and what follows it, up to the
 * next heading of the same or a higher level, in a
 * <tt>div class="role-section"</tt>.
 * <li><tt>wrap-inlines ALLOW_FLOW</tt>: unless ALLOW_FLOW is <tt>yes</tt>,
 * wraps the inline content found directly in <tt>body</tt>, <tt>div</tt> and
 * <tt>blockquote</tt> in <tt>p</tt> elements.
 * </ul>
 */
public final class RegisterCmds
{
	private RegisterCmds()
	{
	}

	public static void registerAll()
	{
		Command.register("parse-styles", new ParseStylesCmd());
		Command.register("write-styles", new WriteStyles());
		Command.register("remove-pis", new RemovePIs());
		Command.register("expand-tabs", new ExpandTabs());
		Command.register("title", new Title());
		Command.register("prune", new Prune());
		Command.register("convert-blocks", new Convert(true));
		Command.register("convert-inlines", new Convert(false));
		Command.register("semantic", new Semantic());
		Command.register("sections", new Sections());
		Command.register("wrap-inlines", new WrapInlines());
	}

	// +-----------------------------------------------------------------------
	// | Helpers
	// +-----------------------------------------------------------------------

	private static final Name MAPPED_PROP = Name.get(
		Namespace.get("urn:x-w2x:namespace:xed"), "mapped");

	/**
	 * The elements that end a run of inline content in wrap-inlines.
	 */
	private static final List<String> BLOCKS = Arrays.asList(
		"address", "blockquote", "center", "div", "dl", "fieldset", "form", "h1",
		"h2", "h3", "h4", "h5", "h6", "hr", "noscript", "ol", "p", "pre",
		"table", "ul");

	private static Element xhtml(String localName)
	{
		return new Element(Name.get(Namespace.XHTML, localName));
	}

	private static boolean is(Node node, String localName)
	{
		return node instanceof Element &&
			((Element) node).getName() == Name.get(Namespace.XHTML, localName);
	}

	private static boolean isHeading(Node node)
	{
		return node instanceof Element &&
			((Element) node).getName().namespace == Namespace.XHTML &&
			((Element) node).getName().localPart.matches("h[1-6]");
	}

	private static boolean hasClass(Element elem, String name)
	{
		List<String> classes = ParseStylesCmd.getClassProperty(elem);
		return classes != null && classes.contains(name);
	}

	private static Element body(XNode at)
	{
		Element root = at.document().getRootElement();
		// The body is taken to be the second child element of the root. With only one child
		// element, the root is used.
		Element body = root.getChildElement(1);
		return (body != null)? body : root;
	}

	/**
	 * Returns the elements of the subtree of <code>e</code>, in document 
	 * order; a list which the commands may change the tree while they 
	 * iterate over it.
	 */
	private static List<Element> elements(Element e, List<Element> list)
	{
		// The list is a snapshot. Elements detached later are still visited, and elements added
		// later are not.
		list.add(e);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				elements((Element) n, list);
		}
		return list;
	}

	/**
	 * Replaces <code>e</code> by <code>replacement</code>, which gets its
	 * children.
	 */
	private static void replace(Element e, Element replacement)
	{
		// The replacement is inserted before e is removed, since e marks the position.
		e.getParent().insertChild(replacement, e);
		e.getParent().removeChild(e);
		// This loop ends only because appending a child detaches it from e.
		while (e.getFirstChild() != null)
			replacement.appendChild(e.getFirstChild());
	}

	/**
	 * Replaces <code>e</code> by its children.
	 */
	private static void unwrap(Element e)
	{
		Node parent = e.getParent();
		// Children are inserted before e one at a time, so they keep their order.
		while (e.getFirstChild() != null)
			parent.insertChild(e.getFirstChild(), e);
		parent.removeChild(e);
	}

	private static String[] splitArgs(Object[] args)
	{
		StringBuilder sb = new StringBuilder();
		// All arguments are joined before splitting, so "a b" as one argument and a, b as two give
		// the same list.
		for (Object arg : args)
			sb.append(arg).append(' ');
		return XMLText.splitList(sb.toString());
	}

	private static String firstArg(Object[] args)
	{
		// Only the first argument counts, trimmed; with none it is "".
		return (args.length == 0)? "" : String.valueOf(args[0]).trim();
	}

	private static boolean isEmpty(Element e)
	{
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Any child element, even an empty one, makes e non-empty. Whitespace-only text,
			// comments and processing instructions do not.
			if (n instanceof Element || 
				(n instanceof Text && ((Text) n).text.trim().length() > 0))
				return false;
		}
		return true;
	}

	// +-----------------------------------------------------------------------
	// | Commands
	// +-----------------------------------------------------------------------

	private static final class WriteStyles extends Command
	{
		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
			throws Exception
		{
			// The only option accepted is no-rules, so any option left means no-rules.
			String[] options = parseArguments(args, new String[] { "no-rules" },
				"write-styles", at, context, script);
			Element root = at.document().getRootElement();
			// Removed even with no-rules, so in that case the rules never reach the output.
			CSSRules rules = ParseStylesCmd.removeRulesProperty(at);
			if (rules != null && options.length == 0)
			{
				Element style = xhtml("style");
				style.putAttribute(Constants.TYPE_ATTR, "text/css");
				style.appendChild(new Text(rules.toString()));
				// The head is taken to be the first child element of the root.
				root.getChildElement(0).appendChild(style);
			}

			// Covers the head too, not only the body.
			for (Element e : elements(root, new ArrayList<Element>()))
			{
				List<String> classes = ParseStylesCmd.removeClassProperty(e);
				if (classes != null && !classes.isEmpty())
					e.putAttribute(Constants.CLASS_ATTR, String.join(" ", classes));
				LinearHashtable<String,String> style = ParseStylesCmd.removeStyleProperty(e);
				if (style != null && style.size() > 0)
				{
					StringBuilder sb = new StringBuilder();
					CSSRule.toString(style, ' ', sb);
					e.putAttribute(Constants.STYLE_ATTR, sb.toString());
				}
				// Cleared so that a later convert can map the element again.
				e.removeProperty(MAPPED_PROP);
			}
		}
	}

	private static final class RemovePIs extends Command
	{
		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
		{
			List<String> except = Arrays.asList(splitArgs(args));
			Document doc = at.document();
			ArrayList<Node> parents = new ArrayList<Node>(
				elements(doc.getRootElement(), new ArrayList<Element>()));
			// The document itself is added so that processing instructions outside the root
			// element are removed too.
			parents.add(doc);
			for (Node parent : parents)
			{
				for (Node n = parent.getFirstChild(); n != null; )
				{
					// Taken before n may be removed.
					Node next = n.getNextSibling();
					if (n instanceof ProcessingInstruction &&
						!except.contains(((ProcessingInstruction) n).target))
						parent.removeChild(n);
					n = next;
				}
			}
		}
	}

	private static final class ExpandTabs extends Command
	{
		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
		{
			parseArguments(args, StringUtil.EMPTY_LIST, "expand-tabs", at, context, script);
			for (Element e : elements(body(at), new ArrayList<Element>()))
			{
				if (is(e, "span") && hasClass(e, "role-tab"))
				{
					// Whatever the tab span held is replaced by the four no-break spaces.
					while (e.getFirstChild() != null)
						e.removeChild(e.getFirstChild());
					e.appendChild(new Text("\u00A0\u00A0\u00A0\u00A0"));
				}
			}
		}
	}

	private static final class Title extends Command
	{
		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
		{
			// Only the first child element of body is checked; text before it is ignored.
			Element first = body(at).getChildElement(0);
			if (first == null || !hasClass(first, "p-Title"))
				return;
			Element head = at.document().getRootElement().getChildElement(0);
			// Every title element of the head gets the text.
			for (int i = 0; head.getChildElement(i) != null; ++i)
			{
				Element title = head.getChildElement(i);
				if (is(title, "title"))
				{
					while (title.getFirstChild() != null)
						title.removeChild(title.getFirstChild());
					title.appendChild(new Text(first.getText().trim()));
				}
			}
			// The paragraph is removed unless the argument is exactly "yes", even when the head
			// has no title.
			if (!"yes".equals(firstArg(args)))
				first.getParent().removeChild(first);
		}
	}

	private static final class Prune extends Command
	{
		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
		{
			List<String> preserved = Arrays.asList(splitArgs(args));
			for (Element e : elements(body(at), new ArrayList<Element>()))
			{
				if (!isEmpty(e))
					continue;
				List<String> classes = ParseStylesCmd.getClassProperty(e);
				if (is(e, "p"))
				{
					boolean keep = false;
					// An empty paragraph is kept if any one of its classes is listed. With no
					// class it is always removed.
					for (int i = 0; classes != null && i < classes.size(); ++i)
						keep |= preserved.contains(classes.get(i));
					if (!keep)
						e.getParent().removeChild(e);
				}
				else if (is(e, "span") && e.getFirstChild() == null &&
					(classes == null || !String.join(" ", classes).contains("role-")))
				{
					// Reached only for a span with no child node at all, whitespace included, and
					// with no class containing "role-" anywhere. The classes are joined and
					// searched as one string.
					e.getParent().removeChild(e);
				}
			}
		}
	}

	/**
	 * An element to be made: a name and attributes, as in a start tag.
	 */
	private static final class Spec
	{
		String name;
		String[] attributes;

		Spec(String spec)
		{
			spec = spec.trim();
			int i = 0;
			while (i < spec.length() && !Character.isWhitespace(spec.charAt(i)))
				++i;
			name = spec.substring(0, i);
			// The rest is read as pseudo-attributes, as in processing instruction data, with names
			// and values alternating. Null means it could not be parsed.
			attributes = ProcessingInstruction.parsePseudoAttributes(spec.substring(i));
			if (name.length() == 0 || attributes == null)
				throw new IllegalArgumentException("'" + spec + "', invalid element");
			for (int j = 1; j < attributes.length; j += 2)
				attributes[j] = XMLText.unescapeXML(attributes[j]);
		}

		String get(String attribute)
		{
			// The first attribute of this name wins; null if it is absent.
			for (int j = 0; j < attributes.length; j += 2)
			{
				if (attributes[j].equals(attribute))
					return attributes[j+1];
			}
			return null;
		}

		Element create()
		{
			Element e = xhtml(name);
			for (int j = 0; j < attributes.length; j += 2)
			{
				// g: attributes only steer grouping and are never output.
				if (attributes[j].startsWith("g:"))
					continue;
				// The class goes to the class property, not an attribute, so semantic keeps it and
				// write-styles writes it out.
				if ("class".equals(attributes[j]))
					Collections.addAll(ParseStylesCmd.newClassProperty(e),
						XMLText.splitList(attributes[j+1]));
				else
					e.putAttribute(Name.get(attributes[j]), attributes[j+1]);
			}
			// Marks the element as mapped: convert skips it, semantic keeps all its classes, and
			// write-styles clears the mark.
			e.putProperty(MAPPED_PROP, Boolean.TRUE);
			return e;
		}
	}

	private static final class Convert extends Command
	{
		private final boolean blocks;

		Convert(boolean blocks)
		{
			this.blocks = blocks;
		}

		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
		{
			// All mappings come from the first argument, split at '!'. Empty mappings are skipped.
			for (String mapping : StringUtil.split(firstArg(args), '!'))
			{
				mapping = mapping.trim();
				// Only a space separates CLASS from SPEC. A mapping with a class and no SPEC hands
				// Spec an empty string, which throws.
				int space = mapping.indexOf(' ');
				if (mapping.length() == 0)
					continue;
				String style = (space < 0)? mapping : mapping.substring(0, space);
				Spec spec = new Spec(mapping.substring(style.length()));
				String container = spec.get("g:container");
				// A group never spans two mappings.
				Element group = null;
				for (Element e : elements(body(at), new ArrayList<Element>()))
				{
					// Elements marked as mapped are skipped. An element with several mapped
					// classes therefore gets only the first mapping that names one of them, and
					// elements made by an earlier mapping are never converted again.
					if (!hasClass(e, style) || e.getProperty(MAPPED_PROP) != null ||
						!(blocks? (is(e, "p") || isHeading(e)) : is(e, "span")))
						continue;
					Element converted = spec.create();
					if (container == null)
					{
						replace(e, converted);
						continue;
					}
					// Grouped with the previous one if it is its previous sibling.
					Node previous = e.getPreviousSibling();
					while (previous instanceof Text && ((Text) previous).text.trim().length() == 0)
						previous = previous.getPreviousSibling();
					if (group == null || previous != group)
					{
						group = new Spec(container).create();
						e.getParent().insertChild(group, e);
					}
					else if (is(group, "pre"))
						group.appendChild(new Text("\n"));
					e.getParent().removeChild(e);
					group.appendChild(converted);
					while (e.getFirstChild() != null)
						converted.appendChild(e.getFirstChild());
				}
			}
		}
	}

	private static final class Semantic extends Command
	{
		private static final String[][] FORMATS = {
			{ "font-weight", "bold", "b" },
			{ "font-style", "italic", "i" },
			{ "text-decoration", "underline", "u" },
			{ "vertical-align", "super", "sup" },
			{ "vertical-align", "sub", "sub" },
		};

		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
		{
			parseArguments(args, StringUtil.EMPTY_LIST, "semantic", at, context, script);
			for (Element e : elements(body(at), new ArrayList<Element>()))
			{
				// The style property is removed from every element, but only spans turn it into
				// wrappers.
				LinearHashtable<String,String> style = ParseStylesCmd.removeStyleProperty(e);
				if (style != null && is(e, "span"))
				{
					for (String[] format : FORMATS)
					{
						String value = style.get(format[0]);
						if (value != null && value.contains(format[1]))
						{
							Element wrapper = xhtml(format[2]);
							// Each matching row wraps the span's current content, so later rows
							// end up outermost: bold plus italic gives span > i > b > text. The
							// value is matched as a substring, so "underline line-through" also
							// gives u, while a weight of "700" gives no b.
							while (e.getFirstChild() != null)
								wrapper.appendChild(e.getFirstChild());
							e.appendChild(wrapper);
						}
					}
				}

				List<String> classes = ParseStylesCmd.getClassProperty(e);
				// Mapped elements keep all their classes; others keep only role-* ones. An emptied
				// list is removed so that the span test below sees null.
				if (classes != null && e.getProperty(MAPPED_PROP) == null)
				{
					classes.removeIf(c -> !c.startsWith("role-"));
					if (classes.isEmpty())
						ParseStylesCmd.removeClassProperty(e);
				}
				// A span with no class left and no id is replaced by its contents, wrappers
				// included.
				if (is(e, "span") && ParseStylesCmd.getClassProperty(e) == null &&
					e.getAttribute(Constants.ID_ATTR) == null)
					unwrap(e);
			}
		}
	}

	private static final class Sections extends Command
	{
		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
		{
			parseArguments(args, StringUtil.EMPTY_LIST, "sections", at, context, script);
			Element body = body(at);
			ArrayList<Node> children = new ArrayList<Node>();
			// All children are detached first, then appended back in order into body or into the
			// innermost open section.
			while (body.getFirstChild() != null)
				children.add(body.removeChild(body.getFirstChild()));

			ArrayList<Element> sections = new ArrayList<Element>();
			ArrayList<Integer> levels = new ArrayList<Integer>();
			for (Node n : children)
			{
				if (isHeading(n))
				{
					// The level is the digit of h1 to h6.
					int level = ((Element) n).getName().localPart.charAt(1) - '0';
					// Open sections form a stack, with levels kept parallel to sections. A heading
					// closes every open section of the same or a deeper level: h1, h2, p, h3, h2
					// gives div(h1, div(h2, p, div(h3)), div(h2)). Nodes before the first heading
					// stay in body.
					while (!levels.isEmpty() && levels.get(levels.size() - 1) >= level)
					{
						levels.remove(levels.size() - 1);
						sections.remove(sections.size() - 1);
					}
					Element section = xhtml("div");
					ParseStylesCmd.newClassProperty(section).add("role-section");
					(sections.isEmpty()? body : sections.get(sections.size() - 1))
						.appendChild(section);
					sections.add(section);
					levels.add(level);
				}
				(sections.isEmpty()? body : sections.get(sections.size() - 1)).appendChild(n);
			}
		}
	}

	private static final class WrapInlines extends Command
	{
		public void executeCommand(Object[] args, XNode at, ExprContext context,
			Script script, Console console)
		{
			// Only the exact argument "yes" turns the command off.
			if ("yes".equals(firstArg(args)))
				return;
			for (Element e : elements(body(at), new ArrayList<Element>()))
			{
				if (!is(e, "body") && !is(e, "div") && !is(e, "blockquote"))
					continue;
				Element p = null;
				for (Node n = e.getFirstChild(); n != null; )
				{
					// Taken before n moves into p.
					Node next = n.getNextSibling();
					// An element outside the XHTML namespace, or not listed in BLOCKS, counts as
					// inline.
					boolean block = n instanceof Element &&
						((Element) n).getName().namespace == Namespace.XHTML &&
						BLOCKS.contains(((Element) n).getName().localPart);
					// A block ends the open paragraph; the next inline content starts a new one.
					if (block)
						p = null;
					else if (p != null || n instanceof Element ||
						(n instanceof Text && ((Text) n).text.trim().length() > 0))
					{
						// Whitespace-only text opens no paragraph but joins one already open, as
						// do comments and processing instructions.
						if (p == null)
						{
							p = xhtml("p");
							// The paragraph takes the place of the first inline node.
							e.insertChild(p, n);
						}
						p.appendChild(n);
					}
					n = next;
				}
			}
		}
	}
}

/*
 * Builds a Web Help from the split pages. prepare walks every element of every page and records
 * each index term with its "page#id" target. write copies the bundled CSS and script into
 * NAME_files and builds the start page: a Contents/Index tab bar, a TOC with toggles, and an
 * iframe named wh-content that the tab links target. When terms were found, it also writes the
 * index page. indexTerms is state shared between prepare and write, so write sees the terms of the
 * last prepare.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Same as {@link SplitStep}, but <tt>out-file</tt> is the start page of a
 * Web Help: a table of contents pane, whose entries having sub-entries can
 * be collapsed (collapsed at first when <tt>wh-collapse-toc</tt> is yes, the
 * default), beside the pages. When the document has index terms
 * (<tt>span class="role-index-term" title="TERM"</tt>), an index page
 * <tt>NAME_index.EXT</tt> lists them. The style sheet and script of the Web 
 * Help are copied to folder <tt>NAME_files</tt>.
 */
public class WebHelpStep extends SplitStep
{
	/**
	 * Each entry is {term text, "pageFile#id"}, in document order across the pages.
	 */
	private final ArrayList<String[]> indexTerms = new ArrayList<String[]>();

	public WebHelpStep(String stepName)
	{
		super(stepName);
	}

	/**
	 * Collects the index terms, giving an id to those which have none.
	 */
	protected void prepare(List<Page> pages)
	{
		// Cleared so that a reused step instance does not carry terms from an earlier document.
		indexTerms.clear();
		for (Page page : pages)
			collectTerms(page.doc.getRootElement(), page);
	}

	private void collectTerms(Element e, Page page)
	{
		String classes = e.getAttribute(Constants.CLASS_ATTR);
		String term = e.getAttribute(Name.get("title"));
		// contains is a substring test on the whole class attribute, so "x role-index-term y"
		// matches.
		if (classes != null && classes.contains("role-index-term") && term != null)
		{
			// A generated id counts the terms collected so far, across all pages: a third term
			// without an id gets "_it3w".
			if (e.getAttribute(Constants.ID_ATTR) == null)
				e.putAttribute(Constants.ID_ATTR, "_it" + (indexTerms.size() + 1) + "w");
			indexTerms.add(new String[] { 
				term, page.fileName + "#" + e.getAttribute(Constants.ID_ATTR) });
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Only child elements are visited, since text and other nodes carry no attributes.
			if (n instanceof Element)
				collectTerms((Element) n, page);
		}
	}

	protected void write(Document doc, List<Page> pages, List<Heading> headings,
		File outFile, Map<String,String> parameters)
		throws Exception
	{
		File dir = outFile.getParentFile();
		// name is the out-file name without its extension, so the resources folder and the index
		// file are named after it.
		String name = FileUtil.setExtension(outFile, null).getName();
		String ext = getPageExtension(outFile);
		File filesDir = new File(dir, name + "_files");
		filesDir.mkdirs();
		for (String resource : new String[] { "webhelp.css", "webhelp.js" })
		{
			try (InputStream in = WebHelpStep.class.getResourceAsStream(
				"/w2x_resources/webhelp/" + resource))
			{
				// REPLACE_EXISTING lets a rerun overwrite the copies made by an earlier
				// conversion.
				Files.copy(in, new File(filesDir, resource).toPath(), 
					StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The folder name is URI-quoted so that a name with spaces still works as a relative href
		// from the start page, which sits in the same folder.
		String files = URIComponent.quotePath(filesDir.getName()) + "/";

		Document start = newPage(doc, getTitle(doc));
		// Relies on newPage giving a root with head as child element 0 and body as child element
		// 1.
		Element head = start.getRootElement().getChildElement(0);
		Element link = xhtml("link");
		link.putAttribute(Constants.REL_ATTR, "stylesheet");
		link.putAttribute(Constants.TYPE_ATTR, "text/css");
		link.putAttribute(Constants.HREF_ATTR, files + "webhelp.css");
		head.appendChild(link);
		Element script = xhtml("script");
		script.putAttribute(Constants.TYPE_ATTR, "text/javascript");
		script.putAttribute(Name.get("src"), files + "webhelp.js");
		// The single-space text gives the element content, so it is not written as an empty
		// element.
		script.appendChild(new Text(" "));
		head.appendChild(script);

		Element body = start.getRootElement().getChildElement(1);
		Element nav = xhtml("div");
		nav.putAttribute(Constants.ID_ATTR, "wh-nav");
		body.appendChild(nav);
		Element tabs = xhtml("p");
		nav.appendChild(tabs);
		// pages.get(0) needs at least one page. The Contents tab reopens the first page in the
		// frame.
		tabs.appendChild(link(pages.get(0).fileName, Msg.msg("whContents")));
		// The index page and its tab exist only when prepare found terms.
		if (!indexTerms.isEmpty())
		{
			String indexName = name + "_index." + ext;
			writeIndex(doc, new File(dir, indexName));
			tabs.appendChild(new Text(" | "));
			tabs.appendChild(link(indexName, Msg.msg("whIndex")));
		}

		Element toc = tocList(headings, 0, headings.size(), "wh-content");
		toc.putAttribute(Constants.CLASS_ATTR, "wh-toc");
		// wh-collapse-toc defaults to true, so entries start as wh-collapsed unless the parameter
		// says otherwise.
		boolean collapse = getBooleanParameter(parameters, "wh-collapse-toc", true);
		setToggles(toc, collapse? "wh-collapsed" : "wh-expanded");
		nav.appendChild(toc);

		Element frame = xhtml("iframe");
		frame.putAttribute(Constants.ID_ATTR, "wh-content");
		frame.putAttribute(Name.get("name"), "wh-content");
		frame.putAttribute(Name.get("src"), pages.get(0).fileName);
		frame.appendChild(new Text(" "));
		body.appendChild(frame);
		SaveStep.save(start, outFile);
	}

	private static Element link(String href, String text)
	{
		// The target wh-content loads the page into the iframe instead of replacing the start
		// page.
		Element a = xhtml("a");
		a.putAttribute(Constants.HREF_ATTR, href);
		a.putAttribute(Name.get("target"), "wh-content");
		a.appendChild(new Text(text));
		return a;
	}

	/**
	 * Each entry having sub-entries gets a toggle and the given class.
	 */
	private static void setToggles(Element list, String state)
	{
		// Stops when getChildElement returns null, that is, past the last child element.
		for (int i = 0; list.getChildElement(i) != null; ++i)
		{
			Element li = list.getChildElement(i);
			// Child element 1 of an entry is its nested list. An entry that holds only its link
			// gets no toggle.
			Element sublist = li.getChildElement(1);
			if (sublist != null)
			{
				li.putAttribute(Constants.CLASS_ATTR, state);
				Element toggle = xhtml("span");
				toggle.putAttribute(Constants.CLASS_ATTR, "wh-toggle");
				toggle.putAttribute(Name.get("onclick"), "whToggle(this.parentNode)");
				toggle.appendChild(new Text(" "));
				// The toggle goes before the entry's first child, and its click passes the li to
				// the script function whToggle.
				li.insertChild(toggle, li.getFirstChild());
				setToggles(sublist, state);
			}
		}
	}

	/**
	 * Writes the index: the terms sorted, "MAIN:SUB" terms under MAIN.
	 */
	private void writeIndex(Document doc, File file)
		throws Exception
	{
		// Case-insensitive maps sort terms ignoring case and merge spellings that differ only in
		// case. "Apple" and "apple" share one entry, keyed by the first spelling seen.
		TreeMap<String,TreeMap<String,List<String>>> index = 
			new TreeMap<String,TreeMap<String,List<String>>>(String.CASE_INSENSITIVE_ORDER);
		for (String[] term : indexTerms)
		{
			// The term is split at its first colon: "Color: red" gives main "Color" and sub "red".
			// "Color" gives sub "", which holds the main term's own links and sorts first.
			int colon = term[0].indexOf(':');
			String main = ((colon < 0)? term[0] : term[0].substring(0, colon)).trim();
			String sub = (colon < 0)? "" : term[0].substring(colon + 1).trim();
			index.computeIfAbsent(main, 
				k -> new TreeMap<String,List<String>>(String.CASE_INSENSITIVE_ORDER))
				.computeIfAbsent(sub, k -> new ArrayList<String>()).add(term[1]);
		}

		Document page = newPage(doc, Msg.msg("whIndex"));
		Element body = page.getRootElement().getChildElement(1);
		Element h1 = xhtml("h1");
		h1.appendChild(new Text(Msg.msg("whIndex")));
		body.appendChild(h1);
		Element ul = xhtml("ul");
		ul.putAttribute(Constants.CLASS_ATTR, "wh-index");
		body.appendChild(ul);
		for (String main : index.keySet())
		{
			Element li = xhtml("li");
			ul.appendChild(li);
			Element sublist = null;
			for (Map.Entry<String,List<String>> entry : index.get(main).entrySet())
			{
				Element item = li;
				if (entry.getKey().length() > 0)
				{
					// The nested list is created on first need. If the main term had no links of
					// its own, its text is added first so the list has a label.
					if (sublist == null)
					{
						if (li.getFirstChild() == null)
							li.appendChild(new Text(main));
						sublist = xhtml("ul");
						li.appendChild(sublist);
					}
					item = xhtml("li");
					sublist.appendChild(item);
				}
				int n = 0;
				for (String href : entry.getValue())
				{
					Element a = xhtml("a");
					a.putAttribute(Constants.HREF_ATTR, href);
					// The first link shows the term, later ones show their number: three links to
					// "Color" read "Color [2] [3]". n is increased inside the test, so "[n]" uses
					// the new count, and a space precedes every link after the first.
					a.appendChild(new Text((n++ == 0)? 
						((item == li)? main : entry.getKey()) : "[" + n + "]"));
					if (n > 1)
						item.appendChild(new Text(" "));
					item.appendChild(a);
				}
			}
		}
		SaveStep.save(page, file);
	}
}

/*
 * Splits an XHTML document into page files, then writes a table of contents and a frameset that
 * shows it beside the pages. process loads the document if needed and calls split. split takes the
 * body's nodes out of the input document and deals them into new Page documents, gives ids to
 * headings, and records which page holds each id or name. It then builds the Heading list and
 * rewrites links that point from one page to another. After that, process copies the referenced
 * resources, writes each page and calls write. getPageDirectory, getPageExtension, prepare,
 * writePage and write are the hooks a subclass can override.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.URLUtil;
import com.obdelio.w2x.docx.toxhtml.Constants;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Input state[0] must be an XHTML Document or File. Splits it into pages, 
 * one before each heading of level &lt;= <tt>split-before-level</tt> (0, the
 * default, means 1), and writes them beside <tt>out-file</tt>: named after
 * the id of their heading when <tt>use-id-as-filename</tt> is yes, else 
 * <tt>NAME_N.EXT</tt> for <tt>out-file</tt> <tt>NAME.EXT</tt>. The links 
 * between pages are fixed and the resources the pages reference copied 
 * beside them if needed. Then writes <tt>out-file</tt>: a frameset showing 
 * the table of contents (<tt>NAME_toc.EXT</tt>) and the pages. Output 
 * state[0] is <tt>out-file</tt>.
 */
public class SplitStep extends ProcessStep
{
	/**
	 * A page: its file name, its title and its document.
	 */
	protected static final class Page
	{
		/**
		 * Name relative to the page folder; fixLinks and Heading.href use it as the prefix of
		 * cross-page links.
		 */
		public String fileName;
		/**
		 * The trimmed text of the heading that opened the page, or the document title for a
		 * leading page that starts without a heading.
		 */
		public String title;
		/**
		 * Built by newPage; split moves the body nodes into the second child element of its root.
		 */
		public Document doc;
	}

	/**
	 * A heading: its level (1 to 6), text and the URI of its page and id.
	 */
	protected static final class Heading
	{
		/**
		 * Computed by headingLevel; tocList nests the headings by comparing these levels.
		 */
		public int level;
		public String text;
		/**
		 * Page file name, then '#', then the heading id, e.g. "report_2.html#_h3".
		 */
		public String href;
	}

	private static final Name ID = Constants.ID_ATTR;

	public SplitStep(String stepName)
	{
		super(stepName);
	}

	// @Inherited
	public void process(Object[] state, Map<String,String> parameters,
		int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		Document doc;
		if (state[0] instanceof Document)
			doc = (Document) state[0];
		else if (state[0] instanceof File)
			doc = LoadDocument.load(FileUtil.fileToURL((File) state[0]), 64*1024,
				null, null, null);
		else
		{
			// The return lets the compiler treat doc as definitely assigned on every path that
			// reaches the code below.
			illegalState(Document.class);
			return;
		}

		File outFile = getFileParameter(parameters, "out-file", null);
		if (outFile == null)
			missingParameter("out-file");
		// Making the path absolute keeps getParentFile non-null for a bare name such as
		// "out.html", which getPageDirectory and write both rely on.
		outFile = outFile.getAbsoluteFile();

		progress(Msg.msg("splitStep", outFile), progressState, monitor);
		debugParameters(parameters, monitor);

		// A value of 0 is turned into 1 when split is called below.
		int level = getIntParameter(parameters, "split-before-level", 0, 6, 0);
		boolean useId = getBooleanParameter(parameters, "use-id-as-filename", false);

		File pageDir = getPageDirectory(doc, outFile);
		String ext = getPageExtension(outFile);
		ArrayList<Heading> headings = new ArrayList<Heading>();
		// The base name is out-file without its extension, so "report.html" gives pages
		// "report_1.html", "report_2.html" and so on.
		List<Page> pages = split(doc, (level == 0)? 1 : level, useId, 
			FileUtil.setExtension(outFile, null).getName(), ext, headings);

		// Resources are copied only when the document was loaded from a local file, because only
		// then is there a source folder.
		File sourceDir = null;
		URL base = doc.getBaseURL();
		if (base != null && URLUtil.urlToFile(base) != null)
			sourceDir = URLUtil.urlToFile(base).getParentFile();

		prepare(pages);
		pageDir.mkdirs();
		for (Page page : pages)
		{
			// When the pages go to the source folder itself, the files are already in place and
			// are not copied.
			if (sourceDir != null && !sourceDir.equals(pageDir))
				copyResources(page.doc.getRootElement(), sourceDir, pageDir);
			writePage(page, new File(pageDir, page.fileName));
		}

		write(doc, pages, headings, outFile, parameters);
		state[0] = outFile;
	}

	/**
	 * Returns the folder where the pages are written.
	 */
	protected File getPageDirectory(Document doc, File outFile)
	{
		return outFile.getParentFile();
	}

	protected String getPageExtension(File outFile)
	{
		// An out-file with no extension gives pages and a table of contents ending in "html".
		String ext = FileUtil.getExtension(outFile);
		return (ext == null)? "html" : ext;
	}

	/**
	 * Called before the pages are written. Does nothing.
	 */
	protected void prepare(List<Page> pages)
	{
	}

	protected void writePage(Page page, File file)
		throws Exception
	{
		SaveStep.save(page.doc, file);
	}

	/**
	 * Writes the frameset and its table of contents.
	 */
	protected void write(Document doc, List<Page> pages, List<Heading> headings,
		File outFile, Map<String,String> parameters)
		throws Exception
	{
		String name = FileUtil.setExtension(outFile, null).getName();
		// For instance "report_toc.html" for the out-file "report.html".
		String tocName = name + "_toc." + getPageExtension(outFile);

		Document toc = newPage(doc, getTitle(doc));
		Element body = toc.getRootElement().getChildElement(1);
		// The link target "page" names the right-hand frame made below, so clicking a heading in
		// the table of contents opens it there.
		body.appendChild(tocList(headings, 0, headings.size(), "page"));
		SaveStep.save(toc, new File(outFile.getParentFile(), tocName));

		Document frameset = newPage(doc, getTitle(doc));
		Element html = frameset.getRootElement();
		// The frameset replaces the empty body that newPage created.
		html.removeChild(html.getChildElement(1));
		Element set = xhtml("frameset");
		set.putAttribute(Name.get("cols"), "25%,*");
		html.appendChild(set);
		set.appendChild(frame(tocName, "toc"));
		// split always returns at least one page, so the first frame opens page 1.
		set.appendChild(frame(pages.get(0).fileName, "page"));
		SaveStep.save(frameset, outFile);
	}

	private static Element frame(String src, String name)
	{
		Element frame = xhtml("frame");
		frame.putAttribute(Name.get("src"), src);
		frame.putAttribute(Name.get("name"), name);
		return frame;
	}

	// +-----------------------------------------------------------------------
	// | Splitting
	// +-----------------------------------------------------------------------

	protected static Element xhtml(String localName)
	{
		return new Element(Name.get(Namespace.XHTML, localName));
	}

	/**
	 * Returns 1 to 6 for XHTML h1 to h6 and 0 for any other node; "h3" gives '3' - '0' = 3.
	 */
	protected static int headingLevel(Node node)
	{
		if (node instanceof Element && 
			((Element) node).getName().namespace == Namespace.XHTML)
		{
			String name = ((Element) node).getName().localPart;
			if (name.matches("h[1-6]"))
				return name.charAt(1) - '0';
		}
		return 0;
	}

	/**
	 * Returns the text of the title of <code>doc</code>.
	 */
	protected static String getTitle(Document doc)
	{
		// The head is taken to be the first child element of the root. The title is matched by
		// local name only.
		Element head = doc.getRootElement().getChildElement(0);
		for (int i = 0; head != null && head.getChildElement(i) != null; ++i)
		{
			if ("title".equals(head.getChildElement(i).getName().localPart))
				return head.getChildElement(i).getText().trim();
		}
		return "";
	}

	/**
	 * Returns a new document having a copy of the head of <code>doc</code>,
	 * with this title, and an empty body.
	 */
	protected static Document newPage(Document doc, String title)
	{
		Document page = new Document();
		Element html = new Element(doc.getRootElement().getName());
		page.appendChild(html);
		Element head = doc.getRootElement().getChildElement(0);
		// The head is deep-copied, so editing its title does not touch the source document.
		Element headCopy = (head == null)? xhtml("head") : (Element) copy(head);
		html.appendChild(headCopy);
		for (int i = 0; headCopy.getChildElement(i) != null; ++i)
		{
			Element e = headCopy.getChildElement(i);
			if ("title".equals(e.getName().localPart))
			{
				while (e.getFirstChild() != null)
					e.removeChild(e.getFirstChild());
				e.appendChild(new Text(title));
			}
		}
		html.appendChild(xhtml("body"));
		// Carries the base URL of the source document over to the new page.
		page.putProperty(com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY, 
			doc.getBaseURL());
		return page;
	}

	/**
	 * Deep copy. Any node that is not an Element, Text or Comment is cast to
	 * ProcessingInstruction.
	 */
	protected static Node copy(Node node)
	{
		Node copy;
		if (node instanceof Element)
		{
			Element e = (Element) node;
			Element c = new Element(e.getName());
			c.namespaceDeclarations.addAll(e.namespaceDeclarations);
			for (Iterator<Attribute> i = e.getAttributes(); i.hasNext(); )
			{
				Attribute a = i.next();
				c.putAttribute(a.name, a.value);
			}
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				c.appendChild(copy(n));
			copy = c;
		}
		else if (node instanceof Text)
			copy = new Text(((Text) node).text);
		else if (node instanceof Comment)
			copy = new Comment(((Comment) node).text);
		else
			copy = new ProcessingInstruction(((ProcessingInstruction) node).target,
				((ProcessingInstruction) node).data);
		return copy;
	}

	/**
	 * Splits the body of <code>doc</code> (the sections made by the 
	 * <tt>sections</tt> XED command are first undone). Fills 
	 * <code>headings</code>; gives an id to the headings which have none.
	 */
	protected static List<Page> split(Document doc, int level, boolean useId,
		String baseName, String ext, List<Heading> headings)
	{
		Element body = doc.getRootElement().getChildElement(1);
		ArrayList<Node> nodes = new ArrayList<Node>();
		// flatten detaches every child of the body, so the source document keeps its head but ends
		// with an empty body.
		flatten(body, nodes);

		HashMap<String,Page> idToPage = new HashMap<String,Page>();
		ArrayList<Element> allHeadings = new ArrayList<Element>();
		ArrayList<Page> pages = new ArrayList<Page>();
		Page page = null;
		int generated = 0;
		for (Node n : nodes)
		{
			int l = headingLevel(n);
			// Headings without an id get one of the form "_h1", "_h2" and so on, taken from a
			// running counter.
			if (l > 0 && ((Element) n).getAttribute(ID) == null)
			{
				String id;
				do
					id = "_h" + (++generated);
				while (findId(body, id));
				((Element) n).putAttribute(ID, id);
			}
			// A heading at or above the split level opens a new page only if the current page's
			// body already holds something. With level 2, h1 and h2 split and h3 does not, and a
			// document that opens with an h1 does not get an empty first page.
			if (page == null || (l > 0 && l <= level && 
				page.doc.getRootElement().getChildElement(1).getFirstChild() != null))
			{
				page = new Page();
				page.title = (l > 0)? ((Element) n).getText().trim() : getTitle(doc);
				// With use-id-as-filename, a page opened by a heading is named after its id. A
				// leading page without a heading is always numbered, N being the count of pages so
				// far plus one.
				page.fileName = (useId && l > 0)? 
					((Element) n).getAttribute(ID) + "." + ext :
					baseName + "_" + (pages.size() + 1) + "." + ext;
				page.doc = newPage(doc, page.title);
				pages.add(page);
			}
			page.doc.getRootElement().getChildElement(1).appendChild(n);
			if (l > 0)
				allHeadings.add((Element) n);
			// Maps every id and name in the node's subtree to this page. A duplicate keeps the
			// last page it was seen on.
			collectIds(n, page, idToPage);
		}
		// An empty body still gives one empty page, so the list of pages is never empty.
		if (page == null)
		{
			page = new Page();
			page.title = getTitle(doc);
			page.fileName = baseName + "_1." + ext;
			page.doc = newPage(doc, page.title);
			pages.add(page);
		}

		for (Element h : allHeadings)
		{
			Heading heading = new Heading();
			heading.level = headingLevel(h);
			heading.text = h.getText().trim();
			// Every heading got an id above and was recorded by collectIds, so the lookup finds
			// its page.
			heading.href = idToPage.get(h.getAttribute(ID)).fileName + "#" + 
				h.getAttribute(ID);
			headings.add(heading);
		}

		// Links are fixed only after every page exists, because a link can point to a later page.
		for (Page p : pages)
			fixLinks(p.doc.getRootElement(), p, idToPage);
		return pages;
	}

	private static void flatten(Element parent, List<Node> nodes)
	{
		while (parent.getFirstChild() != null)
		{
			Node n = parent.removeChild(parent.getFirstChild());
			// A section div is unwrapped only when its class attribute is exactly "role-section".
			// Its children are flattened in order, in place of the div.
			if (n instanceof Element && "div".equals(((Element) n).getName().localPart) &&
				"role-section".equals(((Element) n).getAttribute(Constants.CLASS_ATTR)))
				flatten((Element) n, nodes);
			else
				nodes.add(n);
		}
	}

	private static boolean findId(Element e, String id)
	{
		if (id.equals(e.getAttribute(ID)))
			return true;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && findId((Element) n, id))
				return true;
		}
		return false;
	}

	private static void collectIds(Node n, Page page, Map<String,Page> idToPage)
	{
		if (n instanceof Element)
		{
			Element e = (Element) n;
			if (e.getAttribute(ID) != null)
				idToPage.put(e.getAttribute(ID), page);
			if (e.getAttribute(Name.get("name")) != null)
				idToPage.put(e.getAttribute(Name.get("name")), page);
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				collectIds(c, page, idToPage);
		}
	}

	private static void fixLinks(Element e, Page page, Map<String,Page> idToPage)
	{
		String href = e.getAttribute(Constants.HREF_ATTR);
		// Only fragment-only links are changed, and only when the target is on another page:
		// "#fig1" on page 3 becomes "report_1.html#fig1" if fig1 is on page 1.
		if (href != null && href.startsWith("#"))
		{
			Page target = idToPage.get(href.substring(1));
			if (target != null && target != page)
				e.putAttribute(Constants.HREF_ATTR, target.fileName + href);
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				fixLinks((Element) n, page, idToPage);
		}
	}

	/**
	 * Returns a <tt>ul</tt> listing <code>headings</code> from 
	 * <code>from</code> to <code>to</code> (excluded), nested by level.
	 */
	protected static Element tocList(List<Heading> headings, int from, int to,
		String target)
	{
		Element ul = xhtml("ul");
		int i = from;
		while (i < to)
		{
			Heading h = headings.get(i);
			int j = i + 1;
			// Collects the run of following headings that are deeper than heading i; they become
			// its nested list. Levels 1,2,2,1 give i=0, j=3, a sublist of items 1 and 2, then i=3.
			while (j < to && headings.get(j).level > h.level)
				++j;
			Element li = xhtml("li");
			Element a = xhtml("a");
			a.putAttribute(Constants.HREF_ATTR, h.href);
			if (target != null)
				a.putAttribute(Name.get("target"), target);
			a.appendChild(new Text(h.text));
			li.appendChild(a);
			if (j > i + 1)
				li.appendChild(tocList(headings, i + 1, j, target));
			ul.appendChild(li);
			i = j;
		}
		return ul;
	}

	/**
	 * Copies the files referenced by the relative <tt>src</tt> and 
	 * <tt>data</tt> attributes from <code>sourceDir</code> to 
	 * <code>targetDir</code>.
	 */
	private static void copyResources(Element e, File sourceDir, File targetDir)
		throws Exception
	{
		for (String attr : new String[] { "src", "data" })
		{
			String uri = e.getAttribute(Name.get(attr));
			// Only relative references are copied: "images/a.png" is copied, while "http:..." and
			// "/a.png" are skipped.
			if (uri != null && uri.indexOf(':') < 0 && !uri.startsWith("/"))
			{
				File source = URLUtil.urlToFile(new URL(FileUtil.fileToURL(sourceDir), uri));
				File target = URLUtil.urlToFile(new URL(FileUtil.fileToURL(targetDir), uri));
				// A reference with no matching file in the source folder is skipped. An existing
				// target file is overwritten.
				if (source != null && source.isFile())
				{
					target.getParentFile().mkdirs();
					Files.copy(source.toPath(), target.toPath(), 
						StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				copyResources((Element) n, sourceDir, targetDir);
		}
	}
}

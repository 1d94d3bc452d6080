/*
 * Converts a DOCX package, opened as a zip file, into an in-memory XHTML Document, and extracts
 * images and equation files to a resource folder beside the target XHTML file. translate loads the
 * styles, numbering and relationships into instance fields, then walks word/document.xml. Block
 * content goes through convertBlocks, convertParagraph and convertTable; runs, fields, images,
 * footnotes and equations go through convertInlines and convertRun. Classes of the styles used are
 * recorded in usedStyles during body conversion, so the title and the CSS are added to head only
 * afterwards. translate resets the per-translation fields on entry and releases the zip on exit,
 * so calls on one instance must not overlap.
 */
package com.obdelio.w2x.docx.toxhtml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.w2x.docx.image.ImageConverterFactories;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XMLWriter;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Translates a DOCX file to an XHTML document.
 *
 * <h3>The XHTML made by the Translator</h3>
 *
 * All elements are in the XHTML namespace but those of the equations
 * (MathML).
 * <ul>
 * <li><tt>head</tt> holds a <tt>meta http-equiv="Content-Type"</tt> whose
 * charset is parameter <tt>charset</tt> (UTF-8 by default; the save step
 * writes the document in it), the <tt>title</tt> (the title of the document
 * properties, else the name of the DOCX file) and one <tt>style</tt> element.
 * Its CSS has a rule per Word style used: <tt>.p-ID</tt> for a paragraph
 * style, <tt>.c-ID</tt> for a character style, <tt>.tp-ID</tt> for a table
 * style, where ID is the style id, characters other than letters, digits,
 * '-' and '_' removed. Each rule has one declaration per line: first
 * <tt>-ms-name: "Word's name";</tt>, then, for a style defined by the user
 * and when {@link #setMarkCustomStyles} is on,
 * <tt>-ms-customStyle: true;</tt>, then the formatting of the style.
 * <li>Paragraphs are <tt>p</tt>, headings (paragraphs having an outline
 * level, own or from their style, or a "heading N" style) are <tt>h1</tt> to
 * <tt>h6</tt>. Both have <tt>class="p-ID"</tt> (the default paragraph style
 * when none is specified) and their direct formatting in <tt>style</tt>.
 * A heading has as <tt>id</tt> the name of the first bookmark it contains.
 * <li>A run having a character style or direct formatting is a
 * <tt>span</tt> with <tt>class="c-ID"</tt> and/or <tt>style</tt> (e.g.
 * <tt>font-weight: bold;</tt>, <tt>font-style: italic;</tt>,
 * <tt>text-decoration: underline;</tt>, <tt>vertical-align: sub;</tt>,
 * <tt>color</tt>, <tt>font-size</tt>, <tt>font-family</tt>); other runs are
 * plain text.
 * <li>Consecutive numbered paragraphs are <tt>li</tt>s of <tt>ul</tt> (bullets)
 * or <tt>ol</tt> elements, nested by level: a nested list is in the
 * <tt>li</tt> preceding it. Each <tt>li</tt> holds its paragraph.
 * <tt>ol</tt> has a <tt>list-style-type</tt> other than decimal in
 * <tt>style</tt>.
 * <li>Tables are <tt>table class="tp-ID"</tt> with <tt>thead</tt> (repeated
 * header rows, cells <tt>th</tt>) and <tt>tbody</tt>, <tt>tr</tt>, and
 * <tt>td</tt> with <tt>colspan</tt> and <tt>rowspan</tt>. With parameter
 * <tt>set-column-number</tt>, each cell has attribute <tt>colnum</tt>, the
 * number of its first column, starting at 1. Cells hold paragraphs.
 * <li>Images are <tt>img</tt> elements with <tt>src</tt>, <tt>alt</tt>,
 * <tt>width</tt> and <tt>height</tt> in pixels. Their files are extracted to
 * the resource directory, folder <tt>NAME_files</tt> beside the XHTML file
 * <tt>NAME.EXT</tt>; the formats a browser cannot show are converted with
 * {@link ImageConverterFactories}.
 * <li>Hyperlinks are <tt>a href</tt> (<tt>#NAME</tt> for a bookmark); the
 * bookmarks are empty <tt>a id="NAME"</tt> elements (also having
 * <tt>name</tt> for <tt>version</tt> 1.0).
 * <li>A footnote reference is
 * <tt>&lt;sup class="role-footnote-ref"&gt;&lt;a id="fnrefN"
 * href="#fnN"&gt;N&lt;/a&gt;&lt;/sup&gt;</tt>; the footnotes are at the end of
 * <tt>body</tt>, in <tt>div class="role-footnotes"</tt>, each a
 * <tt>div class="role-footnote" id="fnN"</tt> whose first paragraph starts
 * with <tt>&lt;a class="role-footnote-number" href="#fnrefN"&gt;N&lt;/a&gt;</tt>.
 * <li>An index entry (XE field) is an empty
 * <tt>span class="role-index-term" title="TERM"</tt>; TERM is
 * "main:sub" for a sub-entry.
 * <li>An equation is a MathML <tt>math</tt> element (<tt>display="block"</tt>
 * for a displayed one), inline when parameter
 * <tt>create-mathml-object</tt> is no, else saved to
 * <tt>equationN.mml</tt> in the resource directory and referenced by
 * <tt>object type="application/mathml+xml" data="..."</tt>.
 * <li>A tab is <tt>&lt;span class="role-tab"&gt;TAB&lt;/span&gt;</tt>, a line
 * break <tt>br</tt>, a page break the processing instruction
 * <tt>&lt;?pagebreak?&gt;</tt> (at the position of the break, or before the
 * paragraph).
 * </ul>
 * This being the Evaluation Edition ({@link Product#isMangled}), every fifth
 * word of the text of <tt>body</tt> has its letters replaced by those 13
 * places further in the alphabet (markup and styles are kept).
 */
public final class Translator
{
    /**
     * Element namespaces are compared with these constants using ==, never equals.
     */
    private static final String W_URI =
        "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final Namespace W = Namespace.get(W_URI);
    private static final Namespace R = Namespace.get(
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    private static final Namespace M = Namespace.get(
        "http://schemas.openxmlformats.org/officeDocument/2006/math");
    private static final Namespace A = Namespace.get(
        "http://schemas.openxmlformats.org/drawingml/2006/main");
    private static final Namespace WP = Namespace.get(
        "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
    private static final Namespace V = Namespace.get("urn:schemas-microsoft-com:vml");
    private static final Namespace MC = Namespace.get(
        "http://schemas.openxmlformats.org/markup-compatibility/2006");
    private static final Namespace DC = Namespace.get("http://purl.org/dc/elements/1.1/");
    private static final Namespace X = Namespace.XHTML;

    /**
     * Receives the warnings; when it is null, warning discards them.
     */
    private Console console;
    /**
     * These options are set through setMarkCustomStyles and parseParameters and persist across
     * translations, unlike the per-translation fields below.
     */
    private boolean markCustomStyles = false;
    private String charset = "UTF-8";
    private String version = "1.0";
    private boolean createMathMLObject = true;
    private boolean lowerCaseResourceNames = false;
    private boolean setColumnNumber = false;

    // Per translation.
    private ZipFile zip;
    /**
     * Location of the DOCX file, used to build a jar: URL for each part that is parsed.
     */
    private URL docxURL;
    /**
     * Style definitions keyed by styleId, read from word/styles.xml.
     */
    private final HashMap<String,StyleDef> styles = new HashMap<String,StyleDef>();
    /**
     * Prefixed style ids (p-, c- or tp- followed by the raw id) in order of first use; getCSS
     * writes one rule for each entry.
     */
    private final LinkedHashSet<String> usedStyles = new LinkedHashSet<String>();
    private String defaultParagraphStyle;
    /**
     * Maps a numId to the numFmt values of its abstract numbering, indexed by ilvl 0 to 8.
     */
    private final HashMap<String,String[]> numberingFormats = new HashMap<String,String[]>();
    /**
     * Maps a relationship id to its target; targets inside the package get the prefix "internal:"
     * so they can be told apart from external URLs.
     */
    private HashMap<String,String> rels;
    /**
     * Maps a part name to the URI already returned by extract, so each image part is copied at
     * most once per translation.
     */
    private final HashMap<String,String> extracted = new HashMap<String,String>();
    /**
     * Referenced footnotes keyed by footnote id, in order of first reference; a footnote's
     * position here is its displayed number.
     */
    private final LinkedHashMap<String,Element> footnotes = new LinkedHashMap<String,Element>();
    /**
     * Footnote definitions keyed by id, loaded on the first reference; null before that and again
     * after convertFootnotes.
     */
    private HashMap<String,Element> footnoteDefs;
    /**
     * The NAME_files folder beside the XHTML file; null when no XHTML file was given, in which
     * case no file is written.
     */
    private File resourceDir;
    /**
     * The caller's holder; createResourceDir fills its directory field when it first creates the
     * folder.
     */
    private ResourceDirectory resources;
    /**
     * Counter that numbers the equation files equation1.mml, equation2.mml and so on.
     */
    private int equationCount;

    /**
     * One w:style: its type, id, display name, custom flag, parent style id and property elements,
     * any of which may be null.
     */
    private static final class StyleDef
    {
        String type;
        String id;
        String name;
        boolean custom;
        String basedOn;
        Element pPr;
        Element rPr;
        Element tblPr;
    }

    public void setConsole(Console console)
    {
        this.console = console;
    }

    /**
     * Specifies whether the CSS rules of the styles defined by the user have
     * declaration <tt>-ms-customStyle: true;</tt>.
     */
    public void setMarkCustomStyles(boolean mark)
    {
        markCustomStyles = mark;
    }

    /**
     * Sets the parameters: <tt>charset</tt>, <tt>version</tt> (1.0, 1.1 or
     * 5), <tt>create-mathml-object</tt>, <tt>lower-case-resource-names</tt>,
     * <tt>set-column-number</tt> (booleans: yes, no, true, false, on, off, 1,
     * 0).
     *
     * @param nameValuePairs names followed by their values
     * @throws IllegalArgumentException if a name or a value is not valid
     */
    public void parseParameters(String[] nameValuePairs)
    {
        // Names and values alternate, and a trailing name with no value is ignored. Values are
        // trimmed but names are not, so " charset" is reported as an unknown parameter.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            String name = nameValuePairs[i];
            String value = nameValuePairs[i + 1].trim();
            if ("charset".equals(name)) {
                // The charset is checked against the charsets this JVM supports, because the save
                // step writes the document in it.
                if (!Charset.isSupported(value)) {
                    throw new IllegalArgumentException(
                        "'" + value + "', unsupported charset");
                }
                charset = value;
            } else if ("version".equals(name)) {
                if (!"1.0".equals(value) && !"1.1".equals(value) && !"5".equals(value)) {
                    throw new IllegalArgumentException(
                        "'" + value + "', invalid value for parameter 'version'");
                }
                version = value;
            } else if ("create-mathml-object".equals(name)) {
                createMathMLObject = parseBoolean(name, value);
            } else if ("lower-case-resource-names".equals(name)) {
                lowerCaseResourceNames = parseBoolean(name, value);
            } else if ("set-column-number".equals(name)) {
                setColumnNumber = parseBoolean(name, value);
            } else {
                throw new IllegalArgumentException("'" + name + "', unknown parameter");
            }
        }
    }

    /**
     * Only the exact lowercase words and the digits listed are accepted, so "Yes" or "TRUE"
     * throws.
     */
    private static boolean parseBoolean(String name, String value)
    {
        if ("yes".equals(value) || "true".equals(value) || "on".equals(value) ||
            "1".equals(value)) {
            return true;
        }
        if ("no".equals(value) || "false".equals(value) || "off".equals(value) ||
            "0".equals(value)) {
            return false;
        }
        throw new IllegalArgumentException(
            "'" + value + "', invalid value for parameter '" + name + "'");
    }

    private void warning(String message)
    {
        // Warnings are silently dropped when no console was set.
        if (console != null) {
            console.showMessage(message, Console.MessageType.WARNING);
        }
    }

    /**
     * Translates <code>docxFile</code>.
     *
     * @param xhtmlFile the XHTML file which will be written (not by this
     * method); the resources are extracted beside it. May be null, in which
     * case no resource is extracted.
     * @param resources receives the resource directory, if one is created
     * @return the XHTML document
     */
    public Document translate(File docxFile, File xhtmlFile,
                              ResourceDirectory resources)
        throws IOException
    {
        // The helpers read the zip through the field; try-with-resources closes it, and finally
        // clears the field so no closed zip is left referenced.
        try (ZipFile zipFile = new ZipFile(docxFile)) {
            zip = zipFile;
            docxURL = FileUtil.fileToURL(docxFile);
            this.resources = resources;
            // For out/report.html this gives the absolute path of out/report_files; the folder is
            // created only when a resource is actually written.
            resourceDir = (xhtmlFile == null) ? null :
                new File(xhtmlFile.getAbsoluteFile().getParentFile(),
                         FileUtil.setExtension(xhtmlFile, null).getName() + "_files");
            // Clears the state left by an earlier translation on this instance.
            styles.clear();
            usedStyles.clear();
            numberingFormats.clear();
            extracted.clear();
            footnotes.clear();
            equationCount = 0;

            Element body = load("word/document.xml");
            // A missing document part and a root without w:body produce the same error.
            if (body == null || (body = child(body, W, "body")) == null) {
                throw new IOException("'" + docxFile + "' is not a DOCX file: no word/document.xml");
            }
            // Styles, numbering and relationships must be loaded before convertBlocks, which reads
            // all three.
            loadStyles();
            loadNumbering();
            rels = loadRelationships("word/_rels/document.xml.rels");

            Document doc = new Document();
            Element html = xhtml("html");
            doc.appendChild(html);
            Element head = xhtml("head");
            html.appendChild(head);
            Element meta = xhtml("meta");
            meta.putAttribute(Name.get("http-equiv"), "Content-Type");
            meta.putAttribute(Name.get("content"), "text/html; charset=" + charset);
            head.appendChild(meta);

            Element xbody = xhtml("body");
            html.appendChild(xbody);
            // convertBlocks collects footnote references while it converts the body; the footnotes
            // are then appended after the body content.
            convertBlocks(body, xbody);
            if (!footnotes.isEmpty()) {
                convertFootnotes(xbody);
            }

            // The title and the style element are added after the body so that getCSS sees every
            // style that useStyle recorded during conversion; head ends up as meta, title, style.
            Element title = xhtml("title");
            title.appendChild(new Text(getTitle(docxFile)));
            head.appendChild(title);
            Element style = xhtml("style");
            style.putAttribute(Constants.TYPE_ATTR, "text/css");
            style.appendChild(new Text(getCSS()));
            head.appendChild(style);

            // Only body is mangled, and only after the CSS has been built; a one-element array
            // acts as a word counter shared by the recursive calls.
            if (Product.isMangled()) {
                mangle(xbody, new int[1]);
            }
            return doc;
        } catch (ZipException e) {
            throw new IOException("'" + docxFile + "' is not a DOCX file: " + e.getMessage(), e);
        } finally {
            zip = null;
        }
    }

    // ------------------------------------------------------------------
    // Parts
    // ------------------------------------------------------------------

    /**
     * Returns the root element of a part; null if the part does not exist.
     */
    private Element load(String partName)
        throws IOException
    {
        // Returns null for a missing part; a parse error becomes an IOException naming the part.
        ZipEntry entry = zip.getEntry(partName);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            // The jar: URL made from the DOCX location plus "!/" and the part name is passed to
            // LoadDocument as the location of the part.
            return LoadDocument.load(in, new URL("jar:" + docxURL + "!/" + partName),
                                     null, null, null).getRootElement();
        } catch (org.xml.sax.SAXException e) {
            throw new IOException("cannot parse '" + partName + "': " + e.getMessage(), e);
        }
    }

    private HashMap<String,String> loadRelationships(String partName)
        throws IOException
    {
        HashMap<String,String> map = new HashMap<String,String>();
        Element root = load(partName);
        if (root != null) {
            // Relationship elements and their attributes are unqualified, hence the null
            // namespaces. A target such as media/image1.png is stored as
            // internal:media/image1.png, while a target with TargetMode External is stored
            // unchanged.
            for (Element rel : children(root, null, "Relationship")) {
                String target = attr(rel, null, "Target");
                if (!"External".equals(attr(rel, null, "TargetMode"))) {
                    target = "internal:" + target;
                }
                map.put(attr(rel, null, "Id"), target);
            }
        }
        return map;
    }

    private String getTitle(File docxFile)
        throws IOException
    {
        Element core = load("docProps/core.xml");
        Element title = (core == null) ? null : child(core, DC, "title");
        // A missing or blank title falls back to the DOCX file name without its extension, so
        // report.docx gives report.
        String text = (title == null) ? "" : title.getText().trim();
        return (text.length() > 0) ? text : FileUtil.setExtension(docxFile, null).getName();
    }

    private void loadStyles()
        throws IOException
    {
        Element root = load("word/styles.xml");
        // Reset first, so that a DOCX without styles.xml leaves paragraphs without a class.
        defaultParagraphStyle = null;
        if (root == null) {
            return;
        }
        for (Element s : children(root, W, "style")) {
            StyleDef def = new StyleDef();
            def.type = attr(s, W, "type");
            def.id = attr(s, W, "styleId");
            def.name = val(child(s, W, "name"));
            // customStyle counts as set for "1" or "true".
            def.custom = "1".equals(attr(s, W, "customStyle")) ||
                "true".equals(attr(s, W, "customStyle"));
            def.basedOn = val(child(s, W, "basedOn"));
            def.pPr = child(s, W, "pPr");
            def.rPr = child(s, W, "rPr");
            def.tblPr = child(s, W, "tblPr");
            // A style without an id cannot be referenced, so it is skipped after its fields have
            // been read.
            if (def.id == null) {
                continue;
            }
            styles.put(def.id, def);
            // If several paragraph styles are marked default, the last one read wins.
            if ("paragraph".equals(def.type) &&
                ("1".equals(attr(s, W, "default")) || "true".equals(attr(s, W, "default")))) {
                defaultParagraphStyle = def.id;
            }
        }
    }

    private void loadNumbering()
        throws IOException
    {
        Element root = load("word/numbering.xml");
        if (root == null) {
            return;
        }
        HashMap<String,String[]> abstractFormats = new HashMap<String,String[]>();
        for (Element abs : children(root, W, "abstractNum")) {
            // Nine slots, one for each ilvl from 0 to 8; levels outside that range are ignored,
            // and levels that are not defined stay null.
            String[] formats = new String[9];
            for (Element lvl : children(abs, W, "lvl")) {
                int ilvl = toInt(attr(lvl, W, "ilvl"), 0);
                if (ilvl >= 0 && ilvl < 9) {
                    formats[ilvl] = val(child(lvl, W, "numFmt"));
                }
            }
            abstractFormats.put(attr(abs, W, "abstractNumId"), formats);
        }
        // A w:num whose abstractNum is missing is dropped, so its paragraphs do not become list
        // items. Nums that share an abstractNum also share the same array.
        for (Element num : children(root, W, "num")) {
            String[] formats = abstractFormats.get(val(child(num, W, "abstractNumId")));
            if (formats != null) {
                numberingFormats.put(attr(num, W, "numId"), formats);
            }
        }
    }

    // ------------------------------------------------------------------
    // Blocks
    // ------------------------------------------------------------------

    private static final class OpenList
    {
        /**
         * An open ul or ol at one nesting level: its element, its ilvl, the numId that opened it,
         * and the last li, which holds any deeper list.
         */
        Element list;
        int level;
        String numId;
        Element lastItem;
    }

    private void convertBlocks(Element container, Element out)
        throws IOException
    {
        // The open lists belong to this container only; nested containers such as cells, content
        // controls and wrappers start with an empty stack.
        ArrayList<OpenList> lists = new ArrayList<OpenList>();
        for (Element e : children(container, null, null)) {
            // Elements outside the W namespace are skipped, except markup-compatibility wrappers,
            // whose chosen alternative is converted in their place.
            if (e.getName().namespace != W) {
                if (e.getName().namespace == MC) {
                    convertBlocks(alternative(e), out);
                }
                continue;
            }
            String name = e.getName().localPart;
            if ("p".equals(name)) {
                convertParagraph(e, out, lists);
            } else if ("tbl".equals(name)) {
                // A table closes every open list, so a numbered paragraph after it starts a new
                // list.
                lists.clear();
                convertTable(e, out);
            } else if ("sdt".equals(name)) {
                Element content = child(e, W, "sdtContent");
                if (content != null) {
                    convertBlocks(content, out);
                }
            } else if ("customXml".equals(name) || "ins".equals(name) ||
                       "smartTag".equals(name)) {
                // These wrappers hold ordinary blocks, so their children are converted as if they
                // stood here.
                convertBlocks(e, out);
            } else if ("bookmarkStart".equals(name)) {
                // Between blocks: kept with the next paragraph, if any.
                addBookmark(e, out);
            }
        }
    }

    private Element alternative(Element alternateContent)
    {
        // Fallback is preferred over Choice; when neither exists the result is null, and
        // children(null) then gives the caller nothing to convert.
        Element fallback = child(alternateContent, MC, "Fallback");
        return (fallback != null) ? fallback : child(alternateContent, MC, "Choice");
    }

    private void convertParagraph(Element p, Element out, ArrayList<OpenList> lists)
        throws IOException
    {
        Element pPr = child(p, W, "pPr");
        String styleId = val(child(pPr, W, "pStyle"));
        // A missing or unknown paragraph style is replaced by the default paragraph style, which
        // may itself be null.
        if (styleId == null || !styles.containsKey(styleId)) {
            styleId = defaultParagraphStyle;
        }

        int level = outlineLevel(pPr, styleId);
        // Outline level 0 gives h1, and level 5 or higher gives h6.
        Element xp = xhtml((level >= 0) ? "h" + Math.min(level + 1, 6) : "p");
        if (styleId != null) {
            xp.putAttribute(Constants.CLASS_ATTR, useStyle("p-", styleId));
        }
        String css = paragraphCSS(pPr);
        if (css.length() > 0) {
            xp.putAttribute(Constants.STYLE_ATTR, css);
        }
        // The pagebreak instruction is appended to out before the paragraph or before the list
        // that holds it.
        if (pPr != null && isOn(child(pPr, W, "pageBreakBefore"))) {
            out.appendChild(new ProcessingInstruction("pagebreak", ""));
        }

        Element numPr = findNumPr(pPr, styleId);
        String numId = (numPr == null) ? null : val(child(numPr, W, "numId"));
        // numId 0, a missing numId or a numId absent from numbering.xml makes a plain paragraph
        // and closes all open lists.
        if (numId == null || "0".equals(numId) || !numberingFormats.containsKey(numId)) {
            lists.clear();
            out.appendChild(xp);
        } else {
            addListItem(xp, out, lists, numId, toInt(val(child(numPr, W, "ilvl")), 0));
        }

        // A new Inline is created for each paragraph, so field state never carries over from one
        // paragraph to the next.
        Inline inline = new Inline(xp);
        convertInlines(p, inline);

        // A heading takes the name of its first bookmark as its id.
        if (level >= 0) {
            // Only direct children are searched. The first empty a with an id is a bookmark anchor
            // from addBookmark; its id moves to the heading and the anchor is removed.
            for (Node n = xp.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "a".equals(((Element) n).getName().localPart) &&
                    ((Element) n).getAttribute(Constants.ID_ATTR) != null &&
                    n.getFirstChild() == null) {
                    xp.putAttribute(Constants.ID_ATTR,
                                    ((Element) n).getAttribute(Constants.ID_ATTR));
                    xp.removeChild(n);
                    break;
                }
            }
        }
    }

    /**
     * Nests list items by level. With numId 5 and levels 0, 1, 1, 0: the first item creates an ol
     * in out holding li A; level 1 opens a list inside A holding li B; the next level 1 adds li C
     * beside B; level 0 closes the inner list and adds li D after A.
     */
    private void addListItem(Element xp, Element out, ArrayList<OpenList> lists,
                             String numId, int level)
    {
        // Closes every list deeper than this paragraph.
        while (!lists.isEmpty() && lists.get(lists.size() - 1).level > level) {
            lists.remove(lists.size() - 1);
        }
        OpenList top = lists.isEmpty() ? null : lists.get(lists.size() - 1);
        // At the same level, a different numId closes the current list so that a new one is
        // started.
        if (top != null && top.level == level && !top.numId.equals(numId)) {
            lists.remove(lists.size() - 1);
            top = lists.isEmpty() ? null : lists.get(lists.size() - 1);
        }
        if (top == null || top.level < level) {
            // The level is clamped to 0..8 to index the format array; a null format gives an ol
            // with the default decimal numbering.
            String format = numberingFormats.get(numId)[Math.min(Math.max(level, 0), 8)];
            OpenList list = new OpenList();
            list.list = xhtml("bullet".equals(format) ? "ul" : "ol");
            String type = LIST_STYLE_TYPES.get(format);
            if (type != null) {
                list.list.putAttribute(Constants.STYLE_ATTR, "list-style-type: " + type + ";");
            }
            list.level = level;
            list.numId = numId;
            if (top == null) {
                out.appendChild(list.list);
            } else {
                // A deeper list goes inside the last li of its parent list, and an empty li is
                // created to hold it if there is none.
                if (top.lastItem == null) {
                    top.lastItem = xhtml("li");
                    top.list.appendChild(top.lastItem);
                }
                top.lastItem.appendChild(list.list);
            }
            lists.add(list);
            top = list;
        }
        Element li = xhtml("li");
        top.list.appendChild(li);
        li.appendChild(xp);
        top.lastItem = li;
    }

    /**
     * Maps numFmt values to CSS list-style-type values; any other format, decimal included, gets
     * no style attribute.
     */
    private static final HashMap<String,String> LIST_STYLE_TYPES = new HashMap<String,String>();
    static {
        LIST_STYLE_TYPES.put("lowerLetter", "lower-alpha");
        LIST_STYLE_TYPES.put("upperLetter", "upper-alpha");
        LIST_STYLE_TYPES.put("lowerRoman", "lower-roman");
        LIST_STYLE_TYPES.put("upperRoman", "upper-roman");
    }

    private Element findNumPr(Element pPr, String styleId)
    {
        // A numPr on the paragraph itself wins; otherwise the basedOn chain of its style is
        // searched, nearest style first.
        Element numPr = child(pPr, W, "numPr");
        for (StyleDef s = styles.get(styleId); numPr == null && s != null;
             s = styles.get(s.basedOn)) {
            numPr = child(s.pPr, W, "numPr");
        }
        return numPr;
    }

    /**
     * Returns the outline level (0 to 8) of a paragraph; -1 for body text.
     */
    private int outlineLevel(Element pPr, String styleId)
    {
        // An outlineLvl on the paragraph wins. Otherwise each style along the basedOn chain is
        // checked for its own outlineLvl, then for a name of the form "heading N": "heading 2"
        // gives '2' - '1' = 1, charAt(8) being the digit.
        String level = val(child(pPr, W, "outlineLvl"));
        for (StyleDef s = styles.get(styleId); level == null && s != null;
             s = styles.get(s.basedOn)) {
            level = val(child(s.pPr, W, "outlineLvl"));
            if (level == null && s.name != null &&
                s.name.toLowerCase().matches("heading [1-9]")) {
                level = Integer.toString(s.name.charAt(8) - '1');
            }
        }
        // A missing or unparsable level gives -1, and values above 8 are also treated as body
        // text.
        int n = toInt(level, -1);
        return (n > 8) ? -1 : n;
    }

    // ------------------------------------------------------------------
    // Tables
    // ------------------------------------------------------------------

    private void convertTable(Element tbl, Element out)
        throws IOException
    {
        // The table is appended to out at once, while tbody is appended last so that any thead
        // comes before it.
        Element table = xhtml("table");
        out.appendChild(table);
        Element tblPr = child(tbl, W, "tblPr");
        String styleId = val(child(tblPr, W, "tblStyle"));
        if (styleId != null && styles.containsKey(styleId)) {
            table.putAttribute(Constants.CLASS_ATTR, useStyle("tp-", styleId));
        }
        // Borders come from the table's own tblBorders or from any style in its basedOn chain;
        // when found, the table collapses its borders and each cell gets a 1px border.
        boolean borders = hasBorders(child(tblPr, W, "tblBorders"));
        for (StyleDef s = styles.get(styleId); !borders && s != null; s = styles.get(s.basedOn)) {
            borders = hasBorders(child(s.tblPr, W, "tblBorders"));
        }
        if (borders) {
            table.putAttribute(Constants.STYLE_ATTR, "border-collapse: collapse;");
        }

        Element thead = null;
        Element tbody = xhtml("tbody");
        // Maps a grid column index to the cell that started a vertical merge still open in that
        // column.
        HashMap<Integer,Element> merging = new HashMap<Integer,Element>();
        for (Element tr : children(tbl, W, "tr")) {
            boolean header = isOn(child(child(tr, W, "trPr"), W, "tblHeader"));
            Element xtr = xhtml("tr");
            // A row counts as a header only before the first body row; a header flag on a later
            // row produces an ordinary row of td cells.
            if (header && tbody.getFirstChild() == null) {
                if (thead == null) {
                    thead = xhtml("thead");
                    table.appendChild(thead);
                }
                thead.appendChild(xtr);
            } else {
                header = false;
                tbody.appendChild(xtr);
            }

            // column counts grid columns: gridBefore skips leading columns, and each cell advances
            // it by its gridSpan, at least 1.
            int column = 0;
            Element gridBefore = child(child(tr, W, "trPr"), W, "gridBefore");
            column += toInt(val(gridBefore), 0);
            for (Element tc : children(tr, W, "tc")) {
                Element tcPr = child(tc, W, "tcPr");
                int span = Math.max(1, toInt(val(child(tcPr, W, "gridSpan")), 1));
                Element vMerge = child(tcPr, W, "vMerge");
                String merge = (vMerge == null) ? null : attr(vMerge, W, "val");
                // A continuation cell adds 1 to the rowspan of the open cell in its column and
                // produces no element, so restart, continue, continue over three rows gives
                // rowspan 3. A continuation with no open merge becomes an ordinary cell.
                if (vMerge != null && !"restart".equals(merge) && merging.containsKey(column)) {
                    Element first = merging.get(column);
                    first.putAttribute(Name.get("rowspan"), Integer.toString(
                        toInt(first.getAttribute(Name.get("rowspan")), 1) + 1));
                    column += span;
                    continue;
                }

                Element cell = xhtml(header ? "th" : "td");
                xtr.appendChild(cell);
                if (span > 1) {
                    cell.putAttribute(Name.get("colspan"), Integer.toString(span));
                }
                if (setColumnNumber) {
                    // colnum counts from 1, so the first cell of a row with gridBefore 2 gets
                    // colnum 3.
                    cell.putAttribute(Name.get("colnum"), Integer.toString(column + 1));
                }
                if (borders) {
                    cell.putAttribute(Constants.STYLE_ATTR, "border: 1px solid black;");
                }
                // A cell that is not a restart closes any merge still open in its column.
                if ("restart".equals(merge)) {
                    merging.put(column, cell);
                } else {
                    merging.remove(column);
                }
                // The cell content is converted as blocks, with a list stack of its own.
                convertBlocks(tc, cell);
                column += span;
            }
        }
        table.appendChild(tbody);
    }

    private static boolean hasBorders(Element tblBorders)
    {
        // Returns true when any side has a val other than none or nil; a null tblBorders gives
        // false.
        for (Element border : children(tblBorders, W, null)) {
            String v = attr(border, W, "val");
            if (v != null && !"none".equals(v) && !"nil".equals(v)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Inlines
    // ------------------------------------------------------------------

    /**
     * Where the inline content goes, and the state of the complex fields.
     */
    private final class Inline
    {
        /**
         * The element that receives inline content; hyperlinks and field results replace it while
         * they are converted and restore it afterwards.
         */
        Element out;
        /**
         * Stack of open complex fields, innermost last; each entry holds the instruction
         * StringBuilder, a drop flag and the target at begin. The flag stays null until separate,
         * then becomes TRUE to drop the result or FALSE to keep it.
         */
        final ArrayList<Object[]> fields = new ArrayList<Object[]>();

        Inline(Element out)
        {
            this.out = out;
        }

        void text(String text)
        {
            // Merges with a preceding Text node, so consecutive plain runs produce a single text
            // node.
            Node last = out.getLastChild();
            if (last instanceof Text) {
                ((Text) last).text += text;
            } else {
                out.appendChild(new Text(text));
            }
        }
    }

    private void convertInlines(Element parent, Inline inline)
        throws IOException
    {
        for (Element e : children(parent, null, null)) {
            Namespace ns = e.getName().namespace;
            String name = e.getName().localPart;
            // oMathPara gives a displayed (block) equation and oMath an inline one.
            if (ns == M && ("oMath".equals(name) || "oMathPara".equals(name))) {
                convertEquation(e, inline.out, "oMathPara".equals(name));
            } else if (ns == MC) {
                convertInlines(alternative(e), inline);
            } else if (ns != W) {
                continue;
            } else if ("r".equals(name)) {
                convertRun(e, inline);
            } else if ("hyperlink".equals(name)) {
                Element a = xhtml("a");
                String href = attr(e, W, "anchor");
                // The relationship id may be missing or unknown; only the anchor is then used.
                String target = rels.get(attr(e, R, "id"));
                if (target != null && !target.startsWith("internal:")) {
                    // An external target gets the anchor as its fragment; an internal or missing
                    // target with an anchor gives "#anchor"; with neither, the a has no href.
                    href = target + ((href == null) ? "" : "#" + href);
                } else if (href != null) {
                    href = "#" + href;
                }
                if (href != null) {
                    a.putAttribute(Constants.HREF_ATTR, href);
                }
                inline.out.appendChild(a);
                // The link content is converted into a, then the previous target is restored.
                Element saved = inline.out;
                inline.out = a;
                convertInlines(e, inline);
                inline.out = saved;
            } else if ("bookmarkStart".equals(name)) {
                addBookmark(e, inline.out);
            } else if ("fldSimple".equals(name)) {
                Element saved = inline.out;
                // A null result, as for an XE field, drops the field's displayed content;
                // otherwise that content goes into the returned element.
                Element result = fieldStart(attr(e, W, "instr"), inline.out);
                if (result != null) {
                    inline.out = result;
                    convertInlines(e, inline);
                    inline.out = saved;
                }
            } else if ("ins".equals(name) || "smartTag".equals(name) ||
                       "customXml".equals(name)) {
                convertInlines(e, inline);
            } else if ("sdt".equals(name)) {
                Element content = child(e, W, "sdtContent");
                if (content != null) {
                    convertInlines(content, inline);
                }
            }
        }
    }

    private void addBookmark(Element bookmarkStart, Element out)
    {
        String name = attr(bookmarkStart, W, "name");
        // A bookmark without a name, or named _GoBack, produces no anchor.
        if (name == null || "_GoBack".equals(name)) {
            return;
        }
        // Every character other than an ASCII letter, digit, _, . or - becomes _, and a first
        // character that is neither a letter nor _ gets a _ prefix, so "1 Intro" becomes
        // "_1_Intro".
        name = name.replaceAll("[^A-Za-z0-9_.-]", "_");
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
            name = "_" + name;
        }
        Element a = xhtml("a");
        a.putAttribute(Constants.ID_ATTR, name);
        // Version 1.0 output also puts the anchor name in a name attribute.
        if ("1.0".equals(version)) {
            a.putAttribute(Name.get("name"), name);
        }
        out.appendChild(a);
    }

    /**
     * Handles a field: returns the element receiving its result, or null if
     * the result is to be dropped.
     */
    private Element fieldStart(String instruction, Element out)
    {
        String instr = (instruction == null) ? "" : instruction.trim();
        String arg = null;
        // arg is the text between the first two double quotes, if any, so for XE "Fruit:Apple" it
        // is Fruit:Apple.
        int q1 = instr.indexOf('"');
        int q2 = (q1 < 0) ? -1 : instr.indexOf('"', q1 + 1);
        if (q2 > q1) {
            arg = instr.substring(q1 + 1, q2);
        }
        // XE always returns null, so any result is dropped; it emits the marker span only when it
        // has a quoted term.
        if (instr.startsWith("XE")) {
            if (arg != null) {
                Element term = xhtml("span");
                term.putAttribute(Constants.CLASS_ATTR, "role-index-term");
                term.putAttribute(Name.get("title"), arg);
                out.appendChild(term);
            }
            return null;
        }
        if (instr.startsWith("HYPERLINK") && arg != null) {
            Element a = xhtml("a");
            // The \l switch marks a bookmark in the document: HYPERLINK \l "Intro" gives href
            // "#Intro".
            boolean local = instr.matches("HYPERLINK\\s+\\\\l.*");
            a.putAttribute(Constants.HREF_ATTR, local ? "#" + arg : arg);
            out.appendChild(a);
            return a;
        }
        // Any other field keeps its result in place.
        return out;
    }

    private void convertRun(Element r, Inline inline)
        throws IOException
    {
        Element rPr = child(r, W, "rPr");
        String styleId = val(child(rPr, W, "rStyle"));
        String css = runCSS(rPr);
        Element target = inline.out;
        Element span = null;
        // The span is built here but attached by appendTo only when content is added, so a run
        // with nothing to show leaves no empty span.
        if ((styleId != null && styles.containsKey(styleId)) || css.length() > 0) {
            span = xhtml("span");
            if (styleId != null && styles.containsKey(styleId)) {
                span.putAttribute(Constants.CLASS_ATTR, useStyle("c-", styleId));
            }
            if (css.length() > 0) {
                span.putAttribute(Constants.STYLE_ATTR, css);
            }
        }

        for (Element e : children(r, null, null)) {
            String name = e.getName().localPart;
            Namespace ns = e.getName().namespace;
            // For compatibility wrappers inside a run, only the drawings of the chosen alternative
            // are kept.
            if (ns == MC) {
                Element alt = alternative(e);
                if (alt != null) {
                    for (Element d : children(alt, W, "drawing")) {
                        appendTo(inline, span, convertDrawing(d));
                    }
                }
                continue;
            }
            if (ns != W) {
                continue;
            }
            if ("fldChar".equals(name)) {
                String type = attr(e, W, "fldCharType");
                // begin pushes a field with an empty instruction, a null flag and the current
                // target.
                if ("begin".equals(type)) {
                    inline.fields.add(new Object[] { new StringBuilder(), null, inline.out });
                } else if ("separate".equals(type) && !inline.fields.isEmpty()) {
                    Object[] field = inline.fields.get(inline.fields.size() - 1);
                    // separate decides what happens to the result: a null from fieldStart sets the
                    // flag to TRUE so the result is dropped; otherwise the flag is FALSE and the
                    // returned element becomes the target.
                    Element result = fieldStart(field[0].toString(), inline.out);
                    field[1] = Boolean.valueOf(result == null);
                    if (result != null) {
                        inline.out = result;
                    }
                } else if ("end".equals(type) && !inline.fields.isEmpty()) {
                    Object[] field = inline.fields.remove(inline.fields.size() - 1);
                    // A field that had no separate has no result, so fieldStart runs here instead;
                    // an XE field written this way still emits its marker.
                    if (field[1] == null) {
                        fieldStart(field[0].toString(), inline.out);
                    }
                    // Restores the target saved at begin, which ends any result element.
                    inline.out = (Element) field[2];
                }
                continue;
            }
            if ("instrText".equals(name)) {
                if (!inline.fields.isEmpty()) {
                    ((StringBuilder) inline.fields.get(inline.fields.size() - 1)[0])
                        .append(e.getText());
                }
                continue;
            }
            // Content is skipped while the innermost field is still in its instruction (flag null)
            // or its result is being dropped (flag TRUE).
            if (!inline.fields.isEmpty() &&
                inline.fields.get(inline.fields.size() - 1)[1] != Boolean.FALSE) {
                // Field instruction, or a result to be dropped.
                continue;
            }

            if ("t".equals(name)) {
                appendText(inline, span, e.getText());
            } else if ("tab".equals(name) || "ptab".equals(name)) {
                Element tab = xhtml("span");
                tab.putAttribute(Constants.CLASS_ATTR, "role-tab");
                tab.appendChild(new Text("\t"));
                appendTo(inline, span, tab);
            } else if ("br".equals(name) || "cr".equals(name)) {
                if ("page".equals(attr(e, W, "type"))) {
                    appendTo(inline, span, new ProcessingInstruction("pagebreak", ""));
                } else {
                    appendTo(inline, span, xhtml("br"));
                }
            } else if ("noBreakHyphen".equals(name)) {
                appendText(inline, span, "\u2011");
            } else if ("softHyphen".equals(name)) {
                appendText(inline, span, "\u00AD");
            } else if ("sym".equals(name)) {
                // char is read as hexadecimal; values at or above F000 are shifted down by F000,
                // so F0B7 becomes B7, and 0 or an invalid value produces nothing.
                int c = toInt(attr(e, W, "char"), 16, 0);
                if (c >= 0xF000) {
                    c -= 0xF000;
                }
                if (c > 0) {
                    appendText(inline, span, new String(Character.toChars(c)));
                }
            } else if ("drawing".equals(name)) {
                appendTo(inline, span, convertDrawing(e));
            } else if ("pict".equals(name) || "object".equals(name)) {
                // For VML pictures, the first imagedata supplies the relationship id and the
                // title; no size is taken.
                Element imageData = descendant(e, V, "imagedata");
                if (imageData != null) {
                    appendTo(inline, span, image(attr(imageData, R, "id"),
                                                 attr(imageData, null, "title"), null, null));
                }
            } else if ("footnoteReference".equals(name)) {
                appendTo(inline, span, footnoteReference(attr(e, W, "id")));
            } else if ("footnoteRef".equals(name)) {
                // Number marker inside a footnote body; convertFootnotes later fills in its href
                // and text.
                Element number = xhtml("a");
                number.putAttribute(Constants.CLASS_ATTR, "role-footnote-number");
                appendTo(inline, span, number);
            }
        }
    }

    private void appendText(Inline inline, Element span, String text)
    {
        // Text goes into the run's span when there is one, merged with the span's last Text node.
        if (span == null) {
            inline.text(text);
        } else {
            Node last = span.getLastChild();
            if (last instanceof Text) {
                ((Text) last).text += text;
            } else {
                appendTo(inline, span, new Text(text));
            }
        }
    }

    private void appendTo(Inline inline, Element span, Node node)
    {
        // Null nodes, such as images that cannot be resolved or unknown footnotes, are ignored.
        if (node == null) {
            return;
        }
        if (span == null) {
            inline.out.appendChild(node);
        } else {
            // Attaches the span to the current target on first use, and again if the target has
            // changed since, as inside a field result.
            if (span.getParent() != inline.out) {
                inline.out.appendChild(span);
            }
            span.appendChild(node);
        }
    }

    // ------------------------------------------------------------------
    // Footnotes
    // ------------------------------------------------------------------

    private Element footnoteReference(String id)
        throws IOException
    {
        // footnotes.xml is loaded once, on the first reference; when the part is missing the map
        // stays empty.
        if (footnoteDefs == null) {
            footnoteDefs = new HashMap<String,Element>();
            Element root = load("word/footnotes.xml");
            for (Element fn : children(root, W, "footnote")) {
                footnoteDefs.put(attr(fn, W, "id"), fn);
            }
        }
        Element def = footnoteDefs.get(id);
        if (def == null) {
            return null;
        }
        // The number is the footnote's position in order of first reference: the third distinct
        // footnote referenced gets 3 and links to #fn3.
        footnotes.put(id, def);
        String n = Integer.toString(footnotes.size());
        Element sup = xhtml("sup");
        sup.putAttribute(Constants.CLASS_ATTR, "role-footnote-ref");
        Element a = xhtml("a");
        a.putAttribute(Constants.ID_ATTR, "fnref" + n);
        a.putAttribute(Constants.HREF_ATTR, "#fn" + n);
        a.appendChild(new Text(n));
        sup.appendChild(a);
        return sup;
    }

    private void convertFootnotes(Element body)
        throws IOException
    {
        Element div = xhtml("div");
        div.putAttribute(Constants.CLASS_ATTR, "role-footnotes");
        body.appendChild(div);
        int n = 0;
        // Footnotes may reference other footnotes: iterate over a copy.
        for (int done = 0; done < footnotes.size(); ) {
            // Converting a footnote can add references to new footnotes. Each pass takes a fresh
            // copy of the values and handles entries from done onward; the loop ends after a pass
            // that adds none.
            ArrayList<Element> defs = new ArrayList<Element>(footnotes.values());
            for (int i = done; i < defs.size(); ++i) {
                // n follows insertion order, so it matches the number footnoteReference gave to
                // the same footnote.
                String number = Integer.toString(++n);
                Element note = xhtml("div");
                note.putAttribute(Constants.CLASS_ATTR, "role-footnote");
                note.putAttribute(Constants.ID_ATTR, "fn" + number);
                div.appendChild(note);
                convertBlocks(defs.get(i), note);
                Element a = findNumber(note);
                if (a != null) {
                    a.putAttribute(Constants.HREF_ATTR, "#fnref" + number);
                    a.appendChild(new Text(number));
                }
            }
            done = defs.size();
        }
        // Makes the next translation load footnotes.xml again.
        footnoteDefs = null;
    }

    private static Element findNumber(Element e)
    {
        // Searches depth-first in document order and returns the first element whose class is
        // role-footnote-number.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                if ("role-footnote-number".equals(child.getAttribute(Constants.CLASS_ATTR))) {
                    return child;
                }
                if ((child = findNumber(child)) != null) {
                    return child;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Images
    // ------------------------------------------------------------------

    private Element convertDrawing(Element drawing)
        throws IOException
    {
        // A drawing without a:blip, such as a shape, produces nothing.
        Element blip = descendant(drawing, A, "blip");
        if (blip == null) {
            return null;
        }
        Element docPr = descendant(drawing, WP, "docPr");
        // alt is descr, or title when descr is missing; image writes "" when both are missing.
        String alt = (docPr == null) ? null : attr(docPr, null, "descr");
        if (alt == null && docPr != null) {
            alt = attr(docPr, null, "title");
        }
        Element extent = descendant(drawing, WP, "extent");
        String width = null;
        String height = null;
        if (extent != null) {
            // extent is in EMUs, 9525 per pixel, so cx = 1905000 gives a width of 200.
            width = Long.toString(Math.round(toLong(attr(extent, null, "cx")) / 9525.0));
            height = Long.toString(Math.round(toLong(attr(extent, null, "cy")) / 9525.0));
        }
        return image(attr(blip, R, "embed"), alt, width, height);
    }

    private Element image(String relId, String alt, String width, String height)
        throws IOException
    {
        // Returns null for an unknown relationship or for a part that cannot be extracted;
        // appendTo then ignores it.
        String target = (relId == null) ? null : rels.get(relId);
        if (target == null) {
            return null;
        }
        String src;
        if (target.startsWith("internal:")) {
            // Removes the 9-character "internal:" prefix; relationship targets are relative to
            // word/.
            src = extract(partName("word/", target.substring(9)));
            if (src == null) {
                return null;
            }
        } else {
            src = target;
        }
        Element img = xhtml("img");
        img.putAttribute(Name.get("src"), src);
        img.putAttribute(Name.get("alt"), (alt == null) ? "" : alt);
        if (width != null) {
            img.putAttribute(Name.get("width"), width);
            img.putAttribute(Name.get("height"), height);
        }
        return img;
    }

    private static String partName(String base, String target)
    {
        // A leading slash means the target is relative to the package root. Otherwise each dir/../
        // pair is removed, so word/ plus ../media/a.png gives media/a.png.
        if (target.startsWith("/")) {
            return target.substring(1);
        }
        String path = base + target;
        while (path.contains("/../")) {
            path = path.replaceFirst("[^/]+/\\.\\./", "");
        }
        return path;
    }

    /**
     * Extracts a part to the resource directory. Returns its URI relative to
     * the XHTML file; null if it cannot be extracted.
     */
    private String extract(String partName)
        throws IOException
    {
        // A part that was already extracted returns its earlier URI without being copied again.
        String uri = extracted.get(partName);
        if (uri != null) {
            return uri;
        }
        ZipEntry entry = zip.getEntry(partName);
        if (entry == null) {
            warning("'" + partName + "' not found in the DOCX file");
            return null;
        }
        String name = partName.substring(partName.lastIndexOf('/') + 1);
        if (lowerCaseResourceNames) {
            name = name.toLowerCase();
        }
        // Without a resource directory no file is written, and src is just the quoted file name.
        if (resourceDir == null) {
            uri = URIComponent.quotePath(name);
        } else {
            File file = new File(createResourceDir(), name);
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // When the image converters produce another file, the extracted copy is deleted and
            // the converted file is used in its place.
            File converted = ImageConverterFactories.convertImage(file, null);
            if (converted != null) {
                file.delete();
                file = converted;
            }
            String ext = FileUtil.getExtension(file);
            // Only gif, png, jpg, jpeg and svg, in any case, pass without a warning; any other
            // image is still referenced.
            if (ext == null || !ext.toLowerCase().matches("gif|png|jpe?g|svg")) {
                warning("'" + name + "': an image format a browser may not show");
            }
            // A relative URI such as NAME_files/image1.png, with each part percent-quoted.
            uri = URIComponent.quotePath(resourceDir.getName()) + "/" +
                URIComponent.quotePath(file.getName());
        }
        extracted.put(partName, uri);
        return uri;
    }

    private File createResourceDir()
        throws IOException
    {
        // Runs once per translation. The first time, an existing folder of that name is deleted
        // with its contents, then the folder is created and recorded in the caller's
        // ResourceDirectory.
        if (resources.directory == null) {
            if (resourceDir.exists()) {
                FileUtil.deleteFileOrDir(resourceDir);
            }
            FileUtil.checkedMkdirs(resourceDir);
            resources.directory = resourceDir;
        }
        return resourceDir;
    }

    // ------------------------------------------------------------------
    // Equations
    // ------------------------------------------------------------------

    private void convertEquation(Element omath, Element out, boolean display)
        throws IOException
    {
        // The OMML content is converted into a single mrow under math.
        Element math = new Element(Name.get(Constants.MATHML_NS, "math"));
        if (display) {
            math.putAttribute(Name.get("display"), "block");
        }
        Element row = mathml("mrow");
        math.appendChild(row);
        convertMath(omath, row);

        // The math stays inline when MathML objects are turned off or there is no resource
        // directory.
        if (!createMathMLObject || resourceDir == null) {
            out.appendChild(math);
            return;
        }
        String name = "equation" + (++equationCount) + ".mml";
        Document doc = new Document();
        doc.appendChild(math);
        try (OutputStream stream = new FileOutputStream(new File(createResourceDir(), name))) {
            // The equation file is always written in UTF-8, whatever the charset parameter says.
            XMLWriter.write(doc, stream, "UTF-8");
        }
        Element object = xhtml("object");
        object.putAttribute(Name.get("data"), URIComponent.quotePath(resourceDir.getName()) +
                            "/" + name);
        object.putAttribute(Constants.TYPE_ATTR, "application/mathml+xml");
        // The equation's plain text becomes the content of object, as fallback content.
        object.appendChild(new Text(math.getText()));
        out.appendChild(object);
    }

    private void convertMath(Element parent, Element out)
    {
        for (Element e : children(parent, M, null)) {
            String name = e.getName().localPart;
            // Property elements such as rPr, fPr and dPr are skipped here; the few properties
            // needed are read directly by the branches below.
            if (name.endsWith("Pr")) {
                continue;
            }
            Element result;
            if ("r".equals(name)) {
                Element t = child(e, M, "t");
                if (t != null) {
                    // A run adds its tokens directly to out, with no wrapping row.
                    mathTokens(t.getText(), out);
                }
                continue;
            } else if ("f".equals(name)) {
                result = mathml("mfrac");
                result.appendChild(mathRow(child(e, M, "num")));
                result.appendChild(mathRow(child(e, M, "den")));
            } else if ("sSup".equals(name) || "sSub".equals(name) || "sSubSup".equals(name)) {
                result = mathml("sSup".equals(name) ? "msup" :
                                "sSub".equals(name) ? "msub" : "msubsup");
                result.appendChild(mathRow(child(e, M, "e")));
                if (!"sSup".equals(name)) {
                    result.appendChild(mathRow(child(e, M, "sub")));
                }
                if (!"sSub".equals(name)) {
                    result.appendChild(mathRow(child(e, M, "sup")));
                }
            } else if ("rad".equals(name)) {
                Element deg = child(e, M, "deg");
                // A missing or empty degree gives a square root.
                if (deg == null || deg.getText().length() == 0) {
                    result = mathml("msqrt");
                    result.appendChild(mathRow(child(e, M, "e")));
                } else {
                    result = mathml("mroot");
                    result.appendChild(mathRow(child(e, M, "e")));
                    result.appendChild(mathRow(deg));
                }
            } else if ("d".equals(name)) {
                Element dPr = child(e, M, "dPr");
                result = mathml("mrow");
                // When dPr does not set them, delimiters default to ( and ) and the separator to
                // |.
                result.appendChild(mathOperator(mathChar(dPr, "begChr", "(")));
                boolean first = true;
                for (Element item : children(e, M, "e")) {
                    if (!first) {
                        result.appendChild(mathOperator(mathChar(dPr, "sepChr", "|")));
                    }
                    first = false;
                    result.appendChild(mathRow(item));
                }
                result.appendChild(mathOperator(mathChar(dPr, "endChr", ")")));
            } else if ("nary".equals(name)) {
                result = mathml("mrow");
                Element op = mathml("munderover");
                // An n-ary operator defaults to the integral sign; its sub and sup limits always
                // become an mrow, even when they are absent.
                op.appendChild(mathOperator(mathChar(child(e, M, "naryPr"), "chr", "\u222B")));
                op.appendChild(mathRow(child(e, M, "sub")));
                op.appendChild(mathRow(child(e, M, "sup")));
                result.appendChild(op);
                result.appendChild(mathRow(child(e, M, "e")));
            } else {
                // Any other OMML element becomes an mrow of its converted children.
                result = mathRow(e);
            }
            out.appendChild(result);
        }
    }

    private Element mathRow(Element omml)
    {
        Element row = mathml("mrow");
        if (omml != null) {
            convertMath(omml, row);
        }
        return row;
    }

    private static String mathChar(Element pr, String name, String defaultValue)
    {
        Element c = child(pr, M, name);
        String value = (c == null) ? null : attr(c, M, "val");
        return (value == null) ? defaultValue : value;
    }

    private Element mathOperator(String text)
    {
        Element mo = mathml("mo");
        mo.appendChild(new Text(text));
        return mo;
    }

    /**
     * Numbers become mn, letters mi (one each), the other characters mo.
     */
    private void mathTokens(String text, Element out)
    {
        // "x2+10.5" gives mi x, mn 2, mo + and mn 10.5. A number may contain periods after its
        // first digit, whitespace is dropped, and each letter or other character is a token of its
        // own.
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            String kind;
            if (Character.isDigit(c)) {
                while (j < text.length() &&
                       (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    ++j;
                }
                kind = "mn";
            } else if (Character.isLetter(c)) {
                kind = "mi";
            } else if (Character.isWhitespace(c)) {
                ++i;
                continue;
            } else {
                kind = "mo";
            }
            Element token = mathml(kind);
            token.appendChild(new Text(text.substring(i, j)));
            out.appendChild(token);
            i = j;
        }
    }

    // ------------------------------------------------------------------
    // Styles
    // ------------------------------------------------------------------

    /**
     * Records the use of a style; returns its class name.
     */
    private String useStyle(String prefix, String styleId)
    {
        // The class drops every character other than ASCII letters, digits, _ and -, while
        // usedStyles keeps the raw id so that getCSS can look it up: id My.Style gives class
        // p-MyStyle and key p-My.Style.
        String className = prefix + styleId.replaceAll("[^A-Za-z0-9_-]", "");
        usedStyles.add(prefix + styleId);
        return className;
    }

    private String getCSS()
    {
        StringBuilder css = new StringBuilder("\n");
        for (String used : usedStyles) {
            // The first dash ends the prefix (p-, c- or tp-), so style ids that contain dashes are
            // still split correctly.
            int dash = used.indexOf('-');
            StyleDef def = styles.get(used.substring(dash + 1));
            css.append('.').append(used.substring(0, dash + 1));
            css.append(def.id.replaceAll("[^A-Za-z0-9_-]", "")).append(" {\n");
            if (def.name != null) {
                css.append("    -ms-name: \"");
                // Backslashes and double quotes in the style name are escaped for the CSS string.
                css.append(def.name.replace("\\", "\\\\").replace("\"", "\\\""));
                css.append("\";\n");
            }
            if (def.custom && markCustomStyles) {
                css.append("    -ms-customStyle: true;\n");
            }
            // The formatting of the style, that of the styles it is based on
            // first.
            ArrayList<StyleDef> chain = new ArrayList<StyleDef>();
            // The chain is built base-first; the contains check stops at a basedOn cycle.
            for (StyleDef s = def; s != null && !chain.contains(s); s = styles.get(s.basedOn)) {
                chain.add(0, s);
            }
            // Declarations from derived styles overwrite earlier values but keep the first
            // position: a base font-size of 12pt and a derived one of 14pt give a single
            // font-size: 14pt.
            LinkedHashMap<String,String> props = new LinkedHashMap<String,String>();
            for (StyleDef s : chain) {
                addDeclarations(paragraphCSS(s.pPr), props);
                addDeclarations(runCSS(s.rPr), props);
            }
            for (String name : props.keySet()) {
                css.append("    ").append(name).append(": ").append(props.get(name)).append(";\n");
            }
            css.append("}\n");
        }
        return css.toString();
    }

    private static void addDeclarations(String css, LinkedHashMap<String,String> props)
    {
        for (String decl : Util.splitStyleProps(css)) {
            int colon = decl.indexOf(':');
            // Each declaration is split at its first colon into property and value.
            props.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
        }
    }

    private static String paragraphCSS(Element pPr)
    {
        StringBuilder css = new StringBuilder();
        if (pPr == null) {
            return "";
        }
        String jc = val(child(pPr, W, "jc"));
        if (jc != null) {
            // both and distribute give justify, end gives right, and any other value, start
            // included, gives left.
            String align = "both".equals(jc) || "distribute".equals(jc) ? "justify" :
                "center".equals(jc) ? "center" :
                "right".equals(jc) || "end".equals(jc) ? "right" : "left";
            css.append("text-align: ").append(align).append("; ");
        }
        Element ind = child(pPr, W, "ind");
        if (ind != null) {
            twips(css, "margin-left", firstNonNull(attr(ind, W, "left"), attr(ind, W, "start")));
            twips(css, "margin-right", firstNonNull(attr(ind, W, "right"), attr(ind, W, "end")));
            // firstLine and hanging can both write text-indent; hanging comes second, so it wins
            // once the declarations are merged.
            twips(css, "text-indent", attr(ind, W, "firstLine"));
            String hanging = attr(ind, W, "hanging");
            if (hanging != null) {
                twips(css, "text-indent", "-" + hanging);
            }
        }
        Element spacing = child(pPr, W, "spacing");
        if (spacing != null) {
            twips(css, "margin-top", attr(spacing, W, "before"));
            twips(css, "margin-bottom", attr(spacing, W, "after"));
        }
        return css.toString().trim();
    }

    private static void twips(StringBuilder css, String property, String twips)
    {
        // Twips are 1/20 pt, so 720 gives 36pt and 730 gives 36.5pt; values that are not integers
        // are ignored.
        if (twips != null && twips.matches("-?[0-9]+")) {
            double pt = Integer.parseInt(twips) / 20.0;
            css.append(property).append(": ");
            css.append((pt == Math.rint(pt)) ? Long.toString((long) pt) : Double.toString(pt));
            css.append("pt; ");
        }
    }

    private static String runCSS(Element rPr)
    {
        StringBuilder css = new StringBuilder();
        if (rPr == null) {
            return "";
        }
        Element b = child(rPr, W, "b");
        if (b != null) {
            // An explicit off value writes normal, so a run can turn off the bold of its style.
            css.append("font-weight: ").append(isOn(b) ? "bold" : "normal").append("; ");
        }
        Element i = child(rPr, W, "i");
        if (i != null) {
            css.append("font-style: ").append(isOn(i) ? "italic" : "normal").append("; ");
        }
        String u = val(child(rPr, W, "u"));
        boolean strike = isOn(child(rPr, W, "strike")) || isOn(child(rPr, W, "dstrike"));
        if ((u != null && !"none".equals(u)) || strike) {
            css.append("text-decoration: ");
            // Underline and strike combine: both together give underline line-through.
            css.append((u != null && !"none".equals(u)) ? (strike ? "underline line-through" :
                                                           "underline") : "line-through");
            css.append("; ");
        }
        String vertAlign = val(child(rPr, W, "vertAlign"));
        if ("superscript".equals(vertAlign) || "subscript".equals(vertAlign)) {
            css.append("vertical-align: ").append("superscript".equals(vertAlign) ? "super" : "sub");
            css.append("; ");
        }
        String color = val(child(rPr, W, "color"));
        // Only six hex digits are accepted, and they are uppercased; auto and other values give no
        // color.
        if (color != null && color.matches("[0-9A-Fa-f]{6}")) {
            css.append("color: #").append(color.toUpperCase()).append("; ");
        }
        String sz = val(child(rPr, W, "sz"));
        if (sz != null && sz.matches("[0-9]+")) {
            // sz is in half-points, so 21 gives 10.5pt and 24 gives 12pt.
            double pt = Integer.parseInt(sz) / 2.0;
            css.append("font-size: ");
            css.append((pt == Math.rint(pt)) ? Long.toString((long) pt) : Double.toString(pt));
            css.append("pt; ");
        }
        Element fonts = child(rPr, W, "rFonts");
        // Only the ascii font is used, with any double quotes removed from its name.
        String font = (fonts == null) ? null : attr(fonts, W, "ascii");
        if (font != null) {
            css.append("font-family: \"").append(font.replace("\"", "")).append("\"; ");
        }
        if (isOn(child(rPr, W, "caps"))) {
            css.append("text-transform: uppercase; ");
        }
        if (isOn(child(rPr, W, "smallCaps"))) {
            css.append("font-variant: small-caps; ");
        }
        String highlight = val(child(rPr, W, "highlight"));
        if (highlight != null && !"none".equals(highlight)) {
            // Highlight names are lowercased to serve as CSS colors, so darkBlue becomes darkblue.
            css.append("background-color: ").append(highlight.toLowerCase()).append("; ");
        }
        return css.toString().trim();
    }

    // ------------------------------------------------------------------
    // Mangling
    // ------------------------------------------------------------------

    /**
     * Every fifth word gets its letters rotated by 13 places.
     */
    private static void mangle(Node node, int[] wordCount)
    {
        // The counter goes up at each letter that follows a non-letter, and the letters of words
        // 5, 10, 15 and so on are rotated.
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Text) {
                String text = ((Text) n).text;
                StringBuilder out = new StringBuilder(text.length());
                // inWord starts false in each Text node, so letters that continue a word from the
                // previous node are counted as a new word.
                boolean inWord = false;
                for (int i = 0; i < text.length(); ++i) {
                    char c = text.charAt(i);
                    boolean letter = Character.isLetter(c);
                    if (letter && !inWord) {
                        ++wordCount[0];
                    }
                    inWord = letter;
                    if (letter && wordCount[0] % 5 == 0) {
                        if (c >= 'a' && c <= 'z') {
                            // Rotates ASCII letters by 13, so a becomes n and n becomes a; any
                            // other letter becomes X or x according to its case.
                            c = (char) ('a' + (c - 'a' + 13) % 26);
                        } else if (c >= 'A' && c <= 'Z') {
                            c = (char) ('A' + (c - 'A' + 13) % 26);
                        } else {
                            c = (Character.isUpperCase(c)) ? 'X' : 'x';
                        }
                    }
                    out.append(c);
                }
                ((Text) n).text = out.toString();
            } else if (n instanceof Element) {
                mangle(n, wordCount);
            }
        }
    }

    // ------------------------------------------------------------------
    // Utilities
    // ------------------------------------------------------------------

    private static Element xhtml(String localName)
    {
        return new Element(Name.get(X, localName));
    }

    private static Element mathml(String localName)
    {
        return new Element(Name.get(Constants.MATHML_NS, localName));
    }

    /**
     * Returns the child elements of <code>parent</code> (which may be null)
     * having this namespace (any if null) and local name (any if null).
     */
    private static ArrayList<Element> children(Element parent, Namespace ns, String localName)
    {
        // A null parent gives an empty list, so callers can chain child calls without null checks.
        ArrayList<Element> list = new ArrayList<Element>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Name name = ((Element) n).getName();
                    if ((ns == null || name.namespace == ns) &&
                        (localName == null || localName.equals(name.localPart))) {
                        list.add((Element) n);
                    }
                }
            }
        }
        return list;
    }

    private static Element child(Element parent, Namespace ns, String localName)
    {
        ArrayList<Element> list = children(parent, ns, localName);
        // Returns the first matching child, or null.
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element descendant(Element parent, Namespace ns, String localName)
    {
        // Searches depth-first in document order, checking each child before its subtree, and
        // returns the first match.
        for (Element e : children(parent, null, null)) {
            if (e.getName().namespace == ns && e.getName().localPart.equals(localName)) {
                return e;
            }
            Element found = descendant(e, ns, localName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String attr(Element e, Namespace ns, String localName)
    {
        // Here a null namespace means an unqualified attribute, not any namespace as it does in
        // children.
        return (e == null) ? null :
            e.getAttribute(Name.get((ns == null) ? Namespace.NONE : ns, localName));
    }

    private static String val(Element e)
    {
        // Property values are read from w:val.
        return attr(e, W, "val");
    }

    /**
     * A toggle property (e.g. w:b) is on unless its value says otherwise.
     */
    private static boolean isOn(Element e)
    {
        if (e == null) {
            return false;
        }
        String v = val(e);
        // An element without val is on, so <w:b/> is bold and <w:b w:val="0"/> is not.
        return v == null || !("0".equals(v) || "false".equals(v) || "off".equals(v));
    }

    private static String firstNonNull(String s1, String s2)
    {
        return (s1 != null) ? s1 : s2;
    }

    private static int toInt(String s, int defaultValue)
    {
        return toInt(s, 10, defaultValue);
    }

    private static int toInt(String s, int radix, int defaultValue)
    {
        try {
            // The string is trimmed before parsing; null or an unparsable value gives the default.
            return (s == null) ? defaultValue : Integer.parseInt(s.trim(), radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static long toLong(String s)
    {
        try {
            // Null or an unparsable value gives 0.
            return (s == null) ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

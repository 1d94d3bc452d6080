package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Same as {@link SplitStep}, but writes an EPUB 2.0 file at 
 * <tt>out-file</tt>. The pages (<tt>.xhtml</tt>), the OPF package 
 * <tt>content.opf</tt> (the title of the document, <tt>identifier</tt> or a 
 * generated <tt>urn:uuid:</tt>) and the NCX table of contents 
 * <tt>toc.ncx</tt> are written to the working folder, the folder of the
 * document (where the convert step extracted the images: 
 * <tt>NAME__epub/</tt> for <tt>out-file</tt> <tt>NAME.epub</tt>), which is 
 * zipped then deleted.
 */
public class EpubStep extends SplitStep
{
	public EpubStep(String stepName)
	{
		super(stepName);
	}

	/**
	 * A document loaded from a file is paged into its own folder, where its images are; otherwise
	 * out/book.epub uses out/book__epub.
	 */
	protected File getPageDirectory(Document doc, File outFile)
	{
		if (doc.getBaseURL() != null && URLUtil.urlToFile(doc.getBaseURL()) != null)
			return URLUtil.urlToFile(doc.getBaseURL()).getParentFile();
		return new File(FileUtil.setExtension(outFile, null).getPath() + "__epub");
	}

	protected String getPageExtension(File outFile)
	{
		return "xhtml";
	}

	protected void write(Document doc, List<Page> pages, List<Heading> headings,
		File outFile, Map<String,String> parameters)
		throws Exception
	{
		File dir = getPageDirectory(doc, outFile);
		String title = XMLText.escapeXML(getTitle(doc));
		// A blank identifier gets a new random UUID, so two runs on the same input give different
		// identifiers.
		String id = getParameter(parameters, "identifier", "").trim();
		if (id.length() == 0)
			id = "urn:uuid:" + UUID.randomUUID();
		// Escaped once here because the same value goes into both toc.ncx and content.opf.
		id = XMLText.escapeXML(id);

		StringBuilder ncx = new StringBuilder(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n" +
			"<head><meta name=\"dtb:uid\" content=\"" + id + "\"/></head>\n" +
			"<docTitle><text>" + title + "</text></docTitle>\n<navMap>\n");
		// order[0] counts the navPoints, giving ids nav1, nav2... and playOrder 1, 2... in
		// document order.
		navPoints(headings, 0, headings.size(), new int[1], ncx);
		// With no headings, one entry for the first page keeps navMap from being empty; pages must
		// then hold at least one page.
		if (headings.isEmpty())
			ncx.append("<navPoint id=\"nav1\" playOrder=\"1\"><navLabel><text>" + title + 
				"</text></navLabel><content src=\"" + pages.get(0).fileName + "\"/></navPoint>\n");
		ncx.append("</navMap>\n</ncx>\n");
		write(ncx.toString(), new File(dir, "toc.ncx"));

		StringBuilder opf = new StringBuilder(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" " +
			"unique-identifier=\"bookid\">\n" +
			"<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n" +
			"<dc:title>" + title + "</dc:title>\n" +
			"<dc:identifier id=\"bookid\">" + id + "</dc:identifier>\n" +
			"<dc:language>en</dc:language>\n</metadata>\n<manifest>\n" +
			"<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n");
		ArrayList<String> files = new ArrayList<String>();
		// Listed before content.opf and META-INF/container.xml are written, so neither appears in
		// the manifest.
		listFiles(dir, "", files);
		StringBuilder spine = new StringBuilder();
		int n = 0;
		for (Page page : pages)
		{
			opf.append("<item id=\"page" + (++n) + "\" href=\"" + 
				URIComponent.quotePath(page.fileName) + 
				"\" media-type=\"application/xhtml+xml\"/>\n");
			spine.append("<itemref idref=\"page" + n + "\"/>\n");
			// Removal is by string equality, so page.fileName must have the same relative form
			// listFiles gives, or the page is listed again as a resource.
			files.remove(page.fileName);
		}
		files.remove("toc.ncx");
		n = 0;
		for (String file : files)
		{
			opf.append("<item id=\"res" + (++n) + "\" href=\"" + 
				URIComponent.encode(file) + "\" media-type=\"" + mediaType(file) + "\"/>\n");
		}
		// The spine follows the order of pages.
		opf.append("</manifest>\n<spine toc=\"ncx\">\n").append(spine);
		opf.append("</spine>\n</package>\n");
		write(opf.toString(), new File(dir, "content.opf"));
		write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<container version=\"1.0\" " + 
			"xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n" +
			"<rootfiles><rootfile full-path=\"content.opf\" " +
			"media-type=\"application/oebps-package+xml\"/></rootfiles>\n</container>\n",
			new File(dir, "META-INF/container.xml"));

		outFile.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outFile)))
		{
			// EPUB requires mimetype as the first, uncompressed entry; a STORED entry needs its
			// size and CRC set before putNextEntry.
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			zip.closeEntry();

			// Listed again so the files written above, toc.ncx, content.opf and
			// META-INF/container.xml, are zipped too.
			files.clear();
			listFiles(dir, "", files);
			for (String file : files)
			{
				zip.putNextEntry(new ZipEntry(file));
				Files.copy(new File(dir, file).toPath(), zip);
				zip.closeEntry();
			}
		}
		// Deletes the whole working folder, which is the document's own folder, images included,
		// when its base URL was a file.
		FileUtil.deleteFileOrDir(dir);
	}

	private static void write(String text, File file)
		throws Exception
	{
		file.getParentFile().mkdirs();
		FileUtil.saveString(text, file, "UTF-8");
	}

	/**
	 * Adds paths relative to the top folder with '/' separators, sorted within each folder so the
	 * order does not depend on the file system.
	 */
	private static void listFiles(File dir, String prefix, List<String> files)
	{
		File[] list = dir.listFiles();
		java.util.Arrays.sort(list);
		for (File file : list)
		{
			if (file.isDirectory())
				listFiles(file, prefix + file.getName() + "/", files);
			else
				files.add(prefix + file.getName());
		}
	}

	/**
	 * Extension case is ignored; an unknown or missing extension gives application/octet-stream.
	 */
	private static String mediaType(String file)
	{
		String ext = FileUtil.getExtension(new File(file));
		ext = (ext == null)? "" : ext.toLowerCase();
		switch (ext)
		{
		case "png": return "image/png";
		case "gif": return "image/gif";
		case "jpg": case "jpeg": return "image/jpeg";
		case "svg": return "image/svg+xml";
		case "css": return "text/css";
		case "mml": return "application/mathml+xml";
		case "xhtml": return "application/xhtml+xml";
		case "opf": return "application/oebps-package+xml";
		default: return "application/octet-stream";
		}
	}

	/**
	 * Nests the headings of [from, to): the children of a heading are the following headings of
	 * greater level, up to the next one of the same or lower level. Levels 1, 2, 2, 1 give nav1
	 * holding nav2 and nav3, then nav4.
	 */
	private static void navPoints(List<Heading> headings, int from, int to, int[] order,
		StringBuilder ncx)
	{
		int i = from;
		while (i < to)
		{
			Heading h = headings.get(i);
			int j = i + 1;
			while (j < to && headings.get(j).level > h.level)
				++j;
			++order[0];
			ncx.append("<navPoint id=\"nav" + order[0] + "\" playOrder=\"" + order[0] + 
				"\"><navLabel><text>" + XMLText.escapeXML(h.text) + 
				"</text></navLabel><content src=\"" + XMLText.escapeXML(h.href) + "\"/>\n");
			navPoints(headings, i + 1, j, order, ncx);
			ncx.append("</navPoint>\n");
			i = j;
		}
	}
}

package com.obdelio.w2x.processor;

import com.obdelio.util.ProgressMonitor;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XMLWriter;
import com.obdelio.xml.name.Name;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Input state[0] must be a Document. Saves it to parameter <tt>out-file</tt>,
 * in the charset named by its <tt>meta http-equiv="Content-Type"</tt>
 * element, if any, else in UTF-8. Output state[0] is the saved File.
 */
public class SaveStep extends ProcessStep
{
	private static final Name META_ELEM = Name.get(
		com.obdelio.xml.name.Namespace.XHTML, "meta");
	private static final Name HTTP_EQUIV_ATTR = Name.get("http-equiv");
	private static final Name CONTENT_ATTR = Name.get("content");

	public SaveStep(String stepName)
	{
		super(stepName);
	}

	// @Inherited
	public void process(Object[] state, Map<String,String> parameters,
		int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		if (!(state[0] instanceof Document))
			illegalState(Document.class);
		Document doc = (Document) state[0];

		File outFile = getFileParameter(parameters, "out-file", null);
		if (outFile == null)
			missingParameter("out-file");
		// Made absolute so that save always finds a parent folder; a relative name without a
		// folder has no parent.
		outFile = outFile.getAbsoluteFile();

		progress(Msg.msg("saveStep", outFile), progressState, monitor);
		debugParameters(parameters, monitor);

		save(doc, outFile);
		state[0] = outFile;
	}

	/**
	 * Saves <code>doc</code> to <code>outFile</code>, creating its folder if
	 * needed.
	 */
	public static void save(Document doc, File outFile)
		throws Exception
	{
		outFile.getParentFile().mkdirs();
		// The stream is closed even when writing fails.
		try (OutputStream out = new FileOutputStream(outFile))
		{
			XMLWriter.write(doc, out, getCharset(doc));
		}
	}

	/**
	 * Returns the charset named in the <tt>Content-Type</tt> of the
	 * <tt>meta</tt> elements of the head of <code>doc</code>; UTF-8 if none.
	 */
	public static String getCharset(Document doc)
	{
		Element head = doc.getRootElement().getChildElement(0);
		for (int i = 0; head != null && head.getChildElement(i) != null; ++i)
		{
			Element meta = head.getChildElement(i);
			String content = meta.getAttribute(CONTENT_ATTR);
			int j = (content == null)? -1 : content.indexOf("charset=");
			// http-equiv is matched ignoring case; "charset=" is not.
			if (meta.getName() == META_ELEM && j >= 0 &&
				"Content-Type".equalsIgnoreCase(meta.getAttribute(HTTP_EQUIV_ATTR)))
			{
				// Everything after "charset=" is the name: "text/html; charset=ISO-8859-1" gives
				// "ISO-8859-1". The first matching meta wins.
				return content.substring(j + 8).trim();
			}
		}
		return "UTF-8";
	}
}

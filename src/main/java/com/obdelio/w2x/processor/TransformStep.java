/*
 * Turns state[0] into an XSLT source and runs the stylesheet into the output file. A Document is
 * serialized to UTF-8 bytes in memory and keeps its base URL as system id. A File is read by a
 * namespace-aware SAX reader that skips external DTDs. The compiled stylesheet comes from
 * XSLTCache, and state[0] is replaced by the written file.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Input state[0] must be a Document or an XML File. Transforms it with the
 * XSLT stylesheet <tt>xslt-url-or-file</tt> into <tt>out-file</tt>. All the
 * other parameters of the step are passed to the stylesheet. Output state[0]
 * is the written File.
 */
public class TransformStep extends ProcessStep
{
	public TransformStep(String stepName)
	{
		super(stepName);
	}

	// @Inherited
	public void process(Object[] state, Map<String,String> parameters,
		int[] progressState, ProgressMonitor monitor)
		throws Exception
	{
		Source source;
		// The transformer reads serialized XML, so the Document is written to bytes first. The
		// system id lets relative URIs in it resolve against where it was loaded from.
		if (state[0] instanceof Document)
		{
			Document doc = (Document) state[0];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			XMLWriter.write(doc, bytes, "UTF-8");
			source = new StreamSource(new ByteArrayInputStream(bytes.toByteArray()));
			URL base = doc.getBaseURL();
			if (base != null)
				source.setSystemId(base.toExternalForm());
		}
		else if (state[0] instanceof File)
		{
			// The DTD of a document, e.g. "ditabase.dtd", is not loaded.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			source = new SAXSource(reader, new InputSource(
				FileUtil.fileToURL((File) state[0]).toExternalForm()));
		}
		else
		{
			// The return is needed because source is still unassigned on this path.
			illegalState(Document.class);
			return;
		}

		URL xsltURL = getURLParameter(parameters, "xslt-url-or-file", null);
		if (xsltURL == null)
			missingParameter("xslt-url-or-file");
		File outFile = getFileParameter(parameters, "out-file", null);
		if (outFile == null)
			missingParameter("out-file");
		// Made absolute so that getParentFile below gives a folder even for a bare name like
		// "out.html", which otherwise has no parent.
		outFile = outFile.getAbsoluteFile();

		progress(Msg.msg("transformStep", xsltURL, outFile), progressState, monitor);
		debugParameters(parameters, monitor);

		// Stylesheets are compiled once per URL and cached. A new Transformer is made for each run
		// because it holds the parameters of this run.
		Transformer transformer = XSLTCache.get(xsltURL).newTransformer();
		String[] params = getAllParameters(parameters);
		// Parameters come as a flat name/value array read two at a time: {"xslt-url-or-file", U,
		// "lang", "en"} passes only lang=en to the stylesheet.
		for (int i = 0; i < params.length; i += 2)
		{
			if (!"xslt-url-or-file".equals(params[i]) && !"out-file".equals(params[i]))
				transformer.setParameter(params[i], params[i+1]);
		}

		// The result of mkdirs is not checked because it is false when the folder already exists.
		outFile.getParentFile().mkdirs();
		StreamResult result = new StreamResult(outFile);
		result.setSystemId(FileUtil.fileToURL(outFile).toExternalForm());
		transformer.transform(source, result);

		state[0] = outFile;
	}
}

package com.obdelio.w2x.processor;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;

import java.net.URL;

/**
 * A plugin: an output format, <tt>-o NAME</tt>, defined by the w2x options
 * it stands for. It is described by a <tt>plugin.xml</tt> file:
 * <pre>
 * &lt;plugin name="NAME" outputDescription="..." outputExtension="EXT"
 *         multiFileOutput="yes|no"&gt;
 *   &lt;arguments&gt;OPTIONS&lt;/arguments&gt;
 * &lt;/plugin&gt;
 * </pre>
 * where OPTIONS are parsed as an options file: relative URLs are resolved
 * against <tt>plugin.xml</tt>.
 */
public final class Plugin
{
	public final String name;

	/**
	 * May be null.
	 */
	public final String outputDescription;

	/**
	 * Never null: without an outputExtension attribute it is "xml".
	 */
	public final String outputExtension;

	public final Boolean multiFileOutput;

	/**
	 * May be null.
	 */
	public final String[] w2xArguments;

	/**
	 * Loads the plugin described by <code>pluginURL</code>.
	 */
	public Plugin(URL pluginURL)
		throws Exception
	{
		Element root = LoadDocument.load(pluginURL, 8*1024, null, null, null)
			.getRootElement();
		name = root.getNmtokenAttribute(Name.get("name"), null);
		// The root must be a "plugin" element with a valid name token. Either failure gives the
		// same "name" error message.
		if (!"plugin".equals(root.getName().localPart) || name == null)
			throw new RuntimeException("missing or invalid 'name' attribute");
		outputDescription = root.getTokenAttribute(Name.get("outputDescription"), null);
		outputExtension = root.getNmtokenAttribute(Name.get("outputExtension"), "xml");
		// Only the exact value "yes" gives true. A missing attribute counts as "no", so this is
		// never null.
		multiFileOutput = Boolean.valueOf(
			"yes".equals(root.getTokenAttribute(Name.get("multiFileOutput"), "no")));
		// Only child element 0 is read as the arguments. With none, w2xArguments stays null and
		// addPluginArguments leaves "-o NAME" to the built-in formats.
		Element arguments = root.getChildElement(0);
		w2xArguments = (arguments == null)? null :
			Processor.parseOptions(arguments.getText(), pluginURL);
	}
}

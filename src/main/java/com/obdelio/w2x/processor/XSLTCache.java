package com.obdelio.w2x.processor;

import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.URL;
import java.util.HashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * The compiled XSLT stylesheets, by URL. The URLs having the <tt>w2x:</tt>
 * scheme found in stylesheets are resolved with XMLCatalogs.
 */
public final class XSLTCache
{
	private static final HashMap<String,Templates> cache = 
		new HashMap<String,Templates>();

	private XSLTCache()
	{
	}

	/**
	 * Synchronized, so one URL is never compiled twice at once; callers share the Templates and
	 * make their own Transformer.
	 */
	public static synchronized Templates get(URL url)
		throws Exception
	{
		String key = url.toExternalForm();
		Templates templates = cache.get(key);
		if (templates == null)
		{
			TransformerFactory factory = TransformerFactory.newInstance();
			factory.setURIResolver((href, base) -> {
				try
				{
					// An empty base is treated as none.
					URL baseURL = (base == null || base.length() == 0)? 
						null : new URL(base);
					return new StreamSource(
						XMLCatalogs.resolveURI(href, baseURL).toExternalForm());
				}
				catch (java.net.MalformedURLException e)
				{
					// URIResolver may only throw TransformerException.
					throw new javax.xml.transform.TransformerException(e);
				}
			});
			templates = factory.newTemplates(new StreamSource(key));
			// A stylesheet that fails to compile is not cached, so the next call tries again.
			cache.put(key, templates);
		}
		return templates;
	}

	/**
	 * Forgets all the compiled stylesheets, for example after one of them
	 * was modified.
	 */
	public static synchronized void clear()
	{
		cache.clear();
	}
}

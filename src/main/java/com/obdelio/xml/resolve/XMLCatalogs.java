package com.obdelio.xml.resolve;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves URIs: the URIs starting with a prefix registered with
 * {@link #addRewriteURIEntry} are rewritten, e.g. <tt>w2x:xed/main.xed</tt>
 * to <tt>file:/opt/w2x/xed/main.xed</tt>; the others are ordinary absolute or
 * relative URLs.
 */
public final class XMLCatalogs
{
    /**
     * Guarded by the class lock, as both methods using it are synchronized.
     */
    private static final LinkedHashMap<String,String> rewrites =
        new LinkedHashMap<String,String>();

    private XMLCatalogs()
    {}

    /**
     * The URIs starting with <code>prefix</code> will start with
     * <code>rewrite</code> instead. When several prefixes match a URI, the
     * longest one is used.
     */
    public static synchronized void addRewriteURIEntry(String prefix,
                                                       String rewrite)
    {
        rewrites.put(prefix, rewrite);
    }

    /**
     * Returns the rewritten URI; null if no prefix matches it.
     */
    public static synchronized URL resolveURI(String uri)
    {
        String best = null;
        for (Map.Entry<String,String> e : rewrites.entrySet()) {
            String prefix = e.getKey();
            // The longest match wins, e.g. with prefixes w2x: and w2x:xed/, the URI
            // w2x:xed/main.xed uses the second.
            if (uri.startsWith(prefix) &&
                (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) {
            return null;
        }
        try {
            // The rest of the URI after the prefix is appended unchanged.
            return new URL(rewrites.get(best) + uri.substring(best.length()));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Returns the rewritten URI, else <code>uri</code> resolved against
     * <code>base</code>, which may be null.
     */
    public static URL resolveURI(String uri, URL base)
        throws MalformedURLException
    {
        URL url = resolveURI(uri);
        // A rewritten URI ignores base; with a null base, uri must be absolute, else
        // MalformedURLException is thrown.
        return (url != null) ? url : new URL(base, uri);
    }
}

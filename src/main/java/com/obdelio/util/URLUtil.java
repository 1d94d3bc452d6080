package com.obdelio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * URL helpers. The "raw" methods work on the path of a URL as it is,
 * %-escapes included.
 */
public final class URLUtil
{
    public static final URL[] EMPTY_LIST = new URL[0];

    private URLUtil()
    {}

    public static URL createURL(String spec)
        throws MalformedURLException
    {
        return new URL(spec);
    }

    /**
     * Resolves <code>spec</code> against <code>base</code>, which may be
     * null.
     */
    public static URL createURL(URL base, String spec)
        throws MalformedURLException
    {
        return new URL(base, spec);
    }

    public static String loadString(URL url, String charset)
        throws IOException
    {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), Charset.forName(charset));
        }
    }

    /**
     * Returns the file designated by <code>url</code>; null when it is not a
     * "file:" URL.
     */
    public static File urlToFile(URL url)
    {
        // Any other protocol, including "jar:", gives null.
        if (!"file".equals(url.getProtocol())) {
            return null;
        }
        try {
            return new File(new URI(url.getProtocol(), null, url.getPath(),
                                    null).getPath());
        } catch (Exception e) {
            // If the URI cannot be built, the raw path is used as it is.
            return new File(url.getPath());
        }
    }

    /**
     * Returns the path of a file, otherwise the URL itself, to be shown to
     * the user.
     */
    public static String toLabel(URL url)
    {
        File file = urlToFile(url);
        return (file != null) ? file.getPath() : url.toExternalForm();
    }

    /**
     * Returns the last segment of the path of <code>url</code>.
     */
    public static String getRawBaseName(URL url)
    {
        // A trailing slash is ignored: "/a/b/" gives "b", and "/" gives "".
        String path = url.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns the extension, without the dot, of the last segment of the path
     * of <code>url</code>; null when it has none.
     */
    public static String getRawExtension(URL url)
    {
        String name = getRawBaseName(url);
        int dot = name.lastIndexOf('.');
        return (dot <= 0) ? null : name.substring(dot + 1);
    }

    /**
     * Returns <code>url</code> with the extension of its path replaced;
     * removed when <code>extension</code> is null. Returns null when the URL
     * cannot be built.
     */
    public static URL setRawExtension(URL url, String extension)
    {
        // For "/d/x.tar.gz" and "zip", the result path is "/d/x.tar.zip". A name starting with a
        // dot has no extension to cut.
        String path = url.getPath();
        String name = getRawBaseName(url);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            // lastIndexOf finds the last segment, so an identical earlier segment does not confuse
            // the cut.
            path = path.substring(0, path.lastIndexOf(name) + dot);
        }
        if (extension != null) {
            path = path + "." + extension;
        }
        return withPath(url, path);
    }

    /**
     * Returns the URL of the folder containing <code>url</code>; null when it
     * has none.
     */
    public static URL getParent(URL url)
    {
        // "/a/b/c" and "/a/b/c/" both give "/a/b/". The root "/" and an empty path give null.
        String path = url.getPath();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        return (slash < 0) ? null : withPath(url, path.substring(0, slash + 1));
    }

    /**
     * Only protocol, host, port and path are kept; the query and fragment of url are dropped.
     */
    private static URL withPath(URL url, String path)
    {
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(),
                           path);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}

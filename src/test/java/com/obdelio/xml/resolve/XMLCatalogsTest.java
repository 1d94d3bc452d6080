/*
 * Checks XMLCatalogs URI resolution. A URI with a registered prefix has that prefix rewritten, and
 * the longer prefix "test:xslt/" takes precedence over "test:". A URI with no matching prefix
 * resolves to null, and a relative reference with a base URL resolves against that base.
 */
package com.obdelio.xml.resolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;

public class XMLCatalogsTest
{
    @Test
    public void rewritesSchemesAndResolvesOtherURLs()
        throws Exception
    {
        XMLCatalogs.addRewriteURIEntry("test:", "file:/opt/w2x/");
        XMLCatalogs.addRewriteURIEntry("test:xslt/", "jar:file:/w2x.jar!/w2x_resources/xslt/");
        assertEquals(new URL("file:/opt/w2x/xed/main.xed"),
                     XMLCatalogs.resolveURI("test:xed/main.xed"));
        assertEquals("jar:file:/w2x.jar!/w2x_resources/xslt/topic.xslt",
                     XMLCatalogs.resolveURI("test:xslt/topic.xslt", null).toExternalForm());
        assertNull(XMLCatalogs.resolveURI("other:x"));
        // Resolving "x/y.css" against file:/base/doc.html drops the last path segment, which gives
        // file:/base/x/y.css.
        assertEquals(new URL("file:/base/x/y.css"),
                     XMLCatalogs.resolveURI("x/y.css", new URL("file:/base/doc.html")));
    }
}

package com.obdelio.xml.resolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;

public class XMLCatalogsTest
{
    @Test
    public void rewritesTheW2xSchemeAndResolvesOtherURLs()
        throws Exception
    {
        XMLCatalogs.addRewriteURIEntry("w2x:", "file:/opt/w2x/");
        XMLCatalogs.addRewriteURIEntry("w2x:xslt/", "jar:file:/w2x.jar!/w2x_resources/xslt/");
        assertEquals(new URL("file:/opt/w2x/xed/main.xed"),
                     XMLCatalogs.resolveURI("w2x:xed/main.xed"));
        assertEquals("jar:file:/w2x.jar!/w2x_resources/xslt/topic.xslt",
                     XMLCatalogs.resolveURI("w2x:xslt/topic.xslt", null).toExternalForm());
        assertNull(XMLCatalogs.resolveURI("other:x"));
        assertEquals(new URL("file:/base/x/y.css"),
                     XMLCatalogs.resolveURI("x/y.css", new URL("file:/base/doc.html")));
    }
}

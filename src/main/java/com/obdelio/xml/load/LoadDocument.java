/*
 * Builds a document tree from a SAX parse. load configures the JDK parser and routes content,
 * lexical, error and entity events to one Handler, which keeps a current node and appends each new
 * node under it. Character data is buffered and becomes a single text node at the next element,
 * comment, processing instruction or end tag. Prefix mappings reported before a start tag are
 * attached to the element that opens next. An element gets its own base URL when the parser's
 * system id differs from its parent's base.
 */
package com.obdelio.xml.load;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.resolve.XMLCatalogs;

/**
 * Loads an XML document with the SAX parser of the JDK. Comments, processing
 * instructions and all text are kept; each element coming from another file
 * than its parent (an external entity) keeps its own base URL. External DTDs
 * are not loaded.
 */
public final class LoadDocument
{
    private LoadDocument()
    {}

    /**
     * @param url the document to load
     * @param bufferSize the size of the buffer used to read it
     * @param entityResolver resolves the external entities; if null, the
     * URLs rewritten by {@link XMLCatalogs} are used
     * @param errorHandler receives the warnings and errors; if null, warnings
     * go to <code>console</code> and errors are thrown
     * @param console may be null
     */
    public static Document load(URL url, int bufferSize,
                                EntityResolver entityResolver,
                                ErrorHandler errorHandler, Console console)
        throws IOException, SAXException
    {
        // The try block closes the stream after parsing, whether the parse succeeds or throws.
        try (InputStream in = new BufferedInputStream(url.openStream(),
                                                      bufferSize)) {
            return load(in, url, entityResolver, errorHandler, console);
        }
    }

    /**
     * Same as {@link #load(URL, int, EntityResolver, ErrorHandler, Console)}
     * but reads the document from <code>in</code>, <code>url</code> being its
     * location.
     */
    public static Document load(InputStream in, URL url,
                                EntityResolver entityResolver,
                                ErrorHandler errorHandler, Console console)
        throws IOException, SAXException
    {
        Handler handler = new Handler(url, console);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness on, startElement receives the namespace URI and local name
            // from which the tree's names are built.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // The Apache feature that stops a non-validating parse from fetching the external DTD
            // subset.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                              false);
            // Registering the handler as lexical handler is what delivers the comment, startDTD
            // and endDTD calls.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler",
                               handler);
            reader.setContentHandler(handler);
            reader.setErrorHandler((errorHandler != null) ? errorHandler : handler);
            reader.setEntityResolver((entityResolver != null) ? entityResolver : handler);

            InputSource input = new InputSource(in);
            // The system id gives the parser a base for relative entity references, and it is what
            // the locator reports for the main file.
            input.setSystemId(url.toExternalForm());
            reader.parse(input);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // A parser configuration failure is wrapped, so callers deal only with IOException and
            // SAXException.
            throw new SAXException(e);
        }
        return handler.doc;
    }

    private static final class Handler extends DefaultHandler2
    {
        final Document doc = new Document();
        private final Console console;
        /**
         * The node receiving new children: the document at first, then the innermost open element.
         */
        private Node current = doc;
        private Locator locator;
        /**
         * Prefix mappings reported since the last start tag; SAX reports them just before the
         * startElement of the element that declares them.
         */
        private final ArrayList<PrefixEntry> prefixes = new ArrayList<PrefixEntry>();
        /**
         * Text is accumulated because the parser may split one run of character data over several
         * characters calls.
         */
        private StringBuilder text = new StringBuilder();
        private boolean inDTD = false;

        Handler(URL url, Console console)
        {
            this.console = console;
            doc.putProperty(Constants.SOURCE_URL_PROPERTY, url);
        }

        public void setDocumentLocator(Locator locator)
        {
            this.locator = locator;
        }

        private void flushText()
        {
            // An empty buffer creates no node, so two adjacent tags get no text node between them.
            if (text.length() > 0) {
                current.appendChild(new Text(text.toString()));
                text.setLength(0);
            }
        }

        public void startPrefixMapping(String prefix, String uri)
        {
            prefixes.add(new PrefixEntry(prefix, Namespace.get(uri)));
        }

        public void startElement(String uri, String localName, String qName,
                                 Attributes atts)
        {
            flushText();
            Element element = new Element(Name.get(Namespace.get(uri), localName));
            element.namespaceDeclarations.addAll(prefixes);
            // Cleared so these declarations are not carried over to the next element.
            prefixes.clear();
            for (int i = 0; i < atts.getLength(); ++i) {
                element.putAttribute(Name.get(Namespace.get(atts.getURI(i)),
                                              atts.getLocalName(i)),
                                     atts.getValue(i));
            }

            // The locator's system id names the entity being read, so inside an external entity it
            // differs from the parent's base and the element records that URL as its own.
            String systemId = (locator == null) ? null : locator.getSystemId();
            if (systemId != null) {
                URL parentBase = (current instanceof Element) ?
                    ((Element) current).getBaseURL() : doc.getBaseURL();
                if (parentBase == null ||
                    !systemId.equals(parentBase.toExternalForm())) {
                    try {
                        // A system id that is not a valid URL raises MalformedURLException, an
                        // IOException, and the element is then left without its own base.
                        element.setBaseURL(new URL(systemId));
                    } catch (IOException ignored) {
                    }
                }
            }

            current.appendChild(element);
            current = element;
        }

        public void endElement(String uri, String localName, String qName)
        {
            // Pending text belongs inside the closing element, so it is flushed before current
            // moves back to the parent.
            flushText();
            current = current.getParent();
        }

        public void characters(char[] ch, int start, int length)
        {
            text.append(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
        {
            // Whitespace the parser classes as ignorable is kept like any other text.
            text.append(ch, start, length);
        }

        public void processingInstruction(String target, String data)
        {
            flushText();
            current.appendChild(new ProcessingInstruction(target, data));
        }

        public void comment(char[] ch, int start, int length)
        {
            // Comments inside the DTD are skipped; inDTD is true between startDTD and endDTD.
            if (!inDTD) {
                flushText();
                current.appendChild(new Comment(new String(ch, start, length)));
            }
        }

        public void startDTD(String name, String publicId, String systemId)
        {
            inDTD = true;
        }

        public void endDTD()
        {
            inDTD = false;
        }

        public InputSource resolveEntity(String name, String publicId,
                                         String baseURI, String systemId)
            throws IOException
        {
            // Returning null lets the parser open the system id itself; the same happens when no
            // catalog prefix matches.
            if (systemId == null) {
                return null;
            }
            URL url = XMLCatalogs.resolveURI(systemId);
            return (url == null) ? null : new InputSource(url.toExternalForm());
        }

        public void warning(SAXParseException e)
        {
            if (console != null) {
                // Warnings are shown with the full URL, and are dropped when there is no console.
                console.showMessage(LoadErrorImpl.format(new LoadErrorImpl(e), true),
                                    Console.MessageType.WARNING);
            }
        }

        public void error(SAXParseException e)
            throws SAXException
        {
            // Rethrowing stops the parse at the first error; fatal errors are thrown by the
            // inherited handler.
            throw e;
        }
    }
}

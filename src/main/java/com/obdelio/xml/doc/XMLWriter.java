/*
 * Serializes a document tree to a byte stream. The static entry point writes the XML declaration,
 * then walks the document's children and dispatches each node by type. Elements recurse with a
 * scope that maps prefixes to namespaces: each copies its parent's scope, adds its recorded
 * declarations, then resolves prefixes for its name and attributes, adding xmlns attributes where
 * no binding fits. Text and attribute values go through escape, which asks the charset encoder
 * whether to write a character literally or as a numeric reference.
 */
package com.obdelio.xml.doc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

/**
 * Writes a document as XML text in a given encoding. The characters the
 * encoding cannot represent are written as character references. Prefixes
 * are those declared on the elements when they were loaded; the namespaces
 * declared nowhere become the default namespace of their elements, or get a
 * prefix <tt>nsN</tt> for attributes.
 */
public final class XMLWriter
{
    private final Writer out;
    private final CharsetEncoder encoder;
    /**
     * Counter behind generated attribute prefixes; it only grows during one write, so numbering
     * continues across the whole document.
     */
    private int generated = 0;

    private XMLWriter(Writer out, CharsetEncoder encoder)
    {
        this.out = out;
        this.encoder = encoder;
    }

    public static void write(Document doc, OutputStream stream, String encoding)
        throws IOException
    {
        Charset charset = Charset.forName(encoding);
        Writer out = new BufferedWriter(new OutputStreamWriter(stream, charset));
        XMLWriter writer = new XMLWriter(out, charset.newEncoder());
        out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
        for (Node child = doc.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            // Each top-level node starts from an empty scope, since nothing is declared outside
            // the root.
            writer.write(child, new HashMap<String,Namespace>());
            // A newline follows every top-level node except text, so top-level text is written
            // unchanged.
            if (!(child instanceof Text)) {
                out.write('\n');
            }
        }
        // Flushes the buffered writer without closing it, leaving the stream open for the caller.
        out.flush();
    }

    private void write(Node node, HashMap<String,Namespace> scope)
        throws IOException
    {
        switch (node.getType()) {
        case ELEMENT:
            writeElement((Element) node, scope);
            break;
        case TEXT:
            escape(((Text) node).text, false);
            break;
        case COMMENT:
            out.write("<!--" + ((Comment) node).text + "-->");
            break;
        case PROCESSING_INSTRUCTION:
            ProcessingInstruction pi = (ProcessingInstruction) node;
            out.write("<?" + pi.target);
            if (pi.data != null && pi.data.length() > 0) {
                out.write(" " + pi.data);
            }
            out.write("?>");
            break;
        // Document and attribute nodes produce no output here; attributes are written by
        // writeElement.
        default:
            break;
        }
    }

    private void writeElement(Element element, HashMap<String,Namespace> outer)
        throws IOException
    {
        // A copy, so declarations added for this element reach its descendants but not its
        // siblings or its parent.
        HashMap<String,Namespace> scope = new HashMap<String,Namespace>(outer);
        StringBuilder declarations = new StringBuilder();
        for (PrefixEntry entry : element.namespaceDeclarations) {
            declare(entry.prefix, entry.namespace, scope, declarations);
        }

        Name name = element.getName();
        // For an element in no namespace, this call emits xmlns="" only when an ancestor has set a
        // default namespace.
        String qName = prefixFor(name.namespace, true, scope, declarations) +
            name.localPart;
        // Prefixes are found, and declared if needed, before the start tag
        // is written.
        ArrayList<String> attributeNames = new ArrayList<String>();
        for (Iterator<Attribute> i = element.getAttributes(); i.hasNext(); ) {
            Name attributeName = i.next().name;
            // Names are collected in attribute order; the loop below walks getAttributes a second
            // time and takes the next collected name for each value, relying on both walks giving
            // the same order.
            attributeNames.add(prefixFor(attributeName.namespace, false, scope,
                                         declarations) + attributeName.localPart);
        }

        out.write("<" + qName + declarations);
        Iterator<String> names = attributeNames.iterator();
        for (Iterator<Attribute> i = element.getAttributes(); i.hasNext(); ) {
            out.write(" " + names.next() + "=\"");
            escape(i.next().value, true);
            out.write('"');
        }
        // An element with no children at all is written as a self-closing tag.
        if (element.getFirstChild() == null) {
            out.write("/>");
            return;
        }
        out.write('>');
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            write(child, scope);
        }
        out.write("</" + qName + ">");
    }

    private static void declare(String prefix, Namespace namespace,
                                HashMap<String,Namespace> scope,
                                StringBuilder declarations)
    {
        // Nothing is written when the prefix already has this namespace. The second test skips
        // xmlns="" while no default is set: a root element in no namespace, with an empty scope,
        // gets no declaration, but under an ancestor with xmlns="X" the scope maps "" to X, so
        // xmlns="" is written and "" is bound to no namespace.
        if (scope.get(prefix) != namespace &&
            !(prefix.length() == 0 && namespace == Namespace.NONE &&
              scope.get("") == null)) {
            scope.put(prefix, namespace);
            declarations.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix);
            declarations.append("=\"").append(namespace.uri).append('"');
        }
    }

    /**
     * Returns the prefix, colon included, to be used for
     * <code>namespace</code>, declaring one in <code>declarations</code> if
     * needed. Attributes cannot use the default namespace.
     */
    private String prefixFor(Namespace namespace, boolean forElement,
                             HashMap<String,Namespace> scope,
                             StringBuilder declarations)
    {
        if (namespace == Namespace.NONE) {
            if (forElement) {
                declare("", Namespace.NONE, scope, declarations);
            }
            return "";
        }
        // The xml prefix is bound by XML itself and is never declared.
        if (namespace == Namespace.XML) {
            return "xml:";
        }
        if (forElement && scope.get("") == namespace) {
            return "";
        }
        // Any non-empty prefix currently bound to the namespace is reused; if several are, the one
        // met first in the HashMap's iteration order wins.
        for (java.util.Map.Entry<String,Namespace> e : scope.entrySet()) {
            if (e.getValue() == namespace && e.getKey().length() > 0) {
                return e.getKey() + ":";
            }
        }
        // An element with no bound prefix takes its namespace as the default, redeclaring xmlns
        // for itself and its descendants.
        if (forElement) {
            declare("", namespace, scope, declarations);
            return "";
        }
        // Attributes cannot use the default, so a fresh nsN is made: if ns1 is already in scope,
        // ns2 is tried, and so on.
        String prefix;
        do {
            prefix = "ns" + (++generated);
        } while (scope.containsKey(prefix));
        declare(prefix, namespace, scope, declarations);
        return prefix + ":";
    }

    private void escape(String text, boolean inAttribute)
        throws IOException
    {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                out.write("&amp;");
                break;
            case '<':
                out.write("&lt;");
                break;
            case '>':
                out.write("&gt;");
                break;
            case '"':
                // Quotes are escaped only in attributes, whose values this class always delimits
                // with double quotes.
                out.write(inAttribute ? "&quot;" : "\"");
                break;
            case '\n':
            case '\r':
            case '\t':
                // In attribute values these become references such as &#10;, because a parser
                // normalizes a literal newline, return or tab in a value to a space.
                if (inAttribute) {
                    out.write("&#" + (int) c + ";");
                } else {
                    out.write(c);
                }
                break;
            default:
                // A high surrogate with a following char is taken as a pair: U+1F600, stored as
                // D83D DE00, becomes &#128512; when the encoder cannot encode it.
                if (Character.isHighSurrogate(c) && i + 1 < text.length()) {
                    String pair = text.substring(i, i + 2);
                    ++i;
                    if (encoder.canEncode(pair)) {
                        out.write(pair);
                    } else {
                        out.write("&#" + pair.codePointAt(0) + ";");
                    }
                } else if (encoder.canEncode(c)) {
                    out.write(c);
                } else {
                    out.write("&#" + (int) c + ";");
                }
            }
        }
    }
}

/*
 * Adapts the com.obdelio.xml.doc tree to Jaxen's navigator, so that a BaseXPath can walk children,
 * parents and attributes and read names and string values. Jaxen first calls the type tests
 * (isElement, isText and so on) to pick an accessor, and each getter then casts the node to that
 * type, so it relies on the matching test having passed. Namespace nodes are reported as absent.
 * Qualified names are returned as plain local names. The one shared INSTANCE is also what Variant
 * passes to Jaxen's conversion functions.
 */
package com.obdelio.xml.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;

/**
 * Lets Jaxen walk the document tree of com.obdelio.xml.doc. Namespace nodes
 * are not modeled.
 */
final class DocNavigator extends DefaultNavigator
{
    /**
     * Holds no state, so ExprParser and Variant can both hand this single instance to Jaxen.
     */
    static final DocNavigator INSTANCE = new DocNavigator();

    public Iterator getChildAxisIterator(Object node)
    {
        // Only a Node has a child chain; any other object gets an empty child axis.
        if (!(node instanceof Node)) {
            return JaxenConstants.EMPTY_ITERATOR;
        }
        // The sibling chain is copied into a list first, so the returned iterator walks the
        // children as they were at the time of the call.
        ArrayList<Node> children = new ArrayList<Node>();
        for (Node child = ((Node) node).getFirstChild(); child != null;
             child = child.getNextSibling()) {
            children.add(child);
        }
        return children.iterator();
    }

    public Iterator getParentAxisIterator(Object node)
    {
        Object parent = getParentNode(node);
        // A node without a parent yields an empty axis rather than a one-element list holding
        // null.
        return (parent == null) ? JaxenConstants.EMPTY_ITERATOR :
            Collections.singletonList(parent).iterator();
    }

    public Object getParentNode(Object node)
    {
        return ((XNode) node).parent();
    }

    public Iterator getAttributeAxisIterator(Object node)
    {
        // The element's own attribute iterator is handed to Jaxen directly; any other node has no
        // attributes.
        return (node instanceof Element) ? ((Element) node).getAttributes() :
            JaxenConstants.EMPTY_ITERATOR;
    }

    public Object getDocumentNode(Object node)
    {
        return ((XNode) node).document();
    }

    public String getElementNamespaceUri(Object node)
    {
        return ((Element) node).getName().namespace.uri;
    }

    public String getElementName(Object node)
    {
        return ((Element) node).getName().localPart;
    }

    /**
     * No prefix is reported, so the qualified name always equals the local name.
     */
    public String getElementQName(Object node)
    {
        return getElementName(node);
    }

    public String getAttributeNamespaceUri(Object node)
    {
        return ((Attribute) node).name.namespace.uri;
    }

    public String getAttributeName(Object node)
    {
        return ((Attribute) node).name.localPart;
    }

    public String getAttributeQName(Object node)
    {
        return getAttributeName(node);
    }

    public boolean isDocument(Object node)
    {
        return node instanceof Document;
    }

    public boolean isElement(Object node)
    {
        return node instanceof Element;
    }

    public boolean isAttribute(Object node)
    {
        return node instanceof Attribute;
    }

    public boolean isNamespace(Object node)
    {
        // Namespace nodes are not modeled, so this is always false, and the namespace accessors
        // below return null.
        return false;
    }

    public boolean isComment(Object node)
    {
        return node instanceof Comment;
    }

    public boolean isText(Object node)
    {
        return node instanceof Text;
    }

    public boolean isProcessingInstruction(Object node)
    {
        return node instanceof ProcessingInstruction;
    }

    public String getCommentStringValue(Object node)
    {
        return ((Comment) node).text;
    }

    public String getElementStringValue(Object node)
    {
        return ((Element) node).getText();
    }

    public String getAttributeStringValue(Object node)
    {
        return ((Attribute) node).value;
    }

    public String getNamespaceStringValue(Object node)
    {
        return null;
    }

    public String getTextStringValue(Object node)
    {
        return ((Text) node).text;
    }

    public String getNamespacePrefix(Object node)
    {
        return null;
    }

    public String getProcessingInstructionTarget(Object node)
    {
        return ((ProcessingInstruction) node).target;
    }

    public String getProcessingInstructionData(Object node)
    {
        return ((ProcessingInstruction) node).data;
    }

    public String translateNamespacePrefixToUri(String prefix, Object node)
    {
        // An attribute resolves prefixes through its owning element; the loop then climbs to the
        // nearest Element, so a text or comment node uses its parent element's declarations. For
        // example, a Text inside an element that declares p climbs one step and gets that URI; a
        // node with no element above it yields null.
        Node at = (node instanceof Attribute) ? ((Attribute) node).getElement() :
            (Node) node;
        while (at != null && !(at instanceof Element)) {
            at = at.getParent();
        }
        if (at == null) {
            return null;
        }
        com.obdelio.xml.name.Namespace ns = ((Element) at).getNamespace(prefix);
        return (ns == null) ? null : ns.uri;
    }

    public XPath parseXPath(String xpath)
        throws SAXPathException
    {
        // Expressions that Jaxen compiles through this navigator are bound to the same navigator.
        return new BaseXPath(xpath, this);
    }
}

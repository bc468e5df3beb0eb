/*
 * Parses XML text into DOM documents, writes DOM nodes back to text without an XML declaration,
 * and finds child or sibling elements by tag name. A failed parse or serialisation is rethrown as
 * the checked XmlUtilException, which carries the cause's message; for a parse, the message also
 * holds the whole input. getFirstChildElement and getNextSiblingElement share one forward scan, so
 * a caller visits every same-named child by starting with the first and asking for the next
 * sibling until null comes back.
 */
package com.draroto.svnfeeder.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers of SvnFeeder. Element lookups give null when nothing matches.
 */
public class XmlUtil {

    /**
     * Checked, so every caller of a parse or a serialisation has to handle the failure or declare
     * it.
     */
    public static class XmlUtilException extends Exception {

        public XmlUtilException(String message) {
            super(message);
        }
    }

    public static Document stringToXmlDoc(String xml) throws XmlUtilException {
        try {
            // Builds a new factory and builder on each call. The default factory is not namespace
            // aware, so node names keep any prefix, and the name lookups below must be given that
            // prefix.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            // The message holds the whole input text, so a large document makes a message just as
            // large.
            throw new XmlUtilException("Not XML (" + ex.getMessage() + "): " + xml);
        }
    }

    /**
     * For XML written in the code: null instead of an exception.
     */
    public static Document stringToXmlDocSafe(String xml) {
        try {
            return stringToXmlDoc(xml);
        } catch (XmlUtilException ex) {
            // Every parse failure, whatever its cause, comes out as null, so callers must check
            // for null before use.
            return null;
        }
    }

    public static String nodeToString(Node node) throws XmlUtilException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without the declaration header, the text of a single element can be placed inside
            // other XML as it stands.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            // Only the cause's message is kept; its type and stack trace are lost.
            throw new XmlUtilException(ex.getMessage());
        }
    }

    public static Element getFirstChildElement(Element parent, String name) {
        // Scans from the first child node; an element with no children gives null.
        return nextElement(parent.getFirstChild(), name);
    }

    public static Element getNextSiblingElement(Element element, String name) {
        return nextElement(element.getNextSibling(), name);
    }

    private static Element nextElement(Node node, String name) {
        // Moves past text, comments and elements of other names. For <a> <b/> <c/></a>, asking for
        // c under a skips the whitespace text and b, then stops at c. A null name throws
        // NullPointerException as soon as the scan reaches an element.
        while (node != null && !(node instanceof Element && name.equals(node.getNodeName()))) {
            node = node.getNextSibling();
        }
        // Once the scan runs off the end, node is null and the cast gives null.
        return (Element) node;
    }

    /**
     * The text of the first child element with that name; null when there is none.
     */
    public static String getChildElementText(Element parent, String name) {
        Element child = getFirstChildElement(parent, name);
        // getTextContent joins the text of every descendant, so nested markup is flattened into
        // one string.
        return child == null ? null : child.getTextContent();
    }

    public static String getAttribute(Element element, String name) {
        // Under DOM rules a missing attribute gives an empty string, not null.
        return element.getAttribute(name);
    }

    public static int getIntAttribute(Element element, String name) {
        // A missing attribute reaches parseInt as an empty string, which, like any non-numeric
        // value, throws NumberFormatException.
        return Integer.parseInt(element.getAttribute(name));
    }

    public static void appendTextToElement(Document doc, Element element, String text) {
        // The text node comes from doc, because DOM refuses to append a node created by another
        // document. It goes after the element's existing children.
        element.appendChild(doc.createTextNode(text));
    }
}

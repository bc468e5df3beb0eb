/*
 * Holds a DOM document parsed from a file. loadXmlFile, the only way to build one, turns any parse
 * or I/O failure into XmlException, and getDocumentElement gives the root element.
 */
package com.draroto.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A parsed XML document.
 */
public class XDocument {

    private final Document document;

    private XDocument(Document document) {
        this.document = document;
    }

    public static XDocument loadXmlFile(String path) throws XmlException {
        try {
            return new XDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)));
        } catch (Exception e) {
            throw new XmlException(e);
        }
    }

    public Element getDocumentElement() {
        return document.getDocumentElement();
    }
}

package com.draroto.svnfeeder.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One path of a revision, with its change letter (A, D, M or R).
 */
public class ChangedPath {
	public char changeType;
	public String path;

	public String getPath() {
		return path;
	}

	/**
	 * &lt;path action="M"&gt;/trunk/a.txt&lt;/path&gt;, made in doc for its commit element.
	 */
	public Element encodeXml(Document doc) {
		Element element = doc.createElement("path");
		element.setAttribute("action", "" + changeType);
		element.setTextContent(path);
		return element;
	}
}

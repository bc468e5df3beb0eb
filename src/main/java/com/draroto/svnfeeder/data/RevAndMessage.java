/*
 * Holds one commit's revision number, message, author, date and changed paths in public fields,
 * and turns them into a small XML document. encodeXml writes a commit root with a rev attribute,
 * then message, author and date elements, then one element for each changed path, built by
 * ChangedPath.encodeXml in the same document.
 */
package com.draroto.svnfeeder.data;

import com.draroto.svnfeeder.util.XmlUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RevAndMessage {
	public int rev;
	public String message;
	public Date date;
	public String author;
	public String dateDisp;
	public ArrayList<ChangedPath> changed;

	public ArrayList<ChangedPath> getChanged() {
		return changed;
	}

	public String getMessage() {
		return message;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * Builds a new formatter on every call and keeps minute precision. A null date throws
	 * NullPointerException, which encodeXml avoids by checking date first.
	 */
	public String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	public int getRev() {
		return rev;
	}

	public boolean isMessageJirable() {
		return isMessageJirable(message);
	}

	public static boolean isMessageJirable(String in) {
		if (StringUtils.isEmpty(in)) {
			return false;
		}
		// looks for a '-' followed by a digit, as in an issue key
		for (int i = 0; i < in.length() - 1; i++) {
			if (in.charAt(i) == '-' && Character.isDigit(in.charAt(i + 1)))
				return true;
		}
		return false;
	}

	public Document encodeXml() {
		Document doc = XmlUtil.stringToXmlDocSafe("<commit />");
		Element main = doc.getDocumentElement();
		main.setAttribute("rev", "" + rev);

		// The message, author and date elements are added even when their values are empty, so the
		// child order stays fixed and only the text is left out.
		Element messageElement = (Element) main.appendChild(doc.createElement("message"));
		if (!StringUtils.isEmpty(message)) {
			XmlUtil.appendTextToElement(doc, messageElement, message);
		}

		Element authorElement = (Element) main.appendChild(doc.createElement("author"));
		if (!StringUtils.isEmpty(author)) {
			XmlUtil.appendTextToElement(doc, authorElement, author);
		}

		Element dateElement = (Element) main.appendChild(doc.createElement("date"));
		if (date != null) {
			XmlUtil.appendTextToElement(doc, dateElement, getDate());
		}

		if (changed != null) {
			for (ChangedPath c : changed) {
				Element changedElement = c.encodeXml(doc);
				main.appendChild(changedElement);
			}
		}
		return doc;
	}
}

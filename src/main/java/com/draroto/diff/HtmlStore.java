package com.draroto.diff;

import java.util.ArrayList;

/**
 * stores the HTML pieces
 */
class HtmlStore {
	/**
	 * A piece has one of three shapes: text only (htmlOpen null), tag only (textPart and htmlClose
	 * null), or tag, text and closing tag.
	 */
	protected String textPart;								// the raw text after extraction
	protected String htmlOpen;						// the html code to be prepended (if text is not null)
	protected String htmlOpenNoId;
	protected String htmlClose;							// null if one line element

	/**
	 * if this is a text part, prepend and append the html. Otherwise, return only the html part
	 * @return the HTML of this piece
	 */
	protected String value() {
		if (textPart == null) {
			return htmlOpen;
		} else if (htmlOpen == null) {
			return textPart;
		} else {
			return htmlOpen + textPart + htmlClose;
		}
	}

	/**
	 * same as value(), but using the opening tag without the attributes id and class
	 * @return the NoId value
	 */
	protected String valueNoId() {
		if (textPart == null) {
			return htmlOpenNoId;
		} else if (htmlOpen == null) {
			return textPart;
		} else {
			return htmlOpenNoId + textPart + htmlClose;
		}
	}

	/**
	 * Text is wrapped in the marker element inside the piece's own tags, while tag-only pieces
	 * come back unmarked. cssClass is written between single quotes as given.
	 */
	protected String value(String diffElement, String cssClass) {
		if (textPart == null) {
			return htmlOpen;
		} else {
			String before = "";
			String after = "";
			if (htmlOpen != null) {
				before = htmlOpen == null ? "" : htmlOpen;
				after = htmlClose == null ? "" : htmlClose;
			}
			return before + "<" + diffElement + " class='" + cssClass + "'>" + textPart + "</" + diffElement + ">" + after;
		}
	}

	/**
	 * Constructor
	 *
	 * @param htmlOpen opening tag, or null for a plain text
	 * @param htmlOpenNoId opening tag without the attributes id and class
	 * @param text the text
	 * @param htmlClose closing tag, or null if there is no text inside the element
	 */
	protected HtmlStore(String htmlOpen, String htmlOpenNoId, String text, String htmlClose) {
		// With an opening tag but no closing tag, the text is dropped and the piece is tag only.
		if (htmlOpen == null) {
			this.textPart = text;
		} else if (htmlClose == null) {
			this.htmlOpen = htmlOpen;
			this.htmlOpenNoId = htmlOpenNoId;
		} else {
			this.textPart = text;
			this.htmlOpen = htmlOpen;
			this.htmlOpenNoId = htmlOpenNoId;
			this.htmlClose = htmlClose;
		}
	}

	/**
	 * converts an array of HtmlStore into an array of String
	 *
	 * @param store pieces of HTML
	 * @return array of strings without the id=... class parts
	 */
	static String[] toStringArray(HtmlStore[] store) {
		String[] out = new String[store.length];
		for (int i = 0; i < store.length; i++) {
			out[i] = store[i].valueNoId();
		}
		return out;
	}

	static String[] toStringArray(ArrayList<HtmlStore> store) {
		String[] out = new String[store.size()];
		for (int i = 0; i < store.size(); i++) {
			out[i] = store.get(i).valueNoId();
		}
		return out;
	}

	boolean hasText() {
		return textPart != null;
	}
}

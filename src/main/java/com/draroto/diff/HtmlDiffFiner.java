package com.draroto.diff;

import com.draroto.lib.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HtmlDiffFiner {

	private static final int THRESHOLD = 5;			// above this number of word-level diff items, a single-line change is not split into words

	/**
	 * Pushes through the document, keeping a hook on the nodes that contain text.
	 * Extract the htmlText, and the html around (ignores the other elements as attributes)
	 *
	 * @param htmlDocument parsed document
	 * @return the pieces of HTML of the body
	 */
	private static HtmlStore[] extractHtml(Document htmlDocument) {
		Element top = htmlDocument.body();
		ArrayList<HtmlStore> list = extractOne(top);
		return list.toArray(new HtmlStore[list.size()]);
	}

	/**
	 * Returns the pieces of B in order, one per line, with the deleted A pieces placed before the
	 * inserted B pieces of each change. Text pieces of a change are wrapped in divElement with the
	 * given class; tag-only pieces are written unmarked. When nothing differs, htmlB is returned
	 * as given.
	 */
	public static String diffHtml(String htmlA, String htmlB, String divElement, String classInserted, String classDeleted) throws Exception {
		// This parses a full document, but only the body is read. Line breaks are dropped, not
		// turned into spaces.
		Document docA = Jsoup.parse(htmlA.replace("\n", "").replace("\r", ""));
		Document docB = Jsoup.parse(htmlB.replace("\n", "").replace("\r", ""));
		HtmlStore[] storeA = extractHtml(docA);
		HtmlStore[] storeB = extractHtml(docB);
		// Pieces are compared without id and class, so a piece differing only in those counts as
		// unchanged, and the B version is written.
		String[] a = HtmlStore.toStringArray(storeA);
		String[] b = HtmlStore.toStringArray(storeB);
		Diff diff = new Diff();
		Item[] items = diff.diffText(a, b);
		if (items == null || items.length == 0) {					// no changes
			return htmlB;
		}
		ImproveOut improve = improveDiffForSingleLines(items, storeA, storeB);
		if (improve != null) {
			items = improve.items;
			storeA = improve.a;
			storeB = improve.b;
		}
		String html = "";

		int currentB = 0;
		for (Item item : items) {
			for (; currentB < item.startB; currentB++) {
				html += storeB[currentB].value() + "\n";
			}
			if (item.deletedA > 0) {
				for (int del = 0; del < item.deletedA; del++) {
					html += storeA[item.startA + del].value(divElement, classDeleted) + "\n";
				}
			}
			if (item.insertedB > 0) {
				for (int ins = 0; ins < item.insertedB; ins++) {
					html += storeB[item.startB + ins].value(divElement, classInserted) + "\n";
					// currentB follows the inserted pieces, so the copy loop resumes after them.
					currentB++;
				}
			}
		}
		for (; currentB < storeB.length; currentB++) {
			html += storeB[currentB].value() + "\n";
		}
		return html;
	}

	/**
	 * Pushes through the document, keeping a hook on the nodes that contain text.
	 * Extract the htmlText, and the html around (ignores the other elements as attributes)
	 *
	 * @param top element to explore
	 * @return the pieces of HTML of the element and its descendants
	 */
	private static ArrayList<HtmlStore> extractOne(Element top) {
		ArrayList<HtmlStore> ret = new ArrayList<>();
		List<Node> children = top.childNodes();
		// An element without children gives one self-closing piece (an empty p becomes "<p/>").
		// One with a single text child gives one piece holding tag, text and closing tag. Any
		// other gives its opening tag, the pieces of its children, and its closing tag. Child
		// nodes other than elements and text are skipped.
		// The body itself is never written, only its content.
		boolean isBody = "body".equals(top.nodeName());
		boolean isAlone = !isBody && (children == null || children.isEmpty());
		boolean isTextElement = !isBody && !isAlone && children.size() == 1 && children.get(0) instanceof TextNode;
		if (isAlone) {				// <xxx atts /> - attributes on a line by itself
			String element = getElementAndAttList(top, true, false);
			String elementNoId = getElementAndAttList(top, true, true);
			ret.add(new HtmlStore(element, elementNoId, null, null));
		} else if (isTextElement) {
			String tag = getElementAndAttList(top, false, false);
			String tagNoId = getElementAndAttList(top, false, true);
			// getWholeText is unescaped, and the piece is written back as HTML.
			String text = escapeText(((TextNode) children.get(0)).getWholeText());
			String close = "</" + top.tagName() + ">";
			ret.add(new HtmlStore(tag, tagNoId, text, close));
		} else {
			if (!isBody) {
				String element = getElementAndAttList(top, false, false);
				String elementNoId = getElementAndAttList(top, false, true);
				ret.add(new HtmlStore(element, elementNoId, null, null));
			}
			// process the children
			for (Node child : children) {
				if (child instanceof Element) {
					Element e2 = (Element) child;
					ret.addAll(extractOne(e2));
				} else if (child instanceof TextNode) {
					TextNode tn = (TextNode) child;
					String text = escapeText(tn.getWholeText());
					ret.add(new HtmlStore(null, null, text, null));
				}
			}
			if (!isBody) {
				ret.add(new HtmlStore("</" + top.tagName() + ">", null, null, null));
			}
		}
		return ret;
	}

	/**
	 * Produces a String for an element, including the attributes but ignoring the text value
	 * Example: for the input &lt;p style='font-family: Arial' other='value'&gt;Abc&lt;/p&gt;, it will yield
	 * &lt;p style='font-family: Arial' other='value'/&gt;  if closeIt is true
	 * Or
	 * &lt;p style='font-family: Arial' other='value'&gt;  if closeIt is false
	 * (Note that the text value is dropped.)
	 * @param top element to describe
	 * @param closeIt if true, ends up with a /&gt; otherwise an &gt;
	 * @param ignoreIdAndClass if true, ignores all attributes 'class' and 'id'
	 * @return the opening tag with its attributes
	 */
	private static String getElementAndAttList(Element top, boolean closeIt, boolean ignoreIdAndClass) {
		String ret = "<" + top.tagName();
		List<Attribute> attList = top.attributes().asList();
		if (!attList.isEmpty()) {
			for (Attribute att : attList) {
				if (ignoreIdAndClass && (att.getKey().equals("id") || att.getKey().equals("class"))) {
					continue;
				}
				ret += " " + att.getKey() + "='" + noQuote(att.getValue()) + "'";
			}
		}
		if (closeIt) {
			ret += "/>";
		} else {
			ret += ">";
		}
		return ret;
	}

	/**
	 * Utility function to transform single quotes in a string into HTML &amp;#39;, to avoid a problem of printing a quote within parameters in single quotes
	 * @param value input String
	 * @return String with all single quotes are replaced by &amp;#39;
	 */
	private static String noQuote(String value) {
		return value.replace("'","&#39;");
	}

	/**
	 * Encodes a text value so that it is rendered as text within HTML
	 * @param text input String
	 * @return String with &amp;, &lt; and &gt; encoded as HTML entities
	 */
	private static String escapeText(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static class ImproveOut {
		Item[] items;
		HtmlStore[] a;
		HtmlStore[] b;
	}

	/**
	 * For each one-to-one substitution of text pieces, the two pieces are diffed again token by
	 * token. If that gives at most THRESHOLD items, each piece is replaced by one text piece per
	 * token, and the item by the token-level items. Returns null when no substitution was split,
	 * so the caller keeps its arrays.
	 */
	private static ImproveOut improveDiffForSingleLines(Item[] in, HtmlStore[] a, HtmlStore[] b) throws Exception {
		Diff diff = new Diff();
		ArrayList<HtmlStore> listA = new ArrayList<>(Arrays.asList(a));
		ArrayList<HtmlStore> listB = new ArrayList<>(Arrays.asList(b));
		ArrayList<Item> listItem = new ArrayList<>(Arrays.asList(in));
		boolean improved = false;
		for (int item = 0; item < listItem.size(); ) {
			Item current = listItem.get(item);
			if (current.deletedA != 1 || current.insertedB != 1) {		// only apply to single line substitutions
				item++;
				continue;
			}
			HtmlStore storeA = listA.get(current.startA);
			HtmlStore storeB = listB.get(current.startB);
			if (storeA.hasText() && storeB.hasText()) {
				String[] textA = assignWords(diff, storeA);
				String[] textB = assignWords(diff, storeB);
				Item[] diffText = diff.diffText(textA, textB);
				if (diffText.length > THRESHOLD) {		// too large to be useful keeping the intermediary items
					item++;
					continue;
				}
				int i;
				int startA = current.startA;
				// The tokens become plain text pieces.
				listA.remove(startA);									// remove the original single-line that we replace
				for (i = 0; i < textA.length; i++) {
					listA.add(startA + i, new HtmlStore(null, null, textA[i], null));
				}
				int startB = current.startB;
				listB.remove(startB);
				for (i = 0; i < textB.length; i++) {
					listB.add(startB + i, new HtmlStore(null, null, textB[i], null));
				}
				listItem.remove(item);
				for (Item toAdd : diffText) {
					// Token-level items are relative to the split pieces, so they are shifted to
					// list positions.
					toAdd.startA += startA;
					toAdd.startB += startB;
					listItem.add(item, toAdd);
					item++;
				}
				for (int item2 = item; item2 < listItem.size(); item2++) {
					Item toFix = listItem.get(item2);
					// One piece became textA.length pieces: with 4 tokens, every later item moves
					// 3 places in A.
					toFix.startA += textA.length - 1;
					toFix.startB += textB.length - 1;
					listItem.set(item2, toFix);
				}
				improved = true;
			} else {
				item++;
			}
		}
		if (improved) {
			ImproveOut out = new ImproveOut();
			out.items = listItem.toArray(new Item[listItem.size()]);
			out.a = listA.toArray(new HtmlStore[listA.size()]);
			out.b = listB.toArray(new HtmlStore[listB.size()]);
			return out;
		} else {
			return null;
		}
	}

	/**
	 * Tokens are the opening tag (with id and class), each space-separated word, and the closing
	 * tag.
	 */
	private static String[] assignWords(Diff diff, HtmlStore in) {
		ArrayList<String> equiv = new ArrayList<>();
		if (in.htmlOpen != null) {
			equiv.add(in.htmlOpen);
		}
		// Split on spaces, dropping empty tokens, so runs of spaces collapse. Pieces are joined
		// with newlines on output.
		String[] textParts = StringUtils.split(in.textPart, " ");
		for (String s : textParts) {
			equiv.add(s);
		}
		if (in.htmlClose != null) {
			equiv.add(in.htmlClose);
		}
		return StringUtil.arrayListToArray(equiv);
	}
}

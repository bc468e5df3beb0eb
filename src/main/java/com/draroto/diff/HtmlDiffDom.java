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
import org.jsoup.select.Elements;

/**
 * This implements a DOM based HTML diff.
 * Changed text is wrapped in new elements marking it as inserted or deleted; a change of format
 * is marked by adding a class to the parent element of the text.
 */
public class HtmlDiffDom {
	/**
	 * Defaults for the markers. A non-empty argument to the seven-argument htmlDiffCombined
	 * replaces them on this instance, and the replacement stays for later calls.
	 */
	private String insTextElement = "ins";
	private String insTextClass = "textAdd";
	private String delTextElement = "del";
	private String delTextClass = "textDel";
	private String changeFormatClass = "formatMod";

	private String htmlA;		// initial text
	private String htmlB;		// new text
	Document docA;				// parsed document - initial text
	Document docB;				// parsed document - new text
	/**
	 * One collector serves both documents, so the ids of A and B text nodes come from the same
	 * table and can be compared in compareText.
	 */
	Collector collect = new Collector();
	NodeStore[] nodesA;			// all nodes of A
	NodeStore[] nodesB;			// all nodes of B
	NodeStore[] nodesTextA;		// nodes A in which there is text (not spaces)
	NodeStore[] nodesTextB;		// nodes B in which there is text (not spaces)
	private Item[] diffText;	// how the nodesTextA and nodesTextB differ
	private int nbTextAdd = 0;
	private int nbTextDelete = 0;
	private int nbFormatChange = 0;

	/**
	 * Call this function to produce the resulting HTML.
	 * Uses default names for the tags and class names used to mark text as changed.
	 *
	 * @param htmlA previous version of the HTML
	 * @param htmlB current version of HML
	 * @return the annotated HTML of both versions, with the counts of changes
	 */
	public CombinedResult htmlDiffCombined(String htmlA, String htmlB) throws Exception {
		return htmlDiffCombined(htmlA, htmlB, null, null, null, null, null);
	}

	/**
	 * Call this function to produce the resulting HTML.
	 *
	 * @param htmlA         previous version of the HTML
	 * @param htmlB         current version of HML
	 * @param insTextElement [optional] name of the HTML element (a container for text) that is added (used for inserts). Default (if null or empty) is "ins".
	 * @param insTextClass  name of the CSS class added to the insTextElement for inserts. Default (if null or empty) is "textAdd".
	 * @param delTextElement [optional] name of the HTML element (a container for text) that is added (used for deletes). Default (if null or empty) is "del".
	 * @param delTextClass  name of the CSS class added to the delTextElement for deletes. Default (if null or empty) is "textDel".
	 * @param changeFormatClass name of the CSS class added to HTML elements where there is a change of format of text (font, size, weight, ...). Default (if null or empty) is "formatMod".
	 * @return the annotated HTML of both versions, with the counts of changes
	 */
	public CombinedResult htmlDiffCombined(String htmlA, String htmlB, String insTextElement, String insTextClass, String delTextElement, String delTextClass, String changeFormatClass) throws Exception {
		CombinedResult res = new CombinedResult();
		// A null input is treated as an empty document, whose body has no text nodes.
		if (htmlA == null) {
			htmlA = "";
		}
		if (htmlB == null) {
			htmlB = "";
		}
		this.htmlA = htmlA;
		this.htmlB = htmlB;
		// The counts are of this call alone
		nbTextAdd = 0;
		nbTextDelete = 0;
		nbFormatChange = 0;
		if (StringUtils.isNotEmpty(insTextElement)) {
			this.insTextElement = insTextElement;
		}
		if (StringUtils.isNotEmpty(insTextClass)) {
			this.insTextClass = insTextClass;
		}
		if (StringUtils.isNotEmpty(delTextElement)) {
			this.delTextElement = delTextElement;
		}
		if (StringUtils.isNotEmpty(delTextClass)) {
			this.delTextClass = delTextClass;
		}
		if (StringUtils.isNotEmpty(changeFormatClass)) {
			this.changeFormatClass = changeFormatClass;
		}
		// Order matters. The node arrays must be gathered before the diff. processStyleChanges
		// runs after annotateTextDiffs because it only visits unchanged pairs, whose text nodes
		// the annotation leaves in place. Only docB is modified; docA is just reserialized.
		parseDocuments();
		gatherNodes();
		compareText();
		annotateTextDiffs();
		processStyleChanges();
		res.htmlA = renderHtml(docA);
		res.htmlB = renderHtml(docB);
		res.nbTextAdd = nbTextAdd;
		res.nbTextDelete = nbTextDelete;
		// These are counts of non-blank text nodes, not of characters or words.
		res.nbTextNodeA = nodesTextA.length;
		res.nbTextNodeB = nodesTextB.length;
		res.nbFormatChange = nbFormatChange;
		return res;
	}

	/**
	 * produces the body HTML obtained so far, without pretty-printing.
	 *
	 * @param doc document to be printed
	 * @return HTML of the document body
	 */
	private String renderHtml(Document doc) {
		Document.OutputSettings settings = new Document.OutputSettings();
		// Without pretty-printing, jsoup adds no indentation or line breaks between elements, so
		// the output keeps the parsed whitespace.
		settings.prettyPrint(false);
		doc.outputSettings(settings);
		return doc.body().html();
	}

	/**
	 * Fills nodesA, nodesTextA, nodesB, and nodesTextB
	 */
	private void gatherNodes() {
		nodesA = gatherAllNodes(docA);
		nodesTextA = keepText(nodesA);
		nodesB = gatherAllNodes(docB);
		nodesTextB = keepText(nodesB);
	}

	/**
	 * call gatherNode to gather the nodes in the document (everything inside the &lt;body&gt; element),
	 * then attaches the results to an array
	 *
	 * @param docA document to analyze
	 * @return array of NodeStore (all body nodes)
	 */
	private NodeStore[] gatherAllNodes(Document docA) {
		ArrayList<NodeStore> list = new ArrayList<>();
		list.addAll(gatherNode(docA.body()));
		return list.toArray(new NodeStore[list.size()]);
	}

	/**
	 * Gathers all descendants of the node passed as parameter (including itself),
	 * adds the information to an array of NodeStore, and returns it recursively
	 *
	 * @param baseNode starting node to be explored
	 * @return an arraylist of the nodes, embedded in NodeStore
	 */
	private ArrayList<NodeStore> gatherNode(Node baseNode) {
		ArrayList<NodeStore> ret = new ArrayList<>();
		if (baseNode instanceof Element) {
			Element element = (Element) baseNode;
			// The body element itself is not stored, but its descendants are. The list is in
			// document order, with each parent before its children.
			if (!"body".equals(element.nodeName())) {			// ignore the top <body> element
				NodeStore node = new NodeStore(baseNode, collect);
				ret.add(node);
			}
			for (Node child : baseNode.childNodes()) {
				ret.addAll(gatherNode(child));
			}
		} else if (baseNode instanceof TextNode) {
			TextNode tn = (TextNode) baseNode;
			// Whitespace-only text is skipped so indentation between tags never appears as a
			// change. The trim is only for this test; the stored id uses the untrimmed text.
			String text = tn.getWholeText().trim();
			if (!text.isEmpty()) {
				NodeStore node = new NodeStore(baseNode, collect);
				ret.add(node);
			}
		}
		return ret;
	}

	/**
	 * Extracts and returns from the NodeStore array only those that contain text
	 * @param nodes initial NodeStore array
	 * @return final NodeStore array keeping only the nodes containing text
	 */
	private NodeStore[] keepText(NodeStore[] nodes) {
		ArrayList<NodeStore> toKeep = new ArrayList<>();
		for (NodeStore n : nodes) {
			if (n.isText) {
				toKeep.add(n);
			}
		}
		return toKeep.toArray(new NodeStore[toKeep.size()]);
	}

	/**
	 * Turns the 2 strings htmlA and htmlB into Document objects, storing the results into docA and docB
	 */
	private void parseDocuments() {
		System.out.println("Parsing documents");
		// Line breaks are removed, not replaced by spaces: "one", a line break, then "two" parses
		// as the text "onetwo".
		docA = Jsoup.parseBodyFragment(htmlA.replace("\r", "").replace("\n", ""));			// line breaks are removed before parsing
		docB = Jsoup.parseBodyFragment(htmlB.replace("\r", "").replace("\n", ""));
	}

	/**
	 * Compares the 2 HTMLs at text level (ignoring tags). The result is in diffText.
	 */
	private void compareText() throws Exception {
		// Each text node becomes one integer, so a one-letter change makes the whole node count as
		// deleted and inserted.
		int[] codesA = grabTextCodes(nodesTextA);
		int[] codesB = grabTextCodes(nodesTextB);
		Diff diff = new Diff();
		diffText = diff.diffText(codesA, codesB);
	}

	/**
	 * from an array of NodeStore, extracts the ID numbers
	 *
	 * @param nodes array of nodes
	 * @return array of the IDs extracted from each node
	 */
	private int[] grabTextCodes(NodeStore[] nodes) {
		int[] ret = new int[nodes.length];
		int out = 0;
		for (NodeStore node : nodes) {
			ret[out++] = node.idAsText;
		}
		return ret;
	}

	/**
	 * Creates a node at the end of the body of B (which is empty)
	 * @param baseUri base URI for the document (for children)
	 * @return nodeStore where the new node was added
	 */
	private NodeStore getLastNodeB(String baseUri) {
		// Used when the deleted text comes after the last text node of B. A div holding one space
		// is appended to the body so the deleted text has a node to follow. The returned NodeStore
		// has no ids and is not added to nodesTextB.
		docB.body().appendChild(NodeStore.createElement("div", "compare-append-at-end", baseUri));
		Elements children = docB.body().children();
		Element lastDiv = children.get(children.size() - 1);
		lastDiv.appendText(" ");
		return new NodeStore(lastDiv.childNode(0), null);
	}

	/**
	 * Inserts the colored markers on in the HTML to mark the text that is different between A and B
	 */
	private void annotateTextDiffs() throws Exception {
		String baseUri = docA.baseUri();
		for (Item item : diffText) {
			// Node i of the deleted run is paired with node i of the inserted run, and each pair
			// counts as one add and one delete.
			if (item.deletedA == item.insertedB) {				// if appear as one delete and one insert of same length, treat like replace
				for (int mod = 0; mod < item.deletedA; mod++) {
					NodeStore nodeA = nodesTextA[item.startA + mod];
					NodeStore nodeB = nodesTextB[item.startB + mod];
					nodeB.markNodeTextChange(nodeA.getText(), insTextElement, insTextClass, delTextElement, delTextClass, baseUri);
					nbTextAdd++;
					nbTextDelete++;
				}
			} else if (item.insertedB == 0) {					// simple delete
				NodeStore nodeB;
				// startB equals nodesTextB.length when the deletion follows the last text of B.
				if (item.startB >= nodesTextB.length) {			// insertion at the end
					nodeB = getLastNodeB(baseUri);
				} else {
					nodeB = nodesTextB[item.startB];
				}
				// Each markNodeDeleted puts its element right after nodeB, so going backwards
				// keeps A's order. Deleting x and y gives "nodeB, y" after the first call and
				// "nodeB, x, y" after the second.
				for (int mod = item.deletedA - 1; mod >= 0; mod--) {	// inserted in reverse order, each one right after nodeB
					NodeStore nodeA = nodesTextA[item.startA + mod];
					nodeB.markNodeDeleted(nodeA.getText(), delTextElement, delTextClass, baseUri);
					nbTextDelete++;
				}
			} else if (item.deletedA == 0) {
				for (int mod = 0; mod < item.insertedB; mod++) {
					NodeStore nodeB = nodesTextB[item.startB + mod];
					nodeB.markNodeTextNew(insTextElement, insTextClass, baseUri);
					nbTextAdd++;
				}
			} else {
				// For unequal non-empty runs, every B node is marked new (one add each). Then each
				// A text is passed to markNodeTextChange on the first B node of the run (one
				// delete each).
				for (int mod = 0; mod < item.insertedB; mod++) {
					NodeStore nodeB = nodesTextB[item.startB + mod];
					nodeB.markNodeTextNew(insTextElement, insTextClass, baseUri);
					nbTextAdd++;
				}
				NodeStore nodeB = nodesTextB[item.startB];
				for (int mod = 0; mod < item.deletedA; mod++) {
					NodeStore nodeA = nodesTextA[item.startA + mod];
					nodeB.markNodeTextChange(nodeA.getText(), insTextElement, insTextClass, delTextElement, delTextClass, baseUri);
					nbTextDelete++;
				}
			}
		}
	}

	/**
	 * Checks all markers that correspond to a section of text that was untouched to see if the CSS styles changed.
	 * If a CSS style has changed, marks it (adding a CSS class to indicate it).
	 */
	private void processStyleChanges() {
		int indexA = 0;
		int indexB = 0;
		for (Item item : diffText) {							// process each section that represents an insert or delete of text
			// Between items, A and B advance together over text unchanged in both. This assumes
			// items come in increasing order and the gap before each item has the same length in A
			// and B.
			for (; indexA < item.startA && indexB < item.startB; indexA++, indexB++) {
				processStyleChange(indexA, indexB);
			}
			indexA = indexA + item.deletedA;
			indexB = indexB + item.insertedB;
		}
		// Pairs after the last item are unchanged too.
		for (; indexA < nodesTextA.length && indexB < nodesTextB.length; indexA++, indexB++) {		// process last section
			processStyleChange(indexA, indexB);
		}
	}

	/**
	 * compares the styles of the 2 parents of nodes that represent text (nodeA and NodeB) and send style changes, if any, to processRecurseStyleChange.
	 * If there is a style change, increase the count of style changes
	 *
	 * @param indexA index of nodesTextA
	 * @param indexB index of nodesTextB
	 */
	private void processStyleChange(int indexA, int indexB) {
		Node nodeA = nodesTextA[indexA].node;
		Node nodeB = nodesTextB[indexB].node;
		// A gathered text node's parent is an element, at worst the body, so the cast holds.
		if (processRecurseStyleChange((Element) nodeA.parent(), (Element) nodeB.parent())) {
			nbFormatChange++;
		}
	}

	/**
	 * Compare the styles of 2 nodes and, if they don't match, marks the inserted node (if there is one) and return true.
	 * Goes up the parents of either node if they have the same type AND have the same styles.
	 * Marks B nodes where there is either a style change, or the mother node isn't the same.
	 * @param nodeA node from document A
	 * @param nodeB node from document B
	 * @return true if there is a style mark either on nodeB or its ancestors.
	 */
	private boolean processRecurseStyleChange(Element nodeA, Element nodeB) {
		// Climbs both ancestor chains in step while tags and attributes match. If A reaches body
		// first, B has an extra wrapper and that wrapper is marked. If B reaches body first, the
		// extra wrapper in A is not marked and false is returned.
		String tagA = nodeA.tagName();
		String tagB = nodeB.tagName();
		if ("body".equals(tagA)) {
			if (!"body".equals(tagB)) {
				return markStyleChange(nodeB);
			}
		} else {
			if ("body".equals(tagB)) {
				return false;
			} else {
				String elementAfull = getElementAndAttList(nodeA);
				String elementBfull = getElementAndAttList(nodeB);
				// Strings are compared as written. The same attributes in another order, or
				// "color:red" versus "color: red" in a style, count as a change.
				if (!elementAfull.equals(elementBfull)) {
					return markStyleChange(nodeB);
				} else {
					return processRecurseStyleChange(nodeA.parent(), nodeB.parent());
				}
			}
		}
		return false;
	}

	/**
	 * Adds a CSS class to the node to mark it as style changed
	 * @param nodeB element of document B to mark
	 * @return false if the element already had the class, true otherwise
	 */
	private boolean markStyleChange(Element nodeB) {
		// Returning false for an element already marked means nbFormatChange counts marked
		// elements, not text nodes: two unchanged texts under the same restyled element count
		// once.
		String classAttribute = nodeB.attr("class");
		if (classAttribute.isEmpty()) {
			classAttribute = changeFormatClass;
		} else {
			String[] split = StringUtils.split(classAttribute, " ");
			List<String> splitL = Arrays.asList(split);
			if (splitL.contains(changeFormatClass)) {
				return false;
			}
			classAttribute += " " + changeFormatClass;
		}
		nodeB.attr("class", classAttribute);
		return true;
	}

	/**
	 * Produces a String for an element, including the attributes BUT ignoring the text value
	 * Example: for the input &lt;p style='font-family: Arial' other='value'&gt;Abc&lt;/p&gt;, it will yield
	 * &lt;p style='font-family: Arial' other='value'&gt;
	 * (Note that the text value is ignored, as is the id attribute)
	 *
	 * @param top element to describe
	 * @return the opening tag with its attributes
	 */
	private static String getElementAndAttList(Element top) {
		String ret = "<" + top.tagName();
		List<Attribute> attList = top.attributes().asList();
		if (!attList.isEmpty()) {
			for (Attribute att : attList) {
				switch (att.getKey()) {
					// The id attribute never counts as a format change.
					case "id":
						break;
					case "class":
						String classValue = att.getValue();
						// Class is compared after dropping slickgrid_ classes. If nothing remains,
						// the attribute is left out, so a class of only "slickgrid_x" equals no
						// class.
						String cssClassToCompare = getCssClassToCompare(classValue);
						if (!cssClassToCompare.isEmpty()) {
							ret += " class='" + noQuote(cssClassToCompare) + "'";
						}
						break;
					default:		// other attributes
						ret += " " + att.getKey() + "='" + noQuote(att.getValue()) + "'";
						break;
				}
			}
		}
		ret += ">";
		return ret;
	}

	/**
	 * Utility function to transform single quotes in a string into HTML &quot;, to avoid a problem of printing a quote within parameters in single quotes
	 * @param value input String
	 * @return String with all single quotes are replaced by &quot;
	 */
	private static String noQuote(String value) {
		return value.replace("'","&quot;");
	}

	/**
	 * Processes a class attribute and filter out the slickgrid_... classes
	 * @param classAttribute value of the class attribute
	 * @return the remaining classes, separated by spaces
	 */
	private static String getCssClassToCompare(String classAttribute) {
		ArrayList<String> temp = new ArrayList<>();
		String[] split = StringUtils.split(classAttribute, " ");
		for (String oneClass : split) {
			if (oneClass.startsWith("slickgrid_")) {
				continue;
			}
			temp.add(oneClass);
		}
		// Rejoined with single spaces, so extra spaces between class names make no difference.
		return StringUtil.joinArrayWith(temp, " ");
	}
}

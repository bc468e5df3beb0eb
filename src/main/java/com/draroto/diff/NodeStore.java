package com.draroto.diff;

import java.util.List;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;

/**
 * stores an HTML node (text or element). If text, the text, and a unique ID of the text. Idem for the html id (for element nodes)
 */
public class NodeStore {
	public Node node;						// reference to HTML node
	public boolean isText;
	/**
	 * Null for elements and for nodes built without a Collector.
	 */
	public Integer idAsText;
	public Integer idAsHtml;

	NodeStore(Node baseNode, Collector c) {
		node = baseNode;
		isText = baseNode instanceof TextNode;
		if (c != null) {
			if (isText) {
				// The id comes from the untrimmed text, so texts differing only by leading or
				// trailing spaces get different ids.
				idAsText = c.assignUniqueId(((TextNode) node).getWholeText());
			}
			if (baseNode instanceof Element) {
				// The element id ignores the id and class attributes.
				String searchEquiv = getElementAndAttList((Element) baseNode, false, true);
				idAsHtml = c.assignUniqueId(searchEquiv);
			}
		}
	}

	/**
	 * Produces a String for an element, including the attributes but ignoring the text value
	 * Example: for the input &lt;p style='font-family: Arial' other='value'&gt;Abc&lt;/p&gt;, it will yield
	 * &lt;p style='font-family: Arial' other='value'/&gt;  if closeIt is true
	 * Or
	 * &lt;p style='font-family: Arial' other='value'&gt;  if closeIt is false
	 * (Note that the text value is dropped; if you want to attach it, use getText.)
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
	 * Utility function to transform single quotes in a string into HTML &quot;, to avoid a problem of printing a quote within parameters in single quotes
	 * @param value input String
	 * @return String with all single quotes are replaced by &quot;
	 */
	private static String noQuote(String value) {
		return value.replace("'","&quot;");
	}

	/**
	 * @return the text associated to the node if it's a text. Null otherwise.
	 */
	public String getText() {
		if (node instanceof TextNode) {
			return ((TextNode) node).getWholeText();
		} else {
			return null;
		}
	}

	/**
	 * Turn the node into a text in a marked element (e.g. &lt;del class='textDel'&gt;original text&lt;/del&gt;
	 * followed by the text marked as new &lt;ins class='textAdd'&gt;revised text&lt;/ins&gt;
	 * @param textA    the text in A
	 * @param addElement  the name of the HTML element used for the new text (e.g. ins)
	 * @param addClass name of the CSS class of the insert element (e.g. textAdd)
	 * @param deleteElement name of the HTML element used for marking text deleted (e.g. del)
	 * @param deleteClass name of the CSS class of the element (e.g. textDel)
	 * @param baseUri The uri where the document is located.
	 */
	public void markNodeTextChange(String textA, String addElement, String addClass, String deleteElement, String deleteClass, String baseUri) throws Exception {
        // In the parent, the node is replaced by the deleted element with textA, then the inserted
        // element with this node's old text. Afterwards node points at the text inside the
        // inserted element, so a later call on the same NodeStore works on that text.
        if(!(node instanceof TextNode)) {
        	throw new Exception("I am not a text");
		}
		String textB = getText();
		Node motherNode = node.parentNode();
		if (!(motherNode instanceof Element)) {
			throw new Exception("mother of text is not an element");
		}
		Element elementA = createElement(deleteElement, deleteClass, baseUri);
		// Inserted before the removal so it takes the node's place.
		node.before(elementA);
		elementA.appendText(textA);
		node.remove();
		node = null;
		Element elementB = createElement(addElement, addClass, baseUri);
		elementA.after(elementB);
		elementB.appendText(textB);
		node = elementB.childNode(0);
    }

	/**
	 * Adds, right after the node, an element containing the deleted text
	 * @param textA the deleted text
	 * @param deleteElement name of the HTML element used for marking text deleted
	 * @param deleteClass name of the CSS class of the element
	 * @param baseUri The uri where the document is located.
	 * @throws Exception if the parent of the node is not an element
	 */
	public void markNodeDeleted(String textA, String deleteElement, String deleteClass, String baseUri) throws Exception {
		// node stays where it is and each call puts its element directly after it, so the last
		// call's element comes first.
		Node motherNode = node.parentNode();
		if (!(motherNode instanceof Element)) {
			throw new Exception("mother of text is not an element");
		}
		Element elementA = createElement(deleteElement, deleteClass, baseUri);
		node.after(elementA);
		elementA.appendText(textA);
	}

	/**
	 * create an empty Element, with given attributes
	 * @param tagName the new element tag
	 * @param cssClass an optional string containing the CSS class
	 * @param baseUri required by Jsoup for links
	 * @return an element, with the given tag, and parameters
	 */
	static Element createElement(String tagName, String cssClass, String baseUri) {
		Tag t = Tag.valueOf(tagName);
		Element e = new Element(t, baseUri);
		if (cssClass != null && !cssClass.isEmpty()) {
			e.attr("class", cssClass);
		}
		return e;
	}

	/**
	 * Wraps the text node into an Element of type addElement (e.g., ins)
	 * @param addElement the new html element type (e.g., ins)
	 * @param addClass attribute of class. Example is textAdd
	 * @param baseUri Required by Jsoup for url members
	 */
	void markNodeTextNew(String addElement, String addClass, String baseUri) throws Exception {
		if(!(node instanceof TextNode)) {
        	throw new Exception("I am not a text");
		}
		String textB = getText();
		Node motherNode = node.parentNode();
		if (!(motherNode instanceof Element)) {
			throw new Exception("mother of text is not an element");
		}
		Element elementB = createElement(addElement, addClass, baseUri);
		// The new element takes the node's place; node then points at the copied text inside it.
		node.before(elementB);
		elementB.appendText(textB);
		node.remove();
		node = null;
		node = elementB.childNode(0);
	}
}

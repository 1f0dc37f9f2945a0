package com.prilaro.ext.solutions.converter;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the id, title, heading and HTML of one converted section, all read once from a copy of the
 * element at construction.
 */
public class WordSection {

	protected static final String SECTION_PREFIX = "_section_";
	protected static final String HEADER_SECTION = "_header_";
	protected static final String FOOTER_SECTION = "_footer_";
	protected static final String STYLE_SECTION_NAME = "_name_";

	private final String id;
	private final String name;
	private final String headingText;
	private final String headingHtml;
	private final String html;
	private final boolean isEmpty;

	/**
	 * Constructor for class receiving section element
	 * 
	 * @param element
	 *            section element
	 * @throws Exception
	 */
	public WordSection(Element element) throws Exception {
		this(element, false);
	}

	/**
	 * Constructor for class receiving section element
	 * 
	 * @param element
	 *            section element
	 * @param trimEmptyParagraphs
	 *            true for trimming empty paragraphs
	 * @throws Exception
	 */
	public WordSection(Element element, boolean trimEmptyParagraphs) throws Exception {
		/** Retrieve optional section identifier */
		if (element.hasAttribute("id")) {
			id = element.getAttribute("id");
		} else {
			id = null;
		}

		/** Retrieve optional section name set at the time the section was created */
		if (element.hasAttribute("title")) {
			name = element.getAttribute("title");
		} else {
			name = null;
		}

		/** Replicate element to prevent changes to original DOM */
		Node node = element.cloneNode(true);

		/** Generate XPATH expressions to search for content */
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		// The heading is a direct child div whose id is the style section name marker; only the
		// first match is taken.
		String exp = "div[@id='" + STYLE_SECTION_NAME + "']";

		/** Search for heading within section */
		Node headingNode = (Node) xPath.evaluate(exp, node, XPathConstants.NODE);
		if (headingNode != null) {
			/** Get the heading text and HTML */
			Node clonedHeadingNode = headingNode.cloneNode(true);

			/** If style nodes exist we do not see them as part of the heading */
			NodeList styleNodes = (NodeList) xPath.evaluate("style", clonedHeadingNode, XPathConstants.NODESET);
			if (styleNodes.getLength() > 0) {
				/** Remove all style nodes from the cloned heading node */
				for (int i = 0; i < styleNodes.getLength(); i++) {
					Node styleNode = styleNodes.item(i);
					clonedHeadingNode.removeChild(styleNode);
				}

				/** Retrieve the modified text of the heading */
				headingText = clonedHeadingNode.getTextContent();

			} else {
				/** Get the heading text */
				headingText = headingNode.getTextContent();
			}

			/** Remove empty paragraphs, if configured */
			if (trimEmptyParagraphs) {
				Node trimmedNode = DocumentUtils.trimEmptyChildNodes(headingNode);
				headingHtml = DocumentUtils.convertDOMNodeToString(trimmedNode);

			} else {
				/** Get the whole HTML text */
				headingHtml = DocumentUtils.convertDOMNodeToString(headingNode);
			}

			/** Remove the heading node as this is not part of the main section */
			node.removeChild(headingNode);

		} else {
			/** No heading found */
			headingText = null;
			headingHtml = null;
		}

		/** Check if the body of the section contains any content */
		isEmpty = !DocumentUtils.nodeHasTextContent(node);

		/** Remove empty paragraphs, if configured */
		if (trimEmptyParagraphs) {
			Node trimmedNode = DocumentUtils.trimEmptyChildNodes(node);
			html = DocumentUtils.convertDOMNodeToString(trimmedNode);

		} else {
			/** Get the whole HTML text */
			html = DocumentUtils.convertDOMNodeToString(node);
		}
	}

	/**
	 * Getter method for section identifier
	 * 
	 * @return section identifier
	 */
	public String getId() {
		return id;
	}

	/**
	 * Getter method for section name
	 * 
	 * @return section name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter method for section heading text
	 * 
	 * @return section heading text
	 */
	public String getHeadingText() {
		return headingText;
	}

	/**
	 * Getter method for section heading HTML
	 * 
	 * @return section heading HTML
	 */
	public String getHeadingHtml() {
		return headingHtml;
	}

	/**
	 * Getter method for section HTML markup
	 * 
	 * @return section HTML markup
	 */
	public String getHtml() {
		return html;
	}

	/**
	 * Getter method for the content check of the section body
	 * 
	 * @return true when the section body has no text content
	 */
	public boolean isEmpty() {
		return isEmpty;
	}
}

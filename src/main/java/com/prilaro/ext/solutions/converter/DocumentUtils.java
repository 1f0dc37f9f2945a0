package com.prilaro.ext.solutions.converter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentUtils {

	public static String convertDOMNodeToString(Node node) throws Exception {
		StringWriter stringWriter = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// ASCII encoding makes characters outside ASCII come out as character references in the
		// HTML.
		transformer.setOutputProperty(OutputKeys.ENCODING, "ASCII");
		transformer.setOutputProperty(OutputKeys.METHOD, "html");
		
		transformer.transform(new DOMSource(node), new StreamResult(stringWriter));
		String result = stringWriter.toString();
		return result;
	}

	/**
	 * Trims the leading and trailing empty child nodes of the given node.  Given a 
	 * node structure of:
	 * 
	 * <source>
	 * 	  <p>
	 *        <span></span><!-- empty child node 1 -->
	 *        <span>I am some text.</span><!-- child node 2 -->
	 *        <span>I am more text.</span><!-- child node 3 -->
	 *        <span></span><!-- empty child node 4 -->
	 * 	  </p>
	 * <source>
	 * 
	 * Will produce the following DOMNode cloned object:
	 * 
	 * <source>
	 * 	  <p>
	 *        <span>I am some text.</span><!-- child node 2 -->
	 *        <span>I am more text.</span><!-- child node 3 -->
	 * 	  </p>
	 * <source>
	 * 
	 * If the node has no text content at all, a shallow clone of it is returned.
	 * 
	 * @param node the DOM node to trim
	 * @return a deep clone of the given DOM node without the leading and trailing empty child nodes.
	 * @throws Exception
	 */
	public static Node trimEmptyChildNodes(Node node) throws Exception {
	
		// A node with only whitespace or style text counts as empty too, since this uses the
		// whitespace and style rule.
		if(!nodeHasTextContent(node)) {
			return node.cloneNode(false);
		}
		// always create a clone of the original node and leave it untouched
		Node clone = node.cloneNode(true);
		
		NodeList childNodes = clone.getChildNodes();
		
		/* Collect the child nodes to remove in this list.  This is necessary because
		 * it is not valid to remove a child node from a document while iterating
		 * through the <code>NodeList</code> returned by <code>Node#getChildNodes()</code>.
		 */
		List<Node> nodesToBeRemoved = new ArrayList<Node>();
		
		 // find first child node with text
		int index = 0;
		// The leading scan takes any non-empty text, even whitespace, while the trailing scan uses
		// nodeHasTextContent, so the two ends are trimmed by different rules.
		for (index = 0; index < childNodes.getLength(); index++) {
			Node childNode = childNodes.item(index);
			String content = childNode.getTextContent();
			if (content != null && content.length() > 0) {
				break;
			} else {
				nodesToBeRemoved.add(childNode);
			}
		}
		
		 // find last child node with text
		for (index = childNodes.getLength(); index > 0; index--) {
			Node childNode = childNodes.item(index - 1);
			if (nodeHasTextContent(childNode)) {
				break;
			} else {
				nodesToBeRemoved.add(childNode);
			}
		}
		
		// now delete all of the empty child nodes
		for(Node nodeToBeRemoved : nodesToBeRemoved) {
			// Removal is done after both scans because removing a node changes the live NodeList
			// indexes.
			clone.removeChild(nodeToBeRemoved);
		}
		
		return clone;
	}
	
	/**
	 * Determines where a node has text content while ignoring text content belonging to CSS styles
	 * @param node
	 * @return true if node has text content, false otherwise
	 */
	public static boolean nodeHasTextContent(Node node) throws Exception {
		// The node is cloned so removing style children leaves the caller's tree as it was.
		Node clonedNode = node.cloneNode(true);
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		
		//style child nodes of node should be removed
		NodeList styleNodes = (NodeList)xPath.evaluate("style",clonedNode,XPathConstants.NODESET);		
		// A "style" path matches only direct children, so style elements deeper in the tree still
		// add their text.
		for(int i=0;i<styleNodes.getLength(); i++){
			Node styleNode = styleNodes.item(i);
			clonedNode.removeChild(styleNode);
		}
		
		String clonedNodeTextContent = clonedNode.getTextContent();
		if (clonedNodeTextContent != null 
				&& StringUtils.deleteWhitespace(clonedNodeTextContent).length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Allows the text content of <code>oldNode</code> to be transferred to <code>newNode</code>
	 * (using all of the children) and inserted into the document tree at <code>oldNode</code>'s
	 * location
	 * @param oldNode
	 * @param newNode
	 */
	public static void replaceNode(Node oldNode, Node newNode) {
		// Each appendChild moves the first child out of oldNode, so the loop ends when oldNode is
		// empty.
		while (oldNode.hasChildNodes()) {
			newNode.appendChild(oldNode.getFirstChild());
		}
		// oldNode must have a parent, and newNode must belong to the same document.
		oldNode.getParentNode().replaceChild(newNode, oldNode);
	}
	
}

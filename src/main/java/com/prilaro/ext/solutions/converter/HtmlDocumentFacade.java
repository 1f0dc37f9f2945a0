package com.prilaro.ext.solutions.converter;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * POI's HTML document facade with the section, list, span and style members the converters use.
 * Styles go inline, or with a stylesheet into CSS classes whose rules are written both to the
 * head (by updateStylesheet) and to the style element of their section, so a section's HTML
 * carries its own rules.
 */
public class HtmlDocumentFacade extends org.apache.poi.hwpf.converter.HtmlDocumentFacade {

	/** Style element of each section, keyed by section id */
	private final Map<String, Element> stylesheets = new HashMap<String, Element>();

	public HtmlDocumentFacade(Document document) {
		super(document);
	}

	/**
	 * Creates a div with the given id and appends it to the body
	 */
	public Element createSection(String id) {
		Element section = createBlock();
		section.setAttribute("id", id);
		body.appendChild(section);
		return section;
	}

	/**
	 * Creates the style element that receives the rules of the classes added for the section id
	 */
	public Element createStylesheet(String sectionId) {
		Element stylesheet = document.createElement("style");
		stylesheet.setAttribute("type", "text/css");
		// A second call for the same section id replaces the element held here, and later rules go
		// only to the newer one.
		stylesheets.put(sectionId, stylesheet);
		return stylesheet;
	}

	public Element createOrderedList() {
		return document.createElement("ol");
	}

	public Element createSpan() {
		return document.createElement("span");
	}

	public Element createSup() {
		return document.createElement("sup");
	}

	public Element createSub() {
		return document.createElement("sub");
	}

	/**
	 * Adds the styles to the element's style attribute, or with a stylesheet as a class scoped by
	 * the section id (by tag name when the id is empty)
	 */
	public void addStyle(Element element, Map<String, String> styles, boolean useStylesheet, String sectionId) {
		StringBuilder style = new StringBuilder();
		for (Map.Entry<String, String> entry : styles.entrySet()) {
			style.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
		}
		// An empty map changes nothing: no style text and no class.
		if (style.length() == 0) {
			return;
		}
		if (!useStylesheet) {
			// DOM getAttribute gives "" when the attribute is absent; an existing style must end
			// in ';' for the appended declarations to stay valid CSS.
			element.setAttribute("style", element.getAttribute("style") + style);
			return;
		}
		// Equal style text under the same prefix gets the same class; e.g. section "s1" with bold
		// gives class "s1_1" and rule ".s1_1{font-weight:bold;}".
		String className = getOrCreateCssClass(sectionId.isEmpty() ? element.getTagName() : sectionId + "_", style.toString());
		element.setAttribute("class", (element.getAttribute("class") + " " + className).trim());
		String rule = "." + className + "{" + style + "}\n";
		Element stylesheet = stylesheets.get(sectionId);
		// The contains check keeps one copy of each rule; with no style element for the section,
		// the rule reaches only the head.
		if (stylesheet != null && !stylesheet.getTextContent().contains(rule)) {
			stylesheet.appendChild(document.createTextNode(rule));
		}
	}

	/**
	 * @return the element's style attribute, or null when it has none
	 */
	public String getStyle(Element element) {
		// getAttribute cannot tell a missing attribute from an empty one, hence hasAttribute.
		return element.hasAttribute("style") ? element.getAttribute("style") : null;
	}
}

/*
 * Builds an HTML DOM from a Word document's content. Subclasses walk the source in handleHeader,
 * handleBody and handleFooter, and call the shared helpers here to open sections, group paragraphs
 * into style-defined sections, emit lists, runs and hyperlinks, and attach styles. processDocument
 * fixes the order: reset list state, then header, body, footer, then the stylesheet update. Every
 * section or style block gets a numeric id from sectionIds, and addStyle scopes rules to the
 * current one as "s" plus that id. Nested list state is kept per list id and level in listMap
 * across calls, and finished sections are read back by XPath on their div id or title.
 */
package com.prilaro.ext.solutions.converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.prilaro.ext.solutions.converter.WordToHtmlOptions.StyleSection;
import com.prilaro.ext.solutions.converter.WordToHtmlOptions.StyleSectionType;
import com.prilaro.ext.solutions.converter.WordToHtmlUtils.ListType;

public abstract class AbstractWordToHtmlConverter implements IConverter {
	protected final HtmlDocumentFacade htmlDocumentFacade;
	
	protected WordToHtmlOptions options;
	
	/**
	 * Maps a list id to its levels' state. Each level keeps a running count, the HTML list element
	 * that items are appended to, and the source list type. Entries survive between items so
	 * numbering continues, and reset clears them all.
	 */
	private Map<Integer, Map<Integer, LevelInfo>> listMap;  	
	private class LevelInfo {
		int count;
		/**
		 * Null when the level's element must be rebuilt before the next item, as after a
		 * non-continued list.
		 */
		Element listElement;
		ListType listType;
		
		LevelInfo(int count, Element listElement, ListType listType) {
			this.count = count;
			this.listElement = listElement;
			this.listType = listType;
		}
	}
	
	/**
	 * Every allocated id is appended here, so the next id is the current size: ids run 0, 1, 2 in
	 * order of creation. handleStyleSection reads the second-last entry to step back to an
	 * enclosing block. reset leaves this list as is, so ids keep rising across repeated runs on
	 * one instance.
	 */
	private List<Integer> sectionIds = new ArrayList<Integer>();
	/**
	 * The id whose "s" prefix scopes styles in addStyle; -1 means no section yet, and styles then
	 * get an empty scope.
	 */
	private int currentSectionId = -1;
	
	/**
	 * Starts from a fresh empty DOM document; if the parser factory cannot be configured, the
	 * stack trace is printed and the facade receives a null document.
	 */
	public AbstractWordToHtmlConverter() {
		options = new WordToHtmlOptions();
		Document document = null;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} 
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		htmlDocumentFacade = new HtmlDocumentFacade(document);
		listMap = new HashMap<Integer, Map<Integer, LevelInfo>>(9);
	}
	
	/**
	 * Writes into the caller's document instead of creating one.
	 */
	public AbstractWordToHtmlConverter(Document document) {
		this.options = new WordToHtmlOptions();
		htmlDocumentFacade = new HtmlDocumentFacade(document);
		listMap = new HashMap<Integer, Map<Integer, LevelInfo>>(9);
	}

	/**
	 * Replaces the options for this and later runs, then converts.
	 */
	public void processDocument(WordToHtmlOptions options) {
		this.options = options;
		processDocument();
	}
	
	public Document getDocument() {
		return htmlDocumentFacade.getDocument();
	}
	
	public String getDocumentHtml() throws Exception {
		return DocumentUtils.convertDOMNodeToString(this.getDocument());
	}
	
	/**
	 * Looks up the first div anywhere in the output whose id equals sectionId and wraps it with
	 * the current empty-paragraph trimming option; returns null when none matches.
	 */
	public WordSection getSection(String sectionId) throws Exception {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		// The id is bound as an XPath variable so quotes in it cannot change the expression
		final String sectionIdValue = String.valueOf(sectionId);
		xPath.setXPathVariableResolver(new XPathVariableResolver() {
			public Object resolveVariable(QName variableName) {
				return "id".equals(variableName.getLocalPart()) ? sectionIdValue : null;
			}
		});
		String exp = "//div[@id=$id]";
		Node sectionNode = (Node)xPath.evaluate(exp, this.getDocument(), XPathConstants.NODE);
		if (sectionNode != null) {
			return new WordSection((Element)sectionNode, options.getTrimEmptyParagraphs());
		}
		return null;
	}
	
	/**
	 * Section indexes are zero-based here while names are one-based: index 0 reads "_section_1",
	 * matching the names createSection writes.
	 */
	public WordSection getSection(int sectionIndex) throws Exception {
		return getSection("_section_" + (sectionIndex + 1));
	}
	
	/**
	 * Collects every div whose title equals sectionName, in document order. This is how MULTI
	 * style sections made by handleStyleSection are found, since they share one title.
	 */
	public List<WordSection> getSectionList(String sectionName) throws Exception {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		// The title is bound as an XPath variable so quotes in it cannot change the expression
		final String sectionNameValue = String.valueOf(sectionName);
		xPath.setXPathVariableResolver(new XPathVariableResolver() {
			public Object resolveVariable(QName variableName) {
				return "title".equals(variableName.getLocalPart()) ? sectionNameValue : null;
			}
		});
		String exp = "//div[@title=$title]";
		NodeList sectionNodes = (NodeList)xPath.evaluate(exp, this.getDocument(), XPathConstants.NODESET);
		if (sectionNodes == null) {
			return new ArrayList<WordSection>(0);
		}
		
		List<WordSection> sections = new ArrayList<WordSection>(sectionNodes.getLength());
		for (int i = 0; i<  sectionNodes.getLength(); i++) {
			Node node = sectionNodes.item(i);
			// The expression selects div elements, so this check only guards the cast.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				WordSection section = new WordSection((Element)node, this.options.getTrimEmptyParagraphs());
				sections.add(section);
			}
		}
		return (sections);
	}
	
	public WordSection getHeader() throws Exception {
		return getSection("_header_");
	}
	
	public WordSection getFooter() throws Exception {
		return getSection("_footer_");
	}
	
	/**
	 * reset comes first so list numbering and the section id do not carry over from an earlier
	 * run.
	 */
	public void processDocument() {
		reset();
		
		if (options.getIncludeHeader())
			handleHeader(options.getHeaderPageNumber());
		
		if (options.getIncludeBody()) {
			// Clears the scope left by the header, so body styles are unscoped until a section is
			// created.
			currentSectionId = -1;
			handleBody();
		}
		
		if (options.getIncludeFooter())
			handleFooter(options.getFooterPageNumber());
		
		// Runs after all parts have been written, so any style rules they added are present when
		// the stylesheet is updated.
		if (options.getUseStylesheet())
			htmlDocumentFacade.updateStylesheet();
	}
	
	protected abstract void handleBody();
	
	protected abstract void handleHeader(int pageNumber);
	
	protected abstract void handleFooter(int pageNumber);

	/**
	 * Allocates the next section id and makes it current so the header's styles are scoped to it.
	 * Returns a "_header_" div, with a stylesheet child named for the id when stylesheets are on;
	 * getHeader finds it by that id. The caller attaches the returned element.
	 */
	protected Element createHeader() {
		int secId = sectionIds.size();
		sectionIds.add(secId);
		currentSectionId = secId;
		
		Element sectionElement = htmlDocumentFacade.createSection("_header_");
		if (options.getUseStylesheet())
			sectionElement.appendChild(htmlDocumentFacade.createStylesheet("s" + currentSectionId));
		return sectionElement;
	}
	
	/**
	 * Same as createHeader, but names the div "_footer_", which getFooter looks up.
	 */
	protected Element createFooter() {
		int secId = sectionIds.size();
		sectionIds.add(secId);
		currentSectionId = secId;
		
		Element sectionElement = htmlDocumentFacade.createSection("_footer_");
		if (options.getUseStylesheet())
			sectionElement.appendChild(htmlDocumentFacade.createStylesheet("s" + currentSectionId));
		return sectionElement;
	}
	
	/**
	 * sectionIndex is zero-based; index 2 gives the name "_section_3". The new section's id comes
	 * from sectionIds, not from the index, so ids and names need not match.
	 */
	protected Element createSection(int sectionIndex) {
		int secId = sectionIds.size();
		sectionIds.add(secId);
		currentSectionId = secId;
		
		String sectionName = "_section_" + (sectionIndex + 1);
		Element sectionElement = htmlDocumentFacade.createSection(sectionName);
		if (options.getUseStylesheet())
			sectionElement.appendChild(htmlDocumentFacade.createStylesheet("s" + currentSectionId));
		return sectionElement;
	}
	
	/**
	 * Groups paragraphs into blocks keyed by paragraph style, per the options' style sections. A
	 * paragraph whose style is a key opens a block with a "_name_" child that later content goes
	 * into; a SINGLE block gets id = style and title = identifier, a MULTI block gets title =
	 * style. A paragraph whose style is a MULTI section's identifier, arriving while the matching
	 * id-less block is current, sets that block's id to its trimmed text and returns null to say
	 * it was consumed. Otherwise returns the element the caller should append to.
	 */
	protected Element handleStyleSection(String styleName, Element rootElement, Element currentElement, String paragraphText) {
		// When content is still in a "_name_" child, step up to its block and restore that block's
		// id, which was allocated just before the child's. A new block or an id is then applied at
		// the block level.
		if (currentElement.getTagName().equalsIgnoreCase("div") && currentElement.hasAttribute("id") && 
				currentElement.getAttribute("id").equals("_name_")) {
			currentElement = (Element)currentElement.getParentNode();
			currentSectionId = sectionIds.get(sectionIds.size() - 2);
		}
		
		// Blank paragraphs, such as "  \t", never open or name a section.
		if (paragraphText == null || StringUtils.deleteWhitespace(paragraphText).length() <= 0)
			return currentElement;
		
		if (styleName == null)
			return currentElement;
		
		// Only the first key equal to styleName opens a block; the loop ends after it.
		for (Map.Entry<String, StyleSection> styleSectionEntry : options.getStyleSections().entrySet()) {
			String thisStyleName = styleSectionEntry.getKey();
			StyleSection styleSection = styleSectionEntry.getValue();
			
			if (!thisStyleName.equals(styleName))
				continue;
			
			// The block and its "_name_" child each take their own id, block first, which is the
			// order the step-up above relies on.
			int secId = sectionIds.size();
			sectionIds.add(secId);
			currentSectionId = secId;
			
			Element styleSectionElement = htmlDocumentFacade.createBlock();
			if (options.getUseStylesheet())
				styleSectionElement.appendChild(htmlDocumentFacade.createStylesheet("s" + currentSectionId));
			switch (styleSection.getType()) {
				case SINGLE:
					styleSectionElement.setAttribute("id", styleName);
					styleSectionElement.setAttribute("title", styleSection.getIdentifier());
					break;
				case MULTI:
					styleSectionElement.setAttribute("title", styleName);
					break;
				default:
					break;
			}
			
			int nameSecId = sectionIds.size();
			sectionIds.add(nameSecId);
			currentSectionId = nameSecId;
			
			Element styleSectionNameElement = htmlDocumentFacade.createBlock();
			if (options.getUseStylesheet())
				styleSectionNameElement.appendChild(htmlDocumentFacade.createStylesheet("s" + currentSectionId));
			styleSectionNameElement.setAttribute("id", "_name_");
			styleSectionElement.appendChild(styleSectionNameElement);
			
			// The new block is appended to rootElement rather than to currentElement, and the
			// returned current element becomes its "_name_" child.
			rootElement.appendChild(styleSectionElement);
			currentElement = styleSectionNameElement;
			break;
		}
		
		for (Map.Entry<String, StyleSection> styleSectionEntry : options.getStyleSections().entrySet()) {
			String thisStyleName = styleSectionEntry.getKey();
			StyleSection styleSection = styleSectionEntry.getValue();
		
			// Example: with "Heading" as MULTI and identifier "SectionTitle", a "Heading"
			// paragraph opens div title="Heading". The next "SectionTitle" paragraph steps up from
			// its "_name_" child, finds that id-less div and gives it the paragraph text as id.
			// Only the first MULTI section with this identifier is checked.
			if (styleSection.getType() != StyleSectionType.MULTI || !styleName.equals(styleSection.getIdentifier())) {
				continue;
			}
			if (!currentElement.getTagName().equalsIgnoreCase("div") || !currentElement.hasAttribute("title") || 
					!thisStyleName.equals(currentElement.getAttribute("title")) || currentElement.hasAttribute("id")) {
				break;
			}
			String text = paragraphText == null ? null : paragraphText.trim();
			if (text != null) {
				currentElement.setAttribute("id", text);
				return null;
			}
			break;
		}
		
		return currentElement;
	}
	
	/**
	 * Appends one item to a real HTML list for listId at a zero-based level, creating, rebuilding
	 * or nesting list elements as needed, and returns the new li for the caller to fill. Deeper
	 * levels are dropped when a shallower item arrives, so their numbering restarts. Styles are
	 * applied in order: listItemStyles, list-style, then listPropsMap, with later ones winning.
	 */
	protected Element handleListItem(int listId, int level, ListType listType, int startAt, String numberText, Map<String, String> listPropsMap, boolean continueList, Element currentElement, Map<String, String> listItemStyles) {
		int count, prevLevel = -1;
		Element listElement, parentElement;
		
		ListType listTypeToUse = listType;
		
		if (!listMap.containsKey(listId)) {
			listMap.put(listId, new HashMap<Integer, LevelInfo>());
		}
		
		Map<Integer, LevelInfo> listLevelMap = listMap.get(listId); 
		
		
		// A non-continued list keeps each level's count but drops its element. The next item at a
		// level then starts a fresh list element whose start attribute continues the numbering.
		if(!continueList){
		     Iterator<Map.Entry<Integer, LevelInfo>> itr = listLevelMap.entrySet().iterator();
		     while(itr.hasNext()) { 
		    	   LevelInfo element = itr.next().getValue();
		           element.listElement=null;
		     }
		}
		
		// A format with two or more "%" markers, such as "%1.%2." (indexOf gives 0, lastIndexOf
		// 3), is an outline: it is numbered by hand in a span and the list gets type NONE. "%1."
		// or a null format keeps the browser's numbering, and DISC and CIRCLE never count as
		// outlines.
		boolean outline = false;
		if (listType != ListType.DISC && listType != ListType.CIRCLE && numberText != null && 
				numberText.lastIndexOf("%") > numberText.indexOf("%")) {
			outline = true;
			listTypeToUse = ListType.NONE;
		}
		// Removes every level deeper than this one and finds prevLevel: the deepest remaining
		// level, up to and including this one, that still has an element, or -1 when none does.
		Iterator<Map.Entry<Integer, LevelInfo>> itr = listLevelMap.entrySet().iterator();
		while(itr.hasNext()) { 
			Map.Entry<Integer, LevelInfo> entry = itr.next();
			Integer lvl = entry.getKey();
			if (lvl > level) {
				itr.remove();
			} else if (lvl > prevLevel && entry.getValue().listElement != null) {
				prevLevel = lvl;
			}
		}
		
		// Nested lists go inside the last li of the enclosing list where there is one, so they
		// render under that item; with no live level, the list goes straight into currentElement.
		if (prevLevel == -1) {
			parentElement = currentElement;
		} else {
			Element lastChild = (Element)listLevelMap.get(prevLevel).listElement.getLastChild();	
			if (lastChild != null && lastChild.getTagName().equalsIgnoreCase("LI")) {
				parentElement = lastChild;
			} else {
				parentElement = listLevelMap.get(prevLevel).listElement;
			}
		}
			
		
		if (!listLevelMap.containsKey(level)) {
			// A start below 1 is clamped to 1; only ordered lists get a start attribute, and only
			// when it exceeds 1.
			count = startAt < 1 ? 1 : startAt;
			
			// Only DISC, CIRCLE and WHITE_SQUARE give ul; every other type, including the NONE
			// used for outlines, gives ol.
			switch(listTypeToUse) {
			case DISC:
			case CIRCLE:
			case WHITE_SQUARE:
				listElement = htmlDocumentFacade.createUnorderedList();
				break;
			default:
				listElement = htmlDocumentFacade.createOrderedList();
				if (count > 1)
					listElement.setAttribute("start", Integer.toString(count));
				break;
			}
			
			Map<String, String> styleMap = new LinkedHashMap<String, String>();
			styleMap.put("list-style", listTypeToUse.toString() + " inside");
			styleMap.put("margin-bottom", "0");
			styleMap.put("margin-top", "0");
			styleMap.put("margin-left", "0");
			styleMap.put("margin-right", "0");
			
			addStyle(listElement, styleMap);
			
			// Fills skipped levels with "placeholder" ul elements so the nesting depth matches.
			// For example, a first item at level 2 under a live level 0 gets one placeholder for
			// level 1, and the new list goes inside it.
			for (int i = prevLevel + 1; i < level; i++) {
				Element newParent;
				if (listLevelMap.containsKey(i)) {
					if (listLevelMap.get(i).listElement != null)
						newParent = listLevelMap.get(i).listElement;
					else {
						newParent = htmlDocumentFacade.createUnorderedList();
						listLevelMap.get(i).listElement = newParent;
						parentElement.appendChild(newParent);
					}
				} else {
					newParent = htmlDocumentFacade.createUnorderedList();
					parentElement.appendChild(newParent);
					listLevelMap.put(i, new LevelInfo(1, newParent, listType));
				}
				
				Map<String, String> placeholderStyleMap = new LinkedHashMap<String, String>();
				placeholderStyleMap.put("list-style", listTypeToUse.toString() + " inside");
				placeholderStyleMap.put("margin-bottom", "0");
				placeholderStyleMap.put("margin-top", "0");
				placeholderStyleMap.put("margin-left", "0");
				placeholderStyleMap.put("margin-right", "0");
				
				addStyle(newParent, placeholderStyleMap);
				newParent.setAttribute("id", "placeholder");
						
				parentElement = newParent;
			}
			parentElement.appendChild(listElement);
			
			listLevelMap.put(level, new LevelInfo(count, listElement, listType));
		} else {
			// An existing level advances its count; startAt is not consulted here.
			listLevelMap.get(level).count++;
			
			listElement = listLevelMap.get(level).listElement;
			// A missing element (after a non-continued list) or a placeholder is rebuilt as a real
			// list whose start is the advanced count.
			if (listElement == null || (listElement.hasAttribute("id") && listElement.getAttribute("id").equals("placeholder"))) {
				
				count = listLevelMap.get(level).count;
				
				Element newListElement;
				switch(listTypeToUse) {
				case DISC:
				case CIRCLE:
				case WHITE_SQUARE:
					newListElement = htmlDocumentFacade.createUnorderedList();
					break;
				default:
					newListElement = htmlDocumentFacade.createOrderedList();
					if (count > 1)
						newListElement.setAttribute("start", Integer.toString(count));
					break;
				}
				
				Map<String, String> styleMap = new LinkedHashMap<String, String>();
				styleMap.put("list-style", listTypeToUse.toString() + " inside");
				styleMap.put("margin-bottom", "0");
				styleMap.put("margin-top", "0");
				styleMap.put("margin-left", "0");
				styleMap.put("margin-right", "0");
			
				addStyle(newListElement, styleMap);
				
				if (listElement == null) {
					for (int i = prevLevel + 1; i < level; i++) {
						Element newParent;
						if (listLevelMap.containsKey(i)) {
							if (listLevelMap.get(i).listElement != null)
								newParent = listLevelMap.get(i).listElement;
							else {
								newParent = htmlDocumentFacade.createUnorderedList();
								listLevelMap.get(i).listElement = newParent;
								parentElement.appendChild(newParent);
							}
						} else {
							newParent = htmlDocumentFacade.createUnorderedList();
							parentElement.appendChild(newParent);
							listLevelMap.put(i, new LevelInfo(1, parentElement, listType));
						}
						
						Map<String, String> placeholderStyleMap = new LinkedHashMap<String, String>();
						placeholderStyleMap.put("list-style", listTypeToUse.toString() + " inside");
						placeholderStyleMap.put("margin-bottom", "0");
						placeholderStyleMap.put("margin-top", "0");
						placeholderStyleMap.put("margin-left", "0");
						placeholderStyleMap.put("margin-right", "0");
						
						addStyle(newParent, placeholderStyleMap);
						newParent.setAttribute("id", "placeholder");
						
						parentElement = newParent;
					}
					parentElement.appendChild(newListElement);
				} else {
					// A placeholder is swapped in place in the DOM, keeping any lists already
					// nested under it.
					DocumentUtils.replaceNode(listElement, newListElement);
				}
				
				listElement = newListElement;
				
				listLevelMap.get(level).listElement = listElement;
			}
		}
		
		Element listItemElement = htmlDocumentFacade.createListItem();
		listElement.appendChild(listItemElement);
		
		Map<String, String> styles = new LinkedHashMap<String, String>();
		if (listItemStyles != null && listItemStyles.size() > 0)
			styles.putAll(listItemStyles);
		styles.put("list-style", listTypeToUse.toString() + " inside");
		
		// For outlines the span shows the full composed number, for example "2.3." for "%1.%2."
		// with counts 2 and 3. A -2em text indent pulls it out to where a list marker would sit.
		if (outline) {
			Element spanElement = htmlDocumentFacade.createSpan();

			String formattedNumber = formatListNumber(numberText, listLevelMap, level);
			
			spanElement.setTextContent(formattedNumber);
			
			Map<String, String> outlineStyleMap = new LinkedHashMap<String, String>();
			outlineStyleMap.put("padding-right", "1em");
			addStyle(spanElement, outlineStyleMap);
			
			listItemElement.appendChild(spanElement);
	
			styles.put("text-indent", "-2em");
		} else {
			// Without an outline, a spacer span's left margin depends on the type and the item's
			// font. Upper roman gets 1.75em in Verdana and 1em otherwise, lower roman gets 1em
			// only for bold Verdana, and all others get 0.75em. These compare exact strings from
			// the merged styles.
			Element spacerElement = htmlDocumentFacade.createSpan();
			Map<String, String> spacerStyles = new LinkedHashMap<String, String>();
			
			String fontFamily = styles.get("font-family");
			String fontWeight = styles.get("font-weight");
			if (listType == ListType.UPPER_ROMAN) {
				if (fontFamily != null && fontFamily.equals("Verdana")) {
					spacerStyles.put("margin-left", "1.75em");
				} else {
					spacerStyles.put("margin-left", "1em");
				}
			} else if (listType == ListType.LOWER_ROMAN) {
				if (fontFamily != null && fontFamily.equals("Verdana") && fontWeight != null && fontWeight.equals("bold")) {
					spacerStyles.put("margin-left", "1em");
				} else {
					spacerStyles.put("margin-left", "0.75em");
				}
			} else {
				spacerStyles.put("margin-left", "0.75em");
			}
			addStyle(spacerElement, spacerStyles);
	
			listItemElement.appendChild(spacerElement);
		}
		
		if (listPropsMap != null && listPropsMap.size() > 0) {
			styles.putAll(listPropsMap);
		}
	
		addStyle(listItemElement, styles);
	
		return listItemElement;
	}
	
	/**
	 * Renders a list item as a plain p with a span holding the marker, instead of an HTML list,
	 * and returns that p for the caller to fill. Level pruning and counts are shared with
	 * handleListItem through listMap, but bullet types do not touch the count.
	 */
	protected Element handleListItemRemoveList(int listId, int level, ListType listType, int startAt, String numberText, boolean continueList, Element currentElement, Map<String, String> listPropsMap) {
		int count;
		int prevLevel = -1;
		
		ListType listTypeToUse = listType;
		
		if (!listMap.containsKey(listId)) {
			listMap.put(listId, new HashMap<Integer, LevelInfo>());
		}
		
		Map<Integer, LevelInfo> listLevelMap = listMap.get(listId); 
		
		
		if(!continueList){
		     Iterator<Map.Entry<Integer, LevelInfo>> itr = listLevelMap.entrySet().iterator();
		     while(itr.hasNext()) { 
		    	 LevelInfo element = itr.next().getValue();
		         element.listElement=null;
		     }
		}
		// The same outline test as handleListItem; an outline format gets type NONE and so is
		// numbered through the default branch below.
		if (listType != ListType.DISC && listType != ListType.CIRCLE && numberText != null && 
				numberText.lastIndexOf("%") > numberText.indexOf("%")) {
			listTypeToUse = ListType.NONE;
		}
		Iterator<Map.Entry<Integer, LevelInfo>> itr = listLevelMap.entrySet().iterator();
		while(itr.hasNext()) { 
			Map.Entry<Integer, LevelInfo> entry = itr.next();
			Integer lvl = entry.getKey();
			if (lvl > level) {
				itr.remove();
			} else if (lvl > prevLevel && entry.getValue().listElement != null) {
				prevLevel = lvl.intValue();
			}
		}
			
		Element parentElement = currentElement;
	
		Element paragraphElement = htmlDocumentFacade.createParagraph();
		parentElement.appendChild(paragraphElement);
	
		Element listSpanElement = htmlDocumentFacade.createSpan();
	
		Map<String, String> pListStyles = new LinkedHashMap<String, String>();
	
		// listPropsMap goes in first, so the font-family set by every branch below replaces any it
		// carries.
		if (listPropsMap != null && listPropsMap.size() > 0) {
			pListStyles.putAll(listPropsMap);
		}

		String listText = "";
		count = 0;
		switch (listTypeToUse) {
		case DISC:
				listText = "\u2022";
				pListStyles.put("font-family", "Verdana");
				break;
		case CIRCLE:
				listText = "\u25cb";
				pListStyles.put("font-family", "Courier New");
				break;
		case WHITE_SQUARE:
				listText = "\u25a1";
				pListStyles.put("font-family", "Verdana");
				break;
		case MEDIUM_DASH:
				listText = "\u2013";
				pListStyles.put("font-family", "Verdana");
				break;
		case SMALL_DASH:
				listText = "-";
				pListStyles.put("font-family", "Verdana");
				break;
		case SMALL_BLACK_SQUARE:
				listText = "\u25aa";
				pListStyles.put("font-family", "Verdana");
				break;
		case MEDIUM_BLACK_SQUARE:
				listText = "\u25a0";
				pListStyles.put("font-family", "Verdana");
				break;
		case ARROW:
				listText = "\u27a2";
				pListStyles.put("font-family", "Verdana");
				break;
		case CHECK_MARK:
				listText = "\u2713";
				pListStyles.put("font-family", "Verdana");
				break;
		case MULTIPLE_DIAMONDS:
				listText = "\u2756";
				pListStyles.put("font-family", "Verdana");
				break;
		// For numbered and outline items, a new level starts at startAt clamped to 1. An existing
		// level is raised to startAt if that is higher and then incremented, so count 3 with
		// startAt 5 becomes 6, and with startAt 1 becomes 4.
		default:
				if (!listLevelMap.containsKey(level)) {
					count = startAt < 1 ? 1 : startAt;
				} else {
					if (startAt > listLevelMap.get(level).count)
						listLevelMap.get(level).count = startAt;
					
					listLevelMap.get(level).count++;
					
					count = listLevelMap.get(level).count;
				}
				
				// The level's entry is replaced with the span as its element, keeping its type for
				// formatListNumber.
				listLevelMap.put(level, new LevelInfo(count, listSpanElement, listType));
		
				// formatListNumber composes the text from this and the enclosing levels, so
				// "%1.%2." at level 1 with counts 2 and 4 in DECIMAL lists gives "2.4.".
				listText = formatListNumber(numberText, listLevelMap, level);
				pListStyles.put("font-family", "Verdana");
				break;
		}
	
		listSpanElement.setTextContent(listText);
		addStyle(listSpanElement, pListStyles);
		paragraphElement.appendChild(listSpanElement);
	
		
		return paragraphElement;
	}
	
	
	/**
	 * Replaces the "%n" marker of this level (n is level + 1) with the level's count in its list
	 * type; for example "%2." at level 1 with count 3 in LOWER_ALPHA gives "c." when
	 * convertIntToLetter maps 3 to "c". The markers of enclosing levels take those levels' counts
	 * in turn, so "%1.%2." gives "1.3.", and a missing level leaves "1".
	 */
	private String formatListNumber(String numberFormat, Map<Integer, LevelInfo> listLevelMap, int level) {
		String number = numberFormat;
		// Also stays "1" when the level's type is not one of the five cases below, for example
		// NONE.
		String formattedNumber = "1";
		
		if (listLevelMap.containsKey(level)) {
			int count = listLevelMap.get(level).count;
			ListType listType = listLevelMap.get(level).listType;
			switch (listType) {
			case UPPER_ROMAN:
				formattedNumber = WordToHtmlUtils.convertIntToRoman(count);
				formattedNumber = formattedNumber.toUpperCase();
				break;
			case LOWER_ROMAN:
				formattedNumber = WordToHtmlUtils.convertIntToRoman(count);
				formattedNumber = formattedNumber.toLowerCase();
				break;
			case UPPER_ALPHA:
				formattedNumber = WordToHtmlUtils.convertIntToLetter(count);
				formattedNumber = formattedNumber.toUpperCase();
				break;
			case LOWER_ALPHA:
				formattedNumber = WordToHtmlUtils.convertIntToLetter(count);
				formattedNumber = formattedNumber.toLowerCase();
				break;
			case DECIMAL:
				formattedNumber = Integer.toString(count);
				break;
			default:
				break;
			}
		}
		
		// replaceAll treats its first argument as a regular expression; "%" and digits carry no
		// special meaning there.
		number = number.replaceAll("%" + (level + 1), formattedNumber);
		
		return level > 0 ? formatListNumber(number, listLevelMap, level - 1) : number;
	}
	
	/**
	 * Appends a new span with the run's styles and text to currentElement. A "super" or "sub"
	 * vertical-align becomes a sup or sub element inside the span, holding the text. In that case
	 * the key is removed from the caller's styleMap, so the map changes for the caller too.
	 */
	protected void handleCharacterRun(Element currentElement, Map<String, String> styleMap, String text) {
		Element supSubElement = null;
		if (styleMap.containsKey("vertical-align")) {
			String vertAlign = styleMap.get("vertical-align");
			if (vertAlign.equals("super")) {
				supSubElement = htmlDocumentFacade.createSup();
			} else if (vertAlign.equals("sub")) {
				supSubElement = htmlDocumentFacade.createSub();
			}
		}
		if (supSubElement != null)
			styleMap.remove("vertical-align");
		
		Element spanElement = (Element)currentElement.getLastChild();

		spanElement = htmlDocumentFacade.createSpan();
		addStyle(spanElement, styleMap);
		currentElement.appendChild(spanElement);

		if (supSubElement != null) {
			spanElement.appendChild(supSubElement);
			supSubElement.setTextContent(text);
		} else {
			spanElement.setTextContent(text);
		}
		return;
	}
	
	/**
	 * The caller adds the link text into the returned anchor.
	 */
	protected Element handleHyperlink(Element currentElement, String hyperlink) {
		Element hyperlinkElement = htmlDocumentFacade.createHyperlink(hyperlink);
		if (options.getOpenLinksInNewWindow())
			hyperlinkElement.setAttribute("target", "_blank");
		currentElement.appendChild(hyperlinkElement);
		return hyperlinkElement;
	}

	/**
	 * Works on a copy, so the caller's map is unchanged. Per-tag overrides from the options, keyed
	 * by the lower-case tag name, replace any matching properties. cleanStyles then merges
	 * longhands before the facade writes them, scoped to the current section id.
	 */
	protected void addStyle(Element element, Map<String, String> styles) {
		String tagName = element.getTagName().toLowerCase();
		
		Map<String, String> stylesToAdd = new LinkedHashMap<String, String>();
		stylesToAdd.putAll(styles);
		if (options.getStyleOverrides().containsKey(tagName)) {
			stylesToAdd.putAll(options.getStyleOverrides().get(tagName));
		}
		
		cleanStyles(stylesToAdd);
		String sectionId = currentSectionId == -1 ? "" : "s" + currentSectionId;
		htmlDocumentFacade.addStyle((Element)element, stylesToAdd, options.getUseStylesheet(), sectionId);
	}

	/**
	 * The per-side border calls for width, style and color run before the final border call, so
	 * that call works on whatever keys the earlier ones leave behind.
	 */
	protected void cleanStyles(Map<String, String> styles) {
		WordToHtmlUtils.consolidateStyles(styles, "margin", new String[] {"top", "right", "bottom", "left"} );
		WordToHtmlUtils.consolidateStyles(styles, "padding", new String[] {"top", "right", "bottom", "left"} );
		WordToHtmlUtils.consolidateStyles(styles, "border", new String[] {"top", "right", "bottom", "left"}, "width" );
		WordToHtmlUtils.consolidateStyles(styles, "border", new String[] {"top", "right", "bottom", "left"}, "style" );
		WordToHtmlUtils.consolidateStyles(styles, "border", new String[] {"top", "right", "bottom", "left"}, "color" );
		WordToHtmlUtils.consolidateStyles(styles, "border", new String[] {"width", "style", "color"} );
	}
	
	@SuppressWarnings("unused")
	private boolean isSameStyle(Element element, Map<String, String> styles) {
		String tagName = element.getTagName().toLowerCase();
		
		Map<String, String> stylesToAdd = new LinkedHashMap<String, String>();
		stylesToAdd.putAll(styles);
		if (options.getStyleOverrides().containsKey(tagName)) {
			stylesToAdd.putAll(options.getStyleOverrides().get(tagName));
		}
		
		String originalStyle = htmlDocumentFacade.getStyle(element);
		
		if (originalStyle == null) {
			return stylesToAdd.isEmpty();
		} else {
			StringBuffer styleAttr = new StringBuffer();
			for (Entry<String, String> style: styles.entrySet()) {
				styleAttr.append(style.getKey() + ":" + style.getValue() + ";");
			}
				
			return originalStyle.equals(styleAttr.toString());
		}
	}
	
	/**
	 * Clears list state and the current section scope; sectionIds is kept.
	 */
	protected void reset() {
		listMap.clear();
		currentSectionId = -1;
	}
}

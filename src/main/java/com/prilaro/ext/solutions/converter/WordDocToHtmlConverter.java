package com.prilaro.ext.solutions.converter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.HeaderStories;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.w3c.dom.Element;

/**
 * Converter for binary .doc documents read through HWPF: paragraphs with bold, italic and font
 * size of their runs; field codes are left out and their results kept.
 */
public class WordDocToHtmlConverter extends AbstractWordToHtmlConverter {

	private HWPFDocument _document = null;

	/**
	 * Constructor for class receiving DOC document
	 * 
	 * @param wordDocument
	 *            instance of DOC document
	 */
	public WordDocToHtmlConverter(HWPFDocument wordDocument) {
		this._document = wordDocument;
	}

	@Override
	protected void handleBody() {
		Range range = _document.getRange();
		Element sectionElement = htmlDocumentFacade.getBody();
		Element currentElement = sectionElement;
		// Without section indices every section goes into the body and currentElement carries
		// over, so a style section open at the end of one section continues into the next.
		for (int i = 0; i < range.numSections(); i++) {
			/** Handle any section breaks */
			if (!options.getSectionIndices().isEmpty()) {
				sectionElement = createSection(i);
				currentElement = sectionElement;
			}
			currentElement = handleParagraphs(range.getSection(i), sectionElement, currentElement);
		}
	}

	@Override
	protected void handleHeader(int pageNumber) {
		HeaderStories stories = new HeaderStories(_document);
		Range header = getHeaderFooter(stories.getFirstHeaderSubrange(), stories.getEvenHeaderSubrange(),
				stories.getOddHeaderSubrange(), pageNumber);
		if (header != null) {
			// A null root skips style-section handling, so header and footer paragraphs go
			// straight into their element.
			handleParagraphs(header, null, createHeader());
		}
	}

	@Override
	protected void handleFooter(int pageNumber) {
		HeaderStories stories = new HeaderStories(_document);
		Range footer = getHeaderFooter(stories.getFirstFooterSubrange(), stories.getEvenFooterSubrange(),
				stories.getOddFooterSubrange(), pageNumber);
		if (footer != null) {
			handleParagraphs(footer, null, createFooter());
		}
	}

	/**
	 * First page, then even page, else the odd (default) header or footer; as in HWPF, a blank
	 * first or even story is passed over
	 */
	private Range getHeaderFooter(Range first, Range even, Range odd, int pageNumber) {
		// E.g. page 1 takes a non-blank first story, page 4 a non-blank even one; page 2 with a
		// blank even story falls to odd, which may itself be null.
		if (pageNumber == 1 && first != null && first.text().trim().length() > 0) {
			return first;
		}
		return (pageNumber % 2 == 0 && even != null && even.text().trim().length() > 0) ? even : odd;
	}

	/**
	 * Style sections are only handled for the main body (non-null root)
	 * 
	 * @return the element later paragraphs go into
	 */
	protected Element handleParagraphs(Range range, Element rootElement, Element currentElement) {
		for (int i = 0; i < range.numParagraphs(); i++) {
			Paragraph paragraph = range.getParagraph(i);
			if (rootElement != null) {
				String styleName = _document.getStyleSheet().getStyleDescription(paragraph.getStyleIndex()).getName();
				Element styleSectionElement = handleStyleSection(styleName, rootElement, currentElement, paragraph.text());
				/** If no element returned, skip the paragraph */
				if (styleSectionElement == null) {
					continue;
				}
				// The returned element holds this paragraph and the following ones until another
				// style section replaces it.
				currentElement = styleSectionElement;
			}
			Element paragraphElement = htmlDocumentFacade.createParagraph();
			currentElement.appendChild(paragraphElement);

			/** Field codes run from 0x13 to 0x14 (or 0x15), the result up to 0x15; other control characters are dropped */
			boolean inFieldCode = false;
			// inFieldCode carries across the runs of one paragraph but starts false again in each
			// new paragraph.
			for (int r = 0; r < paragraph.numCharacterRuns(); r++) {
				CharacterRun run = paragraph.getCharacterRun(r);
				StringBuilder text = new StringBuilder();
				for (char c : run.text().toCharArray()) {
					if (c == 0x13 || c == 0x14 || c == 0x15) {
						inFieldCode = c == 0x13;
					} else if (!inFieldCode && (c >= ' ' || c == '\t')) {
						text.append(c);
					}
				}
				// Insertion order keeps the style text identical for equal runs, so their styles
				// can share one class.
				Map<String, String> styleMap = new LinkedHashMap<String, String>();
				if (run.isBold()) {
					styleMap.put("font-weight", "bold");
				}
				if (run.isItalic()) {
					styleMap.put("font-style", "italic");
				}
				// HWPF sizes are in half-points: 24 gives "12.0pt", 21 gives "10.5pt".
				styleMap.put("font-size", (run.getFontSize() / 2f) + "pt");
				handleCharacterRun(paragraphElement, styleMap, text.toString());
			}
		}
		return currentElement;
	}
}

package com.prilaro.ext.solutions.converter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WordDocxToHtmlConverter extends AbstractWordToHtmlConverter {

	private XWPFDocument _document = null;
	private int sectionIndex = 0;

	/**
	 * Constructor for class receiving DOCX document
	 * 
	 * @param wordDocument
	 *            instance of DOCX document
	 */
	public WordDocxToHtmlConverter(XWPFDocument wordDocument) {
		this._document = wordDocument;
	}

	/**
	 * Constructor for class receiving DOCX document and HTML document
	 * 
	 * @param wordDocument
	 *            instance of DOCX document
	 * @param htmlDocument
	 *            instance of HTML document
	 */
	public WordDocxToHtmlConverter(XWPFDocument wordDocument, Document htmlDocument) {
		super(htmlDocument);
		this._document = wordDocument;
	}

	@Override
	protected void handleBody() {
		/** Get the body of the document */
		Element sectionElement = htmlDocumentFacade.getBody();

		/** Handle any section breaks */
		if (!options.getSectionIndices().isEmpty()) {
			sectionElement = createSection(sectionIndex);
		}
		Element currentElement = sectionElement;

		/** Handle the various elements on the body */
		List<IBodyElement> bodyElements = _document.getBodyElements();
		handleBodyElements(bodyElements, sectionElement, currentElement);
	}

	@Override
	protected void handleHeader(int pageNumber) {
		/** Get the header for the specified page */
		List<XWPFHeaderFooter> headerFooters = new ArrayList<XWPFHeaderFooter>();
		headerFooters.addAll(_document.getHeaderList());
		XWPFHeader header = (XWPFHeader) WordDocxToHtmlUtils.getHeaderFooter(_document, headerFooters, pageNumber);

		/** Handle the various elements in the header */
		if (header != null) {
			handleBodyElements(header.getBodyElements(), null, createHeader());
		}
	}

	@Override
	protected void handleFooter(int pageNumber) {
		/** Get the footer for the specified page */
		List<XWPFHeaderFooter> headerFooters = new ArrayList<XWPFHeaderFooter>();
		headerFooters.addAll(_document.getFooterList());
		XWPFFooter footer = (XWPFFooter) WordDocxToHtmlUtils.getHeaderFooter(_document, headerFooters, pageNumber);

		/** Handle the various elements in the footer */
		if (footer != null) {
			handleBodyElements(footer.getBodyElements(), null, createFooter());
		}
	}

	protected void handleBodyElements(List<IBodyElement> bodyElements, Element rootElement, Element currentElement) {
		// Numbering id of the previous list paragraph, zero meaning none; equal consecutive ids
		// tell handleListItemRemoveList to continue the same list rather than start a new one.
		int prevParagraphListInfo = 0;
		boolean sectionEnded = false;
		for (IBodyElement body : bodyElements) {
			if (sectionEnded) {
				sectionIndex++;
				rootElement = createSection(sectionIndex);
				currentElement = rootElement;
				prevParagraphListInfo = 0;
				sectionEnded = false;
			}
			if (body.getElementType() == BodyElementType.PARAGRAPH) {
				XWPFParagraph paragraph = (XWPFParagraph) body;
				CTPPr ctPPr = paragraph.getCTP().getPPr();

				/** If paragraph mark deleted skip paragraph */
				if (ctPPr != null && ctPPr.getRPr() != null && ctPPr.getRPr().getDel() != null) {
					continue;

				} else {
					// Header, footer and table cell content pass a null root, so section breaks
					// and style sections are only handled for the main body.
					if (rootElement != null) {
						// Section splitting only happens when section indices are configured;
						// otherwise every paragraph stays under the body element.
						if (!options.getSectionIndices().isEmpty()) {
							if (ctPPr != null) {
								/** Add section break */
								CTSectPr sectPr = ctPPr.getSectPr();
								if (sectPr != null) {
									// A paragraph carrying sectPr closes a section, so after it the
									// counter moves on and later paragraphs go into the next section
									// element, starting with a fresh list context.
									sectionEnded = true;
								}
							}
						}
						/** Get the name of the style currently being applied */
						XWPFStyle style = _document.getStyles().getStyle(paragraph.getStyleID());
						String styleName = (style == null) ? null : style.getName();

						/** Retrieve the text of the paragraph */
						String paragraphText = "";
						// Text is built from the raw text nodes of each run only, for style
						// section matching; tabs, breaks and field results are not part of it.
						for (XWPFRun run : paragraph.getRuns()) {
							for (CTText ctText : run.getCTR().getTList()) {
								paragraphText += ctText.getStringValue();
							}
						}

						/** Handle the style section, if required */
						Element styleSectionElement = handleStyleSection(styleName, rootElement, currentElement,
								paragraphText);

						/** If no element returned, skip the paragraph */
						if (styleSectionElement == null) {
							continue;

						} else {
							/** If appending to a different element than previously used reset the list details */
							if (!currentElement.isSameNode(styleSectionElement)) {
								currentElement = styleSectionElement;
								prevParagraphListInfo = 0;
							}
						}
					}

					/** Add the paragraph properties */
					int listInfo = (paragraph.getNumID() != null) ? paragraph.getNumID().intValue() : 0;
					BigInteger numID = null;
					boolean useListFromStyle = false;
					BigInteger lvl = null;
					if (paragraph.getNumID() == null) {
						numID = WordDocxToHtmlUtils.getNumIDFromStyle(paragraph);
						if (numID != null) {
							listInfo = numID.intValue();
							lvl = WordDocxToHtmlUtils.getCurrentListLevelFromStyle(numID, paragraph,
									paragraph.getStyle());
							useListFromStyle = true;
						}
					}

					/** If a numbered list then add all paragraphs for list, else add plain paragraph */
					Element paragraphElement;
					if (listInfo > 0) {
						/** Get current level */
						int currentLevel = 0;
						if (useListFromStyle) {
							currentLevel = lvl.intValue();
						} else if (ctPPr.getNumPr().getIlvl() != null) {
							// Reached only for direct numbering, so numPr is expected to exist
							// here; a numbering without ilvl keeps level zero.
							currentLevel = ctPPr.getNumPr().getIlvl().getVal().intValue();
						}
						Element listItemElement = handleListItemRemoveList(listInfo, currentLevel,
								WordDocxToHtmlUtils.getListStyleType(paragraph, _document, useListFromStyle),
								WordDocxToHtmlUtils.getListStartNumber(paragraph, _document, useListFromStyle),
								WordDocxToHtmlUtils.getListLevelText(paragraph, _document, useListFromStyle),
								(listInfo == prevParagraphListInfo), currentElement,
								WordDocxToHtmlUtils.getListTextProperties(paragraph, _document, useListFromStyle));
						prevParagraphListInfo = listInfo;
						paragraphElement = listItemElement;

						/** Add text and run properties */
						NodeList childSpans = paragraphElement.getElementsByTagName("span");
						if (childSpans != null && childSpans.getLength() > 0) {
							Map<String, String> paraRunStyles = WordDocxToHtmlUtils.getParaRunStyles(paragraph, _document, false);

							for (int i = 0; i < childSpans.getLength(); i++) {
								Element spanElement = (Element) childSpans.item(i);
								/** Avoid overriding style with font from paragraph properties if run style has font-family */
								if ((spanElement.getAttribute("style").contains("font-family")) && paraRunStyles.containsKey("font-family")) {
									paraRunStyles.remove("font-family");
								}
								addStyle(spanElement, paraRunStyles);
							}
						}
					} else {
						// A plain paragraph breaks any running list, so the next numbered
						// paragraph starts a new list.
						prevParagraphListInfo = 0;
						paragraphElement = htmlDocumentFacade.createParagraph();
						currentElement.appendChild(paragraphElement);
					}

					/** Handle the paragraph */
					handleParagraph(paragraph, paragraphElement);
				}

			} else if (body.getElementType() == BodyElementType.TABLE) {
				XWPFTable table = (XWPFTable) body;

				/** A table, like a paragraph, steps out of the heading's "_name_" div into its section */
				currentElement = handleStyleSection(null, rootElement, currentElement, null);

				/** Handle the table */
				handleTable(table, currentElement);
			}
		}
	}

	protected void handleParagraph(XWPFParagraph paragraph, Element paragraphElement) {
		/** Consolidate all paragraph attributes to one location */
		Map<String, String> styleMap = WordDocxToHtmlUtils.getParagraphStyles(paragraph, _document);

		/** Iterate over the paragraph runs/text and add to HTML */
		handleCharacterRuns(WordDocxToHtmlUtils.getXWPFRuns(paragraph), paragraphElement, paragraph, styleMap);

		/** Handle empty paragraphs to ensure correct spacing appears */
		if (paragraphElement.getChildNodes().getLength() == 0) {
			Map<String, String> paraRunStyles = WordDocxToHtmlUtils.getParaRunStyles(paragraph, _document, true);

			if (paraRunStyles.containsKey("font-size")) {
				String fontSize = paraRunStyles.get("font-size");

				if (styleMap.containsKey("margin-top")) {
					String marginTop = styleMap.get("margin-top");

					// Values are only added when both are in points; for example a 6pt margin and
					// 11pt font give a 17.0pt margin. Mixed units leave the margin unchanged.
					if (marginTop.endsWith("pt") && fontSize.endsWith("pt")) {
						float marginTopPt = Float.parseFloat(marginTop.replaceAll("pt", ""));
						float fontSizePt = Float.parseFloat(fontSize.replaceAll("pt", ""));

						styleMap.put("margin-top", (marginTopPt + fontSizePt) + "pt");
					}
				} else {
					styleMap.put("margin-top", fontSize);
				}
			}

		}

		/** Add consolidated paragraph attributes to paragraph element */
		addStyle(paragraphElement, styleMap);
	}

	protected void handleCharacterRuns(List<XWPFRun> runs, Element currentElement, XWPFParagraph paragraph, Map<String, String> styleMap) {
		// With no runs, the paragraph becomes a non-breaking space unless it closes a section or
		// already has text; otherwise the element is removed from its parent.
		if (runs.size() == 0) {
			CTSectPr sectPr = null;
			try {
				// Any failure reading the properties, such as a missing pPr, is treated as no
				// section break.
				sectPr = paragraph.getCTP().getPPr().getSectPr();

			} catch (Exception e) {
			}

			if (sectPr == null && (currentElement.getFirstChild() == null
					|| (currentElement.getFirstChild() != null && (currentElement.getFirstChild().getTextContent() == null
							|| currentElement.getFirstChild().getTextContent().length() == 0)))) {
				/** Add non-breaking space to prevent empty paragraphs being removed */
				currentElement.setTextContent("\u00A0");
			} else {
				currentElement.getParentNode().removeChild(currentElement);
			}
			return;
		}

		/** If only empty text runs exist then skip */
		if (WordDocxToHtmlUtils.emptyRuns(runs)) {
			return;
		}

		List<XWPFRun> fieldRuns = new ArrayList<XWPFRun>();
		// Tab count accumulates across the runs of the paragraph, so each run gets the total tabs
		// seen up to and including itself.
		int tabStopIndex = 0;
		for (XWPFRun run : runs) {
			/** Get the tab stop count if any */
			List tabList = run.getCTR().getTabList();
			if (tabList != null && tabList.size() > 0) {
				tabStopIndex += tabList.size();
			}

			/** Check if run is start of field run set and add to field run list */
			if (WordDocxToHtmlUtils.isFieldBegin(run)) {
				fieldRuns.add(run);
			}

			/** If not the start of a field run set and no field run list skip field check */
			if (fieldRuns.isEmpty()) {
				/** Handle the run */
				handleCharacterRun(run, currentElement, tabStopIndex, styleMap);

			} else {
				/** Is already the start of a field run set so add to the existing field run list */
				fieldRuns.add(run);
			}

			/** Check if run is end of field run set and handle field run list */
			if (WordDocxToHtmlUtils.isFieldEnd(run)) {
				// The end run is added again here even though the branch above already added it,
				// so the end run appears twice in the list passed to handleField.
				if (!fieldRuns.isEmpty()) {
					fieldRuns.add(run);
					handleField(fieldRuns, currentElement, tabStopIndex, styleMap);
				}

				/** Clear the field run list */
				fieldRuns.clear();
			}
		}
	}

	protected void handleCharacterRun(XWPFRun run, Element currentElement, int tabStopIndex, Map<String, String> styleMap) {
		Element parentElement = currentElement;
		parentElement.getTextContent();

		/** Check if character run is a hyperlink */
		if (run instanceof XWPFHyperlinkRun) {
			XWPFHyperlinkRun hyperlinkRun = (XWPFHyperlinkRun) run;
			String hyperlinkId = hyperlinkRun.getHyperlinkId();
			if (hyperlinkId != null) {
				XWPFHyperlink hyperlink = _document.getHyperlinkByID(hyperlinkId);
				// For hyperlink runs the text goes inside the link element returned here rather
				// than the paragraph element.
				parentElement = handleHyperlink(parentElement, hyperlink.getURL());
			}
		}

		/** Retrieve the run text */
		String[] text = WordDocxToHtmlUtils.getRunText(run);

		/** Get all character run attributes added to one location */
		Map<String, String> charRunMap = WordDocxToHtmlUtils.getRunStyles(run, _document, tabStopIndex, text, parentElement, styleMap);

		/** Add line breaks */
		List<CTBr> brs = run.getCTR().getBrList();
		// One HTML line break per w:br, all placed before the run text.
		for (int i = 0; i < brs.size(); i++) {
			parentElement.appendChild(htmlDocumentFacade.createLineBreak());
		}

		/** Add the character run to HTML */
		handleCharacterRun(parentElement, charRunMap, text[0]);
	}

	protected void handleTable(XWPFTable table, Element currentElement) {
		/** Create the table element and add to the HTML */
		Element tableElement = htmlDocumentFacade.createTable();
		currentElement.appendChild(tableElement);

		/** Retrieve the table style attributes and map them to CSS style attributes */
		Map<String, String> tableStyleMap = WordDocxToHtmlUtils.getTableStyles(table, _document);

		/** Add all the table attributes to the HTML */
		addStyle(tableElement, tableStyleMap);

		/** Iterate over rows and create HTML table row elements */
		for (XWPFTableRow tableRow : table.getRows()) {
			/** Create the row element */
			Element rowElement = htmlDocumentFacade.createTableRow();
			tableElement.appendChild(rowElement);

			/** Retrieve the row style attributes */
			Map<String, String> rowStyleMap = WordDocxToHtmlUtils.getTableRowStyles(tableRow, _document.getStyles());

			/** Iterate over cells and create the HTML table cell elements */
			for (XWPFTableCell tableCell : tableRow.getTableCells()) {
				/** Create the cell element */
				Element cellElement = htmlDocumentFacade.createTableCell();
				rowElement.appendChild(cellElement);

				/** Retrieve and add the style attributes for the cell */
				Map<String, String> cellStyleMap = WordDocxToHtmlUtils.getTableCellStyles(tableCell, _document);
				addStyle(cellElement, cellStyleMap);

				/** If horizontal merge handle it */
				CTTcPr cellProps = tableCell.getCTTc().getTcPr();
				// Word grid span maps directly to the HTML colspan; vertical merges are not
				// handled here.
				if (cellProps != null && cellProps.getGridSpan() != null) {
					int colspan = cellProps.getGridSpan().getVal().intValue();
					cellElement.setAttribute("colspan", Integer.toString(colspan));
				}

				/** Handle the cell elements */
				handleBodyElements(tableCell.getBodyElements(), null, cellElement);
			}

			/** If row element has no text content then add style attribute with font size */
			if (rowElement.getTextContent() == null || rowElement.getTextContent().length() == 0) {
				List<XWPFTableCell> cells = tableRow.getTableCells();
				if (cells.size() > 0) {
					List<XWPFParagraph> paragraphs = tableRow.getCell(0).getParagraphs();
					if (paragraphs.size() > 0) {
						Map<String, String> paraRunStyles = WordDocxToHtmlUtils.getParaRunStyles(paragraphs.get(0), _document, true);
						if (paraRunStyles.containsKey("font-size")) {
							String fontSize = paraRunStyles.get("font-size");

							if (!rowStyleMap.containsKey("height")) {
								rowStyleMap.put("height", fontSize);
							}
						}
					}
				}
			}

			/** Add the row style */
			addStyle(rowElement, rowStyleMap);
		}
	}

	protected void handleField(List<XWPFRun> fieldRuns, Element currentElement, int tabStopIndex, Map<String, String> paraMap) {
		String instrText = WordDocxToHtmlUtils.getFieldInstructionText(fieldRuns);
		if (instrText != null) {
			// The first upper-case word of the instruction is taken as the field type; it must be
			// followed by a space to match.
			Pattern pattern = Pattern.compile("[ \\t\\r\\n]*([A-Z]+) .*[ \\t\\r\\n]*");
			Matcher matcher = pattern.matcher(instrText);
			if (matcher.find()) {
				String fieldType = matcher.group(1);
				// Drop-down form fields are rendered as their displayed text with the styles of
				// the first run; the other runs of the field are dropped.
				if (fieldType.startsWith("FORMDROPDOWN") && fieldRuns.size() > 0) {
					XWPFRun run = fieldRuns.get(0);
					String text = WordDocxToHtmlUtils.getFormDropDownText(run);
					String[] runText = WordDocxToHtmlUtils.getRunText(run);
					Map<String, String> styleMap = WordDocxToHtmlUtils.getRunStyles(run, _document, tabStopIndex, runText,
							currentElement, paraMap);
					handleCharacterRun(currentElement, styleMap, text);

					return;
				}
			}
		}

		/** Unhandled field format */
		if (fieldRuns.size() > 0) {
			for (XWPFRun run : fieldRuns) {
				handleCharacterRun(run, currentElement, tabStopIndex, paraMap);
			}
		}
	}

	@Override
	protected void reset() {
		/** Call super to reset current document */
		super.reset();

		/** Reset other internal counters if necessary */
		sectionIndex = 0;
	}
}

package com.prilaro.ext.solutions.converter;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Common view of a converted .doc or .docx document as a DOM and HTML, with access by sections.
 */
public interface IConverter {

	public void processDocument(WordToHtmlOptions options);
	
	public Document getDocument();
	
	public String getDocumentHtml() throws Exception;
	
	/**
	 * Returns the first matching {@link com.prilaro.ext.solutions.converter.WordSection}
	 * (<tt>w:sectPr</tt>) element body.
	 * <p>
	 * A {@link com.prilaro.ext.solutions.converter.WordSection} is defined by one or 
	 * more <tt>w:p</tt> ( {@link org.apache.poi.xwpf.usermodel.XWPFParagraph} or 
	 * {@link org.apache.poi.hwpf.usermodel.Paragraph} elements that have a 
	 * <tt>w:pStyle</tt> whose <tt>w:val</tt> attribute value matches the input
	 * style name.
	 * <p>
	 * The search for the first matching {@link com.prilaro.ext.solutions.converter.WordSection}
	 * (<tt>w:sectPr</tt>) element
	 * begins at the start of the document. 
	 * 
	 * @param style the paragraph style name to match
	 * @return a {@link com.prilaro.ext.solutions.converter.WordSection} with the purpose
	 * of containing a single section of the body of a document assuming the document has
	 * the required structure.
	 */
	public WordSection getSection(String style) throws Exception;
	
	/**
	 * Section picked by its position in the document, not by style name.
	 */
	public WordSection getSection(int index) throws Exception;
	
	/**
	 * All sections whose paragraphs match the style, where getSection returns only the first.
	 */
	public List<WordSection> getSectionList(String style) throws Exception;
	
	
	public WordSection getHeader() throws Exception;
	
	public WordSection getFooter() throws Exception;
	
}

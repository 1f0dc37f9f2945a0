/*
 * Runs Word documents through the converter and checks the HTML it produces for sections, headers,
 * footers, list numbers, table styles and a document built in memory. Every converter comes from
 * ConverterFactory, from a file or from a stream, and is configured and processed through convert
 * before any section, header, footer or document HTML is read.
 */
package com.prilaro.ext.solutions.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;

class ConverterTest {

	/**
	 * Treats each "Heading 1" paragraph as the start of a section, groups those sections under the
	 * name "_policy_" and asks for header and footer too. processDocument runs here, so callers
	 * get a converter that has already done its work.
	 */
	private static IConverter convert(IConverter converter) {
		WordToHtmlOptions options = new WordToHtmlOptions();
		options.addStyleSection("Heading 1", "_policy_", WordToHtmlOptions.StyleSectionType.SINGLE);
		options.setIncludeHeader(true);
		options.setIncludeFooter(true);
		converter.processDocument(options);
		return converter;
	}

	/**
	 * The same assertions run on the .docx and the .doc form of the policy, so whichever reader
	 * the factory picks must yield the same text.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "policy.docx", "policy.doc" })
	void sectionHeaderAndFooterHoldTheirText(String file) throws Exception {
		IConverter converter = convert(ConverterFactory.getInstance(new File("example/docs/" + file)));
		WordSection section = converter.getSection("Heading 1");
		assertTrue(section.getHtml().contains("This policy sets the rules"));
		assertFalse(section.isEmpty());
		// Index 1 is the second "Heading 1" section in the "_policy_" group.
		assertTrue(converter.getSectionList("_policy_").get(1).getHtml().contains("It applies to all staff"));
		assertTrue(converter.getHeader().getHtml().contains("Policy header: Information Security"));
		assertTrue(converter.getFooter().getHtml().contains("Policy footer: internal use only"));
	}

	/**
	 * layouts.docx: a "Heading 1" section that opens with a table in "My Grid" (based on "Table
	 * Grid", which has the borders and cell padding) and holds a list numbered "%1." / "%1.%2.",
	 * then a "Heading 1" with no body.
	 */
	private static IConverter layouts() throws Exception {
		// Each call reads and converts the file afresh, so tests share no converter state.
		return convert(ConverterFactory.getInstance(new File("src/test/resources/layouts.docx")));
	}

	@Test
	void sectionBodyIsWhatFollowsItsHeading() throws Exception {
		IConverter converter = layouts();
		WordSection section = converter.getSection("Heading 1");
		// The heading text is kept apart from the body, which holds what follows the heading.
		assertEquals("Exceptions", section.getHeadingText());
		assertTrue(section.getHtml().contains("Waiver"));
		// The second section has a heading and nothing after it, so it reports empty.
		assertTrue(converter.getSectionList("_policy_").get(1).isEmpty());
	}

	@Test
	void multilevelListNumbersTakeEnclosingLevelCounts() throws Exception {
		String html = layouts().getSection("Heading 1").getHtml();
		// The nested number is built from "%1.%2.", filling %1 with the outer level's count: the
		// first two items under the first outer item read 1.1. and 1.2. The angle brackets make
		// sure each number stands alone as element text.
		assertTrue(html.contains(">1.1.<") && html.contains(">1.2.<"));
	}

	@Test
	void tableStyleKeepsItsBasedOnParentsBordersAndPadding() throws Exception {
		String html = layouts().getDocumentHtml();
		// Neither value is set on "My Grid" itself, so both must be inherited from "Table Grid".
		assertTrue(html.contains("border:0.5pt solid #000000") && html.contains("padding-left:0.075in"));
	}

	@Test
	void tabBehindIndentAndStyledTableCellConvert() throws Exception {
		XWPFDocument docx = new XWPFDocument();
		// Gives the new document a styles part before any content is added.
		docx.createStyles();
		XWPFParagraph paragraph = docx.createParagraph();
		CTPPr pPr = paragraph.getCTP().addNewPPr();
		// With a left indent of 1440 and a hanging indent of 720 the first line starts at 720, so
		// the tab stop at 1000 lies between the first-line start and the left indent.
		pPr.addNewTabs().addNewTab().setPos(BigInteger.valueOf(1000));
		pPr.addNewInd().setLeft(BigInteger.valueOf(1440));
		pPr.getInd().setHanging(BigInteger.valueOf(720));
		XWPFRun run = paragraph.createRun();
		run.setFontSize(10);
		run.addTab();
		run.setText("Tabbed");
		// Gives the cell a conditional-formatting style element, so conversion meets a styled
		// table cell.
		docx.createTable(1, 1).getRow(0).getCell(0).getCTTc().addNewTcPr().addNewCnfStyle().setVal("100000000000");
		docx.getTables().get(0).getRow(0).getCell(0).setText("Cell");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		docx.write(out);
		// The document goes through a byte array, so the stream overload of the factory is used
		// rather than the file one.
		String html = convert(ConverterFactory.getInstance(new ByteArrayInputStream(out.toByteArray()))).getDocumentHtml();
		assertTrue(html.contains("Tabbed") && html.contains("Cell"));
	}
}

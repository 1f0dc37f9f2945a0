package com.prilaro.ext.solutions.converter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ConverterTest {

	private static IConverter convert(IConverter converter) {
		WordToHtmlOptions options = new WordToHtmlOptions();
		options.addStyleSection("Heading 1", "_policy_", WordToHtmlOptions.StyleSectionType.SINGLE);
		options.setIncludeHeader(true);
		options.setIncludeFooter(true);
		converter.processDocument(options);
		return converter;
	}

	@ParameterizedTest
	@ValueSource(strings = { "policy.docx", "policy.doc" })
	void sectionHeaderAndFooterHoldTheirText(String file) throws Exception {
		IConverter converter = convert(ConverterFactory.getInstance(new File("example/docs/" + file)));
		WordSection section = converter.getSection("Heading 1");
		assertTrue(section.getHtml().contains("This policy sets the rules"));
		assertFalse(section.isEmpty());
		assertTrue(converter.getSectionList("_policy_").get(1).getHtml().contains("It applies to all staff"));
		assertTrue(converter.getHeader().getHtml().contains("Policy header: Information Security"));
		assertTrue(converter.getFooter().getHtml().contains("Policy footer: internal use only"));
	}

	@Test
	void emptySectionIsEmpty() throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element div = document.createElement("div");
		div.appendChild(document.createElement("p"));
		assertTrue(new WordSection(div).isEmpty());
	}

	@Test
	void tabBehindIndentAndStyledTableCellConvert() throws Exception {
		XWPFDocument docx = new XWPFDocument();
		docx.createStyles();
		XWPFParagraph paragraph = docx.createParagraph();
		CTPPr pPr = paragraph.getCTP().addNewPPr();
		pPr.addNewTabs().addNewTab().setPos(BigInteger.valueOf(1000));
		pPr.addNewInd().setLeft(BigInteger.valueOf(1440));
		pPr.getInd().setHanging(BigInteger.valueOf(720));
		XWPFRun run = paragraph.createRun();
		run.setFontSize(10);
		run.addTab();
		run.setText("Tabbed");
		docx.createTable(1, 1).getRow(0).getCell(0).getCTTc().addNewTcPr().addNewCnfStyle().setVal("100000000000");
		docx.getTables().get(0).getRow(0).getCell(0).setText("Cell");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		docx.write(out);
		String html = convert(ConverterFactory.getInstance(new ByteArrayInputStream(out.toByteArray()))).getDocumentHtml();
		assertTrue(html.contains("Tabbed") && html.contains("Cell"));
	}
}

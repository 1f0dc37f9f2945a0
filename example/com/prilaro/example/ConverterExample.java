package com.prilaro.example;

import java.io.File;

import com.prilaro.ext.solutions.converter.ConverterFactory;
import com.prilaro.ext.solutions.converter.IConverter;
import com.prilaro.ext.solutions.converter.WordToHtmlOptions;

/**
 * Converts a .docx or .doc file and prints the first section that starts with a paragraph of the
 * given style, the header and the footer. Usage: ConverterExample file "style name"
 */
public class ConverterExample {

	public static void main(String[] args) throws Exception {
		IConverter converter = ConverterFactory.getInstance(new File(args[0]));
		WordToHtmlOptions options = new WordToHtmlOptions();
		// Both the section name and its style are args[1], so getSection(args[1]) below finds it;
		// processDocument runs once every option is set, and the getters follow it.
		options.addStyleSection(args[1], args[1], WordToHtmlOptions.StyleSectionType.SINGLE);
		options.setIncludeHeader(true);
		options.setIncludeFooter(true);
		converter.processDocument(options);
		System.out.println("Section '" + args[1] + "':\n" + converter.getSection(args[1]).getHtml());
		System.out.println("Header:\n" + converter.getHeader().getHtml());
		System.out.println("Footer:\n" + converter.getFooter().getHtml());
	}
}

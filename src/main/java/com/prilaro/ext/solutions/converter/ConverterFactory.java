package com.prilaro.ext.solutions.converter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * This class determines the input file type and returns the appropriate converter
 * object.  Currently only .doc and .docx are supported file types
 * @see WordDocxToHtmlConverter
 * @see WordDocToHtmlConverter
 */
public class ConverterFactory {
	
	/**
	 *  The first 8 bytes of an OLE2 document should be 0xd0cf11e0a1b11ae1.
	 */
	private static final int POIFS_HEADER_LENGTH = 8;
	
	/**
	 * Used to determine the input file type and create the correct converter object
	 * @param inputStream the input file stream
	 * @return the converter for the document
	 * @throws IOException if the document cannot be read
	 */
	public static IConverter getInstance(InputStream inputStream) throws IOException {
		
		// An OLE2 header means a binary .doc, and every other input is treated as .docx with no
		// further check.
		if (FileMagic.valueOf(inputStream) == FileMagic.OLE2) {
			// FileMagic.valueOf needs mark/reset support so the header bytes are still there for
			// the parser, and a stream without it fails.
			POIFSFileSystem fs = new POIFSFileSystem(inputStream);
			HWPFDocument doc = new HWPFDocument(fs);
			return new WordDocToHtmlConverter(doc);
		}
		
		// Input that is neither OLE2 nor a valid OOXML package makes the XWPFDocument constructor
		// throw.
		XWPFDocument docx = new XWPFDocument(inputStream);
		return new WordDocxToHtmlConverter(docx);
	}
	
	/**
	 * Helper method that allows a <code>File</code> to be passed as input
	 * @param file the input file
	 * @return the converter for the document
	 * @throws IOException if the document cannot be read
	 */
	public static IConverter getInstance(File file) throws IOException {
		// FileMagic needs a stream that supports mark/reset
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
    	// The stream is not closed here; the caller relies on the parsers reading it to the end.
    	return getInstance(inputStream);
    }
}

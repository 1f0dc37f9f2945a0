/*
 * Converts the content of a Word .docx file, read through Apache POI's XWPF model and its OOXML
 * beans, into CSS property maps and text for HTML output. Style maps are built in layers into one
 * LinkedHashMap: fixed fallbacks first, then document defaults, then default styles, then named
 * styles walked up their basedOn chain, and finally the element's own properties. List handling
 * finds a paragraph's numId and ilvl, either directly or through its style, and resolves them with
 * getCTLvl; the list type, start, text, text-property and list-margin helpers all share that
 * lookup. Run helpers measure the text of earlier runs and read the paragraph's tab stops to turn
 * tab runs into left margins.
 */
package com.prilaro.ext.solutions.converter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCnf;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocDefaults;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFFDDList;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFFData;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrBase;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrBase;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHexColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;
import org.w3c.dom.Element;

/**
 * A set of static helpers on top of WordToHtmlUtils whose only fields are constants, so no call
 * order or per-document state has to be kept between calls.
 */
public class WordDocxToHtmlUtils extends WordToHtmlUtils {

	// namespaces
	private static final String W_NAMESPACE_URI = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	/**
	 * String forms of OOXML on/off values. The code compares the toString() of on/off attributes
	 * against them: "1", "on" and "true" mark a style as default, and "0", "off" and "false" turn
	 * bold, italic or strike off.
	 */
	private static final String STOnOff_X_1 = "1";
	private static final String STOnOff_ON = "on";
	private static final String STOnOff_TRUE = "true";
	private static final String STOnOff_FALSE = "false";
	private static final String STOnOff_OFF = "off";
	private static final String STOnOff_X_0 = "0";

	/**
	 * Resolves the level definition for numID and lvl. A lvlOverride with its own lvl wins;
	 * otherwise the abstract num's level is used, with any startOverride written into a copy of it. Failing
	 * both, the lookup follows numStyleLink to the linked style's numId.
	 */
	private static CTLvl getCTLvl(final XWPFNumbering numbering, XWPFStyles styles, final BigInteger numID, BigInteger lvl) {
		// get a CTLvl object that ctLvl of numbering list with width
		// ppr, pStyle information

		if (numID == null)
			return null;

		// create a temporary variable to store override lvl, if exist, else
		// start override
		// replace lvl value of ctlvl below afterward
		BigInteger overrideVal = null;
		// Overrides are checked first because a level override on the concrete num takes
		// precedence over the shared abstract definition.
		XWPFNum num = numbering.getNum(numID);
		if (num != null) {
			List<CTNumLvl> overrideList = num.getCTNum().getLvlOverrideList();
			if (overrideList != null) {
				for (CTNumLvl ctNumLvl : overrideList) {
					// Only the override for the requested level counts, and a complete lvl inside
					// it is returned as is, without consulting the abstract num.
					if (ctNumLvl.getIlvl().equals(lvl)) {
						if (ctNumLvl.getLvl() != null) {
							return ctNumLvl.getLvl();
						}
						// An override without its own lvl is read as a startOverride; there is no
						// null check here, so an override with neither child throws out of this
						// method.
						overrideVal = ctNumLvl.getStartOverride().getVal();
					}
				}
			}
		}

		// A numId that maps to no abstract numbering gives null, which every caller treats as "no
		// list level".
		final BigInteger abstractNumID = numbering.getAbstractNumID(numID);
		if(abstractNumID == null) return null;
		final XWPFAbstractNum anum = numbering.getAbstractNum(abstractNumID);

		CTAbstractNum abstractNum = anum.getAbstractNum();
		List<CTLvl> ctLvlList = abstractNum.getLvlList();

		// return ctLvl object that has matched to lvl number in the ctLvl list
		if (ctLvlList != null) {
			for (CTLvl ctLvl : ctLvlList) {
				if (ctLvl.getIlvl().equals(lvl)) {
					if (overrideVal == null)
						return ctLvl;

					// override start at CTLvl if exists
					CTLvl overridden = (CTLvl) ctLvl.copy();
					// The change is made on a copy, so other numIds sharing this abstract num keep
					// the original start. Example: abstract start 1 with startOverride 5 returns a
					// level starting at 5.
					overridden.getStart().setVal(overrideVal);
					return overridden;
				}
			}
		}

		// Reached only when the abstract num has no level with this ilvl, for example an abstract
		// num that only links to a numbering style.
		if (abstractNum.getNumStyleLink() != null) {
			// get another CTLvl object from its style list if numstylelink not
			// null
			String styleValue = abstractNum.getNumStyleLink().getVal();
			XWPFStyle style = styles.getStyle(styleValue);
			// A linked style that is not defined ends the lookup with null.
			if(style == null)
				return null;
			if (style != null && style.getCTStyle().getPPr() != null && style.getCTStyle().getPPr().getNumPr() != null
					&& style.getCTStyle().getPPr().getNumPr().getNumId() != null) {
				BigInteger newNumId = style.getCTStyle().getPPr().getNumPr().getNumId().getVal();
				// Example: numId 3's abstract num links style S, whose numPr names numId 7; the
				// lookup then starts again with numId 7 at the same level.
				if (!numID.equals(newNumId)) {
					// make sure numID doesn't re-use the previous value of it,
					// to prevent endless recursion
					return getCTLvl(numbering, styles, newNumId, lvl);
				}
			}
		}

		return null;
	}

	/**
	 * Gets the current list level (ilvl) from the paragraph's style. If the style has none,
	 * the level of the abstract numbering whose pStyle matches paragraphStyleName is used;
	 * otherwise 0.
	 */
	public static BigInteger getCurrentListLevelFromStyle(BigInteger numID, XWPFParagraph paragraph, String paragraphStyleName) {
		CTDecimalNumber lvl = null;
		// Any missing link in this chain (no style id, unknown style, no pPr, no numPr) throws and
		// is swallowed, leaving lvl null so the abstract-numbering fallback below runs.
		try {
			XWPFStyles styles = paragraph.getDocument().getStyles();
			String paragraphStyleID = paragraph.getStyle();
			XWPFStyle paragraphStyle = styles.getStyle(paragraphStyleID);
			CTStyle style = paragraphStyle.getCTStyle();
			CTPPrBase paragraphProps = style.getPPr();
			lvl = paragraphProps.getNumPr().getIlvl();
		}
		catch (Exception e) {
			;
		}

		if (lvl != null) {
			return lvl.getVal();
		}

		XWPFNumbering numbering = paragraph.getDocument().getNumbering();
		BigInteger abstractNumID = numbering.getAbstractNumID(numID);
		// An unknown numId gives level 0, the outermost list level.
		if (abstractNumID == null)
			return new BigInteger("0");

		try {
			CTAbstractNum abstractNum = numbering.getAbstractNum(abstractNumID).getAbstractNum();
			List<CTLvl> ctLvlList = abstractNum.getLvlList();

			// return ctLvl object that has matched to lvl number in the ctLvl
			// list
			for (CTLvl ctLvl : ctLvlList) {
				// A level without a pStyle throws here; the exception is swallowed, so the search
				// stops and the method returns 0.
				if (ctLvl.getPStyle().getVal().equals(paragraphStyleName))
					return ctLvl.getIlvl();
			}
		}
		catch (Exception e) {
			;
		}
		return new BigInteger("0");
	}

	/**
	 * Maps the numFmt of the paragraph's resolved list level to a ListType. It returns NONE when
	 * no level resolves or when the format is not one of the roman, letter, bullet or decimal
	 * formats handled below.
	 */
	public static ListType getListStyleType(final XWPFParagraph paragraph, final XWPFDocument document, boolean useListFromStyle) {
		ListType style = ListType.NONE;
		CTLvl ctLvl = null;
		//<w:pPr>
		CTPPrBase ctPPr = null;

		// set list type depending on numFmt
		BigInteger numID = null;
		BigInteger lvl = null;

		XWPFNumbering numbering = document.getNumbering();
		// In style mode the paragraph's style must carry numPr, or getNumPr() gives null and this
		// throws. The numId comes from the style, or, when the style only holds ilvl, from
		// retrieveNumID's search of the numbering definitions.
		if (useListFromStyle) {
			//if list info is obtained from style
			CTStyle ctStyle = getCTStyle(paragraph);
			ctPPr = ctStyle.getPPr();
			CTDecimalNumber numPRId = ctPPr.getNumPr().getNumId();
			if (numPRId != null)
				numID = numPRId.getVal();
			else {
				//In this case, only ilvl value is seen
				BigInteger listLevel = ctPPr.getNumPr().getIlvl().getVal();
				numID = retrieveNumID(ctPPr, paragraph, ctStyle.getStyleId(), listLevel);
			}

			// number of depth of list levels
			lvl = getCurrentListLevelFromStyle(numID, paragraph, paragraph.getStyle());
		}
		else {
			// Direct mode expects the paragraph's own pPr to hold numPr with ilvl.
			// getListStartNumber, getListLevelText and getListTextProperties repeat this same
			// resolution.
			numID = paragraph.getNumID();
			ctPPr = paragraph.getCTP().getPPr();
			lvl = ctPPr.getNumPr().getIlvl().getVal();
		}



		// getCTLvl is consulted only when list numbering properties exist; otherwise ctLvl stays
		// null and the method returns NONE.
		if (ctPPr != null && ctPPr.getNumPr() != null) {
			ctLvl = getCTLvl(numbering, document.getStyles(), numID, lvl);
		}
		if (ctLvl == null)
			return style;


		// numFmt is read without a null check, so a level without numFmt throws out of this
		// method.
		STNumberFormat.Enum numberFormat = ctLvl.getNumFmt().getVal();
		if (numberFormat == STNumberFormat.UPPER_ROMAN) {
			style = ListType.UPPER_ROMAN;
		}
		else if (numberFormat == STNumberFormat.LOWER_ROMAN) {
			style = ListType.LOWER_ROMAN;
		}
		else if (numberFormat == STNumberFormat.UPPER_LETTER) {
			style = ListType.UPPER_ALPHA;
		}
		else if (numberFormat == STNumberFormat.LOWER_LETTER) {
			style = ListType.LOWER_ALPHA;
		}
		else if (numberFormat == STNumberFormat.BULLET) {
			// map the hex code of the bullet character to a list type
			HashMap<String, ListType> bulletMap = new HashMap<String, ListType>();
			loadBulletsMap(bulletMap);
			// The first code point of lvlText is written as lowercase hex without padding and
			// looked up in the map filled by loadBulletsMap; an unknown bullet character falls
			// back to DISC.
			String bulletHexCode = Integer.toString(ctLvl.getLvlText().getVal().codePointAt(0), 16);
			if (bulletMap.containsKey(bulletHexCode)) {
				style = bulletMap.get(bulletHexCode);
			}
			else {
				style = ListType.DISC;
			}
		}
		else if (numberFormat == STNumberFormat.DECIMAL) {
			style = ListType.DECIMAL;
		}
		return style;
	}

	/**
	 * Uses the same numId and level resolution as getListStyleType and returns the level's start
	 * value, or 0 when there is no level or no start. A startOverride is already applied by
	 * getCTLvl, so a start of 1 overridden to 4 returns 4.
	 */
	public static int getListStartNumber(final XWPFParagraph paragraph, final XWPFDocument document, boolean useListFromStyle) {
		CTLvl ctLvl = null;

		CTPPrBase ctPPr = null;
		BigInteger numID = null;
		BigInteger lvl = null;

		XWPFNumbering numbering = document.getNumbering();

		if (useListFromStyle) {
			//if list info is obtained from style
			CTStyle ctStyle = getCTStyle(paragraph);
			ctPPr = ctStyle.getPPr();
			CTDecimalNumber numPRId = ctPPr.getNumPr().getNumId();
			if (numPRId != null)
				numID = numPRId.getVal();
			else {
				//In this case, only ilvl value is seen
				BigInteger listLevel = ctPPr.getNumPr().getIlvl().getVal();
				numID = retrieveNumID(ctPPr, paragraph, ctStyle.getStyleId(), listLevel);
			}

			// number of depth of list levels
			lvl = getCurrentListLevelFromStyle(numID, paragraph, paragraph.getStyle());
		}
		else {
			numID = paragraph.getNumID();
			ctPPr = paragraph.getCTP().getPPr();
			lvl = ctPPr.getNumPr().getIlvl().getVal();
		}

		if (ctPPr != null && ctPPr.getNumPr() != null) {
			ctLvl = getCTLvl(numbering, document.getStyles(), numID, lvl);
		}

		// intValue() keeps only the low 32 bits of the BigInteger start value.
		if (ctLvl != null && ctLvl.getStart() != null)
			return ctLvl.getStart().getVal().intValue();
		return 0;
	}

	/**
	 * Returns the level's raw lvlText pattern with its placeholders (such as %1) left unreplaced,
	 * or null when no level or text is found.
	 */
	public static String getListLevelText(final XWPFParagraph paragraph, final XWPFDocument document, boolean useListFromStyle) {
		CTLvl ctLvl = null;

		CTPPrBase ctPPr = null;
		BigInteger numID = null;
		BigInteger lvl = null;

		XWPFNumbering numbering = document.getNumbering();
		if (useListFromStyle) {
			//if list info is obtained from style
			CTStyle ctStyle = getCTStyle(paragraph);
			ctPPr = ctStyle.getPPr();
			CTDecimalNumber numPRId = ctPPr.getNumPr().getNumId();
			if (numPRId != null)
				numID = numPRId.getVal();
			else {
				//In this case, only ilvl value is seen
				BigInteger listLevel = ctPPr.getNumPr().getIlvl().getVal();
				numID = retrieveNumID(ctPPr, paragraph, ctStyle.getStyleId(), listLevel);
			}

			// number of depth of list levels
			lvl = getCurrentListLevelFromStyle(numID, paragraph, paragraph.getStyle());
		}
		else {
			numID = paragraph.getNumID();
			ctPPr = paragraph.getCTP().getPPr();
			lvl = ctPPr.getNumPr().getIlvl().getVal();
		}
		if (ctPPr != null && ctPPr.getNumPr() != null) {
			ctLvl = getCTLvl(numbering, document.getStyles(), numID, lvl);
		}
		if (ctLvl != null && ctLvl.getLvlText() != null) {
			return ctLvl.getLvlText().getVal();
		}
		return null;
	}

	/**
	 * Collects CSS for a list marker from the resolved level: text-align from lvlJc, plus
	 * underline, bold and italic, each judged across the level, its pStyle and that style's
	 * basedOn parent. It returns an empty map when no level resolves; entries keep insertion
	 * order.
	 */
	public static Map<String, String> getListTextProperties(final XWPFParagraph paragraph, final XWPFDocument document, boolean useListFromStyle) {
		Map<String, String> textProps = new LinkedHashMap<String, String>();
		CTLvl ctLvl = null;
		//<w:pPr>
		CTPPrBase ctPPr = null;
		BigInteger numID = null;
		BigInteger lvl = null;

		XWPFNumbering numbering = document.getNumbering();
		if (useListFromStyle) {
			//if list info is obtained from style
			CTStyle ctStyle = getCTStyle(paragraph);
			ctPPr = ctStyle.getPPr();

			CTDecimalNumber numPRId = ctPPr.getNumPr().getNumId();
			if (numPRId != null)
				numID = numPRId.getVal();
			else {
				//In this case, only ilvl value is seen
				BigInteger listLevel = ctPPr.getNumPr().getIlvl().getVal();
				numID = retrieveNumID(ctPPr, paragraph, ctStyle.getStyleId(), listLevel);
			}

			// number of depth of list levels
			lvl = getCurrentListLevelFromStyle(numID, paragraph, paragraph.getStyle());
		}
		else {
			numID = paragraph.getNumID();
			ctPPr = paragraph.getCTP().getPPr();
			lvl = ctPPr.getNumPr().getIlvl().getVal();
		}
		if (ctPPr != null && ctPPr.getNumPr() != null) {
			ctLvl = getCTLvl(numbering, document.getStyles(), numID, lvl);
		}

		if (ctLvl == null)
			return textProps;

		// The lvlJc enum's string form is used directly as the CSS text-align value.
		if (ctLvl.getLvlJc() != null) {
			textProps.put("text-align", ctLvl.getLvlJc().getVal().toString());
		}

		CTRPr lvlRPr = ctLvl.getRPr();
		CTRPr styleRPr = null;
		CTRPr basedOnStyleRPr=null;
		// Looks up the level's pStyle and its one direct basedOn parent. A level without pStyle,
		// or an unknown style, throws inside the try and leaves the remaining sources null.
		try {
			XWPFStyles styles = document.getStyles();
			String paragraphStyleID = ctLvl.getPStyle().getVal();
			CTStyle ctStyle = getStyle(styles, paragraphStyleID);
			styleRPr=ctStyle.getRPr();
			if(ctStyle.getBasedOn()!=null){
				CTStyle basedOnStyle = getStyle(styles, ctStyle.getBasedOn().getVal());
				basedOnStyleRPr = basedOnStyle.getRPr();
			}
		}
		catch (Exception e) {
			;
		}

		// isUnderline looks at all three sources, but the pattern is read only from the level's
		// own u element; if the level has none, the exception is swallowed and no underline entry
		// is written.
		if (isUnderline(lvlRPr,styleRPr,basedOnStyleRPr)) {
			try {
				STUnderline.Enum underlinePattern = lvlRPr.getUArray(0).getVal();
				// The upper-cased STUnderline string must name an UnderlineType constant;
				// otherwise valueOf throws and the entry is skipped.
				UnderlineType uType = UnderlineType.valueOf(underlinePattern.toString().toUpperCase());
				textProps.put(uType.getPropertyName(), uType.getPropertyValue());
			} catch (Exception e) {
				;
			}
		}


		if (isBold(lvlRPr,styleRPr,basedOnStyleRPr)) {
			textProps.put("font-weight", "bold");
		}

		if (isItalic(lvlRPr,styleRPr,basedOnStyleRPr)) {
			textProps.put("font-style", "italic");
		}

		return textProps;
	}

	/**
	 * Combines b elements from the level, the style and the basedOn style, in that order. A b with
	 * no val means on and returns true at once. A b with a val sets result to whether that val
	 * differs from "0", and each later source overwrites the earlier one. Example: level val=1 and
	 * basedOn val=0 gives false.
	 */
	public static boolean isBold(CTRPr lvlRPr, CTRPr styleRPr, CTRPr basedOnStyleRPr){
		boolean result=false;
		if (lvlRPr != null && lvlRPr.sizeOfBArray()>0 && lvlRPr.getBArray(0) != null) {
			if(lvlRPr.getBArray(0).getVal()==null){
				return true;
			}
			else{
				result=!lvlRPr.getBArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}
		if (styleRPr != null && styleRPr.sizeOfBArray()>0 && styleRPr.getBArray(0) != null) {
			if(styleRPr.getBArray(0).getVal()==null){
				return true;
			}
			else{
				result=!styleRPr.getBArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}
		if (basedOnStyleRPr != null && basedOnStyleRPr.sizeOfBArray()>0 && basedOnStyleRPr.getBArray(0) != null) {
			if(basedOnStyleRPr.getBArray(0).getVal()==null){
				return true;
			}
			else{
				result=!basedOnStyleRPr.getBArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}

		return result;
	}

	/**
	 * Applies the same rules as isBold to i elements: a present i without val returns true at
	 * once, and otherwise the last source that has a val decides.
	 */
	public static boolean isItalic(CTRPr lvlRPr, CTRPr styleRPr, CTRPr basedOnStyleRPr){
		boolean result=false;
		if (lvlRPr != null && lvlRPr.sizeOfIArray()>0 && lvlRPr.getIArray(0) != null) {
			if(lvlRPr.getIArray(0).getVal()==null){
				return true;
			}
			else{
				result=!lvlRPr.getIArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}
		if (styleRPr != null && styleRPr.sizeOfIArray()>0 && styleRPr.getIArray(0) != null) {
			if(styleRPr.getIArray(0).getVal()==null){
				return true;
			}
			else{
				result=!styleRPr.getIArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}
		if (basedOnStyleRPr != null && basedOnStyleRPr.sizeOfIArray()>0 && basedOnStyleRPr.getIArray(0) != null) {
			if(basedOnStyleRPr.getIArray(0).getVal()==null){
				return true;
			}
			else{
				result=!basedOnStyleRPr.getIArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}
		return result;
	}

	/**
	 * Applies the same rules as isBold to u elements, comparing the underline value's string with
	 * "0".
	 */
	public static boolean isUnderline(CTRPr lvlRPr, CTRPr styleRPr, CTRPr basedOnStyleRPr){
		boolean result=false;
		if (lvlRPr != null && lvlRPr.sizeOfUArray()>0 && lvlRPr.getUArray(0) != null) {
			if(lvlRPr.getUArray(0).getVal()==null){
				return true;
			}
			else{
				result=!lvlRPr.getUArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}
		if (styleRPr != null && styleRPr.sizeOfUArray()>0 && styleRPr.getUArray(0) != null) {
			if(styleRPr.getUArray(0).getVal()==null){
				return true;
			}
			else{
				result=!styleRPr.getUArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}
		if (basedOnStyleRPr != null && basedOnStyleRPr.sizeOfUArray()>0 && basedOnStyleRPr.getUArray(0) != null) {
			if(basedOnStyleRPr.getUArray(0).getVal()==null){
				return true;
			}
			else{
				result=!basedOnStyleRPr.getUArray(0).getVal().toString().equals(STOnOff_X_0);
			}
		}
		return result;
	}

	/**
	 * Get CTStyle object that contains XWPFStyle object's fields. 
	 * In WordDocxToHtmlUtils, style is treated as CTStyle object.
	 */
	private static CTStyle getStyle(XWPFStyles styles, String styleID){
		// When styleID is unknown, XWPFStyles.getStyle returns null and the next line throws; both
		// callers run this inside try blocks.
		XWPFStyle paragraphStyle = styles.getStyle(styleID);
		CTStyle ctStyle=paragraphStyle.getCTStyle();
		return ctStyle;
	}

	/**
	 * Returns all runs in a paragraph - including runs in hyperlinks
	 * TODO: handle other cases in XWPFParagraph.getRuns()
	 */
	public static List<XWPFRun> getXWPFRuns(XWPFParagraph paragraph) {
		return getXWPFRuns(paragraph.getCTP(), paragraph);
	}

	/**
	 * Collects runs in document order by selecting r, hyperlink, smartTag and ins children.
	 * smartTag and ins elements are searched recursively, so their nested runs appear where the
	 * wrapper stands, and runs inside a hyperlink become XWPFHyperlinkRun objects tied to that
	 * hyperlink.
	 */
	private static List<XWPFRun> getXWPFRuns(XmlObject xmlObject, XWPFParagraph paragraph) {
		List<XWPFRun> runs = new ArrayList<XWPFRun>();

		QNameSet includedQNameSet = QNameSet.forArray(new QName[] {
				new QName(W_NAMESPACE_URI, "r"),
				new QName(W_NAMESPACE_URI, "hyperlink"),
				new QName(W_NAMESPACE_URI, "smartTag"),
				new QName(W_NAMESPACE_URI, "ins")
		});
		XmlObject[] children = xmlObject.selectChildren(includedQNameSet);

		for (XmlObject child : children) {
			if (child instanceof CTR) {
				runs.add(new XWPFRun((CTR) child, paragraph));
			}
			else if (child instanceof CTHyperlink) {
				// Only direct r children of a hyperlink are taken; other elements nested inside
				// the hyperlink are not searched.
				XmlObject[] rs = child.selectChildren(new QName(W_NAMESPACE_URI, "r"));
				if (rs != null) {
					for (XmlObject r : rs) {
						runs.add(new XWPFHyperlinkRun((CTHyperlink) child, (CTR) r, paragraph));
					}
				}
			}
			else {
				// The remaining selected tags, smartTag and ins, are wrappers whose own children
				// are searched with the same QName set.
				runs.addAll(getXWPFRuns(child, paragraph));
			}
		}

		return runs;
	}

	/**
	 * Concatenate all CTText elements in a CTR. Then change each space to &nbsp; if applicable.
	 * @param run - run object to get the text from
	 * @return - String [] of the text, and a flag indicating whether we should preserve spaces around the text or not (xml:space preserve)
	 */
	public static String[] getRunText(XWPFRun run) {
		StringBuffer text = new StringBuffer();
		boolean preserveSpace = false;
		boolean runAfterHasTab = false;

		//If we have another run after with a tab element in it, we don't want to replace spaces with &nbsp;
		XWPFRun runAfter = getRunAfter(run);
		try {
			if (runAfter.getCTR().getTabList().size() > 0)
				runAfterHasTab = true;
		}
		catch (Exception e) {
			;
		}

		// Only t elements are read, so tabs, breaks and field instruction text add nothing to the
		// result.
		QNameSet includedQNameSet = QNameSet.forArray(new QName[] {
				new QName(W_NAMESPACE_URI, "t"),
		});

		CTR ctr = run.getCTR();
		XmlObject[] children = ctr.selectChildren(includedQNameSet);

		for (XmlObject child : children) {
			if (child instanceof CTText) {
				String runLine = ((CTText) child).getStringValue();
				int i = 0;

				// Leading spaces become non-breaking only when an xml:space attribute is present,
				// whatever its value, and the run holds no ptab.
				if (((CTText) child).getDomNode().getAttributes().getNamedItem("xml:space") != null &&
						(run.getCTR().getPtabList() == null || run.getCTR().getPtabList().size() == 0)) {
					preserveSpace = true;
					for (; i < runLine.length(); i++) { //for now, only handle leading white spaces
						if (runLine.charAt(i) == ' ')
							text.append('\u00A0');
						else //we reached a non-space char, stop
							break;
					}
				}

				// i skips the leading spaces already emitted. In the rest, the second of two
				// adjacent spaces becomes U+00A0, judged on the original text, so "a   b" gives a,
				// space, nbsp, nbsp, b.
				if (i < runLine.length()) {
					for (int pos = i; pos < runLine.length(); pos++) {
						if (pos >= 1 && runLine.charAt(pos-1) == ' ' &&
								runLine.charAt(pos) == ' ') {
							//we have a space followed by another, replace the one after with &nbsp;
							text.append('\u00A0');
						}
						else
							text.append(runLine.charAt(pos));
					}

					if (!runAfterHasTab) {
						// base is where this CTText's output starts: every character of runLine
						// was appended exactly once, leading ones included. Example: text "x" plus
						// runLine "ab  " gives base 1, and the trailing spaces at offsets 3 and 4
						// become nbsp.
						int base = text.length() - runLine.length();
						//now ,check if we have white spaces at the end and replace them with &nbsp;
						for (int j = runLine.length() - 1; j >= 0; j--) {
							if (runLine.charAt(j) == ' ') {
								text.replace(base + j, base + j + 1, "\u00A0");
							}
							else
								break;
						}
					}
				}
			}
		}

		// The flag is returned as "true" or "false"; getRunStyles reads both entries to decide
		// whether direct run properties apply to space-only text.
		return new String[] { text.toString(), Boolean.toString(preserveSpace) };
	}

	/**
	 * A run counts as a field start when its first typed fldChar is begin.
	 */
	public static boolean isFieldBegin(XWPFRun run) {
		return isFieldOfType(run.getCTR(), STFldCharType.BEGIN); 
	}

	public static boolean isFieldEnd(XWPFRun run) {
		return isFieldOfType(run.getCTR(), STFldCharType.END);
	}

	/**
	 * Only the first fldChar that has a type decides; any later fldChar in the same run is
	 * ignored.
	 */
	private static boolean isFieldOfType(CTR ctr, STFldCharType.Enum type) {
		List<CTFldChar> fldChars = ctr.getFldCharList();
		if (fldChars != null) {
			for (CTFldChar fldChar : fldChars) {
				if (fldChar.getFldCharType() != null) {
					return (fldChar.getFldCharType() == type);
				}
			}
		}

		return false;
	}

	/**
	 * Returns the instruction text of a field: the first instruction text found among its runs.
	 */
	public static String getFieldInstructionText(List<XWPFRun> fieldRuns) {
		for (XWPFRun fieldRun : fieldRuns) {
			CTR ctr = fieldRun.getCTR();
			if (ctr.getInstrTextList() != null && ctr.getInstrTextList().size() > 0) {
				// Only the first instrText of the first run that has one is returned, so an
				// instruction split across several runs yields only its first piece.
				String instrText = ((CTText) ctr.getInstrTextList().get(0)).getStringValue();
				return instrText;
			}
		}
		return null;
	}

	/**
	 * Returns the chosen entry of each drop-down form field in the run, using the result index,
	 * else the default index, else 0. Example: entries A, B, C with result 2 gives "C". Text from
	 * several drop-downs is concatenated.
	 */
	public static String getFormDropDownText(XWPFRun ddRun) {
		StringBuffer text = new StringBuffer();

		List<CTFldChar> ctFldChars = ddRun.getCTR().getFldCharList();
		if (ctFldChars != null) {
			for (CTFldChar ctFldChar : ctFldChars) {
				CTFFData ffData = ctFldChar.getFfData();
				if (ffData != null && ffData.getDdListList() != null) {
					for (CTFFDDList ddList : ffData.getDdListList()) {
						int idx = 0;
						if (ddList.getResult() != null)
							idx = ddList.getResult().getVal().intValue();
						else if (ddList.getDefault() != null)
							idx = ddList.getDefault().getVal().intValue();

						List<CTString> entries = ddList.getListEntryList();
						// An index past the end of the entry list adds nothing for that drop-down.
						if (idx < entries.size())
							text.append(entries.get(idx).getVal());
					}
				}
			}
		}
		return text.toString();
	}

	/**
	 * Walks body → p → pPr → sectPr and body → sectPr, collecting headerReference or
	 * footerReference elements in document order. The other tags in the set are listed only so the
	 * walk can descend through them.
	 */
	private static List<CTHdrFtrRef> getCTHdrFtrRefs(XmlObject xmlObject, String tagToFind) {
		List<CTHdrFtrRef> headerFooterRefs = new ArrayList<CTHdrFtrRef>();

		QNameSet includedQNameSet = QNameSet.forArray(new QName[] {
				new QName(W_NAMESPACE_URI, tagToFind),
				new QName(W_NAMESPACE_URI, "body"),
				new QName(W_NAMESPACE_URI, "p"),
				new QName(W_NAMESPACE_URI, "pPr"),
				new QName(W_NAMESPACE_URI, "sectPr")
		});
		XmlObject[] children = xmlObject.selectChildren(includedQNameSet);

		for (XmlObject child : children) {
			if (child instanceof CTHdrFtrRef) {
				headerFooterRefs.add((CTHdrFtrRef) child);
			}
			else {
				headerFooterRefs.addAll(getCTHdrFtrRefs(child, tagToFind));
			}
		}

		return headerFooterRefs;

	}

	/**
	 * Chooses the header or footer part for a page number from the document's section references.
	 * Returns null for an empty list or for parts that are neither headers nor footers.
	 */
	public static XWPFHeaderFooter getHeaderFooter(XWPFDocument document, List<XWPFHeaderFooter> headerFooters, int pageNumber) {

		if (headerFooters == null || headerFooters.size() == 0)
			return null;

		String tagToFind;
		// The first element decides whether header or footer references are searched, so the list
		// is expected to hold only one kind.
		if (headerFooters.get(0) instanceof XWPFHeader)
			tagToFind = "headerReference";
		else if (headerFooters.get(0) instanceof XWPFFooter)
			tagToFind = "footerReference";
		else
			return null;

		List<CTHdrFtrRef> ctHeaderFooterRefs = getCTHdrFtrRefs(document.getDocument(), tagToFind);

		XWPFHeaderFooter defaultHeaderFooter = null;

		// References are checked in document order. Page 1 takes the first first-page reference
		// that matches a part, and even pages take the first matching even reference; otherwise
		// the last matching default reference is returned, or null.
		for (CTHdrFtrRef ref : ctHeaderFooterRefs) {
			//first, check if the page is the first page and the header/footer type is first page
			if (pageNumber == 1 && ref.getType() == STHdrFtr.FIRST) {
				for (XWPFHeaderFooter headerFooter : headerFooters) {
					// A part is matched by comparing the document's relationship id of the part
					// with the reference id.
					if (ref.getId().equals(document.getRelationId(headerFooter))) {
						return headerFooter;
					}
				}
			}
			//If page number is even, then the header/footer type is even page
			else if (pageNumber % 2 == 0 && ref.getType() == STHdrFtr.EVEN) {
				for (XWPFHeaderFooter headerFooter : headerFooters) {
					if (ref.getId().equals(document.getRelationId(headerFooter))) {
						return headerFooter;
					}
				}
			}

			//Finally keep the last default header/footer type, to use if none of the above works out
			if (ref.getType() == STHdrFtr.DEFAULT) {
				for (XWPFHeaderFooter header : headerFooters) {
					if (ref.getId().equals(document.getRelationId(header))) {
						defaultHeaderFooter = header;
					}
				}
			}
		}

		return defaultHeaderFooter;
	}

	/**
	 * Builds the paragraph's CSS in layers: zero margins, document pPr defaults, default paragraph
	 * styles, the paragraph's named style with its basedOn chain, the list level's styles, and
	 * last the paragraph's own pPr.
	 */
	public static Map<String, String> getParagraphStyles(XWPFParagraph paragraph, XWPFDocument document) {
		Map<String, String> styleMap = new LinkedHashMap<String, String>();
		addStyle(styleMap, "margin-top", "0pt");
		addStyle(styleMap, "margin-bottom", "0pt");
		addStyle(styleMap, "margin-left", "0pt");
		addStyle(styleMap, "margin-right", "0pt");


		// first set up the default styles for docx document
		try {
			// A failure while reading the defaults is swallowed, so the paragraph still gets its
			// style and direct properties.
			CTStyles ctStyles = document.getStyle();
			CTDocDefaults defaultStyles = ctStyles.getDocDefaults();
			if (defaultStyles != null && defaultStyles.getPPrDefault() != null) {
				CTPPrBase defaultParaProps = defaultStyles.getPPrDefault().getPPr();
				if (defaultParaProps != null)
					setParagraphStyles(defaultParaProps, styleMap);
			}

			List<CTStyle> ctStyleList = ctStyles.getStyleList();
			for (CTStyle ctStyle : ctStyleList) {
				// Only paragraph styles marked default with "1", "on" or "true" contribute at this
				// stage.
				if (ctStyle.getType() != null && ctStyle.getType() == STStyleType.PARAGRAPH &&
						ctStyle.getDefault() != null && (ctStyle.getDefault().toString().equals(STOnOff_X_1)
								|| ctStyle.getDefault().toString().equals(STOnOff_ON)
								|| ctStyle.getDefault().toString().equals(STOnOff_TRUE))
						) {

					CTPPrBase defaultParaProps = ctStyle.getPPr();
					if (defaultParaProps != null)
						setParagraphStyles(defaultParaProps, styleMap);
				}
			}
		}
		catch (Exception e) {
			;
		}


		XWPFStyles styles = document.getStyles();

		// Depend on whether list number info is obtained from the previous style or not
		// The below additional property assignment is needed.
		CTLvl ctLvl = null;
		CTPPrBase ctPPr = paragraph.getCTP().getPPr();
		// With direct numPr, the level comes from the paragraph's numId and ilvl, and none is
		// chosen if ilvl is absent. Without numPr, the numbering implied by the paragraph style is
		// used.
		if (ctPPr != null && ctPPr.getNumPr() != null) {
			if (ctPPr.getNumPr().getIlvl() != null) {
				ctLvl = getCTLvl(document.getNumbering(), document.getStyles(), paragraph.getNumID(), ctPPr.getNumPr()
						.getIlvl().getVal());
			}
		}
		else {
			// use the list info in the previous style in this case
			BigInteger numID = getNumIDFromStyle(paragraph);
			if (numID != null) {

				CTStyle ctStyle = getCTStyle(paragraph);
				// ctPPr now refers to the style's pPr, which setListParagraphStyles checks for a
				// pStyle of its own.
				ctPPr = ctStyle.getPPr();

				//In this case, only ilvl value is seen in the style 
				//Thus, assign lvl latest used unless there is no list with that lvl corresponding to the current numID
				BigInteger lvl = getCurrentListLevelFromStyle(numID, paragraph, paragraph.getStyle());
				ctLvl = getCTLvl(document.getNumbering(), document.getStyles(), numID, lvl);
			}
		}

		CTP ctp = paragraph.getCTP();
		CTPPr props = null;
		if (ctp.getPPr() != null) {
			props = ctp.getPPr();
			if (props.getPStyle() != null) {
				String paragraphStyleName = props.getPStyle().getVal();
				XWPFStyle paragraphStyle = styles.getStyle(paragraphStyleName);
				// The named style is applied before the list level and direct properties, which
				// are written after it in the map.
				setParagraphStyles(paragraphStyle.getCTStyle(), styles, styleMap);
			}
		}

		if (ctLvl != null)
			setListParagraphStyles(ctLvl, ctPPr, styles, styleMap);

		// Direct paragraph properties are applied last of all the layers.
		if (props != null)
			setParagraphStyles(props, styleMap);

		return styleMap;
	}

	/**
	 * Recurses to the basedOn ancestor first, so the root style's properties are written before
	 * those of each descendant.
	 */
	private static void setParagraphStyles(CTStyle style, XWPFStyles styles, Map<String, String> styleMap) {

		if (style.getBasedOn() != null) {
			CTStyle basedOn = styles.getStyle(style.getBasedOn().getVal()).getCTStyle();
			setParagraphStyles(basedOn, styles, styleMap);
		}

		CTPPrBase paragraphProps = style.getPPr();
		if (paragraphProps != null)
			setParagraphStyles(paragraphProps, styleMap);

	}

	private static void setParagraphStyles(CTPPrBase props, Map<String, String> styleMap) {
		if (props.getSpacing() != null) {
			CTSpacing spacing = props.getSpacing();
			if (spacing.getBefore() != null) {
				// Spacing is stored in twentieths of a point: before=240 gives 12.0pt.
				float top = ((BigInteger) spacing.getBefore()).floatValue() / 20;
				addStyle(styleMap, "margin-top", top + "pt");
			}
			if (spacing.getAfter() != null) {
				float bottom = ((BigInteger) spacing.getAfter()).floatValue() / 20;
				addStyle(styleMap, "margin-bottom", bottom + "pt");
			}
		}

		if (props.getInd() != null) {
			CTInd indent = props.getInd();
			if (indent.getLeft() != null) {
				// Indents are in twips, 1440 per inch: left=720 gives 0.5in.
				float left = ((BigInteger) indent.getLeft()).floatValue() / 1440;
				addStyle(styleMap, "margin-left", left + "in");
			}
			if (indent.getRight() != null) {
				float right = ((BigInteger) indent.getRight()).floatValue() / 1440;
				addStyle(styleMap, "margin-right", right + "in");
			}

			float textIndent = 0;
			boolean setTextIndent = false;
			// text-indent is firstLine minus hanging: hanging=360 alone gives -0.25in, and
			// firstLine=720 with hanging=360 gives 0.25in.
			if (indent.getFirstLine() != null) {
				textIndent += ((BigInteger) indent.getFirstLine()).floatValue() / 1440;
				setTextIndent = true;
			}
			if (indent.getHanging() != null) {
				textIndent -= ((BigInteger) indent.getHanging()).floatValue() / 1440;
				setTextIndent = true;
			}

			if (setTextIndent)
				addStyle(styleMap, "text-indent", textIndent + "in");
		}

		if (props.getJc() != null) {
			if (STJc.LEFT == props.getJc().getVal()) {
				addStyle(styleMap, "text-align", "left");
			}
			else if (STJc.CENTER == props.getJc().getVal()) {
				addStyle(styleMap, "text-align", "center");
			}
			else if (STJc.DISTRIBUTE == props.getJc().getVal() || STJc.BOTH == props.getJc().getVal()) {
				addStyle(styleMap, "text-align", "justify");
			}
			else if (STJc.RIGHT == props.getJc().getVal()) {
				addStyle(styleMap, "text-align", "right");
			}
		}

		// background color
		if (props.getShd() != null) {
			// A fill of auto or an empty fill gives null, so no background-color is added.
			String color = getShadingColor(props.getShd());
			if (color != null)
				addStyle(styleMap, "background-color", "#" + color);
		}

		// borders
		if (props.getPBdr() != null) {
			// Each side present in pBdr is translated separately, so missing sides keep whatever
			// the earlier layers set.
			if (props.getPBdr().getTop() != null)
				setBorderStyles(props.getPBdr().getTop(), "top", styleMap);
			if (props.getPBdr().getRight() != null)
				setBorderStyles(props.getPBdr().getRight(), "right", styleMap);
			if (props.getPBdr().getBottom() != null)
				setBorderStyles(props.getPBdr().getBottom(), "bottom", styleMap);
			if (props.getPBdr().getLeft() != null)
				setBorderStyles(props.getPBdr().getLeft(), "left", styleMap);
		}
	}

	/**
	 * Writes the styles that come from a list level into the paragraph map: the level's pStyle,
	 * then a pStyle inside the level's pPr, then the level's pPr itself.
	 */
	private static void setListParagraphStyles(CTLvl ctLvl, CTPPrBase ctPPr, XWPFStyles styles,
			Map<String, String> styleMap) {

		// The level's pStyle is applied only when the paragraph pPr names no style of its own.
		if (ctLvl.getPStyle() != null && ctPPr.getPStyle() == null) {
			String paragraphStyleName = ctLvl.getPStyle().getVal();
			XWPFStyle paragraphStyle = styles.getStyle(paragraphStyleName);
			setParagraphStyles(paragraphStyle.getCTStyle(), styles, styleMap);
		}

		// The level's own indents and spacing come after its styles, so numbering indents are
		// written after them.
		CTPPrBase props = ctLvl.getPPr();
		if (props != null) {
			// when there is a style
			if (props.getPStyle() != null) {
				String paragraphStyleName = props.getPStyle().getVal();
				XWPFStyle paragraphStyle = styles.getStyle(paragraphStyleName);
				setParagraphStyles(paragraphStyle.getCTStyle(), styles, styleMap);
			}
			setParagraphStyles(props, styleMap);
		}
	}

	/**
	 * Styles the paragraph mark's run properties (pPr/rPr) rather than any single run: a 10pt
	 * fallback, optional document defaults, the rStyle named there with its basedOn chain, then
	 * the mark's own properties.
	 */
	public static Map<String, String> getParaRunStyles(XWPFParagraph paragraph, XWPFDocument document,
			boolean includeDocDefaults) {
		Map<String, String> styleMap = new LinkedHashMap<String, String>();

		// 10pt is the default Word font size
		addStyle(styleMap, "font-size", "10pt");

		// first set up the default styles for docx document
		if (includeDocDefaults) {
			try {
				CTStyles ctStyles = document.getStyle();
				CTDocDefaults defaultStyles = ctStyles.getDocDefaults();

				if (defaultStyles != null && defaultStyles.getRPrDefault() != null) {
					CTRPr defaultRunProps = defaultStyles.getRPrDefault().getRPr();
					if (defaultRunProps != null)
						setRunStyles(defaultRunProps, styleMap);
				}

				List<CTStyle> ctStyleList = ctStyles.getStyleList();
				for (CTStyle ctStyle : ctStyleList) {
					// Only paragraph styles marked as default count here, matching
					// getParagraphStyles.
					if (ctStyle.getType() != null && ctStyle.getType() == STStyleType.PARAGRAPH &&
							ctStyle.getDefault() != null && (ctStyle.getDefault().toString().equals(STOnOff_X_1) 
									|| ctStyle.getDefault().toString().equals(STOnOff_ON)
									|| ctStyle.getDefault().toString().equals(STOnOff_TRUE))
							) {
						CTRPr defaultParaRunProps = ctStyle.getRPr();
						if (defaultParaRunProps != null) {
							setRunStyles(defaultParaRunProps, styleMap);
						}
					}
				}
			}
			catch (Exception e) {
				;
			}
		}

		CTP ctp = paragraph.getCTP();
		// Without pPr/rPr only the fallback and defaults are returned.
		if (ctp.getPPr() == null || ctp.getPPr().getRPr() == null) {
			return styleMap;
		}

		CTParaRPr props = ctp.getPPr().getRPr();
		// Only the first rStyle is used; an unknown style id makes getStyle return null and the
		// following lookup throw.
		if (props.sizeOfRStyleArray()>0 && props.getRStyleArray(0) != null) {
			XWPFStyles styles = document.getStyles();
			String paraRunStyleName = props.getRStyleArray(0).getVal();
			XWPFStyle paraRunStyle = styles.getStyle(paraRunStyleName);
			setParaRunStyles(paraRunStyle.getCTStyle(), styles, styleMap);
		}

		// The mark's own properties are applied after the named style.
		setParaRunStyles(props, styleMap);

		return styleMap;
	}

	/**
	 * Walks basedOn first, then applies the run properties kept inside the style's pPr.
	 */
	private static void setParaRunStyles(CTStyle style, XWPFStyles styles, Map<String, String> styleMap) {

		if (style.getBasedOn() != null) {
			CTStyle basedOn = styles.getStyle(style.getBasedOn().getVal()).getCTStyle();
			setParaRunStyles(basedOn, styles, styleMap);
		}

		// The pPr is cast to CTPPr because only that type exposes the paragraph-mark rPr.
		if (style.getPPr() != null && ((CTPPr) style.getPPr()).getRPr() != null)
			setParaRunStyles(((CTPPr) style.getPPr()).getRPr(), styleMap);
	}

	/**
	 * Handles only font family, size, bold and italic. Example: sz=24 gives 12.0pt. A b or i with
	 * no val means on; "0", "off" or "false" give normal.
	 */
	private static void setParaRunStyles(CTParaRPr props, Map<String, String> styleMap) {

		if (props.sizeOfRFontsArray() > 0 && props.getRFontsArray(0) != null) {
			// Only the ascii font slot is read; other script slots are ignored.
			String fontFamily = props.getRFontsArray(0).getAscii();
			if (fontFamily != null && fontFamily.length() > 0)
				addStyle(styleMap, "font-family", "'" + fontFamily + "'");
		}

		if (props.sizeOfSzArray() > 0 && props.getSzArray(0) != null) {
			// divide font size by 2 since Word stores font size in half points
			float fontSize = ((BigInteger) props.getSzArray(0).getVal()).floatValue();
			if (fontSize >= 0)
				addStyle(styleMap, "font-size", (fontSize / 2) + "pt");
		}

		// bold
		if (props.sizeOfBArray()>0 && props.getBArray(0) != null) {
			String fontWeight = "bold";
			if (props.getBArray(0).getVal() != null
					&& (props.getBArray(0).getVal().toString().equals(STOnOff_X_0) || props.getBArray(0).getVal().toString().equals(STOnOff_OFF) || props
							.getBArray(0).getVal().toString().equals(STOnOff_FALSE))) {
				fontWeight = "normal";
			}
			addStyle(styleMap, "font-weight", fontWeight);
		}

		// italic
		if (props.sizeOfIArray()>0 && props.getIArray(0) != null) {
			String fontStyle = "italic";
			if (props.getIArray(0).getVal() != null
					&& (props.getIArray(0).getVal().toString().equals(STOnOff_X_0) || props.getIArray(0).getVal().toString().equals(STOnOff_OFF) || props
							.getIArray(0).getVal().toString().equals(STOnOff_FALSE))) {
				fontStyle = "normal";
			}
			addStyle(styleMap, "font-style", fontStyle);
		}

	}

	/**
	 * Computes one run's CSS: pre-wrap, 10pt, document defaults, default paragraph and character
	 * styles, the paragraph style chain, the run style chain, the run's own rPr, then tab margins
	 * and, for the first run, the list margin.
	 */
	public static Map<String, String> getRunStyles(XWPFRun run, XWPFDocument document, int numTabUsed,
			String[] runText, Element parentElement, Map<String, String> paraMap) {
		Map<String, String> styleMap = new LinkedHashMap<String, String>();
		// pre-wrap keeps the spaces and U+00A0 characters produced by getRunText.
		addStyle(styleMap, "white-space", "pre-wrap");

		addStyle(styleMap, "font-size", "10pt");

		// first set up the default styles for docx document
		try {
			CTStyles ctStyles = document.getStyle();
			CTDocDefaults defaultStyles = ctStyles.getDocDefaults();

			if (defaultStyles != null && defaultStyles.getRPrDefault() != null) {
				CTRPr defaultRunProps = defaultStyles.getRPrDefault().getRPr();
				if (defaultRunProps != null)
					setRunStyles(defaultRunProps, styleMap);
			}

			List<CTStyle> ctStyleList = ctStyles.getStyleList();
			for (CTStyle ctStyle : ctStyleList) {
				// Unlike the paragraph helpers, default character styles count here as well as
				// default paragraph styles.
				if (ctStyle.getType() != null &&
						(ctStyle.getType() == STStyleType.PARAGRAPH || ctStyle.getType() == STStyleType.CHARACTER) &&
						ctStyle.getDefault() != null && (
								ctStyle.getDefault().toString().equals(STOnOff_X_1) || 
								ctStyle.getDefault().toString().equals(STOnOff_ON) || 
								ctStyle.getDefault().toString().equals(STOnOff_TRUE))
						) {
					CTRPr defaultRunProps = ctStyle.getRPr();
					if (defaultRunProps != null)
						setRunStyles(defaultRunProps, styleMap);
				}
			}

		}
		catch (Exception e) {
			;
		}

		XWPFStyles styles = document.getStyles();

		CTP ctp = run.getParagraph().getCTP();
		if (ctp.getPPr() != null) {
			CTPPr props = ctp.getPPr();
			if (props.getPStyle() != null) {
				String paraStyleName = props.getPStyle().getVal();
				XWPFStyle paraStyle = styles.getStyle(paraStyleName);
				// The paragraph style's run properties apply to every run in it, below the run's
				// own style.
				setRunStyles(paraStyle.getCTStyle(), styles, styleMap);
			}

		}

		CTR ctr = run.getCTR();
		if (ctr.getRPr() != null) {
			CTRPr props = ctr.getRPr();
			if (props.sizeOfRStyleArray()>0 && props.getRStyleArray(0) != null) {
				String runStyleName = props.getRStyleArray(0).getVal(); 
				XWPFStyle runStyle = styles.getStyle(runStyleName);
				// The run style is applied after the paragraph style and before the run's own rPr.
				setRunStyles(runStyle.getCTStyle(), styles, styleMap);
			}

			// Invisible characters e.g. whitespace, tab are treated differently from normal characters.
			// (e.g. The styles of font-weight, font-style, text-decoration don't affect the white space)
			// white space style (font-family, font-size) has effect on whitespace/invisble character placement,
			// hence we include such styles in the second case where normal characters exist in string.
			if (!isOnlySpace(runText[0]) || runText[1].equals("false"))
				setRunStyles(props, styleMap);
		}
		// Only runs that contain a tab get a computed margin-left; numTabUsed is passed through to
		// choose the tab stop.
		if (run.getCTR().getTabList() != null && run.getCTR().getTabList().size() > 0) {
			setTabStyles(ctp, styleMap, numTabUsed, run, paraMap);
		}
		//if the run corresponds to the first run of the paragraph and style doesn't contain margin-left, then add margin-left if list is being used
		if (ctr.equals(run.getParagraph().getRuns().get(0).getCTR())
				&& (!styleMap.containsKey("margin-left") || WordToHtmlUtils.getValue(styleMap, "margin-left") == 0)) {
			// Only the paragraph's first run, matched by CTR, and only when margin-left is missing
			// or zero, receives the list margin.
			setMarginLeftForListUse(run, document, styleMap,parentElement,paraMap);
		}
		return styleMap;
	}

	/**
	 * Turns a tab run into a margin-left in inches. It gathers the tab stops, drops those inside
	 * the paragraph's own margin, adds the left indent as a stop, picks the stop for this tab, and
	 * then adjusts for text already on the line, hanging indents and missing indents.
	 */
	private static void setTabStyles(CTP ctp, Map<String, String> styleMap, int numTabUsed, XWPFRun run, Map<String, String> paraMap) {
		
		CTPPr props = ctp.getPPr();
		CTStyle ctStyle = getCTStyle(run.getParagraph());
		// calculate left margin depending on the number of tabs used
		double marginInch = 0;
		double prevRunTwipsLen = 0;
        double fontSize = 0;
		int tabStopListSize = 0;
		int tabOverused = 0;
		int tabPos = 0;
		int prevTabPos = 0;
		
		// Paragraph tabs come first, then style tabs; the list may be null when neither exists.
		ArrayList<CTTabStop> tabStopList = getTabStopList(ctp, run);
		double cutoffMargin = getCutOffTabMargin(ctp, run, paraMap);
		double paraIndent = getParaIndent(ctp, run);

		// The font size in the map, scaled by ARIAL_VERDANA_RATIO for any named font other than
		// Verdana, is used to measure earlier runs in twips; without a font-size entry that width
		// stays 0.
		if (styleMap.containsKey("font-size")) {
			fontSize = WordToHtmlUtils.getValue(styleMap, "font-size");
			if (styleMap.containsKey("font-family") && !styleMap.get("font-family").equals("'Verdana'")) {
				fontSize = fontSize * ARIAL_VERDANA_RATIO;
			}

			prevRunTwipsLen = getTextLengthOfPrevRuns(fontSize, run);
		}
	
		if(tabStopList != null && tabStopList.size() > 0){
			
			// Stops at or before the paragraph's margin-left plus text-indent, in twips, are
			// dropped.
			removeTabStop(tabStopList, cutoffMargin);
			
			// When the left indent lies beyond the first remaining stop, a stop at the indent is
			// inserted in order. Example: stops 360 and 1440 with an indent of 720 give 360, 720,
			// 1440.
			if (tabStopList.size() > 0 && paraIndent > ((BigInteger) tabStopList.get(0).getPos()).doubleValue()) {
				CTTabStop indentTab = CTTabStop.Factory.newInstance();
				indentTab.setPos(new BigInteger("" + (int)paraIndent));
				addTab(indentTab, tabStopList);
			}
			
			tabStopListSize = tabStopList.size();
		}
		
		// Tabs beyond the number of stops count as overused, which adds one default 0.5in tab
		// below.
		if(numTabUsed > tabStopListSize)
			tabOverused = numTabUsed - tabStopListSize;
		
		// A null stop list gives a null array, which is passed to getTabFromTabStopsArray
		// unchanged.
		int[] tabStopsArray = getTabStopsArray(tabStopList);
		
		tabPos = WordToHtmlUtils.getTabFromTabStopsArray(tabStopsArray, numTabUsed, prevRunTwipsLen);
		
		if(tabStopList != null){
		
			// prevTabPos becomes the stop just before tabPos; it stays 0 when tabPos is the first
			// stop or matches no stop.
			int i;
			for(i = 0; i < tabStopList.size(); i++){
				if(((BigInteger) tabStopList.get(i).getPos()).intValue() == tabPos)
					break;
			}
					
			if(i-1 >= 0 && i < tabStopList.size()){
				prevTabPos = ((BigInteger) tabStopList.get(i-1).getPos()).intValue();
			}

		}
		
		//Default tab is 0.5in; add one default tab when more tabs are used than there are tab stops
		int factor = tabOverused > 0 ? 1 : 0;
		// Example: tabPos 2160 with no overuse gives 1.5in; with overuse it gives 2.0in, before
		// the adjustments below.
		marginInch += ((factor *1440.0f * 0.5f)/1440.0f) + tabPos/1440.0;
		
		// With a positive margin and no overuse, the width already taken by earlier runs is
		// subtracted through getMarginFromTabStop.
		if(marginInch > 0 && factor ==0){
			marginInch = getMarginFromTabStop(run, prevRunTwipsLen, marginInch, fontSize, tabOverused, prevTabPos, tabPos);
		}
		
		// A positive margin from a hanging or other indent replaces the tab-based one; the helper
		// returns -1 when it finds none, which keeps the current value.
		double marginHanging = updateLeftMarginFromIndentProp(props, ctStyle, prevRunTwipsLen, (tabPos - prevTabPos), paraIndent);
		if(marginHanging > 0){
			marginInch = marginHanging;
		}
		
		// When the paragraph has no left indent and its style has no indent, getModifiedTabMargin
		// recomputes the margin from tabPos and the earlier runs.
		if ((props == null || props.getInd() == null || props.getInd().getLeft() == null)
				&& (ctStyle == null || ctStyle.getPPr() == null || ctStyle.getPPr().getInd() == null)) {
			marginInch = getModifiedTabMargin(run,marginInch, fontSize, tabPos, tabOverused, prevTabPos);
		}
		
		addStyle(styleMap, "margin-left", marginInch + "in");
	}
	
	/**
	 * Chooses the tab gap from the gap between stops, the remaining distance to the tab, or the
	 * offset within the current half inch. It falls back to MARGINAL_ERROR when the text
	 * overshoots slightly, and to a full tab after a tab-only run.
	 */
	private static double getMarginFromTabStop(XWPFRun run, double prevRunTwipsLen, double marginInch,double fontSize, 
			int tabOverused, int prevTabPos, int currentTabPos) {
		
		double margin = 0.0;
		double prevRunInchLen = (double) prevRunTwipsLen / 1440.0;
		XWPFRun runBefore = getRunBefore(run);
		boolean useFullTab = false;
		
		// useFullTab is set when the previous run holds a tab but no measurable text.
		if(runBefore!=null && runBefore.getCTR().getTabList()!=null &&  
				runBefore.getCTR().getTabList().size()>0 && 
				getTextLengthOfThisRun(fontSize, runBefore, 
						new HashMap<Character, Float>()) == 0){
			useFullTab = true;
		}
		
		// Example: stops 720 and 2160, tabPos 2160 and 300 twips of earlier text give
		// (2160-720-300)/1440 ≈ 0.79in.
		if(useFullTab==false && prevTabPos > 0 && currentTabPos > prevTabPos){
			margin = (double) (currentTabPos - prevTabPos - prevRunTwipsLen)/1440.0;
		} else if(marginInch>prevRunInchLen && useFullTab==false){
			margin = marginInch - prevRunInchLen;
		} else if(marginInch>(double)prevRunInchLen%(float)0.5 && useFullTab==false){
			// Otherwise the target is measured against the text's position within its current half
			// inch, prevRunInchLen % 0.5.
			margin = marginInch - (double)prevRunInchLen%0.5;
		} else if((prevRunInchLen-marginInch) < MARGINAL_ERROR){
			// Text that has passed the target by less than MARGINAL_ERROR gets a minimal margin of
			// that size instead of a negative one.
			margin = MARGINAL_ERROR;
		} else if(useFullTab){
			// the run before holds only a tab, so use a full tab width
			if(tabOverused == 0 && prevTabPos > 0){ 
				margin = (double) (currentTabPos - prevTabPos)/1440.0f;
			} 
			else {
				margin = 0.5;
			}
		}
	
		return margin;
	}

	
	/**
	 * Recomputes a tab margin for paragraphs without indents. After a tab-only run it uses a full
	 * tab. With overused tabs it goes to the next 0.5in default stop: 1000 twips of text gives
	 * 0.5*(1-280/720) ≈ 0.31in, ending at 1.0in. Otherwise it measures against the chosen stop.
	 */
	private static double getModifiedTabMargin(XWPFRun run, double oldMargin, double fontSize, double tabPos, int tabOverused, int prevTabPos){
		
		double margin = 0.0;

		XWPFRun runBefore = getRunBefore(run);
		double prevRunTwipsLen = (double) getTextLengthOfPrevRuns(fontSize, run);

		
		// The previous run counts as tab-only when it holds a tab and measures zero width.
		if(runBefore!=null && runBefore.getCTR().getTabList()!=null &&  
				runBefore.getCTR().getTabList().size()>0 && 
				getTextLengthOfThisRun(fontSize, runBefore, 
						new HashMap<Character, Float>()) == 0){
			// the run before holds only a tab, so use a full tab width
			if(tabOverused == 0 && prevTabPos > 0){ 
				margin = (double) (tabPos - prevTabPos)/1440.0;
			} 
			else {
				margin = 0.5;
			}
		
		} else if(prevRunTwipsLen > 0 && tabOverused > 0){
			// more tabs than tab stops: advance to the next default (0.5in) tab
			margin = 0.5*(1 - (double)prevRunTwipsLen%720.0/720.0);
		
		} else if(prevRunTwipsLen > 0 && tabPos > 0 && tabOverused == 0){
			
			// A stop ahead of the text gives the distance to it: tabPos 1440 with 1000 twips of
			// text gives 440/1440 ≈ 0.31in.
			if(tabPos > prevRunTwipsLen ){
				margin = (double) (tabPos-prevRunTwipsLen)/1440;
			}
			else if(tabPos < prevRunTwipsLen && (prevRunTwipsLen-tabPos) < (MARGINAL_ERROR*1440.0)){
				// Text just past the stop, by less than MARGINAL_ERROR in twips, gets a minimal
				// margin.
				margin = MARGINAL_ERROR;
			} 
			else if(tabPos > (double)prevRunTwipsLen%720){
				margin = (double) (tabPos-prevRunTwipsLen%720.0)/1440;
			} 
			
		} else {
			// Remaining cases, such as a run with no text before it, keep the caller's margin.
			margin = oldMargin;
		}
		return margin;
	}
	
	/**
	 * Walks basedOn first, so each descendant style's run properties are written after its
	 * parent's.
	 */
	private static void setRunStyles(CTStyle style, XWPFStyles styles, Map<String, String> styleMap) {
		
		if (style.getBasedOn() != null) {
			CTStyle basedOn = styles.getStyle(style.getBasedOn().getVal()).getCTStyle();
			setRunStyles(basedOn, styles, styleMap);
		}

		CTRPr runProps = style.getRPr();
		if (runProps != null)
			setRunStyles(runProps, styleMap);
	}

	/**
	 * Translates one rPr into CSS for font, size, color, highlight, underline, strike, bold,
	 * italic, caps and vertical alignment. It removes inherited entries where the properties
	 * switch a feature off.
	 */
	private static void setRunStyles(CTRPr props, Map<String, String> styleMap) {

		// font family
		if (props.sizeOfRFontsArray()>0 && props.getRFontsArray(0) != null) {
			String fontFamily = props.getRFontsArray(0).getAscii();
			if (fontFamily != null && fontFamily.length() > 0)
				addStyle(styleMap, "font-family", "'" + fontFamily + "'");
		}

		// font size
		if (props.sizeOfSzArray()>0 && props.getSzArray(0) != null) {
			// divide font size by 2 since Word stores font size in half points
			float fontSize = ((BigInteger) props.getSzArray(0).getVal()).floatValue();
			if (fontSize >= 0)
				addStyle(styleMap, "font-size", (fontSize / 2) + "pt");
		}

		// (forground) color
		if (props.sizeOfColorArray()>0 && props.getColorArray(0) != null) {
			// xgetVal gives the raw hex string; "auto" removes any inherited color so that none is
			// written for this run.
			STHexColor hexColor = props.getColorArray(0).xgetVal();

			if (hexColor != null && hexColor.getStringValue().length() > 0) {
				// "auto" should be handled properly - color auto (black) doesn't result in any style value
				if ("auto".equals(hexColor.getStringValue())) {
					styleMap.remove("color");
				}
				else
					addStyle(styleMap, "color", "#" + hexColor.getStringValue());
			}
		}

		// highlight
		if (props.sizeOfHighlightArray()>0 && props.getHighlightArray(0) != null) {
			if (props.getHighlightArray(0).getVal() != null) {
				if (props.getHighlightArray(0).getVal() == STHighlightColor.NONE) {
					styleMap.remove("background-color");
				}
				else {
					// The highlight name is used as the CSS value as is, for example yellow; none
					// removes an inherited background.
					String color = props.getHighlightArray(0).getVal().toString();
					addStyle(styleMap, "background-color", color);
				}
			}
		}


		// "text-decoration" values are combined, so take the current value out first
		String textDecoration = styleMap.remove("text-decoration");
		if (textDecoration == null)
			textDecoration = "";

		// This assumes only one underline element (which should be the case)
		if (props.sizeOfUArray()>0 && props.getUArray(0) != null) {
			// A u with val none strips underline; any other u, with or without a val, adds it
			// once. Example: inherited "line-through" plus u single gives "underline
			// line-through".
			if (props.getUArray(0).getVal() != null && props.getUArray(0).getVal() == STUnderline.NONE)
				// if no underline, remove the underline style if one exists
				textDecoration = textDecoration.replaceAll("underline", "");
			else if (!textDecoration.contains("underline"))
				// add underline, if not already specified
				textDecoration = "underline" + " " + textDecoration;
		}

		// Strike
		if (props.sizeOfStrikeArray()>0 && props.getStrikeArray(0) != null) {
			// A strike with "0", "off" or "false" strips line-through; any other strike appends it
			// once.
			if (props.getStrikeArray(0).getVal() != null && 
					(props.getStrikeArray(0).getVal().toString().equals(STOnOff_X_0) ||
							props.getStrikeArray(0).getVal().toString().equals(STOnOff_OFF) ||
							props.getStrikeArray(0).getVal().toString().equals(STOnOff_FALSE)))
				// if no strike, remove the line-through style if one exists
				textDecoration = textDecoration.replaceAll("line-through", "");
			else if (!textDecoration.contains("line-through"))
				// add line-through, if not already specified
				textDecoration = textDecoration + " " + "line-through";
		}

		textDecoration = textDecoration.trim();
		// The decoration was removed from the map above, so an emptied value stays out of the map
		// and clears what was inherited.
		if (textDecoration.length() > 1)
			addStyle(styleMap, "text-decoration", textDecoration);

		// bold
		if (props.sizeOfBArray()>0 && props.getBArray(0) != null) {
			String fontWeight = "bold";
			if (props.getBArray(0).getVal() != null
					&& (props.getBArray(0).getVal().toString().equals(STOnOff_X_0) || props.getBArray(0).getVal().toString().equals(STOnOff_OFF) || props
							.getBArray(0).getVal().toString().equals(STOnOff_FALSE))) {
				fontWeight = "normal";
			}
			addStyle(styleMap, "font-weight", fontWeight);
		}

		// italic
		if (props.sizeOfIArray()>0 && props.getIArray(0) != null) {
			String fontStyle = "italic";
			if (props.getIArray(0).getVal() != null
					&& (props.getIArray(0).getVal().toString().equals(STOnOff_X_0) || props.getIArray(0).getVal().toString().equals(STOnOff_OFF) || props
							.getIArray(0).getVal().toString().equals(STOnOff_FALSE))) {
				fontStyle = "normal";
			}
			addStyle(styleMap, "font-style", fontStyle);
		}

		// caps
		if (props.sizeOfCapsArray()>0 && props.getCapsArray(0) != null) {
			// caps counts as on whenever the element is present; its val is not read.
			addStyle(styleMap, "text-transform", "uppercase");
		}

		// vertical alignment
		if (props.sizeOfVertAlignArray()>0 && props.getVertAlignArray(0) != null) {
			// baseline is written when val is absent or is neither superscript nor subscript.
			String vertAlign = "baseline";
			if (props.getVertAlignArray(0).getVal() != null) {
				if (props.getVertAlignArray(0).getVal() == STVerticalAlignRun.SUPERSCRIPT) {
					vertAlign = "super";
				}
				else if (props.getVertAlignArray(0).getVal() == STVerticalAlignRun.SUBSCRIPT) {
					vertAlign = "sub";
				}
			}
			addStyle(styleMap, "vertical-align", vertAlign);
		}
	}

	/**
	 * Builds table CSS: collapse borders, then default table styles, then the table's named style
	 * with its basedOn chain, and last its own tblPr.
	 */
	public static Map<String, String> getTableStyles(XWPFTable table, XWPFDocument document) {
		Map<String, String> styleMap = new LinkedHashMap<String, String>();
		addStyle(styleMap, "border-collapse", "collapse");

		XWPFStyles styles = document.getStyles();

		// first set up the default styles for docx document
		try {
			CTStyles ctStyles = document.getStyle();
			List<CTStyle> ctStyleList = ctStyles.getStyleList();
			for (CTStyle ctStyle : ctStyleList) {
				if (ctStyle.getType() != null && ctStyle.getType() == STStyleType.TABLE &&
						ctStyle.getDefault() != null && (ctStyle.getDefault().toString().equals(STOnOff_X_1)
								|| ctStyle.getDefault().toString().equals(STOnOff_ON) 
								|| ctStyle.getDefault().toString().equals(STOnOff_TRUE))
						) {
					CTTblPrBase defaultTableProps = ctStyle.getTblPr();
					if (defaultTableProps != null) {
						// A default table style can point to another table style through tblStyle;
						// that style's chain is applied before the default's own properties.
						if (defaultTableProps.getTblStyle() != null) {
							String tableStyleName = defaultTableProps.getTblStyle().getVal();
							XWPFStyle tableStyle = styles.getStyle(tableStyleName);
							setTableStyles(tableStyle.getCTStyle(), styles, styleMap);
						}
						setTableStyles(defaultTableProps, styleMap);
					}
				}
			}
		}
		catch (Exception e) {
			;
		}

		CTTbl ctTbl = table.getCTTbl();
		if (ctTbl.getTblPr() != null) {
			CTTblPr props = ctTbl.getTblPr();
			if (props.getTblStyle() != null) {
				String tableStyleName = props.getTblStyle().getVal();
				XWPFStyle tableStyle = styles.getStyle(tableStyleName);
				// An unknown tblStyle id makes getStyle return null, and this call is outside any
				// try.
				setTableStyles(tableStyle.getCTStyle(), styles, styleMap);
			}

			// Direct table properties are written after all style layers.
			setTableStyles(props, styleMap);
		}

		return styleMap;
	}

	private static void setTableStyles(CTStyle style, XWPFStyles styles, Map<String, String> styleMap) {

		if (style.getBasedOn() != null) {
			CTStyle basedOn = styles.getStyle(style.getBasedOn().getVal()).getCTStyle();
			// The basedOn parent's table properties apply first, so the style's own override them.
			setTableStyles(basedOn, styles, styleMap);
		}

		CTTblPrBase tableProps = style.getTblPr();
		if (tableProps != null)
			setTableStyles(tableProps, styleMap);
	}

	/**
	 * Translates one tblPr into width, alignment, borders, background and padding.
	 */
	private static void setTableStyles(CTTblPrBase props, Map<String, String> styleMap) {
		// width
		if (props.getTblW() != null) {
			String width = getTableWidth(props.getTblW());
			addStyle(styleMap, "width", width);
		}

		// justification
		if (props.getJc() != null) {
			if (STJcTable.LEFT == props.getJc().getVal()) {
				// Default behavior
			}
			else if (STJcTable.CENTER == props.getJc().getVal()) {
				// Centering uses auto side margins; left alignment adds nothing, and right
				// alignment sets margin-left auto with margin-right 0.
				addStyle(styleMap, "margin-left", "auto");
				addStyle(styleMap, "margin-right", "auto");
			}
			else if (STJcTable.RIGHT == props.getJc().getVal()) {
				addStyle(styleMap, "margin-left", "auto");
				addStyle(styleMap, "margin-right", "0");
			}
		}

		// border settings
		if (props.getTblBorders() != null) {
			if (props.getTblBorders().getTop() != null)
				setBorderStyles(props.getTblBorders().getTop(), "top", styleMap);
			if (props.getTblBorders().getRight() != null)
				setBorderStyles(props.getTblBorders().getRight(), "right", styleMap);
			if (props.getTblBorders().getBottom() != null)
				setBorderStyles(props.getTblBorders().getBottom(), "bottom", styleMap);
			if (props.getTblBorders().getLeft() != null)
				setBorderStyles(props.getTblBorders().getLeft(), "left", styleMap);
		}

		// background color
		if (props.getShd() != null) {
			String color = getShadingColor(props.getShd());
			if (color != null)
				addStyle(styleMap, "background-color", "#" + color);
		}

		// cell padding
		if (props.getTblCellMar() != null) {
			// Cell margins use the same width conversion, so w=108 dxa gives 0.075in.
			if (props.getTblCellMar().getTop() != null) {
				String margin = getTableWidth(props.getTblCellMar().getTop());
				addStyle(styleMap, "padding-top", margin);
			}

			if (props.getTblCellMar().getRight() != null) {
				String margin = getTableWidth(props.getTblCellMar().getRight());
				addStyle(styleMap, "padding-right", margin);
			}

			if (props.getTblCellMar().getBottom() != null) {
				String margin = getTableWidth(props.getTblCellMar().getBottom());
				addStyle(styleMap, "padding-bottom", margin);
			}

			if (props.getTblCellMar().getLeft() != null) {
				String margin = getTableWidth(props.getTblCellMar().getLeft());
				addStyle(styleMap, "padding-left", margin);
			}
		}
	}

	/**
	 * Reads only the row's cnfStyle values, looked up as style ids with unknown ones skipped, and
	 * its trPr height.
	 */
	public static Map<String, String> getTableRowStyles(XWPFTableRow row, XWPFStyles styles) {

		Map<String, String> styleMap = new LinkedHashMap<String, String>();

		CTRow ctRow = row.getCtRow();
		if (ctRow.getTrPr() != null) {
			CTTrPr props = ctRow.getTrPr();
			if (props.getCnfStyleList() != null) {
				for (CTCnf rStyle : props.getCnfStyleList()) {
					String tableRowStyleName = rStyle.getVal();
					XWPFStyle tableRowStyle = styles.getStyle(tableRowStyleName);
					if (tableRowStyle != null)
						setTableRowStyles(tableRowStyle.getCTStyle(), styles, styleMap);
				}
			}

			setTableRowStyles(props, styleMap);
		}

		return styleMap;
	}

	private static void setTableRowStyles(CTStyle style, XWPFStyles styles, Map<String, String> styleMap) {

		if (style.getBasedOn() != null) {
			CTStyle basedOn = styles.getStyle(style.getBasedOn().getVal()).getCTStyle();
			setTableCellStyles(basedOn, styles, styleMap);
		}

		CTTrPr tableRowProps = style.getTrPr();
		if (tableRowProps != null)
			setTableRowStyles(tableRowProps, styleMap);
	}

	private static void setTableRowStyles(CTTrPr props, Map<String, String> styleMap) {
		// height
		if (props.getTrHeightList()!=null && props.getTrHeightList().size()>0) {
			// Only the first trHeight is read: 360 twips gives 0.25in.
			float height = ((BigInteger) props.getTrHeightList().get(0).getVal()).floatValue();
			addStyle(styleMap, "height", height / 1440 + "in");
		}

	}

	/**
	 * Builds cell CSS: vertical-align top by default, then border and padding entries copied from
	 * the enclosing table's computed styles, then the cell's cnfStyle and tcPr. The table's styles
	 * are recomputed for each cell.
	 */
	public static Map<String, String> getTableCellStyles(XWPFTableCell cell, XWPFDocument document) {
		Map<String, String> styleMap = new LinkedHashMap<String, String>();

		// Default value
		addStyle(styleMap, "vertical-align", "top");

		XWPFStyles styles = document.getStyles();

		// first get table-level styles
		XWPFTable table = cell.getTableRow().getTable();
		Map<String, String> tableStyles = getTableStyles(table, document);
		for (String tableStyleName : tableStyles.keySet()) {
			// get all border styles
			if (tableStyleName.startsWith("border") && !tableStyleName.endsWith("collapse")) {
				// border-collapse is left out because it only applies to table elements in CSS.
				addStyle(styleMap, tableStyleName, tableStyles.get(tableStyleName));
			}

			// get cell padding styles
			if (tableStyleName.startsWith("padding")) {
				addStyle(styleMap, tableStyleName, tableStyles.get(tableStyleName));
			}
		}


		CTTc ctTc = cell.getCTTc();
		if (ctTc.getTcPr() != null) {
			CTTcPr props = ctTc.getTcPr();
			// The cnfStyle value is used as a style id; when no style matches, it is skipped.
			if (props.getCnfStyle() != null) {
				String cellStyleName = props.getCnfStyle().getVal();
				XWPFStyle cellStyle = styles.getStyle(cellStyleName);
				if (cellStyle != null)
					setTableCellStyles(cellStyle.getCTStyle(), styles, styleMap);
			}


			setTableCellStyles(props, styleMap);
		}

		return styleMap;
	}

	private static void setTableCellStyles(CTStyle style, XWPFStyles styles, Map<String, String> styleMap) {

		if (style.getBasedOn() != null) {
			CTStyle basedOn = styles.getStyle(style.getBasedOn().getVal()).getCTStyle();
			setTableCellStyles(basedOn, styles, styleMap);
		}

		CTTcPr cellProps = style.getTcPr();
		if (cellProps != null)
			setTableCellStyles(cellProps, styleMap);
	}

	/**
	 * Translates one tcPr into width, padding, vertical alignment, borders and background.
	 */
	private static void setTableCellStyles(CTTcPr props, Map<String, String> styleMap) {
		// width
		if (props.getTcW() != null) {
			String width = getTableWidth(props.getTcW());
			addStyle(styleMap, "width", width);
		}

		// cell padding
		if (props.getTcMar() != null) {
			if (props.getTcMar().getTop() != null) {
				String margin = getTableWidth(props.getTcMar().getTop());
				addStyle(styleMap, "padding-top", margin);
			}

			if (props.getTcMar().getRight() != null) {
				String margin = getTableWidth(props.getTcMar().getRight());
				addStyle(styleMap, "padding-right", margin);
			}

			if (props.getTcMar().getBottom() != null) {
				String margin = getTableWidth(props.getTcMar().getBottom());
				addStyle(styleMap, "padding-bottom", margin);
			}

			if (props.getTcMar().getLeft() != null) {
				String margin = getTableWidth(props.getTcMar().getLeft());
				addStyle(styleMap, "padding-left", margin);
			}
		}


		// vertical alignment
		if (props.getVAlign() != null) {
			// top, center and bottom map to top, middle and bottom; other values keep whatever was
			// set before.
			if (STVerticalJc.TOP == props.getVAlign().getVal()) {
				addStyle(styleMap, "vertical-align", "top");
			}
			else if (STVerticalJc.CENTER == props.getVAlign().getVal()) {
				addStyle(styleMap, "vertical-align", "middle");
			}
			else if (STVerticalJc.BOTTOM == props.getVAlign().getVal()) {
				addStyle(styleMap, "vertical-align", "bottom");
			}
		}

		// border settings
		if (props.getTcBorders() != null) {
			if (props.getTcBorders().getTop() != null)
				setBorderStyles(props.getTcBorders().getTop(), "top", styleMap);
			if (props.getTcBorders().getRight() != null)
				setBorderStyles(props.getTcBorders().getRight(), "right", styleMap);
			if (props.getTcBorders().getBottom() != null)
				setBorderStyles(props.getTcBorders().getBottom(), "bottom", styleMap);
			if (props.getTcBorders().getLeft() != null)
				setBorderStyles(props.getTcBorders().getLeft(), "left", styleMap);
		}

		// background color
		if (props.getShd() != null) {
			String color = getShadingColor(props.getShd());
			if (color != null)
				addStyle(styleMap, "background-color", "#" + color);
		}

	}

	/**
	 * Translates one border side into border-<side>-style, -width and -color. single, dotted,
	 * dashed and double map by name; nil writes none, clears width and color and stops; none
	 * leaves the style entry unchanged; any other pattern becomes solid.
	 */
	private static void setBorderStyles(CTBorder bdr, String position, Map<String, String> styleMap) {

		String prefix = "border-" + position;

		// style
		if (STBorder.SINGLE == bdr.getVal()) {
			addStyle(styleMap, prefix + "-style", "solid");
		}
		else if (STBorder.DOTTED == bdr.getVal()) {
			addStyle(styleMap, prefix + "-style", "dotted");
		}
		else if (STBorder.DASHED == bdr.getVal()) {
			addStyle(styleMap, prefix + "-style", "dashed");
		}
		else if (STBorder.DOUBLE == bdr.getVal()) {
			addStyle(styleMap, prefix + "-style", "double");
		}
		else if(STBorder.NIL == bdr.getVal()) {
			// nil returns early so that a border from an earlier layer loses its width and color
			// too.
			addStyle(styleMap, prefix + "-style", "none");
			styleMap.remove(prefix + "-width");
			styleMap.remove(prefix + "-color");
			return;
		}
		else if (STBorder.NONE != bdr.getVal()) {
			// Patterns with no CSS counterpart, such as wave or thick, are drawn solid.
			addStyle(styleMap, prefix + "-style", "solid");
		}

		// width
		if (bdr.getSz() != null) {
			// divide by 8 to get the actual width
			float size = bdr.getSz().floatValue() / 8;

			// sz is in eighths of a point: sz=4 gives 0.5pt, and sz=0 writes no width.
			if (size > 0)
				addStyle(styleMap, prefix + "-width", size + "pt");
		}

		// color
		STHexColor hexColor = bdr.xgetColor();
		// An auto border color becomes black, while an auto run color in setRunStyles removes the
		// color.
		if (hexColor != null && hexColor.getStringValue().length() > 0) {
			// "auto" border color should be black
			if ("auto".equals(hexColor.getStringValue())) {
				addStyle(styleMap, prefix + "-color", "black");
			}
			else
				addStyle(styleMap, prefix + "-color", "#" + hexColor.getStringValue());
		}

	}

	/**
	 * dxa is twips, so 1440 gives 1.0in; pct is in fiftieths of a percent, so 2500 gives 50.0%.
	 * auto, nil or missing types also use the twips conversion.
	 */
	private static String getTableWidth(CTTblWidth tblWidth) {
		float width = ((BigInteger) tblWidth.getW()).floatValue();
		if (STTblWidth.DXA == tblWidth.getType()) {
			return width / 1440 + "in";
		}
		else if (STTblWidth.PCT == tblWidth.getType()) {
			return width / 50 + "%";
		}
		return width / 1440 + "in";
	}

	/**
	 * Returns the fill as hex without '#', or null when it is missing, empty or auto; callers add
	 * background-color only when a value is returned.
	 */
	private static String getShadingColor(CTShd shd) {
		STHexColor hexColor = shd.xgetFill();

		if (hexColor != null && hexColor.getStringValue().length() > 0) {
			// "auto" should be handled properly - color auto (black) doesn't result in any style value
			if ("auto".equals(hexColor.getStringValue()))
				return null;
			else
				return hexColor.getStringValue();
		}

		return null;
	}

	/**
	 * Measures the run's text with getTextSize using the run's bold flag, then multiplies by
	 * fontSize. A map passed in empty is filled first. A run without text gives 0, which callers
	 * use to detect tab-only runs.
	 */
	private static double getTextLengthOfThisRun(double fontSize, XWPFRun run, Map<Character, Float> twipValueMap) {


		double size=0;

		String[] textAndProps = getTextAndPropsOfThisRun(run);
		// The map is filled only when empty, so a caller can reuse a filled map across calls.
		if (twipValueMap == null || twipValueMap.size() == 0) {
			loadTwipMap(twipValueMap);
		}

		if (textAndProps[0]!= null && !textAndProps[0].equals("")) {
			size = WordToHtmlUtils.getTextSize(textAndProps, twipValueMap);
		}
		return size * (double)fontSize;
	}

	/**
	 * Sums the measured width of every run before this one in the paragraph, each with its bold
	 * flag, and multiplies by fontSize; callers treat the result as twips.
	 */
	private static double getTextLengthOfPrevRuns(double fontSize, XWPFRun run) {

		Map<Character, Float> twipValueMap = new HashMap<Character, Float>();
		double size=0;

		String[][] prevRunsText = getTextAndPropsOfPrevRuns(run);
		loadTwipMap(twipValueMap);
		for (String[] row : prevRunsText) {
			if(row[0] != null){
				size += WordToHtmlUtils.getTextSize(row, twipValueMap);
			}
		}
		return size * (double)fontSize;
	}

	/**
	 * Returns the numId implied by the paragraph's style: the style's own numPr numId or, when it
	 * has only ilvl, the first numbering whose level uses this style at that ilvl. Any missing
	 * piece is swallowed and gives null, which callers read as "no list from style".
	 */
	public static BigInteger getNumIDFromStyle(XWPFParagraph paragraph) {

		BigInteger numID=null;
		try {
			XWPFStyles styles = paragraph.getDocument().getStyles();
			String paragraphStyleID = paragraph.getStyle();
			XWPFStyle paragraphStyle = styles.getStyle(paragraphStyleID);
			CTStyle style = paragraphStyle.getCTStyle();
			CTPPrBase paragraphProps = style.getPPr();
			CTDecimalNumber numPRId=null;

			// A style without pPr leaves numPRId null, and the else branch then throws on the null
			// pPr and returns null.
			if (paragraphProps != null)
				numPRId = paragraphProps.getNumPr().getNumId();

			if (numPRId != null)
				numID = numPRId.getVal();
			else {
				//In this case, only ilvl value is seen in the style 
				//Thus, look up the numID whose level uses this style and ilvl
				BigInteger listLevel = paragraphProps.getNumPr().getIlvl().getVal();
				numID = retrieveNumID(paragraphProps, paragraph, paragraphStyleID, listLevel);
			}

		}
		catch (Exception e) {
			;
		}

		return numID;
	}

	/**
	 * Searches numIds 1 to 99 in order for an abstract level whose pStyle equals the style id and
	 * whose ilvl equals listLevel; the first match wins. numIds from 100 up are not searched.
	 */
	private static BigInteger retrieveNumID(CTPPrBase paragraphProps, XWPFParagraph paragraph, String paragraphStyleID, BigInteger listLevel) {

		BigInteger numID=null;

		if (listLevel != null) {
			XWPFNumbering numbering = paragraph.getDocument().getNumbering();
			boolean foundNumID=false;

			// foundNumID stops the outer loop as soon as the inner break has recorded a match.
			for (int i = 1; i < 100 && !foundNumID; i++) {
				BigInteger currentNumID = new BigInteger(i+"");
				BigInteger abstractNumID = numbering.getAbstractNumID(currentNumID);

				if (abstractNumID != null) {
					CTAbstractNum abstractNum = numbering.getAbstractNum(abstractNumID).getAbstractNum();
					List<CTLvl> ctLvlList = abstractNum.getLvlList();

					// return ctLvl object that has matched to lvl number in the ctLvl list
					for (CTLvl ctLvl : ctLvlList) {
						// use ilvl and pStyle to get correct CTLvl object

						if (ctLvl.getPStyle() == null || !ctLvl.getPStyle().getVal().equals(paragraphStyleID))
							continue;

						// use ilvl to make a comparison between a previous ilvl and the current ilvl
						if (ctLvl.getIlvl() != null && ctLvl.getIlvl().equals(listLevel)) {
							numID = currentNumID;
							foundNumID = true;
							break;
						}
					}
				}
			}
		}

		return numID;
	}

	/**
	 * Returns the style's ilvl element itself, or null when any link in the chain is missing.
	 */
	public  static CTDecimalNumber getListLevelFromStyle(XWPFParagraph paragraph) {

		CTDecimalNumber lvl = null;
		try {
			XWPFStyles styles = paragraph.getDocument().getStyles();
			String paragraphStyleID = paragraph.getStyle();
			XWPFStyle paragraphStyle = styles.getStyle(paragraphStyleID);
			CTStyle style = paragraphStyle.getCTStyle();
			CTPPrBase paragraphProps = style.getPPr();
			lvl = paragraphProps.getNumPr().getIlvl();
		}
		catch (Exception e) {
			;
		}

		return lvl;
	}

	/**
	 * Builds [text, "bold"/"none"] pairs for the runs before this one, stopping at the first run
	 * whose CTR equals this run's. If none matches, every run is included.
	 */
	private static String[][] getTextAndPropsOfPrevRuns(XWPFRun run) {

		XWPFParagraph paragraph = run.getParagraph();
		ArrayList<String[]> textList = new ArrayList<String[]>();

		int i=0;

		for (i = 0; i < paragraph.getRuns().size(); i++) {

			XWPFRun r = paragraph.getRuns().get(i);
			// Runs are matched by their CTR, not by the XWPFRun wrapper, because getRuns() and the
			// callers may hold different wrappers for the same XML.
			if (r.getCTR().equals(run.getCTR()))
				break;

			String[] text = getTextAndPropsOfThisRun(r);
			textList.add(text);
		}

		String[][] paragraphText = new String[textList.size()][2];
		for (int k = 0; k < textList.size(); k++) {
			String[] item = textList.get(k);
			paragraphText[k][0] = item[0];
			paragraphText[k][1] = item[1];
		}

		return paragraphText;
	}

	private static String[] getTextAndPropsOfThisRun(XWPFRun run) {

		String[] paragraphText = new String[2];
		paragraphText[0] = "";
		paragraphText[1] = "";

		paragraphText[0] = getTextOfThisRun(run);
		paragraphText[1] = getPropsOfThisRun(run);

		return paragraphText;
	}

	/**
	 * Joins the raw t elements without getRunText's nbsp rewriting; on failure it returns whatever
	 * was collected, at least the empty string.
	 */
	private static String getTextOfThisRun(XWPFRun run) {
		String text="";

		try {
			List<CTText> texts = run.getCTR().getTList();
			for (CTText ctText : texts) {
				text += ctText.getStringValue();
			}
		}
		catch (Exception e) {
			;
		}

		return text;
	}

	/**
	 * Reports "bold" whenever a b element is present, whatever its val, and "none" otherwise. The
	 * flag goes with the text into getTextSize's width estimate.
	 */
	private static String getPropsOfThisRun(XWPFRun run) {
		String props="";

		try {
			CTRPr ctRPr = run.getCTR().getRPr();

			if (ctRPr != null && ctRPr.sizeOfBArray()>0 && ctRPr.getBArray(0) != null) {
				props = "bold";
			}
			else {
				props = "none";
			}
		}
		catch (Exception e) {
			;
		}

		return props;
	}

	/**
	 * Locates the run by CTR in getRuns() and returns the next one, or null when the run is last
	 * or not found.
	 */
	private static XWPFRun getRunAfter(XWPFRun run) {
		XWPFParagraph paragraph = run.getParagraph();
		int runSize = paragraph.getRuns().size();
		XWPFRun thisRun;
		int i;
		for (i = 0; i < runSize; i++) {
			thisRun = paragraph.getRuns().get(i);
			if (thisRun.getCTR().equals(run.getCTR()))
				break;
		}

		// When the run is not found, i ends at runSize, so this check also returns null.
		if (i + 1 >= runSize)
			return null;

		return paragraph.getRuns().get(i + 1);
	}

	/**
	 * Returns the run before this one, or null when it is the first run.
	 */
	private static XWPFRun getRunBefore(XWPFRun run) {
		XWPFParagraph paragraph = run.getParagraph();
		int runSize = paragraph.getRuns().size();
		XWPFRun thisRun;
		int i;
		for (i = 0; i < runSize; i++) {
			thisRun = paragraph.getRuns().get(i);
			if (thisRun.getCTR().equals(run.getCTR()))
				break;
		}

		// When the run is not found, i ends at runSize, and the last run of the paragraph is
		// returned.
		if (i - 1 < 0)
			return null;

		return paragraph.getRuns().get(i - 1);
	}

	/**
	 * Sets margin-left for a paragraph's first run when the paragraph is a list item, directly or
	 * through its style. The margin is derived from the paragraph's text indent, the first tab
	 * stop past the margin, and the width of the text already in the parent element.
	 */
	private static void setMarginLeftForListUse(XWPFRun run, XWPFDocument document, Map<String, String> styleMap,Element parentElement,Map<String, String> paraMap) {
		XWPFParagraph paragraph = run.getParagraph();
		int listInfo = (paragraph.getNumID() != null) ? paragraph.getNumID().intValue() : 0;

		//check if list info can be obtained through style
		boolean useListFromStyle = false;
		BigInteger numID=null;
		// Without a direct numId, list information may come from the style; with neither, the run
		// gets no list margin.
		if (listInfo == 0) {
			numID = getNumIDFromStyle(paragraph);
			if (numID != null)
				useListFromStyle = true;
		}
		else
			numID = paragraph.getNumID();

		// Reached when there is no direct numId and the style gives none either.
		if (!useListFromStyle && listInfo == 0)
			return;

		CTLvl ctLvl = null;
		CTPPr ctPPr=null;
		BigInteger lvl=null;

		XWPFNumbering numbering = document.getNumbering();
		if (useListFromStyle) {
			// set the current lvl value obtained from style 
			lvl = getCurrentListLevelFromStyle(numID, paragraph, paragraph.getStyle());
		}
		else {
			ctPPr = paragraph.getCTP().getPPr();
			lvl = ctPPr.getNumPr().getIlvl().getVal();
		}
		
		// Without a resolved numId and level there is no list level, and nothing is set.
		if (numID!=null && lvl!=null) {
			ctLvl = getCTLvl(numbering, document.getStyles(), numID, lvl);
		}
		
		if (ctLvl != null) {

			CTPPrBase props = ctLvl.getPPr();
			if (props!=null) {
				try {
					double basedMarginInch = 0;
					double marginInch = 0;
					double text_indent = 0;
					double leftIndent = 0;

					// These values are read from the paragraph map and combined below in inches.
					if (paraMap.containsKey("text-indent")) {
						text_indent = WordToHtmlUtils.getValue(paraMap, "text-indent");
					}
					if (paraMap.containsKey("margin-left")) {
						leftIndent = WordToHtmlUtils.getValue(paraMap, "margin-left");
					}

					// A positive text indent shifts the text to the first remaining tab stop,
					// measured from margin-left plus text-indent; for example a stop at 1440,
					// 0.5in and 0.25in give 0.25in. Without stops, the shift is the indent itself.
					// A zero or negative indent shifts by its absolute value, so -0.25in gives
					// 0.25in.
					if(text_indent>0){
						ArrayList<CTTabStop> tabStopList = getTabStopList(run.getParagraph().getCTP(), run);
						double cutoffMargin = getCutOffTabMargin(run.getParagraph().getCTP(), run, paraMap);
						
						if (tabStopList!=null && tabStopList.size() > 0) {
							// Remove if tabStops are in text indent value
							removeTabStop(tabStopList, cutoffMargin);
						}
						
						if (tabStopList!=null && tabStopList.size() > 0){
							// the potential shift is got from selected list indent - text indent
							basedMarginInch = (double) ((BigInteger) tabStopList.get(0).getPos()).doubleValue()/1440.0 - ((double)text_indent+(double)leftIndent);
						} else if(tabStopList==null || tabStopList.size() <= 0){
							// without tab stops, shift by the text indent
							basedMarginInch = text_indent;
						}
					} else {
						// text-indent of negative value 
						basedMarginInch = -text_indent;
					}
					
					String[] value = new String[2];
					double textSize=0;

					Map<Character, Float> twipMap = new HashMap<Character, Float>();
					// The text already placed in the parent HTML element is measured so the margin
					// leaves room for it.
					value[0] = parentElement.getTextContent();
					CTStyle ctstyle = getCTStyle(run.getParagraph());
					
					boolean hasBoldUnderBasedOn = false;

					
					if(ctstyle!=null){
						XWPFStyles styles = document.getStyles();
						CTString basedOnStyleName=ctstyle.getBasedOn();
						if(basedOnStyleName!=null){
							String basedOnStyleID = basedOnStyleName.getVal();
							CTStyle ctStyle = getStyle(styles, basedOnStyleID);
							if(ctStyle != null && ctStyle.getRPr()!=null && ctStyle.getRPr().sizeOfBArray()>0 &&ctStyle.getRPr().getBArray(0) != null) {
								hasBoldUnderBasedOn=true;
							}
							
						}
					}
					// Calculate the size of the text already in the parent element
					if(value[0] != null && !value[0].equals("")){
						double fontsize=0.0;

						if (styleMap.containsKey("font-size")){
							fontsize = getValue(styleMap,"font-size");
							if (styleMap.containsKey("font-family") && !(styleMap.get("font-family").equals("'Verdana'")))
								// font-family in other than Verdana need to be converted
								fontsize = fontsize * ARIAL_VERDANA_RATIO;
						}
						else
							// 10pt is the default value when no specified font size in any style description nor docDefaults tags.
							fontsize = 10.0;
						
						// getTextSize times the font size divided by 1440 gives inches; other
						// fonts than Verdana are scaled by ARIAL_VERDANA_RATIO, and 10pt is used
						// when no size is set.
						textSize = WordToHtmlUtils.getTextSize(value, twipMap) * fontsize / 1440.0;
					}
					
					// When lvlJc is set and is not right, the margin is the shift minus the text
					// width, MARGINAL_ERROR when the text overshoots slightly, or else the shift;
					// a result of zero or less falls back to 0.75em. Example: shift 0.25in with
					// 0.1in of text gives 0.15in.
					if(ctLvl.getLvlJc()!=null && !ctLvl.getLvlJc().getVal().toString().equals("right")){
						if(basedMarginInch > textSize){
							marginInch = basedMarginInch - textSize;
						} else if(textSize-basedMarginInch < MARGINAL_ERROR){
							marginInch = MARGINAL_ERROR;
						} else{
							marginInch = basedMarginInch;
						}
						if (marginInch > 0)
							styleMap.put("margin-left", marginInch + "in");
						else
							styleMap.put("margin-left", "0.75em");
						
					} else{
					
						// Right-aligned levels and levels without lvlJc use the full shift. The
						// paragraph's text-indent becomes text-indent minus the text width, but
						// only when that value is zero or negative.
						styleMap.put("margin-left",basedMarginInch+"in");
						if (paraMap.containsKey("text-indent")) {
							double textIndent = WordToHtmlUtils.getValue(paraMap,"text-indent");
							double updatedMargin = textIndent - basedMarginInch + (basedMarginInch - textSize);
							if(updatedMargin <= 0)
								paraMap.put("text-indent", updatedMargin + "in");
						}
					}
				}
				catch (Exception e) {
					;
				}
			}
		}
	}


	/**
	 * Returns the paragraph's named style, or null when the paragraph has no style id or the id is
	 * not defined.
	 */
	private static CTStyle getCTStyle(XWPFParagraph paragraph) {
		// Here, get a CTStyle object instead of XWPFStyle object from the paragraph

		CTStyle ctStyle = null;
		try {
			XWPFDocument document=paragraph.getDocument();
			XWPFStyles styles = document.getStyles();
			String paragraphStyleID = paragraph.getStyle();
			XWPFStyle paragraphStyle = styles.getStyle(paragraphStyleID);
			ctStyle=paragraphStyle.getCTStyle();
		}catch (Exception e) {
			;
		}
		return ctStyle;
	}

	/**
	 * Needs props.getInd() non-null. prevRunLen is in inches; tabPos and paraIndent are in twips.
	 * With hanging, the margin comes from where the first line starts; without it, firstLine, left
	 * or right indent plus earlier text is rounded up to the next half inch.
	 */
	private static double getHangingFromProps(CTPPrBase props, double prevRunLen, double tabPos, double paraIndent){
		double marginInch = 0;
		if (props.getInd().getHanging() != null) {

			//When the paragraph is in first line of the page,
			//first line indent = paraIndent - hanging
			double hanging = (double) ((BigInteger) props.getInd().getHanging()).doubleValue()/1440.0f;
			double tabPosInch = (double) tabPos/1440.0f;
			double paraIndentInch = (double) paraIndent/1440.0f;
			double firstLineControllerPos = paraIndentInch - hanging;
			
			// Example: indent 720 and hanging 360 put the first line at 0.25in; a tab at 720 after
			// 0.1in of text passes 0.5 > 0.35 and 0.5 ≤ 0.5, giving a margin of 0.25in.
			if(firstLineControllerPos >= 0 && tabPosInch > firstLineControllerPos+prevRunLen 
					&& tabPosInch <= paraIndentInch){
			
				marginInch = (double) tabPosInch - firstLineControllerPos;
			
			} else if(prevRunLen < hanging){
				// Otherwise the hanging amount itself is used while the earlier text is shorter
				// than it.
				marginInch = hanging;
			} else if(prevRunLen - hanging < MARGINAL_ERROR){
				marginInch = MARGINAL_ERROR;
			}
			
		} else {
			// Without hanging, the position is taken from firstLine added to a positive indent,
			// else from left, firstLine or right indent, in that priority, each plus the earlier
			// text.
			if(paraIndent>0  && props.getInd().getFirstLine() != null){
			    marginInch = (double) paraIndent/1440f + prevRunLen + ((double) ((BigInteger) props.getInd().getFirstLine()).doubleValue()/1440f);
				// If <w:ind> has a w:left attribute,
				// add its value to the margin already calculated.
			} else if (props.getInd().getLeft() != null) {
				marginInch = prevRunLen + (double) ((BigInteger) props.getInd().getLeft()).doubleValue()/1440.0f;
				// If <w:ind> has no w:left attribute
				// but has w:firstLine, add its value to the margin already calculated.
			} else if (props.getInd().getFirstLine() != null) {
				marginInch = prevRunLen + (double) ((BigInteger) props.getInd().getFirstLine()).doubleValue()/1440.0f;
			} else if (props.getInd().getRight() != null) {
				marginInch = prevRunLen + (double) ((BigInteger) props.getInd().getRight()).doubleValue()/1440.0f;
			}
			
			if (marginInch > 0) {
				// The position becomes the distance to the next half-inch mark: 1.2in gives 0.3in,
				// and an exact multiple such as 1.0in gives a full 0.5in.
				marginInch = 0.5 - ((double) marginInch%0.5);
			}
		}
		return marginInch;
	}
	
	/**
	 * Returns the paragraph's tab stops followed by its style's, in that order, without sorting or
	 * removing duplicates; null when neither exists. Each source is read in its own try, so a
	 * missing pPr, tabs element or style just skips that source.
	 */
	private static ArrayList<CTTabStop> getTabStopList(CTP ctp, XWPFRun run){
		// Get tab list from CTPPr object from both normal properties and style properties
		ArrayList<CTTabStop> tabStopList = null;
		
		try{
			CTPPr props = ctp.getPPr();
			tabStopList = new ArrayList<CTTabStop>(props.getTabs().getTabList());
		} catch (Exception e) {
			;
		}
		
		try{
			CTStyle ctStyle = getCTStyle(run.getParagraph());
			ArrayList<CTTabStop> styleTabStopList = new ArrayList<CTTabStop>(ctStyle.getPPr().getTabs().getTabList());
			
			// Style stops are appended after the paragraph's own stops, so the list is in
			// ascending order only if both parts are.
			if(tabStopList != null)
				tabStopList.addAll(styleTabStopList);
			else
				tabStopList = styleTabStopList;
		} catch (Exception e) {
			;
		}
		
		return tabStopList;
	}
	
	/**
	 * Returns the tab cutoff in twips: margin-left plus text-indent from paraMap, each multiplied
	 * by 1440 and truncated to int. Example: 0.5in and -0.25in give 720 - 360 = 360.
	 */
	private static double getCutOffTabMargin(CTP ctp, XWPFRun run, Map<String, String> paraMap){
		if(ctp == null)
			return 0.0;
		int margin_left=0;
		int text_indent=0;
		int cutOff=0;
		
		if(paraMap.containsKey("text-indent")){
			text_indent = (int)(WordToHtmlUtils.getValue(paraMap,"text-indent") * 1440.0);
		}
		
		if(paraMap.containsKey("margin-left")){
			margin_left = (int)(WordToHtmlUtils.getValue(paraMap,"margin-left") * 1440.0);
		}
		
		// A missing key counts as 0, so with neither entry no stop is cut off except those at
		// position 0 or below.
		cutOff = margin_left+text_indent;
		return cutOff;
	}
	
	/**
	 * Returns the left indent in twips from the paragraph's ind, else from its style's ind. An ind
	 * without left, or a missing style, throws inside the try and gives 0; a paragraph ind without
	 * left does not fall back to the style.
	 */
	private static double getParaIndent(CTP ctp, XWPFRun run){
		
		int leftIndent = 0;
		
		try{
			CTPPr props = ctp.getPPr();
			if(ctp.getPPr() != null && props.getInd() != null ){
				leftIndent = ((BigInteger) props.getInd().getLeft()).intValue(); 
			} else {
				CTStyle ctStyle = getCTStyle(run.getParagraph());
				if(ctStyle.getPPr().getInd() != null){
					leftIndent = (int)((BigInteger) ctStyle.getPPr().getInd().getLeft()).intValue();
				} 
			}
		} catch (Exception e) {
			;
		}
		return leftIndent;
	}
	
	/**
	 * Removes every stop at or before the cutoff in twips. Example: stops 360 and 1440 with cutoff
	 * 360 leave only 1440.
	 */
	private static void removeTabStop(ArrayList<CTTabStop> tabStopList, double marginLeft){
			
		if(tabStopList != null && tabStopList.size() > 0){
			Map<CTTabStop, Integer> removeTabMap = new LinkedHashMap<CTTabStop, Integer>(); 
			for (CTTabStop tabStop : tabStopList) {
				if(((BigInteger) tabStop.getPos()).intValue() <= marginLeft){
					removeTabMap.put(tabStop, ((BigInteger) tabStop.getPos()).intValue());
				}
			}
			
			// The stops are collected first and removed afterwards, so the list is never changed
			// while it is being iterated.
			for(CTTabStop tab : removeTabMap.keySet())
				tabStopList.remove(tab);
		}
	}
	
	// compute margin from hanging and update left margin value.
		private static double updateLeftMarginFromIndentProp(CTPPr props, CTStyle ctStyle, double prevRunTwipsLen, double tabPos, double paraIndent){
			
			// -1 means "no indent-based margin"; setTabStyles uses the result only when it is
			// positive.
			double hanging=0.0;
			double marginInch = -1.0;

			double prevRunInchLen = (double) prevRunTwipsLen/1440.0f;
			
			CTPPrBase properties = (CTPPrBase)props;

			// The paragraph's ind takes priority over the style's. tabPos here is the gap from the
			// previous stop, as passed by setTabStyles.
			if(props != null && props.getInd() != null ){
				hanging = getHangingFromProps(properties, prevRunInchLen, tabPos, paraIndent);
			} else if (ctStyle != null && ctStyle.getPPr() != null && ctStyle.getPPr().getInd() != null){
				properties = (CTPPrBase)ctStyle.getPPr();
				hanging = getHangingFromProps(properties, prevRunInchLen, tabPos, paraIndent);
			}
			
			if(hanging > 0){
				// The previous text is subtracted only when a hanging attribute really exists on
				// the paragraph or its style; props may be null on the style path.
				if(hanging > prevRunInchLen && (( props != null && props.getInd() != null &&
						props.getInd().getHanging()!=null) || 
						(ctStyle != null && ctStyle.getPPr()!=null && 
						ctStyle.getPPr().getInd()!=null &&
						ctStyle.getPPr().getInd().getHanging()!=null
						))){
					
					// Example: hanging 0.5in with 0.2in of earlier text gives 0.3in.
					marginInch = hanging - prevRunInchLen;
				} else if(hanging < prevRunInchLen && (prevRunInchLen-hanging) < MARGINAL_ERROR){
					marginInch = MARGINAL_ERROR;
				} else {
					// Otherwise the helper's value is used as is, for example a half-inch distance
					// computed without any hanging attribute.
					marginInch = hanging;
				}
			}
			return marginInch;
		}
		
		/**
		 * True for an empty list or when the t text of every run is blank after trim.
		 */
		static public boolean emptyRuns(List<XWPFRun> runs){
			for(XWPFRun run : runs){
				String text = getTextOfThisRun(run);
				if(!text.trim().equals(""))
					return false;
			}
			return true;
		}
		
		/**
		 * Tab stop positions in twips, in list order; null when the list is null.
		 */
		static private int[] getTabStopsArray(ArrayList<CTTabStop> tabStopList){
			
			if(tabStopList != null){
				int[] tabStopArray = new int[tabStopList.size()];
				for(int i = 0; i < tabStopList.size(); i++)
					tabStopArray[i] = (int) ((BigInteger) tabStopList.get(i).getPos()).intValue();
				return tabStopArray;
			}
			
			return null;
		}
		
		//Add indentTab to tabStopList in the ascending order
		static private void addTab(CTTabStop indentTab, ArrayList<CTTabStop> tabStopList){
			
			// Needs a non-empty list, as the first stop is read directly.
			if(((BigInteger) indentTab.getPos()).intValue() <= ((BigInteger) tabStopList.get(0).getPos()).intValue()){
				//No need to add indent tab stop
				return;
			} 


			int i;
			int indentTabVal = ((BigInteger) indentTab.getPos()).intValue();

			// Walks the list in order and inserts before the first larger stop, skips when an
			// equal stop exists, and appends otherwise. Example: 720 into 360, 1440 gives 360,
			// 720, 1440.
			for(i = 0; i < tabStopList.size(); i++){
				CTTabStop currentTabStop = tabStopList.get(i);

				int currentTabVal =  ((BigInteger) currentTabStop.getPos()).intValue();

				if(currentTabVal>indentTabVal){
					//insert indent tab stop before the first larger tab stop
					tabStopList.add(i, indentTab);
					break;
				} else if (currentTabVal==indentTabVal) {
					//a tab stop at the same position already exists
					return;
				}
			}

			if(i == tabStopList.size()){
				tabStopList.add(indentTab);
			}	
		}
}

package com.prilaro.ext.solutions.helpers;

import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.apps.common.util.BundlePropertyUtil;
import com.prilaro.apps.common.util.NameGenerator;
import com.prilaro.apps.service.object.CreateObjectOptions;
import com.prilaro.apps.service.object.ObjectService;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.apps.session.OPAppSession;
import com.prilaro.aurora.util.StringUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.sdk.admin.AdminService;
import com.prilaro.sdk.i18n.I18NApplicationString;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeAssociationPath;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.HierarchyType;
import com.prilaro.sdk.metadata.HierarchyTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.NodeExistsException;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.QuerySortOrder;
import com.prilaro.sdk.security.Actor;
import com.prilaro.sdk.security.Group;
import com.prilaro.sdk.security.SecurityService;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.logging.log4j.Logger;

/**
 * This class provides some functions for displaying HTML.
 */
public class RCSACompletionHelperUtil {

	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");


	/**
	 * <p>Method to log a debug message and print it as an HTML comment to the jsp page out</p>
	 * 
	 * @param out
	 *            jspWriter
	 * @param message
	 *            string to print out
	 * */

	public static void debug(JspWriter out, String message) {
		// Any failure while logging or writing is swallowed, so a debug call never interrupts page
		// output.
		try {
			logger.debug("<!-- DEBUG \n" + message +"\n-->");
			// The log gets the raw text, but the page gets it encoded. That way a message
			// containing "-->" cannot end the HTML comment early.
			out.println("<!-- DEBUG \n" + encodeHtml(message) +"\n-->");
		} catch (Exception e) {
			// Do not need to do anything here
		}
     }

	/**
	 * Encodes a plain text value for output in HTML text or attribute values.
	 */
	private static String encodeHtml(String value) {
		// A null value stays null. Callers that concatenate it get the text "null".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// The single quote is encoded too, so the result can also go inside single-quoted
			// attributes.
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * <p>
	 * This method creates or sets divs, and tables.
	 * </p>
	 * 
	 * @param out
	 *            jspWriter
	 */
	public static void setTableStylesAndDivs(JspWriter out) throws Exception {
		out.println("<style>");
		out.println("body {");
		out.println("overflow-x: hidden;");
		out.println("}");
		out.println("div.content {");
		out.println("margin: 10px 15px 15px;");
		out.println("}");
		out.println("h2.confirm-title {");
		out.println("text-align: center;");
		out.println("}");
		out.println("h2.header {");
		out.println("padding-bottom: 10px;");
		out.println("}");
		out.println(".nowrap {");
		out.println("white-space: nowrap;");
		out.println("}");
		out.println("div.button-toolbar {");
		out.println("border-top: 1px solid #DDDDDD;");
		out.println("margin-top: 12px;");
		out.println("padding-top: 20px;");
		out.println("text-align: center");
		out.println("}");
		out.println("table, th, td {");
		out.println("border: 1px solid #DDDDDD;");
		out.println("border-collapse: collapse;");
		out.println("color: #555;");
		out.println("}");
		out.println("caption {");
		out.println("margin: 5px;");
		out.println("}");
		out.println("td.pageHeader {");
		out.println("background-color:#416FA3;");
		out.println("padding-bottom:5px;");
		out.println("padding-top:5px;");
		out.println("}");
		out.println("th.tableHeader {");
		out.println("color:#FFFFFF;");
		out.println("background-color:#416FA3;");
		out.println("padding-bottom:5px;");
		out.println("padding-top:5px;");
		out.println("}");
		out.println("td.sideHeading {");
		out.println("background-color:#E8EBF3;");
		out.println("font-color:#5A5A5A;");
		out.println("font-size:0.82em;");
		out.println("padding:6px 6px 6px 4px;");
		out.println("font-weight:bold;");
		out.println("text-align:right;");
		out.println("vertical-align:top;");
		out.println("}");
		out.println("td.sideCtrHeading {");
		out.println("background-color:#E8EBF3;");
		out.println("font-color:#5A5A5A;");
		out.println("font-size:0.82em;");
		out.println("padding:6px 6px 6px 4px;");
		out.println("font-weight:bold;");
		out.println("text-align:center;");
		out.println("vertical-align:top;");
		out.println("}");
		out.println("td.sideLeftHeading {");
		out.println("background-color:#E8EBF3;");
		out.println("font-color:#5A5A5A;");
		out.println("font-size:0.82em;");
		out.println("padding:6px 6px 6px 4px;");
		out.println("font-weight:bold;");
		out.println("text-align:left;");
		out.println("vertical-align:top;");
		out.println("}");
		out.println("td.message {");
		out.println("background-color:#E8EBF3;");
		out.println("font-color:#5A5A5A;");
		out.println("font-size:0.82em;");
		out.println("padding:6px 6px 6px 4px;");
		out.println("font-weight:bold;");
		out.println("text-align:center;");
		out.println("vertical-align:top;");
		out.println("}");
		out.println("th.whiteTableHeader {");
		out.println("color:#FFFFFF;");
		out.println("background-color:White;");
		out.println("padding-bottom:5px;");
		out.println("padding-top:5px;");
		out.println("}");
		out.println("table a:link {");
		out.println("color: #00649D;");
		out.println("text-decoration: none;");
		out.println("}");
		out.println("table a:visited {");
		out.println("color: #00649D;");
		out.println("text-decoration: none;");
		out.println("}");
		out.println("table a:hover {");
		out.println("color: #00649D;");
		out.println("text-decoration: underline !important;");
		out.println("}");
		out.println("tfoot th, tfoot td {");
		out.println("}");
		out.println("div.formWait {");
		out.println("position:relaive;z-index:5;top:30%;visibility:hidden;");
		out.println("}");
		out.println("</style>");
		// The wait banner is written right after the styles, so the formWait rule that hides it is
		// already defined.
		printWaitDiv(out);
	}

	
	/**
	 * <p>
	 * Prints a banner that says "Processing"
	 * </p>
	 * 
	 * @param out
	 */
	public static void printWaitDiv(JspWriter out) throws Exception {
		// waitDiv
		out.println("<div id=\"waitScreen\" class=\"formWait\">");
		// This table sits inside the waitScreen div, so it stays hidden until that div is shown.
		printTableStart(1, 100, out);
		printOneRowCell("<b>Processing...</b>", "center", out);
		printTableEnd(out);
		out.println("</div>");
	}
	
	
	/**
	 * Prints a banner with input string passed in
	 * @param inputString
	 * @param out
	 * @throws Exception
	 */
	public static void printInfoDiv(String inputString, JspWriter out) throws Exception {
		printTableStart(0, 100, out);
		// inputString is wrapped in bold and not encoded.
		printOneRowCell("<b>" + inputString + "</b>", "center", out);
		printTableEnd(out);
	}

	/**
	 * <p>
	 * Method to print out the table opening tag to the jsp page
	 * 
	 * @param out
	 *            jspWriter
	 * */
	public static void printTableStart(JspWriter out) throws Exception {
		out.println("<table border=\"1\" id=\"tableid\" width=\"100%\">");
	}
	
	/**
	 * <p>
	 * Method to print out the table opening tag to the jsp page
	 * 
	 * @param border
	 *            how big the border of cells will be
	 * @param width
	 *            the size of the table in % relative to the page
	 * @param out
	 *            jspWriter
	 * */
	public static void printTableStart(int border, int width, JspWriter out) throws Exception {
		out.println("<table border=\"" + border + "\" width=\"" + width + "%\">");
	}

	/**
	 * <p>
	 * Method to print out the table opening tag to the jsp page
	 * 
	 * @param border
	 *            how big the border of cells will be
	 * @param width
	 *            the size of the table in % relative to the page
	 * @param cellPadding
	 *            the amount of space between data in a cell and the border of
	 *            the cell
	 * @param cellSpacing
	 *            amount of space between cells in the table
	 * @param out
	 *            jspWriter
	 * */
	public static void printTableStart(int border, int width, int cellPadding, int cellSpacing, JspWriter out)
	      throws Exception {

		out.println("<table border=\"" + border + "\" width=\"" + width + "%\" cellpadding=\"" + cellPadding
		      + "\" cellspacing=\"" + cellSpacing + "\">");
	}

	/**
	 * <p>
	 * Method to print out the table end tag to the jsp page
	 * 
	 * @param out
	 *            jspWriter
	 * */
	public static void printTableEnd(JspWriter out) throws Exception {
		out.println("</table>");
	}
	
	/**
	 * <p>
	 * Method to print to the jsp page out the header rows for each property
	 * 
	 * @param caption
	 *            the caption of the property
	 * @param out
	 *            jspWriter
	 * */
	public static void renderTableHeader(String caption, JspWriter out) throws Exception {
		out.println("<thead>");
		out.println("<tr>");
		out.println("<th colspan=\"" + "100%" + "\" class=\"tableHeader\">" + filterText(caption) + "</th>");
		out.println("</tr>");
		out.println("</thead>");
	}
	
	/**
	 * <p>
	 * Method to print out the column cell's HTML markup to the jsp page
	 * 
	 * @param text
	 *            the string of text to print out to the jsp page
	 * @param width
	 *            the size of the current cell in the row relative to the other
	 *            cells
	 * @param out
	 *            jspWriter
	 * */
	public static void printCell(String text, int width, JspWriter out) throws Exception {
		out.println("<td width=\"" + width + "%\">" + filterText(text) + "</td>");
	}
	
	/**
	 * <p>
	 * Method to print out the column cell's HTML markup to the jsp page
	 * 
	 * @param text
	 *            the string of text to print out to the jsp page
	 * @param cols
	 *            the number of columns the <td> tag should span for formatting.
	 * @param out
	 *            jspWriter
	 * */
	public static void printCell(String text, String cols, JspWriter out) throws Exception {
		out.println("<td colspan=\"" + cols + "%\">" + filterText(text) + "</td>");
	}
	
	/**
	 * <p>
	 * Method to print out the column's cell HTML markup to the jsp page when
	 * the width, class of cell, and data/string is passed in
	 * 
	 * @param text
	 *            the string of text to print out to the jsp page
	 * @param width
	 *            the size of the current cell in the row relative to the other
	 *            cells
	 * @param cellClass
	 *            the class of what cell the new cell should be related to in
	 *            the current row
	 * @param out
	 *            jspWriter
	 * */
	public static void printCell(String text, int width, String cellClass, JspWriter out) throws Exception {
		out.println("<td width=\"" + width + "%\" class=\"" + cellClass + "\">" + filterText(text) + "</td>");
	}
	
	/**
	 * <p>
	 * Method to print out a column that will span the entire length/width of
	 * the table cell in the current row. Ex: spans 2 columns in a 2x2 table
	 * 
	 * @param text
	 *            the string of text to print out to the jsp page
	 * @param out
	 *            jspWriter
	 * */
	public static void printOneRowCell(String text, JspWriter out) throws Exception {
		out.println("<tr>");
		out.println("<td colspan=\"100%\">" + filterText(text) + "</td>");
		out.println("</tr>");
	}

	/**
	 * <p>
	 * Method to print out a column that will span the entire length/width of
	 * the table cell in the current row. Ex: spans 2 columns in a 2x2 table
	 * 
	 * @param text
	 *            the string of text to print out to the jsp page
	 * @param align
	 *            the value of the aligning property in the table
	 * @param out
	 *            jspWriter
	 * */
	public static void printOneRowCell(String text, String align, JspWriter out) throws Exception {
		out.println("<tr>");
		out.println("<td colspan=\"100%\" align=\"" + align + "\">" + filterText(text) + "</td>");
		out.println("</tr>");
	}
	
	/**
	 * <p>
	 * Method to print out a column that will span the entire length/width of
	 * the table cell in the current row. Ex: spans 2 columns in a 2x2 table
	 * 
	 * @param text
	 *            string of text to print out to the jsp page
	 * @param align
	 *            value of the aligning property in the table
	 * @param rowClass
	 *            class name property of the current row
	 * @param out
	 *            jspWriter
	 * */
	public static void printOneRowCell(String text, String align, String rowClass, JspWriter out) throws Exception {
		out.println("<tr>");
		out.println("<td colspan=\"100%\" align=\"" + align + "\" class=\"" + rowClass + "\">" + filterText(text)
		      + "</td>");
		out.println("</tr>");
	}
	
	/**
	 * <p>
	 * Method to print out an html table header column cell that will span the
	 * entire length/width of the table cell in the current row. Ex: spans 2
	 * columns in a 2x2 table
	 * 
	 * @param text
	 *            string of text to print out to the jsp page
	 * @param out
	 *            jspWriter
	 * */
	public static void printOneRowHeaderCell(String text, JspWriter out) throws Exception {
		out.println("<tr>");
		out.println("<th colspan=\"100%\">" + filterText(text) + "</th>");
		out.println("</tr>");
	}

	/**
	 * <p>
	 * Method to print out an html table header column cell that will span the
	 * entire length/width of the table cell in the current row. Ex: spans 2
	 * columns in a 2x2 table
	 * 
	 * @param text
	 *            string of text to print out to the jsp page
	 * @param align
	 *            the value of the aligning property in the table
	 * @param out
	 *            jspWriter
	 * */
	public static void printOneRowHeaderCell(String text, String align, JspWriter out) throws Exception {
		out.println("<tr>");
		out.println("<th colspan=\"100%\" align=\"" + align + "\">" + filterText(text) + "</th>");
		out.println("</tr>");
	}

	/**
	 * <p>
	 * Method to print out a message onto the jsp page.
	 * 
	 * @param message
	 *            the string of the messae to print out on the jsp page
	 * @param isErrorMsg
	 *            boolean, is this message of error level
	 * @param isOneCellRow
	 *            boolean, is this message contained in a single cell row or not
	 * @param alignVal
	 *            the value of the aligning property in the table
	 * @param out
	 *            jspWriter
	 * */
	public static void printMessage(String message, boolean isErrorMsg, boolean isOneCellRow, String alignVal, JspWriter out) throws Exception {
		String thisMessage = message;
		// The red font is added before the row wrapping, so it ends up inside the cell. The
		// message itself is written as markup, not encoded.
		if (isErrorMsg) {
			thisMessage = "<font color=\"red\">" + thisMessage + "</font>";
		}
		if (isOneCellRow) {
			thisMessage = "<tr><td colspan=\"100%\" align=\"" + alignVal + "\">" + thisMessage + "</td></tr>";
		} else {
			// When not in a table row, a line break starts the message on its own line.
			thisMessage = "<br/>" + thisMessage;
		}
		out.println(thisMessage);
	}
	
	/**
	 * <p>
	 * Method to read a request parameter and decode it
	 * 
	 * @param request
	 *            Current HttpServletRequest
	 * @param paramName
	 *            the name of the HttpServletRequest url parameter
	 * @return the decoded parameter value
	 * 
	 * */
	public static String getRequestParameter(HttpServletRequest request, String paramName) {
		String requestParam = request.getParameter(paramName);
		// Decoding happens only for non-blank values. Null and blank values come back unchanged.
		if (StringUtil.isGood(requestParam)) {
			requestParam = decode(requestParam);
		}
		return requestParam;
	}

	/**
	 * <p>
	 * Method to replace the "Ampersand" placeholder in a string with "&"
	 * 
	 * @param value
	 *            the string to decode
	 * @return the decoded string
	 * 
	 * */
	public static String decode(String value) {
		String valueToDecode = value;
		// Every occurrence of the word Ampersand becomes "&". For example, "R Ampersand D" becomes
		// "R & D". value must not be null.
		if (value.indexOf("Ampersand") > -1) {
			valueToDecode = valueToDecode.replaceAll("Ampersand", "&");
		}
		return valueToDecode;
	}

	/**
	 * <p>
	 * Method to add formatting for an empty data cell string
	 * 
	 * @param text
	 *            the string of text to print out to the jsp page
	 * @return the string formatted
	 * 
	 * */
	public static String filterText(String text) {
		// Null or blank text becomes a non-breaking space so the cell is not empty. Other text is
		// written as markup without encoding, which is how callers pass tags such as <b>.
		return (com.prilaro.sdk.util.StringUtil.isGood(text)) ? text : "&nbsp;";
	}

	/**
	 * <p>
	 * Method to parse/convert the string number into an int, printing a debug
	 * message to the jsp page if it is not a number
	 * 
	 * @param numberToParse
	 *            the string number from a cell to convert to int
	 * @param defaultValue
	 *            the default integer value
	 * @param out
	 *            jspWriter
	 * @return parsed integer or default integer value if error in number
	 *         conversion
	 * */
	public static int parseInteger(String numberToParse, int defaultValue, boolean debugModeEnabled, JspWriter out) {
		int parsedNumber;
		try {
			// A null or non-numeric string falls back to defaultValue and leaves a debug note on
			// the page.
			parsedNumber = Integer.parseInt(numberToParse);
		} catch (Exception ex) {
			debug(out, "Not a Number " + numberToParse + ": " + ex.getMessage() + " Using default value of: "
			      + defaultValue);
			parsedNumber = defaultValue;
		}
		return parsedNumber;
	}

	/**
	 * <p>
	 * Method to calculate the label for the button to the jsp page
	 * 
	 * @param appTextName
	 *            the string of text to print out to the jsp page
	 * @param tService
	 *            current I18NService
	 * @param localeId
	 *            current LocaleID
	 * @return the translated string, or an empty string on failure
	 * @throws Exception
	 * 
	 * */
	public static String getLabel(String appTextName, I18NService tService, LocaleId localeId) throws Exception {
		try {
			// Any failure, including a missing key, gives "" so a button label never breaks the
			// page.
			return tService.getApplicationString(appTextName, localeId).getTranslatedString();
		} catch (Exception e) {
			return "";
		}
	}


	/**
	 * <p>
	 * Format that specific date for that timezone according to the
	 * OpenpagesLocale where the text will be displayed
	 * 
	 * @param date
	 *            current date
	 * @param userLocale
	 *            Locale
	 * @return
	 * */
	public static String formatDateString(Date date, OpenpagesLocale userLocale) {
		// This is the fallback if the locale formatter fails. A null date throws here, before the
		// try.
		String ret = date.toString();
		try {
			I18NDateFormatter dateFormatter = I18NDateFormatter.getInstance(userLocale, DateFormat.MEDIUM, -1);
			ret = dateFormatter.format(date);
		} catch (Exception ex) {
			// If it fails return this.. its ok...
		}
		return ret;
	}
	
	/**
	 * This method recursively retrieves the user names beneath a group regardless of how many levels deep
	 *
	 * @param secService SecurityService instance
	 * @param group Group instance
	 * @return Returns all usernames under a caller group
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static HashSet<String> getAllUsernames(SecurityService secService, Group group) throws Exception {
		HashSet<String> usernames = new HashSet<String>();
		ArrayList<Actor> members = null;
		
		// A null group gives an empty set, not an error.
		if ( group == null ) {
			return usernames;
		}
		
		members = group.getMembers();
		if (  members != null  ) {
			for ( Actor actor : members ) {
				// Disabled actors are skipped. A disabled group is skipped with all of its
				// members.
				if ( actor != null && actor.getIsEnabled() ) {
					if ( actor.isGroup() ) {
						// Nested groups are expanded recursively. The set removes duplicates for
						// users who belong to several subgroups.
						usernames.addAll(getAllUsernames(secService, secService.getGroup(actor.getActorId()) ));
					} else {
						usernames.add(actor.getName());
					}
				}
			}
		}
		return usernames;
	}
	

	/**
	 * This method looks up the RCSA coordinator from the Preference objects of the
	 * business entity, or of the business entities up the tree
	 *
	 * @param String idBeingProcessed
	 * @param MetaDataService ms
	 * @param RepositoryService rs
	 * @param String[] prefColumns
	 * @param JspWriter out
	 * @return String
	 * @throws Exception
	 */	
	public static String determineRCSACoordinator(String idBeingProcessed, MetaDataService ms, RepositoryService rs, String[] prefColumns, JspWriter out) throws Exception {
		boolean foundPref = false;
		String retVal = null;
		// A non-numeric id throws NumberFormatException before any lookup.
		ResourceId rId = new ResourceId(Long.parseLong(idBeingProcessed));
		Resource resource = rs.getResource(rId);
		
		ContentType parentContentType = ms.getContentType("SOXBusEntity");
		ContentTypeId parentContentTypeId = parentContentType.getContentTypeId();

		// List of resources associated
		List<?> itemList = new ArrayList<Object>();
		List<?> prefList = new ArrayList<Object>();
		rs.getSets();
		Map<ContentTypeId, ContentTypeCriteria> ctCriteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();

		ContentType targetContentType = ms.getContentType("Preference");
		ContentTypeId targetContentTypeId = targetContentType.getContentTypeId();
		
		// look for matching Preference on SOXBusEntity
		ContentTypeCriteria rootCtCriteria = new ContentTypeCriteria(parentContentTypeId);
		ctCriteriaMap.put(parentContentTypeId, rootCtCriteria);
		// Level 1, top-down: only Preferences directly beneath this entity. ctCriteriaMap is
		// shared with the later calls and grows as getAssociations adds the path types to it.
		prefList = getAssociations(resource.getResourceId(), parentContentTypeId, targetContentTypeId, ctCriteriaMap,
				null, false, true, 1, ms, rs);
		for (int i = 0; i < prefList.size(); i++) {
			Resource pref = (Resource) prefList.get(i);
			// prefColumns must hold at least two entries: the bundle name first, then the field
			// name.
			String prefValue = (String) getPropertyValue(pref, prefColumns[0], prefColumns[1], ms);
			
			// This is set as soon as any Preference exists on the entity, even if its value is
			// null. When that happens the ancestor search below is skipped and the result can be
			// null.
			foundPref = true;
			if (prefValue != null) {
				retVal = prefValue;
				return retVal;				
			}
		}
		
		if (foundPref == false) {
			// list of all bus entities up the tree
			itemList = getAssociatedObjectsDSC(resource, parentContentTypeId, false, false,rs, ms);

			// loop all busentity UP the tree looking for Preferences
			for (int j = 0; j < itemList.size(); j++) {
				Resource busRes = (Resource) itemList.get(j);
				prefList = getAssociations(busRes.getResourceId(), parentContentTypeId, targetContentTypeId,
						ctCriteriaMap, null, false, true, 1, ms, rs);
				for (int k = 0; k < prefList.size(); k++) {
					Resource pref = (Resource) prefList.get(k);
					String prefValue = (String) getPropertyValue(pref, prefColumns[0], prefColumns[1], ms);
					
					if (prefValue != null) {
						retVal = prefValue;
						return retVal;				
					}
				}				
			}
		}
		return retVal;
	}
	
	

	/**
	 * This method retrieves the objects of the target content type associated to a resource
	 *
	 * @param resourceId Instance of the resource Identifier
	 * @param rootContentTypeId Identifier for content type of the root object
	 * @param targetContentTypeId Identifier for the content type, you want to retrieve
	 * @param ctCriteriaMap criteria used for queries, filled with the content types of the association paths
	 * @param targetCtCtriteria criteria used for the target content type, may be null
	 * @param usePrimaryAssociation true or false
	 * @param isTopDown true or false
	 * @param level  relation level associated to the retrieval
	 * @throws Exception
	 * @return
	 */
	public static List<?> getAssociations(ResourceId resourceId, ContentTypeId rootContentTypeId,
			ContentTypeId targetContentTypeId, Map<ContentTypeId, ContentTypeCriteria> ctCriteriaMap,
			ContentTypeCriteria targetCtCtriteria, boolean usePrimaryAssociation, boolean isTopDown, int level,
			MetaDataService metaDataService, RepositoryService repositoryService) throws Exception {
		try {

			ArrayList<?> sets = repositoryService.getSets();
			// Only the first set returned is searched. An empty set list throws here.
			ResourceSet resourceSet = ((ResourceSet) sets.get(0));
			HierFindResourceOptions options = new HierFindResourceOptions();
			HierarchyType hierType = metaDataService.getHierarchyType(resourceSet.getHierarchyType());
			HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
			int relationType = 1;
			List<ContentTypeAssociationPath> associationPaths = metaDataService.getContentTypeAssociationPaths(
					hierTypeId, rootContentTypeId, targetContentTypeId, relationType, isTopDown, level);
			// Every content type on every association path gets a default criteria entry. The map
			// passed in is modified, so types added here stay there for later calls that reuse it.
			for (ContentTypeAssociationPath associationPath : associationPaths) {
				List<ContentTypeId> ctIds = associationPath.getAssociationPath();
				for (ContentTypeId ctId : ctIds) {
					if (ctCriteriaMap.get(ctId) == null) {
						ContentTypeCriteria ctCriteria = new ContentTypeCriteria(ctId);
						ctCriteriaMap.put(ctId, ctCriteria);
					}
				}
			}
			options.setLevel(level);
			options.setSetId(resourceSet.getSetId());
			options.setReturnType(targetContentTypeId);
			options.setIsTopDown(isTopDown);
			options.setHonorPrimaryAssociation(usePrimaryAssociation);
			options.setScopeResourceId(resourceId);
			options.setIncludeCustomProperties(true);
			options.setIncludeVersion(true);
			// A non-null targetCtCtriteria takes the place of the default entry for the target
			// type. All other path types keep their default criteria.
			for (ContentTypeCriteria ctCriteria : ctCriteriaMap.values()) {
				if (ctCriteria != null) {
					if (ctCriteria.getContentTypeId().equals(targetContentTypeId) && (targetCtCtriteria != null)) {
						options.addCriteria(targetCtCtriteria);
					} else {
						options.addCriteria(ctCriteria);
					}
				}
			}
			List<Resource> associations = repositoryService.findResources(options);
			// A null result from findResources becomes an empty list, so callers can loop without
			// a null check.
			return (associations != null) ? associations : Collections.EMPTY_LIST;
		} catch (Exception e) {
			// The exception is rethrown unchanged.
			throw e;
		}
	}
	
	
	/**
	 * This GET method looks up the propertyValue associated to a Bundle
	 *
	 * @param resource, Resource instance to look up
	 * @param bundleName, the bundle name
	 * @param field, property name
	 * @return property Value
	 * @throws Exception
	 */
	public static Object getPropertyValue(Resource resource, String bundleName, String field, MetaDataService ms) throws Exception {
		// The value starts as "", so a Preference without the property gives back an empty string
		// rather than null. determineRCSACoordinator then takes that "" as a found value and stops
		// searching.
		Object value = "";
		if ((bundleName != null || (bundleName != null && !bundleName.equals("")))
				|| (field != null || (field != null && !field.equals("")))) {
			BundleTypeId bundleType = ms.getBundleTypeId(bundleName);
			PropertyTypeId propType = ms.getPropertyTypeId(bundleType, field);
			if (bundleType != null && propType != null) {
				Property objectProperty = resource.getProperty(bundleType, propType);
				if (objectProperty != null) {
					value = objectProperty.getDerivedValue();
				}
			}
		}
		return value;
	}

	
	/**
	 * Retrieves the associated objects of an Object.
	 * 
	 * @param sourceResource
	 *            The object for which the related object is required.
	 * @param targetContentType
	 *            The related object's content type.
	 * @param isTopDown
	 *            true--Recursively go down the tree and optionally capture all
	 *            hierarchies.
	 * @param isPrimaryOnly
	 *            Use only primary associations.
	 * @return List<Resource> List of related objects.
	 * @throws Exception
	 */
	public static List<Resource> getAssociatedObjectsDSC(Resource sourceResource,
			ContentTypeId targetContentType, boolean isTopDown,
			boolean isPrimaryOnly, RepositoryService rs,
			MetaDataService ms) throws Exception {
		
		HierFindResourceOptions findOptions = null;
		ResourceSet resourceSet = null;
		List<Resource> resourceList = new ArrayList<Resource>();

		try {
			ContentTypeId targetContentTypeId = ms.getContentType(targetContentType).getContentTypeId();
			// The search runs in the set named SOX.ProjectDefault, not the first set that
			// getAssociations uses.
			resourceSet = rs.getSet("SOX.ProjectDefault");

			findOptions = new HierFindResourceOptions();
			findOptions.setSetId(resourceSet.getSetId());
			findOptions.setIsTopDown(isTopDown); // False because we want the
			// hierarchy going up
			findOptions.setIncludeCustomProperties(true);
			findOptions.setHonorPrimaryAssociation(isPrimaryOnly);
			findOptions.setScopeResourceId(sourceResource.getResourceId());
			findOptions.setIncludeVersion(true);
			findOptions.setIncludeLocks(true);
			// The level is set high enough to cover the whole hierarchy rather than a fixed number
			// of steps.
			findOptions.setLevel(999999999);
			findOptions.setReturnType(targetContentTypeId);

			BundleTypeId sysBunId = ms.getBundleTypeId("System Fields");
			PropertyTypeId primaryPathId = ms.getPropertyTypeId(sysBunId,
					"Location");
			QuerySortOrder querySortOrder = new QuerySortOrder(targetContentTypeId, primaryPathId, 2);
			findOptions.addSortOrder(querySortOrder);

			resourceList = rs.findResources(findOptions);
		} catch (Exception ex) {
			// The error is logged here and still rethrown to the caller.
			logger.error("Error in getting the primary object in OPSS_RCSACompletion" + ex, ex);
			throw ex;
		}
		return resourceList;
	}	
	
	
	/**
	 * This method will create a tree view object which is linked to the Entity
	 * beneath the Org
	 * 
	 * @param parentId
	 *            String
	 * @param parentRoot
	 *            String
	 * @param createObjectRoot
	 *            String
	 * @param createObjectType
	 *            String
	 * @param copyFieldsString
	 *            String
	 * @param autoNameString
	 *            String, the auto naming registry entry name
	 * @return Resource
	 * @throws Exception
	 */
	public static Resource createTreeObject(String parentId,
			String parentRoot, String createObjectRoot, String createObjectType, String copyFieldsString, String autoNameString, RepositoryService repositoryService, AdminService adminService, ObjectService objectService, MetaDataService metaDataService, OPAppSession opSession, JspWriter out)
			throws Exception {

		debug(out, "In createTreeObject with the following info:");
		debug(out, "parentId is " + parentId);
		debug(out, "parentRoot is " + parentRoot);
		debug(out, "createObjectRoot is " + createObjectRoot);
		debug(out, "createObjectType is " + createObjectType);		
		debug(out, "fields is " + copyFieldsString);		
		
		// parentId must be a numeric resource id, or parseLong throws.
		ResourceId parentResId = new ResourceId(Long.parseLong(parentId));
		Resource parentRes = repositoryService.getResource(parentResId);
		CreateObjectOptions createObjectOptions = new CreateObjectOptions();
		// Build the FullPath
		String parentPath = parentRes.getFullPath();
		String parentName = parentRes.getName();
		String description = parentRes.getDescription();
		// This is used to get the folder path under which the new resource is
		// created
		String targetEntityRelativePath = parentPath.substring(parentRoot.length(), parentPath.length()
				- parentName.length() - 1);
		// The folder is createObjectRoot plus the parent's path with parentRoot cut from the front
		// and "/" plus the parent's name cut from the end. For example, root "/Org" and path
		// "/Org/Region/Ent" with name "Ent" give substring(4, 15 - 3 - 1 = 11) = "/Region". The
		// parent's path must start with parentRoot and end in "/" plus its name, or the substring
		// is wrong or throws.
		createObjectOptions.setFolderFullPath(createObjectRoot + targetEntityRelativePath);
		createObjectOptions.setParentObjectId(parentResId);
		createObjectOptions.setComment("Created via JSP helper");
		createObjectOptions.setDescription(description);
		Map<String, String> paramMap = new HashMap<String, String>();
		String format = null;
		ContentTypeId contentTypeId = metaDataService
				.getContentTypeId(createObjectType);

		// Look up the Auto-naming generator format
		try {
			// If the registry lookup fails, format stays null and NameGenerator is called with no
			// format.
			String autoNameRegistryEntry = "/OpenPages/Applications/GRCM/Auto Naming/" + autoNameString
					+ "/" + "Format";
			format = adminService.getEntryValue(
					autoNameRegistryEntry, "");
		} catch (Exception e) {
		} // No Auto naming generator. Need to use the default one.
		
		// The parent's name, with its extension removed, is offered to the naming format under
		// parent.name.key.
		paramMap.put("parent.name.key", StringUtil.removeExtension(parentRes.getName()));
		NameGenerator nameGenerator = new NameGenerator();
		String nameGen = nameGenerator.generateName(contentTypeId, format,(HashMap<String, String>)paramMap, opSession);

		// Build a collection of all the related bundle names
		List<Bundle> allbundles = new ArrayList<Bundle>();
        ArrayList<Bundle> parentbundles = parentRes.getLatestVersion().getBundles();
        List<BundleType> childBundleTypes = metaDataService.getContentType(createObjectType).getBundleTypes();
        ArrayList<Bundle> bs = new ArrayList<Bundle>();
        for(BundleType bt : childBundleTypes )
        {
        	Bundle bundle = BundlePropertyUtil.createBundle(bt);
        	bs.add(bundle);
        }
        
        BundleType bundleType = null;
		// Only RAEval, RiskEval and CtlEval get a populated bundle. Any other type is created with
		// empty bundles plus the parent's bundles.
		if (createObjectType.equals("RAEval"))
			bundleType = BundlePropertyUtil.findBundleType("OPSS-RAEval", childBundleTypes);
		if (createObjectType.equals("RiskEval"))
			bundleType = BundlePropertyUtil.findBundleType("OPSS-RskEval", childBundleTypes);
		if (createObjectType.equals("CtlEval"))
			bundleType = BundlePropertyUtil.findBundleType("OPSS-CtlEval", childBundleTypes);
		if(bundleType!=null)
		{
			Bundle newBundle = new Bundle();
			newBundle.setBundleType(bundleType);
			List<PropertyType> propertyTypeList = bundleType.getPropertyTypes();
			PropertyType propertyType = BundlePropertyUtil.findPropertyType("Approval Date", propertyTypeList);
			// Approval Date is stamped with the current time at creation.
			Property property =  BundlePropertyUtil.createProperty(propertyType, new Timestamp(new Date().getTime()));
			ArrayList<Property> props = new ArrayList<Property>();
			props.add(property);
			if (createObjectType.equals("RiskEval"))
			{
				propertyType = ObjectPropertyUtil.findPropertyType("Status", propertyTypeList);
				// The parent must carry a Status property in the OPSS-Risk bundle. Its value
				// becomes the new RiskEval's Status.
				Property parentStatus = ObjectPropertyUtil.findProperty("OPSS-Risk", "Status", parentbundles);
				property =  BundlePropertyUtil.createProperty(propertyType, parentStatus.getValue());
				props.add(property);
			}
			newBundle.setProperties(props);
			// bs was filled in the same order as childBundleTypes, so this index replaces the
			// empty bundle of that type with the populated one. It only finds a slot if
			// findBundleType returned an element equal to one in that list.
			bs.set(childBundleTypes.indexOf(bundleType), newBundle);
		}
		// The child's own bundles are added first, then every bundle from the parent's latest
		// version. That whole list is what the new object is created from.
		allbundles.addAll(bs);
		allbundles.addAll(parentbundles);
		
		Resource newResource = objectService.create(
				nameGen, allbundles, createObjectType,
				createObjectOptions);
		debug(out, "Successfully created newResource with " + newResource.getName());

		return newResource;
	}

	
	/**
	 * This method writes the opening FORM tag and the hidden fields used for
	 * the page processing
	 *
	 * @param label of the identfier being used for processing
	 * @param reportTitle write in the header the title for the report
	 * @param targetReport the URL the form is posted to
	 * @param pageNumber current page number
	 * @param request current HttpServletRequest
	 * @param out jspWriter
	 * @param resourceId id of the resource being processed
	 * @param debugFlg debug flag value
	 * @throws Exception
	 */
	public static void writeFormHtml(String label, String reportTitle, String targetReport, int pageNumber, HttpServletRequest request,
			JspWriter out, String resourceId, String debugFlg) throws Exception {

		out.println("<FORM name=\"actionsForm\" method=\"POST\" action=\"" + encodeHtml(targetReport) + "\">");
		out.println("<INPUT type=\"hidden\" name=\"label\" value=\"" + encodeHtml(label) + "\">");
		// pageNumber is an int, so it is written without encoding.
		out.println("<INPUT type=\"hidden\" name=\"pageNumber\" value=\"" + pageNumber + "\">");
		out.println("<INPUT type=\"hidden\" name=\"reportTitle\" value=\"" + encodeHtml(reportTitle) + "\">");
		out.println("<INPUT type=\"hidden\" name=\"useLocalServices\" value=\"false\">");
		out.println("<INPUT type=\"hidden\" name=\"project\" value=\"Default\">");
		out.println("<INPUT type=\"hidden\" name=\"debugEnabled\" value=\"" + encodeHtml(debugFlg) + "\">");
		out.println("<INPUT type=\"hidden\" name=\"resourceId\" value=\"" + encodeHtml(resourceId) + "\">");		
	}
	
	
	/**
	 * used to define the Hidden field varaibles which are used for the page
	 * processing
	 *
	 * @param name defined name of the variable to be used for the hiddent variable
	 * @param value receiving the value of the hidden variable
	 * @param out JspWriter
	 * @throws Exception
	 */
	public static void renderHiddenField(String name, String value, JspWriter out) throws Exception {
		// A null or blank value is written as an empty value attribute.
		String fieldValue = (com.prilaro.sdk.util.StringUtil.isGood(value)) ? value : "";
		out.println("<input type=\"hidden\" name=\"" + encodeHtml(name) + "\" value=\"" + encodeHtml(fieldValue) + "\"/>");
	}
	
	
	/**
	 * Method to render buttons 
	 * 
	 * @param buttonLabels string array of locale based button labels
	 * @param pageNumber current page number passed to the button handler
	 * @param out jspWriter
	 * */	
	public static void renderButtons(String[] buttonLabels, int pageNumber, JspWriter out) throws Exception
	{
		printTableStart(0, 100, 0, 0, out);
		out.println("<tr align=\"center\">");

		StringBuffer buttons = new StringBuffer();
		for (int i = 0; i < buttonLabels.length; i++) {
			buttons.append(prepareButton(buttonLabels[i], pageNumber));
			// The separator goes only between buttons, so three labels give two spaces.
			if (i < buttonLabels.length - 1) {
				buttons.append("&nbsp;");
			}
		}

		// The button markup goes through printCell and filterText unencoded, so the inputs are
		// written as HTML.
		printCell(buttons.toString(), 100, out);
		out.println("</tr>");
		printTableEnd(out);
	}	
	
	
	/**
	 * used to create the HTML button
	 * 
	 * @param name used to create the name and the label of the button
	 * @param pageNumber passed to the onclick handler
	 */
	public static String prepareButton(String name, int pageNumber) {
		return "<input type=\"button\" name=\"button" + name + "\" value=\"" + name + "\" onclick=\"validateAndSubmitForm(this, "
				+ pageNumber + ")\"/>";
	}
	
	
	/**
	 * 
	 * Method builds a link that navigates to the given resource
	 * @param resource Resource identifier to be associated to the link
	 * @return String
	 */	
	public static String getLink(Resource resource) {
		String resourceName = StringUtil.removeExtension(resource.getName());
		// The name is escaped for a single-quoted JavaScript string and then HTML-encoded, because
		// the JavaScript sits inside an href attribute. Backslashes are doubled first so the
		// backslashes added before quotes are not doubled again. For example, O'Neil becomes
		// O\'Neil and then O\&#39;Neil, which the browser turns back into O\'Neil before the
		// script runs.
		String jsName = encodeHtml(resourceName.replace("\\", "\\\\").replace("'", "\\'"));
		return "<a href=\"javascript:navigateToParent('" + resource.getResourceId().toString()
				+ "','" + jsName + "')\">" + encodeHtml(resourceName) + "</a>";
	}
	
	
	
	/**
	 * 
	 * Method is used when creating the secondary hierarchy on the Objects being created in the RCSA Coordinator tree.
	 * It adds the parent as a secondary association of the child.
	 * 
	 * @param childId String, the child that will point to a parent resource
	 * @param addedParentId String, the parent resource id
	 * @param repositoryService Instance of the RepositoryService
	 * @param setId SetId instance
	 * @param out jspWriter
	 * @throws Exception 
	 */	
	public static void addSecondaryAssociation(String childId, String addedParentId, RepositoryService repositoryService, SetId setId, JspWriter out) throws Exception {
		debug(out, "addingSecondaryAssociation adding " + addedParentId + " to " + childId);

		ArrayList<ResourceId> assocIdList = new ArrayList<ResourceId>();
		assocIdList.add(new ResourceId(Long.parseLong(addedParentId)));
		ResourceId resId = new ResourceId(Long.parseLong(childId));				

		try {
			// A NodeExistsException means the association is already there. Ignoring it lets the
			// call be repeated.
			repositoryService.addAssociationsToSet(setId, assocIdList, resId);			
		} catch (NodeExistsException e) {
			/**
			 * Not an error. duplicate relationships not allowed
			 */				
		}
	}
	
	
	/**
	 * This method will call OP APIs to get a String to be displayed on the JSP screen
	 * @param applicationTextKey This is the key of the string to be retrieved from the I18N API
	 * @param request Instance of the current Request
	 * @return
	 * @throws Exception
	 */
	public static String getApplicationText(String applicationTextKey, HttpServletRequest request) throws Exception {

		I18NApplicationString i18nApplicationString = I18NClient.getApplicationString(applicationTextKey, request);

		// Unlike getLabel, a missing key here is an error rather than an empty string.
		if ( i18nApplicationString == null ) {
			throw new Exception( "Missing required application text key: " + applicationTextKey );
		}

		return i18nApplicationString.getTranslatedString();
	}
	

	/**
	 * This method simplifies the updating of a property
	 * @param fieldGroup bundle name passed in
	 * @param fieldName property/field name 
	 * @param valueToSet value to set for the field
	 * @param raId resource id where the field will be updated
	 * @param raEvalId other resource id where the field will be updated
	 * @param os Instante of the ObjectService
	 * @param rs Instante of the RepositoryService
	 * @throws Exception
	 */
	public static void updateStatus(String fieldGroup, String fieldName, String valueToSet, String raId, String raEvalId, ObjectService os, RepositoryService rs) throws Exception
	{
		// These are two separate updates. If the second one throws, the first stays saved.
		updateResourceStatus(fieldGroup, fieldName, valueToSet, raId, os, rs);
		updateResourceStatus(fieldGroup, fieldName, valueToSet, raEvalId, os, rs);
	}

	
	/**
	 * This method simplifies the resource status update
	 * @param fieldGroup bundle name passed in
	 * @param fieldName property/field name 
	 * @param valueToSet value to set for the field
	 * @param resIdString resource id where the field will be updated
	 * @param os Instante of the ObjectService
	 * @param rs Instante of the RepositoryService
	 * @throws Exception
	 */
	private static void updateResourceStatus(String fieldGroup, String fieldName, String valueToSet, String resIdString, ObjectService os, RepositoryService rs) throws Exception
	{
		ResourceId rId = new ResourceId(Long.parseLong(resIdString));
		Resource res = rs.getResource(rId);
		// The enum option is looked up by its display name. If no option matches, the property is
		// set to null.
		res.getBundle(fieldGroup).getProperty(fieldName).setValue(getEnumIntValueFromResource(res.getBundle(fieldGroup).getProperty(fieldName), valueToSet));
		os.update(res);
	}	
	

	/**
	 * <p>The value of the property is resolved by checking it with the values of the property index one by one. 
	 *	We have put a check for the property so that no null for the property is thrown by it.
	 *	</p>
	 * Method to get the actual association for a property value
	 * 	
	 * @param prop property instance
	 * @param value enumeration value name
	 * @return intValue
	 * @throws Exception
	 * 
	 */
	public static Integer getEnumIntValueFromResource(Property prop, String value) throws Exception {
		Integer valueInt = null;
		try {
			// A null property, or a name with no exact, case-sensitive match, returns null.
			if (prop != null) {
				EnumType currEnumType = prop.getPropertyType().getEnumType();
				ArrayList<EnumVal> values = currEnumType.getValues();

				for (EnumVal enumVal : values) {
					if (enumVal.getName().equals(value)) {
						valueInt = enumVal.getValue();
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any failure while reading the enum, such as a property with no enum type, is
			// rethrown as a general Exception.
			throw new Exception("Property not found: " + e);
		}
		return valueInt;
	}	
}

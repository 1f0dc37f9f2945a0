/*
 * Shared string constants for building email: split patterns for delimited settings, placeholder
 * keys for content and HTML fragments for tables. Fields in an interface are implicitly final, so
 * none of these can be reassigned.
 */
package com.prilaro.ext.solutions.common;

public interface EmailConstants {

	/**
	 * The delimiters are regular expressions for String.split, so characters with regex meaning
	 * are escaped. An unescaped "|" would split between every character, and an unescaped "^"
	 * would match only the start of input.
	 */
	public static String ROW_DELIM = "\\|";
	public static String COLUMN_DELIM = "\\^";
	public static String FIELD_DELIM = "\\:";
	
	public static String ADDRESS_JOIN = ";";
	
	public static String SYSTEM_FIELDS = "System Fields";
	/**
	 * Evaluates to "System Fields.Name", the group and field name joined by a dot.
	 */
	public static String SYSTEM_FIELDS_NAME = SYSTEM_FIELDS+"."+ "Name";
	public static String SYSTEM_FIELDS_DESCRIPTION = SYSTEM_FIELDS+"."+ "Description";
	public static String BLANK_STRING = "";
	
	public static String EMAIL_CONTENT_FIRST_NAME = "OP.FIRST_NAME";
	
	public static String EMAIL_CONTENT_LAST_NAME = "OP.LAST_NAME";
	public static String EMAIL_CONTENT_URL = "OP.URL";
	/**
	 * {0} is a MessageFormat-style slot for the first argument.
	 */
	public static String VIEW_RESOURCE_EMAIL = "/view.resource.do?fileId={0}";
	public static String EMAIL_CONTENT_LABEL = "OP.LABEL";
	public static String EMAIL_CONTENT_FIELD_VALUE = "OP.VALUE";
	public static String EMAIL_CONTENT_CONDITION_EXTEND = "OP.EXTEND";
	public static String EMAIL_CONTENT_TABLE = "OP.TABLE";
	public static String EMAIL_STYLE_KEY = "email.style";
	public static String EMAIL_CONTENT_TO_NAME = "OP.TO_USER_NAME";
	public static String EMAIL_CONTENT_HEADER = "OP.HEADER";
	public static String EMAIL_CONTENT_NAME = "OP.CONTENT";
	public static String EMAIL_CONTENT_FROMNAME = "OP.FROMNAME";
	public static String EMAIL_CONTENT_FOOTER = "OP.FOOTER";
	
	public static String TBODY_END = "</tbody>";
	public static String TBODY = "<tbody>";
	
	public static String THEAD = "<thead>";
	public static String THEAD_END = "</thead>";
	
	
	public static String TABLE_END = "</table>";
	public static String TABLE_START = "<table align=\"center\">";
	
	public static String TR_CLASS_ODD = "<tr class='odd'>";
	
	public static String TD_END = "</td>";
	public static String TD = "<td>";
	public static String TR_END = "</tr>";
	public static String TR = "<tr>";
	/**
	 * Same pattern as ROW_DELIM, so this separator and the row delimiter split on the same
	 * character.
	 */
	public static String COLUMN_SEPARATOR = ROW_DELIM;
	
	public static String TH_END = "</th>";
	public static String TH = "<th>";
	
}

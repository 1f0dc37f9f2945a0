/*
 * Holds the mutable settings that steer a Word-to-HTML conversion: which parts to emit, how links
 * and empty paragraphs are treated, and several collections the converter reads while it walks the
 * document. By default the body is included and the header and footer are left out, with their
 * page numbers starting at -1. The converter checks whether the section-index set is empty to
 * decide whether content goes into separate section elements. Style sections, style overrides and
 * style definitions are keyed maps that the add calls build up and the clear calls empty.
 */
package com.prilaro.ext.solutions.converter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class WordToHtmlOptions {

	private boolean _showTrackChanges = false;

	private boolean _includeBody = true;

	private boolean _includeHeader = false;

	private boolean _includeFooter = false;

	private int _headerPageNumber = -1;

	private int _footerPageNumber = -1;

	private boolean _openLinksInNewWindow = true;

	private boolean _trimEmptyParagraphs = false;

	private boolean _useStylesheet = false;

	/**
	 * Any non-empty set makes handleBody and handleBodyElements build section elements instead of
	 * writing straight into the body; being a HashSet, adding the same index twice keeps one
	 * entry.
	 */
	private Set<Integer> _sectionIndices = new HashSet<Integer>();

	/**
	 * Keyed by style name; adding a second section for the same name replaces the first.
	 */
	private Map<String, StyleSection> _styleSections = new HashMap<String, StyleSection>();

	/**
	 * Outer keys are lower-cased tag names; each inner map keeps properties in insertion order,
	 * and a repeated property keeps its latest value.
	 */
	private Map<String, Map<String, String>> _styleOverrides = new HashMap<String, Map<String, String>>();

	private Map<String, Map<String, String>> _styleDefinitions = new HashMap<String, Map<String, String>>();

	/**
	 * Immutable pairing of an identifier with SINGLE or MULTI; as a non-static inner class, each
	 * instance is bound to the options object that created it.
	 */
	protected class StyleSection {
		private final String _identifier;
		private final StyleSectionType _type;

		public StyleSection(String identifier, StyleSectionType type) {
			this._identifier = identifier;
			this._type = type;
		}

		public String getIdentifier() {
			return _identifier;
		}

		public StyleSectionType getType() {
			return _type;
		}
	}

	public enum StyleSectionType {
		SINGLE, MULTI
	}

	public void setShowTrackChanges(boolean showTrackChanges) {
		_showTrackChanges = showTrackChanges;
	}

	public boolean getShowTrackChanges() {
		return _showTrackChanges;
	}

	public void setIncludeBody(boolean includeBody) {
		_includeBody = includeBody;
	}

	public boolean getIncludeBody() {
		return _includeBody;
	}

	public void setIncludeHeader(boolean includeHeader) {
		_includeHeader = includeHeader;
	}

	public boolean getIncludeHeader() {
		return _includeHeader;
	}

	public void setIncludeFooter(boolean includeFooter) {
		_includeFooter = includeFooter;
	}

	public boolean getIncludeFooter() {
		return _includeFooter;
	}

	public void setHeaderPageNumber(int headerPageNumber) {
		_headerPageNumber = headerPageNumber;
	}

	public int getHeaderPageNumber() {
		return _headerPageNumber;
	}

	public void setFooterPageNumber(int footerPageNumber) {
		_footerPageNumber = footerPageNumber;
	}

	public int getFooterPageNumber() {
		return _footerPageNumber;
	}

	public void setOpenLinksInNewWindow(boolean openLinksInNewWindow) {
		_openLinksInNewWindow = openLinksInNewWindow;
	}

	public boolean getOpenLinksInNewWindow() {
		return _openLinksInNewWindow;
	}

	public void setTrimEmptyParagraphs(boolean trimEmptyParagraphs) {
		_trimEmptyParagraphs = trimEmptyParagraphs;
	}

	public boolean getTrimEmptyParagraphs() {
		return _trimEmptyParagraphs;
	}

	public void setUseStylesheet(boolean useStylesheet) {
		_useStylesheet = useStylesheet;
	}

	public boolean getUseStylesheet() {
		return _useStylesheet;
	}

	/**
	 * Keeps the passed set itself rather than a copy, so the add and remove methods below change
	 * the caller's set; it must not be null because the converter calls isEmpty on it.
	 */
	public void setSectionIndices(Set<Integer> sectionIndices) {
		_sectionIndices = sectionIndices;
	}

	public Set<Integer> getSectionIndices() {
		return _sectionIndices;
	}

	public void addSectionIndex(Integer sectionIndex) {
		this._sectionIndices.add(sectionIndex);
	}

	public void addSectionIndices(Set<Integer> sectionIndices) {
		this._sectionIndices.addAll(sectionIndices);
	}

	public void removeSectionIndex(Integer sectionIndex) {
		this._sectionIndices.remove(sectionIndex);
	}

	public void removeSectionIndices(Set<Integer> sectionIndices) {
		this._sectionIndices.removeAll(sectionIndices);
	}

	public void clearSectionIndices() {
		this._sectionIndices.clear();
	}

	protected Map<String, StyleSection> getStyleSections() {
		return _styleSections;
	}

	public void addStyleSection(String styleName, String identifier, StyleSectionType type) {
		_styleSections.put(styleName, new StyleSection(identifier, type));
	}

	public void addStyleOverride(String tagName, String style, String value) {
		// Lower-casing merges case variants: addStyleOverride("P", "color", "red") followed by
		// ("p", "color", "blue") leaves one entry p with color blue.
		String tag = tagName.toLowerCase();
		if (_styleOverrides.containsKey(tag)) {
			Map<String, String> styleMap = _styleOverrides.get(tag);
			styleMap.put(style, value);
			_styleOverrides.put(tag, styleMap);

		} else {
			Map<String, String> styleMap = new LinkedHashMap<String, String>();
			styleMap.put(style, value);
			_styleOverrides.put(tag, styleMap);
		}
	}

	/**
	 * Returns the live map, so changes the caller makes show up in these options.
	 */
	public Map<String, Map<String, String>> getStyleOverrides() {
		return _styleOverrides;
	}

	public void clearStyleOverrides() {
		_styleOverrides.clear();
	}

	/**
	 * Unlike overrides, style names are used exactly as given, so differently cased names become
	 * separate entries.
	 */
	public void addStyleDefinition(String styleName, String style, String value) {
		if (_styleDefinitions.containsKey(styleName)) {
			Map<String, String> styleMap = _styleDefinitions.get(styleName);
			styleMap.put(style, value);
			_styleDefinitions.put(styleName, styleMap);

		} else {
			Map<String, String> styleMap = new LinkedHashMap<String, String>();
			styleMap.put(style, value);
			_styleDefinitions.put(styleName, styleMap);
		}
	}

	public Map<String, Map<String, String>> getStyleDefinitions() {
		return _styleDefinitions;
	}

	public void clearStyleDefinitions() {
		_styleDefinitions.clear();
	}
}

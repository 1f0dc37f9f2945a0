package com.prilaro.ext.solutions.common;

import java.util.Map;

/**
 * The parts of one notification mail, as the notification classes fill them and EmailUtil sends
 * them: recipients, mail server, subject and content (by application-text key or as text), the
 * message-format arguments per key, and the headers and footers.
 */
public class EmailProperty {

	/**
	 * Only the to address, mail server, subject key, content key and content have setters; the
	 * other fields are never assigned in this class, so their getters return null.
	 */
	private String toAddress;
	private String ccAddresses;
	private String mailServer;
	private String subjectKey;
	private String emailContentKey;
	private String emailContent;
	private String emailContent2;
	private Map<String, Object[]> messageFormatMap;
	private String headerKey;
	private String header;
	private String header2;
	private String footerKey;
	private String footer2;

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getCcAddresses() {
		return ccAddresses;
	}

	public String getMailServer() {
		return mailServer;
	}

	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}

	public String getSubjectKey() {
		return subjectKey;
	}

	public void setSubjectKey(String subjectKey) {
		this.subjectKey = subjectKey;
	}

	public String getEmailContentKey() {
		return emailContentKey;
	}

	public void setEmailContentKey(String emailContentKey) {
		this.emailContentKey = emailContentKey;
	}

	public String getEmailContent() {
		return emailContent;
	}

	public void setEmailContent(String emailContent) {
		this.emailContent = emailContent;
	}

	public String getEmailContent2() {
		return emailContent2;
	}

	/**
	 * Returns the held map itself, not a copy.
	 */
	public Map<String, Object[]> getMessageFormatMap() {
		return messageFormatMap;
	}

	public String getHeaderKey() {
		return headerKey;
	}

	public String getHeader() {
		return header;
	}

	public String getHeader2() {
		return header2;
	}

	public String getFooterKey() {
		return footerKey;
	}

	public String getFooter2() {
		return footer2;
	}
}

package com.prilaro.apps.sosa.taglib.report;

import com.ibm.openpages.api.application.EmailOptions;
import com.ibm.openpages.api.service.local.application.EmailInternalUtil;
import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.ResourceNode;
import com.prilaro.sdk.security.ActorNotFoundException;

import java.text.MessageFormat;
import java.util.ArrayList;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's report page helper: services of the page's session, page head, notification mail. */
public class NotificationReportTagClient {

	private final HttpServletRequest request;

	public NotificationReportTagClient(HttpServletRequest request) {
		this.request = request;
	}

	public RepositoryService getRepositoryService() {
		return HttpContext.getOpenpagesSession(request).getRepositoryService();
	}

	public MetaDataService getMetaDataService() {
		return HttpContext.getOpenpagesSession(request).getMetaDataService();
	}

	public String generateReportHead(String title, String label) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + label + "</p>";
	}

	/** Fields are labelled by their names. */
	public static String getObjectPropertyLabel(String objectType, String bundleName, String fieldName, HttpServletRequest request) {
		return fieldName;
	}

	/** The name of the node's content type. */
	public String getContentType(ResourceNode node) {
		return node.getResource().getContentType().getName();
	}

	/**
	 * Mails the user the application text of the subject key and the body with its {n} parameters,
	 * over SMTP to the server named "host:port".
	 */
	public void sendNotification(String mailServer, String fromName, String fromAddress, String userName, String subjectKey,
			String body, ArrayList<String> bodyParameters) throws MessagingException, ActorNotFoundException,
			java.io.UnsupportedEncodingException {
		EmailOptions options = new EmailOptions();
		options.setSmtpServer(mailServer);
		MimeMessage message = new MimeMessage(Session.getInstance(EmailInternalUtil.getServerProperties(options)));
		message.setFrom(new InternetAddress(fromAddress, fromName));
		message.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(HttpContext.getSecurityService(request).getUser(userName).getEmailAddress()));
		message.setSubject(I18NClient.getApplicationText(subjectKey, request), "utf-8");
		message.setContent(MessageFormat.format(body, bodyParameters.toArray()), "text/html;charset=utf-8");
		Transport.send(message);
	}
}

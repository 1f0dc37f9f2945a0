/*
 * Builds and sends localized HTML email notifications through JavaMail, and offers helpers for
 * links, HTML escaping, address checks, date formatting and group email expansion. A caller fills
 * an EmailProperty and calls one of the two prepareAndSend methods. Each one checks the session
 * locale, wraps the body with the shared style block and the translated header and footer using
 * its matching build method, translates and formats the subject, checks the addresses, and passes
 * the result to sendNotification. sendNotification takes its SMTP settings from the registry when
 * running in the cloud, and from the platform's server settings otherwise.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.application.EmailOptions;
import com.ibm.openpages.api.service.local.application.EmailInternalUtil;
import com.prilaro.apps.common.registry.RegistryUtil;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.aurora.common.AuroraEnv;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.i18n.I18NApplicationString;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.LocaleNotFoundException;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.security.Actor;
import com.prilaro.sdk.security.Group;
import com.prilaro.sdk.security.SecurityService;
import com.prilaro.sdk.util.Properties;

import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailUtil {

	/**
	 * CSS block placed at the very start of every body built by both build methods, so tables and
	 * links in headers, content and footers share one look.
	 */
	static final String style = "<style type=\"text/css\">table, th, td {border: 1px solid #D4E0EE;border-collapse: collapse;color: #555;font-size: + fontSize + %;}caption {margin: 5px;font-size: + fontSize + %;}td, th {    padding: 4px;font-size: + fontSize + %; }thead th { text-align: center; background: #E6EDF5;color: #4F76A3; font-size: + fontSize + %;}tbody th {font-size: + fontSize + %; } tbody tr {background: #FCFDFE;font-size: + fontSize + %;} tbody tr.odd {background: #F7F9FC;font-size: + fontSize + %;}table a:link { color: #718ABE; text-decoration: none;  font-size: + fontSize + %;  }table a:visited {  color: #718ABE; text-decoration: none;  font-size: + fontSize + %;} table a:hover { color: #718ABE; font-size: + fontSize + %;} tfoot th, tfoot td {font-size: + fontSize + %;}br { line-height: 25%;}button {font-size: + fontSize + %;}</style>";
	
	/**
	 * Separator used only by getEmailAddresses when joining group member addresses.
	 */
	static final String ADDRESS_JOIN = ",";
	/**
	 * Prepares and sends an email notification
	 * 
	 * @param omgEmailProperty
	 * @param opSession
	 * @throws Exception
	 */
	public static void prepareAndSendEmail(
			EmailProperty omgEmailProperty, OpenpagesSession opSession) throws Exception {
		String subject = "";

		// A missing locale is fatal: it is logged and thrown before any content is built, so
		// nothing is sent.
		LocaleId localeId = opSession.getLocaleId();
		if (localeId == null) {
			LoggerFactory.getLogger().error(
					"Localeid is null for this user ");
			throw new Exception("Locale id is Null");
		}

		I18NService i18NService = opSession.getI18NService();
		
		// Subject format arguments are looked up by the subject key; a null map is replaced by an
		// empty one, so the lookup below simply finds nothing.
		Map<String, Object[]> map = omgEmailProperty.getMessageFormatMap() != null ? omgEmailProperty
					.getMessageFormatMap() : new HashMap<String, Object[]>();
		MessageFormat messageFormat = null;

		// Replaces the property's body with the wrapped HTML, so calling this twice on the same
		// property would wrap the body a second time.
		omgEmailProperty.setEmailContent(buildEmailContent(omgEmailProperty, i18NService, localeId));

		I18NApplicationString i18NApplicationString = i18NService.getApplicationString(omgEmailProperty.getSubjectKey(), localeId);
		String subjectKeyString = null;
		if (i18NApplicationString != null) {
			subjectKeyString = i18NApplicationString.getTranslatedString();
			Object[] subjectFormat = map.get(omgEmailProperty.getSubjectKey());
			// Arguments are applied only when both a translation and an argument array exist. For
			// example, translation "Review {0} due" with args {"Plan A"} gives "Review Plan A
			// due".
			if (subjectFormat != null && subjectKeyString != null) {
				messageFormat = new MessageFormat(subjectKeyString);
				subjectKeyString = messageFormat.format(subjectFormat);
			}
		}

		int _emailsSent = 0;
		int _emailsFailed = 0;
		
		// With no translation, the raw subject key itself becomes the subject.
		if (subjectKeyString == null) {
			subject = omgEmailProperty.getSubjectKey();
		} else {
			subject = subjectKeyString;
		}
		

		// The send is skipped only when both TO and CC fail the pattern. If either one matches,
		// both are passed on and sendNotification parses each address.
		if ((!validateEmailAddress(omgEmailProperty.getToAddress())) && (!validateEmailAddress(omgEmailProperty.getCcAddresses()))  ) {
			LoggerFactory.getLogger().error("Email Address not Valid. " + omgEmailProperty.getToAddress());
			_emailsFailed++;
		} else {
			// Every send failure is caught and logged here, so callers never see mail errors; only
			// locale and translation lookups above can throw.
			try {
				sendNotification(omgEmailProperty.getMailServer(), omgEmailProperty.getToAddress(), omgEmailProperty.getCcAddresses(), subject, omgEmailProperty.getEmailContent());
				_emailsSent++;
			} catch (SendFailedException sfe) {
				Address[] validUnsent = sfe.getValidUnsentAddresses();
				Address[] invalid = sfe.getInvalidAddresses();
				
				// Valid but unsent recipients are logged with the stack trace. A failure caused
				// only by invalid addresses is logged as a warning without it.
				if (validUnsent != null && validUnsent.length > 0) {
					LoggerFactory.getLogger().error("Send mail error occured, message not sent to " + 
							omgEmailProperty.getToAddress() + "," + omgEmailProperty.getCcAddresses(), sfe);
				} else if (invalid != null && invalid.length > 0) {
					LoggerFactory.getLogger().error("WARN: User had invalid email address, message not sent to " + 
							omgEmailProperty.getToAddress() + "," + omgEmailProperty.getCcAddresses());
				} else {
					LoggerFactory.getLogger().error("Send mail error occured, message not sent to " + 
							omgEmailProperty.getToAddress() + "," + omgEmailProperty.getCcAddresses(), sfe);
				}
				_emailsFailed++;
			} catch (Exception e) {
				LoggerFactory.getLogger().error("Send mail error occured, message not sent to" + 
						omgEmailProperty.getToAddress() + "," + omgEmailProperty.getCcAddresses(),e);
				_emailsFailed++;
			}
		}
	}

	/**
	 * sendNotification method sends email messages using API
	 * 
	 * @param mailServer
	 * @param toAddress
	 * @param ccAddresses
	 * @param subject
	 * @param emailContent
	 * @throws Exception
	 */
	private static void sendNotification(String mailServer, String toAddress,
			String ccAddresses, String subject, String emailContent)
			throws Exception {

		try {
			String fromName = Registry.getStringValue("/OpenPages/Applications/Common/Email/Mail From Name", "");
			String fromAddress = Registry.getStringValue("/OpenPages/Applications/Common/Email/Mail From Address", "");
				
			Properties props = new Properties();
			Authenticator authenticator = null;
			// The cloud path does its own SMTP setup; the other path takes both properties and
			// credentials from the platform's server configuration for the given mail server.
			if (AuroraEnv.isCloud()) {
				String proxyIP = Registry.getStringValue("/OpenPages/Applications/Common/Email/SOCKS Proxy Private IP Address", "");
				String smtpUsername = Registry.getStringValue("/OpenPages/Applications/Common/Email/SMTP User Name", "");
				// The stored password is decrypted before use. The username and password are
				// captured by the authenticator below and handed to JavaMail when the server asks
				// for login.
				String smtpPassword = RegistryUtil.getDecryptedValue(Registry.getStringValue("/OpenPages/Applications/Common/Email/SMTP Password", ""));
				// Port 465 is the implicit-SSL SMTP port, matching ssl.enable below.
				int SMTP_PORT =465;

				// SMTP over SSL routed through the SOCKS proxy
				props.put("mail.smtp.host", mailServer);
				props.put("mail.smtp.auth", "true");
				props.put("mail.transport.protocol", "smtp");
				props.put("mail.smtp.port", SMTP_PORT);
				props.put("mail.smtp.socks.host", proxyIP);
				props.put("mail.smtp.ssl.enable", "true");
				authenticator = new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(smtpUsername,smtpPassword);
					}
				};
			} else {
				EmailOptions options = new EmailOptions();
				options.setSmtpServer(mailServer);
				authenticator = EmailInternalUtil.getServerAuthenticator(options);
				props.putAll(EmailInternalUtil.getServerProperties(options));
			}
			
			Session session = Session.getInstance(props, authenticator);
			MimeMessage msg = new MimeMessage(session);

			InternetAddress addressFrom = null;
			// The display name is attached only when it passes StringUtil.isGood; otherwise the
			// from header holds the bare address.
			if (StringUtil.isGood(fromName))
				addressFrom = new InternetAddress(fromAddress, fromName);
			else
				addressFrom = new InternetAddress(fromAddress);
			msg.setFrom(addressFrom);

			// Recipient lists are separated by semicolons. An empty or null list leaves that
			// header unset. Each part is parsed by InternetAddress, which throws on a malformed
			// address.
			if (toAddress != null && !toAddress.equalsIgnoreCase("")) {
				String toAddressesArray[] = toAddress.split(";");
				InternetAddress[] addressTO = new InternetAddress[toAddressesArray.length];
				for (int i = 0; i < toAddressesArray.length; i++) {
					addressTO[i] = new InternetAddress(toAddressesArray[i]);
				}
				msg.setRecipients(Message.RecipientType.TO, addressTO);
			}
			if (ccAddresses != null && !ccAddresses.equalsIgnoreCase("")) {
				String ccAddressesArray[] = ccAddresses.split(";");
				InternetAddress[] addressCC = new InternetAddress[ccAddressesArray.length];
				for (int i = 0; i < ccAddressesArray.length; i++) {
					addressCC[i] = new InternetAddress(ccAddressesArray[i]);
				}
				msg.setRecipients(Message.RecipientType.CC, addressCC);
			}

			// Subject and HTML body are both sent as UTF-8 so translated text keeps its
			// characters.
			msg.setSubject(subject, "utf-8");
			msg.setContent(emailContent, "text/html;charset=utf-8");

			Transport.send(msg);

			// null the msg and session objects
			msg = null;
			session = null;
		} catch (Exception e) {
			// Prints the trace and rethrows, so the prepare methods still see SendFailedException
			// and log it with their own branching.
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * build email content based on Email key and locale
	 * @param emailProperty
	 * @param i18NService
	 * @param localeId
	 * @return
	 * @throws Exception
	 */
	public static String buildEmailContent(EmailProperty emailProperty, I18NService i18NService, LocaleId localeId) throws Exception{
		
		String emailContent="";
		
		// Order of the body: style, then header, breaks, body, breaks, then footer.
		emailContent += style;
		
		// A header key wins over a literal header; the literal is used only when no key is set. A
		// key whose lookup returns null adds no header at all.
		if (null != emailProperty.getHeaderKey()) {
			I18NApplicationString emailheaderAppStr = i18NService.getApplicationString(emailProperty.getHeaderKey(), localeId);
			
			if (emailheaderAppStr != null) {
				emailContent += emailheaderAppStr.getTranslatedString();
			}
		} else if (null!=emailProperty.getHeader()){
			emailContent += emailProperty.getHeader();
		}
		
		emailContent += "<br/><br/><br/>";
		// Appended without a null check, so string concatenation turns a null body into the text
		// null.
		emailContent += emailProperty.getEmailContent();
		emailContent += "<br/><br/><br/>";
		
		// The footer comes only from a translation key; there is no literal footer in this method.
		if (emailProperty.getFooterKey() != null){
		I18NApplicationString emailfooterAppStr = i18NService
				.getApplicationString(emailProperty.getFooterKey(), localeId);
		
		if (emailfooterAppStr != null) {
			emailContent += emailfooterAppStr.getTranslatedString();
		}
		}
		
		return emailContent;
	}
	
	/**
	 * This method is used to make a link
	 * 
	 * @param _soxServer
	 * @param resourceId
	 * @param resourceName
	 * @return
	 */
	public static String createLink(String _soxServer, String resourceId,
			String resourceName) {
		// The server prefix goes into the href unescaped; only the id and the name are escaped. A
		// null id or name becomes the text null because escapeHtml returns null.
		String resourceLink = "<a href=\"" + _soxServer
				+ "/view.resource.do?fileId=" + escapeHtml(resourceId) + "\">"
				+ escapeHtml(resourceName) + "</a>";
		return resourceLink;
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies the rest. For example,
	 * a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. Null input returns null.
	 */
	public static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * This method validates an e-mail address
	 * 
	 * @param email
	 * @return true/false
	 */
	public static boolean validateEmailAddress(String email)
	{
		if (email == null)
			return false;
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		boolean matchFound = m.matches();
		return matchFound;
		
	}
  
	/**
	 * The session is not used. The fixed pattern gives a month abbreviation, two-digit day and
	 * four-digit year, with month names in the JVM default locale.
	 */
	public static String formateDate(Date date, OpenpagesSession opSession)
			throws OpenpagesServiceException, OpenpagesSessionException,
			LocaleNotFoundException {
		Format formatter = new SimpleDateFormat("MMM dd, yyyy");
		String formattedDate = formatter.format(date);
		return formattedDate;
	}
	
	public static String formateDate(Date date, OpenpagesLocale locale)
			throws OpenpagesServiceException, OpenpagesSessionException,
			LocaleNotFoundException {
		// Formats with the platform's locale-aware formatter for the given locale.
		String formattedDate = I18NDateFormatter.getInstance(locale, 3, -1).format(date);
		return formattedDate;
	}

	
	/**
	 * Walks group membership depth-first: nested groups are looked up by id and expanded, and
	 * users add their address. The set removes duplicates when a user belongs to several groups. A
	 * null group yields an empty set.
	 */
	private static HashSet<String> getAllUsersEmails(SecurityService secService, Group group) throws Exception{
		HashSet<String> actorsEmails = new HashSet<String>();
		ArrayList<Actor> members = null;
		
		if (group == null)
			return actorsEmails;
		
		members = group.getMembers();
		
		if (members != null){
			for (Actor actor: members){
				if (actor.isGroup()) {
					actorsEmails.addAll(getAllUsersEmails(secService, secService.getGroup(actor.getActorId())));
				} else {
					actorsEmails.add(actor.getEmailAddress());
				}
			}
		}
		return actorsEmails;
	}
	
	/**
	 * Returns one address for a user, a comma-joined list for a group, and an empty string for a
	 * null actor. The order of group addresses follows HashSet iteration, so it is not fixed.
	 */
	public static String getEmailAddresses(Actor actor, OpenpagesSession opSession ) throws Exception{
		
		String emailAddresses= new String();
		HashSet<String> emails = null;
		if (actor != null){
	
			if (actor.isGroup()) {
				SecurityService secService = opSession.getSecurityService();
				emails = getAllUsersEmails(secService,  secService.getGroup(actor.getActorId()));
				
				for (String emailAddress : emails) {
				    emailAddresses += ADDRESS_JOIN + emailAddress;
				}
				if (emailAddresses.indexOf(ADDRESS_JOIN) ==0) 
					emailAddresses = emailAddresses.substring(1);
				
			} else {
				emailAddresses = actor.getEmailAddress();
			}
		}
		return emailAddresses;
	}
	
	
	
	/**
	 * build email content based on Email key and locale
	 * @param emailProperty
	 * @param i18NService
	 * @param localeId
	 * @return
	 * @throws Exception
	 */
	public static String buildEmailContentTwoHeadersAndTwoFooters(EmailProperty emailProperty, I18NService i18NService, LocaleId localeId) throws Exception{
		
		String emailContent="";
		
		emailContent += style;
		
		if (null != emailProperty.getHeaderKey()) {
			I18NApplicationString emailheaderAppStr = i18NService.getApplicationString(emailProperty.getHeaderKey(), localeId);
			
			if (emailheaderAppStr != null) {
				emailContent += emailheaderAppStr.getTranslatedString();
			}
		} else if (null!=emailProperty.getHeader()){
			emailContent += emailProperty.getHeader();
		}
		
		// Unlike buildEmailContent, the main body and its breaks are skipped entirely when the
		// content is null.
		if (null != emailProperty.getEmailContent()) {
			emailContent += "<br/><br/><br/>";
			emailContent += emailProperty.getEmailContent();
			emailContent += "<br/><br/><br/>";
		}
		
		if (null != emailProperty.getFooterKey()){
			I18NApplicationString emailfooterAppStr = i18NService
					.getApplicationString(emailProperty.getFooterKey(), localeId);
			// With no second header, footer2 goes here just before the translated footer. This
			// happens only when a footer key is set; otherwise footer2 is dropped.
			if (null == emailProperty.getHeader2() && null != emailProperty.getFooter2()) {
				emailContent += emailProperty.getFooter2();
			}
			if (emailfooterAppStr != null) {
				emailContent += emailfooterAppStr.getTranslatedString();
			}
		}
		
		if (null != emailProperty.getHeader2()){
			// Breaks separate the second section only when a first header, literal or key, was
			// set.
			if(null != emailProperty.getHeader() |  null != emailProperty.getHeaderKey()) {
				emailContent += "<br/><br/><br/>";
			}
			emailContent += emailProperty.getHeader2();
		}
		
		if (null != emailProperty.getEmailContent2()) {
			emailContent += "<br/><br/><br/>";
			emailContent += emailProperty.getEmailContent2();
			emailContent += "<br/><br/><br/>";
		}
		
		// Footer2 is appended at the end only when the second header, second content and footer2
		// all exist. The placement above needs the second header absent, so footer2 appears at
		// most once.
		if (null != emailProperty.getFooter2() & null != emailProperty.getEmailContent2() & null != emailProperty.getHeader2()){
			emailContent += emailProperty.getFooter2();
		}
		
		return emailContent;
	}
	
	/**
	 * Prepares and sends an email notification with two headers and two footers
	 * 
	 * @param omgEmailProperty
	 * @param opSession
	 * @throws Exception
	 */
	public static void prepareAndSendEmailTwoHeadersAndTwoFooters(
			EmailProperty omgEmailProperty, OpenpagesSession opSession) throws Exception {
		String subject = "";

		LocaleId localeId = opSession.getLocaleId();
		if (localeId == null) {
			LoggerFactory.getLogger().error(
					"Localeid is null for this user ");
			throw new Exception("Locale id is Null");
		}

		I18NService i18NService = opSession.getI18NService();
		
		Map<String, Object[]> map = omgEmailProperty.getMessageFormatMap() != null ? omgEmailProperty
					.getMessageFormatMap() : new HashMap<String, Object[]>();
		MessageFormat messageFormat = null;

		// Same flow as prepareAndSendEmail, but the body is wrapped with the two-section layout.
		// It likewise overwrites the property's content with the built HTML.
		omgEmailProperty.setEmailContent(buildEmailContentTwoHeadersAndTwoFooters(omgEmailProperty, i18NService, localeId));

		I18NApplicationString i18NApplicationString = i18NService.getApplicationString(omgEmailProperty.getSubjectKey(), localeId);
		String subjectKeyString = null;
		if (i18NApplicationString != null) {
			subjectKeyString = i18NApplicationString.getTranslatedString();
			Object[] subjectFormat = map.get(omgEmailProperty.getSubjectKey());
			if (subjectFormat != null && subjectKeyString != null) {
				messageFormat = new MessageFormat(subjectKeyString);
				subjectKeyString = messageFormat.format(subjectFormat);
			}
		}

		int _emailsSent = 0;
		int _emailsFailed = 0;
		
		if (subjectKeyString == null) {
			subject = omgEmailProperty.getSubjectKey();
		} else {
			subject = subjectKeyString;
		}
		

		// As in prepareAndSendEmail, sending is skipped only when both TO and CC fail validation,
		// and every send failure below is logged rather than thrown.
		if ((!validateEmailAddress(omgEmailProperty.getToAddress())) && (!validateEmailAddress(omgEmailProperty.getCcAddresses()))  ) {
			LoggerFactory.getLogger().error("Email Address not Valid. " + omgEmailProperty.getToAddress());
			_emailsFailed++;
		} else {
			try {
				sendNotification(omgEmailProperty.getMailServer(), omgEmailProperty.getToAddress(), omgEmailProperty.getCcAddresses(), subject, omgEmailProperty.getEmailContent());
				_emailsSent++;
			} catch (SendFailedException sfe) {
				Address[] validUnsent = sfe.getValidUnsentAddresses();
				Address[] invalid = sfe.getInvalidAddresses();
				
				if (validUnsent != null && validUnsent.length > 0) {
					LoggerFactory.getLogger().error("Send mail error occured, message not sent to " + 
							omgEmailProperty.getToAddress() + "," + omgEmailProperty.getCcAddresses(), sfe);
				} else if (invalid != null && invalid.length > 0) {
					LoggerFactory.getLogger().error("WARN: User had invalid email address, message not sent to " + 
							omgEmailProperty.getToAddress() + "," + omgEmailProperty.getCcAddresses());
				} else {
					LoggerFactory.getLogger().error("Send mail error occured, message not sent to " + 
							omgEmailProperty.getToAddress() + "," + omgEmailProperty.getCcAddresses(), sfe);
				}
				_emailsFailed++;
			} catch (Exception e) {
				LoggerFactory.getLogger().error("Send mail error occured, message not sent to" + 
						omgEmailProperty.getToAddress() + "," + omgEmailProperty.getCcAddresses(),e);
				_emailsFailed++;
			}
		}
	}
	
}

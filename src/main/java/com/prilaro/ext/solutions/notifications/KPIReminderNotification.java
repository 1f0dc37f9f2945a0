/*
 * Builds per-user reminder emails about KPIs from a localized HTML template whose bracketed
 * placeholders are filled from user and repository data. createEmailPropsForEmail takes a map from
 * user name to a list of maps, each mapping a resource id read by KeyPerfIndicator columns to one
 * read by other columns, and sets up an EmailProperty per user. buildEmailContent cuts the
 * template at each placeholder and calls populateOPData. That method fills name placeholders from
 * the user record and table placeholders through buildTable, buildTableContent and buildTableRows.
 * init takes the session, services and locale from the HTTP request and keeps them in fields used
 * throughout.
 */
package com.prilaro.ext.solutions.notifications;

import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.apps.common.user.UserClient;
import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.aurora.common.AuroraEnv;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.ext.solutions.common.EmailConstants;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.EmailUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.ResourceUtils;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.security.ActorNotFoundException;
import com.prilaro.sdk.security.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

public class KPIReminderNotification implements EmailConstants {

	private static final Logger logger = LoggerUtilExtended.getLogger("notifications");

	I18NService tService = null;

	OpenpagesLocale userLocale = null;

	LocaleId localeId = null;

	RepositoryService rs = null;

	MetaDataService ms = null;

	I18NDateFormatter instance = null;

	private final HttpServletRequest request;

	private OpenpagesSession openpagesSession;

	final String SUBJECT = "com.prilaro.orm.notification.kpivalue.email.subject";
	final String EMAIL_CONTENT_KEY = "com.prilaro.orm.notification.kpivalue.reminder.email.content";

	public KPIReminderNotification(final HttpServletRequest request) {
		this.request = request;
		init(request);
	}

	/**
	 * Failures are only logged, so the session, services and locale can be left null, and later
	 * repository or translation calls would then fail.
	 */
	private void init(final HttpServletRequest request) {
		try {
			openpagesSession = HttpContext.getOpenpagesSession(request);
			rs = openpagesSession.getRepositoryService();
			ms = openpagesSession.getMetaDataService();
			tService = HttpContext.getI18NService(request);
			userLocale = I18NClient.getCurrentUserLocale(request);
			localeId = userLocale.getLocaleId();

		}
		catch (final Exception e) {
			LoggerFactory.getLogger().error("Exception in INIT: " + e.getMessage());
		}
	}

	/**
	 * Builds one email per user name key. A user whose email fails is logged and skipped, and the
	 * other users are still processed.
	 */
	public ArrayList<EmailProperty> createEmailPropsForEmail(final HashMap<String, ArrayList<HashMap<Long, Long>>> userData,
			final String mailServer) throws Exception {
		logger.debug(" Entered  createEmailPropsForEmail " + userData.keySet().size());
		final ArrayList<EmailProperty> emailProps = new ArrayList<EmailProperty>();
		for (final String userName : userData.keySet()) {
			try {
				logger.debug(" Processing email for : " + userName);
				// The recipient address comes from the user looked up by name through the request;
				// the content and subject keys are the fixed constants above.
				final EmailProperty emailProp = setInitialEmailProperties(EMAIL_CONTENT_KEY, mailServer, SUBJECT, getUser(
						userName).getEmailAddress());
				final ArrayList<HashMap<Long, Long>> kpiData = userData.get(userName);
				// Passes the tService and localeId fields set by init, so the template is read in
				// the locale init obtained.
				final String emailContent = buildEmailContent(emailProp, tService, localeId, userName, kpiData);
				emailProp.setEmailContent(emailContent);
				emailProps.add(emailProp);
				logger.debug(" end createEmailPropsForEmail:  ");
			}
			catch (final Exception e) {
				logger.error(" Exception in createEmailPropsForEmail:  " + e.getMessage());
				e.printStackTrace();
			}
		}
		return emailProps;
	}


	private User getUser(final String userName) throws OpenpagesSessionException, OpenpagesServiceException,
	ActorNotFoundException {
		return UserClient.getUser(userName, request);
	}



	/**
	 * Returns null on any failure, including a column spec with no ':' part, because
	 * tableColumn[1] is read inside the try; the caller then leaves that cell empty.
	 */
	private String getPropertyValue(final Resource resource, final String[] tableColumn) throws Exception {

		String propertyValue = null;

		try {

			logger.debug(" Entered getPropertyValue :" + tableColumn[1]);

			propertyValue = ResourceUtils.getPropertyValue(resource, tableColumn[1], ms, userLocale);

			logger.debug(" Exit getPropertyValue: " + propertyValue);
		}
		catch (final Exception e) {
			logger.error("exception getPropertyValue " + e.getMessage());
			e.printStackTrace();
		}
		return propertyValue;

	}

	/**
	 * If a setter throws, the error is logged and the partly filled property is returned; the
	 * result is null only when construction itself fails.
	 */
	public EmailProperty setInitialEmailProperties(final String emailContentKey, final String mailServer,
			final String subject, final String toEmail) {
		EmailProperty emailProp = null;

		try {
			emailProp = new EmailProperty();// Initializing the emailProperties.
			emailProp.setEmailContentKey(emailContentKey);
			emailProp.setMailServer(mailServer);
			emailProp.setSubjectKey(subject);
			emailProp.setToAddress(toEmail);
		}
		catch (final Exception e) {
			LoggerFactory.getLogger().error("Error setting email:" + e);
		}
		return emailProp;
	}

	public String buildEmailContent(final EmailProperty omgEmailProperty, final I18NService i18NService,
			final LocaleId localeId, final String userName, final ArrayList<HashMap<Long, Long>> kpiData)
	throws Exception {
		logger.debug(" Entered buildEmailContent " + kpiData);
		final StringBuffer emailContent = new StringBuffer();
		String tempContent;
		int end;
		// Replace each [placeholder] in the template with its populated data
		for (tempContent = i18NService.getApplicationString(omgEmailProperty.getEmailContentKey(), localeId)
				.getTranslatedString(); tempContent != null && tempContent.contains("["); tempContent = tempContent
				.substring(end + 1))
		{
			// Each pass copies the text before the first '[' and replaces everything up to the
			// first ']' with filled data, then continues after that ']', so a placeholder's ']'
			// must be the first ']' left in the text. Example: "Hi [OP.FIRST_NAME], see
			// [OP.TABLE|...]" gives "Hi ", the first name, ", see ", the table, then the empty
			// rest.
			final int start = tempContent.indexOf("[");
			end = tempContent.indexOf("]");
			emailContent.append(tempContent.substring(0, start));
			final String subString = tempContent.substring(start + 1, end);
			final StringBuffer tempData = populateOPData(subString, omgEmailProperty, userName, kpiData);
			emailContent.append(tempData.toString());
		}

		// Appends the text after the last placeholder, or the whole template when it has none.
		emailContent.append(tempContent);
		logger.debug(" Exit buildEmailContent ");
		return emailContent.toString();
	}

	@SuppressWarnings("deprecation")
	protected StringBuffer populateOPData(final String subString, final EmailProperty omgEmailProperty,
			final String userName, final ArrayList<HashMap<Long, Long>> kpiData) throws Exception {
		logger.debug(" Enter populateOPData " + subString);
		final StringBuffer data = new StringBuffer();

		try {
			// Placeholders are matched by prefix, and any other name yields empty text, so an
			// unknown placeholder disappears from the email. Errors are rethrown, so one failing
			// placeholder drops that user's email in createEmailPropsForEmail.
			if (subString.startsWith("OP.FIRST_NAME")) {
				final User user = getUser(userName);
				if (user != null) {
					data.append(user.getFirstName());
				}
			}
			else if (subString.startsWith("OP.LAST_NAME")) {
				final User user = getUser(userName);
				if (user != null) {
					data.append(user.getLastName());
				}
			}

			else if (subString.startsWith("OP.TABLE")) {

				final String table = buildTable(subString, kpiData);
				data.append(table);

			}

			logger.debug(" Exit populateOPData ");
			return data;
		}
		catch (final Exception ex) {
			logger.error("Error while populating OP data " + ex);
			throw ex;
		}
	}

	public static boolean validateEmailAddress(final String email) {
		final Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		final Matcher m = p.matcher(email);
		final boolean matchFound = m.matches();

		return matchFound;
	}



	/**
	 * The href joins the application.url.path environment property with the view.resource.do path
	 * carrying the resource id; the link text is the resource name after
	 * StringUtil.removeExtension, HTML-escaped.
	 */
	private String getResourceURL(final Resource resource) {
		final StringBuffer urlLink = new StringBuffer();
		urlLink.append("<a href=\"");
		urlLink.append(AuroraEnv.getProperty("application.url.path")
				+ StringUtil.formatMessage("/view.resource.do?fileId={0}",
						new Object[] { "" + resource.getResourceId().getId() }));
		urlLink.append("\"");
		urlLink.append(">");
		urlLink.append(EmailUtil.escapeHtml(StringUtil.removeExtension(resource.getName())));
		urlLink.append("</a>");

		return urlLink.toString();
	}

	protected String buildTable(final String subString, final ArrayList<HashMap<Long, Long>> kpiData) throws Exception {
		logger.debug(" Entered buildTable " + subString);

		final StringBuffer table = new StringBuffer();
		try {
			// Part 0 is the OP.TABLE tag, part 1 holds the '^'-separated header labels and each
			// later part is a row spec; with fewer than three parts no table is written. Example:
			// "OP.TABLE|Name^Owner|KeyPerfIndicator:Name^Other:Owner" gives headers Name and Owner
			// and one row spec.
			final String[] tableRows = subString.split("\\|");

			if (tableRows.length > 2) {
				table.append("<table align=\"center\">");
				table.append("<thead>");
				table.append("<tr>");

				final String headerRow = tableRows[1];
				final List<String> labelList = new ArrayList<String>();
				final String[] headercolArray = headerRow.split("\\^");
				for (final String element : headercolArray) {

					// Header parts starting with OP.LABEL add no column header; every other part
					// is used as header text as written.
					if (element.trim().startsWith("OP.LABEL")) {
						final String[] labelArray = element.trim().split("\\:");
					}
					else {
						labelList.add(element);
					}

				}
				table.append(createTableHeader(labelList));
				table.append("</tr>");
				table.append("</thead>");
				table.append("<tbody>");
				table.append(buildTableContent(kpiData, tableRows));
				// for contents of the table.
				table.append("</tbody>");
				table.append("</table>");
			}
			logger.debug(" Exit buildTable " + table.toString());
		}
		catch (final Exception ex) {
			logger.error("Error while building table table " + ex);
			throw ex;
		}
		return table.toString();
	}

	protected StringBuffer createTableHeader(final List<String> emailHeaders) {

		final StringBuffer emailHeader = new StringBuffer();
		for (final String header : emailHeaders) {
			emailHeader.append("<th>" + header + "</th>");
		}
		logger.debug(" exit createTableHeader ");
		return emailHeader;
	}

	protected StringBuffer buildTableContent(final ArrayList<HashMap<Long, Long>> kpiData, final String[] tableRows)
	throws Exception {
		logger.debug(" entered buildTableContent ");
		final StringBuffer dataHtml = new StringBuffer();
		int rowIndex = 0;
		try {
			// One row is written for each map and each row spec, so 2 maps and 1 row spec give 2
			// rows; rowIndex runs across all of them, so every second row gets the odd class.
			for (final HashMap<Long, Long> resMap : kpiData) {
				for (int rowCnt = 2; rowCnt < tableRows.length; rowCnt++) {
					final String dataRow = tableRows[rowCnt];
					if ((rowIndex % 2) == 0) {
						dataHtml.append("<tr>");
					}
					else {
						dataHtml.append("<tr class='odd'>");
					}
					dataHtml.append(buildTableRows(resMap, dataRow));
					rowIndex++;
					dataHtml.append("</tr>");
				}
			}
		}
		catch (final Exception ex) {
			logger.error("Error while building table content " + ex);
			throw ex;
		}
		logger.debug(" exit buildTableContent ");
		return dataHtml;
	}

	@SuppressWarnings("deprecation")
	private String buildTableRows(final HashMap<Long, Long> entrySet, final String dataRow) throws Exception {
		final StringBuffer dataHtml = new StringBuffer();
		logger.debug(" entered buildTableRows " + dataRow);

		Resource resource = null;
		String propertyValue = null;
		try {
			final Set<Map.Entry<Long, Long>> entries = entrySet.entrySet();
			// All entries of one map go into the same row, and each entry adds one cell per column
			// spec.
			for (final Map.Entry<Long, Long> entry : entries) {
				final String[] columnDataArray = dataRow.split("\\^");
				for (final String element : columnDataArray) {
					dataHtml.append("<td>");
					final String fieldData = element.trim();
					// Each column spec reads "Type:property"; only the trimmed type decides which
					// id is used, while the property name is passed untrimmed to getPropertyValue.
					final String[] detailsArray = element.split("\\:");
					// KeyPerfIndicator columns use the map key, all other columns use the map value
					final String objectType = detailsArray[0].trim();
					if ("KeyPerfIndicator".equals(objectType)) {
						resource = rs.getResource(new ResourceId(entry.getKey()));
					}
					else {
						resource = rs.getResource(new ResourceId(entry.getValue()));
					}
					// A spec ending in OP.URL renders a link to the resource instead of a property
					// value; a null property value leaves the cell empty.
					if (fieldData.endsWith("OP.URL")) {
						dataHtml.append(this.getResourceURL(resource));
					}
					else {
						propertyValue = getPropertyValue(resource, detailsArray);
						if (propertyValue != null) {
							dataHtml.append(EmailUtil.escapeHtml(propertyValue));
						}
					}
					dataHtml.append("</td>");
				}
			}
			logger.debug(" exit buildTableRows ");
		}
		catch (final Exception ex) {
			logger.error("Error while building table rows " + ex);
			throw ex;
		}
		return dataHtml.toString();

	}
}

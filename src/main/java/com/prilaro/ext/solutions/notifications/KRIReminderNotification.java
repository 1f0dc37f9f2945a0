package com.prilaro.ext.solutions.notifications;

import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.apps.common.user.UserClient;
import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.aurora.common.AuroraEnv;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.ext.solutions.common.EmailConstants;
import com.prilaro.ext.solutions.common.EmailProperty;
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

/**
 * KRIReminderNotification Class.
 */
public class KRIReminderNotification implements  EmailConstants {

	private static final Logger logger = LoggerUtilExtended.getLogger( "notifications" );

	
	I18NService tService = null;
	OpenpagesLocale userLocale = null;
	LocaleId localeId = null;
	RepositoryService rs = null;
	MetaDataService ms = null;
	I18NDateFormatter instance = null;
	
	/**
	 * @param request HttpServletRequest variable
	 */
	private final HttpServletRequest request;

	/**
	 * @param openpagesSession OpenpagesSession variable.
	 */
	private OpenpagesSession openpagesSession;

	/**
	 * SUBJECT - subject key of the reminder email.
	 */
	final String SUBJECT = "com.prilaro.orm.notification.krivalue.email.subject";

	/**
	 * EMAIL_CONTENT_KEY - content key of the reminder email.
	 */
	final String EMAIL_CONTENT_KEY = "com.prilaro.orm.notification.krivalue.reminder.email.content";
	
	/**
	 * Constructor which will take HttpServletRequest variable as argument.
	 * @param request HttpServletRequest variable. 
	 */
	public KRIReminderNotification(HttpServletRequest request) {
		this.request = request;
		init(request);
	}
	
	/**
	 * init method is used to open Necessary services required for processing to build Email Notification Content.
	 * @param request HttpServletRequest variable.
	 */
	private void init(HttpServletRequest request){
		try {
			openpagesSession = HttpContext.getOpenpagesSession(request);
			rs = openpagesSession.getRepositoryService();
			ms = openpagesSession.getMetaDataService();
			tService = HttpContext.getI18NService(request); 
			userLocale = I18NClient.getCurrentUserLocale(request);
			localeId = userLocale.getLocaleId();
		} catch (Exception e) {
			
			LoggerFactory.getLogger().error("Exception in INIT: " + e.getMessage());			
		}
		
	}
	
	/**
	 * @param userData KRI data per user name.
	 * @param mailServer String variable. 
	 * @return emailProps - email properties.
	 * @throws Exception indicates all processing exceptions.
	 */
	public ArrayList<EmailProperty> createEmailPropsForEmail(HashMap<String, ArrayList<HashMap<Long,Long>>> userData, String mailServer) throws Exception{
		// Each user has its own try, so one failing user is logged and skipped; the other users
		// are still processed.
		logger.debug(" Entered  createEmailPropsForEmail " + userData.keySet().size());
		ArrayList<EmailProperty> emailProps = new ArrayList<EmailProperty>();
		EmailProperty emailProp;
		for (String userName : userData.keySet()) {
			try{
				logger.debug(" Processing email for : " + userName);
				// The recipient is the email address of the user account named by the map key; if
				// getUser returns null this throws and the user is skipped.
				emailProp = setInitialEmailProperties(EMAIL_CONTENT_KEY, mailServer, SUBJECT, getUser(userName).getEmailAddress());
				ArrayList<HashMap<Long, Long>> kriData = userData.get(userName);				
				String emailContent = buildEmailContent(emailProp, tService, localeId, userName, kriData);
				emailProp.setEmailContent(emailContent);				
				emailProps.add(emailProp);
				logger.debug(" end createEmailPropsForEmail:  ");
			}catch(Exception e){
				logger.error(" Exception in createEmailPropsForEmail:  " + e.getMessage());
				e.printStackTrace();
			}
		}
		return emailProps;
	}
	
	/**
	 * @param userName - the String variable.
	 * @return User
	 * @throws OpenpagesSessionException, OpenpagesServiceException, ActorNotFoundException when the user cannot be loaded.
	 */
	private User getUser(String userName) throws OpenpagesSessionException, OpenpagesServiceException, ActorNotFoundException{			
		return UserClient.getUser(userName, request);		
	}

	/**
	 * Returns the value of the field named in the second column entry.
	 * 
	 * @param resource
	 * @param tableColumn
	 * @return the property value, or null on error.
	 * @throws Exception
	 */		
	private String getPropertyValue(Resource resource, String[] tableColumn) throws Exception{
    	String propertyValue = null;
    	try{    		
    		 logger.debug(" Entered getPropertyValue :" + tableColumn[1]);
			 propertyValue = ResourceUtils.getPropertyValue(resource, tableColumn[1], ms, userLocale);
			 logger.debug(" Exit getPropertyValue: " + propertyValue);			 			 
    	}catch (Exception e) {			
    		logger.error("exception getPropertyValue " + e.getMessage());		
    		e.printStackTrace();    		
		}
    	return propertyValue;
    }
    
	/**
	 * This method is used to set the Email property of User.
	 * @param emailContentKey String variable
	 * @param mailServer - String variable
	 * @param subject - subject key.
	 * @param toEmail the String variable.
	 * @return emailProp
	 */
	public EmailProperty setInitialEmailProperties(String emailContentKey, String mailServer, String subject, String toEmail) {
		EmailProperty emailProp = null;;
		try {
			emailProp = new EmailProperty();
			emailProp.setEmailContentKey(emailContentKey);
			emailProp.setMailServer(mailServer);
			emailProp.setSubjectKey(subject);
			emailProp.setToAddress(toEmail);
		} catch (Exception e) {
			LoggerFactory.getLogger().error("Error setting email:" + e);
		}
		return emailProp;
	}
	
	
	/**
	 * @param omgEmailProperty - the EmailProperty variable.
	 * @param i18NService - the I18NService variable.
	 * @param localeId - the LocaleId variable.
	 * @param userName - the user name.
	 * @param kriData KRIData.
	 * @return the String variable.
	 * @throws Exception indicates all processing exceptions.
	 */
	public String buildEmailContent(EmailProperty omgEmailProperty, I18NService i18NService, LocaleId localeId, String userName, ArrayList<HashMap<Long, Long>> kriData) throws Exception {
		logger.debug(" Entered buildEmailContent " + kriData);
		StringBuffer emailContent = new StringBuffer();
		int start = 0;
		int end = 0;
		String tempContent = i18NService.getApplicationString(omgEmailProperty.getEmailContentKey(), localeId).getTranslatedString();
		
		while(tempContent != null && tempContent.contains("[")){
			
			start = tempContent.indexOf("[");
			// The first ']' is taken as the closing bracket, so a ']' before the first '[' or a
			// missing ']' makes substring throw.
			end = tempContent.indexOf("]");
			
			
			emailContent.append(tempContent.substring(0, start));
			
			String subString = tempContent.substring(start + 1, end);
			
			StringBuffer tempData = populateOPData(subString, omgEmailProperty, userName, kriData);
			
			emailContent.append(tempData.toString());
			
			tempContent = tempContent.substring(end + 1);
		}
		emailContent.append(tempContent);		
		logger.debug(" Exit buildEmailContent ");
		return emailContent.toString();
	}
	
	/**
	 * @param subString - the String variable.
	 * @param omgEmailProperty - EmailProperty.
	 * @param userName - the user name.
	 * @param kriData KRIData.
	 * @return data StringBuffer variable.
	 * @throws Exception indicates all processing exceptions.
	 */
	protected StringBuffer populateOPData(String subString, EmailProperty omgEmailProperty, String userName, ArrayList<HashMap<Long, Long>> kriData) throws Exception {

		logger.debug(" Enter populateOPData " + subString);
		StringBuffer data = new StringBuffer();
		try {
			
			if (subString.startsWith("OP.FIRST_NAME")) {
				User user = getUser(userName);
				if (user != null) {
					// Names are escaped because the email body is HTML.
					data.append(escapeHtml(user.getFirstName()));
				}
				
			} else if (subString.startsWith("OP.LAST_NAME")) {
				
				User user = getUser(userName);
				
				if (user != null) {
					data.append(escapeHtml(user.getLastName()));
				}
				
			} else if (subString.startsWith("OP.TABLE")) {
				String table = buildTable(subString, kriData);
				data.append(table);
			} 
			
			logger.debug(" Exit populateOPData ");
			return data;

		} catch (Exception ex) {
			logger.error("Error while populating OP data " + ex);
			throw ex;
		}

	}
		
	/**
	 * This method is used to validate the user email address.
	 * 
	 * @param email
	 *            the String variable.
	 * @return true or false.
	 */
	public static boolean validateEmailAddress(String email) {
		// The top-level domain has to be lowercase letters, so an address with an uppercase domain
		// does not match.
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		boolean matchFound = m.matches();
		return matchFound;
	}
	
	/**
	 * Returns the URL for the given resource record.
	 * 
	 * @param resource the {@link Resource} variable.
	 * @return the URL source.
	 */
	private String getResourceURL(Resource resource) {
		StringBuffer urlLink = new StringBuffer();
		urlLink.append("<a href=\"");
		urlLink.append(AuroraEnv.getProperty("application.url.path")
				+ StringUtil.formatMessage("/view.resource.do?fileId={0}",
						new Object[] { resource.getResourceId().getId()+"" }));
		urlLink.append("\">");
		// The file extension is removed from the name before it is escaped and used as the link
		// text.
		urlLink.append(escapeHtml(StringUtil.removeExtension(resource.getName())));
		urlLink.append("</a>");
		return urlLink.toString();
	}

	/**
	 * Encodes a plain text value for inclusion in the HTML email content.
	 * 
	 * @param value the text to encode, may be null.
	 * @return the encoded text, or null when the value is null.
	 */
	private static String escapeHtml(String value) {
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
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * @param subString - String variable.
	 * @param kriData KRIData.
	 * @return table - String variable. 
	 * @throws Exception indicates all processing exceptions.
	 */	
	protected String buildTable(String subString, ArrayList<HashMap<Long, Long>> kriData) throws Exception {
		logger.debug(" Entered buildTable " + subString);
		StringBuffer table = new StringBuffer();
		try {
			String [] tableRows = subString.split("\\|");
			if (tableRows.length > 2) {
				table.append("<table align=\"center\">");
				table.append("<thead>");
				table.append("<tr>");
				
				// define the header
				String headerRow = tableRows[1];
				List<String> labelList = new ArrayList<String>();
				String headercolArray[] = headerRow.split("\\^");
				for (String element : headercolArray) {
					// Header cells starting with OP.LABEL are split but the result is discarded,
					// so they never reach the header.
					if(element.trim().startsWith("OP.LABEL")) {
						element.trim().split("\\:");
					} else {
						labelList.add(element);
					}
				}
				
				table.append(createTableHeader(labelList));
				table.append("</tr>");
				table.append("</thead>");

				// start table content
				table.append("<tbody>");				
				table.append(buildTableContent(kriData, tableRows));
				table.append("</tbody>");
				table.append("</table>");
			}			
			
			logger.debug(" Exit buildTable " + table.toString());

		} catch (Exception ex) {
			logger.error("Error while building table table " + ex);
			throw ex;
		}

		return table.toString();
	}
	
	/**
	 * @param emailHeaders a list of column headings
	 * @return an html representation of the table header
	 */
	protected StringBuffer createTableHeader(List<String> emailHeaders) {
		StringBuffer emailHeader = new StringBuffer();
		for (String header : emailHeaders){
			// Header labels are inserted without escaping and come straight from the template
			// text.
			emailHeader.append("<th>"+header+"</th>");			
		}		
		logger.debug(" exit createTableHeader ");
		return emailHeader;
	}
	
	
	/**
	 * @param kriData the KRI data, one map per table entry.
	 * @param tableRows
	 * @return the StringBuffer variable.
	 * @throws Exception indicates all processing exceptions.
	 */
	protected StringBuffer buildTableContent(ArrayList<HashMap<Long, Long>> kriData, String[] tableRows) throws Exception {
		
		logger.debug(" entered buildTableContent ");
		
		StringBuffer dataHtml = new StringBuffer();
		int rowIndex = 0;
		try {
			for(HashMap<Long, Long> resMap : kriData){
				
				for (int rowCnt = 2; rowCnt < tableRows.length; rowCnt++) {				
					String dataRow = tableRows[rowCnt];
				
					// rowIndex runs across all maps, so the 'odd' class alternates over the whole
					// table and not within each map.
					if(rowIndex % 2 == 0){
						dataHtml.append("<tr>"); 
					}else{
						dataHtml.append("<tr class='odd'>");
					}
				 
					dataHtml.append(buildTableRows(resMap, dataRow));
					rowIndex++;
					dataHtml.append("</tr>");
				}
			}
		} catch (Exception ex) {
			logger.error("Error while building table content " + ex);
			throw ex;
		}

		logger.debug(" exit buildTableContent ");
		return dataHtml;
	}
	
	
	/**
	 * @param entrySet A set of KRI risk ID and responsible party ID.
	 * @param dataRow A {@link String} variable.
	 * @return String representing the rows of the table. It is used by buildTableContent only.
	 * @throws Exception indicates all processing exceptions.
	 */
	private String buildTableRows(HashMap<Long, Long> entrySet, String dataRow) throws Exception {

			StringBuffer dataHtml = new StringBuffer();
			logger.debug(" entered buildTableRows " + dataRow);
			
			Resource resource = null;
			String propertyValue = null;
			
			try {
				
				Set<Map.Entry<Long, Long>> entries = entrySet.entrySet();
				
				for (Map.Entry<Long, Long> entry : entries) {
				
					String[] columnDataArray = dataRow.split("\\^");
				
					for (String element : columnDataArray) {
						
						dataHtml.append("<td>");
				
						String fieldData = element.trim();
				
						String[] detailsArray = element.split("\\:");
						String objectType = detailsArray[0].trim();
				
						// The column type decides which id is loaded: "KeyRiskIndicator" uses the
						// entry key, every other type uses the entry value.
						if("KeyRiskIndicator".equals(objectType)){
							resource = rs.getResource(new ResourceId(entry.getKey().longValue()));
						}else{
							resource = rs.getResource(new ResourceId(entry.getValue().longValue()));
						}
				
						// A column spec ending in OP.URL becomes a link to the resource; all other
						// specs become the escaped field value, and an empty cell when the lookup
						// fails.
						if (fieldData.endsWith("OP.URL")) {
				
							dataHtml.append(getResourceURL(resource));
				
						}else {						 
							propertyValue = getPropertyValue(resource, detailsArray);
							if (propertyValue != null) {
								dataHtml.append(escapeHtml(propertyValue));
							}
						}
				
						dataHtml.append("</td>");
					}
				}
				
				logger.debug(" exit buildTableRows ");
			} catch (Exception ex) {
				logger.error("Error while building table rows " + ex);
				throw ex;
			}

			return dataHtml.toString();
		
	}
}

/*
 * Builds and sends per-user HTML notification emails about repository resources. Callers first
 * gather resources by user name into the shared actorContent map through createActorContent or
 * addActorContent. They then pass that map to createEmailPropsForEmail, which loads a translated
 * template and subject, looks up each user's address and expands the template's bracketed
 * placeholders through buildEmailContent, populateOPData and the table builders. sendEmails then
 * dispatches the resulting list. The session services and locale fetched in the constructor are
 * used by every later step, so a failed constructor leaves them null.
 */
package com.prilaro.ext.solutions.common;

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
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.security.ActorNotFoundException;
import com.prilaro.sdk.security.SecurityService;
import com.prilaro.sdk.security.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class NotificationUtil implements EmailConstants{
	
	private static final Logger logger = LoggerUtilExtended.getLogger("notifications");	
	private OpenpagesSession openpagesSession = null;
	
	protected RepositoryService rs 							= null;
	protected MetaDataService ms 							= null;
	protected I18NDateFormatter instance					= null;
	protected SecurityService _securityService;
	protected I18NService tService 							= null;
	protected OpenpagesLocale  userLocale					= null;
	protected LocaleId localeId								= null;
	/**
	 * Maps a user name to one single-entry map (object type to resource) per added resource, so
	 * the same type can appear several times for one user.
	 */
	protected Map<String,ArrayList<Map<String,Resource>>> actorContent = null;

	/**
	 * Any failure while fetching the services is only logged, so the instance is still created
	 * with some fields left null.
	 */
	public NotificationUtil(OpenpagesSession session) {
		try {
		openpagesSession = session;
		
		rs = openpagesSession.getRepositoryService();
		ms = openpagesSession.getMetaDataService();
		_securityService = openpagesSession.getSecurityService();
		tService = openpagesSession.getI18NService();
		localeId = openpagesSession.getLocaleId();  
	    userLocale = tService.getLocale(localeId) ;
	    
	    actorContent = new HashMap<String,ArrayList<Map<String,Resource>>>();
	    
		}catch (Exception e) {
			LoggerFactory.getLogger().error("Exception in init NotificationUtil:");
			e.printStackTrace();
		}
	}

	/**
	 * Reads the user name from the resource's userField property and files the resource under that
	 * user. The same accumulated map is returned on every call, so it grows across calls.
	 */
	public Map<String,ArrayList<Map<String,Resource>>> createActorContent(Resource resource, String userField, String objectType) throws Exception{
		logger.debug("Entered method createActorContent : ");
		
 		try{
			logger.debug(" entered method createActorContent: "+resource.getResourceId().getId());
			String userName = ResourceUtils.getPropertyValue(resource, userField);
			logger.debug(" userName "+userName);
			addActorContent(userName,resource, objectType);
 		}catch (Exception e) {
			logger.error("EXception here: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
 		logger.debug("Exit method createActorContent : ");
 		return actorContent;
	}
	
	/**
	 * Blank or null user names are logged and skipped. Otherwise a new single-entry map is
	 * appended to that user's list, and the list is created on the user's first resource.
	 */
	public Map<String,ArrayList<Map<String,Resource>>> addActorContent(String username, Resource resource, String objectType){
		ArrayList<Map<String,Resource>> objectTypeResourceList = null;
		logger.debug("Entered addActorContent username "+ username);
 		if(StringUtil.isGood(username)){		
			objectTypeResourceList = actorContent.get(username);
				
			if(objectTypeResourceList == null){
				objectTypeResourceList = new ArrayList<Map<String,Resource>>();
			}
			HashMap<String,Resource> objectTypeResourceListValues = new HashMap<String,Resource>();
			objectTypeResourceListValues.put(objectType, resource);
			objectTypeResourceList.add(objectTypeResourceListValues);
			logger.debug("username "+ username);
			actorContent.put(username, objectTypeResourceList); 
			}
		else{
			logger.debug("username is not defined for "+resource.getResourceId().getId());
		}
		return actorContent;
	}
	
	/**
	 * Sends in list order and rethrows the first failure, so emails earlier in the list have
	 * already gone out and later ones are never sent.
	 */
	public void sendEmails(ArrayList<EmailProperty> emailProps) throws Exception{
		for (EmailProperty emailProperty : emailProps) {
			try{
				EmailUtil.prepareAndSendEmail(emailProperty, openpagesSession);
			}catch(Exception e){
				logger.error("Exception while sending email to : " +emailProperty.getToAddress());
				throw e;
			}			
		}
	}

	/**
	 * A failure for one user is logged and that user is left out of the result, so the returned
	 * list can be shorter than the number of users.
	 */
	public ArrayList<EmailProperty> createEmailPropsForEmail(Map<String,ArrayList<Map<String,Resource>>> actorContent, String emailContentAttr, String subjectAttr) throws Exception{
		String mailServer = Registry.getStringValue("/OpenPages/Applications/Common/Email/Mail Server", "");
		logger.debug(" Entered  createEmailPropsForEmail "+actorContent.keySet().size());
		
		ArrayList<EmailProperty> emailProps = new ArrayList<EmailProperty>();
		EmailProperty emailProp = null;
		for (String userName : actorContent.keySet()) {
			try{
				logger.debug(" Processing email for : "+userName);
				// The translated template text itself, not its key, is stored as the content key;
				// buildEmailContent later expands it.
				emailProp = setInitialEmailProperties(getAppText(emailContentAttr), mailServer, getAppText(subjectAttr), getUser(userName).getEmailAddress());
			
				ArrayList<Map<String,Resource>> objectTypeData = actorContent.get(userName);
				
				String emailContent = buildEmailContent(emailProp, userName, objectTypeData);
				emailProp.setEmailContent(emailContent);
				emailProps.add(emailProp);
				logger.debug(" end createEmailPropsForEmail:  " );
			}catch  (Exception e) {
				logger.error(" Exception in createEmailPropsForEmail for " + userName + ":  " + e);
				e.printStackTrace();
			}
		}
		return emailProps;
	}
	
	
	/**
	 * Returns null when no application string exists for the key in the session locale.
	 */
	protected String getAppText(String appKey) throws OpenpagesSessionException, OpenpagesServiceException {
		I18NApplicationString applicationString = tService.getApplicationString(appKey, localeId);
		logger.debug(" attr:  " + applicationString);
		if(applicationString != null){
			return applicationString.getTranslatedString();			
		}
		return null;
	}

	protected User getUser(String userName) throws OpenpagesSessionException, OpenpagesServiceException, ActorNotFoundException {
		return _securityService.getUser(userName);
	}


	/**
	 * The column spec comes from splitting "Type:Field" on ':', so index 1 is the field name. A
	 * spec without ':' fails inside the try and yields null, which the caller shows as an empty
	 * cell.
	 */
	protected String getPropertyValue(Resource resource, String[] tableColumn) throws Exception{
		String propertyValue = null;
		try{
			logger.debug(" Entered getPropertyValue :" + tableColumn[1]);
			propertyValue = ResourceUtils.getPropertyValue(resource, tableColumn[1], ms, userLocale);
			logger.debug(" Exit getPropertyValue: " + propertyValue);
		}catch(Exception e){
			logger.error("exception getPropertyValue "+e.getMessage());
			e.printStackTrace();
		}
		return propertyValue;
	}
	
	public  EmailProperty setInitialEmailProperties(String emailContentKey, String mailServer, String subject, String toEmail) {
		EmailProperty emailProp = null;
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
	 * Copies the text before each "[...]" as it is and replaces the bracketed part with
	 * populateOPData's output. For example, "Hi [OP.FIRST_NAME]!" with first name Ann becomes "Hi
	 * Ann!".
	 */
	public  String buildEmailContent(EmailProperty omgEmailProperty, String userName,ArrayList<Map<String,Resource>> objectTypeData ) throws Exception {
		logger.debug(" Entered buildEmailContent "+ objectTypeData.size());
		StringBuffer emailContent = new StringBuffer();
		String tempContent = omgEmailProperty.getEmailContentKey();
		logger.debug("tempContent "+ tempContent);
		
		while (tempContent != null && tempContent.contains("[")) {
			int start = tempContent.indexOf("[");
			// The first ']' is taken, so placeholders cannot nest, and each '[' is expected to be
			// followed by its closing ']'.
			int end = tempContent.indexOf("]");
			
			emailContent.append(tempContent.substring(0, start));
			
			String subString = tempContent.substring(start + 1, end);
			StringBuffer tempData = populateOPData(subString, omgEmailProperty, userName, objectTypeData);
			emailContent.append(tempData.toString());
			
			tempContent = tempContent.substring(end + 1);
		}
		emailContent.append(tempContent);	
		logger.debug(" Exit buildEmailContent ");
		return emailContent.toString();
	}
	
	/**
	 * Placeholders are matched by prefix. Text that starts with none of the three known prefixes
	 * expands to nothing.
	 */
	protected StringBuffer populateOPData(String subString, EmailProperty omgEmailProperty, String userName,ArrayList<Map<String,Resource>> objectTypeData ) throws Exception {
		logger.debug(" Enter populateOPData "+ subString);
		StringBuffer data = new StringBuffer();
		try{
			if (subString.startsWith("OP.FIRST_NAME")) {
				User user = getUser(userName);
				if(user != null){
					data.append(user.getFirstName());
				}
			} else if (subString.startsWith("OP.LAST_NAME")) {
				User user = getUser(userName);
				if(user != null){
					data.append(user.getLastName());
				}
			}  else if (subString.startsWith("OP.TABLE")) {
				String table = buildTable(subString,objectTypeData);
				data.append(table);
			}
			logger.debug(" Exit populateOPData ");	
			return data;
		}catch (Exception ex){
			logger.error("Error while populating OP data "+ex);
			throw ex;
		}
	}
	
	public static boolean validateEmailAddress(String email){
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		boolean matchFound = m.matches();
		return matchFound;
	}
	
	/**
	 * Builds an anchor to the resource's view page under the configured application URL. The link
	 * text is the HTML-escaped resource name.
	 */
	protected String  getResourceURL(Resource resource) {
		StringBuffer urlLink = new StringBuffer();
		String resId = "";
		// A resource that has no id yet, such as one not yet created, is linked by its name
		// instead.
		if(resource.getResourceId() == null) {
			resId = resource.getName(false);
			logger.warn("Resource Id is null using resource name. Possibly due to access during PRE create.oject event trigger");
		}else {
			resId = resource.getResourceId().toString(); 
		}
		urlLink.append("<a href=\"");
		urlLink.append(AuroraEnv.getProperty("application.url.path")+ StringUtil.formatMessage(
				"/view.resource.do?fileId={0}", new Object[]{resId}));
		urlLink.append("\">");
		urlLink.append(EmailUtil.escapeHtml(resource.getName(false)));
		urlLink.append("</a>");

		return urlLink.toString();
	}
	
	/**
	 * Expects "OP.TABLE|header^header|row|row...". Index 1 holds the header labels and every later
	 * segment is a data-row template. With fewer than three segments the result is an empty
	 * string.
	 */
	protected String buildTable(String subString,ArrayList<Map<String,Resource>> objectTypeData) throws Exception{
		logger.debug(" Entered buildTable "+ subString);
		StringBuffer table = new StringBuffer();
		try{
			String[] tableRows = subString.split("\\|");
			
			 if(tableRows.length > 2){		 
				table.append("<table align=\"center\">");
				table.append("<thead>");
				table.append("<tr>");
				
				String headerRow = tableRows[1];
				List<String> labelList = new ArrayList<String>();
				// Header entries that start with OP.LABEL are left out of the header; all others
				// become column labels as written.
				for (String element : headerRow.split("\\^")) {
					if(element.trim().startsWith("OP.LABEL")){
						element.trim().split("\\:");
					}else{
						labelList.add(element);
					}
		    	}
				table.append(createTableHeader(labelList));
				table.append("</tr>");
				table.append("</thead>");
		
				table.append("<tbody>");
				table.append(buildTableContent(objectTypeData, tableRows));
				table.append("</tbody>");		
				table.append("</table>");   
			 }
			 logger.debug(" Exit buildTable " + table.toString());
		}catch (Exception ex){
			logger.error("Error while building table table "+ex);
			throw ex;
		}
		return table.toString();
	}
	
 	protected  StringBuffer createTableHeader(List<String> emailHeaders)  {
		StringBuffer emailHeader = new StringBuffer();
			
		for (String header : emailHeaders) {		
			emailHeader.append("<th>"+header+"</th>");			
		}
		logger.debug(" exit createTableHeader ");
		return emailHeader;
	}

	/**
	 * Emits one table row for each pairing of a resource map with a data-row template. The row
	 * counter runs across all of them, so with 2 resources and 1 template the rows are plain, then
	 * class 'odd'.
	 */
	protected  StringBuffer buildTableContent(ArrayList<Map<String,Resource>> objectTypeData,String[] tableRows)throws Exception{
		logger.debug(" entered buildTableContent ");
		StringBuffer dataHtml = new StringBuffer();
		int rowIndex = 0;
		
		try{
			for (Map<String, Resource> resMap : objectTypeData) {
	 			for(int rowCnt = 2; rowCnt < tableRows.length; rowCnt++){
					String dataRow = tableRows[rowCnt];
					// add boilerplate style classes
					if (rowIndex % 2 == 0) {
						dataHtml.append("<tr>");
					} else {
						dataHtml.append("<tr class='odd'>");
					}
					dataHtml.append(buildTableRows(resMap, dataRow));
					rowIndex++;
					dataHtml.append("</tr>");
				}

			}
		}catch (Exception ex){
			logger.error("Error while building table content "+ex);
			throw ex;
		}
		logger.debug(" exit buildTableContent ");
		return dataHtml;
	}
	
	/**
	 * Each column spec is "Type:Field", or one ending in OP.URL. A cell gets content only when its
	 * Type equals the map key, so columns for other object types stay empty.
	 */
	protected String buildTableRows(Map<String,Resource> resMap, String dataRow) throws Exception{
		StringBuffer dataHtml = new StringBuffer();
		logger.debug(" entered buildTableRows "+ dataRow);
		Resource resource  = null;
		String propertyValue = null;
		try{
			Set<Map.Entry<String, Resource>> entries  = resMap.entrySet();
		 	for (Map.Entry<String, Resource> entry : entries) {
				String[] columnDataArray = dataRow.split("\\^");
				resource = entry.getValue(); 
				for (String element : columnDataArray) {
					dataHtml.append("<td>");
					
					String[] detailsArray = element.split("\\:");
					String  objectType = detailsArray[0].trim();
					logger.debug("objectType: "+ objectType);
					if(objectType.equals(entry.getKey())){
						String fieldData = element.trim();
						logger.debug("buildTableRows entry: "+ fieldData);
						if (fieldData.endsWith("OP.URL")) {
							dataHtml.append(getResourceURL(resource));
						} else {
							propertyValue = getPropertyValue(resource, detailsArray);
							// Missing values become empty text so the cell still renders, and the
							// value is HTML-escaped.
							if(propertyValue == null){
								propertyValue = "";
							}
							dataHtml.append(EmailUtil.escapeHtml(propertyValue));
						}
					}		
				}
				dataHtml.append("</td>");
			}
			logger.debug(" exit buildTableRows ");
		}catch (Exception ex){
			logger.error("Error while building table rows "+ex);
			throw ex;
		}
		return dataHtml.toString();
	}
}

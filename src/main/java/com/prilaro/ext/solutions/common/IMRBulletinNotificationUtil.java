/*
 * Builds per-user notification emails about issues and actions. The constructor resolves the
 * SOXIssue and SOXTask content types once. createEmailProps then makes one EmailProperty per user
 * in emailData, using the mail server from the Registry, app texts for subject and body, and the
 * user's address. buildEmailContent expands bracketed placeholders in the template. For table
 * placeholders it gets resources from formatDataForNotification, which loads one table of resource
 * IDs for that user and tags each resource by type.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class IMRBulletinNotificationUtil extends NotificationUtil {
    
    private static final Logger logger = LoggerUtilExtended.getLogger("notifications");

    /**
     * Set only in the constructor. They are compared with each loaded resource's content type ID
     * to decide its map key.
     */
    private ContentType issue;
    private ContentType action;
	
	public IMRBulletinNotificationUtil(OpenpagesSession session){
		super(session);

		// A failed lookup is only logged, so the fields can stay null. A later type comparison
		// then throws inside formatDataForNotification, whose outer catch logs it and returns the
		// list built so far.
		try{
		 issue = ms.getContentType("SOXIssue");
		 action = ms.getContentType("SOXTask");
		}catch(Exception e){
			LoggerFactory.getLogger().error("Exception in init IMRBulletinNotificationUtil:");
			e.printStackTrace();
		}
	}

    /**
     * One email per user key. A user whose email cannot be built is logged and skipped, and the
     * loop goes on with the remaining users; the error is not passed on to the caller.
     */
    public ArrayList<EmailProperty> createEmailProps(Map<String, List<List<String>>> emailData, String emailContentAttr, String subjectAttr)	throws Exception {
	    // Mail server from the Registry
	    String mailServer = Registry.getStringValue("/OpenPages/Applications/Common/Email/Mail Server", "");
	    logger.debug(" Entered  createEmailPropsForEmail " + emailData.keySet().size());

	    ArrayList<EmailProperty> emailProps = new ArrayList<>();
	    for (String userName : emailData.keySet()) {
	        try {
		        logger.debug(" Processing email for : " + userName);
		        // emailContentAttr and subjectAttr are app text keys resolved through getAppText.
		        // buildEmailContent then reads the template back from emailProp through
		        // getEmailContentKey.
		        EmailProperty emailProp = setInitialEmailProperties(getAppText(emailContentAttr), mailServer, getAppText(subjectAttr), getUser(userName).getEmailAddress());
		        String emailContent = buildEmailContent(emailProp, userName, emailData);
		        emailProp.setEmailContent(emailContent);
		        emailProps.add(emailProp);
		        logger.debug(" end createEmailPropsForEmail:  ");
	        } catch (Exception e) {
	            logger.error(" Exception in createEmailPropsForEmail for " + userName + ":  " + e.getMessage());
	            e.printStackTrace();
	        }
	    }
	    return emailProps;
    }

        /**
         * Copies the text before each "[", treats the text up to the first "]" as a placeholder,
         * and resumes after it. Name placeholders are filled without resource data; any other
         * placeholder gets the resources of table tableNo - 2. In "Hi [OP.FIRST_NAME]
         * [OP.LAST_NAME]: [X]", X is the third placeholder (tableNo 2) and reads table 0. On any
         * exception the content built so far is returned.
         */
        public String buildEmailContent(EmailProperty omgEmailProperty, String userName, Map<String, List<List<String>>> emailData) throws Exception {
		    logger.debug(" Entered buildEmailContent " + emailData.size());
	        StringBuffer emailContent = new StringBuffer();
	        String tempContent = omgEmailProperty.getEmailContentKey();
	        logger.debug("tempContent: " + tempContent);
	        try {
	            int tableNo = 0;
	            while (tempContent != null && tempContent.contains("[")) {
	                int start = tempContent.indexOf("[");
	                int end = tempContent.indexOf("]");
	                StringBuffer tempData = null;
	                emailContent.append(tempContent.substring(0, start));
	                String subString = tempContent.substring((start + 1), end);
	                if (!subString.startsWith("OP.FIRST_NAME") && !subString.startsWith("OP.LAST_NAME")) {
	                    ArrayList<Map<String, Resource>> objectTypeData = formatDataForNotification(emailData, userName, (tableNo - 2));
	                    tempData = populateOPData(subString, omgEmailProperty, userName, objectTypeData);
	                } else {
	                    tempData = populateOPData(subString, omgEmailProperty, userName, null);
	                }
	                logger.debug("tempData: " + tempData);
	                emailContent.append(tempData.toString());
	                tempContent = tempContent.substring((end + 1));
	                tableNo++;
	                logger.debug("tableNo: " + tableNo);
	            }
	            // Text after the last placeholder, or the whole template if it has no "[", is
	            // appended unchanged.
	            emailContent.append(tempContent);
	            logger.debug("emailContent: " + emailContent);
	        } catch (Exception e) {
	            logger.error(" Exception in formatDataForNotification:  " + e.getMessage());
	            e.printStackTrace();
	        }
		    logger.debug(" Exit buildEmailContent ");
	        return emailContent.toString();
	    }

    /**
     * Returns one single-entry map per resource, keyed "SOXIssue" or "SOXTask". Resources of other
     * content types and IDs that fail to load are dropped. A missing user or an index not below
     * the table count gives an empty list.
     */
    private ArrayList<Map<String, Resource>> formatDataForNotification(Map<String, List<List<String>>> emailData, String userName, int tableIndex) throws Exception {

		ArrayList<Map<String, Resource>> objectTypeData = new ArrayList<>();
		try {
		    List<List<String>> tables = emailData.get(userName);
		    if (tables != null && tables.size() > 0 && tables.size() > tableIndex) {
				logger.debug("tables size: " + tables.size());
		        List<String> tableData = tables.get(tableIndex);
		        if (tableData != null && tableData.size() > 0) {
					logger.debug("tableData size: " + tableData.size());
		            for (String resId : tableData) {

		                logger.debug("resId: " + resId);
		                Resource res = null;
		                try {
		                    // A non-numeric ID throws NumberFormatException, which is logged. res
		                    // stays null, so that ID is skipped.
		                    res = rs.getResource(new ResourceId(Long.parseLong(resId)));
		                } catch (NumberFormatException e) {
		                    logger.error(e);
		                    e.printStackTrace();
		                } catch (Exception e) {
		                    logger.error(e);
		                    e.printStackTrace();
		                }
		                if (res != null) {
		                    Map<String, Resource> data = new HashMap<>();
	                        if (issue.getContentTypeId().equals(res.getContentTypeId())) {
		                        logger.debug("Issue ResourceName: " + res.getName(false));
		                        data.put("SOXIssue", res);
		                        objectTypeData.add(data);
	                        } else if (action.getContentTypeId().equals(res.getContentTypeId())) {
		                        logger.debug("Action ResourceName: " + res.getName(false));
		                        data.put("SOXTask", res);
		                        objectTypeData.add(data);
	                        }
		                }
		            }
		        }
		    }
		} catch (Exception e) {
		    logger.error(" Exception in formatDataForNotification:  " + e.getMessage());
		    e.printStackTrace();
		}
        return objectTypeData;
    }
    
	/**
	 * Returns the superclass value only when StringUtil.isGood accepts it, and an empty string
	 * otherwise.
	 */
	@Override
	protected String getPropertyValue(Resource resource, String [] tableColumn) throws Exception{ 
		String retVal = super.getPropertyValue(resource, tableColumn);
		return  StringUtil.isGood(retVal) ? retVal : "";
	}

}

/*
 * Records the completion of a scenario analysis object identified by a request-scoped session. The
 * constructor copies the session's repository, metadata and i18n services and the user's locale
 * into fields that the later methods use. Three validators check a status field against an
 * expected value, check that a start date is not after a finish date, and list the empty fields.
 * saveScenarioCompletion creates a ScenarioResult object from the parent through
 * ScenarioResultCreationUtil, and writes the completion month and year onto both objects by
 * check-out and check-in. It then runs the named reports with parameters read from the parent and
 * attaches the output as a timestamped PDF to the new result.
 */
package com.prilaro.ext.solutions.helpers;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.ResourceUtils;
import com.prilaro.ext.solutions.common.ScenarioResultCreationUtil;
import com.prilaro.ext.solutions.common.SolutionsObjectSearchUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.SetId;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

public class ScenarioCompletionHelper {
	private HttpServletRequest request;
	private OpenpagesSession openpagesSession;// session
	private RepositoryService rs;
	private MetaDataService ms;
	protected I18NService tService = null;
	/**
	 * Built from localeId in init and used to format the values read in validateFieldsFilled and
	 * getParamValues.
	 */
	protected OpenpagesLocale userLocale = null;
	protected LocaleId localeId = null;

	private String ccReportPath;

	/**
	 * The three tokens are substituted in createAttachmentName with String.replaceAll, so they are
	 * regular expressions; '#' has no special meaning there, so each token matches literally.
	 */
	private final static String ATTR_OBJECTNAME_EXP = "#OBJECTNAME#";
	 private final static String ATTR_ENTITYNAME_EXP ="#ENTITYNAME#";
	private final static String ATTR_TIMESTAMP_EXP = "#TIMESTAMP#";
	
	//COGNOS PARAMS
	private final static String PARAM_1 = "Entity";
	/**
	 * Keys of the report parameter map; createCognosParamMap pairs PARAM_n with index n-1 of the
	 * array from getParamValues.
	 */
	private final static String PARAM_2 = "StartDate";
	private final static String PARAM_3 = "FinishDate";
	private final static String PARAM_4 = "Status";
	private final static String PARAM_5 = "RiskCategory";
	private final static String PARAM_6 = "ScenarioName";
	private final static String PARAM_7 = "ScenarioID";
	
	// source fields for PARAM_2 to PARAM_5, in that order
	private final static String[] FIELD_NAMES = new String[]{"OPSS-ScenAn.Start Date","OPSS-ScenAn.Finish Date","OPSS-ScenAn.Status","OPSS-Shared-Basel.Risk Category"};
	/**
	 * Index 0 receives the month and index 1 the year in updateCompletion.
	 */
	private final String[] COMPLETION_FIELD_NAMES = new String[]{"OPSS-ScenAn.Completion Month","OPSS-ScenAn.Completion Year"};
	private static final SimpleDateFormat formatDate = new SimpleDateFormat("dd-MMM-yy");
	private final static Logger logger = LoggerUtilExtended.getLogger("helpers");

	
	
	/**
	 * Must run before any other method, since every method reads the services that init sets.
	 */
	public ScenarioCompletionHelper(HttpServletRequest request) {
		this.request = request;
		init(request);
	}

	
	private void init(HttpServletRequest request) {

		try {
			this.request = request;

			// Every service below comes from this one session, so all reads and writes in this
			// helper share the request user's session.
			openpagesSession = HttpContext.getOpenpagesSession(request);
			rs = openpagesSession.getRepositoryService();
			ms = openpagesSession.getMetaDataService();
			tService = openpagesSession.getI18NService();
			localeId = openpagesSession.getLocaleId();
			userLocale = tService.getLocale(localeId);

		} catch (Exception e) {
			// A failure is only logged, so the helper is still built; any service not yet assigned
			// stays null.
			logger.error("Exception in INIT" + e.getMessage());
		}
	}
	
	
	/**
	 * statusFields has the form "field=value", for example "OPSS-ScenAn.Status=Done"; the result
	 * is true only when the property's string value equals the text after '=' exactly.
	 */
	public boolean  validateStatus(Resource resource, String statusFields)  throws Exception{
		String[] validateStatus = null;
		if(statusFields!=null)
			validateStatus = statusFields.split("\\=");
		
		String statusPropValue = ResourceUtils.getPropertyValue(resource, validateStatus[0]);
		String statusValue = validateStatus[1];
		if(statusValue.equals(statusPropValue)){
			return true;
		} else{
			return false;
		}
		
		
	}
	
	/**
	 * dateFields names the start and finish fields, comma-separated; the result is false only when
	 * both values are present and the start is strictly after the finish, and an empty value on
	 * either side gives true.
	 */
	public boolean  validateDates(Resource resource, String dateFields) throws Exception {
		String [] validateDates = null;
		if(dateFields!=null)
			validateDates = dateFields.split("\\,");
		
		
		
		
		// Both dates are formatted with a fixed en_US locale and the "MMM dd, yyyy" pattern, so
		// the text handed to java.util.Date(String) has English month names whatever the user's
		// locale.
		OpenpagesLocale defaultLocale = tService.getLocale("en_US");
		String startDateValue = ResourceUtils.getPropertyValue(resource, validateDates[0], defaultLocale, "MMM dd, yyyy");
		String endDateValue= ResourceUtils.getPropertyValue(resource, validateDates[1], defaultLocale, "MMM dd, yyyy");
		if(StringUtil.isGood(startDateValue) && StringUtil.isGood(endDateValue) && new Date(startDateValue).after(new Date(endDateValue))){
			return false;
			
		} 	
		return true;
		
		
	}
	
	/**
	 * validateFields is a comma-separated list of "group.field" names; the result joins the field
	 * part of each empty property with commas, so "A.X,A.Y" with only Y empty gives "Y", and all
	 * filled gives an empty string.
	 */
	public String validateFieldsFilled(Resource resource, String validateFields)throws Exception {
		
		 String[] validateFieldsArr = null;
		 StringBuffer buff= new StringBuffer();
		 String fieldsName = null;
		 if(validateFields!=null)
			 validateFieldsArr = validateFields.split("\\,");
			 
		 for(String field:validateFieldsArr){
			 logger.debug("check field " + field);
			 String[] fieldsArr =  field.split("\\.");
			 resource.getProperty(fieldsArr[0], fieldsArr[1]);
			 // Values are formatted with the user's locale and the metadata service;
			 // StringUtil.isGood then decides whether the field counts as filled.
			 String propertyValue = ResourceUtils.getPropertyValue(resource, field, ms, userLocale);
			 if(!StringUtil.isGood(propertyValue)){
				 logger.debug("propertly not filled " + field);
				 buff.append(fieldsArr[1] +",");
				 
			 } 
			  // buff keeps its trailing comma, and a trimmed copy is rebuilt each pass, so "X,Y,"
			  // becomes "X,Y".
			  fieldsName = buff.toString();
			  if(fieldsName.lastIndexOf(",")>0)
				  fieldsName = fieldsName.substring(0, fieldsName.lastIndexOf(","));
		 }
		 
		 
		 return fieldsName;
		
	}
	
	/**
	 * resourceId is the parent's numeric id as a decimal string. On any exception, the exception
	 * is logged and rethrown, so the only value ever returned is "success".
	 */
	public String
	  saveScenarioCompletion(String resourceId, 
			   				 String fieldsToCopyFrom,
			                 String resportsToAttach,
			                 String completionMonth,
			                 String completionYear) throws Exception{
		
		
		
		String result = null;
		 try{
			 // new Long throws NumberFormatException if resourceId is not a number, before
			 // anything is created.
			 Resource parentResource = rs.getResource(new ResourceId(new Long(resourceId).longValue()));
			 Resource scenarioResult = ScenarioResultCreationUtil.createObject(parentResource, "ScenarioResult", fieldsToCopyFrom, openpagesSession );
			 logger.debug("Added scenario result " + scenarioResult.getName()); 
			 logger.debug("completionMonth " + completionMonth +  "completionYear" + completionYear); 
			 // Each object gets its own check-out and check-in; if the second call fails, the
			 // parent has already been checked in with the new values and stays that way.
			 updateCompletion(parentResource, completionMonth, completionYear);
			 updateCompletion(scenarioResult, completionMonth, completionYear);
			 
			 logger.debug("scenarioResult for runAndAttachReport" + scenarioResult.getName());
			 // The parent's id and name drive the report parameters and the attachment name, while
			 // the report output is attached to the new result.
			 runAndAttachReport(resourceId, parentResource.getName(), scenarioResult, resportsToAttach);
			 logger.debug("Added report to " + scenarioResult.getName());
			 
			 
			 
		 result ="success";
		 }catch(Exception e){
				logger.debug("Exception in saveScenarioCompletion :" + e);
				e.printStackTrace();
				result ="failure";
				throw e;
		}
		logger.debug("in saveScenarioCompletion");
		return result;
	}
	
	/**
	 * Checks out, sets both completion fields, then checks in with empty content. A failure is
	 * logged and passed on to the caller.
	 */
	private void updateCompletion(Resource parentResource, String completionMonth, String completionYear) throws Exception{
		  logger.debug("in  updateObject " + parentResource.getName());
		  Resource resource = null;
		  try {
			  try{
				   // The object must be checked out before updateResourceProperty edits it; a
				   // failure here is rethrown to the outer catch, which tries to cancel the
				   // checkout.
				   resource = rs.checkoutFile(parentResource.getResourceId());  
				   logger.debug("Resource id currently getting update is " + resource.getResourceId());
			  }catch (Throwable t) {
				  logger.error("Sever error occurred while checking out" + t.getMessage());
				  throw t;
			  }
			    
			     // Only a non-null checked-out copy is edited and checked in.
			     if(resource!=null){
					    ResourceUtils.updateResourceProperty(resource, COMPLETION_FIELD_NAMES[0], completionMonth, openpagesSession); 
					    ResourceUtils.updateResourceProperty(resource, COMPLETION_FIELD_NAMES[1], completionYear, openpagesSession);
					    logger.debug("STEP VI");        
					    
					    rs.checkinFile(resource, new ByteArrayInputStream(new byte[0]));
				     } 
			    
		  } catch (Throwable t) {    
					    logger.error("Throwable Exception1:" + t.getMessage());
					    logger.error("***************************************************");
					    t.printStackTrace();
					    try {
						    // When the checkout itself failed, resource is still null, so this
						    // call throws; that exception is caught below and only logged, and the
						    // original throwable is still rethrown.
						    rs.cancelFileCheckout(resource.getResourceId());
					    } catch (Exception e) {
					    	e.printStackTrace();
						    logger.error("Severe error occured while updating........" + e.getMessage());
					    }
					    throw t;
				    	
			   } 
	}
	
	
	/**
	 * Builds the parameter map from the parent and the attachment name from the template, then
	 * hands both to ScenarioResultCreationUtil to run resportsToAttach as PDF and attach it to
	 * scenarioResult.
	 */
	private void runAndAttachReport(String resourceId, 
            String resourceName,
            Resource scenarioResult,
            String resportsToAttach) throws Exception{
		  logger.debug("Creating paramMap resourceId " + resourceId);
		  Map<String,String[]> reportParam = createCognosParamMap(resourceId, scenarioResult);
		  logger.debug("createAttachmentName " + resourceName + "SCENARIO_" + ATTR_OBJECTNAME_EXP + "_" + ATTR_ENTITYNAME_EXP + " " + ATTR_TIMESTAMP_EXP + ".pdf");
		  // The template is "SCENARIO_#OBJECTNAME#_#ENTITYNAME# #TIMESTAMP#.pdf"; see
		  // createAttachmentName for how each token is filled.
		  String attachmentName = createAttachmentName(resourceName, "SCENARIO_" + ATTR_OBJECTNAME_EXP + "_" + ATTR_ENTITYNAME_EXP + " " + ATTR_TIMESTAMP_EXP + ".pdf", scenarioResult);
		  logger.debug("attachmentName " + attachmentName);
		  String reportOutputFormat ="PDF";
		 // Passed empty; no bundle properties are set here.
		 Map<String,List<String>> bundlePropertyMap = new HashMap<String,List<String>>();
		    ArrayList sets = rs.getSets();
		    // The first set from getSets() supplies the SetId, so at least one set must exist or
		    // get(0) throws.
		    ResourceSet rSet = (ResourceSet) sets.get(0);
		    SetId setId = rSet.getSetId();
		    logger.debug("reportsToAttach " + resportsToAttach);
		  
		  ScenarioResultCreationUtil.runReportAndAddAsAttachment(resportsToAttach, reportParam, attachmentName, 
				    reportOutputFormat, bundlePropertyMap, scenarioResult, openpagesSession, setId);
		  
		  logger.debug("Added the attachment " + attachmentName);   
	}
	
	
	/**
	 * Fills the template: the object name comes from parentResourceName through
	 * StringUtil.removeExtension, the entity name is the last folder of the resource's path, and
	 * the timestamp is the current time. For a path "/A/B/R1" with name "R1", removing "/R1"
	 * leaves "/A/B", whose last segment gives "B".
	 */
	private String  createAttachmentName(String parentResourceName, String reportAttachFormat, Resource resource) throws Exception{
		
		String attachmentName;
		
		 String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
		 
		 
		 String ts = sdf.format(new Date());
		    
		    logger.debug("resource path " + resource.getFullPath());
		    String resourcePath = resource.getFullPath();
		    logger.debug("resource name " + resource.getName());
		    String pathLowestBE = resourcePath.replaceAll("/" + resource.getName(), "");
		    logger.debug("replacing object name " + pathLowestBE);
		    // lastIndexOf("/")+1 keeps only the text after the final slash; with no slash left,
		    // the whole string is kept.
		    String entityName = pathLowestBE.substring(pathLowestBE.lastIndexOf("/")+1, pathLowestBE.length());
		    logger.debug(" final name " + entityName);
		   
		    attachmentName =  reportAttachFormat.replaceAll(ATTR_OBJECTNAME_EXP, StringUtil.removeExtension(parentResourceName)).
				     replaceAll(ATTR_ENTITYNAME_EXP, entityName).
				     replaceAll(ATTR_TIMESTAMP_EXP, ts);
		  
		  logger.error(this.getClass().getName() + ": Attachment name:" + attachmentName);
		  logger.debug("Attachment name:" + attachmentName);
		  return attachmentName;
	}
	
	/**
	 * Each parameter value is wrapped in a one-element array. The values are read from the parent,
	 * which is loaded again by id.
	 */
	private
	HashMap<String,String[]> createCognosParamMap(String parentResourceId, Resource resource) throws Exception{
		    HashMap<String,String[]> reportParamMap = new HashMap<String,String[]>();

		    Resource parentResource = rs.getResource(new ResourceId(new Long(parentResourceId).longValue()));
		    logger.debug("getting paramMap resourceId " + parentResourceId);
		    String [] params = getParamValues(parentResourceId, parentResource);
		    reportParamMap.put(PARAM_1, new String[] { params[0] });
		    reportParamMap.put(PARAM_2, new String[] {params[1] });
		    reportParamMap.put(PARAM_3, new String[] {params[2] });
		    reportParamMap.put(PARAM_4, new String[] {params[3]});
		    reportParamMap.put(PARAM_5, new String[] {params[4]});
		    reportParamMap.put(PARAM_6, new String[] {params[5]});
		    reportParamMap.put(PARAM_7, new String[] {params[6]});
		    logger.debug("got paramMap resourceId " + parentResourceId);
		    return reportParamMap;
	}

	
	/**
	 * Returns seven values in parameter order: index 0 is the id of the first SOXBusEntity
	 * associated with the ScenarioAnalysis, indexes 1 to 4 follow FIELD_NAMES, and indexes 5 and 6
	 * both hold this object's numeric id.
	 */
	private String[] getParamValues(String parentResourceId, Resource resource) throws Exception {
		logger.debug("in getParamValues " + parentResourceId);
        String[] paramValues = new String[7];
        List parentResources = SolutionsObjectSearchUtil.getAssociations(new ResourceId(new Long(parentResourceId).longValue()), ms
            .getContentTypeId("ScenarioAnalysis"), ms.getContentTypeId("SOXBusEntity"), false, true, openpagesSession);
		//adding parent
		ResourceSummary parent = null;

		String parentId = null;
		// With no association found, index 0 stays null and the Entity parameter is passed as
		// null.
		if ((parentResources != null) && (parentResources.size() > 0)) {
		   parent = (ResourceSummary) parentResources.get(0);
		   parentId = String.valueOf(parent.getResourceId().getId());
		   logger.debug("adding parentId" + parentId);
		 }
		paramValues[0] =parentId;
		logger.debug("adding parentId" + parentId);
		  String fieldValue = null;
          for(int i=0; i< FIELD_NAMES.length;i++){
               String fieldName = FIELD_NAMES[i]; 
               // Date fields are formatted as "yyyy-MM-dd" with the user's locale.
               fieldValue = ResourceUtils.getPropertyValue(resource, fieldName,userLocale,"yyyy-MM-dd");
               Property prop = ResourceUtils.getProperty(resource, fieldName);
               logger.debug("prop.getDataType()"+prop.getDataType());
               // data type 7: enumerated field, pass the value id instead of its name
               if(prop.getDataType() == 7 && StringUtil.isGood(fieldValue)) {
            	   fieldValue = String.valueOf(ResourceUtils.getEnumValueIdFromName(fieldValue, prop));
               }
               // The offset of one leaves index 0 for the entity id, so FIELD_NAMES fill indexes 1
               // to 4.
               paramValues[(i+1)] = fieldValue;
               logger.debug("adding fieldValue"+fieldValue);
          }
          paramValues[5] = String.valueOf(resource.getResourceId().getId());
          paramValues[6] = String.valueOf(resource.getResourceId().getId());
          logger.debug("exit getParamValues " + parentResourceId);
          return paramValues;
	}
	
	

}

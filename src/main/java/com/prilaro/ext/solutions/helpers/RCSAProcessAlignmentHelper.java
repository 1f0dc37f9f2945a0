/*
 * Builds the tree data for a process-alignment page and writes the user's edits back to the
 * repository. Report rows of 13 columns, for one risk assessment or one library entity, are folded
 * into three id/label item lists (processes, risks, controls), stored per content type name in two
 * maps that the page reads back through the getters. On save, saveProcessData walks a submitted
 * item list and moves deleted items to a parking object, copies library items under their parent,
 * or associates existing processes with the assessment, recording each copy in objectCopied. The
 * saveAndUpdate methods then check owners, write configured field values through checkout and
 * checkin, and email risk owners. A copied child finds its copied parent only if the parent list
 * was saved earlier on the same helper instance.
 */
package com.prilaro.ext.solutions.helpers;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.apps.service.util.ObjectUtil;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.ext.solutions.common.AssociationUtil;
import com.prilaro.ext.solutions.common.CognosUtils;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.NotificationUtil;
import com.prilaro.ext.solutions.common.RCSAProcessAlignHelperCreationUtil;
import com.prilaro.ext.solutions.common.ResourceUtils;
import com.prilaro.ext.solutions.common.SolutionsObjectSearchUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.HierarchyType;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.search.ContentTypeCriteria;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.apache.logging.log4j.Logger;

/**
 * Helper for the RCSA Process Alignment web page: builds the hierarchy data and saves the changes.
 */

public class RCSAProcessAlignmentHelper {
	private static final Logger logger = LoggerUtilExtended.getLogger("helpers");
	/**
	 * Set by the constructor through init. rs and ms are read from the session and used by most
	 * instance methods, so they stay null if init fails.
	 */
	private HttpServletRequest request;
    private OpenpagesSession openpagesSession;
	private RepositoryService rs;
	private MetaDataService ms;

	/**
	 * Names of request parameters whose values are report paths: one report for a risk assessment,
	 * one for an entity's library.
	 */
	private final String CC_PARAM_NAME_RA = "ccReportPathRA";
	private final String CC_PARAM_NAME_BE = "ccReportPathLibrary";
	/**
	 * Keys of the parameter map handed to the report: the assessment id for one report, the entity
	 * id for the other.
	 */
	private static final String REPORT_PARAM_1 = "RiskAssessmentId";
	/**
	 * Message keys passed to NotificationUtil when emailing risk owners.
	 */
	private final String EMAIL_CONTENT_KEY = "com.prilaro.orm.helper.processalignment.email.content";
	private final String EMAIL_SUBJECT_KEY = "com.prilaro.orm.helper.processalignment.email.subject";
	private static final String REPORT_PARAM_2 = "Entity";

	/**
	 * Each report row is read as NUM_COLS columns, indexed by the column constants below.
	 */
	private static final int NUM_COLS = 13;
	private final String RISK_PROPERTYNAME = "riskRating";
	private final String CONTROL_DESIGN_PROPERTY = "designEffectiveness";
	private final String CONTROL_OPERATING_PROPERTY = "operatingEffectiveness";

	/**
	 * Column layout of a report row: process in 0 to 2, risk in 4 to 7, control in 8 to 12. Index
	 * 3 is not read here.
	 */
	private static final int PROCESS_ID_COL = 0;
	private static final int PR_NAME00_COL = 1;
	private static final int PR_DESCRIPTION_COL = 2;
	private static final int RI_RISK_ID_COL = 4;
	private static final int RI_NAME00_COL = 5;
	private static final int RI_RESIDUAL_RISK_RATING_COL = 6;
	private static final int RI_DESCRIPTION_COL = 7;
	private static final int CN_CONTROL_ID_COL = 8;
	private static final int CN_NAME00_COL = 9;
	private static final int CN_DESCRIPTION_COL = 10;
	private static final int CN_DESIGN_EFFECTIVENESS_COL = 11;
	private static final int CN_OPERATING_EFFECTIVENES = 12;

	/**
	 * JSON keys shared with the page payload. DELETED_ITEM and LIBRARY_ITEM are flags that count
	 * only when their value is the string "true".
	 */
	public static final String DELETED_ITEM = "deleted";
	public static final String LIBRARY_ITEM = "libraryItem";
	public static final String VALUE = "value";
	public static final String ITEMS = "items";
	public static final String PARENTID = "parentId";

	/**
	 * Both maps go from content type name ("SOXProcess", "SOXRisk", "SOXControl") to an item list.
	 * They stay null until getRiskAssessmentData or getLibraryData fills them, and until then the
	 * getters return null.
	 */
	private Map<String, JSONObject> riskAssessmentObjectTypeJSONMap = null;
	private Map<String, JSONObject> libraryObjectTypeJSONMap = null;
	/**
	 * Maps a library object's id to the id of the copy made from it. saveProcessData writes it and
	 * reads it for parents. The update and owner checks read it so that they address the copy
	 * instead of the library original. It lasts as long as the helper instance.
	 */
	private final Map<String, String> objectCopied = new HashMap<String, String>();

	/**
	 * init only logs errors, so the constructor returns normally even when no session can be
	 * obtained.
	 */
	public RCSAProcessAlignmentHelper(HttpServletRequest request) {
		this.request = request;
		init(request);
	}

	/**
	 * Sets the local OpenPages session, services and request object.
	 */
	private void init(HttpServletRequest request) {
		// Any failure here is logged and swallowed, leaving the session and service fields null
		// for later calls.
		try {
			this.request = request;
			openpagesSession = HttpContext.getOpenpagesSession(request);
			rs = openpagesSession.getRepositoryService();
			ms = openpagesSession.getMetaDataService();

		} catch (Exception e) {
			LoggerFactory.getLogger().error("Exception in INIT" + e.getMessage());
		}
	}

	/**
	 * Resolves the library resource, runs the entity report for its id and stores the folded rows
	 * in libraryObjectTypeJSONMap. A null or empty report leaves the map as it was, and a
	 * libraryPath that StringUtil.isGood rejects does nothing at all.
	 */
	public void getLibraryData(String libraryPath, String rootContentType) throws Exception {
		Resource resource = null;
		try {
			if (StringUtil.isGood(libraryPath)) {
				// A business entity path is turned into the path of that entity's text file.
				// Example: "/Global/Unit" gives entity "Unit" and entityFullPath "Global/Unit", so
				// the path is "/_op_sox/Project/Default/BusinessEntity/Global/Unit/Unit.txt".
				if (rootContentType.equals("SOXBusEntity")) {
					String entity = libraryPath.substring(libraryPath.lastIndexOf("/") + 1, libraryPath.length());
					String entityFullPath = libraryPath.substring(libraryPath.indexOf("/") + 1, libraryPath.length());
					String library = "/_op_sox/Project/Default/BusinessEntity/" + entityFullPath + "/" + entity
							+ ".txt";
					resource = rs.getResource(library);
				} else {
					resource = rs.getResource(libraryPath);
				}
				// This id is both the report parameter and the parentId that
				// createListOfRiskControl gives every process item.
				String resourceId = "" + resource.getResourceId().getId();
				
				String cognosReportName =  request.getParameter(CC_PARAM_NAME_BE);
				Map<String, String[]> paramMap = new HashMap<String, String[]>();
				paramMap.put(REPORT_PARAM_2, new String[] { resourceId });
				logger.debug("cognosReport " + cognosReportName);
				logger.debug("request " + request);
				ArrayList<String[]> reportOutput = CognosUtils.getCognosReportOutput(request, cognosReportName, paramMap, NUM_COLS);
				logger.debug("reportOutput "+ reportOutput);
				if (reportOutput != null && reportOutput.size() > 0) {
					this.libraryObjectTypeJSONMap = createJSONObject(reportOutput, resourceId);
					for (Object element : reportOutput) {
						String[] strings = (String[]) element;
							logger.debug("before createJSONObject "+ strings[0]);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception occured : " + e);
			throw e;
		}
	}

	/**
	 * Returns the item list for one content type from the last getLibraryData run, or null if
	 * nothing was loaded or the type is not one of the three keys.
	 */
	public JSONObject getLibraryObjectData(String targetContentType) {
		JSONObject jsonObject = null;
		if (libraryObjectTypeJSONMap != null) {
			jsonObject = libraryObjectTypeJSONMap.get(targetContentType);
		}
		return jsonObject;
	}


	/**
	 * Builds a select-list JSON of risk assessments found one level down in the first resource
	 * set. The entry whose id string equals resourceId is flagged "selected". The "identifier"
	 * entry tells the consumer that "value" is the unique key. Exceptions are logged and rethrown.
	 */
	public JSONObject getAllAssessment(String resourceId) throws Exception {
		JSONObject result = new JSONObject();
		try {
			result.put("identifier", VALUE);
			result.put("label", "label");
			JSONArray items = new JSONArray();
			JSONObject item = null;
			new ResourceId(new Long(resourceId));
			List<ResourceSummary> riskAssessments = getRiskAssessments(ms.getContentTypeId("RiskAssessment"), 1, true,
					true, openpagesSession);
			logger.debug("RESULt : " + riskAssessments.size());
			for (Iterator iterator = riskAssessments.iterator(); iterator.hasNext();) {
				item = new JSONObject();
				ResourceSummary resource = (ResourceSummary) iterator.next();
				// Ids are compared as decimal strings, so resourceId "1234" selects the summary
				// whose id is 1234.
				String riskId = resource.getResourceId().getId() + "";
				item.put(VALUE, riskId);
				item.put("label", StringUtil.removeExtension(resource.getName()));
				if (resourceId.equals(riskId))
					item.put("selected", true);
				items.put(item);
			}
			result.put(ITEMS, items);
		} catch (Exception e) {
			logger.error("Exception occurred in  getAllAssessment : " + e);
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Runs the assessment report for resourceId and, when the assessment has a parent entity, the
	 * entity report for that entity. Both row sets are folded together into
	 * riskAssessmentObjectTypeJSONMap. Unlike getLibraryData, the map is replaced even when both
	 * reports are empty, and each type then maps to an empty item list.
	 */
	public void getRiskAssessmentData(String resourceId, String rootContentType) throws Exception {
		OpenpagesSession opSession = HttpContext.getOpenpagesSession(request);
		List<String[]> reportOutput = null;
		List<String[]> reportOutput1 = null;
		ArrayList<String[]> allObjects = new ArrayList<String[]>();
		String cognosReportName = request.getParameter(CC_PARAM_NAME_RA);
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put(REPORT_PARAM_1, new String[] { resourceId });
		logger.debug("cognosReport ra " + cognosReportName);
		reportOutput = CognosUtils.getCognosReportOutput(request, cognosReportName, paramMap, NUM_COLS);
		cognosReportName = request.getParameter(CC_PARAM_NAME_BE);
		paramMap = new HashMap<String, String[]>();
		// resourceId is parsed as an int here, so an id outside int range throws before any
		// association lookup.
		Resource ra = ObjectUtil.getCompleteResource(new ResourceId(new Integer(resourceId).intValue()), null, null,
				opSession);
		Resource entity = AssociationUtil.getParentEntity(ra, opSession);
		if (reportOutput != null) {
			allObjects.addAll(reportOutput);
		}
		if (entity != null) {
			// The entity report is run under the same request parameter as getLibraryData, so both
			// views come from one report definition.
			paramMap.put(REPORT_PARAM_2, new String[] { entity.getResourceId().toString() });
			logger.debug("cognosReport be " + cognosReportName);
			reportOutput1 = CognosUtils.getCognosReportOutput(request, cognosReportName, paramMap, NUM_COLS);
			allObjects.addAll(reportOutput1);
			logger.debug("entity id: " + entity.getResourceId().toString());
		}
		// Rows from both reports are merged before folding, so an object that both reports return
		// for the same parent still appears once.
		this.riskAssessmentObjectTypeJSONMap = createJSONObject(allObjects, resourceId);
	}

	/**
	 * Folds the same rows three times: processes with the given resource id as parent, risks with
	 * their row's process id as parent, and controls with their row's risk id as parent. The map
	 * keys are the content type names that the getters look up.
	 */
	private HashMap<String, JSONObject> createJSONObject(ArrayList<String[]> reportOutput, String resourceId)
			throws Exception {
		HashMap<String, JSONObject> objectTypeJSONMap = new HashMap<String, JSONObject>();
		// The parent column passed for processes is ignored, because createListOfRiskControl
		// substitutes resourceId for SOXProcess.
		JSONObject JsonProcess = createListOfRiskControl(reportOutput, PROCESS_ID_COL, PR_NAME00_COL,
				PR_DESCRIPTION_COL, PROCESS_ID_COL, resourceId, "SOXProcess");
		objectTypeJSONMap.put("SOXProcess", JsonProcess);
		JSONObject JsonRisk = createListOfRiskControl(reportOutput, RI_RISK_ID_COL, RI_NAME00_COL, RI_DESCRIPTION_COL,
				PROCESS_ID_COL, resourceId, "SOXRisk");
		objectTypeJSONMap.put("SOXRisk", JsonRisk);
		JSONObject JsonControl = createListOfRiskControl(reportOutput, CN_CONTROL_ID_COL, CN_NAME00_COL,
				CN_DESCRIPTION_COL, RI_RISK_ID_COL, resourceId, "SOXControl");
		objectTypeJSONMap.put("SOXControl", JsonControl);
		return objectTypeJSONMap;
	}

	/**
	 * Returns {identifier:"id", label:"label", items:[...]}. Each item id is
	 * "<objectId>-<parentId>", so one object under two parents gives two items, while repeated
	 * rows for the same pair give one. Example: rows (process 10, risk 20) and (process 10, risk
	 * 21) give one process item "10-<resourceId>" and risk items "20-10" and "21-10".
	 */
	private JSONObject createListOfRiskControl(ArrayList<String[]> reportOutput, int idCol, int nameCol, int descrCol,
			int parentIdCol, String resourceId, String objectType) throws Exception {
		JSONObject processList = new JSONObject();
		List<String> processIds = new ArrayList<String>();
		String value = null;
		String parentId = null;
		String idValue = null;
		try {
			processList.put("identifier", "id");
			processList.put("label", "label");
			JSONArray processes = new JSONArray();
			for (Object element : reportOutput) {
				String[] strings = (String[]) element;
				logger.debug(strings[idCol] + " " + strings[nameCol] + " " + strings[descrCol] + " "
						+ strings[parentIdCol]);

				value = strings[idCol];
				if (objectType.equals("SOXProcess")) {
					parentId = resourceId;
				} else {
					parentId = strings[parentIdCol];
				}
				idValue = value + "-" + parentId;
				// Rows whose own id or parent id fails StringUtil.isGood are skipped, so a process
				// row with no risk adds no risk item. The contains check is a linear scan of the
				// ids kept so far.
				if (StringUtil.isGood(value) && StringUtil.isGood(parentId) && !processIds.contains(idValue)) {
					logger.debug("inside if for createListOfRiskControl id: " + idValue);
					JSONObject process = new JSONObject();
					process.put("id", idValue);
					process.put(VALUE, value);
					// The label joins name and description with one space.
					process.put("label", strings[nameCol] + " " + strings[descrCol]);
					process.put(PARENTID, parentId);
					// Risk and control items also carry their rating columns as the raw report
					// strings.
					if (objectType.equals("SOXRisk")) {
						process.put("riskRating", strings[RI_RESIDUAL_RISK_RATING_COL]);
					} else if (objectType.equals("SOXControl")) {
						process.put("designEffectiveness", strings[CN_DESIGN_EFFECTIVENESS_COL]);
						process.put("operatingEffectiveness", strings[CN_OPERATING_EFFECTIVENES]);
					}
					processes.put(process);
					processIds.add(idValue);
				}
			}
			processList.put(ITEMS, processes);

		} catch (Exception e) {
			e.printStackTrace();
			LoggerFactory.getLogger().error("Exception in getData" + e.getMessage());
			throw e;
		}
		return processList;
	}

	/**
	 * Same lookup as getLibraryObjectData, but against the map filled by getRiskAssessmentData.
	 */
	public JSONObject getObjectTypeData(String rootContentType) {
		JSONObject jsonObject = null;
		if (riskAssessmentObjectTypeJSONMap != null) {
			jsonObject = riskAssessmentObjectTypeJSONMap.get(rootContentType);
			logger.debug(" jsonObject " + jsonObject);
		}

		return jsonObject;
	}

	/**
	 * Searches the hierarchy of the first set returned by getSets at the given depth and
	 * direction. It returns summaries of targetContentTypeId with custom properties and version.
	 * An empty set list makes get(0) throw IndexOutOfBoundsException.
	 */
	public static List<ResourceSummary> getRiskAssessments(ContentTypeId targetContentTypeId, int level, boolean topDown,
			boolean usePrimaryAssociations, OpenpagesSession opSession) throws Exception {
		MetaDataService metaDataService = opSession.getMetaDataService();
		RepositoryService repositoryService = opSession.getRepositoryService();
		List<ResourceSet> sets = repositoryService.getSets();
		ResourceSet resourceSet = sets.get(0);
		List<ResourceSummary> associations = new ArrayList<ResourceSummary>();
        HierFindResourceOptions options = new HierFindResourceOptions();
        boolean isTopDown = topDown;
        Map<ContentTypeId, ContentTypeCriteria> ctCriteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();
        HierarchyType hierType = metaDataService.getHierarchyType(resourceSet.getHierarchyType());
        hierType.getHierarchyTypeId();
        options.setLevel(level);
        options.setSetId(resourceSet.getSetId());
        options.setReturnType(targetContentTypeId);
        options.setIsTopDown(isTopDown);
        options.setHonorPrimaryAssociation(usePrimaryAssociations);
        options.setIncludeCustomProperties(true);
        options.setIncludeVersion(true);
        for (ContentTypeCriteria ctCriteria : ctCriteriaMap.values()) {
            if (ctCriteria != null) options.addCriteria(ctCriteria);
        }
		associations = repositoryService.findResources(options);
		return associations;
	}

	/**
	 * Associates the process with the assessment in set "SOX.ProjectDefault" unless the
	 * assessment's existing process associations already include it. Calling it twice for the same
	 * pair therefore adds one association. Errors are logged and rethrown.
	 */
	public void associateProcesses(String processId, String raId, OpenpagesSession opSession) throws Exception {
		MetaDataService ms = opSession.getMetaDataService();
		RepositoryService rs = opSession.getRepositoryService();
		ResourceId raResId = new ResourceId(new Long(raId));
		Resource raResource = rs.getResource(raResId);
		ArrayList processIds = new ArrayList();
		boolean associateProcess = true;
		try {
			List<ResourceSummary> associations = SolutionsObjectSearchUtil.getAssociations(raResId,
					raResource.getContentTypeId(), ms.getContentTypeId("SOXProcess"), true, false, opSession);
			// The scan continues after a match; any matching summary is enough to skip the add.
			for (Iterator iterator = associations.iterator(); iterator.hasNext();) {
				ResourceSummary processRes = (ResourceSummary) iterator.next();
				if (processRes.getResourceId().toString().equals(processId))
					associateProcess = false;
			}
			if (associateProcess) {
				// addAssociationsToSet takes a list of child ids, here holding just the one
				// process.
				processIds.add(new ResourceId(new Long(processId).longValue()));
				rs.getSets();
				SetId setId = rs.getSet("SOX.ProjectDefault").getSetId();
				rs.addAssociationsToSet(setId, raResId, processIds);
			}
		} catch (Exception e) {
			LoggerFactory.getLogger().error("Error creating associations in RCSA Alignment Helper " + e);
			throw e;
		}
	}

	/**
	 * Applies each item's change according to its flags. A deleted item that is not a library item
	 * moves to the parking object. A deleted library item is ignored. A library item is copied
	 * under its parent. Any other item of type SOXProcess is associated with the assessment. Plain
	 * risks and controls are left as they are. An exception stops the loop with earlier items
	 * already applied, and it is rethrown.
	 */
	public String saveProcessData(JSONObject processDataObject, String resourceId, String parkingEntityStr,
			String objectType) throws Exception {
		String objectResourceId = null;
		String objectParentId = null;

		try {
			JSONArray items = (JSONArray) processDataObject.get(ITEMS);
			JSONObject array_element = null;

			for (int i = 0; i < items.length(); i++) {
				array_element = (JSONObject) items.get(i);
				objectResourceId = (String) array_element.get(VALUE);

				// The deleted flag is tested first, so an item flagged both deleted and library is
				// neither moved nor copied.
				if (containsLibraryItem(array_element, DELETED_ITEM)) {
					logger.debug(
							"objectResourceId : " + objectResourceId + " : id " + ((String) array_element.get("id"))
									+ "parent :" + objectParentId);
					if (!containsLibraryItem(array_element, LIBRARY_ITEM)) {
						logger.debug("This item is deleted item :" + objectResourceId + " to be added to"
								+ parkingEntityStr);

						// The parking target depends on the type. With parkingEntityStr
						// "/Global/Unit": a process goes to
						// "/_op_sox/Project/Default/BusinessEntity/Global/Unit/Unit.txt", a risk
						// to ".../ICDocumentation/Processes/Global/Unit.txt", and a control to
						// ".../ICDocumentation/Risks/Global/Unit.txt".
						String library = "";
						if (objectType.equals("SOXProcess")) {
							String object = parkingEntityStr.substring(parkingEntityStr.lastIndexOf("/") + 1,
									parkingEntityStr.length());
							library = "/_op_sox/Project/Default/BusinessEntity/"
									+ parkingEntityStr.substring(parkingEntityStr.indexOf("/") + 1,
											parkingEntityStr.length())
									+ "/" + object + ".txt";
						} else if (objectType.equals("SOXRisk")) {
							library = "/_op_sox/Project/Default/ICDocumentation/Processes/"
									+ parkingEntityStr.substring(parkingEntityStr.indexOf("/") + 1,
											parkingEntityStr.length())
									+ ".txt";
						} else if (objectType.equals("SOXControl")) {
							library = "/_op_sox/Project/Default/ICDocumentation/Risks/"
									+ parkingEntityStr.substring(parkingEntityStr.indexOf("/") + 1,
											parkingEntityStr.length())
									+ ".txt";
						}

						ResourceId parkId = rs.getResource(library).getResourceId();
						objectParentId = (String) array_element.get(PARENTID);
						logger.debug("Library item  " + objectResourceId + " : to be deleted from parent id  :"
								+ objectParentId + " to be added to id : " + parkId.getId());
						// Moves the item from the parent given in the payload to the parking
						// object.
						RCSAProcessAlignHelperCreationUtil.changeAssociations(objectResourceId, objectType, objectParentId,
								(parkId.getId() + ""), openpagesSession);
					}
				} else if (containsLibraryItem(array_element, LIBRARY_ITEM)) {
					logger.debug("This item is library item :" + objectResourceId);
					objectParentId = (String) array_element.get(PARENTID);
						// If the parent was itself a library item copied earlier on this instance,
						// the copy's id is used so the child attaches to the new copy. Example:
						// process 500 was copied to 900, so risk 600 with parentId 500 is copied
						// under 900.
						if(objectCopied.containsKey(objectParentId)){
							objectParentId = objectCopied.get(objectParentId);
							logger.debug("This was created item  parent id  :" + objectParentId);
						}
						logger.debug("Library item  " + objectResourceId + " : to be added to parent id  :" + objectParentId);
						ResourceId objectId = RCSAProcessAlignHelperCreationUtil.copyLibraryObjectToEntity(objectResourceId, objectParentId,
								openpagesSession);
						logger.debug("Created object id " + objectId.getId());
						// Recorded so that children saved later and the update pass address the
						// copy.
						objectCopied.put(objectResourceId, objectId.getId() + "");
				} else if (objectType.equals("SOXProcess")) {
						objectParentId = (String) array_element.get(PARENTID);
						associateProcesses(objectResourceId, objectParentId, openpagesSession);
				}
			}

		} catch (Exception e) {
			logger.error("Exception occured in RCSAProcessAlignmentHelper saveProcessData method: " + e);
			e.printStackTrace();
			throw e;
		}
		return "success";
	}

	 /**
	  * Order: structural save, owner check, assessment field update, per-item field updates, then
	  * emails. owners holds owner property names for the assessment, process, risk and control,
	  * and propertiesToUpdate holds field lists in the same order. Both arrays need at least four
	  * entries, because the debug lines build their strings, and index 0 to 3, even when debug
	  * logging is off.
	  */
	 public String saveAndUpdateProcessData(JSONObject processDataObject, String resourceId,
				String parkingEntityStr, String objectType, String[] owners, String[] propertiesToUpdate) throws Exception {
			String objectResourceId = null;
			try {
				logger.debug(" owner properties  " + owners[0] + " , " + owners[1] + " , " + owners[2] +  " , " + owners[3]);
				logger.debug(" update properties  " + propertiesToUpdate[0] + " , " + propertiesToUpdate[1] + " , " + propertiesToUpdate[2] +  " , " + propertiesToUpdate[3]);
				saveProcessData(processDataObject, resourceId, parkingEntityStr, objectType);
				JSONArray items = null;
				JSONObject array_element = null;
				
				boolean ownersDefined = checkOwners(processDataObject,
						resourceId, objectType, owners);
				// "ownermissing" is returned after the structural changes are already applied, and
				// those remain.
				if (!ownersDefined) return "ownermissing";
				
				updateObject(resourceId, propertiesToUpdate[0]);
				items = (JSONArray) processDataObject.get(ITEMS);
				
				for (int i = 0; i < items.length(); i++) {
					array_element = (JSONObject) items.get(i);
					objectResourceId = (String) array_element.get(VALUE);
					if (!containsLibraryItem(array_element, DELETED_ITEM)) {
						if (containsLibraryItem(array_element, LIBRARY_ITEM)) {
							// Library items are updated through the copy id recorded by
							// saveProcessData.
							String resoId = objectCopied.get(objectResourceId);
							saveObject(resoId, objectType, propertiesToUpdate[1], propertiesToUpdate[2], propertiesToUpdate[3]);
						} else {
							logger.debug("before save item  " + objectResourceId);
							saveObject(objectResourceId, objectType, propertiesToUpdate[1], propertiesToUpdate[2], propertiesToUpdate[3]);
						}
					}
					// sendEmail acts only for SOXRisk, so with objectType SOXProcess this call has
					// no effect.
					sendEmail(objectResourceId, objectType, owners);
				}

			} catch (Exception e) {
				logger.error("Exception occured in RCSAProcessAlignmentHelper saveAndUpdateProcessData method: " + e);
				e.printStackTrace();
				throw e;
			}
			return "success";
		}
	 
	 /**
	  * Same flow as saveAndUpdateProcessData for the risk list. processDataObject is only read to
	  * skip field updates for risks whose process is flagged deleted.
	  */
	 public String saveAndUpdateRiskData(JSONObject processDataObject, JSONObject riskDataObject, String resourceId,
				String parkingEntityStr, String objectType, String[] owners, String[] propertiesToUpdate) throws Exception {
			String objectResourceId = null;

			try {
				logger.debug(" owner properties  " + owners[0] + " , " + owners[1] + " , " + owners[2] +  " , " + owners[3]);
				logger.debug(" update properties  " + propertiesToUpdate[0] + " , " + propertiesToUpdate[1] + " , " + propertiesToUpdate[2] +  " , " + propertiesToUpdate[3]);
				saveProcessData(riskDataObject, resourceId, parkingEntityStr, objectType);
				JSONArray items = null;
				JSONObject array_element = null;
				
				boolean ownersDefined = checkOwners(riskDataObject,
						resourceId, objectType, owners);
				if (!ownersDefined) return "ownermissing";
				
				updateObject(resourceId, propertiesToUpdate[0]);
				items = (JSONArray) riskDataObject.get(ITEMS);
				
				for (int i = 0; i < items.length(); i++) {
					array_element = (JSONObject) items.get(i);
					objectResourceId = (String) array_element.get(VALUE);
					boolean isDeleted = containsLibraryItem(array_element, DELETED_ITEM); 
					if (!isDeleted && !checkRiskParentDeleted(processDataObject, array_element)) {
						if (containsLibraryItem(array_element, LIBRARY_ITEM)) {
							String resoId = objectCopied.get(objectResourceId);
							saveObject(resoId, objectType, propertiesToUpdate[1], propertiesToUpdate[2], propertiesToUpdate[3]);
						} else {
							logger.debug("before save item  " + objectResourceId);
							saveObject(objectResourceId, objectType, propertiesToUpdate[1], propertiesToUpdate[2], propertiesToUpdate[3]);
						}
					}
					// Emails go to every risk not itself flagged deleted, using the copy id for
					// library items. A risk under a deleted process is not updated but its owner
					// is still emailed.
					if(!isDeleted) {
						sendEmail(containsLibraryItem(array_element, LIBRARY_ITEM) ? objectCopied.get(objectResourceId) : objectResourceId, objectType, owners);
					}
				}

			} catch (Exception e) {
				logger.error("Exception occured in RCSAProcessAlignmentHelper saveAndUpdateProcessData method: " + e);
				e.printStackTrace();
				throw e;
			}
			return "success";
		}
	 
	    /**
	     * True when some process item's value, meaning the object id and not the "id-parent"
	     * string, equals the risk's parentId and that process is flagged deleted "true". Any JSON
	     * error is printed and treated as not deleted.
	     */
	    private boolean checkRiskParentDeleted(JSONObject processDataObject, JSONObject array_element) {
	    	try {
		    	String parentId = (String)array_element.get(PARENTID);
		    	String processId = null;
	            if( parentId != null) {
						JSONArray temp_items = (JSONArray) processDataObject.get(ITEMS);
						JSONObject temp_array_element = null;

						for (int i = 0; i < temp_items.length(); i++) {
							temp_array_element = (JSONObject) temp_items.get(i);
							processId = (String) temp_array_element.get(VALUE);
							if(parentId.equals(processId) && temp_array_element.get(DELETED_ITEM) != null && temp_array_element.get(DELETED_ITEM).equals("true")) {
								   return true;
							}
						}
	            }
	    	} catch(Exception ex) {
	    		ex.printStackTrace();
	    	}
	    	return false;
	    }

		/**
		 * Same flow for controls. A control is skipped for field updates when its risk, or that
		 * risk's process, is flagged deleted. sendEmail has no effect for SOXControl.
		 */
		public String saveAndUpdateControlData(JSONObject processDataObject, JSONObject riskDataObject, JSONObject controlDataObject, String resourceId,
				String parkingEntityStr, String objectType, String[] owners, String[] propertiesToUpdate) throws Exception {
			String objectResourceId = null;
			try {
				logger.debug(" owner properties  " + owners[0] + " , " + owners[1] + " , " + owners[2] +  " , " + owners[3]);
				logger.debug(" update properties  " + propertiesToUpdate[0] + " , " + propertiesToUpdate[1] + " , " + propertiesToUpdate[2] +  " , " + propertiesToUpdate[3]);
				saveProcessData(controlDataObject, resourceId, parkingEntityStr, objectType);
				JSONArray items = null;
				JSONObject array_element = null;
				boolean ownersDefined = checkOwners(controlDataObject,
						resourceId, objectType, owners);
				if(!ownersDefined) return "ownermissing";
				
				updateObject(resourceId, propertiesToUpdate[0]);
				items = (JSONArray) controlDataObject.get(ITEMS);
				for (int i = 0; i < items.length(); i++) {
					array_element = (JSONObject) items.get(i);
					objectResourceId = (String) array_element.get(VALUE);
					if (!containsLibraryItem(array_element, DELETED_ITEM)
							&& !checkControlParentDeleted(processDataObject, riskDataObject, array_element)) {
						if (containsLibraryItem(array_element, LIBRARY_ITEM)) {
							String resoId = objectCopied.get(objectResourceId);
							saveObject(resoId, objectType, propertiesToUpdate[1], propertiesToUpdate[2], propertiesToUpdate[3]);
						} else {
							logger.debug("before save item  " + objectResourceId);
							saveObject(objectResourceId, objectType, propertiesToUpdate[1], propertiesToUpdate[2], propertiesToUpdate[3]);
						}
					} 
					sendEmail(objectResourceId, objectType, owners);
				}

			} catch (Exception e) {
				logger.error("Exception occured in RCSAProcessAlignmentHelper saveAndUpdateProcessData method: " + e);
				e.printStackTrace();
				throw e;
			}
			return "success";
		}

		/**
		 * Returns at the first risk item whose value equals the control's parentId. It returns
		 * true if that risk is flagged deleted and otherwise defers to the process check for that
		 * risk. If the same risk appears under processes 10 and 11, only the first entry's process
		 * is checked.
		 */
		private boolean checkControlParentDeleted(JSONObject processDataObject, JSONObject riskDataObject, JSONObject array_element) {
	    	try {
		    	String parentId = (String)array_element.get(PARENTID);
		    	String riskId = null;
	            if( parentId != null) {
						JSONArray temp_risk_items = (JSONArray) riskDataObject.get(ITEMS);
						JSONObject temp_array_element = null;

						for (int i = 0; i < temp_risk_items.length(); i++) {
							temp_array_element = (JSONObject) temp_risk_items.get(i);
							riskId = (String) temp_array_element.get(VALUE);
							if(parentId.equals(riskId)) {
								try {
									if(temp_array_element.get(DELETED_ITEM) != null && temp_array_element.get(DELETED_ITEM).equals("true")) {
										return true;
									}
								else return checkRiskParentDeleted(processDataObject, temp_array_element);
								}catch(Exception ex) {
									ex.printStackTrace();
									return checkRiskParentDeleted(processDataObject, temp_array_element);
								}
							}
						}
	            }
	    	} catch(Exception ex) {
	    		ex.printStackTrace();
	    	}
	    	return false;
	    }


	   /**
	    * Returns false when the assessment's owner property is empty. Otherwise every item not
	    * flagged deleted needs the owner property of its type, and the first item without one
	    * returns false. If the assessment has an owner and the list is empty, the result is true.
	    * Errors are rethrown.
	    */
	   private boolean checkOwners(JSONObject processDataObject,
				String resourceId, String objectType, String[] owners)
				throws Exception {

			JSONObject array_element = null;
			String objectResourceId = null;
			try {
				boolean raOwnerDefined = checkOwnerDefined(resourceId,
						owners[0]);
				logger.debug("raOwnerDefined  " + raOwnerDefined + " for " + resourceId);
				
				if (raOwnerDefined) {
					boolean ownerDefined = false;
					JSONArray items = (JSONArray) processDataObject.get(ITEMS);
					for (int i = 0; i < items.length(); i++) {
						array_element = (JSONObject) items.get(i);
						objectResourceId = (String) array_element.get(VALUE);

							if (!containsLibraryItem(array_element, DELETED_ITEM)) {
							if (containsLibraryItem(array_element, LIBRARY_ITEM)) {
								// Library items are checked through their copy, since the library
								// original is not the object placed in the assessment.
								String resoId = objectCopied
										.get(objectResourceId);
								ownerDefined = checkOwnerForObject(resoId,
										objectType, owners);
								if (!ownerDefined)
									return false;
							} else {
								logger.debug("before save item  "
										+ objectResourceId);
								ownerDefined = checkOwnerForObject(
										objectResourceId, objectType, owners);
								if (!ownerDefined)
									return false;

							}
						}
					}
				 return true;
				}

			} catch (Exception e) {
				logger.error("Exception occured in RCSAProcessAlignmentHelper saveProcessData method: " + e);
				e.printStackTrace();
				throw e;
			}

			return false;
		}

	    /**
	     * True only when ownerProp is non-null, the resource has that property, and its value's
	     * string passes StringUtil.isGood. A null ownerProp returns false without loading the
	     * resource. A non-numeric id throws, and the exception is rethrown.
	     */
	    private boolean checkOwnerDefined(String resourceId,
				String ownerProp) throws Exception {
			
    		try {
				if(ownerProp != null) {
				Resource resource = rs.getResource(new ResourceId(new Long(resourceId).longValue()));
				Property owner = ResourceUtils.getProperty(resource, ownerProp);
				if(owner != null && owner.getValue()!=null && 
						StringUtil.isGood(owner.getValue().toString())) {
					logger.debug("owner defined  for " + resourceId);
					return true;
				}
				}
			} catch (Exception e) {
				logger.error("Exception occured in checkOwnerDefined method: " + e);
				e.printStackTrace();
				throw e;
			}
    		logger.debug("owner not defined  for "+resourceId);
			return false;
		}
		
		/**
		 * Picks the owner property for the type from owners[1] to owners[3]. An unknown type
		 * returns false, which makes checkOwners fail.
		 */
		private boolean checkOwnerForObject(String objectResourceId,
				String objectType, String[] owners) throws Exception {
			if (objectType.equals("SOXProcess"))
				return checkOwnerDefined(objectResourceId, owners[1]);
			else if (objectType.equals("SOXRisk")){
				boolean isOwnerDefined = checkOwnerDefined(objectResourceId, owners[2]);
				return isOwnerDefined;
			}else if (objectType.equals("SOXControl"))
				return checkOwnerDefined(objectResourceId, owners[3]);
			else
				return false;
		}

		/**
		 * Only risks get mail, and only when their owner property is set. The owner check runs
		 * outside the try, so its failure propagates, while any error in building or sending the
		 * mail is only logged.
		 */
		private void sendEmail(String objectResourceId, String objectType,
				String[] owners) throws Exception {
			if(objectType.equals("SOXRisk")) {
				boolean isOwnerDefined = checkOwnerDefined(objectResourceId, owners[2]);
				try {
					if(isOwnerDefined) {
						NotificationUtil notificationUtil = new NotificationUtil(openpagesSession);
							Resource risk = ObjectUtil.getCompleteResource(
									new ResourceId(
											new Integer(objectResourceId)
													.intValue()), null, null,
									openpagesSession);
							Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil
									.createActorContent(risk, owners[2], "SOXRisk");
							ArrayList<EmailProperty> emailProps = 
									notificationUtil.createEmailPropsForEmail(
											actorContent, EMAIL_CONTENT_KEY, EMAIL_SUBJECT_KEY);
							notificationUtil.sendEmails(emailProps);
					}
				} catch(Exception e) {
					logger.error("Error sending email to Risk Owner: " + e.getMessage(), e);
				}
			}
		}

		/**
		 * Picks the field list for the type. An unknown type updates nothing.
		 */
		private void saveObject(String objectResourceId, String objectType,
				String processProperty,String riskProperty, String controlProperty) throws Exception {
			if (objectType.equals("SOXProcess"))
				updateObject(objectResourceId, processProperty);
			else if (objectType.equals("SOXRisk")){
				updateObject(objectResourceId, riskProperty);
			}else if (objectType.equals("SOXControl"))
				updateObject(objectResourceId, controlProperty);
		}

		/**
		 * Checks out the resource, applies the "name=value;name=value" field list and checks it back in.
		 */
		private void updateObject(String objectResourceId, String riskProperty) throws Exception {
				// The argument is a list in the form "name=value;name=value". Checkout failures
				// are rethrown. Any failure after checkout cancels the checkout before rethrowing,
				// so the resource is not left checked out. If checkout itself failed, the cancel
				// attempt's exception is caught and logged.
				logger.debug("in  updateObject " + objectResourceId + " riskProperty " + riskProperty);
				// Values cannot contain a semicolon. For "a=b=c" only "b" is used, and for "a" or
				// "a=" the value is "".
				String[] fieldsToUpdate = riskProperty.split("\\;");
				Resource resource = null;
				try {
					try {
						 resource = rs.checkoutFile(new ResourceId(Long.valueOf(objectResourceId)));
						logger.debug("Resource id currently getting update is "+resource.getResourceId());
					} catch (Throwable t) {
						LoggerFactory.getLogger().error("Sever error occurred while checking out"+t.getMessage());
						throw t;
					}
					if(resource!= null) {
							for (String fieldDetail : fieldsToUpdate) {
								String[] fieldNameSplit = fieldDetail.split("\\=");
								String fieldNameString = fieldNameSplit[0];
								String fieldValue = "";
								if(fieldNameSplit.length >1){
									fieldValue = fieldNameSplit[1];
								}
								logger.debug("updating : "+fieldNameString);
								logger.debug("fieldValue : "+fieldValue);
								updateResourceProperty(resource, fieldNameString, fieldValue);
							}
							logger.debug("STEP VI");
							// The property changes are checked in with an empty content stream.
							rs.checkinFile(resource,new ByteArrayInputStream(new byte[0]));
					}
				}catch (Throwable t) {
					LoggerFactory.getLogger().error("Throwable Exception1:"+t.getMessage());
					LoggerFactory.getLogger().error("***************************************************");
					t.printStackTrace();
					try {
						rs.cancelFileCheckout(resource.getResourceId());
					} catch (Exception  e) {
						e.printStackTrace();
						LoggerFactory.getLogger().error("Severe error occured while updating........"+e.getMessage());
					}
					throw t;
				}
			} 

		 
		/**
		 * A property missing from the resource throws, which aborts the whole field list and
		 * cancels the checkout in updateObject.
		 */
		private void updateResourceProperty(Resource resource, String propertyNameStr, String newValue) throws Exception
		{
			Property property = ResourceUtils.getProperty(resource, propertyNameStr);
			if (property == null)
			{
				throw new Exception("Property: " + propertyNameStr + " New value "+ newValue + " does not exist for resource:"
						+ resource.getName());
			}
			PropertyType pType = property.getPropertyType();
			int dataType = pType.getDataType();
			property.getValue();
			// data types 3 and 4 take the value as a string, 7 is an enumeration
			if (dataType == 3 || dataType == 4)
			{
				logger.debug("setting string :"+newValue);
				property.setValue(newValue);
			}
			else if(dataType == 7){
				
				// Enumerations are matched by value name, and the matching entry's integer value
				// is stored. If no name matches newValue, the property is set to null, which
				// clears the selection.
				EnumType enumType = pType.getEnumType();
				ArrayList enumValList = enumType.getValues();
				Integer selected = null;
				for(int i = 0;i < enumValList.size();i++){
					EnumVal enumVal = (EnumVal)enumValList.get(i);
					if(enumVal.getName().equals(newValue)){
						selected = enumVal.getValue();
						property.setValue(selected);
						logger.debug("property enum selected :"+newValue);
						break;
					}
				}
				if(selected==null){
					logger.debug("property enum null :"+newValue);
					property.setValue(selected);
				}
			}else{
			
				// Any other data type throws, so one unsupported field in a list stops the update.
				LoggerFactory.getLogger().error("exception here :"+propertyNameStr);
				throw new Exception("Update not supported for property data type for property " + propertyNameStr);
			}
		}



	/**
	 * Despite its name, this tests any flag. It is true only when the value equals the string
	 * "true", so a JSON boolean true does not count. A missing key or a read error gives false.
	 */
	private boolean containsLibraryItem(JSONObject array_element, String attribute) {
		try {
			if (array_element.get(attribute) != null && array_element.get(attribute).equals("true"))
				return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
}

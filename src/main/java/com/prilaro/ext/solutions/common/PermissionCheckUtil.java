package com.prilaro.ext.solutions.common;

import com.prilaro.ext.solutions.report.ResourceUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.application.util.ObjectUtil;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.AccessDeniedException;
import com.prilaro.sdk.repository.Acl;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceNotFoundException;
import com.prilaro.sdk.security.ActorId;
import com.prilaro.sdk.security.SecurityService;
import com.prilaro.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility functions to check permission on a policy or PRC
 */
public class PermissionCheckUtil {
	
	/**
	 * This function checks if current login user can edit current policy.
	 * Need to check if criteria designated to edit policy has been met and
	 * check if user field designated to be able to edit policy contains current login user
	 * 
	 * @param policy policy object
	 * @param username : current login user
	 * @return true if policy is editable. Otherwise, false.
	 */
	public static boolean isPolicyEditable(Resource policy, Resource prc, String username, RepositoryService rs, MetaDataService mds, OpenpagesSession opSession) throws Exception {
		
		boolean isEditable = false;
		
		String[] editPolicyCriterias = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "Policy Criteria to Edit Policy", "", opSession).split("\\|");
		if(isCriteriaMet(policy, editPolicyCriterias)) {
			if(canPolicyUserEdit(policy, prc, username, opSession) || canPRCUserEdit(policy, prc, username, rs, mds, opSession)) {
				isEditable = true;
			}
		}
		
		return isEditable;
	}
	
	/**
	 * Returns true when the user is named in one of the "Policy.Bundle.Field" entries of "Users
	 * Able to Edit Policy". Entries that begin with any other object name are ignored here.
	 */
	public static boolean canPolicyUserEdit(Resource policy, Resource reviewComment, String username, OpenpagesSession opSession) throws Exception {
		
		boolean canPolicyUserEdit = false;
		String userFieldValue = "";
		
		// Entries are separated by "|" and each needs at least three dot-separated parts. Extra
		// parts are ignored.
		String[] usersAbleEditFields = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "Users Able to Edit Policy", "", opSession).split("\\|");
		
		String[] reviewPRCTypes = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "Review PRC Types", "", opSession).split(",");
		List<String> reviewPRCTypeList = Arrays.asList(reviewPRCTypes);
		
		for(int i = 0; i < usersAbleEditFields.length; i++) {
			String registryValue = usersAbleEditFields[i].trim();
			
			if(StringUtil.isGood(registryValue)) {
			
	    		String[] descFields = registryValue.split("\\.");
	    		
	    		if(descFields.length >= 3) {
	    			
	    		    String objectTypeName = descFields[0];
		    		String bundleTypeName = descFields[1];
		    		String propertyTypeName = descFields[2];
		    		
		    		if(StringUtil.isGood(objectTypeName) && StringUtil.isGood(bundleTypeName) && StringUtil.isGood(propertyTypeName)) {
		    			if("Policy".equals(objectTypeName)) {
		    				userFieldValue = ResourceUtil.getPropertyValue(policy, bundleTypeName + "." + propertyTypeName);
		    				
		    				if(username.equals(userFieldValue)) {
		    					// Without a review comment, a match on the policy is enough. With
		    					// one, the comment must also be of a configured review PRC type,
		    					// so a policy user gets no edit rights through approval-only PRCs.
		    					if(reviewComment == null) {
		    						canPolicyUserEdit = true;
		    						break;
		    					} else {
		    						String[] prcTypeField = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "PRC Type Field", "", opSession).split("\\.");
		    						if(prcTypeField.length >=2) {
		    							String prcTypeValue = ResourceUtil.getPropertyValue(reviewComment, prcTypeField[0] + "." + prcTypeField[1]);
		    							if(reviewPRCTypeList.contains(prcTypeValue)) {
		    								canPolicyUserEdit = true;
		    								break;
		    							}
		    						}
		    					}
		    				}
		    			}
		    		}
				}
			}
		}
		
		return canPolicyUserEdit;
	}
	
	/**
	 * Returns true when the user is named in a "PolicyReviewComment.Bundle.Field" entry on a
	 * review-type PRC. Without a specific comment, every PRC returned by getIncludedPRCs is
	 * searched and the first match returns.
	 */
	public static boolean canPRCUserEdit(Resource policy, Resource reviewComment, String username, RepositoryService rs, MetaDataService mds, OpenpagesSession opSession) throws Exception {
		
		boolean canPRCUserEdit = false;
				
		String[] usersAbleEditFields = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "Users Able to Edit Policy", "", opSession).split("\\|");
				
		String[] registryPRCTypes = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "Review PRC Types", "", opSession).split(",");
		List<String> registryPRCTypeList = Arrays.asList(registryPRCTypes);
		
		if(registryPRCTypeList.size() == 0) {
			return false;
		}
		
		List<Resource> prcObjectList = new ArrayList<Resource>();
		if(reviewComment != null) {
			prcObjectList.add(reviewComment);
		} else {
			prcObjectList  = ResourceUtil.getIncludedPRCs(policy, rs, mds);
		}
		
		if(prcObjectList.size() == 0) {
			return false;
		}
		
		for(Resource prc: prcObjectList) {
			for(int i = 0; i < usersAbleEditFields.length; i++) {
				String registryValue = usersAbleEditFields[i].trim();
				
				if(StringUtil.isGood(registryValue)) {
				
		    		String[] descFields = registryValue.split("\\.");
		    		
		    		if(descFields.length >= 3) {
		    			
		    		    String objectTypeName = descFields[0];
			    		String bundleTypeName = descFields[1];
			    		String propertyTypeName = descFields[2];
			    		
			    		if(StringUtil.isGood(objectTypeName) && StringUtil.isGood(bundleTypeName) && StringUtil.isGood(propertyTypeName)) {
			    			if("PolicyReviewComment".equals(objectTypeName)) {
			    				
			    				String userFieldValue = ResourceUtil.getPropertyValue(prc, bundleTypeName + "." + propertyTypeName);
			    				
			    				// Both the user field and the PRC type are read from the same PRC.
			    				// A user named on one PRC does not gain rights through a different
			    				// PRC's type.
			    				if(username.equals(userFieldValue)) {
			    					
			    					String[] prcTypeField = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "PRC Type Field", "", opSession).split("\\.");
		    						if(prcTypeField.length >=2) {
		    							String reviewPRCTypeValue = ResourceUtil.getPropertyValue(prc, prcTypeField[0] + "." + prcTypeField[1]);
		    							if(registryPRCTypeList.contains(reviewPRCTypeValue)) {
		    								return true;
		    							}
		    						}
			    				}
			    			}
			    		}
					}
				}
			}
		}
		
		return canPRCUserEdit;
	}
	
	/**
	 * This function determines if criteria set in policy level has been met. The registry attribute
	 * returns a set of fields and values and this function will check against these fields and values
	 * in the policy. If all fields and values are met, this function returns true. Otherwise, it
	 * returns false.
	 * 
	 * @param resource Resource on which criteria has been set
	 * @param criterias Registry attribute in policy creator stating criteria to be met
	 * @return true if criteria has been met. Otherwise, false will be returned. 
	 * @throws Exception
	 */
	public static boolean isCriteriaMet(Resource resource, String[] criterias) throws Exception {
		
		Map<String,List<String>> registryMap = new HashMap<String, List<String>>();
		Map<String,String> policyMap = new HashMap<String, String>();
		
		//for each value get the field values
		for(int i = 0; i < criterias.length; i++) {
			String criteria = criterias[i].trim();
			
			if(StringUtil.isGood(criteria)) {
				String[] descFields = criteria.split("\\.");
	    		if(descFields.length < 2) {
	    			return false;
	    		}
	    		String bundleTypeName = descFields[0];
	    		
	    		if(StringUtil.isGood(bundleTypeName) && StringUtil.isGood(descFields[1])) {
		    		if(descFields[1].indexOf('=') < 0) {
		    			return false;
		    		}
		    		String[] fieldValues = descFields[1].split("=");
		    		String fieldName = fieldValues[0];
		    		String key = bundleTypeName + "." + fieldName;
		    		String registryFieldValue = "";
		    		if(fieldValues.length >= 2) {
		    			registryFieldValue = fieldValues[1];
		    		}
		    		
		    		if(registryMap.containsKey(key)) {
		    			List<String> criteriaValueList = registryMap.get(key);
		    			if(!criteriaValueList.contains(registryFieldValue)) {
		    				criteriaValueList.add(registryFieldValue);
		    			}
		    		}else{
		    			List<String> criteriaValueList = new ArrayList<String>();
		    			criteriaValueList.add(registryFieldValue);
		    			registryMap.put(key, criteriaValueList);
		    		}
		    		
		    		if(!policyMap.containsKey(key)) {
		    			policyMap.put(key, ResourceUtil.getPropertyValue(resource, bundleTypeName + "." + fieldName));
		    		}
	    		}
			}		
		}
		
		// now compare if the field values in the policy matches with the registry values
		boolean isCriteriaMet = true;
		Iterator it = registryMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			String fieldName = (String) pairs.getKey();
			List<String> criteriaValueList = (List<String>) pairs.getValue();
			String actualValue = policyMap.get(fieldName);
			
			if(!criteriaValueList.contains(actualValue)) {
				isCriteriaMet = false;
				break;				
			}
		}	

		return isCriteriaMet;
		
	}

	/**
	 * Uses the separate "Users Able to Edit PRC" setting and does not check the PRC type. Any
	 * match on any candidate PRC returns true at once.
	 */
	public static boolean canUserEditPRC(Resource policy, Resource reviewComment, String username, RepositoryService rs, MetaDataService mds, OpenpagesSession opSession) throws Exception {
		
		String[] usersAbleEditPRC = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "Users Able to Edit PRC", "", opSession).split("\\|");
		
		List<Resource> prcObjectList = new ArrayList<Resource>();
		if(reviewComment != null) {
			prcObjectList.add(reviewComment);
		} else {
			prcObjectList  = ResourceUtil.getIncludedPRCs(policy, rs, mds);
		}
		
		if(prcObjectList.size() == 0) {
			return false;
		}
		
		for(Resource prc: prcObjectList) {
			for(int i = 0; i < usersAbleEditPRC.length; i++) {
				String registryValue = usersAbleEditPRC[i].trim();
				
				if(StringUtil.isGood(registryValue)) {
		    		String[] fields = registryValue.split("\\.");   
		    		if(fields.length >= 3) {
		    			    String objectTypeName = fields[0];
		    		    	String bundleTypeName = fields[1];
		    		   	    String propertyTypeName = fields[2];
		    		    if(StringUtil.isGood(objectTypeName) && StringUtil.isGood(bundleTypeName) && StringUtil.isGood(propertyTypeName)) {
		    		    	String userFieldValue = "";
		    		    	// "Policy" entries always read from the policy, even while looping
		    		    	// over PRCs, so they give the same answer for every PRC. Any other
		    		    	// object name leaves the value as "".
		    		    	if("Policy".equals(objectTypeName)) {
		    		    		userFieldValue = ResourceUtil.getPropertyValue(policy, bundleTypeName + "." + propertyTypeName);
		    		    	} else if("PolicyReviewComment".equals(objectTypeName)) {
		    		    		userFieldValue = ResourceUtil.getPropertyValue(prc, bundleTypeName + "." + propertyTypeName); 
		    		    	}
		    		    	
		    		    	if(username.equals(userFieldValue)) {
		    		    		return true;
		    		    	}
		    		    }
		    		}
	    		}
			}
		}
		
		return false;
	}
		
	
	/**
	 * This function determines if current login user has access to a policy library
	 * 
	 * @param opSession    Current openpages session 
	 * @param policyLibrary Object name of policy library
	 * @return true if current login user has access to current policy library
	 * @throws Exception
	 */
	public static boolean canAccessPolicyLibrary(OpenpagesSession opSession, String policyLibrary) throws Exception {
		boolean hasAccess = false;
		String username = opSession.getInfo().getUserName();
		SecurityService secService = opSession.getSecurityService();
		RegistrySettings globalSettings = PolicyRegistryUtil.getGlocalSettings(opSession);
		String libFullPath = SolutionsObjectSearchUtil.getEntityFullPath(globalSettings, policyLibrary, opSession);
		
		RepositoryService rs = opSession.getRepositoryService();
		try
		{
			Resource lib = rs.getResource(libFullPath);
			ActorId actorId = secService.getUser(username).getActorId();
			Acl acl = rs.getEffectiveResourceAcl(actorId, lib.getResourceId());
			// Reads the effective ACL for this user's actor id rather than the session's own
			// permissions.
			hasAccess = ObjectUtil.hasAccess(acl, "canRead");
		}catch(AccessDeniedException e) {
			hasAccess = false;
		}catch(ResourceNotFoundException e) {
			hasAccess = false;
		}

		return hasAccess;
	}
	
	/**
	 * Function to check if current login user has access to either expired or draft policy library
	 * 
	 * @param opSession     Current Openpages session
	 * @return true if current login user has access to either expired library or draft library
	 * @throws Exception
	 */
	public static boolean canAccessDraftOrExpiredPolicyLibrary(OpenpagesSession opSession) throws Exception {
		// The draft library is checked first. The expired library is only looked up when the draft
		// check fails, because || stops at the first true result.
		return canAccessPolicyLibrary(opSession, "/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library") || canAccessPolicyLibrary(opSession, "/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library");
	}
}

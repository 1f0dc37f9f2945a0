package com.prilaro.ext.solutions.common;

import com.prilaro.ext.solutions.report.ResourceUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility functions to retrieve registry attributes at PRC level
 *
 */
public class PRCRegistryUtil {
	
	/**
	 * Returns true when the review comment's PRC type, read from the field named in the registry,
	 * is one of the configured "Review PRC Types".
	 */
	public static boolean getIsReviewPRC(Resource policy, Resource reviewComment, OpenpagesSession opSession) throws Exception {
		
		// Only the first two dot-separated segments of "PRC Type Field" are used, e.g.
		// "Bundle.Type.Extra" reads "Bundle.Type". With fewer than two segments the method returns
		// false without reading the comment.
		String[] prcTypeField = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "PRC Type Field", "", opSession).split("\\.");
		// The match is an exact, case-sensitive comparison against each comma-separated entry.
		// Entries are not trimmed, so "A, B" yields " B".
		String[] reviewPRCTypes = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "Review PRC Types", "", opSession).split(",");
		
		List<String> reviewPRCTypeList = Arrays.asList(reviewPRCTypes);	
		
		if(prcTypeField.length >= 2) {
			String reviewPRCTypeValue = ResourceUtil.getPropertyValue(reviewComment, prcTypeField[0] + "." + prcTypeField[1]);
			if(reviewPRCTypeList.contains(reviewPRCTypeValue)) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Same as getIsReviewPRC but matches against "Approval PRC Types". A PRC type listed in both
	 * settings satisfies both methods.
	 */
	public static boolean getIsApprovalPRC(Resource policy, Resource reviewComment, OpenpagesSession opSession) throws Exception {
		
		String[] prcTypeField = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "PRC Type Field", "", opSession).split("\\.");		
		String[] approvalPRCTypes = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "Approval PRC Types", "", opSession).split(",");
		
		List<String> approvalPRCTypeList = Arrays.asList(approvalPRCTypes);
		
		if(prcTypeField.length >= 2) {
			String approvalPRCTypeValue = ResourceUtil.getPropertyValue(reviewComment, prcTypeField[0] + "." + prcTypeField[1]);
			if(approvalPRCTypeList.contains(approvalPRCTypeValue)) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * The "PRC Closed Value" setting has the form "Bundle.Property=Value", e.g.
	 * "Status.State=Closed". The comment counts as closed only when that property equals Value
	 * exactly.
	 */
	public static boolean isPRCClosed(Resource policy, Resource reviewComment, OpenpagesSession opSession) throws Exception {
		
		String prcClosedValue = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "PRC Closed Value", "", opSession);
		// A result greater than zero requires at least one character before "=". A setting that
		// starts with "=" or has no "=" never counts as closed.
		if(prcClosedValue.indexOf("=") > 0) {
			
			String[] fieldArray = prcClosedValue.split("=");
			
			String[] bundlePropertyType = fieldArray[0].split("\\.");
				if(bundlePropertyType.length >= 2) {
					String bundleTypeName = bundlePropertyType[0];
					String propertyTypeName = bundlePropertyType[1];
					String closedValue = fieldArray[1];
					
					String reviewStatus = ResourceUtil.getPropertyValue(reviewComment, bundleTypeName + "." + propertyTypeName);
					if(closedValue.equals(reviewStatus)) {
						return true;
					}				
				}	
		}
		
		return false;
	}
	
	/**
	 * This function determines an e-signature meaning of signature based on PRC type and field mapping
	 * between PRC type and field that stores signature meaning defined in registry. If no corresponding 
	 * mapping between PRC type and a field in registry, emptry string is returned.
	 * 
	 * @param prc PRC on which signature will be taken
	 * @param prcType Type name of the PRC
	 * @param registryMappings Comma separated mappings of PRC Type and signature meaning field, each as "type|field"
	 * @return Value of signature meaning
	 */
	public static String getMeaningOfSignature(Resource prc, String prcType, String registryMappings) throws Exception {
		String meaningOfSignature = "";
		
		// The first mapping whose type equals prcType wins, and later duplicates are ignored.
		// Entries that do not split into exactly two parts on "|" are skipped. For example,
		// "Review|Sig.Meaning,Approval|Sig.Approve" with prcType "Approval" reads "Sig.Approve".
		String[] mappings = registryMappings.split(",");
		for(int i = 0; i < mappings.length; i++) {
			String signatureMapping = mappings[i];
			String[] fieldSignature = signatureMapping.split("\\|");
			if(fieldSignature.length == 2) {
				if(prcType.equals(fieldSignature[0])) {
	    			// Determine signature meaning from PRC Type
    				meaningOfSignature = ResourceUtil.getPropertyValue(prc, fieldSignature[1]);
    				break;	
    			}
			}
		}
				
		return meaningOfSignature;
	}
	
	/**
	 * This function determines if criteria set in policy level has been met. The registry attribute
	 * returns a set of fields and values and this function will check against these fields and values
	 * in the policy. If all fields and values are met, this function returns true. Otherwise, it
	 * returns false.
	 * 
	 * @param resource Resource on which criteria has been set
	 * @param criterias Registry attribute in policy creator stating criteria to be met
	 * @param skipField Field to be skipped from comparison
	 * @return true if criteria has been met. Otherwise, false will be returned. 
	 * @throws Exception
	 */
	public static boolean isCommentCriteriaMet(Resource resource, String[] criterias, String skipField) throws Exception {
		
		Map<String,List<String>> registryMap = new HashMap<String, List<String>>();
		Map<String,String> policyMap = new HashMap<String, String>();
		
		//for each value get the field values
		for(int i = 0; i < criterias.length; i++) {
			// Each criterion has the form "Bundle.Field=Value". Blank entries are skipped. An
			// entry with no dot or no "=" fails the whole check at once rather than being ignored.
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
		    		// "Bundle.Field=" gives a required value of "", so it matches a property whose
		    		// value is the empty string.
		    		String[] fieldValues = descFields[1].split("=");
		    		String fieldName = fieldValues[0];
		    		String key = bundleTypeName + "." + fieldName;
		    		String registryFieldValue = "";
		    		if(fieldValues.length >= 2) {
		    			registryFieldValue = fieldValues[1];
		    		}	    		
		    		
		    		// Values given for the same Bundle.Field are alternatives. For example,
		    		// "B.Status=Open" and "B.Status=Draft" accept either value. Distinct fields
		    		// must all match.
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
		    		
		    		// The property is read from the resource only once per key, however many
		    		// values that key lists.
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
			
			// skipField is compared with the "Bundle.Field" key, not the bare field name. A key
			// that matches it is neither required nor checked.
			if(skipField != null) {
				if(fieldName.equals(skipField)) {
					continue;
				}
			}
			
			if(!criteriaValueList.contains(actualValue)) {
				isCriteriaMet = false;
				break;				
			}
		}	

		return isCriteriaMet;
		
	}

}

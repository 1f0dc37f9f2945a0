/*
 * Works out which policy approach (hybrid, conventional or docucentric) and which library status
 * (draft, published or expired) applies to a policy resource, using PCM global settings held in
 * the registry. getPolicyType reads the registry entry naming the policy's type field, then reads
 * that field from the resource. getApproach matches the type against three pipe-separated type
 * lists. getApproachDependedFieldRegistrySettingFullPath and getRegistryValue then use the
 * approach to pick a Hybrid/, Conventional/ or Docucentric/ subfolder under a caller-given
 * registry root. getStatus compares the policy's repository path with the registry's draft,
 * published and expired library prefixes.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.ext.solutions.report.ResourceUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PolicyRegistryUtil {
	public static final String POLICY_TYPE_CONVENTIONAL="Conventional";
	public static final String TXT_REGISTRY_INVALID_VALUE="pcm.policy.lock.trigger.registry.invalid.value";
	public static final String TXT_FIELD_INVALID_IN_RESOURCE="pcm.policy.lock.trigger.field.invalid.in.resource";
	public static final String POLICY_TYPE_FIELD =
			"/OpenPages/Solutions/PCM/Global Settings/Policy Type Field";
	public static final String POLICY_HYBRID_TYPES =
			"/OpenPages/Solutions/PCM/Global Settings/Policy Hybrid Types";
	public static final String POLICY_CON_TYPES =
			"/OpenPages/Solutions/PCM/Global Settings/Policy Conventional Types";
	public static final String POLICY_DOC_TYPES =
			"/OpenPages/Solutions/PCM/Global Settings/Policy Docucentric Types";

	/**
	 * The three type-list settings that getApproach loads together; each value is a pipe-separated
	 * list of policy type names.
	 */
	private static final String[] _policyTypePaths = {
		PolicyRegistryUtil.POLICY_HYBRID_TYPES,
		PolicyRegistryUtil.POLICY_CON_TYPES,
		PolicyRegistryUtil.POLICY_DOC_TYPES
	};
	
	/**
	 * Every global setting getGlocalSettings loads in one call, including the three library
	 * settings that getStatus later reads from the returned RegistrySettings.
	 */
	private static final String [] _policyGlobalSettingPaths = { 
		PolicyRegistryUtil.POLICY_TYPE_FIELD,
		PolicyRegistryUtil.POLICY_HYBRID_TYPES,
		PolicyRegistryUtil.POLICY_CON_TYPES,
		PolicyRegistryUtil.POLICY_DOC_TYPES,
		"/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library",
		"/OpenPages/Solutions/PCM/Global Settings/Published Policy Library",
		"/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library"
	};
	
	/**
	 * Labels passed to the ArgUtil checks so that a failed check names the argument.
	 */
	protected	static final String PARAM_NAME_RESOURCE      ="resource";
	protected	static final String PARAM_NAME_SESSION       ="session";
	protected   static final String PARAM_NAME_POLICY        ="policy";
	protected   static final String PARAM_NAME_POLICY_TYPE   ="policyType";
	protected   static final String  PARAM_NAME_REGISTRY_PATHS= "registry setting paths";
	protected   static final String PARAM_NAME_ENTRY_NAME    ="registry name";		
	
	/**
	 * Result of getApproach; it also chooses the registry subfolder in
	 * getApproachDependedFieldRegistrySettingFullPath.
	 */
	public enum Approach {
		HYBRID, CONVENTIONAL, DOCUCENTRIC
	}
	
	public enum Status {
		DRAFT, PUBLISHED, EXPIRED;

	    @Override
	    public String toString(){
	        return name().toString();
	    }
	}

	/**
	 * Loads only the Policy Type Field setting and returns its value, a spec of the form
	 * bundle.property naming the resource field that holds the policy type.
	 */
	public static String getPolicyTypeField(OpenpagesSession session) throws Exception {
		ArgUtil.checkForNull(session,PARAM_NAME_SESSION);
		String [] policyTypeSetting = { POLICY_TYPE_FIELD };
		RegistrySettings policyTypeSettings = 
				new RegistrySettings(policyTypeSetting, PolicyRegistryUtil.class.getSimpleName());
		policyTypeSettings.retrieveRegistryEntries(true, true);
		String typeFieldSpec = policyTypeSettings.getRegistryValue(
				POLICY_TYPE_FIELD, true, session);
		return typeFieldSpec;
	}
	
	public static String getPolicyType(Resource policy, OpenpagesSession session) throws Exception {
		String typeFieldSpec = getPolicyTypeField(session);
		String bundleName = "";
		String propertyName = "";
		if (typeFieldSpec != null) {
			// For a spec such as "Bundle.Type", fieldParts is ["Bundle", "Type"], and parts beyond
			// the second are ignored.
			String[] fieldParts = typeFieldSpec.split("\\.");
			bundleName = fieldParts[0].trim();
			propertyName = fieldParts[1].trim();
		}
		// A null spec leaves both parts empty, so it takes the same error path as a blank bundle
		// or property name.
		if (bundleName.isEmpty() || propertyName.isEmpty()) {
			ExceptionUtil
			.throwExceptionOneParam(
					TXT_REGISTRY_INVALID_VALUE,
					PolicyRegistryUtil.class.getSimpleName()
							+ ": Invalid value for registry entry: ",
					POLICY_TYPE_FIELD, "", session, null);
		}
		String policyType = ResourceUtil.getPropertyValue(policy, bundleName + "." + propertyName);
		// A policy with no value in its type field is treated as the "Conventional" type.
		if (policyType == null) {
			policyType = POLICY_TYPE_CONVENTIONAL;
		}
		return policyType;
	}
	
	public static Approach getApproach(Resource policy, OpenpagesSession session) throws Exception {
		String policyType = getPolicyType(policy, session);
		return getApproach(policyType, session);
	}

	/**
	 * Checks the hybrid, conventional and docucentric lists in that order, and the first exact,
	 * case-sensitive match wins, so a type listed twice gets the earlier approach. For example,
	 * with hybrid list "A|B", type "B" gives HYBRID. A type in none of the lists also gives
	 * CONVENTIONAL, and a null type is first replaced by "Conventional" and then looked up like
	 * any other.
	 */
	public static Approach getApproach(String policyType, OpenpagesSession session) throws Exception {
		ArgUtil.checkForNull(session,PARAM_NAME_SESSION);
		if (policyType == null) {
			policyType = POLICY_TYPE_CONVENTIONAL;
		}
		RegistrySettings policyTypeSettings = 
				new RegistrySettings(_policyTypePaths, PolicyRegistryUtil.class.getSimpleName());
		policyTypeSettings.retrieveRegistryEntries(true, true);
		
		//First check if the policy type belongs to hybrid?
		String policyTypesSpec = policyTypeSettings.getRegistryValue(
				POLICY_HYBRID_TYPES, true, session);
		String[] policyTypes = policyTypesSpec.split("\\|"); 
		for (String type : policyTypes) {
			if (type.equals(policyType)) {
				return Approach.HYBRID;
			}
		}

		//Second check if the policy type belongs to conventional?
		policyTypesSpec = policyTypeSettings.getRegistryValue(
				POLICY_CON_TYPES, true, session);
		policyTypes = policyTypesSpec.split("\\|");
		for (String type : policyTypes) {
			if (type.equals(policyType)) {
				return Approach.CONVENTIONAL;
			}
		}
		
		//Third check if the policy type belongs to docucentric?
		policyTypesSpec = policyTypeSettings.getRegistryValue(
				POLICY_DOC_TYPES, true, session);
		policyTypes = policyTypesSpec.split("\\|");
		for (String type : policyTypes) {
			if (type.equals(policyType)) {
				return Approach.DOCUCENTRIC;
			}
		}
		
		//The policy type doesn't belong to any approach
		return Approach.CONVENTIONAL;
	}
	
	public static RegistrySettings getGlocalSettings (OpenpagesSession OpSession) throws Exception {
		return getSettings(OpSession, _policyGlobalSettingPaths);
	}
	
	/**
	 * Builds a RegistrySettings for exactly the given paths and loads their entries before
	 * returning, so callers can read values from it straight away.
	 */
	public static RegistrySettings getSettings (OpenpagesSession OpSession, String [] registrySettingPaths)
		throws Exception {
		
		ArgUtil.checkForNull(OpSession,PARAM_NAME_SESSION);
		ArgUtil.checkForNull(registrySettingPaths,PARAM_NAME_REGISTRY_PATHS);
		
		  Map<String,String> em = null;
		  RegistrySettings settings = new RegistrySettings(registrySettingPaths,
			   PolicyRegistryUtil.class.getSimpleName());
		  settings.retrieveRegistryEntries(true,true);
		  return settings;
	}
	
	/**
	 * Adds the approach folder between the root and the setting name. For a hybrid policy, root
	 * "/OpenPages/Solutions/PCM/Policy Creator" and setting "Policy Version Number Field" give
	 * "/OpenPages/Solutions/PCM/Policy Creator/Hybrid/Policy Version Number Field". Each call runs
	 * getApproach, which reads the registry again.
	 */
	public static String getApproachDependedFieldRegistrySettingFullPath(Resource policy, 
			String fieldRegistryRootPath, String fieldRegistrySetting, OpenpagesSession opSession) 
			throws Exception{
		
		ArgUtil.checkForNull(policy,PARAM_NAME_POLICY);
		ArgUtil.checkForNull(opSession,PARAM_NAME_SESSION);
		ArgUtil.checkForNull(fieldRegistrySetting,"registry setting for field");
		
		Approach approach = getApproach(policy, opSession);
		String approach_path="";
		switch(approach) {
		  case HYBRID:
			  approach_path ="Hybrid/";
			  break;
		  case DOCUCENTRIC:
			  approach_path ="Docucentric/";
			  break;
		  default:
			  approach_path ="Conventional/";
		}
		// Adds a trailing slash only when it is absent, so roots given with or without one produce
		// the same path.
		if (!fieldRegistryRootPath.endsWith("/")) {
			fieldRegistryRootPath = fieldRegistryRootPath + "/";
		}
		String fullpath= fieldRegistryRootPath + approach_path + fieldRegistrySetting;
		return fullpath;
	}
	
	  /**
	   * Resolves entryName under the policy's approach folder and passes defaultValue, turned to
	   * "" when null, to Registry.getStringValue. The result is trimmed before it is returned.
	   */
	  public static String getRegistryValue(Resource policy, 
			  String registryPath, String entryName, String defaultValue,
			  OpenpagesSession opSession ) throws Exception {
		  
		   ArgUtil.checkForNull(policy, PARAM_NAME_POLICY);
		   ArgUtil.checkForNull(registryPath,PARAM_NAME_REGISTRY_PATHS);
		   ArgUtil.checkForNull(entryName, PARAM_NAME_ENTRY_NAME);
		   
		   if(defaultValue == null) {
			   defaultValue = "";
		   }
		   String fullRegistryName = getApproachDependedFieldRegistrySettingFullPath(policy,
				   registryPath,entryName, opSession);
		   return Registry.getStringValue(fullRegistryName, defaultValue).trim();
	  }
	  
	  /**
	   * Fetches the policy by id and strips the fixed Policies root from its full path. Each
	   * library setting's value is then used as a prefix of the remaining relative path.
	   */
	  public static Status getStatus(long policyId, OpenpagesSession opSession) throws Exception {
		  
		  ArgUtil.checkForNegative(policyId, "Policy ID");
		  ArgUtil.checkForNull(opSession, "session");
		  
		  RepositoryService rs = opSession.getRepositoryService();
		  Resource policy = rs.getResource(new ResourceId(policyId), new ResourceOptions());
		  String policyFullPath = policy.getFullPath();
		  String policyRootPath = "/_op_sox/Project/Default/ICDocumentation/Policies/";
		  // The policy's full path must begin with this root, since the first
		  // policyRootPath.length() characters are cut off without being compared.
		  String policyRelativePath = policyFullPath.substring(policyRootPath.length());
		  
		  RegistrySettings globalSettings = getGlocalSettings(opSession);
		  List<String> policyLibraries = new ArrayList<String>();
		  policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library");
		  policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Published Policy Library");
		  policyLibraries.add("/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library");
		  
		  // Libraries are tried in the order draft, published, expired, and the first whose prefix
		  // matches decides the status. For example, relative path "Published/P-1" with published
		  // value "Published" gives PUBLISHED, unless the draft value is also a prefix of that
		  // path.
		  for(String library: policyLibraries) {
			  String libraryRelativePath = globalSettings.getRegistryValue(library,true, opSession);
			  if(policyRelativePath.startsWith(libraryRelativePath)) {
				  if(library.equals("/OpenPages/Solutions/PCM/Global Settings/Published Policy Library")) {
					  return Status.PUBLISHED;
				  } else if(library.equals("/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library")) {
					  return Status.EXPIRED;
				  } else if(library.equals("/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library")) {
					  return Status.DRAFT;
				  }
			  }
		  }
		  // A policy under none of the three libraries is reported as DRAFT.
		  return Status.DRAFT;
	  }
}

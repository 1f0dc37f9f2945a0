/*
 * Orders PRC resources by their type's position in a configured sort order. The order and the
 * registry root path for the type field are resolved once from the policy at construction.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PRCComparator implements Comparator<Resource> {
	private OpenpagesSession OpSession;
	private Resource policy;
	private List<String> sortedTypeList;
	private String rsRootPath;
	/**
	 * The fallback order, used when the registry value cannot be read.
	 */
	private String DEFAULT_SORTED_PRC_TYPE = "SME Review,Executive Review,Final Approval";
	public static final String HYBRID_PATH = "/OpenPages/Solutions/PCM/Policy Creator/Hybrid/";
	public static final String DOCUCENTRIC_PATH = "/OpenPages/Solutions/PCM/Policy Creator/Docucentric/";
	public static final String CONVENTIONAL_PATH = "/OpenPages/Solutions/PCM/Policy Creator/Conventional/";


	public PRCComparator(OpenpagesSession session, Resource policy) {
		this.OpSession = session;
		this.policy = policy;
		this.init();
	}

	/**
	 * Compares list positions, so with the default order "SME Review" against "Final Approval"
	 * gives 0 - 2 = -2. Types not in the list get -1 and sort first. Any lookup failure makes the
	 * pair compare as equal.
	 */
	@Override
	public int compare(Resource prcObj1, Resource prcObj2) {
		int x = 0;
		try {
			String prcObj1_type = SolutionsObjectPropertyUtil.getPropertyValueAsString(prcObj1,
					rsRootPath+"PRC Type Field", "", OpSession);
			String prcObj2_type = SolutionsObjectPropertyUtil.getPropertyValueAsString(prcObj2,
					rsRootPath+"PRC Type Field", "", OpSession);
			
			int x1 = sortedTypeList.indexOf(prcObj1_type);
			int x2 = sortedTypeList.indexOf(prcObj2_type);
			x = x1 - x2;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return x;
	}
	
	private void init () {
		String sortedTypes = "";
		try {
			sortedTypes = PolicyRegistryUtil.getRegistryValue(policy, "/OpenPages/Solutions/PCM/Policy Creator", "PRC Sort Order", DEFAULT_SORTED_PRC_TYPE,OpSession);
		} catch (Exception e) {
			e.printStackTrace();
			sortedTypes = DEFAULT_SORTED_PRC_TYPE;
		}
		// The split does not trim, so spaces after commas in the registry value become part of the
		// type names and must match exactly.
		this.sortedTypeList = Arrays.asList(sortedTypes.split(","));
		PolicyRegistryUtil.Approach approach = null;
		try {
			approach = PolicyRegistryUtil.getApproach(policy, OpSession);
		} catch (Exception e) {
			e.printStackTrace();
			approach = PolicyRegistryUtil.Approach.CONVENTIONAL;
		}
		
		// The approach selects which registry folder holds the "PRC Type Field" setting that
		// compare reads. A failed lookup falls back to the conventional path.
		switch (approach) {
			case HYBRID: 
				this.rsRootPath = HYBRID_PATH;
				break;
			case DOCUCENTRIC:
				this.rsRootPath = DOCUCENTRIC_PATH;
				break;
			case CONVENTIONAL:
				this.rsRootPath = CONVENTIONAL_PATH;
				break;
			default:
				this.rsRootPath = CONVENTIONAL_PATH;
				break;
		}
	}
}

package com.prilaro.ext.solutions.common;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.BundleTypeNotFoundException;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyTypeNotFoundException;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

/**
 * Helpers for trigger actions over the resources they are handed.
 */
public class TriggerResourceUtil {

	/**
	 * The resource's property of the named bundle and field; null when the metadata has no such
	 * field or the resource does not carry it.
	 */
	public static Property getProperty(Resource resource, String bundleName, String fieldName, OpenpagesSession session)
			throws Exception {
		MetaDataService ms = session.getMetaDataService();
		try {
			BundleTypeId bundleTypeId = ms.getBundleTypeId(bundleName);
			return resource.getProperty(bundleTypeId, ms.getPropertyTypeId(bundleTypeId, fieldName));
		} catch (BundleTypeNotFoundException | PropertyTypeNotFoundException e) {
			return null;
		}
	}
}

package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.BundleTypeNotFoundException;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyTypeNotFoundException;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.trigger.TriggerContext;

import java.util.List;
import java.util.Map;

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

	/** The enum entry with this name; hands on to ResourceUtils. */
	public static EnumVal getEnumValForName(EnumType enumType, String name) {
		return ResourceUtils.getEnumValForName(enumType, name);
	}

	/** Sets the field of the bundle and field names from the value's name or text; hands on to ResourceUtils. */
	public static void updateResourceProperty(Resource resource, String bundleName, String fieldName, String value,
			OpenpagesSession session) throws Exception {
		ResourceUtils.updateResourceProperty(resource, bundleName, fieldName, value, session);
	}

	/**
	 * Sets, on the resource of a trigger that runs before the operation, each field whose path the
	 * action attribute named by a key of the map holds to the key's value; the operation then
	 * saves the resource with them.
	 */
	public static void UpdatePreResource(Map<String, Object> updates, Resource resource, String operation,
			AbstractResourceTriggerAction action, RepositoryService rs, OpenpagesSession session) throws Exception {
		// Keys are action attribute names, not field paths; the path is the attribute's value.
		// Fields are set in the map's iteration order.
		for (Map.Entry<String, Object> update : updates.entrySet()) {
			ObjectPropertyUtil.findPropertyByPath(action.getGoodActionAttribute(update.getKey()), resource, session)
					.setValue(update.getValue());
		}
	}

	/** The resource of this id among those the trigger context holds as applicable, or null. */
	@SuppressWarnings("unchecked")
	public static Resource getResourceFromContext(TriggerContext context, ResourceId id) {
		// Anything but a List under this attribute, null included, gives null. Elements are cast
		// unchecked, so a non-Resource entry fails with ClassCastException when reached; the first
		// match wins.
		Object resources = context.getContextAttribute("applicable.resources");
		if (resources instanceof List) {
			for (Resource resource : (List<Resource>) resources) {
				if (id.equals(resource.getResourceId())) {
					return resource;
				}
			}
		}
		return null;
	}

	/** The name of the resource's content type. */
	public static String getContentTypeNameFromResource(MetaDataService ms, Resource resource) {
		return ms.getContentType(resource.getContentTypeId()).getName();
	}

	/** The resource as stored, with all its fields. */
	public static Resource getCompleteResource(Resource resource, RepositoryService rs) {
		// Only the id of the given resource is used; the result is whatever the repository returns
		// for that id.
		return rs.getResource(resource.getResourceId());
	}
}

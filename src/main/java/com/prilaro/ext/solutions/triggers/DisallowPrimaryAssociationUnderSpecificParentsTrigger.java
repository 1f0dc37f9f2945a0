package com.prilaro.ext.solutions.triggers;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetadataCache;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.TriggerContext;
import com.prilaro.sdk.trigger.object.AbstractResourceTrigger;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * Trigger to disallow any object apart from defined list to not get associated directly to parent of type specified
 * 
 * <table border="1">
 * <tr><th>Attribute</th><th>Mandatory</th><th>Description</th></tr>
 * <tr><td>check.on</td><td>yes</td><td>parent</td></tr>
 * <tr><td>parent.contenttypes.list</td><td>yes</td><td>List of parent content types object not to be associated with its descendant</td></tr>
 * </table>
 * 
 *	Sample Trigger configuration
 *	<table border="1">
 *	 <tr><th>Attribute</th><th>Value</th></tr>
 * 	<tr><td>source</td><td>_content_type</td></tr>
 *	<tr><td>content.type.mapping</td><td>Control Activity,Control,Control Assertion</td></tr>
 *  <tr><td>operation</td><td>associate.objects</td></tr>
 *  <tr><td>check.on</td><td>parent</td></tr>
 *	<tr><td>all.applicable</td><td>true</td></tr>
 *  <tr><td>parent.contenttypes.list</td><td>External Control Process</td></tr>
 * </table>
 *
 */
public class DisallowPrimaryAssociationUnderSpecificParentsTrigger extends
		AbstractResourceTrigger {

	private static final String ATTRIB_PARENT_TYPES = "parent.contenttypes.list";
	
	public DisallowPrimaryAssociationUnderSpecificParentsTrigger(
			Map<String, Object> triggerAttributes) {
		super(triggerAttributes);
	}
	
	/**
	 * Applies on associate.objects when check.on is exactly "parent" and the resource, taken as
	 * the parent, has a type in parent.contenttypes.list.
	 */
	public boolean isApplicable(OpenpagesSession session, Resource resource) {
		
		TriggerContext triggerContext = getContext();
		
		if( !"associate.objects".equals(triggerContext.getOperation()) ) {
			return false;
		}
		
		// Verify check.on as parent
		String checkOn = (String) getTriggerAttribute(ATTR_CHECK_ON);
		if(!isGood(checkOn))
			return false;
		
		// The comparison is case-sensitive, unlike the type-name match below.
		if(!checkOn.equals(CHECK_ON_PARENT))
			return false;

		ContentTypeId parentContentTypeId = resource.getContentTypeId();
		ContentType parentContentType = MetadataCache.getContentType(parentContentTypeId);
		String listDisallowedParentObjectTypes = (String)getTriggerAttribute(ATTRIB_PARENT_TYPES);

		if(!isGood(listDisallowedParentObjectTypes))
			return false;

		// A case-insensitive name match; tokens are not trimmed, so spaces after commas prevent a
		// match.
		StringTokenizer st = new StringTokenizer(listDisallowedParentObjectTypes, ",");
		while (st.hasMoreTokens()) {
			if (parentContentType.getName().compareToIgnoreCase(st.nextToken()) == 0) {
				return true;
			}
		}
		
		return false;
	}

}

package com.prilaro.ext.solutions.triggers;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetadataCache;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.TriggerContext;
import com.prilaro.sdk.trigger.object.ContentTypeMatchTrigger;
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * Trigger to dissallow any object apart from defined list to not get associated directly to parent of type specified
 *  <p>
 *  example - if risk has parent category then custom risk categories should be not allowed to be created directly
 * 
 * <table border="1">
 * <tr><th>Attribute</th><th>Mandatory</th><th>Description</th></tr>
 * <tr><td>object.content.type</td><td>no</td><td>OOTB Property. Content Type of the child</td></tr>
 * <tr><td>disallowed.parent.contenttypes.list</td><td>yes</td><td>List of pargent content types object not to be associated whcih or its descendant</td></tr>
 * </table>
 * 
 * <br>Sample Trigger configuration
 * <table border="1">
 * <tr><th>Attribute</th><th>Value</th></tr>
 *	<tr><td>source</td><td>_content_type</td></tr>
 *	<tr><td>content.type.mapping</td><td>AllObjects</td></tr>
 *  <tr><td>operation</td><td>create.objects</td></tr>
 *	<tr><td>all.applicable</td><td>true</td></tr>
 *  <tr><td>object.content.type</td><td>External Control</td></tr>
 *  <tr><td>disallowed.parent.contenttypes.list</td><td>Control Category,Control Type</td></tr>
 * </table>
 */

public class DisallowObjectCreationUnderSpecificParentsTrigger extends ContentTypeMatchTrigger {
	
	private static final String ATTRIB_DISALLOWED_PARENT_TYPES = "disallowed.parent.contenttypes.list";
	
	public DisallowObjectCreationUnderSpecificParentsTrigger(Map<String, Object> triggerAttributes)  {
		 super(triggerAttributes);
	}

	/**
	 * Applies when an object is created under a primary parent whose content type is in the disallowed list
	 */
	@Override
	public boolean isApplicable(OpenpagesSession session, Resource resource) {
		
		
		TriggerContext triggerContext = getContext();
		
		if(!super.isApplicable(session, resource))
			return false;
		
		// The operation is compared against "create.object" and "create.objects"; any other operation text is not
		// applicable.
		if(!"create.object".equals(triggerContext.getOperation())
				&& !"create.objects".equals(triggerContext.getOperation()))
			return false;
		
		Resource parentResource = (Resource) getContext().getContextAttribute(TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT);
		
		
		
		// Objects created with no primary parent are never blocked.
		if(null == parentResource)
			return false;
		
		ContentTypeId parentContentTypeId = parentResource.getContentTypeId();
		ContentType parentContentType = MetadataCache.getContentType(parentContentTypeId);
		String listDisallowedParentObjectTypes = (String)getTriggerAttribute(ATTRIB_DISALLOWED_PARENT_TYPES);
		
		// If no disallowed list is configured, nothing is blocked.
		if(null == listDisallowedParentObjectTypes)
			return false;
		
		// Tokens are not trimmed, so "Control Category, Control Type" would not match "Control
		// Type".
		StringTokenizer st = new StringTokenizer(listDisallowedParentObjectTypes, ",");
		while (st.hasMoreTokens()) {
			
			if (parentContentType.getName().compareToIgnoreCase(st.nextToken()) == 0) {
				return true;
			}
		}
		
		
		return false;
		
		
	}

}

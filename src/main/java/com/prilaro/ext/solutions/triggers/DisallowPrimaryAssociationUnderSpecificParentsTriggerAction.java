/*
 * During an association, checks each child being associated and raises a localized error when the
 * child is of the configured child content type and has no primary parent. process reads the child
 * type name from the action attributes and takes the parent from the first applicable resource in
 * the trigger context. It then passes each child id from args[2] to checkAndRaiseException.
 * Failures are turned into trigger exceptions.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.application.repository.ObjectSW;
import com.prilaro.sdk.common.OpenpagesException;
import com.prilaro.sdk.i18n.I18NContentTypeString;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetadataCache;
import com.prilaro.sdk.repository.LabelId;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.trigger.AbstractTriggerAction;
import com.prilaro.sdk.trigger.TriggerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Association action that disallows primary association of child objects of the configured type under the parent type
 */
public class DisallowPrimaryAssociationUnderSpecificParentsTriggerAction
		extends AbstractTriggerAction {
	
	private static final String ERROR_MESSAGE_KEY = "com.ibm.openpages.trigger.create.disallowed.error";
	
	/**
	 * Name of the child content type to check; when it is blank, process returns null and no child
	 * is checked.
	 */
	private static final String ATTRIB_CHILD_CONTENT_TYPE = "child.content.type";

	
	public DisallowPrimaryAssociationUnderSpecificParentsTriggerAction(OpenpagesSession session, Map<String, Object> triggerActionAttributes) {
		super(session, triggerActionAttributes);
	}

	/**
	 * args[2] holds the child resource id or a list of child resource ids
	 */
	protected Object process(Object[] args) {

	   try{
		  String childObjectType = (String) getActionAttribute(ATTRIB_CHILD_CONTENT_TYPE);
		  
		  if(!isGood(childObjectType))
			 return null;
				
		  // The first applicable resource is taken as the parent; its type supplies the second
		  // label in the message.
		  List<Resource> resources = (List<Resource>) getContext().getContextAttribute("applicable.resources");
		  Resource parentResource = resources.get(0);
		
		  ContentTypeId parentContentTypeId = parentResource.getContentTypeId();
		  // The configured name is resolved to an id so that it can be compared with each child's
		  // content type id.
		  ContentTypeId childContentTypeId = MetadataCache.getContentType(childObjectType).getContentTypeId(); 
		 
		
		// need to check if just requires a parent of one of the selected types, or parent for all types
		    
		   int index = 2;
		   
		   // A single ResourceId or a list of ids is checked.
		   if (args[index] instanceof ResourceId) {
			   // Any other type in args[2], including null, leaves every child unchecked.
			   ResourceId id = (ResourceId)args[index];
			   checkAndRaiseException(id,  childContentTypeId,  parentContentTypeId);
		   } else if(args[index] instanceof List<?>){
			
			   for(ResourceId resourceId : (ArrayList<ResourceId>) args[index]) {
				   checkAndRaiseException(resourceId,  childContentTypeId,  parentContentTypeId);
			   }

		   }
		   return null;
		}
		catch (OpenpagesException e) {
			// SDK errors keep their message key, parameters and original cause when they are
			// rethrown as trigger exceptions.
			throw new TriggerException(e.getErrorMessage(), e.getParameters(), e
					.getOriginalCause());
		} catch (TriggerException te) {
			// This catch comes before Throwable, so an existing trigger exception passes through
			// unchanged instead of being reported as an unknown error.
			throw te;
		}
		catch (Throwable t) {
			// Any other failure is reported with the generic unknown-error key and the original
			// throwable.
			throwException("com.prilaro.trigger.unknown.error",
					new ArrayList<String>(), t, getOpenpagesSession());
			return null;
		}
	}
	/**
	 * Reads the child's summary to get its content type before looking up its primary parent.
	 */
	private void checkAndRaiseException(ResourceId childResourceId, ContentTypeId childContentTypeId, ContentTypeId parentContentTypeId) throws Exception{
		ResourceSummary resource = this.getOpenpagesSession().getRepositoryService().getResourceSummary(childResourceId);
		ContentTypeId cId = resource.getContentTypeId();
		  
		// Children of other types are ignored. A child of the configured type fails only when no
		// primary parent is found, so a child that already has one is allowed.
		if (cId.equals(childContentTypeId)
				&& ObjectSW.getPrimaryParent(childResourceId, new LabelId(-1L), this.getOpenpagesSession()) == null) {
			   LocaleId userLocaleId = getLocale().getLocaleId();
					
				I18NContentTypeString contentTypeName = (I18NContentTypeString) (Object) getOpenpagesSession().getI18NService().getObjectString(cId, userLocaleId);
				I18NContentTypeString parentContentTypeName = (I18NContentTypeString) (Object) getOpenpagesSession().getI18NService().getObjectString(parentContentTypeId, userLocaleId);
				Object[] params = new String[] { contentTypeName.getSingularLabel(), parentContentTypeName.getSingularLabel() };
				throwException(ERROR_MESSAGE_KEY, Arrays.asList(params), null, getOpenpagesSession());
		}	
	}
}

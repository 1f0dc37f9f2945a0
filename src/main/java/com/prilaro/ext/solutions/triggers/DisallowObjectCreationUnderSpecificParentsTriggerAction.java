/*
 * Rejects the triggering create by calling throwException with a localized message that names the
 * new object's content type and its primary parent's content type, using the user's locale.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.I18NContentTypeString;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DisallowObjectCreationUnderSpecificParentsTriggerAction extends AbstractResourceTriggerAction {
	
	public DisallowObjectCreationUnderSpecificParentsTriggerAction(OpenpagesSession session,
			Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	private static final String ERROR_MESSAGE_KEY = "com.ibm.openpages.trigger.create.disallowed.error";

	/**
	 * Only the first applicable resource is used for the message.
	 */
	protected void processResources( List<Resource> resources) throws Exception {
		
		Resource resource = resources.get(0);
		ContentTypeId cId = resource.getContentTypeId();
				
		LocaleId userLocaleId = getLocale().getLocaleId();
		
		I18NContentTypeString contentTypeName = (I18NContentTypeString) (Object) getOpenpagesSession().getI18NService().getObjectString(cId, userLocaleId);
		I18NContentTypeString parentContentTypeName = null;
		// The primary parent comes from the trigger context, the same attribute the matching
		// trigger reads when it decides applicability.
		Resource parentResource = (Resource) getContext().getContextAttribute(TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT);
		if(parentResource!=null) {
			ContentTypeId parentContentTypeId = parentResource.getContentTypeId();
			parentContentTypeName = (I18NContentTypeString) (Object) getOpenpagesSession().getI18NService().getObjectString(parentContentTypeId, userLocaleId);
		}
		// The two labels fill the message parameters in order: the child type first, then the
		// parent type.
		Object[] params = new String[] { contentTypeName.getSingularLabel(), parentContentTypeName.getSingularLabel() };
		throwException(ERROR_MESSAGE_KEY, Arrays.asList(params), null, getOpenpagesSession());
		
	}

}

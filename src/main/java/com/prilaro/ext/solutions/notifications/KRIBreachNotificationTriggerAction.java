/*
 * Sends notification emails when a trigger fires on a resource. processResources takes the
 * triggering resource, uses getAssociations to find resources of the configured content type one
 * level away, and passes the first match to NotificationUtil, which builds the recipients and
 * email properties and sends the emails. The constructor runs init to cache session services in
 * fields. processResources then refreshes the repository and metadata services from the current
 * session before getAssociations relies on them. All trigger settings are read as action
 * attributes named by the static key constants.
 */
package com.prilaro.ext.solutions.notifications;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.service.util.ObjectUtil;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.NotificationUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.metadata.ContentTypeAssociationPath;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.HierarchyType;
import com.prilaro.sdk.metadata.HierarchyTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.search.ContentTypeCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class KRIBreachNotificationTriggerAction extends AbstractResourceTriggerAction{
	
	private final static Logger logger = LoggerUtilExtended.getLogger("triggers");
	
	I18NService tService = null;
	OpenpagesLocale userLocale = null;
	LocaleId localeId = null;
	RepositoryService rs = null;
	MetaDataService ms = null;
	I18NDateFormatter instance = null;

	/**
	 * Attribute keys read in processResources; the association type key is read twice, once for
	 * the search and once for NotificationUtil.
	 */
	private static String ASSOCIATED_TYPE = "associated.content.type";
	private static String TOP_DOWN = "top.down";
	private static String USE_PRIMARY = "use.primary.associations";
	/**
	 * Subject key
	 */
	private static final String SUBJECT="email.subject.key";
	/**
	 * Email content key
	 */
	private static final String EMAIL_CONTENT_KEY="email.content.key";
	
	/**
	 * Attribute key whose value is passed to createActorContent as its second argument.
	 */
	private static final String USER_PROPERTY="email.to.user.field";
	/**
	 * Static, so it is shared by every instance and holds the session of whichever instance ran
	 * init last.
	 */
	private static OpenpagesSession openpagesSession = null;
	
	Map<String, ArrayList<Map<String, Resource>>> actorContent = new HashMap<String, ArrayList<Map<String, Resource>>>();
	
	public KRIBreachNotificationTriggerAction(OpenpagesSession session,
			Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
		init();
	}
	
	private void init(){
		try {
			openpagesSession =  this.getOpenpagesSession(); 
			rs = openpagesSession.getRepositoryService();
			ms = openpagesSession.getMetaDataService();
			tService = openpagesSession.getI18NService();
			localeId = openpagesSession.getLocaleId();
			userLocale = tService.getLocale(localeId);
			
		} catch (Exception e) {
			// Failures are only logged, so any fields not yet set stay null; processResources
			// reassigns rs and ms, but not the others.
			LoggerFactory.getLogger().error("Exception in init BreachNotificationTriggerAction:");
			e.printStackTrace();
		}
	}

	@Override
	protected void processResources(List<Resource> resources) throws Exception {
		
		// Only the first resource is handled; an empty list throws IndexOutOfBoundsException here.
		Resource resource = resources.get(0);
		logger.debug("Entered processResources BreachRedTriggerAction  :"+ resource.getResourceId().getId());
		// The services are taken from the session again for each call, because getAssociations
		// reads the rs and ms fields rather than parameters.
		this.rs = this.getOpenpagesSession().getRepositoryService();
		this.ms = this.getOpenpagesSession().getMetaDataService();

		// A Boolean built from a String is true only for "true" in any letter case, so a missing
		// attribute (null) or "yes" gives false.
		boolean topDown = new Boolean(getGoodActionAttribute(TOP_DOWN));
		boolean usePrimary = new Boolean(getGoodActionAttribute(USE_PRIMARY));
		String associatedType = getGoodActionAttribute(ASSOCIATED_TYPE);
		// Level 1 limits the search to direct associations of the triggering resource's own
		// content type.
		List associations = getAssociations(resource.getResourceId(), ms
				.getContentTypeNameForId(resource.getContentTypeId()),
				associatedType, 1, topDown, usePrimary);
		
		logger.debug("associations "+associations.size());

		NotificationUtil notificationUtil = new NotificationUtil(getOpenpagesSession());
		// With no associations nothing is sent; only the first association is used and any others
		// are ignored.
		if (associations.size() > 0) {
			Resource parentResource =(Resource) associations.get(0);
			// The association is reloaded by its ID through ObjectUtil before NotificationUtil
			// reads it.
			parentResource = ObjectUtil.getCompleteResource(parentResource.getResourceId( ), null, null, this.getOpenpagesSession(  ) );
			// Get the AP who is actor for emails
			Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil.createActorContent(parentResource, this.getGoodActionAttribute(USER_PROPERTY), this.getGoodActionAttribute(ASSOCIATED_TYPE));
			// Crete Email properties.
			ArrayList<EmailProperty> emailProps = notificationUtil.createEmailPropsForEmail(actorContent, this.getGoodActionAttribute(EMAIL_CONTENT_KEY), this.getGoodActionAttribute(SUBJECT));
			// Sending the email.
			notificationUtil.sendEmails(emailProps);
		}
		logger.debug("Exit processResources BreachRedTriggerAction  :");
	}

	/**
	 * Finds the resources of the child content type associated with the given parent.
	 * Returns an empty list when no association path exists or the lookup fails.
	 */
	public List getAssociations(ResourceId parentId, String parentContentType,
			String childContentType, int level, boolean isTopDown, boolean usePrimaryAssociation) throws Exception {

		
		List children = new ArrayList();

		try
		{
			HierFindResourceOptions options = new HierFindResourceOptions();
		
			ContentTypeId rootContentTypeId = null;
			ContentTypeCriteria rootCtCriteria = null;
		
			ContentTypeId targetContentTypeId = null;
			ContentTypeCriteria targetCtCriteria = null;
		
			ArrayList sets = this.rs.getSets();
			// Only the first repository set is searched; if there are no sets, get throws, and the
			// catch below returns the empty list.
			ResourceSet resourceSet = (ResourceSet)sets.get(0);
		
			Map<ContentTypeId, ContentTypeCriteria> criteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();
		    
			rootContentTypeId = ms.getContentTypeId(parentContentType);
		    rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
		    criteriaMap.put(rootContentTypeId, rootCtCriteria);
		
		    targetContentTypeId = this.ms.getContentTypeId(childContentType);
		    targetCtCriteria = new ContentTypeCriteria(targetContentTypeId);
		    criteriaMap.put(targetContentTypeId, targetCtCriteria);
	
		    HierarchyType hierType = this.ms.getHierarchyType(resourceSet.getHierarchyType());
		    	
		
		    HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
		    int relationType = 1;
		    // The path check runs before the search, so a pair of content types with no
		    // association path in this hierarchy skips findResources and returns an empty list.
		    List<ContentTypeAssociationPath> associationPaths = this.ms.getContentTypeAssociationPaths(hierTypeId, rootContentTypeId, targetContentTypeId, relationType, isTopDown, level);
		    if(associationPaths == null || associationPaths.size() == 0) {
		    	return new ArrayList();
		    }
		    
		    options.setLevel(level);
		    options.setSetId(resourceSet.getSetId());
		    // The return type limits the results to the child type, while the scope resource set
		    // below ties the search to the given parent.
		    options.setReturnType(targetContentTypeId);
		    options.setIsTopDown(isTopDown);
		    options.setHonorPrimaryAssociation(usePrimaryAssociation);
		    options.setScopeResourceId(parentId);
		    options.setIncludeVersion(true);
		    options.setCheckAclFor(1);
		    // Only the parent's criteria are added; the child type is selected through
		    // setReturnType above.
		    options.addCriteria(rootCtCriteria);

		    
		    children = this.rs.findResources(options);

		} catch(Exception ex) {
			logger.error("Exception in getAssociations for parent content type " + parentContentType + " and child content type " + childContentType, ex);
		}
		
		// Any exception in the lookup is logged but not rethrown, so the caller gets the empty list
		// and cannot tell a failure from having no associations.
		return children;
	}

}

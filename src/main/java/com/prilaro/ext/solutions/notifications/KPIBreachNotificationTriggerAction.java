/*
 * Runs as a resource trigger action that takes a triggering resource, finds an associated resource
 * of a configured content type and emails the users named in a configured field of that resource.
 * processResources reads the action attributes and calls getAssociations to search one level
 * through the hierarchy of the first resource set. It loads the first match again and passes it to
 * NotificationUtil, which builds per-actor content, creates the email properties and sends them.
 * getAssociations relies on the rs and ms fields, which init sets at construction and
 * processResources refreshes from the current session.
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

public class KPIBreachNotificationTriggerAction extends AbstractResourceTriggerAction

{

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");

	I18NService tService = null;

	OpenpagesLocale userLocale = null;

	LocaleId localeId = null;

	RepositoryService rs = null;

	MetaDataService ms = null;

	I18NDateFormatter instance = null;

	/**
	 * Names of the trigger action attributes read through getGoodActionAttribute: the content type
	 * to search for, the search direction, whether primary associations are honored, the email
	 * keys and the field holding the recipients.
	 */
	private static String ASSOCIATED_TYPE = "associated.content.type";
	private static String TOP_DOWN = "top.down";
	private static String USE_PRIMARY = "use.primary.associations";
	private static final String SUBJECT = "email.subject.key";
	private static final String EMAIL_CONTENT_KEY = "email.content.key";
	private static final String USER_PROPERTY = "email.to.user.field";

	/**
	 * Static, so the session stored by init is shared by every instance of this class.
	 */
	private static OpenpagesSession openpagesSession = null;

	Map<String, ArrayList<Map<String, Resource>>> actorContent = new HashMap<String, ArrayList<Map<String, Resource>>>();

	public KPIBreachNotificationTriggerAction(final OpenpagesSession session, final Map<String, Object> triggerAttributes)
	{
		super(session, triggerAttributes);
		init();
	}

	/**
	 * Exceptions here are only logged, so the service and locale fields can stay null after
	 * construction.
	 */
	private void init()
	{
		try
		{
			openpagesSession = getOpenpagesSession();
			rs = openpagesSession.getRepositoryService();
			ms = openpagesSession.getMetaDataService();
			tService = openpagesSession.getI18NService();
			localeId = openpagesSession.getLocaleId();
			userLocale = tService.getLocale(localeId);
		}
		catch (final Exception e)
		{
			LoggerFactory.getLogger().error("Exception in init KPIBreachNotificationTriggerAction:");
			e.printStackTrace();
		}
	}

	@Override
	protected void processResources(final List<Resource> resources) throws Exception
	{
		// Only the first resource in the list is processed.
		final Resource resource = resources.get(0);
		logger.debug("Entered processResources BreachRedTriggerAction  :" + resource.getResourceId().getId());
		// The services are fetched again from the current session before getAssociations uses
		// them.
		rs = getOpenpagesSession().getRepositoryService();
		ms = getOpenpagesSession().getMetaDataService();
		// new Boolean(String) yields true only for the text "true" in any letter case; any other
		// value, including null, gives false.
		final boolean topDown = new Boolean(getGoodActionAttribute(TOP_DOWN)).booleanValue();
		final boolean usePrimary = new Boolean(getGoodActionAttribute(USE_PRIMARY)).booleanValue();
		final String associatedType = getGoodActionAttribute(ASSOCIATED_TYPE);
		// Level 1 limits the search to directly associated resources; the parent's content type
		// name is looked up from its id.
		final List associations = getAssociations(resource.getResourceId(),
				ms.getContentTypeNameForId(resource.getContentTypeId()), associatedType, 1, topDown, usePrimary);
		logger.debug("associations " + associations.size());

		final NotificationUtil notificationUtil = new NotificationUtil(getOpenpagesSession());

		// With no association nothing is sent; when several are found only the first is used.
		if (associations.size() > 0)
		{
			Resource parentResource = (Resource) associations.get(0);
			// The found resource is loaded again through ObjectUtil.getCompleteResource before
			// NotificationUtil reads its fields.
			parentResource = ObjectUtil.getCompleteResource(parentResource.getResourceId(), null, null,
					getOpenpagesSession());
			//create content of map
			final Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil.createActorContent(
					parentResource, getGoodActionAttribute(USER_PROPERTY), getGoodActionAttribute(ASSOCIATED_TYPE));
			//create email Property for each user	
			final ArrayList<EmailProperty> emailProps = notificationUtil.createEmailPropsForEmail(actorContent,
					getGoodActionAttribute(EMAIL_CONTENT_KEY), getGoodActionAttribute(SUBJECT));
			// The emails built for the actors in the USER_PROPERTY field are handed to the same
			// NotificationUtil to send.
			notificationUtil.sendEmails(emailProps);

		}

		logger.debug("Exit processResources BreachRedTriggerAction  :");
	}

	/**
	 * Returns the associated resources of childContentType within one level of parentId. It
	 * returns an empty list when no association path links the two types, and also when any
	 * exception is thrown, because the catch logs it without rethrowing.
	 */
	public List getAssociations(final ResourceId parentId, final String parentContentType, final String childContentType,
			final int level, final boolean isTopDown, final boolean usePrimaryAssociation) throws Exception
	{

		List children = new ArrayList();
		try
		{
			final HierFindResourceOptions options = new HierFindResourceOptions();
			ContentTypeId rootContentTypeId = null;
			ContentTypeCriteria rootCtCriteria = null;
			ContentTypeId targetContentTypeId = null;
			ContentTypeCriteria targetCtCriteria = null;
			// Only the first resource set from the repository service is searched, and its
			// hierarchy type selects the hierarchy for the path lookup.
			final ArrayList sets = rs.getSets();
			final ResourceSet resourceSet = (ResourceSet) sets.get(0);

			final Map<ContentTypeId, ContentTypeCriteria> criteriaMap = new HashMap<ContentTypeId, ContentTypeCriteria>();

			// Both content type names are resolved to ids; only the root criteria is added to the
			// search options below.
			rootContentTypeId = ms.getContentTypeId(parentContentType);
			rootCtCriteria = new ContentTypeCriteria(rootContentTypeId);
			criteriaMap.put(rootContentTypeId, rootCtCriteria);

			targetContentTypeId = ms.getContentTypeId(childContentType);
			targetCtCriteria = new ContentTypeCriteria(targetContentTypeId);
			criteriaMap.put(targetContentTypeId, targetCtCriteria);

			final HierarchyType hierType = ms.getHierarchyType(resourceSet.getHierarchyType());
			final HierarchyTypeId hierTypeId = hierType.getHierarchyTypeId();
			final int relationType = 1;

			final List<ContentTypeAssociationPath> associationPaths = ms.getContentTypeAssociationPaths(hierTypeId,
					rootContentTypeId, targetContentTypeId, relationType, isTopDown, level);

			// The path check runs before the search, so two types with no linking path at this
			// level return an empty list without querying resources.
			if ((associationPaths == null) || (associationPaths.size() == 0)) { return new ArrayList(); }

			// The search is scoped to parentId, returns only the target type, stays within level,
			// follows the isTopDown direction and honors primary associations when
			// usePrimaryAssociation is set.
			options.setLevel(level);
			options.setSetId(resourceSet.getSetId());
			options.setReturnType(targetContentTypeId);
			options.setIsTopDown(isTopDown);
			options.setHonorPrimaryAssociation(usePrimaryAssociation);
			options.setScopeResourceId(parentId);
			options.setIncludeVersion(true);
			options.setCheckAclFor(1);
			options.addCriteria(rootCtCriteria);
			children = rs.findResources(options);
		}
		catch (final Exception e)
		{
			logger.error("Exception in getAssociations for parent content type " + parentContentType + " and child content type " + childContentType, e);
		}
		return children;
	}
}

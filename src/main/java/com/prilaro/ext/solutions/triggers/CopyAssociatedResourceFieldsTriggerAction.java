package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.filter.FilterConstants;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.QuerySortOrder;
import com.prilaro.sdk.search.SimpleCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Trigger Action used to copy a field value between parent and child.
 * <pre>
 * 
 * 	Trigger Attributes<br>
 *  <table border="1">
 *   <tr><th>Variable</th><th>Description</th></tr>
 *   <tr><td>object.content.type </td><td>This is common trigger attribute across <b>com.prilaro.ext.solutions.triggers.AbstractUpdateAssociatedResourceTriggerAction</b> Extended classes</td></tr>
 *   <tr><td>child.modified </td><td>This is common trigger attribute across <b>com.prilaro.ext.solutions.triggers.AbstractUpdateAssociatedResourceTriggerAction</b> Extended triggers</td></tr>
 *   <tr><td>operation</td><td>This is common trigger attribute across <b>com.prilaro.ext.solutions.triggers.AbstractUpdateAssociatedResourceTriggerAction</b> Extended triggers</td></tr>
 *   <tr><td>fires.with.permission</td><td>This is common trigger attribute across <b>com.prilaro.ext.solutions.triggers.AbstractUpdateAssociatedResourceTriggerAction</b> Extended triggers</td></tr>		<td>no</td><td></td>
 *   <tr><td>fields</td><td>This is common trigger attribute across <b>com.prilaro.ext.solutions.triggers.AbstractUpdateAssociatedResourceTriggerAction</b> Extended triggers</td></tr>		<td>no</td><td></td>
 *   <tr><td>parent.source.fields</td><td>Source fields from parent separated with comma</td></tr>
 * 	 <tr><td>child.target.fields</td><td>Target field into which value from parent field is stored in to child</td></tr>
 *   <tr><td>parent.target.fields</td><td>Target fields of parent into which value from child is stored in to parent</td></tr>
 *   <tr><td>child.source.fields</td><td>Source fields of child from where the value is retrieved</td></tr>
 *   <tr><td>bundle.parent</td><td>Optionally a bundle.property on parent object can be specified. The logic of this extension expects a value to be returned from this property.</td></tr>
 * 	 <tr><td>value.to.lookup</td><td>This on trigger will fire only when current value of bundle.parent matches with value.to.lookup</td></tr>
 *   <tr><td>null.assoc.lookup.field</td><td>This trigger will fire only the value of this field on child is blank - Optional</td></tr>
 *   <tr><td>copy.blank</td><td>Set it as true if the target fields should be set as blank when source is blank</td></tr>
 *   <tr><td>skip.levels</td><td>If parent has more than one parent and first parent has to be ignored. This value will be one and looks into second parent</td></tr>
 * </table>
 * <pre>
 * 
 * 
 * <br><b>NOTE:</b> count of source and count of target fields has to match
 *  
 *  If parent.content.type is set to "Assessable Unit Issue" - this could be used in pairing to trigger-DisallowAssociationChangeSetTrigger create a change set and associate with AUI
 *  
 *  Sample Trigger configuration 
 *  <table border="1">
 *   <tr><th>Attribute</th><th>Value</th></tr>
 *  	<tr><td>source</td><td>_custom_trigger</td></tr>
 *  	<tr><td>permissions</td><td></td></tr>
 *  	<tr><td>enabled</td><td>true</td></tr>
 *  	<tr><td>custom.trigger.phase</td><td>post</td></tr>
 *  	<tr><td>dependent.property.path</td><td>Campaign.Campaign Category</td></tr>
 *  	<tr><td>objects.with.changed.property</td><td>Campaign</td></tr>
 *	  	<tr><td>trigger.on.value</td><td>New Value</td></tr>
 *  	<tr><td>child.modified</td><td>EffectiveCompany</td></tr>
 *  	<tr><td>parent.target.fields</td><td>Only Companies</td></tr>
 *  	<tr><td>child.source.fields</td><td>Company Category</td></tr>
 *  	<tr><td>operation</td><td>create.objects,associate.objects</td></tr>
 *  	<tr><td>null.assoc.lookup.field</td><td>Campaign.Campaign Name</td></tr>
 *		<tr><td>bundle.parent</td><td>Campaign.Campaign Category</td></tr>
 *      <tr><td>copy.blank</td><td>False</td></tr>
 *  </table>
 *  
 *  This trigger will fire with set of inputs
 *  <br>
 *  
 *  It is assumed when associating/creating a campaign to issue.
 * </pre>
 */
public class CopyAssociatedResourceFieldsTriggerAction extends AbstractUpdateAssociatedResourceTriggerAction {
	
	/**
	 * Attribute names read when copying child values up to the parent; both must be set or
	 * updateParent does nothing.
	 */
	private static final String ATTR_CHILD_SOURCE_FIELDS = "child.source.fields";
	private static final String ATTR_PARENT_TARGET_FIELDS = "parent.target.fields";
	
	/**
	 * Attribute names read when copying parent values down to the child; both must be set or
	 * updateChild does nothing.
	 */
	private static final String ATTR_PARENT_SOURCE_FIELDS = "parent.source.fields";
	private static final String ATTR_CHILD_TARGET_FIELDS = "child.target.fields";
	/**
	 * Only the exact text "true", in any case, turns copy.blank on; any other value, or no value,
	 * leaves it off.
	 */
	private static final String ATTR_COPY_BLANK = "copy.blank";
	

	public CopyAssociatedResourceFieldsTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}
	
	/**
	 * Copies child source fields into parent target fields. Returns false without touching
	 * anything when either attribute is missing.
	 */
	@Override
	protected boolean updateParent(Resource parent, Resource child)	throws Exception {
		// This action does "from Child to Parent"
	
		Object attrChildSource = getActionAttribute(ATTR_CHILD_SOURCE_FIELDS);
		Object attrParentTarget = getActionAttribute(ATTR_PARENT_TARGET_FIELDS);
		
		if(attrChildSource == null || attrParentTarget == null)
			return false;
		
		return copyFieldValues(parent, child, 
				ATTR_PARENT_TARGET_FIELDS, ATTR_CHILD_SOURCE_FIELDS);
		
	}
	
	@Override
	protected boolean updateChild(Resource child, Resource parent)	throws Exception {
		// Parent to child direction; same rule as updateParent: both attributes must be present or
		// nothing is copied.
		Object attrParentSource = getActionAttribute(ATTR_PARENT_SOURCE_FIELDS);
		Object attrChildTarget = getActionAttribute(ATTR_CHILD_TARGET_FIELDS);
		
		if(attrParentSource == null || attrChildTarget == null)
			return false;

		return copyFieldValues(child, parent, ATTR_CHILD_TARGET_FIELDS, ATTR_PARENT_SOURCE_FIELDS);
	}
	
	/**
	 * Pairs target and source fields by position, so the first path in the target attribute
	 * receives the value of the first path in the source attribute. Returns true whenever the
	 * counts match, even if every value was skipped.
	 */
	private boolean copyFieldValues(Resource target, Resource source, String targetFieldsAttr, String sourceFieldsAttr) 
			throws Exception {
		
		System.out.println(target.getName());
		List<Property> targetProperties = getPropertiesByPathAttribute(targetFieldsAttr, target);
		List<Property> sourceProperties = getPropertiesByPathAttribute(sourceFieldsAttr, source);
		
		// A count mismatch would pair fields wrongly, so it fails the whole copy before any value
		// is written.
		if(targetProperties.size() != sourceProperties.size()) 
			throw new Exception("The number of target fields does not match the number of source fields");

 		
		boolean copyBlank = false;
		Object attrCopyBlank = getActionAttribute(ATTR_COPY_BLANK);
		if(attrCopyBlank != null && ((String)attrCopyBlank).equalsIgnoreCase("true"))
			copyBlank = true;
		


		Iterator<Property> targetPropsItr = targetProperties.iterator();
		
		Iterator<Property> sourcePropsItr = sourceProperties.iterator();
		
		
		// Both iterators have the same length after the size check, so checking both only ends the
		// loop together.
		while (targetPropsItr.hasNext() && sourcePropsItr.hasNext()) {
			Property targetProp = targetPropsItr.next();
			Property sourceProp = sourcePropsItr.next();
			

			
			// With copy.blank off, a null source leaves the existing target value untouched
			// instead of clearing it.
			if(!copyBlank && sourceProp.getValue() == null)
				continue;
			
			
			targetProp.setValue(sourceProp.getValue());
		}
		
		
		return true;
	}

	
	/**
	 * Find versions of objects of the specified child content type associated (both primary and non-primary) to the parent,
	 * where the date field and the value field are not blank, sorted by the date field
	 * @param parent First Parent
	 * @param childContentTypeId Specified child content type
	 * @param attrDateFieldForSort Date field on child. example - Schedule. Creation Date
	 * @param attValueFieldRequired Remediation NULL check
	 * @param resultCount No of children to find
	 * @return	Array of resources
	 * @throws Exception
	 */
	protected Resource[] findRecentChildValues(Resource parent, ContentTypeId childContentTypeId, String attrDateFieldForSort, String attValueFieldRequired, int resultCount) throws Exception{
		
		MetaDataService metaDataService = this.getOpenpagesSession().getMetaDataService();
		RepositoryService repositoryService = this.getOpenpagesSession().getRepositoryService();
		List<Resource> associations = new ArrayList<Resource>();
		
		HierFindResourceOptions options = new HierFindResourceOptions();
		ContentTypeId rootContentTypeId = parent.getContentTypeId();

		
		PropertyTypeId datePropertyTypeId = getPropertyTypeByPathAttribute(attrDateFieldForSort, metaDataService.getContentType(childContentTypeId)).getPropertyTypeId();
		PropertyTypeId valuePropertyTypeId = getPropertyTypeByPathAttribute(attValueFieldRequired, metaDataService.getContentType(childContentTypeId)).getPropertyTypeId();

		ContentTypeCriteria ctCriteria = new ContentTypeCriteria(childContentTypeId);
		
		// Nulls are excluded explicitly so that only children with a date are returned.
		SimpleCondition valueDateExistCond = new SimpleCondition(datePropertyTypeId, 2, FilterConstants.NOW_LOW);
		valueDateExistCond.setIncludeNullValues(false);
		ctCriteria.addCondition(valueDateExistCond);
		
		// Nulls are excluded here too, so only children whose value field is filled are returned.
		SimpleCondition valueExistCond = new SimpleCondition(valuePropertyTypeId, 2, -2.147483648E9);
		valueExistCond.setIncludeNullValues(false);
		ctCriteria.addCondition(valueExistCond);
		
		
		// Level 1 limits the search to direct children of the scope resource; turning off
		// primary-association honoring also includes non-primary children.
		options.setLevel(1);
		options.setReturnType(childContentTypeId);
		options.setIsTopDown(true);
		options.setHonorPrimaryAssociation(false);
		options.setScopeResourceId(parent.getResourceId());
		
		
		options.setIncludeCustomProperties(true);
	
		options.setIncludeVersion(true);
		
		// The parent's own type and the filtered child type are both added as criteria so the
		// hierarchy path runs from the root to the child.
		options.addCriteria(new ContentTypeCriteria(rootContentTypeId));
		options.addCriteria(ctCriteria);
		options.addSortOrder(new QuerySortOrder(childContentTypeId, datePropertyTypeId, 2));
	
		// Paging is on so that the max-results cap applies to the query.
		options.setMaxResults(resultCount);
		options.setPagingOn(true);

		
		associations = repositoryService.findResources(options);
		
		
		return associations.toArray(new Resource[0]);
	}
	
	
}

package com.prilaro.ext.solutions.workflow.bcm;

import com.ibm.openpages.api.application.CopyConflictBehavior;
import com.ibm.openpages.api.application.CopyObjectOptions;
import com.ibm.openpages.api.metadata.IEnumValue;
import com.ibm.openpages.api.metadata.IFieldDefinition;
import com.ibm.openpages.api.metadata.ITypeDefinition;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.resource.GRCObjectFilter;
import com.ibm.openpages.api.resource.IAssociationNode;
import com.ibm.openpages.api.resource.IDateField;
import com.ibm.openpages.api.resource.IEnumField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.IIntegerField;
import com.ibm.openpages.api.resource.IStringField;
import com.ibm.openpages.api.resource.IncludeAssociations;
import com.ibm.openpages.api.service.IApplicationService;
import com.ibm.openpages.api.service.IMetaDataService;
import com.ibm.openpages.api.service.IResourceService;
import com.ibm.openpages.api.service.IWorkflowService;
import com.ibm.openpages.api.service.ejb.workflow.impl.WFServiceException;
import com.ibm.openpages.api.workflow.IWFProcess;
import com.ibm.openpages.api.workflow.IWFProcessDefinition;
import com.ibm.openpages.api.workflow.actions.AbstractCustomAction;
import com.ibm.openpages.api.workflow.actions.IWFCustomProperty;
import com.ibm.openpages.api.workflow.actions.IWFOperationContext;
import com.prilaro.aurora.common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Workflow Custom Action to support versioning of BC Plans.  This action will make a copy of the current
 * plan (copy configured parent and child associations) and start a workflow on the copy.
 */
public class BCPlanCopyAction extends AbstractCustomAction {
    //=======================================================================
    // Constants
    public static final String STATUS_DRAFT = "Draft";
    public static final String DEFAULT_COMMENTS_FIELD = "BCM-Plan:Comments";

    public static final String BC_PLAN_TYPE = "BCPlan";
    public static final String DEFAULT_WORKFLOW_DEF = "BC Plan Review and Approval";

    public static final String DEFAULT_STATUS_FIELD             = "BCM-Plan:Status";
    
    public static final String DEFAULT_VERSION_NUMBER_FIELD     = "BCM-Plan:Version Number";
    
    // WF properties
    public static final String PROP_PARENT_TYPES                = "parent.types";
    public static final String PROP_CHILD_TYPES                 = "child.types";
    public static final String PROP_STATUS_FIELD                = "fields.status";
    public static final String PROP_VERSION_FIELD               = "fields.version";
    public static final String PROP_WORKFLOW_DEF                = "workflow";
    
    // Instantiate this custom action's logger with the given category
    public static Logger log = LoggerFactory.getSimpleLogger(BCPlanCopyAction.class.getName());

    /**
     * Constructor.
     * 
     * @param context
     * @param properties
     */
    public BCPlanCopyAction(IWFOperationContext context, final List<IWFCustomProperty> properties) {
        super(context, properties);
    }

    @Override
    /**
     * @see com.ibm.openpages.api.workflow.actions.AbstractCustomAction#process()
     */
    protected void process() throws Exception{
        IWFOperationContext context = getContext();

        IGRCObject planObject   = context.getResource();
        
        // Retrieve required services for querying, updating a BCPlan object
        IApplicationService appService  = context.getServiceFactory().createApplicationService();
        IMetaDataService ms             = context.getServiceFactory().createMetaDataService();
        IResourceService rs             = context.getServiceFactory().createResourceService();
        IWorkflowService ws             = context.getServiceFactory().createWorkflowService();
        
        // Service layer uses try/finally and expects exceptions to propagate
        try {
            // Forces a fresh database read so the copy starts from the current persisted state,
            // not from values cached earlier in this workflow.
            context.flushResourceCache(); //force a read on the plan object from the database.
            log.debug("BCPlanCopyAction: Processing copy for BCPlan: {} ({})", planObject.getName(), planObject.getId());
            log.trace("Workflow id: {}, User: {}",
                    context.getProcess() == null ? "null" : context.getProcess().getId(), // $codepro.audit.disable debuggingCode
                    context.getUser() == null ? "null" : context.getUser().getName());    // $codepro.audit.disable debuggingCode
         
            // Get BCPlan type definition, used later for setting new plan field values
            ITypeDefinition bcPlanType = ms.getType(BC_PLAN_TYPE);
            
            log.trace("Initializing parameters from Workflow definition properties");
            
            /* Set default values for Workflow action properties - field names defined in WF step
             * Specify default for each key       */
            
            String[] parentTypesToAssoc = new String[] {
                "SOXBusEntity",
                "SOXProcess",
                "Location",
                "Policy",
                "Procedure"
                };

            String[] childTypesToAssoc = new String[] {
                "BCTest",
                "Team",
                "BCBusinessImpactAnalysis"
            };


            /* Get initial values for workflow operation - field names defined in WF step*/
            String parentTypesProperty  = getPropertyValue(PROP_PARENT_TYPES);
            if ( parentTypesProperty == null ) {
                log.warn("Workflow action property missing {}", PROP_PARENT_TYPES);
            }
            else {
                // Commas only; the entries keep any spaces here and are trimmed where they are
                // used. A configured value replaces the whole default list, not just part of it.
                parentTypesToAssoc = parentTypesProperty.split(",");
            }

            String childTypesProperty   = getPropertyValue(PROP_CHILD_TYPES);
            if ( childTypesProperty == null ) {
                log.warn("Workflow action property missing {}", PROP_CHILD_TYPES);
            }
            else {
                childTypesToAssoc = childTypesProperty.split(",");
            }

            /* Read workflow def to initiate, or use default.		 */
            String targetWorkflowDefinitionProperty = getPropertyValue(PROP_WORKFLOW_DEF);
            if ( targetWorkflowDefinitionProperty == null ) {
                log.warn("Workflow action property missing {}", PROP_WORKFLOW_DEF);
                targetWorkflowDefinitionProperty = DEFAULT_WORKFLOW_DEF;
            }

            String  statusFieldProperty     = getPropertyValue(PROP_STATUS_FIELD);
            if ( statusFieldProperty == null ) {
                log.warn("Workflow action property missing {}", PROP_STATUS_FIELD);
                statusFieldProperty = DEFAULT_STATUS_FIELD;
            }
            String  versionFieldProperty    = getPropertyValue(PROP_VERSION_FIELD);
            if ( versionFieldProperty == null ) {
                log.warn("Workflow action property missing {}", PROP_VERSION_FIELD);
                versionFieldProperty = DEFAULT_VERSION_NUMBER_FIELD;
            }

            
            int nextVersionNum = getNextVersionNumber(bcPlanType, planObject, versionFieldProperty);
            // The name must be computed before the copy, because it is passed in as a name
            // override at copy time.
            String newName = generateCopyNameOverride(planObject.getName(), nextVersionNum);
            
            IGRCObject copiedPlan = makeCopy(planObject, appService, newName);
            log.trace("Working with copy (id={}) {} ", copiedPlan.getId(), copiedPlan.getPath());
            
            // Reset and version changes sit in memory until the single save below; association
            // changes and the new workflow need that saved copy.
            resetFieldValues( copiedPlan, statusFieldProperty);
            
            incrementVersionNumber(bcPlanType, copiedPlan, nextVersionNum, versionFieldProperty);
            
            log.trace("Saving modifications to BCPlan {}", copiedPlan.getId());
            rs.saveResource(copiedPlan);
            
            // Associations are copied after the save, so they attach to the persisted copy.
            copyParentRelationships(copiedPlan, planObject, parentTypesToAssoc, ms, rs); 
            copyChildRelationships(copiedPlan, planObject, childTypesToAssoc, ms, rs);   

            startNewWorkflowProcess(copiedPlan, targetWorkflowDefinitionProperty, ws);                          
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            context.clearObjectsCache();
            log.debug("BCPlanCopyAction exiting processing");
        }
    }

    /**
     * Copy current plan (without children) to a new plan object with a new name under the same primary parent.
     * @param planObject
     * @param appService
     * @param newName
     * @return
     * @throws WFServiceException
     */
    protected IGRCObject makeCopy(IGRCObject planObject, IApplicationService appService, String newName)
            throws WFServiceException {

        List<Id> planToCopy = new ArrayList<Id>(1);

        planToCopy.add(planObject.getId());


        CopyObjectOptions copyOptions = CopyObjectOptions.getDefaultOptions();
        copyOptions.setIncludeChildren(false);
        // CREATECOPYOF means a name clash under the parent still produces a copy; the copy gets a
        // platform-generated name instead of failing.
        copyOptions.setConflictBehavior(CopyConflictBehavior.CREATECOPYOF);
        copyOptions.getNameOverrides().put(planObject.getId(), newName);

        // The copy is placed under the source's primary parent; a plan without one cannot be
        // copied and raises an error.
        Id targetParentId = planObject.getPrimaryParent();
        if (targetParentId == null) {
            throw new WFServiceException(-8537,

                    Arrays.asList(new Object[] { "BCPlan must have a primary parent" }), null);

        }

        log.trace("Invoking IApplicationService.copyToParent");
        List<IGRCObject> copies = appService.copyToParent(targetParentId, planToCopy, copyOptions);

        // The first non-null element returned is taken as the copy; a null or all-null result
        // raises an error.
        IGRCObject copy = null;
        if ( copies != null ){
            for ( IGRCObject copiedPlan : copies ) {
                copy = copiedPlan;
                if ( copy != null) {
                    break;
                }
            }
        }
        if (copy == null) {
            throw new WFServiceException(-8537,
                    Arrays.asList(new Object[] { "BCPlan copy operation did not return new GRCObject" }), null);
        }

        return copy;
    }
    
    /** 
     * Create new name using stem name (remove version token) and new version token.
     * @param currentName
     * @param versionNumber
     * @return
     */
    protected String generateCopyNameOverride(String currentName, int versionNumber) {
        String newName = currentName;
        // Same suffix rule as the archive action: "Ops-V2" with version 3 becomes "Ops-V3.txt". A
        // name without a matching suffix, such as "Ops", becomes "Ops-V3.txt". The ".txt" ending
        // is appended every time.
        if ( currentName.matches(".*-V[1-9][0-9]*$") ) {
            String stemName = currentName.substring(0, currentName.lastIndexOf("-V"));
            newName = stemName + "-V" + versionNumber + ".txt";
            log.trace("Setting new copy name: {}", newName);
        }
        else {
            newName = currentName + "-V" + versionNumber + ".txt";
            log.trace("Setting new copy name: {}", newName);
        }
        return newName;
    }
    
    /**
     * Get the next version number.  Retrieve current integer version value (0 if unset) and increment.
     * @param bcPlanType
     * @param copiedPlan
     * @return
     */
    private int getNextVersionNumber(ITypeDefinition bcPlanType, IGRCObject copiedPlan, String versionFieldName) {
        IFieldDefinition targetFieldDef = bcPlanType.getField(versionFieldName);
        int incrementValue = 1;
        int newVersion = 1;
        // When the field definition is missing, the result is 1 no matter what the plan holds.
        if ( targetFieldDef == null) {
            log.warn("Target field '{}' not found on type '{}'", versionFieldName, BC_PLAN_TYPE);
        }
        else {
            // Reads the source plan's value. An unset value counts as 0, so the copy becomes
            // version 1.
            IIntegerField targetField = (IIntegerField) copiedPlan.getField(targetFieldDef.getId());
            Integer currentVal = targetField.getValue();
            if (currentVal == null) {
                currentVal = 0;
            }
            newVersion = currentVal + incrementValue;
            log.trace("Current Version: {}, New Version: {}", currentVal, newVersion);
        }
        return newVersion;
    }
    
    /**
     * Reset all field values as needed when a new copy is made.
     * @param copiedPlan
     * @param statusFieldName
     */
    protected void resetFieldValues(IGRCObject copiedPlan, String statusFieldName) {
        log.trace("Resetting fields and setting status Draft");
        // Reset Status field to DRAFT
        IEnumField statusField = (IEnumField) copiedPlan.getField(statusFieldName);
        if ( statusField != null ) {
            log.trace("Setting {} field with new value: {}", statusFieldName, STATUS_DRAFT);
            // Looks up the enum value by its name "Draft" on the field definition.
            IEnumValue draftStatus = statusField.getFieldDefinition().getEnumValue(STATUS_DRAFT);
            statusField.setEnumValue(draftStatus);
        }
        else {
            log.warn("Target field '{}' not found on type '{}'", statusFieldName, BC_PLAN_TYPE);
        }

        // Reset Next Review Date field to null
        IDateField nrdField = (IDateField) copiedPlan.getField("BCM-Plan:Next Review Date");
        if ( nrdField != null ) {
            nrdField.setValue(null);
        }
        else {
            log.warn("Target field '{}' not found on type '{}'", "BCM-Plan:Next Review Date", BC_PLAN_TYPE);
        }

        // Reset Approval Date field to null
        IDateField approvalField = (IDateField) copiedPlan.getField("BCM-Plan:Approval Date");
        if ( approvalField != null ) {
            approvalField.setValue(null);
        }
        else {
            log.warn("Target field '{}' not found on type '{}'", "BCM-Plan:Approval Date", BC_PLAN_TYPE);
        }
        
        // Reset Comments field to null
        IStringField commentsField = (IStringField) copiedPlan.getField(DEFAULT_COMMENTS_FIELD);
        if ( commentsField != null ) {
            commentsField.setValue(null);
        }
        else {
            log.warn("Target field '{}' not found on type '{}'", DEFAULT_COMMENTS_FIELD, BC_PLAN_TYPE);
        }

    }
    
    /**
     * Set the new version number on the copied plan.
     * @param bcPlanType
     * @param copiedPlan
     * @param newVersion
     * @param versionFieldName
     */
    protected void incrementVersionNumber(ITypeDefinition bcPlanType, IGRCObject copiedPlan, int newVersion, String versionFieldName) {
        IFieldDefinition targetFieldDef = bcPlanType.getField(versionFieldName);
        if ( targetFieldDef == null) {
            log.warn("Target field '{}' not found on type '{}'", versionFieldName, BC_PLAN_TYPE);
        }
        else {
            // The cast assumes the field is an integer field; a null field here fails on setValue.
            IIntegerField targetField = (IIntegerField) copiedPlan.getField(targetFieldDef.getId());
            log.trace("Setting {} field with new value: {}", versionFieldName, newVersion);
            targetField.setValue(newVersion); 
        }
    }
    
    
    /**
     * Copy children to new object that match type identifier.
     * @param copiedPlan
     * @param contextPlan
     * @param childTypesToAssoc
     * @param ms
     * @param rs
     */
    protected void copyChildRelationships(IGRCObject copiedPlan, IGRCObject contextPlan, String[] childTypesToAssoc, IMetaDataService ms, IResourceService rs) {
        log.trace("Begin copying child relationships from BCPlan {} to {}", contextPlan.getId(), copiedPlan.getId());
        // Get source plan object with the configured child associations
        // (i.e. Team, BCBia, BCTest relationships)
        IGRCObject sourcePlan = getSourceWithRelations(contextPlan, IncludeAssociations.CHILD, childTypesToAssoc, rs, ms);     
        
        List<IAssociationNode> allChildren = sourcePlan.getChildren();
        Map<String,List<Id>> childAssociationsByType = new HashMap<String,List<Id>>();
        for(IAssociationNode association: allChildren) {            
            String childTypeName = association.getType().getName();
            // Groups the source's children by type name, so only the configured types are picked
            // out below.
            if (!childAssociationsByType.containsKey(childTypeName)) {
                childAssociationsByType.put(childTypeName, new ArrayList<Id>());
            }
            childAssociationsByType.get(childTypeName).add(association.getId());
        }

        // Now create a new list with ONLY the relationships that are defined in ChildTypes list
        List<Id> childrenIdsToAssociate = new ArrayList<Id>();
        // Go through each type of relationship (i.e. Team, BCTest)
        if ( childTypesToAssoc != null && childTypesToAssoc.length > 0) {
            for (String childType: childTypesToAssoc) {
                // If this type of relationship exists on the source plan, add to the result set
                if (childAssociationsByType.containsKey(childType.trim())) {                    
                    List<Id> childIdsByType  = childAssociationsByType.get(childType.trim());
                    childrenIdsToAssociate.addAll(childIdsByType);
                }
            }   
        }        
        log.trace("Found total of {} relationships to copy", childrenIdsToAssociate.size());
        // Now create associations on the new object
        if ( childrenIdsToAssociate.size() > 0 ) {
            // An empty parent list together with the child IDs adds only child links.
            rs.associate(copiedPlan.getId(), Collections.<Id>emptyList(), childrenIdsToAssociate );
        }
    }
    
    protected void copyParentRelationships(IGRCObject copiedPlan, IGRCObject contextPlan, String[] parentTypesToAssoc, IMetaDataService ms, IResourceService rs){
        
        log.trace("Begin copying parent relationships from BCPlan {} to {}", contextPlan.getId(), copiedPlan.getId());
        IGRCObject sourcePlan = getSourceWithRelations(contextPlan, IncludeAssociations.PARENT, parentTypesToAssoc, rs, ms);
      
        List<IAssociationNode> allParents = sourcePlan.getParents();
        Map<String,List<Id>> parentAssociationsByType = new HashMap<String,List<Id>>();
        for(IAssociationNode association: allParents) {
            String parentTypeName = association.getType().getName();
            if (!parentAssociationsByType.containsKey(parentTypeName)) {
                parentAssociationsByType.put(parentTypeName, new ArrayList<Id>());
            }

            // The primary parent is already set by the copy, skip it
            if ( copiedPlan.getPrimaryParent() == null || !copiedPlan.getPrimaryParent().equals(association.getId()) ) {
                parentAssociationsByType.get(parentTypeName).add(association.getId());
            }
        }

        // Now create a new list with ONLY the relationships that are defined in ParentTypes list
        List<Id> parentsIdsToAssociate = new ArrayList<Id>();
        // Go through each type of relationship (i.e. Location, Policy, Procedure)
        if ( parentTypesToAssoc != null && parentTypesToAssoc.length > 0) {
            for (String parentType: parentTypesToAssoc) {
                // If this type of relationship exists on the source plan, add to the result set
                if (parentAssociationsByType.containsKey(parentType.trim())) {
                    List<Id> parentIdsByType  = parentAssociationsByType.get(parentType.trim());
                    parentsIdsToAssociate.addAll(parentIdsByType);
                }
            }   
        }

        log.trace("Found total of {} relationships to copy", parentsIdsToAssociate.size());
        // Now create associations on the new object
        if ( parentsIdsToAssociate.size() > 0 ) {
            // The parent IDs go in the parent slot, with an empty child list.
            rs.associate(copiedPlan.getId(), parentsIdsToAssociate, Collections.<Id>emptyList() );
        }
	}
    
    /**
     * Get plan and specified relationship with specific types in data.
     * @param contextPlan -- reference from which the plan details are sourced
     * @param includedAssociations -- enum of choice PARENT or CHILD relationships
     * @param typesToInclude -- array of relationship types to load
     * @param rs
     * @param ms
     * @return
     */
    private IGRCObject getSourceWithRelations(IGRCObject contextPlan, IncludeAssociations includedAssociations, 
            String[] typesToInclude, IResourceService rs, IMetaDataService ms) {
        log.trace("Getting GRCObject with {} associations", includedAssociations);
        // Instantiate and initialize a GRCObjectFilter to configure the association collection.
        GRCObjectFilter filter = new GRCObjectFilter();
        filter.getAssociationFilter().setIncludeAssociations(includedAssociations);
        // A type name that cannot be resolved is logged and skipped, so the filter covers only the
        // types that resolve. If every name fails, the type filter is empty.
        for(String typeName: typesToInclude) {
            try {
                filter.getAssociationFilter().getTypeFilters().add(ms.getType(typeName.trim()));                
            }
            catch(Exception e) {
                log.error("Configured type could not be added to filter", e);
            }
        }        
        IGRCObject sourcePlan = rs.getGRCObject(contextPlan.getId(), filter);
        return sourcePlan;
    }

    /** 
     * Start new workflow process referencing the copied BCPlan.
     * @param copiedPlan
     * @param processDefinition
     * @param ws
     */
    protected void startNewWorkflowProcess(IGRCObject copiedPlan, String processDefinition, IWorkflowService ws) {
        // The definition is looked up by name for the plan's object type. A missing definition
        // makes the next line fail.
        IWFProcessDefinition processDef = ws.getProcessDefinition(processDefinition, copiedPlan.getType().getId(), false);
        log.trace("Starting workflow process def {} (id={})", processDef.getName(), processDef.getId());
        IWFProcess startedJob = ws.startProcess(processDef.getId(), copiedPlan.getId());
        log.trace("Started workflow process Workflow id: {}", startedJob.getId());
    }
}

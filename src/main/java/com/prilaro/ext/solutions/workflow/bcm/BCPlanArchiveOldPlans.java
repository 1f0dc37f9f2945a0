package com.prilaro.ext.solutions.workflow.bcm;

import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.query.IQuery;
import com.ibm.openpages.api.query.IResultSetRow;
import com.ibm.openpages.api.query.ITabularResultSet;
import com.ibm.openpages.api.resource.GRCObjectFilter;
import com.ibm.openpages.api.resource.IEnumField;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.IIdField;
import com.ibm.openpages.api.resource.IIntegerField;
import com.ibm.openpages.api.resource.IncludeAssociations;
import com.ibm.openpages.api.resource.util.ResourceUtil;
import com.ibm.openpages.api.service.IApplicationService;
import com.ibm.openpages.api.service.IMetaDataService;
import com.ibm.openpages.api.service.IQueryService;
import com.ibm.openpages.api.service.IResourceService;
import com.ibm.openpages.api.workflow.actions.AbstractCustomAction;
import com.ibm.openpages.api.workflow.actions.IWFCustomProperty;
import com.ibm.openpages.api.workflow.actions.IWFOperationContext;
import com.prilaro.aurora.common.logging.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

/**
 * Workflow Custom Action to support versioning of BC Plans.  This action will locate other BC Plans
 * with a Status=Published, with matching root Name (without the "-Vn" version suffix), and 
 * with a version number less than the input current version.  Any plans found are archived, 
 * i.e. set Status=Archived.
 */
public class BCPlanArchiveOldPlans extends AbstractCustomAction {
    //=======================================================================
    // Constants
    public static final String BC_PLAN_TYPE = "BCPlan";
    
    public static final String DEFAULT_STATUS_FIELD             = "BCM-Plan:Status";
    public static final String STATUS_PUBLISHED                 = "Published";
    public static final String STATUS_ARCHIVED                  = "Archived";
    
    public static final String DEFAULT_VERSION_NUMBER_FIELD     = "BCM-Plan:Version Number";
    
    // WF properties
    public static final String PROP_STATUS_FIELD                = "fields.status";
    public static final String PROP_VERSION_FIELD               = "fields.version";
    
    // Instantiate this custom action's logger with the given category
    public static Logger log = LoggerFactory.getSimpleLogger(BCPlanArchiveOldPlans.class.getName());

    /**
     * Constructor.
     * 
     * @param context
     * @param properties
     */
    public BCPlanArchiveOldPlans(IWFOperationContext context, final List<IWFCustomProperty> properties) {
        super(context, properties);
    }

    /**
     * Perform a query for any existing BC Plans that have a matching Name (without the version suffix), Status=Published 
     * and with a lower version number.
     * 
     * @see com.ibm.openpages.api.workflow.actions.AbstractCustomAction#process()
     */
    @Override
    protected void process() throws Exception{
        IWFOperationContext context = getContext();

        IGRCObject planObject   = context.getResource();
        
        // Retrieve required services for querying, updating a BCPlan object
        IApplicationService appService  = context.getServiceFactory().createApplicationService();
        IMetaDataService ms             = context.getServiceFactory().createMetaDataService();
        IResourceService rs             = context.getServiceFactory().createResourceService();
        IQueryService qs                = context.getServiceFactory().createQueryService();
        
        // Service layer uses try/finally and expects exceptions to propagate
        try {
            log.debug("BCPlanArchiveOldPlans: Processing archiving relative to BCPlan: {} ({})", planObject.getName(), planObject.getId());
            log.trace("Workflow id: {}, User: {}",
                    context.getProcess() == null ? "null" : context.getProcess().getId(), // $codepro.audit.disable debuggingCode
                    context.getUser() == null ? "null" : context.getUser().getName());    // $codepro.audit.disable debuggingCode
         
            // Look up BCPlan type definition
            ms.getType(BC_PLAN_TYPE);
            
            log.trace("Initializing parameters from Workflow definition properties");
            
            // Get initial values for workflow operation - field names defined in WF step
            String statusFieldProperty      = getPropertyValue(PROP_STATUS_FIELD);
            if ( statusFieldProperty == null ) {
                log.warn("Workflow action property missing {}", PROP_STATUS_FIELD);
                statusFieldProperty = DEFAULT_STATUS_FIELD;
            }
            String  versionFieldProperty    = getPropertyValue(PROP_VERSION_FIELD);
            if ( versionFieldProperty == null ) {
                log.warn("Workflow action property missing {}", PROP_VERSION_FIELD);
                versionFieldProperty = DEFAULT_VERSION_NUMBER_FIELD;
            }
            String planName = planObject.getName();
            
            // The cast assumes the configured version field exists on the plan and is an integer
            // field; a null return here fails on the following getValue call.
            IIntegerField versionNumberField = (IIntegerField) planObject.getField(versionFieldProperty);
            Integer versionNumberValue = versionNumberField.getValue();
            // An unset version is treated as 1, which makes the guard below skip archiving, since
            // version 1 has no predecessors.
            int versionNumber = 1;
            if ( versionNumberValue != null ) {
                versionNumber = versionNumberValue;
            }
            log.trace("Version number: {}", versionNumber);

            // Both conditions must hold: version above 1, and a name ending in "-V" plus a
            // number that does not start with 0, such as "Plan-V10".
            if ( versionNumber > 1 && planName.matches(".*-V[1-9][0-9]*$") ) {
                // Cuts at the last "-V", so "Ops-V2-V3" yields stem "Ops-V2", and only that stem
                // is searched for.
                String stemName = planName.substring(0, planName.lastIndexOf("-V"));
                
                // Construct query from version field, status condition, and name components
                IQuery query = buildQueryStatement(qs, versionNumber, stemName, statusFieldProperty, versionFieldProperty);
                
                // Execute query and process result set
                processResultSet(appService, rs, query, statusFieldProperty);

            }
            else {
                log.trace("BCPlan did not match criteria which indicate any prior versions to update.");
            }
        }
        catch(Exception e) {
            throw e;
        }
        finally {
            // Runs on both success and failure, so cached objects from this action never carry
            // over to later steps.
            context.clearObjectsCache();
            log.debug("BCPlanArchiveOldPlans exiting processing");
        }
    }
    
    /**
     * Formulate a query to return a set of BCPlans that are of interest for this archive operation.
     * @param qs
     * @param versionNumber
     * @param stemName
     * @param statusField
     * @param versionField
     * @return
     */
    private IQuery buildQueryStatement(IQueryService qs, int versionNumber, String stemName, String statusField, String versionField) {
        // Build query statement
        StringBuilder sb = new StringBuilder();
        
        /* SELECT THE RESOURCE ID FROM THE BCPLAN OBJECTS, 
         * WHERE THE OBJECTS HAVE A STATUS OF PUBLISHED AND HAVE THE SAME NAME AS THE PLAN BEING PROCESSED AND HAVE A VERSION NUMBER THAT IS LESS THAN THE PLAN BEING PROCESSED
         */
        // SELECT
        sb.append("SELECT [BCPlan].[Resource ID]");
        
        // FROM
        sb.append(" FROM [BCPlan]");
        
        // WHERE: Status = 'Published'
        sb.append(" WHERE [BCPlan].[");
        // The field name is inserted between brackets without escaping, so a configured name
        // containing "]" changes the query text.
        sb.append(statusField);
        sb.append("] = '");
        sb.append(STATUS_PUBLISHED);
        sb.append("'");
        
        // AND: name like '<stem>' (single quotes escaped)
        sb.append(" AND [BCPlan].[Name] LIKE '%");
        // Single quotes are doubled so a stem such as "O'Neil" stays inside the string literal.
        sb.append(stemName.replace("'", "''"));
        // The stem is wrapped in % on both sides, so any published plan whose name merely contains
        // the stem matches. For stem "Ops", "Ops-V1" and "DevOps-V1" both match, as long as their
        // version is lower.
        sb.append("%'");
        
        // AND: VersionNumber < versionParam
        sb.append(" AND [BCPlan].[");
        sb.append(versionField);
        sb.append("] < ");
        // Strict less-than: for version 3, plans at 1 and 2 match, and the current plan at 3 does
        // not.
        sb.append(versionNumber);
        
        String queryStatement = sb.toString();
        log.trace("Generated query statement: {}", queryStatement);
        IQuery query            = qs.buildQuery(queryStatement);
        return query;
    }
    
    /**
     * Process the result set of the query.
     * @param appService
     * @param rs
     * @param query
     * @param statusFieldName
     */
    private void processResultSet(IApplicationService appService, IResourceService rs, IQuery query, String statusFieldName) {
        log.trace("QueryService fetching rows");
        // Rows are fetched from offset 0; every returned row is archived.
        ITabularResultSet resultSet = query.fetchRows(0);   // $codepro.audit.disable operatorMustBeOnOwnLine
        
        /* a filter to load the matched BCPlans     */
        GRCObjectFilter filter = new GRCObjectFilter();
        // Only field values are needed to archive, so associations are not loaded.
        filter.getAssociationFilter().setIncludeAssociations(IncludeAssociations.NONE);
        
        /*   process the result set               */
        for (IResultSetRow row : resultSet) {
            processResult(appService, rs, filter, row, statusFieldName);
        }
    }
    
    /**
     * Process a single row of the result set - this results in the referenced BCPlan being unlocked (as needed), updated to
     * set status field to Archived, and re-locked as needed.
     * 
     * @param appService
     * @param rs
     * @param filter
     * @param row
     * @param statusFieldName
     */
    private void processResult(IApplicationService appService, IResourceService rs, GRCObjectFilter filter, IResultSetRow row, String statusFieldName) {
        // Get the ID out of the result set row
        IField idField  = row.getField(0);
        
        // If column 0 is not an ID field, matchedId stays null and is passed on to getGRCObject
        // unchecked.
        Id matchedId = null;
        if ( idField instanceof IIdField) {
            matchedId = ((IIdField) idField).getValue();
        }
        log.trace("Processing old BCPlan id: {}", matchedId);
        
        IGRCObject oldPlanObject = rs.getGRCObject(matchedId, filter);
        
        // If it is locked, unlock to make updates
        boolean originallyIsLocked = oldPlanObject.isLocked();
        log.trace("BCPlan {} is locked {} ", oldPlanObject.getName(), originallyIsLocked);
        // Locked plans are unlocked before the save and locked again afterwards, so their lock
        // state is kept. If the update throws, the plan stays unlocked, because the relock is not
        // in a finally block.
        if ( originallyIsLocked ) {
            log.trace("Unlocking BCPlan {} to perform updates", oldPlanObject.getName());
            appService.unlockGRCObject(oldPlanObject.getId());
        }
        
        updateObjectFields(rs, oldPlanObject, statusFieldName);
        
        if ( originallyIsLocked ) {
            log.trace("Locking BCPlan {} after updates", oldPlanObject.getName());
            appService.lockGRCObject(oldPlanObject.getId());
        }
    }
    
    /**
     * Update the specified field to ARCHIVED on the old BCPlanObject.
     * @param rs
     * @param oldPlanObject
     * @param statusFieldName
     */
    private void updateObjectFields(IResourceService rs, IGRCObject oldPlanObject, String statusFieldName) {
        // The cast assumes the status field is an enum field; a different field type fails here
        // with ClassCastException.
        IEnumField statusField = (IEnumField) oldPlanObject.getField(statusFieldName);
        if ( statusField != null ) {
            log.trace("Setting {} field with new value: {}", statusFieldName, STATUS_ARCHIVED);
            ResourceUtil.setFieldValue(statusField, STATUS_ARCHIVED);
        }
        else {
            log.warn("Target field '{}' not found on type '{}'", statusFieldName, BC_PLAN_TYPE);
        }
        log.trace("Saving modifications to BCPlan {}", oldPlanObject.getId());
        // The save runs even when the status field was not found, in which case the object is
        // saved unchanged.
        rs.saveResource(oldPlanObject);
    }
}

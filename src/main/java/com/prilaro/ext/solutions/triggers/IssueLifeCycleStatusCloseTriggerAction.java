/*
 * Refuses to let an issue hold its configured closed status while any of its action item children
 * is not closed. It also fills the issue's original due date from its due date when the original
 * is empty. Only the first resource in the list is examined. The status name comes from the
 * request status attribute, or from the closed status attribute when that is unset. Its enum value
 * is compared with the issue's status, and on a match each child action item's status must equal
 * the closed status name. A failing child is reported through throwException with the configured
 * message key.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.ext.solutions.common.AssociationUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.TriggerResourceUtil;
import com.prilaro.ext.solutions.common.TriggerUtility;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.TriggerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class IssueLifeCycleStatusCloseTriggerAction extends AbstractResourceTriggerAction {
    
    /**
     * Matched with String.contains, so an operation passes when its text appears anywhere in this
     * comma joined string, not only as a whole entry.
     */
    private static final String SUPPORTED_OPERATIONS = "update.object,create.object";
    private static final String ATTR_ISSUE_ORIGINAL_DUEDATE_FIELD = "issue.originalduedate.field";
    private static final String ATTR_ISSUE_DUEDATE_FIELD = "issue.duedate.field";
    private static final String ATTR_ACTION_ITEM_STATUS_FIELD = "actionitem.status.field";
    
    
    /**
     * These constants are attribute keys, not values. The request status is optional and falls
     * back to the closed status.
     */
    private static final String ATTR_REQUEST_STATUS_VALUE = "request.status.value";
    private static final String ATTR_CLOSED_STATUS_VALUE = "closed.status.value";
    private static final String ATTR_ISSUE_STATUS_VALUE = "issue.status.value";
    /**
     * Content type of the child resources that are checked as action items.
     */
    private static final String ACTION_ITEM_CONTENT_TYPE = "SOXTask";
    /**
     * Attribute holding the message key that is shown when closing is refused.
     */
    private static final String ATTR_ISSUE_STATUS_CLOSED_VALIDATION_MESSAGE = "status.closed.validate.message.key";
    
    private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
    
    public IssueLifeCycleStatusCloseTriggerAction(OpenpagesSession session,  
            Map<String, Object> triggerAttributes) {
            super(session, triggerAttributes);
    }

    /**
     * Expects at least one resource, since every read goes through resources.get(0).
     */
    @Override
    protected void processResources(List<Resource> resources) throws Exception {
        TriggerContext triggerContext = getContext();
        String thisOperation = triggerContext.getOperation();
        String thisMethod = triggerContext.getMethodName();
        if (SUPPORTED_OPERATIONS.contains(thisOperation)) {
            logger.debug(
                    "============================"
                            + this.getClass().getSimpleName()
                            + " STARTS================: "
                    );
            logger.debug("this Operation: " + thisOperation);
            logger.debug("thisMethod: " + thisMethod);
            OpenpagesSession session = this.getOpenpagesSession();
            RepositoryService rs = session.getRepositoryService();
            MetaDataService ms = session.getMetaDataService();

            
            //Check the issue status
            String actionItemStatusValue = "";
            // The issue status holds an enum value, not a name, so the configured name is resolved
            // below before the comparison.
            Property issueStatus = this.getPropertyByPathAttribute(
                    IssueLifeCycleStatusCloseTriggerAction.ATTR_ISSUE_STATUS_VALUE, resources.get(0));
            logger.debug("ISSUE issueStatus " + issueStatus.getValue());
            //Get the enumvals
            String attr = (String) this.getActionAttribute(IssueLifeCycleStatusCloseTriggerAction.ATTR_REQUEST_STATUS_VALUE);
            // A null attribute and an empty one both count as unset.
            if (attr == null || attr.equals("")) {
                //Fall back to the closed status value
                attr = this.getGoodActionAttribute(IssueLifeCycleStatusCloseTriggerAction.ATTR_CLOSED_STATUS_VALUE);
                logger.debug("issueTrigger Value: " + attr);
            }
            
            // Resolves the status name within the status property's own enum type, so the check
            // below compares value to value.
            EnumVal closedVal = TriggerResourceUtil.getEnumValForName(
                    issueStatus.getPropertyType().getEnumType(),
                    attr);
            
            logger.debug("ISSUE issueStatus " + issueStatus.getValue());
            
            //CHECK IF THE ISSUE HAS THE STATUS THAT NEEDS VALIDATION
            if (closedVal.getValue().equals(issueStatus.getValue())) {
                logger.debug("ISSUE CLOSED");
                
                //Check Action Items from this issue
                List<Resource>   actionItemList = (List<Resource>) AssociationUtil.getChildResources(
                		rs, ms,  resources.get(0), ms.getContentTypeId(IssueLifeCycleStatusCloseTriggerAction.ACTION_ITEM_CONTENT_TYPE), false);
                // Each child of the action item content type is checked. Its status is read as a
                // derived value and compared with the closed status name, ignoring case.
                for (Resource actionItem : actionItemList) {
                    String curActionItemName = actionItem.getName(false);
                    logger.debug("current Resource: " + curActionItemName);
                    
                    // Read and logged for each child but not otherwise used; the update below
                    // reads the value again.
                    Object originalDueDate = this.getPropertyByPathAttribute(
                            ATTR_ISSUE_ORIGINAL_DUEDATE_FIELD, resources.get(0)).getDerivedValue();
                        logger.debug("originalDueDate Value: " + originalDueDate);
                        
                    // An action item whose status is not usable is treated as having an empty
                    // status, so it does not count as closed.
                    actionItemStatusValue = "";
                    // A status that fails the objectisGood test leaves the empty string in place,
                    // which never equals a non-empty closed status name.
                    if (TriggerUtility.objectisGood(this.getPropertyByPathAttribute(
                            ATTR_ACTION_ITEM_STATUS_FIELD, actionItem).getDerivedValue()))
                        actionItemStatusValue = (String) this.getPropertyByPathAttribute(
                                ATTR_ACTION_ITEM_STATUS_FIELD, actionItem).getDerivedValue();
                    logger.debug("actionItemStatusValue Value: " + actionItemStatusValue);
                    
                
                // For example, a closed status of Closed and a child status of closed passes,
                // while an empty child status fails.
                if (!getGoodActionAttribute(
                        ATTR_CLOSED_STATUS_VALUE).equalsIgnoreCase(actionItemStatusValue)) {
                    logger.error("The Action Item status is not been closed: " + actionItem.getResourceId());
                    // Passes an empty argument list for the message, with a new IllegalAccessError
                    // as the cause.
                    this.throwException(getGoodActionAttribute(ATTR_ISSUE_STATUS_CLOSED_VALIDATION_MESSAGE),
                            new ArrayList<String>(), new IllegalAccessError(), session);
                    }
                }
            }
            
             // Maps attribute keys to the new values that UpdatePreResource writes.
             Map<String, Object> updateMap = new HashMap<String, Object>();
            
            Object originalDueDate = this.getPropertyByPathAttribute(
                    ATTR_ISSUE_ORIGINAL_DUEDATE_FIELD, resources.get(0)).getDerivedValue();
                logger.debug("originalDueDate Value: " + originalDueDate);
            // Null and the empty string both count as no original due date. An existing original
            // value is never overwritten, so it keeps the first due date it was given.
            if (originalDueDate == null || "".equals(originalDueDate)) {
                //Update the original due date from the due date
                
                updateMap.put(ATTR_ISSUE_ORIGINAL_DUEDATE_FIELD,this.getPropertyByPathAttribute(
                        ATTR_ISSUE_DUEDATE_FIELD, resources.get(0)).getDerivedValue());
                // Passes the current operation along with the update map, the repository service
                // and the session.
                TriggerResourceUtil.UpdatePreResource(updateMap, resources.get(0), thisOperation, this, rs, session);
                
            }
            logger.debug(
                    "============================"
                            + this.getClass().getSimpleName()
                            + " ENDS================: "
                    );
        }
    }

}

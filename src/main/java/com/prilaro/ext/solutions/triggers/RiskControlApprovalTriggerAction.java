/*
 * Sets the status of each risk in the batch and of its associated controls from the risk's approve
 * or reject field. It then approves the parent processes whose risks all hold the approved status,
 * and mails either the risk owner or a risk coordinator. Non-risk resources are skipped. A newly
 * created risk is looked up by its full path, checked out, and checked in at the end. If it is
 * still checked out afterwards, the checkout is cancelled. processResources fills the shared
 * fields _ms, _rs and operation before any helper runs, and the helpers read them. Addresses are
 * collected in one map while looping, and every mail goes out only after the whole batch has been
 * handled.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.apps.service.util.ObjectUtil;
import com.prilaro.ext.solutions.common.AssociationUtil;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.NotificationUtil;
import com.prilaro.ext.solutions.common.SolutionsObjectSearchUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.ResourceView;
import com.prilaro.sdk.trigger.TriggerException;
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * RiskControlApprovalTriggerAction updates the status of a risk and its
 * controls on approval or rejection of the risk, approves the parent processes
 * once all their risks are approved, and notifies the responsible users.
 */
public class RiskControlApprovalTriggerAction extends AbstractResourceTriggerAction {

    private static final Logger  logger                                 = LoggerUtilExtended.getLogger("triggers");

    /**
     * Keys of trigger attributes, each read through getGoodActionAttribute; the values name field
     * paths, enum value labels, a content type or email text keys.
     */
    private static final String  ATTR_CONTROL_STATUS_FIELD              = "control.status.field";
    private static final String  ATTR_CONTROL_STATUS_APPROVED           = "control.status.approved";
    private static final String  ATTR_CONTROL_STATUS_AWAITING_ASSESSMENT = "control.status.awaiting.assessment";

    private static final String  ATTR_RISK_APPROVAL_FIELD               = "risk.approval.field";
    private static final String  ATTR_RISK_APPROVE_VALUE                = "risk.approve.value";
    private static final String  ATTR_RISK_REJECT_VALUE                 = "risk.reject.value";

    private static final String  ATTR_RISK_STATUS_FIELD                 = "risk.status.field";
    private static final String  ATTR_RISK_STATUS_APPROVED               = "risk.status.approved";

    private static final String  ATTR_RISK_SUBMIT_FOR_APPROVAL_FIELD    = "risk.submit.for.approval.field";
    /**
     * The configured attribute must use this exact key, space included, or the reset value cannot
     * be read.
     */
    private static final String  ATTR_RISK_RESET_SUBMIT_FOR_APPROVAL_VALUE = "risk.reset.submit.for approval.value";

    private static final String  ATTR_RISK_STATUS_AWAITING_ASSESSMENT   = "risk.status.awaiting.assessment";
    private static final String  ATTR_RISK_OWNER_FIELD                  = "risk.owner.field";
    private static final String  ATTR_RISK_STATUS_INVALID_KEY           = "risk.status.invalid.key";

    /**
     * Names the parent content type used to find processes; sendEmailNotification separately
     * compares against the fixed name SOXProcess.
     */
    private static final String  ATTR_PARENT_CONTENT_TYPE               = "process.content.type";

    private static final String  ATTR_PROCESS_STATUS_FIELD              = "process.status.field";
    private static final String  ATTR_PROCESS_APPROVAL_DATE_FIELD       = "process.approval.date";
    private static final String  ATTR_PROCESS_STATUS_VALUE              = "process.status.value";

    private static final String  ATTR_RCSA_COORDINATOR                  = "rcsa.coordinator";

    private static final String  EMAIL_RISK_SUBJECT_KEY                 = "email.risk.subject";
    private static final String  EMAIL_RISK_CONTENT_KEY                 = "email.risk.content";

    private static final String  EMAIL_PROCESS_SUBJECT_KEY              = "email.process.subject";
    private static final String  EMAIL_PROCESS_CONTENT_KEY              = "email.process.content";

    /**
     * Session kept for service lookups, association searches, saves and errors.
     */
    private final OpenpagesSession    _session;

    /**
     * Set at the start of each processResources call; the helpers read them, so they must not be
     * called before that.
     */
    private MetaDataService      _ms;
    private RepositoryService    _rs;
    private String               operation;

    /**
     * Creates the trigger action.
     * 
     * @param session
     *            OpenPages Session.
     * @param triggerAttrs
     *            Trigger attributes.
     */
    public RiskControlApprovalTriggerAction(OpenpagesSession session,
            Map<String, Object> triggerAttrs) {
        super(session, triggerAttrs);

        _session = getOpenpagesSession();
    }

    @Override
    protected void processResources(List<Resource> resources) throws Exception {
        try {
            logger.debug(" === ENTERING ACTION: " + this.getClass().getName()
                    + " ====");

            // Assigned here because updateResource, checkAllRisks and sendEmailNotification all
            // use these fields.
            _ms = _session.getMetaDataService();
            _rs = _session.getRepositoryService();
            operation = getContext().getOperation();
            // Keyed by recipient address: a later risk with the same address replaces the earlier
            // entry, so each address receives one mail for the last resource stored.
            Map<String, Resource> sendEmailResources = new HashMap<String, Resource>();
            
            ContentType riskAssessment = _ms
                    .getContentType("RiskAssessment");

            // Only resources of this type are handled; the rest of the batch is passed over by the
            // check below.
            ContentType risk = _ms
                    .getContentType("SOXRisk");

            ContentType control = _ms
                    .getContentType("SOXControl");

            // The configured process type is used both for the create-time parent check and for
            // AssociationUtil.getParentObjects.
            String process = getGoodActionAttribute(ATTR_PARENT_CONTENT_TYPE);

            ContentType proc = _ms.getContentType(process);
            
            /**
             * Perform operations on all risk resources
             */
            for (Resource resource : resources) {
                if (!risk.getContentTypeId().equals(
                        resource.getContentTypeId())) {
                    continue;
                }

                Resource checkedOutRes = resource;
                String fullPath = "";
                ResourceId resId = checkedOutRes.getResourceId();
                boolean isCheckedout = false;
                // A newly created risk has no id yet, so its id is found from the parent folder's
                // full path plus "/" plus the name, and it is checked out to be edited and checked
                // in here.
                if (resource.getResourceId() == null
                        && "create.object"
                                .equals(operation)) {
                    ResourceId folderId = resource.getParentFolderId();
                    ResourceView folder = _rs.getLatestResourceView(folderId);
                    fullPath = folder.getFullPath() + "/" + resource.getName();
                    resId = _rs.getResourceId(fullPath);
                    checkedOutRes = _rs.checkoutFile(resId);
                    isCheckedout = true;
                }

                // A null id, from either route, falls to the error branch below and nothing is
                // updated.
                if (resId != null) {
                    try {
                        // Throws the configured invalid-status error when the approval field holds
                        // neither value, so no risk, control or process is touched.
                        boolean isReject = isRiskRejected(checkedOutRes);
                        List<ResourceSummary> controls = SolutionsObjectSearchUtil
                                .getAssociations(
                                        checkedOutRes.getResourceId(),
                                        checkedOutRes.getContentTypeId(),
                                        control.getContentTypeId(),
                                        true,
                                        true,
                                        _session);
                        
                        // Sets risk properties on the checked-out copy and saves each control's
                        // status at once.
                        updateResource(checkedOutRes, isReject, controls);

                        List<Resource> processes = null;
                        // On create, processes come from the trigger's primary parent; on any
                        // other operation they are the parents of the configured process type.
                        if ("create.object"
                                .equals(operation)) {
                            Resource parentResource = (Resource) getContext()
                                    .getContextAttribute(
                                            TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT);
                            if ((parentResource != null)
                                    && (parentResource.getResourceId() != null)) {
                                // The context parent is reloaded in full so its content type and
                                // properties can be read.
                                parentResource = ObjectUtil
                                        .getCompleteResource(
                                                parentResource.getResourceId(),
                                                null,
                                                null,
                                                _session);
                                // A parent that is not itself a process leads to the processes
                                // associated with it; a parent that is one becomes the only entry.
                                if ((parentResource != null)
                                        && !proc.getContentTypeId()
                                                .equals(parentResource
                                                        .getContentTypeId())) {
                                    List<ResourceSummary> procs = SolutionsObjectSearchUtil
                                            .getAssociations(
                                                    parentResource
                                                            .getResourceId(),
                                                    parentResource
                                                            .getContentTypeId(),
                                                    proc.getContentTypeId(),
                                                    false, true, _session);
                                    processes = new ArrayList<Resource>();
                                    if (procs != null) {
                                        for (ResourceSummary resourceSummary : procs) {
                                            processes.add(_rs
                                                    .getResource(resourceSummary
                                                            .getResourceId()));
                                        }
                                    }
                                } else {
                                    // Still needed because this branch is also reached when the
                                    // reload returned null.
                                    if (parentResource != null) {
                                        processes = new ArrayList<Resource>();
                                        processes.add(parentResource);
                                    } else {
                                        logger.error("Couldn't find parent resource for "
                                                + checkedOutRes.getName(false));
                                        throwException(
                                                "com.prilaro.trigger.unknown.error",
                                                new ArrayList<Object>(),
                                                null, _session);
                                    }
                                }
                            } else {
                                logger.error("Couldn't find parent resource for "
                                        + checkedOutRes.getName(false));
                                // Throws the generic unknown error, which the catch below passes
                                // on unchanged when throwException raises a TriggerException.
                                throwException(
                                        "com.prilaro.trigger.unknown.error",
                                        new ArrayList<Object>(), null, _session);
                            }
                        } else {
                            // The final argument is passed as true; processes can be null here,
                            // which checkAllRisks treats as all approved.
                            processes = AssociationUtil.getParentObjects(_rs,
                                    _ms, checkedOutRes, process, true);
                        }

                        // Runs for rejections too; it reads the triggering risk's unsaved status,
                        // so a rejected risk, now awaiting assessment, blocks approval of its
                        // processes.
                        boolean allOk = checkAllRisks(checkedOutRes, processes, risk.getContentTypeId());
                        
                        
                        String owner = null;
                        
                        // An approved risk whose processes are not all approved sends no mail.
                        if (!isReject && allOk) {

                            if (processes != null) {
                                // stops after the first process that has a risk assessment
                                processLoop:
                                for (Resource procRes : processes) {
                                    List<ResourceSummary> ras = SolutionsObjectSearchUtil.getAssociations(
                                            procRes.getResourceId(), procRes.getContentTypeId(), 
                                            riskAssessment.getContentTypeId(), false, true, _session);
                                    
                                    if (ras != null) {
                                        for (ResourceSummary resourceSummary : ras) {
                                        
                                            Resource raRes = _rs.getResource(resourceSummary.getResourceId());
                                            
                                            if (raRes != null) {
                                                // Empty string when the coordinator field or its
                                                // value is missing; only values passing isGood are
                                                // stored.
                                                owner = getToAddress(raRes, ATTR_RCSA_COORDINATOR);
                                                
                                                if (isGood(owner)) {
                                                    sendEmailResources.put(owner,
                                                                procRes);
                                                }
                                                
                                                break processLoop;
                                            }
                                        }
                                    }
                                }
                            }
                        
                        } else if (isReject) {
                            // On rejection the risk owner is told about the risk itself rather
                            // than the process.
                            owner = getToAddress(checkedOutRes,
                                      ATTR_RISK_OWNER_FIELD);

                            if (isGood(owner)) {
                                sendEmailResources.put(owner,
                                        checkedOutRes);
                            }
                        }
                        
                        if ("create.object"
                                .equals(operation)
                                && isCheckedout) {
                            // Only reached when every step above succeeded; clearing the flag
                            // records that the check-in is done.
                            _rs.checkinFile(checkedOutRes,
                                    new ByteArrayInputStream(new byte[0]));
                            isCheckedout = false;
                        }
                    } catch (TriggerException te) {
                        // Rethrown unchanged so its message key survives; any other failure is
                        // wrapped in the generic unknown error.
                        throw te;
                    } catch (Throwable t) {
                        throwException(
                                "com.prilaro.trigger.unknown.error",
                                new ArrayList<Object>(), t, _session);
                    } finally {
                        // If an exception struck before check-in on a create, the resource is
                        // still checked out and the checkout is cancelled here.
                        if ("create.object"
                                .equals(operation)) {
                            if (_rs.getResource(checkedOutRes.getResourceId())
                                    .getCheckedOut()) {
                                _rs.cancelFileCheckout(checkedOutRes
                                        .getResourceId());
                            }
                        }
                    }
                } else {
                    // Reports the full path that was computed (empty unless built on create)
                    // before raising the generic error.
                    logger.error("Could not find resource with Id: " + resId
                            + " with calculated full path " + fullPath);
                    throwException("com.prilaro.trigger.unknown.error",
                            new ArrayList<Object>(), new IllegalAccessError(),
                            _session);
                }
            }
            
            // Sent only after all resources are done, so a failure on any resource stops all mail
            // for the batch.
            if (sendEmailResources.size() > 0) {
                sendEmailNotification(sendEmailResources);
            }
            
        } catch (Exception e) {
            // Logged with the stack trace, then rethrown to the trigger framework.
            logger.error("Error while in " + this.getClass().getName() + " : "
                    + e.getMessage(), e);
            throw e;
        } finally {
            logger.debug(" === EXITING ACTION: " + this.getClass().getName()
                    + " ====");
        }
    }

    /**
     * This method checks the value of the Risk Approval Field. A value other
     * than the configured approve or reject value raises the invalid status
     * error.
     * 
     * @param risk
     *            Risk resource.
     * @return true if the risk is rejected, false if it is approved.
     */
    private boolean isRiskRejected(Resource risk) throws Exception {

        // A null risk skips straight to the final throw, so no caller ever gets a result for it.
        if (risk != null) {
            String riskApprove = getGoodActionAttribute(ATTR_RISK_APPROVE_VALUE);
            String riskReject = getGoodActionAttribute(ATTR_RISK_REJECT_VALUE);
            Property riskApproveReject = getPropertyByPathAttribute(
                    ATTR_RISK_APPROVAL_FIELD, risk);

            EnumType riskApprovalEnumType = riskApproveReject.getPropertyType()
                    .getEnumType();

            // Configured labels become enum integers; if approve maps to 1 and reject to 2, a
            // stored 2 returns true, 1 returns false, and 3 or null falls through to the error.
            Integer approveVal = ObjectPropertyUtil.findEnumValue(riskApprove,
                    riskApprovalEnumType);

            Integer rejectVal = ObjectPropertyUtil.findEnumValue(riskReject,
                    riskApprovalEnumType);

            if (riskApproveReject.getValue() instanceof Integer) {
                if (((Integer) riskApproveReject.getValue()).equals(rejectVal)) {
                    return true;
                } else if (((Integer) riskApproveReject.getValue())
                        .equals(approveVal)) {
                    return false;
                }
            }
            // Reached for a null, non-integer or unrecognised value; the arguments are the value's
            // label, the field name and the risk name.
            List<Object> args = new ArrayList<Object>();

            // A null value is reported as an empty label rather than looked up.
            String val = "";
            if (riskApproveReject.getValue() != null) {
                val = ObjectPropertyUtil
                        .findEnumValNameByValue(
                                (Integer) riskApproveReject.getValue(),
                                riskApprovalEnumType);
            }

            args.add(val);
            args.add(riskApproveReject.getName());
            args.add(risk.getName(false));
            super.throwException(
                    getGoodActionAttribute(ATTR_RISK_STATUS_INVALID_KEY), args,
                    null, _session);
        }
        // Reached for a null risk, and stops the method should throwException return, so no
        // boolean leaves without a valid value.
        throw new IllegalAccessException();
    }

    /**
     * This method updates the risk and control properties depending on the risk
     * approval or rejection.
     * 
     * @param resource
     *            Risk resource
     * @param isReject
     *            Indicates approval or rejection
     * @param controlRes
     *            Controls associated with the risk
     */
    private void updateResource(Resource resource, boolean isReject, List<ResourceSummary> controlRes)
            throws Exception {

        logger.debug(" ENTERING updateResource: ");
        // When controlRes is null, the risk itself is not updated either.
        if (resource != null && controlRes != null) {
            /**
             * Scalar Values that are being updated
             */
            Property riskStatus = getPropertyByPathAttribute(
                    ATTR_RISK_STATUS_FIELD, resource);
            Property riskApproveReject = getPropertyByPathAttribute(
                    ATTR_RISK_APPROVAL_FIELD, resource);
            Property riskSubmitForApproval = getPropertyByPathAttribute(
                    ATTR_RISK_SUBMIT_FOR_APPROVAL_FIELD, resource);

            EnumType riskStatusEnumType = riskStatus.getPropertyType()
                    .getEnumType();
            EnumType riskSubmitForApprovalEnumType = riskSubmitForApproval
                    .getPropertyType().getEnumType();

            String riskAwaitingAssessment = getGoodActionAttribute(ATTR_RISK_STATUS_AWAITING_ASSESSMENT);
            String riskApproved = getGoodActionAttribute(ATTR_RISK_STATUS_APPROVED);
            String riskResetSubmitForApproval = getGoodActionAttribute(ATTR_RISK_RESET_SUBMIT_FOR_APPROVAL_VALUE);

            // Status and submit values are resolved against each field's own enum type, since each
            // field can list different values.
            Integer rskApproved = ObjectPropertyUtil.findEnumValue(riskApproved,
                    riskStatusEnumType);
            Integer rskAwaitingAssessment = ObjectPropertyUtil.findEnumValue(
                    riskAwaitingAssessment, riskStatusEnumType);
            Integer rskResetSubmitForApproval = ObjectPropertyUtil.findEnumValue(
                    riskResetSubmitForApproval, riskSubmitForApprovalEnumType);

            /**
             * Update values according to isReject boolean.
             */
            if (isReject) {
                riskStatus.setValue(rskAwaitingAssessment);
                riskApproveReject.setValue(null);
                riskSubmitForApproval.setValue(rskResetSubmitForApproval);
                
                if (controlRes != null) {
                    EnumType controlStatusEnumType = null;
                    Integer controlAwaitingAssementInt = null;
                    String controlAwaitingAssement = getGoodActionAttribute(ATTR_CONTROL_STATUS_AWAITING_ASSESSMENT);
                    for (ResourceSummary conRes : controlRes) {
                        Resource control = _rs.getResource(conRes.getResourceId());
                        Property controlStatus = getPropertyByPathAttribute(ATTR_CONTROL_STATUS_FIELD, control);
                        // The enum type and value are taken from the first control and reused for
                        // the rest, on the assumption that every control's status field has the
                        // same type.
                        if (controlStatusEnumType == null) {
                            controlStatusEnumType = controlStatus.getPropertyType().getEnumType();
                        }
                        if (controlAwaitingAssementInt == null) {
                            controlAwaitingAssementInt = ObjectPropertyUtil.findEnumValue(controlAwaitingAssement, controlStatusEnumType);
                        }
                        controlStatus.setValue(controlAwaitingAssementInt);
                        // Each control is saved at once through its bundles, with the status
                        // property's name passed to saveBundles.
                        ObjectPropertyUtil.saveBundles(
                                conRes.getResourceId(), 
                                control.getLatestVersion().getBundles(), 
                                controlStatus.getName(), 
                                _session);
                    }
                }
                
            } else {
                // Approval sets only the status; the approve or reject and submit fields keep
                // their current values.
                riskStatus.setValue(rskApproved);
                
                if (controlRes != null) {
                    EnumType controlStatusEnumType = null;
                    Integer controlApproval = null;
                    String controlApproved = getGoodActionAttribute(ATTR_CONTROL_STATUS_APPROVED);
                    for (ResourceSummary conRes : controlRes) {
                        Resource control = _rs.getResource(conRes.getResourceId());
                        Property controlStatus = getPropertyByPathAttribute(ATTR_CONTROL_STATUS_FIELD, control);
                        if (controlStatusEnumType == null) {
                            controlStatusEnumType = controlStatus.getPropertyType().getEnumType();
                        }
                        if (controlApproval == null) {
                            controlApproval = ObjectPropertyUtil.findEnumValue(controlApproved, controlStatusEnumType);
                        }
                        controlStatus.setValue(controlApproval);
                        ObjectPropertyUtil.saveBundles(
                                conRes.getResourceId(), 
                                control.getLatestVersion().getBundles(), 
                                controlStatus.getName(), 
                                _session);                        
                    }
                }
            }
        }

        logger.debug(" === EXITING updateResource: ");
    }

    /**
     * Checks each process in turn. It loads the process's child risks and stops at the first risk
     * whose integer status is not the configured approved value. Risks with a non-integer or empty
     * status are skipped. When no risk blocks a process and the process status already holds an
     * integer, the status is set to the configured value, the approval date to now, and the
     * process is saved. The result is true only if no process was blocked; null lists leave it
     * true. Example: process A with two approved risks and B with one awaiting risk gives A
     * approved and saved, and false.
     */
    private boolean checkAllRisks(Resource checkedOutRisk, List<Resource> processes, ContentTypeId riskContentType) throws Exception {
        logger.debug(" ENTERING checkAllRisks: ");
        // The returned flag covers every process, while each process is approved on its own risks.
        boolean allApproved = true;
        
        if (processes != null) {
            logger.debug(" process size: " + processes.size());
            // check if all risk approved and set process to
            // assessment ready/approved
            for (Resource proc : processes) {
                boolean procAllApproved = true;
                List<Resource> risks = AssociationUtil.getChildResources(_rs,
                        _ms, proc, riskContentType, true);

                if (risks != null) {
                    logger.debug(" risk size: " + risks.size());
                    
                    EnumType riskStatusEnumType = null;
                    Integer approved= null;
                    String riskApproved = getGoodActionAttribute(ATTR_RISK_STATUS_APPROVED);

                    for (Resource risk : risks) {
                        Property riskStatus = null;

                        // Matched by name so the triggering risk's unsaved status is read from the
                        // checked-out copy, not the stored one.
                        if (checkedOutRisk.getName().equals(risk.getName())) {
                            riskStatus = getPropertyByPathAttribute(
                                    ATTR_RISK_STATUS_FIELD, checkedOutRisk);
                        } else {
                            riskStatus = getPropertyByPathAttribute(
                                    ATTR_RISK_STATUS_FIELD, risk);
                        }

                        if (!(riskStatus.getValue() instanceof Integer)) {
                            continue;
                        }
                        if (riskStatusEnumType == null) {
                            riskStatusEnumType = riskStatus.getPropertyType()
                                    .getEnumType();
                        }

                        if (approved == null) {
                            approved = ObjectPropertyUtil.findEnumValue(riskApproved,
                                    riskStatusEnumType);
                        }

                        // Example: with approved mapped to 4, a risk holding 2 is logged by its
                        // label and ends the scan for this process.
                        if (!((Integer) riskStatus.getValue()).equals(approved)) {
                            String val = ObjectPropertyUtil
                                    .findEnumValNameByValue(
                                            (Integer) riskStatus.getValue(),
                                            riskStatusEnumType);
                            logger.debug(risk.getName(false)
                                    + " has status value " + val);
                            allApproved = false;
                            procAllApproved = false;
                            break;
                        }
                    }
                    if (procAllApproved) {
                        Property processStatus = getPropertyByPathAttribute(
                                ATTR_PROCESS_STATUS_FIELD, proc);
                        Property processApprovalDate = getPropertyByPathAttribute(
                                ATTR_PROCESS_APPROVAL_DATE_FIELD, proc);

                        // A process whose status is still empty is left unchanged, even when all
                        // its risks are approved.
                        if (processStatus.getValue() instanceof Integer) {
                            EnumType procStatusEnumType = processStatus
                                    .getPropertyType().getEnumType();
                            String processApproved = getGoodActionAttribute(ATTR_PROCESS_STATUS_VALUE); 
                            Integer procApproved = ObjectPropertyUtil
                                    .findEnumValue(processApproved,
                                            procStatusEnumType);
                            
                            // Calculate process approval date
                            Timestamp currentTimeStamp = new Timestamp(
                                    System.currentTimeMillis());
                            
                            processStatus.setValue(procApproved);
                            processApprovalDate.setValue(currentTimeStamp);

                            ObjectPropertyUtil.saveBundles(
                                    proc.getResourceId(), 
                                    proc.getLatestVersion().getBundles(),
                                    processStatus.getName(), 
                                    _session);
                        }
                    }
                } else {
                    logger.debug(" risks are null");
                }
            }
        } else {
            logger.debug(" process are null");
        }

        logger.debug(" === EXITING checkAllRisks: " + allApproved);
        return allApproved;
    }

    /**
     * Sends one mail batch for each entry in the map through NotificationUtil. Risk resources use
     * the risk subject and content keys. Resources of the fixed type SOXProcess use the process
     * keys. Any other type is skipped without mail. The address key and the resource are passed to
     * addActorContent, which builds the content for createEmailPropsForEmail.
     */
    private void sendEmailNotification(Map<String, Resource> resources)
            throws Exception {
        if (resources != null && resources.size() > 0) {

            NotificationUtil notificationUtil = new NotificationUtil(_session);

            ContentType risk = _ms
                    .getContentType("SOXRisk");

            ContentType proc = _ms
                    .getContentType("SOXProcess");

            Map<String, ArrayList<Map<String, Resource>>> actorContent = null;

            for (Map.Entry<String, Resource> ent : resources.entrySet()) {
                Resource res = ent.getValue();
                if (risk.getContentTypeId().equals(res.getContentTypeId())) {
                    actorContent = notificationUtil.addActorContent(
                            ent.getKey(), res, "SOXRisk");
                    ArrayList<EmailProperty> emailProps = notificationUtil
                            .createEmailPropsForEmail(actorContent,
                                    getGoodActionAttribute(EMAIL_RISK_CONTENT_KEY),
                                    getGoodActionAttribute(EMAIL_RISK_SUBJECT_KEY));

                    notificationUtil.sendEmails(emailProps);
                } else if (proc.getContentTypeId()
                        .equals(res.getContentTypeId())) {
                    actorContent = notificationUtil
                            .addActorContent(ent.getKey(), res,
                                    "SOXProcess");
                    ArrayList<EmailProperty> emailProps = notificationUtil
                            .createEmailPropsForEmail(actorContent,
                                    getGoodActionAttribute(EMAIL_PROCESS_CONTENT_KEY),
                                    getGoodActionAttribute(EMAIL_PROCESS_SUBJECT_KEY));

                    notificationUtil.sendEmails(emailProps);
                }
            }
        }
    }

    /**
     * Resolves the configured field path on the resource and returns its derived value as a
     * string. The result is an empty string when the property or its value is missing, so callers
     * must test it before use.
     */
    private String getToAddress(Resource resource, String fieldProperty) throws Exception {
        Property ownerProp = ObjectPropertyUtil.findPropertyByPath(
                getGoodActionAttribute(fieldProperty),
                resource,
                _session);

        Object owner = null;

        String ownerName = "";
        if (ownerProp != null) {
            owner = ownerProp.getDerivedValue();
        }

        if (owner != null) {
            ownerName = owner.toString();
            logger.debug(this.getClass().getName() + " Owner value" + ownerName);
        }
        return ownerName;
    }
}

/*
 * Checks that a risk being submitted, and every control linked to it, is in a configured status,
 * then moves the risk and those controls to their next configured status, throwing a configured
 * error message when any check fails. On create, the new risk is looked up by path and checked
 * out, then checked back in after the change. Next it finds the risk's processes and looks for one
 * whose child risks, those with a status, all hold the risk's target value. For the first such
 * process it sets that process's status, and after all risks are handled it emails that process's
 * owner about its child risks. The repository and metadata services and the operation name are
 * fields set at the start of processResources and read by every helper.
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
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class RiskApprovalSubmissionTriggerAction extends AbstractResourceTriggerAction {

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");

	/**
	 * Keys of trigger attributes, read through getGoodActionAttribute, naming a property path or
	 * an enum label; the assessment field is checked while the status field is changed, and they
	 * may be different properties.
	 */
	private static final String ATTR_CONTROL_ASSESSMENT_FIELD = "control.assessment.field";
	private static final String ATTR_CONTROL_ASSESSMENT_VALUE = "control.assessment.value";
	private static final String ATTR_CONTROL_STATUS_FIELD = "control.status.field";
	private static final String ATTR_CONTROL_STATUS_VALUE_TO_SET = "control.status.value.to.set";
	private static final String ATTR_CONTROL_STATUS_VALUE_SET_FROM = "control.status.value.set.from";
	private static final String ATTR_CONTROL_VALIDATION_ERROR_KEY = "control.validation.error.key";

	private static final String ATTR_RISK_STATUS_FIELD = "risk.status.field";
	private static final String ATTR_RISK_STATUS_VALUE_SET_FROM = "risk.status.value.set.from";
	private static final String ATTR_RISK_STATUS_VALUE_TO_SET = "risk.status.value.to.set";
	private static final String ATTR_RISK_VALIDATION_ERROR_KEY = "risk.validation.error.key";
	private static final String ATTR_PARENT_CONTENT_TYPE = "process.content.type";
	private static final String ATTR_PROCESS_STATUS_FIELD = "process.status.field";
	private static final String ATTR_PROCESS_STATUS_VALUE = "process.status.value";
	private static final String PROCESS_OWNER_FIELD = "process.owner.field";
	private static final String EMAIL_SUBJECT_KEY = "email.subject";
	private static final String EMAIL_CONTENT_KEY = "email.content";

    /**
     * A field initializer runs after the super(...) call returns, so this reads the session only
     * once the superclass constructor has finished.
     */
    private final OpenpagesSession _session = getOpenpagesSession();
    /**
     * These three are filled in at the top of processResources, and every private helper depends
     * on them being set first.
     */
    private MetaDataService _ms;
	private RepositoryService _rs;
    private String operation;    

    public RiskApprovalSubmissionTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
    	super(session, triggerAttributes);
    }

    @Override
    protected void processResources(List<Resource> resources) throws Exception {

        try {
        	logger.debug(" === ENTERING ACTION: " + this.getClass().getName() + " ====");
        	_ms = _session.getMetaDataService();
        	_rs = _session.getRepositoryService();
        	operation = getContext().getOperation();
        	List<Resource> sendEmailResources = new ArrayList<Resource>();

        	// Filled by validateControlAssessment and declared outside the loop, so it keeps the
        	// controls of every risk handled so far in this call.
        	List<Resource> contRes = new ArrayList<Resource>();

        	ContentType riskType = _ms.getContentType("SOXRisk");
        	ContentType controlType = _ms.getContentType("SOXControl");
        	String processTypeName = getGoodActionAttribute(ATTR_PARENT_CONTENT_TYPE);
    		ContentType processType = _ms.getContentType(processTypeName);
    		// Holds the owner returned for the latest risk whose process qualified; a later risk
    		// with no qualifying process leaves it unchanged.
    		String owner = null;

    		for (Resource resource : resources) {
    			// check resource type to be the "SOXRisk"
	        	if (!riskType.getContentTypeId().equals(resource.getContentTypeId())) {
    				continue;
    			}
	        	Resource checkedOutRes = resource;
	        	String fullPath = "";
	        	ResourceId resId = checkedOutRes.getResourceId();
	        	boolean isCheckedout = false;

    			// On create, look the new object up by its full path and check it out
    			if (resource.getResourceId() == null && "create.object".equals(operation)) {
        			ResourceId folderId = resource.getParentFolderId();
        			ResourceView folder = _rs.getLatestResourceView(folderId);
        			fullPath = folder.getFullPath() + "/" + resource.getName();
        			resId = _rs.getResourceId(fullPath);
    				checkedOutRes = _rs.checkoutFile(resId);
    				isCheckedout = true;
    			}
    			// A null id here means the path lookup found nothing, which is reported as an
    			// error below.
    			if (resId != null) {
    				// controls associated with the checked-out risk
    				List<ResourceSummary> controls = SolutionsObjectSearchUtil.getAssociations(checkedOutRes.getResourceId(), checkedOutRes.getContentTypeId(), controlType.getContentTypeId(), true, true, _session);
    				// validate the risk status and all controls on the risk being in the expected assessment state
		    		validateRiskAssessment(checkedOutRes);
    				validateControlAssessment(controls, contRes);
    				try {
	    				// Sets the risk's status only on the in-memory resource, while each
	    				// control whose status changes is saved at once.
	    				updateResource(checkedOutRes, contRes);
			    		List<Resource> processes = null;

			    		if ("create.object".equals(operation)) {
			    			Resource parentResource = (Resource)getContext().getContextAttribute(TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT);
			    			if (parentResource != null && parentResource.getResourceId() != null) {
			    				parentResource = ObjectUtil.getCompleteResource(parentResource.getResourceId(), null, null, _session);
			    				// A parent that is not itself a process is searched for associated
			    				// processes; a parent that is a process becomes the only entry in
			    				// the list.
			    				if (parentResource != null && !processType.getContentTypeId().equals(parentResource.getContentTypeId())) {
				    				List<ResourceSummary> procs = SolutionsObjectSearchUtil.getAssociations(parentResource.getResourceId(), parentResource.getContentTypeId(), processType.getContentTypeId(), false, true, _session);
				    				processes = new ArrayList<Resource>();
				    				if (procs != null) {
					    				for (ResourceSummary resourceSummary : procs) {
											processes.add(_rs.getResource(resourceSummary.getResourceId()));
										}
				    				}
			    				} else if (parentResource != null) {
			    					processes = new ArrayList<Resource>();
			    					processes.add(parentResource);
			    				} else {
			    					logger.error("Couldn't find parent resource for " + checkedOutRes.getName(false));
			                        throwException("com.prilaro.trigger.unknown.error",new ArrayList<Object>(),null, _session);
			    				}
			    			} else {
			                    logger.error("Couldn't find parent resource for " + checkedOutRes.getName(false));
		                        throwException("com.prilaro.trigger.unknown.error",new ArrayList<Object>(),null, _session);
			    			}
			    		} else {
			    			// On other operations the processes are found as the risk's parent
			    			// objects of the configured process type.
			    			processes = AssociationUtil.getParentObjects(_rs, _ms, checkedOutRes, processTypeName, true);
			    		}
			    		// owner is kept from the last risk whose process qualified, so only that
			    		// owner is emailed, together with every collected risk.
			    		String procOwner = checkAllRisks(checkedOutRes, processes, riskType.getContentTypeId(), sendEmailResources);
			    		if (procOwner != null) {
			    			owner = procOwner;
			    		}
			    		if ("create.object".equals(operation) && isCheckedout) {
			    			// The check-in passes an empty content stream; isCheckedout is cleared
			    			// so the flag matches the new state.
			    			_rs.checkinFile(checkedOutRes, new ByteArrayInputStream(new byte[0]));
			    			isCheckedout = false;
			    		}
		    		} catch (Throwable e) {
	                    throwException("com.prilaro.trigger.unknown.error",new ArrayList<Object>(),e, _session);
		    		} finally {
		    			// Runs on create even after a failure, so a risk left checked out, for
		    			// example by an exception thrown before the check-in, has its checkout
		    			// cancelled.
		    			if ("create.object".equals(operation) && _rs.getResource(checkedOutRes.getResourceId()).getCheckedOut()) {
		    				_rs.cancelFileCheckout(checkedOutRes.getResourceId());
		    			}
		    		}
    			} else {
                    logger.error("Could not find resource with Id: " + resId + " with calculated full path " + fullPath);
                    throwException("com.prilaro.trigger.unknown.error",new ArrayList<Object>(),new IllegalAccessError(), _session);            			
    			}
    		}
    		// A single email is sent after all risks are handled, and only if some process
    		// qualified.
    		if (sendEmailResources.size() > 0 && isGood(owner)) {
	    		sendEmailNotification(owner, sendEmailResources);
    		}
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged, so the caller still sees the
            // failure.
            logger.error("Error while in " + this.getClass().getName() + " : " + e.getMessage(), e);
            throw e;
        } finally {
        	logger.debug(" === EXITING ACTION: " + this.getClass().getName() + " ====");
        }
    }

	/**
	 * Throws the configured risk error unless the status equals the "set from" label's enum value;
	 * e.g. with "set from" resolving to 2, a stored 2 passes while 3 or null fails.
	 */
	private void validateRiskAssessment(Resource risk) throws Exception {
		
		if (risk != null) {
			// get risk status field value
			Property riskStatus = getPropertyByPathAttribute(ATTR_RISK_STATUS_FIELD, risk);
			EnumType riskStatusEnumType = riskStatus.getPropertyType().getEnumType();
			String riskAwaitingAssessment = getGoodActionAttribute(ATTR_RISK_STATUS_VALUE_SET_FROM);
			Integer awaitingAssessment = ObjectPropertyUtil.findEnumValue(riskAwaitingAssessment, riskStatusEnumType);
			if (!(riskStatus.getValue() instanceof Integer) || !((Integer)riskStatus.getValue()).equals(awaitingAssessment)) { 
				List<Object> args = new ArrayList<Object>();
				// With no stored value, the message shows a pair of quote marks where the current
				// status label would appear.
				String val = "\"\"";
				if (riskStatus.getValue() != null) {
					val = ObjectPropertyUtil.findEnumValNameByValue((Integer)riskStatus.getValue(), riskStatusEnumType);
				}
				args.add(val);
				// Message arguments in order: current status label, field name, risk name.
				args.add(riskStatus.getName());
				args.add(risk.getName(false));			
                throwException(getGoodActionAttribute(ATTR_RISK_VALIDATION_ERROR_KEY),args,new IllegalStateException(), _session);
			}
		}
	}
	
	/**
	 * Controls are fetched one by one and each must have an assessment value equal to the
	 * configured label's enum value; the first one that does not throws the configured control
	 * error.
	 */
	private void validateControlAssessment(List<ResourceSummary> controls, List<Resource> contRes) throws Exception {

		if (controls != null) {
    		String controlValue = getGoodActionAttribute(ATTR_CONTROL_ASSESSMENT_VALUE);

    		EnumType controlStatusEnumType = null;
    		Integer controlVal = null;
    		
    		for (ResourceSummary resourceSummary : controls) {
    			logger.debug(" === ENTERING control loop");
    			Resource res = _rs.getResource(resourceSummary.getResourceId());
    			if (res != null) {
    				// The control is added before its check, so later steps receive every control
    				// that was checked.
    				contRes.add(res);
        			Property controlStatus = getPropertyByPathAttribute(ATTR_CONTROL_ASSESSMENT_FIELD, res);
        			logger.debug(" === controlStatus: " + controlStatus.getDerivedValue() + " ====");
        			// The enum type and expected value come from the first control fetched and are
        			// then reused, so every control is taken to share that field's enum type.
        			if (controlStatusEnumType == null) {
            			controlStatusEnumType = controlStatus.getPropertyType().getEnumType();
        			}
        			if (controlVal == null) {
                		controlVal = ObjectPropertyUtil.findEnumValue(controlValue, controlStatusEnumType);        				
        			}
        			if (!(controlStatus.getValue() instanceof Integer) || !((Integer)controlStatus.getValue()).equals(controlVal)) { 
        				List<Object> args = new ArrayList<Object>();
        				args.add(res.getName(false));
        				args.add(controlValue);
        				// Message arguments: control name, expected label, then current label,
        				// which is empty when no value is stored.
        				String val = "";
        				if (controlStatus.getValue() != null) {
        					val = ObjectPropertyUtil.findEnumValNameByValue((Integer)controlStatus.getValue(), controlStatusEnumType);
        				}
        				args.add(val);
        				
        				throwException(getGoodActionAttribute(ATTR_CONTROL_VALIDATION_ERROR_KEY), args, new IllegalStateException(), _session);
        			}
    			}
    		}
		}
	}
	
	/**
	 * Moves the risk status and each control's status field from the "set from" value to the "to
	 * set" value; any other value is left alone.
	 */
	private void updateResource(Resource resource, List<Resource> controlRes) throws Exception {
		logger.debug(" ENTERING updateResource: ");

		if (resource != null && controlRes != null) {
			// move the risk status from its "set from" value to its "to set" value
			Property riskStatus = getPropertyByPathAttribute(ATTR_RISK_STATUS_FIELD, resource);
			// A missing or non-integer status is left as it is, with no error.
			if (riskStatus.getValue()  instanceof Integer) {
				EnumType riskStatusEnumType = riskStatus.getPropertyType().getEnumType();
				String riskAwaitingApproval = getGoodActionAttribute(ATTR_RISK_STATUS_VALUE_TO_SET);
				String riskAwaitingAssessment = getGoodActionAttribute(ATTR_RISK_STATUS_VALUE_SET_FROM);
				Integer awaitingApproval = ObjectPropertyUtil.findEnumValue(riskAwaitingApproval, riskStatusEnumType);
				Integer awaitingAssessment = ObjectPropertyUtil.findEnumValue(riskAwaitingAssessment, riskStatusEnumType);
				// The new risk value is not saved here; it is saved only through the checked-out
				// risk's check-in on create.
				if (((Integer)riskStatus.getValue()).equals(awaitingAssessment)) {
					riskStatus.setValue(awaitingApproval);
				}
			}
			if (controlRes != null) {
	            EnumType controlStatusEnumType = null;
	            Integer awaitingApproval = null;
	            Integer awaitingAssessment = null;
	    		String controlAwaitingApproval = getGoodActionAttribute(ATTR_CONTROL_STATUS_VALUE_TO_SET);
	    		String controlAwaitingAssessment = getGoodActionAttribute(ATTR_CONTROL_STATUS_VALUE_SET_FROM);

				for (Resource conRes : controlRes) {
	    			Property controlStatus = getPropertyByPathAttribute(ATTR_CONTROL_STATUS_FIELD, conRes);
	    			if (controlStatusEnumType == null) {
	        			controlStatusEnumType = controlStatus.getPropertyType().getEnumType();
	    			}
	    			if (awaitingApproval == null) {
		        		awaitingApproval = ObjectPropertyUtil.findEnumValue(controlAwaitingApproval, controlStatusEnumType);
	    			}
	    			if (awaitingAssessment == null) {
		        		awaitingAssessment = ObjectPropertyUtil.findEnumValue(controlAwaitingAssessment, controlStatusEnumType);
	    			}

	    			// A control changes only when its current value matches, and each change is
	    			// saved at once through saveBundles on that control's latest version.
	    			if (controlStatus.getValue() instanceof Integer && ((Integer)controlStatus.getValue()).equals(awaitingAssessment)) {
	    				controlStatus.setValue(awaitingApproval);
	    				ObjectPropertyUtil.saveBundles(conRes.getResourceId(), conRes.getLatestVersion().getBundles(), controlStatus.getName() , _session);
	    			}
				}
			}			
		}
		logger.debug(" === EXITING updateResource: ");
	}
	
	/**
	 * Returns the owner of the first process whose child risks all hold the risk's "to set" value,
	 * after setting that process's status and queuing all of its risks for email; returns null if
	 * none qualifies.
	 */
	private String checkAllRisks(Resource checkedOutRisk, List<Resource> processes, ContentTypeId riskContentType, List<Resource> sendEmailResources) throws Exception {
		logger.debug(" ENTERING checkAllRisks: ");
		if (processes != null) {
			logger.debug(" process size: " + processes.size());
			for (Resource proc : processes) {
				List<Resource> risks = AssociationUtil.getChildResources(_rs, _ms, proc, riskContentType, true);
				if (risks != null) {
					logger.debug(" risk size: " + risks.size());
					boolean allAwating = true;
					EnumType riskStatusEnumType = null;	
					Integer awaitingApproval = null;	
		    		String riskAwaitingApproval = getGoodActionAttribute(ATTR_RISK_STATUS_VALUE_TO_SET);

					for (Resource risk : risks) {
						Property riskStatus = null;
						// Matches by name so that the risk being processed uses the in-memory
						// status from updateResource rather than the saved value.
						if (checkedOutRisk.getName().equals(risk.getName())) {
							riskStatus = getPropertyByPathAttribute(ATTR_RISK_STATUS_FIELD, checkedOutRisk);
						} else {
							riskStatus = getPropertyByPathAttribute(ATTR_RISK_STATUS_FIELD, risk);
						}
						// Risks with no integer status are skipped, so they neither block nor
						// count toward the check.
						if (!(riskStatus.getValue() instanceof Integer)) {
							continue;
						}
		    			if (riskStatusEnumType == null) {
		    				riskStatusEnumType = riskStatus.getPropertyType().getEnumType();
		    			}
						if (awaitingApproval == null) {
		    				awaitingApproval = ObjectPropertyUtil.findEnumValue(riskAwaitingApproval, riskStatusEnumType);
						}

						// E.g. with "to set" resolving to 5, risks holding 5, 5 and no value pass,
						// but one holding 2 stops the loop for this process.
						if (!((Integer) riskStatus.getValue()).equals(awaitingApproval)) {
							allAwating = false;
							break;
						}
					}
					if (allAwating) {
						Property processStatus = getPropertyByPathAttribute(ATTR_PROCESS_STATUS_FIELD, proc);
						// The process status is saved only when it already holds an integer value;
						// the risks are queued either way.
						if (processStatus.getValue() instanceof Integer) {
							EnumType procStatusEnumType = processStatus.getPropertyType().getEnumType();
							String procAwaitingAssessment = getGoodActionAttribute(ATTR_PROCESS_STATUS_VALUE);
							Integer awaitingAssessment = ObjectPropertyUtil.findEnumValue(procAwaitingAssessment, procStatusEnumType);
							processStatus.setValue(awaitingAssessment);
							ObjectPropertyUtil.saveBundles(proc.getResourceId(), proc.getLatestVersion().getBundles(), processStatus.getName() , _session);
						}
						for (Resource risk : risks) {
							sendEmailResources.add(risk);
						}
						// Returning here means at most one process per risk is updated and
						// emailed.
						return getUserName(proc);
					} else {
						logger.debug(" all risks are not in awating state");						
					}
				} else {
					logger.debug(" risks are null");					
				}
			}
		} else {
			logger.debug(" process are null");
		}
		logger.debug(" === EXITING checkAllRisks: ");
		return null;
	}
	
	/**
	 * Builds email properties for each risk, using the configured subject and content keys with
	 * the owner as the recipient, then sends them in one call.
	 */
	private void sendEmailNotification(String owner, List<Resource> resources) throws Exception {
		if (resources != null && resources.size() > 0) {
			NotificationUtil notificationUtil = new NotificationUtil(_session);
			ArrayList<EmailProperty> emailProps = new ArrayList<EmailProperty>();
			for (Resource resource : resources) {
				Map<String, ArrayList<Map<String, Resource>>> actorContent = notificationUtil.addActorContent(owner, resource, "SOXRisk");
				emailProps = notificationUtil.createEmailPropsForEmail(actorContent, getGoodActionAttribute(EMAIL_CONTENT_KEY), getGoodActionAttribute(EMAIL_SUBJECT_KEY));
			}
			notificationUtil.sendEmails(emailProps);
		}
	}
	
	/**
	 * Returns the derived value of the configured owner property as text, or an empty string when
	 * the property or its value is missing, so the result is never null.
	 */
	private String getUserName (Resource resource) throws Exception {
		Property ownerProp = ObjectPropertyUtil.findPropertyByPath(getGoodActionAttribute(PROCESS_OWNER_FIELD), resource, _session);
		Object owner = null;
		String ownerName = "";
		if(ownerProp != null){
			owner = ownerProp.getDerivedValue();
		}
		if(owner != null){
			ownerName = owner.toString();
			logger.debug(this.getClass().getName() + " Owner value"+ownerName);
		}
		return ownerName;
	}
}

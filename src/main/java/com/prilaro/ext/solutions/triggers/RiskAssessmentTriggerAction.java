/*
 * Checks, when a process object is created or changed, whether the risk assessments it belongs to
 * can move on to approval. For each matching process, processResources loads the parent risk
 * assessments and drops those already in the ignored status. checkAllProcesses then moves every
 * assessment whose child processes all carry the approved status to the awaiting-approval status.
 * Only when no checked assessment had an unapproved process are coordinator addresses gathered,
 * and emails go out once after the loop. processResources first sets the service and operation
 * fields that the helpers read. On create it checks the new process out by path and later checks
 * it in or cancels the checkout.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.apps.service.util.ObjectUtil;
import com.prilaro.ext.solutions.common.AssociationUtil;
import com.prilaro.ext.solutions.common.EmailProperty;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.NotificationUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceView;
import com.prilaro.sdk.trigger.object.TriggerConstants;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class RiskAssessmentTriggerAction extends AbstractResourceTriggerAction {

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	/**
	 * Keys into the trigger action attributes; the configured values give the content types, field
	 * paths and enum value names, so none of them are fixed here.
	 */
	private static final String ATTR_PROCESS_CONTENT_TYPE = "process.content.type";
	private static final String ATTR_PROCESS_STATUS_FIELD = "process.status.field";
	private static final String ATTR_PROCESS_STATUS_VALUE = "process.status.value";

	private static final String ATTR_RA_CONTENT_TYPE = "ra.content.type";
	private static final String ATTR_RA_STATUS_FIELD = "ra.status.field";
	private static final String ATTR_RA_STATUS_VALUE = "ra.status.value";
	/**
	 * If this attribute is absent or not good, filterApprovedRiskAssessments falls back to the
	 * default value below.
	 */
	private static final String ATTR_RA_IGNORE_STATUS_VALUE = "ra.ignore.status.value";
	private static final String ATTR_RA_IGNORE_STATUS_VALUE_DEFAULT = "Approved";
	/**
	 * Field path on the risk assessment whose derived value becomes the email recipient key.
	 */
	private static final String ATTR_RCSA_COORDINATOR = "ra.rcsaadmin.field";

	private static final String EMAIL_PROCESS_SUBJECT_KEY = "email.process.subject";
	private static final String EMAIL_PROCESS_CONTENT_KEY = "email.process.content";

	private final OpenpagesSession _session = getOpenpagesSession();

	/**
	 * Set at the start of each processResources call; the helpers read them and need that call to
	 * have run first.
	 */
	private MetaDataService _ms;
	private RepositoryService _rs;

	/**
	 * Holds the context operation for the current call; "create.object" changes how parents are
	 * found and which processes are checked.
	 */
	private String operation;

	public RiskAssessmentTriggerAction(OpenpagesSession openpagesSession, Map<String, Object> triggerAttributes) {
		super(openpagesSession, triggerAttributes);
	}

	/**
	 * Skips resources that are not of the configured process type, checks each remaining one and
	 * queues its risk assessments for email. Any failure is raised as the generic trigger error.
	 */
	protected void processResources(List<Resource> resources) throws Exception {

		try {
			logger.debug(" === ENTERING ACTION: " + this.getClass().getName() + " ====");
			_ms = _session.getMetaDataService();
			_rs = _session.getRepositoryService();

			operation = getContext().getOperation();

			// Keyed by owner string, so a later assessment with the same coordinator replaces the
			// earlier entry.
			Map<String, Resource> sendEmailResources = new HashMap<String, Resource>();

			final String riskAssessment = getGoodActionAttribute(ATTR_RA_CONTENT_TYPE);
			final String process = getGoodActionAttribute(ATTR_PROCESS_CONTENT_TYPE);
			ContentType proc = _ms.getContentType(process);

			for (Resource resource : resources) {
				if (!proc.getContentTypeId().equals(resource.getContentTypeId())) {
					continue;
				}

				// Outside create, the resource itself is used and no checkout happens.
				Resource checkedOutRes = resource;
				ResourceId resId = checkedOutRes.getResourceId();
				String fullPath = "";
				boolean isCheckedout = false;
				// A newly created object has no id yet: look it up by its path and check it out
				if (resource.getResourceId() == null && "create.object".equals(operation)) {
					ResourceId folderId = resource.getParentFolderId();
					ResourceView folder = _rs.getLatestResourceView(folderId);
					fullPath = folder.getFullPath() + "/" + resource.getName();
					resId = _rs.getResourceId(fullPath);
					checkedOutRes = _rs.checkoutFile(resId);
					isCheckedout = true;
				}
				if (resId != null) {
					try {
						List<Resource> riskAssessments = null;
						// On create the new process has no stored association yet, so its parent
						// comes from the trigger context. It is reloaded in full so its properties
						// can be read.
						if ("create.object".equals(operation)) {
							Resource parentResource = (Resource) getContext()
									.getContextAttribute(TriggerConstants.ResourceTriggerConstants.CONTEXT_ATTR_PRIMARY_PARENT);

							if (parentResource != null && parentResource.getResourceId() != null) {
								parentResource = ObjectUtil.getCompleteResource(parentResource.getResourceId(), null,
										null, _session);

								if (parentResource != null) {
									riskAssessments = new ArrayList<Resource>();
									riskAssessments.add(parentResource);
								} else {
									logger.error("Couldn't find parent resource using getCompleteResource for "
											+ checkedOutRes.getName(false));
									throwException("com.prilaro.trigger.unknown.error", new ArrayList<>(), null,
											_session);
								}
							} else {
								logger.error("Couldn't find parent resource for " + checkedOutRes.getName(false));
								throwException("com.prilaro.trigger.unknown.error", new ArrayList<>(), null,
										_session);
							}
						} else {	
							// On other operations, the existing parent associations of the
							// configured risk assessment type are read.
							riskAssessments = AssociationUtil.getParentObjects(_rs, _ms, checkedOutRes, riskAssessment,
									false);  
						}

						filterApprovedRiskAssessments(riskAssessments);

						// The result is false if any assessment still has an unapproved process.
						// Assessments that did pass have already been saved with the new status.
						boolean allOk = checkAllProcesses(checkedOutRes, riskAssessments, proc.getContentTypeId());

						String owner = null;
						// Email entries are added only when every checked assessment passed.
						// Owners that come back empty are skipped by isGood.
						if (allOk && riskAssessments != null) {
							for (Resource raResource : riskAssessments) {
								owner = getToAddress(raResource, ATTR_RCSA_COORDINATOR);
								if (isGood(owner)) {
									logger.debug("Adding item to sendEmailResources " + raResource.getName());
									(sendEmailResources).put(owner, raResource);
								}
							}
						}
						if ("create.object".equals(operation) && isCheckedout) {
							// Checking in with empty content releases the checkout taken above.
							_rs.checkinFile(checkedOutRes, new ByteArrayInputStream(new byte[0]));
							isCheckedout = false;
						}
					} catch (Throwable t) {
						throwException("com.prilaro.trigger.unknown.error", new ArrayList<>(), t, _session);
					} finally {
						// Runs after both success and failure. If an exception came before the
						// check-in, the object is still checked out and the checkout is cancelled
						// here.
						if ("create.object".equals(operation)
								&& _rs.getResource(checkedOutRes.getResourceId()).getCheckedOut()) {
							_rs.cancelFileCheckout(checkedOutRes.getResourceId());
						}
					}
				} else {
					logger.error("Could not find resource with Id: " + resId + " with calculated full path " + fullPath);
					throwException("com.prilaro.trigger.unknown.error", new ArrayList<>(), new IllegalAccessError(),
							_session);
				}
			}
			// Emails are sent once, after every resource has been handled.
			if (sendEmailResources.size() > 0) {
				sendEmailNotification(sendEmailResources);
			}
		} // end try
		catch (Exception e) {
			logger.error("Error while in " + this.getClass().getName() + " : " + e.getMessage(), e);
			throw e; // re-throw the Exception
		} finally {
			logger.debug(" === EXITING ACTION: " + this.getClass().getName() + " ====");
		}
	}

	/**
	 * Removes, in place, assessments whose status equals the ignored enum value. Those with a
	 * non-Integer status stay in the list. After a removal, index is decremented so the element
	 * that moved into that slot is not skipped. For example, in [A (Approved), B], A is removed at
	 * index 0, index goes to -1 and then to 0, and B is checked.
	 */
	private void filterApprovedRiskAssessments(List<Resource> riskAssessments) throws Exception {
		String raStatusApproved = (String) getActionAttribute(ATTR_RA_IGNORE_STATUS_VALUE);
		if (!isGood(raStatusApproved)) {
			raStatusApproved = ATTR_RA_IGNORE_STATUS_VALUE_DEFAULT;
		}
		for (int index = 0; index < riskAssessments.size(); index++) {
			Resource raResource = riskAssessments.get(index);
			Property raStatus = getPropertyByPathAttribute(ATTR_RA_STATUS_FIELD, raResource);
			if (raStatus.getValue() instanceof Integer) {
				Integer raStatusValue = (Integer) raStatus.getValue();
				EnumType raStatusEnumType = raStatus.getPropertyType().getEnumType();

				Integer raApproved = ObjectPropertyUtil.findEnumValue(raStatusApproved, raStatusEnumType);
				if (raStatusValue != null && raStatusValue.equals(raApproved)) {
					riskAssessments.remove(raResource);
					index--;
				}
			}
		}
	}

	/**
	 * For each assessment, reads its child processes and compares each process status with the
	 * configured approved value. An assessment whose processes all match gets the
	 * awaiting-approval status, and only that field is saved.
	 */
	private boolean checkAllProcesses(Resource checkedOutProcess, List<Resource> riskAssessments,
			ContentTypeId processContentType) throws Exception {
		logger.debug(" ENTERING checkAllProcesses: ");
		boolean allApproved = true;
		if (riskAssessments != null) {
			logger.debug(" Risk Assessment size: " + riskAssessments.size());
			for (Resource raRes : riskAssessments) {
				boolean raApproved = true;
				List<Resource> processes = AssociationUtil.getChildResources(_rs, _ms, raRes, processContentType, false);
				// On create, the new process has no association yet, so it is added to the list
				// to be checked along with the existing processes.
				if ("create.object".equals(operation)) {
					// Matching is by name, not by resource id.
					boolean found = false;
					if (processes != null) {
						for (Resource existing : processes) {
							if (checkedOutProcess.getName().equals(existing.getName())) {
								found = true;
								break;
							}
						}
					}
					if (!found) {
						// A copy is made so the list returned by AssociationUtil is not changed.
						processes = processes == null ? new ArrayList<Resource>() : new ArrayList<Resource>(processes);
						processes.add(checkedOutProcess);
					}
				}
				if (processes != null) {
					logger.debug(" process size: " + processes.size());
					EnumType processStatusEnumType = null;
					Integer approved = null;
					String processApproved = getGoodActionAttribute(ATTR_PROCESS_STATUS_VALUE);
					for (Resource process : processes) {
						Property processStatus = null;
						// For the triggering process, the checked-out copy is read so its current
						// status counts rather than the stored one.
						if(checkedOutProcess.getName().equals(process.getName())) {
							processStatus = getPropertyByPathAttribute(ATTR_PROCESS_STATUS_FIELD, checkedOutProcess);
						} else {
							processStatus = getPropertyByPathAttribute(ATTR_PROCESS_STATUS_FIELD, process);
						}
						
						// A process whose status is not an Integer, such as an unset value, is
						// skipped and so does not block approval.
						if (!(processStatus.getValue() instanceof Integer)) {
							continue;
						}
						// The enum type and approved value are taken from the first process that
						// has an Integer status. They are reused for the rest of this assessment's
						// processes and reset for the next assessment.
						if (processStatusEnumType == null) {
							processStatusEnumType = processStatus.getPropertyType().getEnumType();
						}
						if (approved == null) {
							approved = ObjectPropertyUtil.findEnumValue(processApproved, processStatusEnumType);
						}
						if (!((Integer) processStatus.getValue()).equals(approved)) {
							String val = ObjectPropertyUtil.findEnumValNameByValue((Integer) processStatus.getValue(),
									processStatusEnumType);
							logger.debug(process.getName(false) + " has status value " + val);
							// Only this risk assessment stays; the result still tells that one
							// of them has an unapproved process.
							raApproved = false;
							allApproved = false;
							break;
						}
					}
					// This also holds when every process was skipped for having no Integer status.
					if (raApproved) {
						Property raStatus = getPropertyByPathAttribute(ATTR_RA_STATUS_FIELD, raRes);
						if (raStatus.getValue() instanceof Integer) {
							EnumType raStatusEnumType = raStatus.getPropertyType().getEnumType();
							String raAwaitApprvl = getGoodActionAttribute(ATTR_RA_STATUS_VALUE);
							Integer raAwaitingApproval = ObjectPropertyUtil.findEnumValue(raAwaitApprvl,
									raStatusEnumType);
							raStatus.setValue(raAwaitingApproval);
							ObjectPropertyUtil.saveBundles(raRes.getResourceId(), raRes.getLatestVersion().getBundles(),
									raStatus.getName(), _session);
						}
					}
				} else {
					logger.debug(" processes are null");
				}
			}
		} else {
			logger.debug(" risk assessments are null");
		}
		logger.debug(" === EXITING checkAllProcesses: " + allApproved);
		return allApproved;
	}

	/**
	 * Only entries of the content type named "RiskAssessment" are handled. That name is fixed
	 * here, not read from the ra.content.type attribute. The subject and body come from the action
	 * attributes.
	 */
	private void sendEmailNotification(Map<String, Resource> resources) throws Exception {
		logger.debug("Entering SENDEMAIL");
		if (resources != null && resources.size() > 0) {
			NotificationUtil notificationUtil = new NotificationUtil(_session);

			ContentType riskAssessment = _ms.getContentType("RiskAssessment");

			Map<String, ArrayList<Map<String, Resource>>> actorContent = null;
			ArrayList<EmailProperty> emailProps = null;
			for(Map.Entry<String, Resource> ent : resources.entrySet()) {
				Resource res = ent.getValue();
				if (riskAssessment.getContentTypeId().equals(res.getContentTypeId())) {
				actorContent = notificationUtil.addActorContent(ent.getKey(), res, "RiskAssessment");
				emailProps = notificationUtil.createEmailPropsForEmail(actorContent,
						getGoodActionAttribute(EMAIL_PROCESS_CONTENT_KEY),
						getGoodActionAttribute(EMAIL_PROCESS_SUBJECT_KEY));
				logger.debug("In sendEmailNotification with res " + res.getName());
				logger.debug("Size of actorContent is " + actorContent.size());
				logger.debug("Size of emailProps is " + emailProps.size());
			}
			}
			notificationUtil.sendEmails(emailProps);
		}
		logger.debug("Exiting SENDEMAIL");
	}

	/**
	 * Looks up the configured field path on the resource and returns the string form of its
	 * derived value. It returns an empty string when the property or its value is missing.
	 */
	private String getToAddress(Resource resource, final String fieldProperty) throws Exception {
		Property ownerProp = ObjectPropertyUtil
				.findPropertyByPath(getGoodActionAttribute(fieldProperty), resource, _session);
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

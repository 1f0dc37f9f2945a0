package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.ext.solutions.common.PolicyRegistryUtil;
import com.prilaro.ext.solutions.common.SolutionsObjectPropertyUtil;
import com.prilaro.ext.solutions.common.SolutionsObjectSearchUtil;
import com.prilaro.ext.solutions.converter.ConverterFactory;
import com.prilaro.ext.solutions.converter.IConverter;
import com.prilaro.ext.solutions.converter.WordSection;
import com.prilaro.ext.solutions.converter.WordToHtmlOptions;
import com.prilaro.ext.solutions.report.ResourceUtil;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.application.repository.ObjectSW;
import com.prilaro.sdk.application.util.ObjectNameUtil;
import com.prilaro.sdk.i18n.I18NPropertyTypeString;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.OpenpagesLocale;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.FileTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.AccessDeniedException;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.CheckOutException;
import com.prilaro.sdk.repository.FileLocation;
import com.prilaro.sdk.repository.HierFindResourceOptions;
import com.prilaro.sdk.repository.InvalidPropertyException;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.RepositoryUtil;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceCheckoutOptions;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceLockedException;
import com.prilaro.sdk.repository.ResourceNotFoundException;
import com.prilaro.sdk.repository.ResourceOptions;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.repository.ResourceTypeId;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.repository.SubResourceTypeId;
import com.prilaro.sdk.repository.Version;
import com.prilaro.sdk.repository.VersionId;
import com.prilaro.sdk.repository.VisibilityTypeId;
import com.prilaro.sdk.search.Condition;
import com.prilaro.sdk.search.ContentTypeCriteria;
import com.prilaro.sdk.search.SimpleCondition;
import com.prilaro.sdk.trigger.TriggerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * @recommended.attribute trim.sections true - specify true or false (default)
 * @recommended.attribute links.open.in.new.window true - specify true or false if you want the links to open in a new window
 * @recommended.attribute heading.text.equals.style.name true - specify true or false (default) if you want to have the user-defined heading name
 * 														match the required style name before importing it
 * @recommended.attribute use.stylesheets true - specify true or false if you do not want the original formatting of the document.
 */
public class WordImportResourceTriggerAction extends AbstractResourceTriggerAction {
	private static final String ATTR_TRIM_SECTIONS = "trim.sections";
	private static final String ATTR_HYPERLINK_NEW_WINDOW = "links.open.in.new.window";
	private static final String ATTR_HEADING_EQUALS_STYLE = "heading.text.equals.style.name";
	private static final String ATTR_VALIDATE_SECTION_ORDER = "validate.section.order";
	private static final String ATTR_USE_STYLESHEETS = "use.stylesheets";
	
	private static final String REGISTRY_PCM_GLOBAL_ROOT = "/OpenPages/Solutions/PCM/Global Settings/";
	private static final String REGISTRY_DRAFT_POLICY_LIBRARY = REGISTRY_PCM_GLOBAL_ROOT + "Draft Policy Library";

	private static final String REGISTRY_POLICY_IMPORT_ROOT = "/OpenPages/Solutions/PCM/Policy Import/";
	
	private static final String REGISTRY_PARENT_OBJECT_TYPE = REGISTRY_POLICY_IMPORT_ROOT + "Parent Object Type";
	private static final String REGISTRY_SECTION_FIELD_MAPPING = REGISTRY_POLICY_IMPORT_ROOT + "Policy Section Mappings";
	private static final String REGISTRY_REQUIRED_SECTIONS = REGISTRY_POLICY_IMPORT_ROOT + "Required Policy Sections";
	private static final String REGISTRY_POLICY_HEADER_FIELD = REGISTRY_POLICY_IMPORT_ROOT + "Policy Header Field";
	private static final String REGISTRY_POLICY_FOOTER_FIELD = REGISTRY_POLICY_IMPORT_ROOT + "Policy Footer Field";
	private static final String REGISTRY_DOC_IMPORT_STATUS_FIELD = REGISTRY_POLICY_IMPORT_ROOT + "Document Import Status Field";
	private static final String REGISTRY_DOC_STATUS_SUCCESS = REGISTRY_POLICY_IMPORT_ROOT + "Document Import Successful Value";
	private static final String REGISTRY_DOC_STATUS_FAILED = REGISTRY_POLICY_IMPORT_ROOT + "Document Completed with Errors Value";
	private static final String REGISTRY_DOC_IMPORT_DETAILS_FIELD = REGISTRY_POLICY_IMPORT_ROOT + "Document Import Details Field";
	private static final String REGISTRY_PARENT_FIELD_CRITERIA = "Parent Field Criteria";
	private static final String REGISTRY_DOCUMENT_FIELD_CRITERIA = "Document Field Criteria";

	private static final String REGISTRY_POLICY_VERSION_FIELD = "Policy Version Number Field";
	private static final String REGISTRY_UPDATE_POLICY_VERSION = "Update Policy Version Number";
	private static final String REGISTRY_POLICY_CHANGE_TYPE_FIELD = "Policy Change Type Field";
	private static final String REGISTRY_POLICY_VERSION_NUM_TYPES = "Policy Version Number of Types";
	private static final String REGISTRY_POLICY_CHANGE_INCREMENTS = "Policy Change Increments";
	
	private static final String POLICY_SECTION_IDENTIFIER = "_policy_";

	private static final String REGISTRY_PROCEDURE_ROOT = REGISTRY_POLICY_IMPORT_ROOT + "Procedures/";
	private static final String REGISTRY_PROCEDURES_IN_USE = REGISTRY_PROCEDURE_ROOT + "Procedures in Use";
	private static final String REGISTRY_PROCEDURE_NAME_STYLE = REGISTRY_PROCEDURE_ROOT + "Procedure Name Style";
	private static final String REGISTRY_PROCEDURE_ID_STYLE = REGISTRY_PROCEDURE_ROOT + "Procedure ID Style";
	private static final String REGISTRY_PROCEDURE_NAME_FIELD = REGISTRY_PROCEDURE_ROOT + "Procedure Common Name Field";
	private static final String REGISTRY_PROCEDURE_ID_FIELD = REGISTRY_PROCEDURE_ROOT + "Procedure ID Field";
	private static final String REGISTRY_PROCEDURE_TEXT_FIELD = REGISTRY_PROCEDURE_ROOT + "Procedure Text Field";
	private static final String REGISTRY_PROCEDURE_ORDER_FIELD = REGISTRY_PROCEDURE_ROOT + "Procedure Display Order Field";
	
	private static final String ERROR_KEY_INVALID_DOCUMENT = "pcm.import.error.message.invalid.document";
	private static final String ERROR_KEY_EXISTING_DOCUMENT = "pcm.import.error.message.existing.document";
	private static final String ERROR_KEY_SECTION_NOT_FOUND = "pcm.import.error.message.section.not.found";
	private static final String ERROR_KEY_PROCEDURE_ID_NOT_FOUND = "pcm.import.error.message.procedure.id.not.found";
	private static final String ERROR_KEY_DUPLICATE_PROCEDURES = "pcm.import.error.message.duplicate.procedures";
	private static final String ERROR_KEY_MALFORMED_SETTING = "pcm.import.error.message.malformed.setting";
	private static final String ERROR_KEY_AUTONAMING_NOT_ENABLED = "pcm.import.error.message.autonaming.not.enabled";
	private static final String ERROR_KEY_DUPLICATE_POLICY_SECTIONS = "pcm.import.error.message.duplicate.policy.sections";
	private static final String ERROR_KEY_REQUIRED_SECTION_EMPTY = "pcm.import.error.message.required.section.empty";
	private static final String ERROR_KEY_INCORRECT_SECTION_ORDER = "pcm.import.error.message.incorrect.section.order";
	private static final String ERROR_KEY_SECTION_HEADING_NOT_MATCH_STYLE = "pcm.import.error.message.section.heading.does.not.match.style";
	private static final String ERROR_KEY_INVALID_REQUIRED_SECTION = "pcm.import.error.message.invalid.required.section";
	private static final String ERROR_KEY_PROPERTY_NOT_FOUND = "pcm.import.error.message.property.not.found";
	private static final String ERROR_KEY_ACCESS_DENIED_DELETE = "pcm.import.error.message.access.denied.delete";
	private static final String ERROR_KEY_ACCESS_DENIED_CREATE = "pcm.import.error.message.access.denied.create";
	private static final String ERROR_KEY_ACCESS_DENIED_ASSOCIATE = "pcm.import.error.message.access.denied.associate";
	private static final String ERROR_KEY_ACCESS_DENIED_UPDATE = "pcm.import.error.message.access.denied.update";
	private static final String ERROR_KEY_ACCESS_DENIED_CREATE_FOLDER = "pcm.import.error.message.access.denied.create.folder";
	private static final String ERROR_KEY_DELETE_LOCKED = "pcm.import.error.message.delete.locked";
	private static final String ERROR_KEY_ASSOCIATE_LOCKED = "pcm.import.error.message.associate.locked";
	private static final String ERROR_KEY_UPDATE_LOCKED = "pcm.import.error.message.update.locked";
	private static final String ERROR_KEY_DELETE_CHECKED_OUT = "pcm.import.error.message.delete.checked.out";
	private static final String ERROR_KEY_UPDATE_CHECKED_OUT = "pcm.import.error.message.update.checked.out";
	private static final String ERROR_KEY_INVALID_PROPERTY_VALUE = "pcm.import.error.message.invalid.property.value";
	private static final String ERROR_KEY_DUPLICATE_DOCUMENT_NAME = "pcm.import.error.message.duplicate.document.name";
	private static final String ERROR_KEY_DRAFT_ENTITY_NOT_FOUND = "pcm.import.error.message.draft.entity.not.found";
	
	/*
	 * The import status property supports picklist content
	 */
	protected enum Status { NONE, SUCCESS, FAILURE }

	/*
	 * File type used for newly created procedure objects
	 */
	private static final String TEXT_MIME_TYPE = "text/plain";
	private static final String TEXT_EXTN = "txt";
	
	public WordImportResourceTriggerAction(OpenpagesSession session,
			Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	/* (non-Javadoc)
	 * @see com.prilaro.apps.common.trigger.object.AbstractObjectTriggerAction#process(java.lang.Object[])
	 */
	@Override
	protected Object process(Object[] args)	{
		try {
			return super.process(args);
		}
		catch (TriggerException te)	{
			// The platform wraps trigger failures in TriggerException; unwrapping an
			// InvalidPropertyException rethrows it as its own type so callers see the property
			// validation error directly rather than a generic trigger failure.
			if (te.getOriginalCause() instanceof InvalidPropertyException) {
				throw (InvalidPropertyException)te.getOriginalCause();
			}
			else {
				throw te;
			}
		}
	}

	/* 
	 * Main trigger entry point.
	 * @see com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction#processResources(java.util.List)
	 */
	protected void processResources(List<Resource> resources) throws Exception {

		// Only the first resource in the list is imported; any further resources passed to the
		// trigger are ignored.
		Resource file = resources.get(0);
		ResourceId fileId = file.getResourceId();
		ResourceId parentId = null;
		Status status = Status.NONE;
		boolean parentCheckedOut = false;
		/*
		 * Get settings from global registry
		 */
		String policyObjectTypeName = Registry.getStringValue(REGISTRY_PARENT_OBJECT_TYPE, null);
		// With no parent object type configured, the import is disabled and the file status is
		// left untouched, because status is still NONE.
		if (! StringUtil.isGood(policyObjectTypeName)) {
			return;
		}
		
		try {
			/*
			 * Get an OpenPages SDK session
			 */
			OpenpagesSession opSession = getOpenpagesSession();

			RepositoryService repositoryService = opSession.getRepositoryService();
			MetaDataService metadataService = opSession.getMetaDataService();

			/*
			 * Retrieve a parent object
			 */
			ContentTypeId policyTypeId = metadataService.getContentTypeId(policyObjectTypeName);
			// Several parents may be associated with the file, but only the first one returned is
			// used as the import target.
			List<ResourceSummary> parents = SolutionsObjectSearchUtil.getAssociations(fileId, file.getContentTypeId(), policyTypeId, false, true, opSession);
			// Only the first parent is used
			if (parents.size() < 1) {
				return;
			}
			ResourceOptions resourceOptions = new ResourceOptions();
			resourceOptions.setIncludeLocks(true);
			Resource parent = repositoryService.getResource(parents.get(0).getResourceId(), resourceOptions);
			parentId = parent.getResourceId();
			
			/*
			 * Check parent object type
			 */
			String parentObjectTypeName = metadataService.getContentType(parent.getContentTypeId()).getName();
			// The association search may return a parent of a different type, so the type name is
			// compared again before anything is changed.
			if (policyObjectTypeName == null || ! policyObjectTypeName.equals(parentObjectTypeName)) {
				return;
			}

			/*
			 * Confirm that no other file with the same name exists in the draft policy library
			 */
			checkForDuplicateDocumentNames(file, policyTypeId, opSession);
			
			/*
			 * Determine approach - Hybrid or Docucentric, and set the configuration folder
			 */
			PolicyRegistryUtil.Approach policyType = PolicyRegistryUtil.getApproach(parent, opSession);
			
			String policyImportRegistryRoot = REGISTRY_POLICY_IMPORT_ROOT;
			switch (policyType) {
				case HYBRID:
					policyImportRegistryRoot += "Hybrid/";
					break;
				case DOCUCENTRIC:
					policyImportRegistryRoot += "Docucentric/";
					break;
				default:
					// Policy approach not recognized. Not processing the document.
					return;
			}
			
			/*
			 * Check the document and parent property criteria for the import to be allowed.
			 */
			if (!checkPropertyValues(file, policyImportRegistryRoot + REGISTRY_DOCUMENT_FIELD_CRITERIA)) {
				return;
			}

			if (!checkPropertyValues(parent, policyImportRegistryRoot + REGISTRY_PARENT_FIELD_CRITERIA)) {
				return;
			}
			
			/*
			 * When the file is created or associated, reject the import if another file associated with the parent
			 * already matches the document property criteria.
			 */
			String operation = getContext().getOperation();
			// The check for an existing matching file runs only on create and associate, so
			// re-importing into an already linked file on update is not blocked by its own earlier
			// match.
			if (operation.equals("create.object") || operation.equals("associate.objects")) {

			    Set<ContentTypeId> contentTypeIds = new HashSet<ContentTypeId>();
		        contentTypeIds.add(parent.getContentTypeId());
		        contentTypeIds.add(file.getContentTypeId());
				List<ResourceSummary> associatedFiles = SolutionsObjectSearchUtil.getAssociations(parentId, parent.getContentTypeId(),
					file.getContentTypeId(), true, false, 1, contentTypeIds, opSession);
				for (ResourceSummary associatedFile : associatedFiles) {	
					/*
					 * Filter for those files that have the same property value(s), and are not the file being processed.
					 */
					if (! file.getFullPath().equals(associatedFile.getFullPath())) {
						Resource oldFile = repositoryService.getResource(associatedFile.getResourceId());
						if (checkPropertyValues(oldFile, policyImportRegistryRoot + REGISTRY_DOCUMENT_FIELD_CRITERIA)) {
							throwException(ERROR_KEY_EXISTING_DOCUMENT, new ArrayList<Object>(), null, opSession);
						}
					}
				}
			}
			
			/*
			 * The following code can modify the database, so if the parent is locked, it will cause an exception here
			 * In case it is not locked, try to checkout file.
			 */
			if (parent.getIsLocked()) {
				Object[] params = new String[] { parent.getName(false) };
				throwException(ERROR_KEY_UPDATE_LOCKED, Arrays.asList(params), null, opSession);
			}
			
			Resource checkedOutResource = null;
			try {
				// The parent stays checked out until checkin; the finally block cancels the
				// checkout on any path that does not check it in.
				repositoryService.checkoutFileOnly(parentId);
				parentCheckedOut = true;
				ResourceCheckoutOptions checkoutOptions = new ResourceCheckoutOptions();
				checkoutOptions.setRetrieveLargeTextData(true);
				checkedOutResource = repositoryService.getCheckedoutResource(parentId, checkoutOptions);

			} catch (AccessDeniedException e) {
				Object[] params = new String[] { parent.getName(false) };
				throwException(ERROR_KEY_ACCESS_DENIED_UPDATE, Arrays.asList(params), e, opSession);
			} catch (ResourceLockedException e) {
				Object[] params = new String[] { parent.getName(false) };
				throwException(ERROR_KEY_UPDATE_LOCKED, Arrays.asList(params), e, opSession);
			} catch (CheckOutException e) {
				Object[] params = new String[] { parent.getName(false) };
				throwException(ERROR_KEY_UPDATE_CHECKED_OUT, Arrays.asList(params), e, opSession);
			}
			

			// This flag makes sure the parent is checked in only when at least one field actually
			// changed; otherwise the checkout is cancelled in finally.
			boolean updateParent = false;
			if (policyType == PolicyRegistryUtil.Approach.HYBRID) {
				
				/*
				 * Convert the document to HTML
				 */
				VersionId versionId = file.getLatestVersion().getVersionId();
				FileLocation location = repositoryService.getFileLocation(fileId, versionId);

				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				location.read(bas);
				ByteArrayInputStream	bis = new ByteArrayInputStream(bas.toByteArray());
				IConverter converter = getDocToHtmlConverter(bis);
				
				/*
				 * Register target fields to be mapped using the Registry "Policy Section Mappings" key. Value is format 
				 * is a list of name-value pairs separated by a "|" and "," character, indicating the mapping between the 
				 * section identifier in the Word document and the target field.
				 */
				WordToHtmlOptions options = new WordToHtmlOptions();
				String sectionToFieldMapping = Registry.getStringValue(REGISTRY_SECTION_FIELD_MAPPING, null);
				// The setting must be present in the hybrid approach; a null value fails here and
				// is reported as an unknown error. The format is
				// "Section|Object.Field,Section2|Object.Field2".
				String[] pairs = sectionToFieldMapping.split(",");
				// LinkedHashMap keeps the registry order, which defines the expected section order
				// and the order listed in the section order error message.
				Map<String, PropertyTypeId> targetFields = new LinkedHashMap<String, PropertyTypeId>(pairs.length);

				for (String pair : pairs) {
					String[] mapping = pair.split("\\|");
					// Each pair needs exactly one "|" and a property path with a dot after at
					// least one character, for example "Purpose|Policy.Purpose".
					if (mapping.length != 2 || mapping[1].indexOf(".") < 1) {
						Object[] params = new String[] { REGISTRY_SECTION_FIELD_MAPPING };
						throwException(ERROR_KEY_MALFORMED_SETTING, Arrays.asList(params), null, opSession);
					}
					String sectionName = mapping[0].trim();
					String propertyPath = mapping[1].trim();
					PropertyTypeId propertyTypeId = SolutionsObjectPropertyUtil.getPropertyTypeId(propertyPath, metadataService);
					if (propertyTypeId == null) {
						Object[] params = new String[] { propertyPath };
						throwException(ERROR_KEY_PROPERTY_NOT_FOUND, Arrays.asList(params), null, opSession);
					}
					targetFields.put(sectionName, propertyTypeId);
					options.addStyleSection(sectionName, POLICY_SECTION_IDENTIFIER, WordToHtmlOptions.StyleSectionType.SINGLE);
				}
				
				/*
				 * Add the procedure section (if supported)
				 */
				String procNameStyle = null;
				if (Registry.getBooleanValue(REGISTRY_PROCEDURES_IN_USE, false)) {
					procNameStyle = Registry.getStringValue(REGISTRY_PROCEDURE_NAME_STYLE, null);
					String procIdStyle = Registry.getStringValue(REGISTRY_PROCEDURE_ID_STYLE, null);
					// Procedures are parsed only when both the name style and the ID style are
					// set; procNameStyle can still be non-null without a procedure section being
					// registered.
					if (StringUtil.isGood(procNameStyle) && StringUtil.isGood(procIdStyle)) {
						options.addStyleSection(procNameStyle, procIdStyle, WordToHtmlOptions.StyleSectionType.MULTI);
					}
				}
				
				/* 
				 * Check if header and footer is to be used, and add appropriate parsing instructions
				 */
				String headerField = Registry.getStringValue(REGISTRY_POLICY_HEADER_FIELD, null);
				if (StringUtil.isGood(headerField)) {
					options.setIncludeHeader(true);
				}
				String footerField = Registry.getStringValue(REGISTRY_POLICY_FOOTER_FIELD, null);
				if (StringUtil.isGood(footerField)) {
					options.setIncludeFooter(true);
				}
				
				Object hyperlinkNewWindowAttr = getActionAttribute(ATTR_HYPERLINK_NEW_WINDOW);
				if (hyperlinkNewWindowAttr != null) {
					options.setOpenLinksInNewWindow(((String) hyperlinkNewWindowAttr).equalsIgnoreCase("true"));
				}
				
				Object useStylesheetsAttr = getActionAttribute(ATTR_USE_STYLESHEETS);
				if (useStylesheetsAttr != null) {
					options.setUseStylesheet(((String) useStylesheetsAttr).equalsIgnoreCase("true"));
				}

				// Converter options must all be set before processDocument, which builds the
				// section lists read below.
				options.setTrimEmptyParagraphs(trimSections());
				/*
				 * Process the document according to the specified logic
				 */			
				converter.processDocument(options);
				
				
				/*
				 * Get required sections and validate
				 */
				Set<String> requiredSections = new HashSet<String>();
				String requiredSectionsSetting = Registry.getStringValue(REGISTRY_REQUIRED_SECTIONS, null);
				if (requiredSectionsSetting != null && requiredSectionsSetting.length() > 0) {
					String[] reqSecArray = requiredSectionsSetting.split(",");
					for (String reqSec : reqSecArray) {
						String sectionName = reqSec.trim();
						// A required section has to appear in the mapping, or it could never be
						// imported and the setting is rejected as invalid.
						if (!targetFields.containsKey(sectionName)) {
							Object[] params = new String[] { sectionName, REGISTRY_SECTION_FIELD_MAPPING };
							throwException(ERROR_KEY_INVALID_REQUIRED_SECTION, Arrays.asList(params), null, opSession);
						} 
						else {
							requiredSections.add(sectionName);
						}	
					}
				}
				
				/*
				 * Initialize variables used in the section-based import loop below.
				 */
				List<WordSection> sections = converter.getSectionList(POLICY_SECTION_IDENTIFIER);
				boolean validateOrder = false;
				Object validateOrderAttr = getActionAttribute(ATTR_VALIDATE_SECTION_ORDER);
				if (validateOrderAttr != null) {
					if (((String) validateOrderAttr).equalsIgnoreCase("true")) {
						validateOrder = true;
					}
				}
				int index;
				int count;
				// This holds the document position of the previous mapped section; with order
				// validation on, each mapped section must appear later in the document than the
				// one before it.
				int prevIndex = -1;

				/*
				 * Loop through registered target fields until matching section is found
				 */
				for (String secId : targetFields.keySet()) {
					/*
					 * Loop through sections in doc to find the one that matches the section name
					 */
					index = -1;
					count = 0;
					for (WordSection s : sections) {
						if (secId.equals(s.getId())) {
							// A section id that appears twice in the document is rejected instead
							// of choosing one of the copies.
							if (index > -1) {
								Object[] params = new String[] { secId };
								throwException(ERROR_KEY_DUPLICATE_POLICY_SECTIONS, Arrays.asList(params), null, opSession);
							} 
							index = count;
						}
						count++;
					}
					if (index == -1) {
						Object[] params = new String[] { secId };
						throwException(ERROR_KEY_SECTION_NOT_FOUND, Arrays.asList(params), null, opSession);
					}
					// Example: with the mapping A,B and the document order B at position 0 and A
					// at position 1, B gets index 0, which is less than prevIndex 1, so the
					// expected order "A, B" is reported.
					if (validateOrder && index < prevIndex) {
						String correctOrder = "";
						for (String s : targetFields.keySet()) {
							if (correctOrder.length() > 0) {
								correctOrder += ", ";
							}
							correctOrder += s;
						}
						Object[] params = new String[] { correctOrder };
						throwException(ERROR_KEY_INCORRECT_SECTION_ORDER, Arrays.asList(params), null, opSession);

					}
					prevIndex = index;

					WordSection section = sections.get(index);
					PropertyTypeId propertyTypeId = targetFields.get(secId);
					Property targetField = ObjectPropertyUtil.findProperty(propertyTypeId, checkedOutResource, opSession);

					/*
					 * Validate section name if validation attribute is set
					 */
					validateSectionName(section);

					String htmlValue = section.getHtml();
					
					/*
					 * Validate property value
					 */
					validatePropertyValue(targetField.getPropertyType(), htmlValue, opSession);
					
					/*
					 * Only change property if there is a difference
					 */
					if (! SolutionsObjectPropertyUtil.checkPropertyValue(targetField, htmlValue)) {
						targetField.setValue(htmlValue);
						updateParent = true;
					}

					// An empty section is still written to the field, so the field gets cleared;
					// the required-section check comes after that write, but the thrown exception
					// prevents checkin.
					if (section.isEmpty()) {
						/*
						 * Required sections cannot be empty
						 */
						if (requiredSections.contains(secId)) {
							Object[] params = new String[] { secId };
							throwException(ERROR_KEY_REQUIRED_SECTION_EMPTY, Arrays.asList(params), null, opSession);
						}
					}
				}
				
				if (procNameStyle != null) {
					List<WordSection> procSections = converter.getSectionList(procNameStyle);
					if (procSections != null) {
						handleProcedureSection(procSections, parent);
					}
				}
				
				if (options.getIncludeHeader()) {
					/*
					 * In case the header section has been removed, simply set the header property to an empty string
					 */
					WordSection headerSection = converter.getHeader();
					String headerHtml;
					// A missing header section is stored as an empty string, which clears a header
					// that was there before.
					if (headerSection == null) {
						headerHtml = "";
					} else {
						headerHtml = headerSection.getHtml();
					}
					Property headerProp = ObjectPropertyUtil.findPropertyByPath(headerField, checkedOutResource, opSession);
					/*
					 * Validate property value
					 */
					validatePropertyValue(headerProp.getPropertyType(), headerHtml, opSession);
					if (!SolutionsObjectPropertyUtil.checkPropertyValue(headerProp, headerHtml)) {
						headerProp.setValue(headerHtml);
						updateParent = true;
					}
				}
				if (options.getIncludeFooter()) {
					/*
					 * In case the footer section has been removed, simply set the footer property to an empty string
					 */
					WordSection footerSection = converter.getFooter();
					String footerHtml;
					if (footerSection == null) {
						footerHtml = "";
					} else {
						footerHtml = footerSection.getHtml();
					}
					Property footerProp = ObjectPropertyUtil.findPropertyByPath(footerField, checkedOutResource, opSession);
					/*
					 * Validate property value
					 */
					validatePropertyValue(footerProp.getPropertyType(), footerHtml, opSession);
					if (!SolutionsObjectPropertyUtil.checkPropertyValue(footerProp, footerHtml)) {
						footerProp.setValue(footerHtml);
						updateParent = true;
					}
				}
			}	
			/* 
			 * Update Policy Version Number for Hybrid and Docucentric only
			 */
			if ((policyType == PolicyRegistryUtil.Approach.HYBRID || policyType == PolicyRegistryUtil.Approach.DOCUCENTRIC) && updateVersionNumber(checkedOutResource, policyImportRegistryRoot)) {
				updateParent = true;
			}

			/* 
			 * Check in the parent if it was modified
			 */
			if (updateParent) {
				try {
					// An empty stream is passed to checkin because only the parent's properties
					// change, not its file content.
					repositoryService.checkinFile(checkedOutResource, new ByteArrayInputStream(new byte[0]));
				} catch (AccessDeniedException e) {
					// Can't update the parent object
					Object[] params = new String[] { parent.getName(false) };
					throwException(ERROR_KEY_ACCESS_DENIED_UPDATE, Arrays.asList(params), e, opSession);
				} catch (ResourceLockedException e) {
					// Can't update the parent object
					Object[] params = new String[] { parent.getName(false) };
					throwException(ERROR_KEY_UPDATE_LOCKED, Arrays.asList(params), e, opSession);
				} catch (CheckOutException e) {
					// Can't update the parent object
					Object[] params = new String[] { parent.getName(false) };
					throwException(ERROR_KEY_UPDATE_CHECKED_OUT, Arrays.asList(params), e, opSession);
				}
			}
			/*
			 * Successful completion - set status
			 */
			status = Status.SUCCESS;
		}
		catch (TriggerException te) {
			status = Status.FAILURE;
			throw te;
		}
		catch (Throwable t) {
			// Report unknown error
			status = Status.FAILURE;
			throwException("com.prilaro.trigger.unknown.error", new ArrayList<Object>(), t,
					getOpenpagesSession());
		}
		finally {
			// Cancel any remaining checkout of the parent made by this import
			if (parentId != null && parentCheckedOut) {
				RepositoryService repositoryService = getOpenpagesSession().getRepositoryService();
				if (repositoryService.getResource(parentId).getCheckedOut()) {
					repositoryService.cancelFileCheckout(parentId);
				}
			}
			// Update the source file with the status
			this.updateFile(fileId, status);
		}
	}
	
	/**
	 * Return an IConverter for the document stream
	 * @param stream
	 * @return
	 * @throws TriggerException
	 */
	protected IConverter getDocToHtmlConverter(InputStream stream) throws TriggerException {
		
		IConverter converter = null;
		try {
			converter = ConverterFactory.getInstance(stream);
		} catch (IOException ioe) {
			// A stream the converter cannot read is reported as an invalid document, and the
			// IOException is not chained as the cause.
			this.throwException(ERROR_KEY_INVALID_DOCUMENT, new ArrayList<Object>(), null, getOpenpagesSession());
		}
		
		return converter;
	}

	/**
	 * Set the file object status based on success/failure. Also updates the Import Details property.
	 * @param fileId
	 * @param status
	 * @throws Exception
	 */
	protected void updateFile(ResourceId fileId, Status status) throws Exception {
		// Early returns before any work leave NONE, so skipped imports never change the file's
		// status fields.
		if (status == Status.NONE) {
			return;
		}
		
		OpenpagesSession session = this.getOpenpagesSession();
		RepositoryService repositoryService = session.getRepositoryService();
		
		boolean checkedOut = false;
		try {
			Resource file = repositoryService.getResource(fileId, new ResourceOptions());
			/*
			 * Check the file out for editing if it's not already checked out
			 */
			if (!file.getCheckedOut()) {
				file = repositoryService.checkoutFile(fileId);
				checkedOut = true;
			}
			/*
			 * Set the status
			 */
			String importStatusFieldPath = Registry.getStringValue(REGISTRY_DOC_IMPORT_STATUS_FIELD, null);
			Property statusProp = ObjectPropertyUtil.findPropertyByPath(importStatusFieldPath, file, session);
			String failureString;
			String successString;
			int failureValue;
			int successValue;
			switch (status) {
				case SUCCESS:
					successString = Registry.getStringValue(REGISTRY_DOC_STATUS_SUCCESS, null);
					successValue = ObjectPropertyUtil.findEnumValue(successString, statusProp.getPropertyType().getEnumType());
					statusProp.setValue(successValue);
					break;
				case FAILURE:
					failureString = Registry.getStringValue(REGISTRY_DOC_STATUS_FAILED, null);
					failureValue = ObjectPropertyUtil.findEnumValue(failureString, statusProp.getPropertyType().getEnumType());
					statusProp.setValue(failureValue);
					break;
				default:
					// Status NONE already handled above
					break;
			}
			/*
			 * Set the import details (date/time when import occurred or failed)
			 */
			LocaleId localeId = session.getLocaleId();
			OpenpagesLocale locale = session.getI18NService().getLocale(localeId);
			// The date is formatted for the session's locale, with separate style codes for the
			// date part and the time part.
			I18NDateFormatter formatter = I18NDateFormatter.getInstance(locale, 2, 3);
			String formattedDate = formatter.format(new Date());

			String importDetailsFieldPath = Registry.getStringValue(REGISTRY_DOC_IMPORT_DETAILS_FIELD, null);
			Property detailsProp = ObjectPropertyUtil.findPropertyByPath(importDetailsFieldPath, file, session);
			detailsProp.setValue(formattedDate);
			
			repositoryService.updateResource(file, null);
			if (checkedOut && file.getCheckedOut()) {
				repositoryService.checkinFile(fileId);
			}
		} catch (AccessDeniedException e) {
			// Can't update the file
			String fileName = ObjectSW.getMinimalObject(fileId, null, session).getName(false);
			Object[] params = new String[] { fileName };
			throwException(ERROR_KEY_ACCESS_DENIED_UPDATE, Arrays.asList(params), e, session);
		} catch (ResourceLockedException e) {
			// Can't update the file
			String fileName = ObjectSW.getMinimalObject(fileId, null, session).getName(false);
			Object[] params = new String[] { fileName };
			throwException(ERROR_KEY_UPDATE_LOCKED, Arrays.asList(params), e, session);
		} catch (CheckOutException e) {
			// Can't update the file
			String fileName = ObjectSW.getMinimalObject(fileId, null, session).getName(false);
			Object[] params = new String[] { fileName };
			throwException(ERROR_KEY_UPDATE_CHECKED_OUT, Arrays.asList(params), e, session);
		} finally {
			// If checkin did not run because of a failure, the checkout made here is cancelled.
			if (checkedOut && repositoryService.getResource(fileId).getCheckedOut()) {
				repositoryService.cancelFileCheckout(fileId);
			}
		}
	}
	
	/**
	 * This method syncs procedure children with the document, matching them by procedure ID.
	 * Matched procedures are updated when they differ, unmatched sections create new procedures,
	 * and existing procedures that are absent from the document are deleted.
	 */
	protected void handleProcedureSection(List<WordSection> sections, Resource parent) throws Exception {
		/*
		 * SETUP - Get configuration settings, child objects, and other required objects for later use
		 */
		OpenpagesSession session = this.getOpenpagesSession();
		RepositoryService repositoryService = session.getRepositoryService();
		MetaDataService metadataService = session.getMetaDataService();
		ResourceOptions resourceOptions = new ResourceOptions();
		resourceOptions.setRetrieveLargeTextData(true);
		resourceOptions.setIncludeLocks(true);
		
		// The content type name "Procedure" is fixed and is not read from the registry.
		ContentType procedContentType = metadataService.getContentType("Procedure");
		/*
		 * Get the procedures associated with the parent
		 */
		List<ResourceSummary> procedures = SolutionsObjectSearchUtil.getAssociations(parent.getResourceId(), 
				parent.getContentTypeId(), procedContentType.getContentTypeId(), true, false, session);
		
		String procedNameField = Registry.getStringValue(REGISTRY_PROCEDURE_NAME_FIELD, null);
		String procedIDField = Registry.getStringValue(REGISTRY_PROCEDURE_ID_FIELD, null);
		String procedTextField = Registry.getStringValue(REGISTRY_PROCEDURE_TEXT_FIELD, null);
		String procedOrderField = Registry.getStringValue(REGISTRY_PROCEDURE_ORDER_FIELD, null);
		List<BundleType> bundleTypes = this.getBundleTypes(procedContentType);
		PropertyType procedureNamePropType = ObjectPropertyUtil.findPropertyTypeByPath(procedNameField, bundleTypes);
		PropertyType procedureIdPropType = ObjectPropertyUtil.findPropertyTypeByPath(procedIDField, bundleTypes);
		PropertyType procedureTextPropType = ObjectPropertyUtil.findPropertyTypeByPath(procedTextField, bundleTypes);
		PropertyType procedureOrderPropType = ObjectPropertyUtil.findPropertyTypeByPath(procedOrderField, bundleTypes);
		String procedNameStyle = Registry.getStringValue(REGISTRY_PROCEDURE_NAME_STYLE, null);
		
		ArrayList<ResourceId> newProcedures = new ArrayList<ResourceId>();
		ArrayList<ResourceId> proceduresToDelete = new ArrayList<ResourceId>();
		// Every existing procedure starts out marked for deletion and is removed from this list
		// when a document section matches it.
		for (ResourceSummary summary : procedures) {
			proceduresToDelete.add(summary.getResourceId());
		}
		/*
		 * Building a set of procedure IDs to detect duplicates
		 */
		Set<String> idsFoundInDocument = new HashSet<String>();
		
		int order = 1;
		for (WordSection section : sections) {
			
			// The section list can hold other styles; only sections with the procedure name style
			// are procedures.
			if (!procedNameStyle.equals(section.getName())) {
				continue;
			}
			/*
			 * Each procedure must have a unique ID
			 */
			String id = null;
			if (section.getId() == null) {
				throwException(ERROR_KEY_PROCEDURE_ID_NOT_FOUND, new ArrayList<Object>(), null, session);
			} 
			else {
				id = section.getId();
				if (idsFoundInDocument.contains(id)) {
					Object[] params = new String[] { id };
					throwException(ERROR_KEY_DUPLICATE_PROCEDURES, Arrays.asList(params), null, session);
				} 
				else {
					idsFoundInDocument.add(id);
				}
			}
			String commonName = section.getHeadingHtml();
			String text = section.getHtml();
			
			Map<PropertyTypeId, Object> procedureFields = new HashMap<PropertyTypeId, Object>();
			procedureFields.put(procedureNamePropType.getPropertyTypeId(), commonName);
			procedureFields.put(procedureIdPropType.getPropertyTypeId(), id);
			procedureFields.put(procedureTextPropType.getPropertyTypeId(), text);
			// The display order follows the document order, starting at 1, and counts only
			// procedure sections.
			procedureFields.put(procedureOrderPropType.getPropertyTypeId(), new Double(order++));
			/*
			 * Try to match an existing file to the procedure defined in the document
			 */
			boolean foundProcedure = false;
			for (ResourceSummary existingProcedureSummary : procedures) {
				/*
				 * We are using the ID for matching
				 */
				ResourceId existingProcedureId = existingProcedureSummary.getResourceId();
				Resource existingProcedure = repositoryService.getResource(existingProcedureId, resourceOptions);
				// Each existing procedure is fetched again for every section, so the cost grows
				// with sections multiplied by procedures.
				if (SolutionsObjectPropertyUtil.checkPropertyValue(procedIDField, id, existingProcedure, session, false)) {
					Set<PropertyTypeId> unchangedFields = new HashSet<PropertyTypeId>();
					for (PropertyTypeId pTypeId : procedureFields.keySet()) {
						// Values are compared as strings; the order Double, for example, is
						// compared using its toString form such as "2.0".
						String value = procedureFields.get(pTypeId).toString();
						/*
						 * Fields whose values are unchanged need no update
						 */
						if (SolutionsObjectPropertyUtil.checkPropertyValue(pTypeId, value, existingProcedure, session, false)) {
							unchangedFields.add(pTypeId);
						}
					}
					/*
					 * Remove any fields that do not need updating
					 */
					for (PropertyTypeId pTypeId : unchangedFields) {
						procedureFields.remove(pTypeId);
					}
					/*
					 * If we identified any fields to change for this procedure, then do the change.
					 */
					if (procedureFields.size() > 0) {						
						// A lock is rejected only when an update is actually needed; a locked
						// procedure that has no changes is left as it is.
						if (existingProcedure.getIsLocked()) {
							Object[] params = new String[] { existingProcedure.getName(false) };
							throwException(ERROR_KEY_UPDATE_LOCKED, Arrays.asList(params), null, session);
						}
						updateProcedure(existingProcedureId, procedureFields, session);						
					}
					/*
					 * Remove the procedure from the list of procedures to delete
					 */
					proceduresToDelete.remove(existingProcedureId);
					
					foundProcedure = true;
					break;
				}
			}
			/*
			 * If no procedure was found, then create a new one
			 */
			if (! foundProcedure) {
				ResourceId newProcedureId = createProcedure(parent, procedContentType, procedureFields, session);
				newProcedures.add(newProcedureId);
			}
		}
		/*
		 * Associate the newly created procedures to the parent
		 */
		if (newProcedures.size() > 0) {
			// New procedures are linked to the parent in a single call after the loop, once all of
			// them have been created.
			associateProcedures(parent.getResourceId(), newProcedures, session);			
		}
		
		/*
		 * Delete procedures that were not found in the procedures section of the document
		 */
		if(proceduresToDelete.size() > 0) {
			deleteProcedures(proceduresToDelete, session);
		}
	}
	
	protected void updateProcedure(ResourceId procedureId, Map<PropertyTypeId, Object> fields, OpenpagesSession session) throws Exception {
		RepositoryService rs = session.getRepositoryService();
		boolean checkedOut = false;
		try {
			// checkedOut is set only after checkout succeeds, so the finally block never cancels a
			// checkout that this method did not make.
			rs.checkoutFileOnly(procedureId);
			checkedOut = true;
			ResourceCheckoutOptions resourceOptions = new ResourceCheckoutOptions();
			resourceOptions.setRetrieveLargeTextData(true);
			Resource checkedOutResource = rs.getCheckedoutResource(procedureId, resourceOptions);
			for (PropertyTypeId propTypeId : fields.keySet()) {
				Property prop = ObjectPropertyUtil.findProperty(propTypeId, checkedOutResource, session);
				Object value = fields.get(propTypeId);
				/*
				 * Validate property value
				 */
				validatePropertyValue(prop.getPropertyType(), value, session);
				
				prop.setValue(value);
			}
			rs.checkinFile(checkedOutResource, new ByteArrayInputStream(new byte[0]));
			checkedOut = false;
		} catch (AccessDeniedException e) {
			// Can't update the procedure
			String resourceName = ObjectSW.getMinimalObject(procedureId, null, session).getName(false);
			Object[] params = new String[] { resourceName };
			throwException(ERROR_KEY_ACCESS_DENIED_UPDATE, Arrays.asList(params), e, session);
		} catch (ResourceLockedException e) {
			// Can't update the procedure
			String resourceName = ObjectSW.getMinimalObject(procedureId, null, session).getName(false);
			Object[] params = new String[] { resourceName };
			throwException(ERROR_KEY_UPDATE_LOCKED, Arrays.asList(params), e, session);
		} catch (CheckOutException e) {
			// Can't update the procedure
			String resourceName = ObjectSW.getMinimalObject(procedureId, null, session).getName(false);
			Object[] params = new String[] { resourceName };
			throwException(ERROR_KEY_UPDATE_CHECKED_OUT, Arrays.asList(params), e, session);
		} finally {
			if (checkedOut && rs.getResource(procedureId).getCheckedOut()) {
				rs.cancelFileCheckout(procedureId);
			}
		}
	}
	
	protected ResourceId createProcedure(Resource parent, ContentType contentType, Map<PropertyTypeId, Object> fields, OpenpagesSession session)
		throws Exception {
		RepositoryService rs = session.getRepositoryService();
		MetaDataService ms = session.getMetaDataService();
		
		// A missing child folder is created before the resource is built.
		String folderPath = ResourceUtil.computeChildResourceFolderPath(contentType.getName(), parent, ms);
		ResourceId folderId = createParentFolder(folderPath, rs);
		FileTypeId fileTypeId = ms.getFileTypeSummary(TEXT_MIME_TYPE, TEXT_EXTN).getFileTypeId();
		// Auto-naming must be enabled for the content type; an empty generated name aborts the
		// import.
		String name = ObjectNameUtil.generateAutoName(contentType.getName(), parent, 1, session);
		if (! StringUtil.isGood(name)) {
			Object[] params = new String[] { contentType.getName() };
			throwException(ERROR_KEY_AUTONAMING_NOT_ENABLED, Arrays.asList(params), null, session);
		}
		Resource resource = new Resource(name + "." + TEXT_EXTN, "", new ResourceTypeId(1L), new SubResourceTypeId(1L), 
				folderId, true, null, fileTypeId, contentType.getContentTypeId(), null, new VisibilityTypeId(1L), true);
		/*
		 * Populate the object property bundles and the new version record with the values
		 */
		List<BundleType> bundleTypes = this.getBundleTypes(contentType);
		ArrayList<Bundle> bundleList = null;
		if (bundleTypes != null) {
			bundleList = new ArrayList<Bundle>();
			for(BundleType bundleType : bundleTypes) {
				// System Fields are skipped because the repository fills them in itself.
				if (bundleType.getName().equals("System Fields")) {
					continue;
				}
				Bundle bundle = new Bundle();
				bundle.setBundleType(bundleType);
				List<PropertyType> propertyTypes = bundleType.getPropertyTypes();
				ArrayList<Property> properties = new ArrayList<Property>();
				for(PropertyType propType : propertyTypes)
				{
					Object value = null;
					if (fields.containsKey(propType.getPropertyTypeId())) {
						value = fields.get(propType.getPropertyTypeId());
						/*
						 * Validate property value
						 */
						validatePropertyValue(propType, value, session);
					} 
					else if (propType.getDefaultValue() != null) {
						value = propType.getDefaultValue();
					}
					Property property = new Property(value, propType);
					properties.add(property);
				}
				bundle.setProperties(properties);
				bundleList.add(bundle);
			}
		}		
		Version newVersion = new Version("Initial version", 0L, bundleList);
		ArrayList<Version> versions = new ArrayList<Version>();
		versions.add(newVersion);
		resource.setVersions(versions);
		/*
		 * Attempt to create the resource in the database
		 */
		ResourceSummary resourceSummary = null;
		try {
			resourceSummary = rs.createResource(resource, new ByteArrayInputStream(new byte[0]));
		} catch (AccessDeniedException ade) {
			// Can't create the object
			Object[] params = new String[] { contentType.getName() };
			throwException(ERROR_KEY_ACCESS_DENIED_CREATE, Arrays.asList(params), ade, session);
		}
		
		// This line is reached only when createResource succeeded, because throwException is used
		// to abort on access denied.
		return resourceSummary.getResourceId();
	}

	protected void associateProcedures(ResourceId parentId, ArrayList<ResourceId> children, OpenpagesSession session)
		throws Exception {
		RepositoryService rs = session.getRepositoryService();
		try {
			rs.addAssociationsToSet(this.getSetId(), parentId, children);
		} catch (AccessDeniedException e) {
			// Can't associate the objects
			throwException(ERROR_KEY_ACCESS_DENIED_ASSOCIATE, new ArrayList<Object>(), e, session);
		} catch (ResourceLockedException e) {
			// Can't associate the objects
			throwException(ERROR_KEY_ASSOCIATE_LOCKED, new ArrayList<Object>(), e, session);
		}
	}
	
	protected void deleteProcedures(ArrayList<ResourceId> resourceIds, OpenpagesSession session) throws Exception {
		RepositoryService rs = session.getRepositoryService();
		for (ResourceId resourceId : resourceIds) {
			try {
				rs.deleteResource(resourceId);
			} catch (AccessDeniedException e) {
				// Access denied
				String resourceName = ObjectSW.getMinimalObject(resourceId, null, session).getName(false);
				Object[] params = new String[] { resourceName };
				throwException(ERROR_KEY_ACCESS_DENIED_DELETE, Arrays.asList(params), e, session);
			} catch (ResourceLockedException e) {
				// Locked
				String resourceName = ObjectSW.getMinimalObject(resourceId, null, session).getName(false);
				Object[] params = new String[] { resourceName };
				throwException(ERROR_KEY_DELETE_LOCKED, Arrays.asList(params), e, session);
			} catch (CheckOutException e) {
				// Checked out
				String resourceName = ObjectSW.getMinimalObject(resourceId, null, session).getName(false);
				Object[] params = new String[] { resourceName };
				throwException(ERROR_KEY_DELETE_CHECKED_OUT, Arrays.asList(params), e, session);
			}
		}
	}
	
	private ResourceId createParentFolder(String path, RepositoryService rs) throws Exception {
		try {
			// This returns the folder's id if the folder exists; otherwise it creates the folder
			// and looks the id up again.
			return rs.getResourceId(path);
		} catch (ResourceNotFoundException e) {			
			/*
			 * Create the missing folder
			 */
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(path);
			try {
				rs.createFolders(paths);
			}
			catch (AccessDeniedException ade) {
				throwException(ERROR_KEY_ACCESS_DENIED_CREATE_FOLDER, new ArrayList<Object>(), e, getOpenpagesSession());
			}
			return rs.getResourceId(path);
		}
	}	
	
	private SetId getSetId() throws Exception {
		// Prefer the set id stored in the trigger context; otherwise get it from the session.
		SetId setId;
		// A set id stored in the trigger context takes precedence over the one from the session.
		if (getContext().getContextAttribute("the.set.id") != null) {
			setId = (SetId) getContext().getContextAttribute("the.set.id");
		} else {
			setId = ObjectSW.getSetId(getOpenpagesSession());
		}
		return setId;
	}
	
	/**
	 * Convenience getter for SDK MetaData Bundle types
	 * @param contentType
	 * @return
	 */
	private List<BundleType> getBundleTypes(ContentType contentType) {
		return contentType.getBundleTypes();
	}

	/**
	 * Check Trigger Attribute to determine if empty paragraphs are to be removed from each section
	 * @return
	 */
	private boolean trimSections() {
		Object trimSectionsAttr = getActionAttribute(ATTR_TRIM_SECTIONS);
		boolean trimSections = false;
		if (trimSectionsAttr != null) {
			if (((String) trimSectionsAttr).equalsIgnoreCase("true")) {
				trimSections = true;
			}
		} 
		return trimSections;
	}
	/**
	 * Validate a section name against the named style
	 * @param section
	 * @throws TriggerException
	 */
	protected void validateSectionName(WordSection section) throws TriggerException {
		/*
		 * Check if the "heading.text.equals.style.name" attribute is set to true
		 */
		Object headingEqualsStyle = getActionAttribute(ATTR_HEADING_EQUALS_STYLE);
		if (headingEqualsStyle == null) {
			return;
		} 
		if (!((String) headingEqualsStyle).equalsIgnoreCase("true")) {
			return;
		}	
		
		/*
		 * The section name must match the style if the attribute is set
		 */
		String headingText = section.getHeadingText();
		if (headingText != null) {
			// Whitespace is removed and case is ignored, so "Scope Statement" matches a heading
			// "scope statement".
			String sectionNameToCompare = StringUtils.deleteWhitespace(section.getId());
			String headingToCompare = StringUtils.deleteWhitespace(headingText);
			
			if (sectionNameToCompare.equalsIgnoreCase(headingToCompare)) {
				return;
			}
		}
		else {
			headingText = "";
		}
		// Long headings are cut to 100 characters plus "..." so the error message stays readable.
		if (headingText.length() > 100) {
			headingText = headingText.substring(0, 100) + "...";
		}
		Object[] params = new String[] { headingText, section.getId() };
		throwException(ERROR_KEY_SECTION_HEADING_NOT_MATCH_STYLE, Arrays.asList(params), null, getOpenpagesSession());
	}
	
	/**
	 * Check for duplicate file names within the /_op_sox_documents/Files and Forms/{RegistrySetting} folder
	 * @param file
	 * @param policyTypeId
	 * @param opSession
	 * @throws Exception
	 */
	protected void checkForDuplicateDocumentNames(Resource file, ContentTypeId policyTypeId, OpenpagesSession opSession) throws Exception {
		
		RepositoryService repositoryService = opSession.getRepositoryService();

		/*
		 * If no draft library is configured, skip the check.
		 */
		String draftEntitySetting = Registry.getStringValue(REGISTRY_DRAFT_POLICY_LIBRARY, null);
		if(!StringUtil.isGood(draftEntitySetting)) {
			return;
		}
		
		/*
		 * Always restrict the check to the root draft library that has been configured by the user.
		 */
		String draftEntityName = draftEntitySetting.substring(draftEntitySetting.lastIndexOf("/") + 1);
		String draftEntityPath = "/_op_sox/Project/Default/BusinessEntity/" + draftEntitySetting + "/" + draftEntityName
				+ "." + "txt";
		Resource draftEntity = null;
		try {
			draftEntity = repositoryService.getResource(draftEntityPath);
		} 
		catch (ResourceNotFoundException e) {
			Object[] params = new String[] { draftEntitySetting };
			throwException(ERROR_KEY_DRAFT_ENTITY_NOT_FOUND, Arrays.asList(params), null, opSession);
		}
		
		/* 
		 * If the imported document does not actually live under the library specified in the setting, then
		 * any duplicates that may exist under the subfolder does not prevent import.
		 */
		if (! file.getFullPath().startsWith("/_op_sox_documents/Files and Forms/" + draftEntitySetting + "/") ) {
			return;
		}
		
		/*
		 * Search for files with the same name by searching the draft library set by the user 
		 */
		HierFindResourceOptions options = new HierFindResourceOptions();
		options.setSetId(getSetId());
		options.setReturnType(file.getContentTypeId());
		options.setIsTopDown(true);
		options.setHonorPrimaryAssociation(true);
		options.setScopeResourceId(draftEntity.getResourceId());
		options.setIncludeCustomProperties(false);
		options.setIncludeVersion(false);
		
		options.addCriteria(new ContentTypeCriteria(draftEntity.getContentTypeId()));
		options.addCriteria(new ContentTypeCriteria(policyTypeId));
		
		// Find files with the same name under the draft library location
		MetaDataService metadataService = opSession.getMetaDataService();
        BundleTypeId systemBundleId = metadataService.getBundleTypeId("System Fields");
        PropertyTypeId namePropTypeId = metadataService.getPropertyTypeId(systemBundleId, "Name");
        PropertyTypeId locationPropTypeId = metadataService.getPropertyTypeId(systemBundleId, "Location");
        
        ContentTypeCriteria fileCtc = new ContentTypeCriteria(file.getContentTypeId());
        Condition nameCondition = new SimpleCondition(namePropTypeId, 1, file.getName());
        // The location condition matches everything below the library folder using a "%" wildcard.
        Condition locationCondition = new SimpleCondition(locationPropTypeId, 7, "/" + draftEntitySetting + "/" + "%");
		fileCtc.addCondition(nameCondition);
		fileCtc.addCondition(locationCondition);
		
		options.addCriteria(fileCtc);
		List<ResourceSummary> draftFiles = repositoryService.findResources(options);
		
		/*
		 * A single result that is the file itself is not a duplicate; any other result is.
		 */
		if (draftFiles.size() == 1) {
			String draftFilePath = draftFiles.get(0).getFullPath();
			if (draftFilePath.equals(file.getFullPath())) {
				return;
			}
		}
		if (draftFiles.size() > 0) {
			Object[] params = new String[] { file.getName() };
			throwException(ERROR_KEY_DUPLICATE_DOCUMENT_NAME, Arrays.asList(params), null, opSession);			
		}
	}

	/**
	 * Compute the new version Number and update it if it has changed.
	 * @param resource
	 * @param regRoot
	 * @return Boolean true if the version number changed, false if it did not.
	 * @throws Exception
	 */
	protected boolean updateVersionNumber(Resource resource, String regRoot) throws Exception {
		/*
		 * Should the Version Number be set automatically? 
		 */
		if (!Registry.getBooleanValue(regRoot + REGISTRY_UPDATE_POLICY_VERSION, false)) {
			return false;
		}
		/* 
		 * Set the parsing parameters for the version number and the current change significance
		 */
		String versionFieldSetting = Registry.getStringValue(regRoot + REGISTRY_POLICY_VERSION_FIELD, null);
		String changeTypeFieldSetting = Registry.getStringValue(regRoot + REGISTRY_POLICY_CHANGE_TYPE_FIELD, null);
		String changeIncrementsFieldSetting = Registry.getStringValue(regRoot + REGISTRY_POLICY_CHANGE_INCREMENTS, null);
		int numberOfTypes = Registry.getIntValue(regRoot + REGISTRY_POLICY_VERSION_NUM_TYPES, 0);
		
		/*
		 * Get the current policy version number field
		 * Default to "0" if field value is empty.
		 */
		String sCurrentVersion = "0";
		Property currentVersionProp = ObjectPropertyUtil.findPropertyByPath(versionFieldSetting, resource, getOpenpagesSession());
		if(currentVersionProp != null && currentVersionProp.getValue() != null) {
			sCurrentVersion = (String) currentVersionProp.getValue();
			// A stored value such as ".5" is normalized to "0.5" so that parsing the numbers
			// works.
			if (sCurrentVersion.startsWith(".")) {
				sCurrentVersion = "0" + sCurrentVersion;
			}
		} 
		else {
			/*
			 * Default to the following for 3 levels: "0.0.0"
			 */
			for (int i = 1; i < numberOfTypes; i++) {
				sCurrentVersion = sCurrentVersion + ".0";
			}
		}
		
		/*
		 * Create an array of Integers, based on the "Policy Version Number of Types" configuration setting 
		 * defined in the registry (e.g., for major / minor / sub-minor, there will be three possible number
		 * values and three possible version significance types defined in the registry).
		 */
		Integer[] iCurrentVersion = new Integer[numberOfTypes];
		String[] aCurrentVersion = sCurrentVersion.split("\\.");
		// Extra version parts beyond numberOfTypes are dropped, and missing parts stay null.
		for (int i = 0; i < aCurrentVersion.length && i < numberOfTypes; i++) {
			iCurrentVersion[i] = new Integer(aCurrentVersion[i]);
		}
		
		/*
		 * Get the change significance for this version of the policy (the dropdown field in the UI)
		 */
		Property changeSignificanceProp = ObjectPropertyUtil.findPropertyByPath(changeTypeFieldSetting, resource, getOpenpagesSession());
		if (changeSignificanceProp == null || changeSignificanceProp.getValue() == null) {
			return false;
		}
		String changeSignificance = (String) changeSignificanceProp.getDerivedValue();
		
		/*
		 * Parse the property values and assign the increments appropriately, ignoring 
		 * any values that are missing from the property.
		 */
		String[] items = changeIncrementsFieldSetting.split("\\|");
		
		for (int i = 0; i < items.length; i++) {
			String[] item = items[i].split(",");
			String change = item[0];
			if (changeSignificance.equals(change)) {
				int increment = Integer.parseInt(item[1]);
				int partIndex = i;
				// A version part that is null, because the stored number had fewer parts, makes
				// the method return without changing anything.
				if (iCurrentVersion[partIndex] != null) {
					int current = iCurrentVersion[partIndex];
					int newValue = current + increment;
					/*
					 * Assign the new value, and reset all lower-order parts of the version to 0
					 * (e.g., incrementing the major part of 10.9.2 gives 11.0.0).
					 */
					iCurrentVersion[partIndex] = newValue;
					// Lower-order parts are reset to 0 up to the number of increment items. For
					// example, with 1.4.2 and "Minor,1", the result is 1.5.0.
					for (int j = i + 1; j < items.length; j++) {
						iCurrentVersion[j] = 0;
					}
					/*
					 * Transform the version array into a string and update the property value
					 */
					String sNewValue = "";
					// The string is built up to the first null part, so a stored version with
					// fewer parts keeps its shorter length.
					for (int p = 0; p < numberOfTypes && iCurrentVersion[p] != null; p++) {
						if (sNewValue.length() > 0) {
							sNewValue += ".";
						}
						sNewValue += iCurrentVersion[p];
					}

					currentVersionProp.setValue(sNewValue);
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Checks file or parent against a list of criteria, separated by the "|" symbol. Criteria on the same property
	 * are OR conditions; criteria on different properties must all match.
	 * @param resource - file or parent object
	 * @param registrySettingPath - the path to the Registry setting to retrieve
	 * @return true if all criteria match
	 * @throws Exception
	 */
	protected boolean checkPropertyValues(Resource resource, String registrySettingPath) throws Exception {
		String docCriteriaSetting = Registry.getStringValue(registrySettingPath, null);
		Map<String, List<String>> criterionMap = new HashMap<String, List<String>>();
		if (docCriteriaSetting != null) {
			String[] criteria = docCriteriaSetting.split("\\|");
			for (String criterion : criteria) {
				int index = criterion.indexOf("=");
				// The "=" must come at index 3 or later, because the property path before it must
				// be at least three characters long, for example "A.b=x".
				if (index < 3) {
					Object[] params = new String[] { registrySettingPath };
					throwException(ERROR_KEY_MALFORMED_SETTING, Arrays.asList(params), null, getOpenpagesSession());
				}
				String propertyPath = criterion.substring(0,  index);
				String value = criterion.substring(index + 1);
				if (criterionMap.containsKey(propertyPath)) {
					criterionMap.get(propertyPath).add(value);
				} 
				else {
					List<String> values = new ArrayList<String>();
					values.add(value);
					criterionMap.put(propertyPath, values);
				}
			}
		}
		// Different properties are ANDed, and values for the same property are ORed. A missing
		// setting gives no criteria, so the check passes.
		for (Map.Entry<String, List<String>> entry : criterionMap.entrySet()) {
			
			boolean foundMatch = false;
			for (String value : entry.getValue()) {
				if (SolutionsObjectPropertyUtil.checkPropertyValue(entry.getKey(), value, resource, getOpenpagesSession(), true)) {
					foundMatch = true;
					break;
				}
			}
			if (! foundMatch) {
				return false;
			}
		}
		return true;
	}
	
	private void validatePropertyValue(PropertyType propertyType, Object value, OpenpagesSession session)
			throws TriggerException, OpenpagesServiceException, OpenpagesSessionException {
		try {
			RepositoryUtil.validate(propertyType, value, false, true);
		} catch (InvalidPropertyException e) {
			I18NPropertyTypeString propertyTypeString = (I18NPropertyTypeString) (Object) session.getI18NService().getObjectString(propertyType.getPropertyTypeId(),
					session.getLocaleId());
			Object[] params = new String[] { propertyTypeString.getSingularLabel(), e.getLocalizedMessage() };
			throwException(ERROR_KEY_INVALID_PROPERTY_VALUE, Arrays.asList(params), e, session);
		}
	}
}

/*
 * Holds the string constants used across the solution, grouped into nested types: registry entry
 * paths and setting names, resource path pieces, system field names, object type names, and a
 * general Constants interface. Nothing here holds state; every member is a compile-time constant
 * string. ResourceUtil uses them in several places. It uses the SystemFields names to resolve
 * "bundle.property" keys and the Resource delimiter and extension to derive relative folder paths.
 * It uses the Constants auto-naming pieces to build a registry key, and the ObjectType review
 * comment name to look up the content type it searches for.
 */
package com.prilaro.ext.solutions.report;

public class StringConstants
{

    /**
     * String constants for registry entries.
     */

    public class Registry
    {

        /**
         * Keys for registry entries pointing to library path for every object type that has auto
         * generation of object name feature
         */
        public static final String AUTO_NAME_ROOT_PATH = "/OpenPages/Applications/GRCM/Auto Naming/";

        /**
         * Keys for registry entries pointing to format for auto name generation for an object type
         */
        public static final String AUTO_NAME_FORMAT_KEY = "Format";

        /**
         * Separator for joining registry path segments; it has the same value as
         * Resource.PATH_DELIMITER and Constants.OP_FOLDER_SEPARATOR.
         */
        public static final String DELIMITER = "/";

        /**
         * Settings that govern the Policy/Procedure Solution.
         */
        public static final String POLICY_GLOBAL_DRAFT_POLICY_LIBRARY = 
                "/OpenPages/Solutions/PCM/Global Settings/Draft Policy Library";

        /**
         * Full registry path, like the draft library entry above it, so it can be read directly
         * without joining a root.
         */
        public static final String POLICY_GLOBAL_EXPIRED_POLICY_LIBRARY = 
                "/OpenPages/Solutions/PCM/Global Settings/Expired Policy Library";

        /**
         * Full registry path in the same Global Settings folder as the draft and expired library
         * entries.
         */
        public static final String POLICY_GLOBAL_PUBLISHED_POLICY_LIBRARY =
                "/OpenPages/Solutions/PCM/Global Settings/Published Policy Library";

        /**
         * Full registry path naming which field holds the policy type; the three entries below
         * list the type values for each policy style.
         */
        public static final String POLICY_GLOBAL_POLICY_TYPE_FIELD = 
                "/OpenPages/Solutions/PCM/Global Settings/Policy Type Field";

        /**
         * Full registry path in the Global Settings folder, paired with the conventional and
         * docucentric type lists below.
         */
        public static final String POLICY_GLOBAL_POLICY_HYBRID_TYPES = 
                "/OpenPages/Solutions/PCM/Global Settings/Policy Hybrid Types";

        /**
         * Full registry path in the Global Settings folder, one of three policy type lists.
         */
        public static final String POLICY_GLOBAL_POLICY_CONVENTIONAL_TYPES =
                "/OpenPages/Solutions/PCM/Global Settings/Policy Conventional Types";

        /**
         * Full registry path in the Global Settings folder, the last of the three policy type
         * lists.
         */
        public static final String POLICY_GLOBAL_POLICY_DOCUCENTRIC_TYPES =
                "/OpenPages/Solutions/PCM/Global Settings/Policy Docucentric Types";

        /**
         * Creator settings root with no trailing slash; the four sub-roots below add their own
         * leading and trailing slash.
         */
        public static final String POLICY_SETTINGS_ROOT_CREATOR =
                "/OpenPages/Solutions/PCM/Policy Creator";

        /**
         * Resolves to "/OpenPages/Solutions/PCM/Policy Creator/Hybrid/"; the trailing slash means
         * a bare setting name such as POLICY_STATUS_FIELD can be appended directly to form a full
         * entry path.
         */
        public static final String POLICY_SETTINGS_ROOT_CREATOR_HYBRID =
                POLICY_SETTINGS_ROOT_CREATOR + "/Hybrid/";

        /**
         * Resolves to "/OpenPages/Solutions/PCM/Policy Creator/Conventional/", ending in a slash
         * like its siblings.
         */
        public static final String POLICY_SETTINGS_ROOT_CREATOR_CONVENTIONAL =
                POLICY_SETTINGS_ROOT_CREATOR + "/Conventional/";

        /**
         * Resolves to "/OpenPages/Solutions/PCM/Policy Creator/Docucentric/", ending in a slash
         * like its siblings.
         */
        public static final String POLICY_SETTINGS_ROOT_CREATOR_DOCUCENTRIC =
                POLICY_SETTINGS_ROOT_CREATOR + "/Docucentric/";

        /**
         * Resolves to "/OpenPages/Solutions/PCM/Policy Creator/Shared/", ending in a slash like
         * its siblings.
         */
        public static final String POLICY_SETTINGS_ROOT_CREATOR_SHARED =
                POLICY_SETTINGS_ROOT_CREATOR + "/Shared/";

        /**
         * From here down the values are bare entry names with no leading slash, so they form a
         * full registry path only after being appended to one of the creator roots above.
         */
        public static final String POLICY_STATUS_FIELD = "Policy Status Field";

        /**
         * Bare entry name, meant to follow a creator root.
         */
        public static final String POLICY_VERSION_NUMBER_FIELD =  "Policy Version Number Field";

        /**
         * Bare entry name, meant to follow a creator root.
         */
        public static final String POLICY_PUBLISH_DATE_FIELD =  "Policy Published Date Field";

        /**
         * Bare entry name, meant to follow a creator root.
         */
        public static final String POLICY_EFFECTIVE_DATE_FIELD =  "Policy Effective Date Field";

        /**
         * Bare entry name, meant to follow a creator root.
         */
        public static final String POLICY_EXPIRATION_DATE_FIELD =  "Policy Expiration Date Field";

        /**
         * Bare entry name, meant to follow a creator root.
         */
        public static final String POLICY_RETIRED_DATE_FIELD =  "Policy Retired Date Field";

        /**
         * Bare entry name; the value contains a hyphen, which must match the registry entry
         * exactly.
         */
        public static final String POLICY_AUTOSAVE_FREQUENCY =  "Auto-save Frequency";

        public static final String POLICY_COMMON_NAME_FIELD =  "Common Name Field";

        public static final String POLICY_INCLUDE_OBJECT_PATHS = "Included Object Paths";

        /**
         * Same text as POLICY_DESC_FIELD below, so both names resolve to one registry entry.
         */
        public static final String POLICY_DESCRIPTION_FIELD = "Policy Description Field";

        public static final String POLICY_ID_FIELD = "Policy ID Field";

        /**
         * Bare entry name, distinct from POLICY_ID_FIELD only by its suffix.
         */
        public static final String POLICY_ID_FIELD_TRUNCATION = "Policy ID Field Truncation";

        /**
         * The constant is named for a URL, but its value is the entry name "Logo Field".
         */
        public static final String LOGO_URL = "Logo Field";

        public static final String POLICY_TITLE_FIELD = "Policy Title Field";

        public static final String POLICY_TIMESTAMP_FORMAT = "Timestamp Format";

        public static final String POLICY_TIMEOUT_WARNING = "Timeout Warning";

        public static final String POLICY_FOOTER = "Policy Footer";

        public static final String POLICY_HEADER = "Policy Header";

        public static final String GLOBAL_PARSING_SETTING = "Global Parsing Setting";
        
        /**
         * Same value as POLICY_DESCRIPTION_FIELD; either name builds an identical path.
         */
        public static final String POLICY_DESC_FIELD = "Policy Description Field";

        public static final String POLICY_SECTION_MAPPING = "Policy Section Mapping";

        /**
         * The constant name says META_SECTION but the value reads "Policy Meta Data Field
         * Mapping"; lookups use the value.
         */
        public static final String META_SECTION_MAPPING = "Policy Meta Data Field Mapping";

        public static final String POLICY_ATTACHMENT_CRITERIA = "Policy Attachment Criteria";

        public static final String PROCEDURE_NAME_FIELD = "Procedure Name Field";

        public static final String PROCEDURE_MAPPING = "Procedure Mapping";
        
        public static final String PROCEDURE_IN_USE = "Procedures in Use";
        
        public static final String PROCEDURE_DISPLAY_ORDER = "Procedure Display Order Field";

        public static final String USER_ABLE_EDIT_POLICY = "Users Able to Edit Policy";

        public static final String USER_ABLE_EDIT_PRC = "Users Able to Edit PRC";

        public static final String REVIEW_PRC_TYPES = "Review PRC Types";

        public static final String APPROVAL_PRC_TYPES = "Approval PRC Types";

        public static final String PRC_TYPE_FIELD = "PRC Type Field";

        public static final String EDIT_POLICY_CRITERIA = "Policy Criteria to Edit Policy";
        
        public static final String PRC_CLOSED_VALUE = "PRC Closed Value";
        
        public static final String PRC_APPROVER_FIELD = "PRC Approver Field";

        public static final String PRC_DUE_DATE = "PRC Due Date";

        public static final String PRC_REVIEW_STATUS_FIELD = "PRC Review Status Field";

        public static final String PRC_APPROVAL_STATUS_FIELD = "PRC Approval Status Field";

        /**
         * The constant is named REVIEW_COMMENTS, but the value is "PRC Comments Field".
         */
        public static final String PRC_REVIEW_COMMENTS_FIELD = "PRC Comments Field";

        public static final String PRC_SORT_ORDER = "PRC Sort Order";
        
        /**
         * Unlike most PRC entries here, the value has no "PRC" prefix.
         */
        public static final String PRC_APPROVAL_DATE = "Approval Date";
        
        public static final String PRC_COMMENTS_CRITERIA = "PRC Comments Criteria";

        /**
         * Bare entry name split across two lines; the value is the single string "Criteria for
         * Approval Date".
         */
        public static final String PRC_CRITERIA_FOR_APPROVAL_DATE =
                "Criteria for Approval Date";

        public static final String MEANING_OF_SIGNATURE = "Meaning of Signature Mapping";      
        
        public static final String PRC_CRITERIA_APPROVAL = "PRC Criteria for Final Approval";

        public static final String POLICY_APPROVAL_SET_FIELDS = "Policy Approval Fields to be Set";
        
        public static final String POLICY_APPROVAL_COPY_FIELDS = "Policy Approval Fields to Copy";
        
        public static final String PRC_CRITERIA_RETIREMENT = 
                "PRC Criteria for Retirement";
    
        public static final String POLICY_RETIREMENT_SET_FIELDS = 
                "Policy Retirement Fields to be Set";
    
        public static final String POLICY_RETIREMENT_COPY_FIELDS =
                "Policy Retirement Fields to Copy";    
        
        /**
         * Bare entry name, separate from PRC_CLOSED_VALUE above.
         */
        public static final String PRC_STATUS_CLOSED = "PRC Status Closed";

    }

    /**
     * Always referenced as StringConstants.Resource so it stays distinct from the repository
     * Resource type imported in ResourceUtil. ResourceUtil places PATH_DELIMITER between the child
     * type's root folder and the parent's relative path. It also drops the last segment of any
     * relative path containing EXTENSION. For example, a parent full path "/root/A/B/x.txt" with
     * root folder "/root" gives "A/B/x.txt", which is trimmed to "A/B".
     */
    public class Resource
    {
        /**
         * Folder path delimiter. Ex: /OpenPages/Solutions/SOX
         */
        public static final String PATH_DELIMITER = "/";

        /**
         * Extension of an object's fully qualified name.
         */
        public static final String EXTENSION = ".txt";

        /**
         * Delimiter for the suffix of an expired policy.
         */
        public static final String EXPIRED_POLICY_SUFFIX_DELIMITER = ":";
        
        /**
         * OpenPages entity object root.
         */
        public static final String OPX_ENTITY_ROOT =
                "/_op_sox/Project/Default/BusinessEntity/";

        /**
         * OpenPages policy object root.
         */
        public static final String OPX_POLICY_ROOT =
                "/_op_sox/Project/Default/ICDocumentation/Policies/";
    }

    /**
     * Object fields (FieldName)s
     */
    public class SystemFields
    {

        /**
         * When the bundle part of a "bundle.property" key equals this value,
         * ResourceUtil.getPropertyValue reads the resource's own getters instead of searching its
         * bundles.
         */
        public static final String BUNDLE_NAME = "System Fields";

        /**
         * "System Fields.Name" resolves through resource.getName().
         */
        public static final String NAME = "Name";

        /**
         * "System Fields.Description" resolves through resource.getDescription().
         */
        public static final String DESCRIPTION = "Description";

        /**
         * "System Fields.Location" returns the resource's full path rather than a folder.
         */
        public static final String LOCATION = "Location";

        /**
         * Resolved as the creation date's toString(), so the output format is whatever that
         * object's toString() produces.
         */
        public static final String CREATION_DATE = "Creation Date";

        /**
         * Resolved as resource.getCreator().toString().
         */
        public static final String CREATED_BY = "Created By";

        /**
         * The value is "Last Modification Date", not "Modification Date"; keys must use the full
         * text to reach getModifiedDate().
         */
        public static final String MODIFICATION_DATE = "Last Modification Date";

        /**
         * Resolved as the modifier ID's toString(), not a user name.
         */
        public static final String MODIFIED_BY = "Last Modified By";

        public static final String COMMENT = "Comment";
    }

    /**
     * String constants representing Object Types
     */
    public class ObjectType
    {
        /**
         * Object type names as the metadata service knows them; they are case sensitive when
         * passed to content type lookups.
         */
        public static final String POLICY = "Policy";

        /**
         * ResourceUtil.getIncludedPRCs looks up this type's content type ID and uses it both as
         * the search criterion and as the return type of the top-down find.
         */
        public static final String POLICY_REVIEW_COMMENT = "PolicyReviewComment";

        public static final String ATTESTATION = "Attestation";

        public static final String PROCEDURE = "Procedure";

        public static final String DOCUMENT = "SOXDocument";
    }

    /**
     * String constants
     */
    public interface Constants
    {
        /**
         * String constants to use for email notifications.
         */
        public String NOTIFICATIONS = "notifications";

        /**
         * String constants to use for helper objects.
         */
        public String HELPERS = "helpers";

        /**
         * String constants to use for trigger objects.
         */
        public String TRIGGERS = "triggers";

        /**
         * String constants to use for utility objects.
         */
        public String UTILS = "utils";

        /**
         * String constants representing each ORM Object Type.
         */
        public String KEY_RISK_INDICATOR = "KeyRiskIndicator";

        /**
         * Fields of an interface are implicitly public, static and final, so these are constants
         * even without the modifiers.
         */
        public String KEY_RISK_INDICATOR_VALUE = "KeyRiskIndicatorValue";

        public String KEY_PERFORMANCE_INDICATOR = "KeyPerfIndicator";

        public String KEY_PERFORMANCE_INDICATOR_VALUE = "KeyPerfIndicatorValue";

        public String LOSS_EVENT = "LossEvent";

        public String LOSS_IMPACT = "LossImpact";

        public String LOSS_RECOVERY = "LossRecovery";

        public String PREFERENCE = "Preference";

        public String RISK_ASSESSMENT = "RiskAssessment";

        /**
         * The value "SOXProcess" differs from the constant name; the value is what the metadata
         * service matches.
         */
        public String PROCESS = "SOXProcess";

        public String RISK = "SOXRisk";

        public String CONTROL = "SOXControl";

        /**
         * The value is "SOXBusEntity", abbreviated differently from the constant name.
         */
        public String BUSINESS_ENTITY = "SOXBusEntity";

        public String SCENARIO_RESULT = "ScenarioResult";

        public String SCENARIO_ANALYSIS = "ScenarioAnalysis";

        /**
         * Unlike the type names around it, this value contains spaces.
         */
        public String PERIOD = "Current Reporting Period";

        /**
         * The value "SOXTask" differs from the constant name ACTION_ITEM.
         */
        public String ACTION_ITEM = "SOXTask";

        /**
         * Delimiter constants.
         */
        public String COMMA_SEPARATOR = "\\,";

        /**
         * The separator constants escape their character for regex use in String.split, because
         * "+", "." and "=" are regex metacharacters. "\\." matches a literal dot, so "System
         * Fields.Name" splits into "System Fields" and "Name".
         */
        public String ADD_SEPARATOR = "\\+";

        /**
         * Regex form of a dot for splitting; same value as SPLIT_DOT_DELIMITER.
         */
        public String DOT_SEPARATOR = "\\.";

        /**
         * Regex-escaped equals sign for splitting.
         */
        public String EQUAL_SEPARATOR = "\\=";

        /**
         * Plain slash used by generateAutoName to join the type name and the format key.
         */
        public String OP_FOLDER_SEPARATOR = "/";

        /**
         * Plain dot for concatenation; passed to split it would match every character and leave an
         * empty array.
         */
        public String DOT_DELIMITER = ".";

        /**
         * Plain colon, not escaped, since a colon is not a regex metacharacter.
         */
        public String COLON_DELIMITER = ":";

        /**
         * Same value as COMMA_SEPARATOR.
         */
        public String COMMA_DELIMITER = "\\,";

        /**
         * Same value as DOT_SEPARATOR.
         */
        public String SPLIT_DOT_DELIMITER = "\\.";

        /**
         * Different Types of Measurement Units
         */
        public String DAILY = "Daily";

        /**
         * Unit names, compared as exact text including capitalisation.
         */
        public String WEEKLY = "Weekly";

        /**
         * Unit name, exact text.
         */
        public String MONTHLY = "Monthly";

        /**
         * Unit name, exact text.
         */
        public String ANNUALLY = "Annually";

        /**
         * Unit name, exact text.
         */
        public String QUARTERLY = "Quarterly";

        /**
         * Common Constants.
         */
        // Constant for Calculate field
        public String CALCULATE = "CALCULATE";

        // Constants for fonting
        public String COLOR_FONT_ERROR_MSG = "red";

        /**
         * With "HH" this is a 24-hour clock, so morning and evening times format differently.
         */
        public String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

        /**
         * Same value as SystemFields.BUNDLE_NAME.
         */
        public String SYSTEM_FIELDS = "System Fields";

        /**
         * Same value as SystemFields.NAME.
         */
        public String NAME = "Name";

        /**
         * Same value as SystemFields.DESCRIPTION.
         */
        public String DESCRIPTION = "Description";

        /**
         * Same value as SystemFields.LOCATION.
         */
        public String LOCATION = "Location";

        /**
         * A date pattern giving a three-letter month, a two-digit day and a four-digit year.
         */
        public String DATE_FORMAT = "MMM dd, yyyy";

        /**
         * Attribute key text, not a display label.
         */
        public String USER_ATTRIBUTE = "userProperty";

        /**
         * A date-only pattern with no time part, unlike DEFAULT_FORMAT.
         */
        public String REPORT_DATE_FORMAT = "yyyy-MM-dd";

        /**
         * Lowercase text for comparing against string flags.
         */
        public String TRUE = "true";

        /**
         * generateAutoName passes this as the default to adminService.getEntryValue when no format
         * string is given.
         */
        public String BLANK = "";

        /**
         * getRelativePath passes this as the replacement when stripping the root folder from a
         * full path.
         */
        public String EMPTY_STRING = "";

        /**
         * Pairs with LITERAL_AMPERSAND below as symbol and spelled-out word.
         */
        public String SYMBOL_AMPERSAND = "&";

        /**
         * Spelled-out counterpart of SYMBOL_AMPERSAND.
         */
        public String LITERAL_AMPERSAND = "Ampersand";
        
        /**
         * Common Constants.
         */
        public String SOX_PROJECT_DEFAULT_SET = "SOX.ProjectDefault";

        /**
         * Library paths end in a slash, so a name can be appended directly; same value as
         * Resource.OPX_ENTITY_ROOT.
         */
        public String ENTITY_PATH = "/_op_sox/Project/Default/BusinessEntity/";

        /**
         * Library path ending in a slash, under ICDocumentation.
         */
        public String RISK_PATH = "/_op_sox/Project/Default/ICDocumentation/Risks/";

        /**
         * Library path ending in a slash, under ICDocumentation.
         */
        public String PROCESS_PATH = "/_op_sox/Project/Default/ICDocumentation/Processes/";

        /**
         * Library path ending in a slash, under ICDocumentation.
         */
        public String CONTROL_PATH =
                "/_op_sox/Project/Default/ICDocumentation/Controls/";

        /**
         * Library path ending in a slash; the folder name contains a space.
         */
        public String RA_PATH =
                "/_op_sox/Project/Default/ICDocumentation/Risk Assessments/";

        /**
         * Library path ending in a slash; the folder name contains a space.
         */
        public String EVENT_PATH = "/_op_sox/Project/Default/ICDocumentation/Loss Events/";

        /**
         * Same value as Resource.EXTENSION.
         */
        public String RESOURCE_SUFFIX = ".txt";

        /**
         * this is the entry where triggers write their log messages.
         */
        public String REGISTRY_TRIGGER_LOGS_PATH =
                "/OpenPages/Solutions/ORM/Log Folder";

        /**
         * this is the pattern of the message.
         */
        public String REGISTRY_TRIGGER_PATTERN =
                "/OpenPages/Solutions/ORM/Log Pattern";

        /**
         * this is the log level.
         */
        public String REGISTRY_TRIGGER_LEVEL =
                "/OpenPages/Solutions/ORM/Log Level";

        /**
         * Library paths excluded from triggers, as a comma separated set.
         */
        public String REGISTRY_TRIGGER_EXCLUDE_LIBRARY =
                "/OpenPages/Solutions/ORM/Triggers/RCSA/Exclude Library Path";

        /**
         * XMAX for risk.
         */
        public String REGISTRY_TRIGGER_RISK_XMAX =
                "/OpenPages/Solutions/ORM/Triggers/RCSA/XMAX";

        /**
         * YMAX for risk.
         */
        public String REGISTRY_TRIGGER_RISK_YMAX =
                "/OpenPages/Solutions/ORM/Triggers/RCSA/YMAX";

        /**
         * Generic Library Path used by both helpers and triggers.
         */
        public String REGISTRY_LIBRARY_PATH =
                "/OpenPages/Solutions/ORM/Common/Library Path";

        /**
         * Library paths for processes, risks and controls removed during alignment.
         */
        public String REGISTRY_PA_REMOVED_PROCESS_PATH =
                "/OpenPages/Solutions/ORM/Helpers/RCSA/Alignment/Removed Process Path";

        /**
         * Full registry path, paired with the process and control entries beside it.
         */
        public String REGISTRY_PA_REMOVED_RISK_PATH =
                "/OpenPages/Solutions/ORM/Helpers/RCSA/Alignment/Removed Risk Path";

        /**
         * Full registry path, the control counterpart of the two entries above.
         */
        public String REGISTRY_PA_REMOVED_CONTROL_PATH =
                "/OpenPages/Solutions/ORM/Helpers/RCSA/Alignment/Removed Control Path";

        /**
         * Registry entries for site synchronization.
         */
        public String REGISTRY_EXCLUDE_OBJECTS =
                "/OpenPages/Solutions/ORM/Helpers/RCSA/SiteSync/Exclude object";

        /**
         * Full registry path under the SiteSync folder.
         */
        public String REGISTRY_TARGET_ENTITY =
                "/OpenPages/Solutions/ORM/Helpers/RCSA/SiteSync/Standalone target entity";

        /**
         * Full registry path under the SiteSync folder.
         */
        public String REGISTRY_OFFSET =
                "/OpenPages/Solutions/ORM/Helpers/RCSA/SiteSync/Standalone offset";

        /** Constant for email registry entries. */
        public String REGISTRY_EMAIL_FROM_NAME =
                "/OpenPages/Applications/Common/Email/Mail From Name";

        /**
         * Full registry path beside REGISTRY_EMAIL_FROM_NAME in the same Email folder.
         */
        public String REGISTRY_EMAIL_FROM_NAME_ADDRESS =
                "/OpenPages/Applications/Common/Email/Mail From Address";

        /**
         * Keys for registry entries pointing to library path for every object type that has auto
         * generation of object name feature
         */
        public String REGISTRY_AUTO_NAME_ROOT_PATH =
                "/OpenPages/Applications/GRCM/Auto Naming/";

        /**
         * Keys for registry entries pointing to format for auto name generation for an object type
         */
        public String REGISTRY_AUTO_NAME_FORMAT_KEY_NAME = "Format";

        /**
         * Report Document Format related constants.
         */
        public String PDF_FORMAT = "PDF";

        /**
         * File name template whose tokens are wrapped in # signs, with a fixed ".pdf" extension.
         */
        public String PDF_NAME_FORMAT =
                "SCENARIO_#OBJECTNAME#_#ENTITYNAME# #TIMESTAMP#.pdf";

        // Registry entry to check whether Key Indicator Utility to create KRI/KPI Value
        // creates duplicate values for a given period
        /** Constant for KRI value. */
        public String REGISTRY_KRI_VALUE_DETECT_DUPLICATES =
                "/OpenPages/Solutions/Shared/KRI/KRI Value Creation Utility/Detect Duplicates";

        /** Constant for KPI value. */
        public String REGISTRY_KPI_VALUE_DETECT_DUPLICATES =
                "/OpenPages/Solutions/Shared/KPI/KPI Value Creation Utility/Detect Duplicates";
    } // END Constants Interface

}

/*
 * Holds the display data for one policy version: its ids, name, description, version number,
 * library status and a status-dependent date string, with a selected flag for the UI. The
 * constructor reads all of this from the resource, using registry-configured field paths and
 * PolicyRegistryUtil for status and approach-specific fields. Date values are chosen by status and
 * formatted with the request's locale when a request was given.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.ext.solutions.report.StringUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.text.DateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class PolicyVersionInfo {
	private Resource _policy;
	private OpenpagesSession _opSession;
	private HttpServletRequest _request;
	
	private long versionId; 
	private String modifiedDateStr;
	private Date modifiedDate;
	private String versionNumber;
	private String name;
	private String description;
	private String policyId;
	/**
	 * Set from PolicyRegistryUtil.getStatus; it picks both the date source and the label used in
	 * toString.
	 */
	private PolicyRegistryUtil.Status status;
	
	//The following are UI related data
	private boolean selected;
	
	public PolicyVersionInfo(Resource policy, OpenpagesSession opSession) {
		this(policy, opSession, null);
	}
	
	/**
	 * Fields are filled in order inside one try block. An exception is logged, and every field
	 * after the failing step stays null, including status and the date string.
	 */
	public PolicyVersionInfo(Resource policy, OpenpagesSession opSession, HttpServletRequest request) {
		_policy = policy;
		_opSession = opSession;
		versionId = policy.getObjectId().getId();
		description = policy.getDescription();
		_request = request;
		
		try { 
			Property pName = SolutionsObjectPropertyUtil.getPropertyValue(policy, 
					"/OpenPages/Solutions/PCM/Policy Creator/Shared/Common Name Field", opSession);
			// Falls back to the resource name when the configured common-name field is null or
			// rejected by StringUtil.isGood; the policy ID below does the same.
			if((pName.getValue() != null) && StringUtil.isGood(pName.getValue().toString())) {
				name = pName.getValue().toString();
			} else {
				name = policy.getName(false);
			}
			Property pid = SolutionsObjectPropertyUtil.getPropertyValue(policy, 
					"/OpenPages/Solutions/PCM/Policy Creator/Shared/Policy ID Field", opSession);
			if((pid.getValue() != null) && StringUtil.isGood(pid.getValue().toString())) {
				policyId = pid.getValue().toString();
			} else {
				policyId = policy.getName(false);
			}
			status = PolicyRegistryUtil.getStatus(policy.getObjectId().getId(), opSession);
			// The version number field is looked up under the approach subfolder, for example
			// ".../Policy Creator/Conventional/Policy Version Number Field".
			Property vNum = SolutionsObjectPropertyUtil.getPropertyValue(policy, 
					PolicyRegistryUtil.getApproachDependedFieldRegistrySettingFullPath(policy, 
							"/OpenPages/Solutions/PCM/Policy Creator", 
							"Policy Version Number Field", opSession),
					opSession);
			if((vNum.getValue() != null)) {
				versionNumber = vNum.getValue().toString();
			}
			// Must run after status is set, because both the date source and its formatting depend
			// on status.
			modifiedDateStr = getModifyDateStrByStatus();
		} catch (Exception ex) {
			LoggerFactory.getLogger().error("Error constructing Policy Version Info: "+ ex.getMessage());
		}
		
	}
	
	public long getVersionId() {
		return versionId;
	}
	
	public String getVersionNumber() {
		return versionNumber;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public PolicyRegistryUtil.Status getStatus() {
		return status;
	}
	
	public boolean getSelected() {
		return selected;
	}
	
	public String getPolicyId() {
		return policyId;
	}
	
	public String getModifiedDateStr() {
		return modifiedDateStr;
	}
	
	public Date getModifiedDate() {
		return modifiedDate;
	}
	
	public void setVersionId(long id) {
		versionId = id;
	}
	
	public void setVersionNumber(String vnum) {
		versionNumber = vnum;
	}
	
	public void setModifiedDateStr(String modifiedDateStr) {
		this.modifiedDateStr = modifiedDateStr;
	}
	
	public void setSelected(boolean sel) {
		selected = sel;
	}
	
	public String getVersionIdStr() {
		return Long.toString(versionId);
	}
	
	/**
	 * _request is read only while the date string is built in the constructor, so a request set
	 * here does not reformat modifiedDateStr.
	 */
	public void setHttpRequest(HttpServletRequest request) {
		_request = request;
	}
	
	/**
	 * Joins name and description with ", " when both pass StringUtil.isGood, otherwise returns
	 * whichever passes, or "".
	 */
	public String getInfoString() {
		if(StringUtil.isGood(name) && StringUtil.isGood(description)) {
			return  name + ", "+ description;
		}  else if(StringUtil.isGood(name)) {
			return name;
		} else if(StringUtil.isGood(description)) {
			return description;
		} else {
			return "";
		}
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("==== Policy Version Info Object ====\n");
		buffer.append("Description: " + getDescription() + "\n");
		buffer.append("Policy Common Name: " + getName() + ", ");
		buffer.append("Policy ID: " + getPolicyId() + ", ");
		buffer.append("Revision Id: " + getVersionId() + "\n");
		buffer.append("Version Number: " + getVersionNumber() + "\n");
		buffer.append(getDateLabel() + ": " + getModifiedDateStr() + "\n");
		buffer.append("====================================\n");
		return buffer.toString();
	}

	/**
	 * A null status, left by a failed constructor, is labelled "Modified Date".
	 */
	private String getDateLabel() {
		if (status == null) {
			return "Modified Date";
		}
		switch (status) {
			case DRAFT:
		    	return "Last Modified Date";
			case EXPIRED:
		    	return "Expired Date";
			case PUBLISHED:
				return "Published Date";
		    default:
		    	return "Modified Date"; 
		}
	}
	
    /**
     * Also sets the modifiedDate field as a side effect, which the comparator later sorts on. When
     * no request is present, the JVM default DateFormat is used; a null date or any exception
     * leaves "".
     */
    private String getModifyDateStrByStatus() {
    	String dateStr ="";
        try {
        	modifiedDate = getModifyDateByStatus();
        	if(modifiedDate != null) {
        		if(_request != null) {
        			dateStr = I18NClient.format(modifiedDate, 2, -1, _request);
        		} else {
        			dateStr = DateFormat.getInstance().format(modifiedDate);
        		}
        	}
		} catch (Exception ex) {
			LoggerFactory.getLogger().error("Error retrieving policy modified dates String: "
					+ ex.getMessage());
		}
        return dateStr;
    }

    /**
     * DRAFT uses the resource's own modified date. EXPIRED and PUBLISHED read the
     * approach-specific expiration or published date field, cast to Date.
     */
    private Date getModifyDateByStatus() {
    	Date mdate = null;
    	String regPath="";
    	if(status != null) {
            try {
            	switch (status) {
            	    case DRAFT:
            	    	mdate = _policy.getModifiedDate();
            	    	break;
            	    case EXPIRED:
                		regPath = PolicyRegistryUtil.getApproachDependedFieldRegistrySettingFullPath(_policy, 
                  			  "/OpenPages/Solutions/PCM/Policy Creator", 
                  			  "Policy Expiration Date Field", _opSession);
                		Property expDate = SolutionsObjectPropertyUtil.getPropertyValue(_policy, regPath, _opSession);
                		mdate = (Date)expDate.getValue();
            	    	break;
            	    case PUBLISHED:
                		regPath = PolicyRegistryUtil.getApproachDependedFieldRegistrySettingFullPath(_policy, 
                  			  "/OpenPages/Solutions/PCM/Policy Creator", 
                  			  "Policy Published Date Field", _opSession);
                		Property pubDate = SolutionsObjectPropertyUtil.getPropertyValue(_policy, regPath, _opSession);
                		mdate = (Date)pubDate.getValue();
            	    	break;
            	    default:
            	}
            } catch (Exception ex) {
            	LoggerFactory.getLogger().error("Error retrieving policy modified dates: "+ ex.getMessage());
            }
    	} else {
    		// Without a status, the resource's modified date is still returned, so callers get a
    		// date.
    		LoggerFactory.getLogger().error("Error retrieving policy modified dates: cannot find policy status.");
    		mdate =_policy.getModifiedDate();
    	}
    	return mdate;
    }
}

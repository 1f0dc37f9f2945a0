package com.prilaro.ext.solutions.triggers;

import com.ibm.openpages.api.resource.ICurrencyField;
import com.ibm.openpages.api.resource.IDateField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.service.IConfigurationService;
import com.ibm.openpages.api.service.ServiceFactory;
import com.ibm.openpages.api.trigger.events.CreateResourceEvent;
import com.ibm.openpages.api.trigger.events.UpdateResourceEvent;
import com.ibm.openpages.api.trigger.ext.DefaultEventHandler;

import java.util.Date;

/**
 * Sets the exchange rate of the configured currency fields from the rate valid
 * on the date held in the paired date field.
 */
public class FXRateFixerEventHandler extends DefaultEventHandler  {
	
	/**
	 * The configuration service and the resource are kept in fields, so one handler instance holds
	 * the state of the event it is currently working on.
	 */
	private IConfigurationService m_cs = null;
	private IGRCObject m_o = null;
	
	private static final String ATT_OCCURENCE_DATE_FIELD_PREFIX = "date.field.";
	private static final String ATT_CURRENCY_FIELD_PREFIX = "currency.field.";

	private static final String STRREG_ENABLED = "/OpenPages/Solutions/ORM/Triggers/Loss Events/FX Rate Adjuster/Enabled";    

	public boolean handleEvent(UpdateResourceEvent event) {
		m_cs = ServiceFactory.getServiceFactory(event.getContext()).createConfigurationService();
        m_o  = (IGRCObject)event.getResource();
		
		doItUpdate();
		
		return true;
	}

	public boolean handleEvent(CreateResourceEvent event) {
		m_cs = ServiceFactory.getServiceFactory(event.getContext()).createConfigurationService();
        m_o  = (IGRCObject)event.getResource();
		
		doItCreate();
		
		return true;
	}
	
	/** 
	 * Updates the exchange rate of each configured currency field; a missing date falls back to the creation date.
	 */
	private void doItUpdate() {
		
		// Check of the registry entry, if it is set to false then return;
		String sIsEnabled = m_cs.getConfigProperties().getProperty(STRREG_ENABLED);
		// A missing or bare registry value counts as enabled; only a value that does not parse as
		// true turns the handler off.
		if (!isBare(sIsEnabled)) { if (!Boolean.parseBoolean(sIsEnabled)) return; }
		
		// Pairs are numbered from 1 upward; the loop ends at the first index where both the
		// currency and the date attribute are bare, so any pair after such a gap is never read.
		int ii = 1;
		while (true) {
			String sCFN =  (String) super.getAttributes().get(ATT_CURRENCY_FIELD_PREFIX + ii);
			String sDFN =  (String) super.getAttributes().get(ATT_OCCURENCE_DATE_FIELD_PREFIX + ii);
			if (isBare(sCFN) && isBare(sDFN)) return;	// Both attributes bare is end of configuration
			
			// A pair with only one side set is skipped and the scan goes on to the next index.
			if (!isBare(sCFN) && !isBare(sDFN)) {	// If either one still bare then next...
				// Everything is right on so get the data 
				Date d = ((IDateField)m_o.getField(sDFN)).getValue();
				// A field with no date uses the object's creation date for the rate lookup.
				d = d == null ? m_o.getCreationDate() : d;
				ICurrencyField f = (ICurrencyField)m_o.getField(sCFN);
				// Fields with no local amount keep their exchange rate unchanged.
				if (f.getLocalAmount() != null) f.setExchangeRate(m_cs.getExchangeRate(f.getLocalCurrency(), d));
			}
			
			ii++;
		}
	}

	/** 
	 * Updates the exchange rate of each configured currency field; an empty date uses the creation date.
	 */
	private void doItCreate() {
		
		// Check of the registry entry, if it is set to false then return;
		String sIsEnabled = m_cs.getConfigProperties().getProperty(STRREG_ENABLED);
		if (!isBare(sIsEnabled)) { if (!Boolean.parseBoolean(sIsEnabled)) return; }
		
		int ii = 1;
		while (true) {
			String sCFN =  (String) super.getAttributes().get(ATT_CURRENCY_FIELD_PREFIX + ii);
			String sDFN =  (String) super.getAttributes().get(ATT_OCCURENCE_DATE_FIELD_PREFIX + ii);
			if (isBare(sCFN) && isBare(sDFN)) return;	// Both attributes bare is end of configuration
			
			// As in the update path, a half-filled pair is skipped and the scan goes on to the
			// next index.
			if (isBare(sCFN) || isBare(sDFN)) { ii++; continue; }
			Date d = ((IDateField)m_o.getField(sDFN)).getValue();
			// A field with no date uses the object's creation date for the rate lookup.
			d = d == null ? m_o.getCreationDate() : d;
			ICurrencyField f = (ICurrencyField)m_o.getField(sCFN);
			if (f.getLocalAmount() != null) f.setExchangeRate(m_cs.getExchangeRate(f.getLocalCurrency(), d));
			
			ii++;
		}	
	}  

	/** 
	 * Utility for checking if the the string is bare (null, zero len, or all spaces)
	 */
	protected boolean isBare(String s) {
		// True for null, for an empty string and for a string of only whitespace.
		if ((s != null) && !"".equals(s.trim())) return false;
		else return true;
	}
	
}

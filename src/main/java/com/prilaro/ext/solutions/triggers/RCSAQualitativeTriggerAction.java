/*
 * Recomputes qualitative risk figures when a risk object is updated or associated. For each risk
 * passed in, processResources checks out a complete copy and looks up a preference record through
 * the risk's parent entity. It then handles each of four impact/likelihood pairs (inherent,
 * residual and their audit counterparts) that has both values set: it gathers the matching
 * properties into a keyed map and hands it to updateValues. That method reads severity and
 * frequency from preference fields named after the impact and likelihood levels, then writes
 * frequency, severity, exposure and rating into the checked-out risk's properties. Triggers are
 * disabled from each risk's checkout until after its check-in.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.ext.solutions.common.AssociationUtil;
import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.SolutionsObjectPropertyUtil;
import com.prilaro.ext.solutions.common.TriggerResourceUtil;
import com.prilaro.ext.solutions.common.TriggerUtility;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceSet;
import com.prilaro.sdk.repository.SetId;
import com.prilaro.sdk.trigger.TriggerContext;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class RCSAQualitativeTriggerAction extends AbstractResourceTriggerAction {

	private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
	/**
	 * An operation is handled when its name occurs anywhere within this comma-separated text,
	 * because processResources tests it with String.contains.
	 */
	private static final String SUPPORTED_OPERATIONS = "update.object,associate.objects";
	/**
	 * Read back from the superclass in the constructor and used to reach the metadata and
	 * repository services.
	 */
	private final OpenpagesSession _session;
	/**
	 * _ms and _rs are reassigned from _session at the start of each supported processResources
	 * call, before any helper uses them.
	 */
	private MetaDataService _ms;
	private RepositoryService _rs;

	// Risk Attributes path mapping
	private static final String ATTR_RESIDUAL_IMPACT = "risk.residual.impact";
	private static final String ATTR_INHERENT_IMPACT = "risk.inherent.impact";
	private static final String ATTR_RESIDUAL_FREQUENCY = "risk.residual.frequency";
	private static final String ATTR_INHERENT_FREQUENCY = "risk.inherent.frequency";
	private static final String ATTR_RESIDUAL_SEVERITY = "risk.residual.severity";
	private static final String ATTR_INHERENT_SEVERITY = "risk.inherent.severity";
	private static final String ATTR_RESIDUAL_EXPOSURE = "risk.residual.exposure";
	private static final String ATTR_INHERENT_EXPOSURE = "risk.inherent.exposure";
	private static final String ATTR_RESIDUAL_LIKELIHOOD = "risk.residual.likelihood";
	private static final String ATTR_INHERENT_LIKELIHOOD = "risk.inherent.likelihood";
	/**
	 * The rating attributes hold enumeration values; updateRating picks one of their visible
	 * values by name.
	 */
	private static final String ATTR_RESIDUAL_RATING = "risk.residual.rating";
	private static final String ATTR_INHERENT_RATING = "risk.inherent.rating";
	
	
	// Audit Risk Attribute
	private static final String ATTR_AUDIT_RESIDUAL_IMPACT = "risk.audit.residual.impact";
	/**
	 * Audit counterparts of the attributes above; processResources runs the same calculation on
	 * them independently of the non-audit ones.
	 */
	private static final String ATTR_AUDIT_INHERENT_IMPACT = "risk.audit.inherent.impact";
	private static final String ATTR_AUDIT_RESIDUAL_FREQUENCY = "risk.audit.residual.frequency";
	private static final String ATTR_AUDIT_INHERENT_FREQUENCY = "risk.audit.inherent.frequency";
	private static final String ATTR_AUDIT_RESIDUAL_SEVERITY = "risk.audit.residual.severity";
	private static final String ATTR_AUDIT_INHERENT_SEVERITY = "risk.audit.inherent.severity";
	private static final String ATTR_AUDIT_RESIDUAL_EXPOSURE = "risk.audit.residual.exposure";
	private static final String ATTR_AUDIT_INHERENT_EXPOSURE = "risk.audit.inherent.exposure";
	private static final String ATTR_AUDIT_RESIDUAL_LIKELIHOOD = "risk.audit.residual.likelihood";
	private static final String ATTR_AUDIT_INHERENT_LIKELIHOOD = "risk.audit.inherent.likelihood";
	private static final String ATTR_AUDIT_RESIDUAL_RATING = "risk.audit.residual.rating";
	private static final String ATTR_AUDIT_INHERENT_RATING = "risk.audit.inherent.rating";

	/**
	 * Sorts enumeration values by ascending object order, which updateRating uses to line values
	 * up with rating bands; each value needs a non-null order for compareTo.
	 */
	private final Comparator<EnumVal> ORDER = new Comparator<EnumVal>() 
	{
		public int compare(EnumVal e1, EnumVal e2) 
		{
			Integer e1Int = e1.getObjectOrder();
			Integer e2Int = e2.getObjectOrder();

			return e1Int.compareTo(e2Int);
		}
	};

	/**
	 * The session argument goes to the superclass, and _session is read back through
	 * getOpenpagesSession, so that read has to follow the super call.
	 */
	public RCSAQualitativeTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
		_session = getOpenpagesSession();
	}

	protected void processResources(List<Resource> resources) throws Exception 
	{
		TriggerContext triggerContext = getContext();
		
		String thisOperation =	triggerContext.getOperation();

		// Any other operation returns without touching the resources.
		if(SUPPORTED_OPERATIONS.contains(thisOperation))
		{								
			try 
			{
				// Settings come from the registry with empty defaults. An empty exclude path turns
				// exclusion off, and an empty XMAX or YMAX leaves that maximum at 0. If both are
				// 0, updateRating leaves ratings unchanged. A non-numeric maximum makes parseInt
				// throw before any risk is touched, and the catch below logs and rethrows it.
				String excludeLibraryPath = Registry.getStringValue("/OpenPages/Solutions/ORM/Triggers/RCSA/Exclude Library Path","");
				String xMaxProperty = Registry.getStringValue("/OpenPages/Solutions/ORM/Triggers/RCSA/XMAX","");
				String yMaxProperty = Registry.getStringValue("/OpenPages/Solutions/ORM/Triggers/RCSA/YMAX","");
				
				logger.debug(" === ENTERING ACTION: " + this.getClass().getName() + " ====");

				Resource res = null;
				Resource pref = null;

				_ms = _session.getMetaDataService();
				_rs = _session.getRepositoryService();
				// The id of this named set is passed to the preference lookup for every risk and
				// on to updateValues.
				ResourceSet resourceSet = _rs.getSet("SOX.ProjectDefault");
				SetId setId = resourceSet.getSetId();

				int xMax = 0;
				int yMax = 0;
				
				if(TriggerUtility.isStringGood(xMaxProperty))
					xMax = Integer.parseInt(xMaxProperty);
				
				if(TriggerUtility.isStringGood(yMaxProperty))
					yMax = Integer.parseInt(yMaxProperty);

				for (Resource risk : resources)
				{			
					// disable all triggers while the risk is checked out and updated
					getContext().setDisableAllTriggers(true);

					// Checkout works on the complete form of the risk. The checked-out res is what
					// every property read and write below uses, while the parent lookup uses the
					// original risk.
					Resource riskResource = TriggerResourceUtil.getCompleteResource(risk, _rs);

					res = _rs.checkoutFile(riskResource);

					// A risk is skipped when the exclude setting is non-empty and occurs in its
					// full path; skipped risks are still checked out and checked back in below.
					if(!TriggerUtility.isStringGood(excludeLibraryPath) || !res.getFullPath().contains(excludeLibraryPath))
					{
						logger.debug(" === ENTERING ACTION: " +excludeLibraryPath+ " ==== " +res.getFullPath());
						logger.debug(" === Excluding: "+excludeLibraryPath+" containing Structures ==== ");

						Resource chosenPref = AssociationUtil.getParentEntity(risk,_session);

						// The preference record supplies severity and frequency per level; without
						// it, none of this risk's values are recalculated.
						pref = AssociationUtil.getPreference(setId, chosenPref, _ms, _rs);

						if (pref == null)
						{
							logger.debug("Could not find Preference record associated with resource Id: "+ res.getResourceId());
						}

						else
						{
							// be sure audit risk inherent/residual has a value otherwise escape out
							logger.debug("getPrimaryParentPreference :" + pref.getName());
							logger.debug("Non-Audit Risk properties calculations");

							// Each of the four blocks runs only when its impact and likelihood
							// both have a value. Each writes only its own frequency, severity,
							// exposure and rating, so one pair can be recalculated while another
							// is left as it was.
							if(getPropertyByPathAttribute(ATTR_INHERENT_IMPACT, res).getValue()!=null && 
									getPropertyByPathAttribute(ATTR_INHERENT_LIKELIHOOD, res).getValue()!=null)
							{
								HashMap <String,Property> residualProperties = new HashMap <String,Property> ();

								residualProperties.put("impact", getPropertyByPathAttribute(ATTR_INHERENT_IMPACT, res));
								residualProperties.put("likelihood", getPropertyByPathAttribute(ATTR_INHERENT_LIKELIHOOD, res));
								residualProperties.put("frequency", getPropertyByPathAttribute(ATTR_INHERENT_FREQUENCY, res));
								residualProperties.put("severity", getPropertyByPathAttribute(ATTR_INHERENT_SEVERITY, res));
								residualProperties.put("exposure", getPropertyByPathAttribute(ATTR_INHERENT_EXPOSURE, res));
								residualProperties.put("rating", getPropertyByPathAttribute(ATTR_INHERENT_RATING, res));
								// Preference fields are found by level: an impact whose derived
								// value is "3" reads Sev3 and a likelihood of "4" reads Freq4
								// under OPSS-Pref. The derived values must be Strings for these
								// casts to succeed.
								residualProperties.put("pref_sev", pref.getProperty("OPSS-Pref", "Sev"+(String) residualProperties.get("impact").getDerivedValue()));
								residualProperties.put("pref_freq", pref.getProperty("OPSS-Pref", "Freq"+(String) residualProperties.get("likelihood").getDerivedValue()));

								updateValues(res,pref,xMax,yMax,residualProperties,setId);
							}

							if(getPropertyByPathAttribute(ATTR_RESIDUAL_IMPACT, res).getValue()!=null && 
									getPropertyByPathAttribute(ATTR_RESIDUAL_LIKELIHOOD, res).getValue()!=null)
							{
								HashMap <String,Property> inherentProperties = new HashMap <String,Property> ();

								inherentProperties.put("impact", getPropertyByPathAttribute(ATTR_RESIDUAL_IMPACT, res));
								inherentProperties.put("likelihood", getPropertyByPathAttribute(ATTR_RESIDUAL_LIKELIHOOD, res));
								inherentProperties.put("frequency", getPropertyByPathAttribute(ATTR_RESIDUAL_FREQUENCY, res));
								inherentProperties.put("severity", getPropertyByPathAttribute(ATTR_RESIDUAL_SEVERITY, res));
								inherentProperties.put("exposure", getPropertyByPathAttribute(ATTR_RESIDUAL_EXPOSURE, res));
								inherentProperties.put("rating", getPropertyByPathAttribute(ATTR_RESIDUAL_RATING, res));
								inherentProperties.put("pref_sev", pref.getProperty("OPSS-Pref", "Sev"+(String) inherentProperties.get("impact").getDerivedValue()));
								inherentProperties.put("pref_freq", pref.getProperty("OPSS-Pref", "Freq"+(String) inherentProperties.get("likelihood").getDerivedValue()));

								updateValues(res,pref,xMax,yMax,inherentProperties,setId);
							}

							logger.debug("Audit Risk properties calculations");

							// The audit pairs follow the same pattern, reading their levels and
							// writing their results through the audit attributes.
							if(getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_IMPACT, res).getValue()!=null && 
									getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_LIKELIHOOD, res).getValue()!=null)
							{
								HashMap <String,Property> residualProperties = new HashMap <String,Property> ();

								residualProperties.put("impact", getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_IMPACT, res));
								residualProperties.put("likelihood", getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_LIKELIHOOD, res));
								residualProperties.put("frequency", getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_FREQUENCY, res));
								residualProperties.put("severity", getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_SEVERITY, res));
								residualProperties.put("exposure", getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_EXPOSURE, res));
								residualProperties.put("rating", getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_RATING, res));
								residualProperties.put("pref_sev", pref.getProperty("OPSS-Pref", "Sev"+(String) residualProperties.get("impact").getDerivedValue()));
								residualProperties.put("pref_freq", pref.getProperty("OPSS-Pref", "Freq"+(String) residualProperties.get("likelihood").getDerivedValue()));


								updateValues(res,pref,xMax,yMax,residualProperties,setId);
							}

							if(getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_IMPACT, res).getValue()!=null && 
									getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_LIKELIHOOD, res).getValue()!=null)
							{
								HashMap <String,Property> inherentProperties = new HashMap <String,Property> ();

								inherentProperties.put("impact", getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_IMPACT, res));
								inherentProperties.put("likelihood", getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_LIKELIHOOD, res));
								inherentProperties.put("frequency", getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_FREQUENCY, res));
								inherentProperties.put("severity", getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_SEVERITY, res));
								inherentProperties.put("exposure", getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_EXPOSURE, res));
								inherentProperties.put("rating", getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_RATING, res));
								inherentProperties.put("pref_sev", pref.getProperty("OPSS-Pref", "Sev"+(String) inherentProperties.get("impact").getDerivedValue()));
								inherentProperties.put("pref_freq", pref.getProperty("OPSS-Pref", "Freq"+(String) inherentProperties.get("likelihood").getDerivedValue()));

								updateValues(res,pref,xMax,yMax,inherentProperties,setId);
							}
						}
					}

					// Check-in and re-enabling triggers happen for every risk that reaches this
					// point, including excluded ones and ones without a preference. If any step
					// above throws, control goes to the catch below instead.
					_rs.checkinFile(res, new ByteArrayInputStream(new byte[0]));
					getContext().setDisableAllTriggers(false);
				}
			} 		

			catch (Exception e) 
			{
				// The error is logged with its stack trace and rethrown, so the caller still sees
				// the failure.
				logger.error("Error while in " + this.getClass().getName() + " : " + e.getMessage(), e);
				throw e;
			}

			finally 
			{
				logger.debug(" === EXITING ACTION: " + this.getClass().getName() + " ====");
			}
		}
	}

	/**
	 * Reads the numeric levels and pulls severity (an amount with its currency code and exchange
	 * rate) and frequency from the preference, then writes frequency, severity, exposure and
	 * rating into the risk's properties held in the map.
	 */
	private void updateValues(Resource risk, Resource pref, int xMax, int yMax, HashMap<String, Property> properties, SetId setId) throws Exception
	{
		int impact = 0;
		int likelihood = 0;
		
		// A level with no usable derived value counts as 0; a derived value that isn't numeric
		// makes parseInt throw.
		if(TriggerUtility.isStringGood((String) properties.get("impact").getDerivedValue()))
			impact = Integer.parseInt((String) properties.get("impact").getDerivedValue());
		
		if(TriggerUtility.isStringGood((String) properties.get("likelihood").getDerivedValue()))
			likelihood =Integer.parseInt( (String) properties.get("likelihood").getDerivedValue());
		
		logger.debug("impact :"+impact+" likelihood: "+likelihood+" xMax "+xMax+" yMax "+yMax);
		
		// pref_sev must be a currency property. Its local amount, currency code and exchange rate
		// are all taken from that one field, and exposure reuses them, so exposure is stated in
		// the severity's currency.
		Double sev = (Double) ((CurrencyProperty) properties.get("pref_sev")).getLocalAmountProperty().getValue();
		
		// A missing frequency stays null: updateFrequency then writes null and updateExposure does
		// nothing.
		Double freq = (Double)properties.get("pref_freq").getValue();
		
		Integer currencyCode = (Integer) ((CurrencyProperty) properties.get("pref_sev")).getLocalCodeProperty().getValue();
		Double exchangeRate =  (Double) ((CurrencyProperty) properties.get("pref_sev")).getExchangeRateProperty().getValue();
				
		updateFrequency(properties, freq);
	
		updateSeverity(properties, sev, currencyCode, exchangeRate);
		
		updateExposure(properties, sev, freq, currencyCode, exchangeRate);
		
		// The rating ignores the preference and depends only on the two levels and the registry
		// maxima.
		updateRating(impact,likelihood,xMax,yMax, properties.get("rating"));
	}
	
	/**
	 * Maps impact and likelihood onto equal-width bands across the visible rating values. Example:
	 * impact 3, likelihood 4, xMax 5, yMax 5 gives (9+16)/(25+25)*100 = 50. If both maxima are 0,
	 * there is no scale to rate against, and the rating is left as it was.
	 */
	private String updateRating(double impact, double likelihood, double xMax, double yMax, Property ratingProperty) throws Exception
	{
		// Only both maxima being 0 skips the rating. If just one is 0, the other alone forms the
		// scale: xMax 0, yMax 5, impact 3, likelihood 4 gives 25/25*100 = 100.
		if(xMax == 0 && yMax == 0)
			return null;
		
		// squared distance from the origin as a percentage of the squared maximum distance
		double r = (((impact*impact)+(likelihood*likelihood))/((xMax*xMax)+(yMax*yMax)))*100;
		
		String rating = null;
		
		ArrayList<EnumVal> enumValList = ratingProperty.getPropertyType().getEnumType().getValues();
		ArrayList<EnumVal> enumValClean = new ArrayList<EnumVal>();
		
		for(EnumVal eval : enumValList)			
		{
			if(!eval.getIsHidden())
				enumValClean.add(eval);
		}
		
		Collections.sort(enumValClean, ORDER);
		// This is integer division: 3 visible values give percent 33, so the bands are 0–33, 33–66
		// and 66–99, and r of 100 falls in none of them. With no visible values, this throws
		// ArithmeticException.
		double percent = 100/enumValClean.size();
		
		EnumVal enumVal = null;
		
		// Bands are assigned from the end of the sorted list, so the value with the highest object
		// order gets the lowest band. With three values, r of 50 lies in 33–66 and selects the
		// middle value, at index 1.
		for( int i = 1; i <= enumValClean.size(); i++){
						
			enumVal = enumValClean.get(enumValClean.size() - i);
			
			double bottom = percent *(i-1);
			double top = percent * i;
			
			logger.debug("bottom : "+bottom+" top "+top+" result: "+ r);
			
			if(TriggerUtility.inRange(bottom, top, r))
			{
				rating  = enumVal.getName();
				break;
			}
					
		}
		
		// When r lies above every band, the last value examined is used, which is the one with the
		// lowest object order. This happens, for instance, at 100 with three values, or when a
		// level exceeds its maximum.
		if(rating == null)
			rating = enumVal.getName();
		
		logger.debug("rating : "+rating);
		
		// The chosen name is mapped back to its enumeration value, which is set on the risk's
		// rating property.
		ratingProperty.setValue(TriggerResourceUtil.getEnumValForName(ratingProperty.getPropertyType().getEnumType(), rating).getValue());
		return rating;
	
	}
	
	private void updateFrequency(HashMap<String, Property> properties, Double freq) throws Exception {
		
		// Frequency is copied straight from the preference, including null.
		properties.get("frequency").setValue(freq);
		logger.debug("freq : "+freq);
		
	}
	
	private void updateSeverity(HashMap<String, Property> properties, Double sev, Integer currencyCode, Double exchangeRate) throws Exception
	{
		
		// Without an amount or an exchange rate, the severity keeps its previous value.
		if(null != sev && null != exchangeRate) {
			
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty) properties.get("severity"), sev.doubleValue(),currencyCode, exchangeRate.doubleValue());
			logger.debug("Severity Value "+" :- "+sev.doubleValue());
		}
	}
	
	private void updateExposure(HashMap<String, Property> properties, Double sev, Double freq, Integer currencyCode, Double exchangeRate) throws Exception
	{
		
		if(null != sev && null != freq && null != exchangeRate)
		{
			// Exposure is severity times frequency: a severity of 10000 with frequency 0.5 gives
			// 5000, written with the severity's currency code and exchange rate.
			double exposure = sev * freq;
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty) properties.get("exposure"), exposure,currencyCode, exchangeRate.doubleValue());
			logger.debug("exposure: "+exposure);
		}
		
	}

}

/*
 * Recalculates quantitative risk scores on risk objects for update and association operations.
 * Each risk outside an optional excluded library path is checked out, and a preference record is
 * looked up through its parent entity. For each of four scenarios (residual, inherent, audit
 * residual, audit inherent) that has both a severity amount and a frequency, severity is mapped to
 * an impact level against the preference's Sev thresholds and frequency to a likelihood level
 * against its Freq thresholds. Severity times frequency is stored as exposure, and impact and
 * likelihood give a rating. XMAX and YMAX from the registry set how many threshold levels are read
 * and scale the rating, and the risk is then checked back in.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

public class RCSAQuantitativeTriggerAction extends AbstractResourceTriggerAction {

    private static final Logger logger = LoggerUtilExtended.getLogger("triggers");
    /**
     * Checked with contains against this whole text, so any operation name that is a substring of
     * it is accepted.
     */
    private static final String SUPPORTED_OPERATIONS = "update.object,associate.objects";
    private final OpenpagesSession _session;
    /**
     * Both services are fetched at the start of each processResources run rather than in the
     * constructor.
     */
    private MetaDataService _ms;
    private RepositoryService _rs;
    /**
     * Keys passed to getPropertyByPathAttribute. Each scenario uses one severity, frequency,
     * impact, likelihood, exposure and rating key, and the audit keys below mirror the non-audit
     * ones.
     */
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
    private static final String ATTR_RESIDUAL_RATING = "risk.residual.rating";
    private static final String ATTR_INHERENT_RATING = "risk.inherent.rating";
    private static final String ATTR_AUDIT_RESIDUAL_IMPACT = "risk.audit.residual.impact";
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
     * Sorts enum values ascending by object order, which gives updateRating its rating values in
     * scale order.
     */
    private final Comparator<EnumVal> ORDER = new Comparator<EnumVal>() {
        public int compare(EnumVal e1, EnumVal e2) {
            Integer e1Int = e1.getObjectOrder();
            Integer e2Int = e2.getObjectOrder();
            return e1Int.compareTo(e2Int);
        }
    };

    public RCSAQuantitativeTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
        super(session, triggerAttributes);
        // Keeps the session held by the base class after super has stored it.
        this._session = this.getOpenpagesSession();
    }

    protected void processResources(List<Resource> resources) throws Exception {
        TriggerContext triggerContext = this.getContext();
        String thisOperation = triggerContext.getOperation();
        if (SUPPORTED_OPERATIONS.contains(thisOperation)) {
            try {
                // All three registry values default to an empty string. A blank exclude path
                // excludes nothing, and a blank XMAX or YMAX leaves that bound at 0.
                String excludeLibraryPath = Registry.getStringValue("/OpenPages/Solutions/ORM/Triggers/RCSA/Exclude Library Path", "");
                String xMaxProperty = Registry.getStringValue("/OpenPages/Solutions/ORM/Triggers/RCSA/XMAX", "");
                String yMaxProperty = Registry.getStringValue("/OpenPages/Solutions/ORM/Triggers/RCSA/YMAX", "");

                logger.debug(" === ENTERING ACTION: " + this.getClass().getName() + " ====");
                logger.debug(" === Excluding: " + excludeLibraryPath + " containing Structures ==== ");

                this._ms = this._session.getMetaDataService();
                this._rs = this._session.getRepositoryService();
                // The id of this set is what AssociationUtil.getPreference receives when finding
                // each risk's preference.
                ResourceSet resourceSet = this._rs.getSet("SOX.ProjectDefault");
                SetId setId = resourceSet.getSetId();
                int xMax = 0;
                int yMax = 0;
                if (TriggerUtility.isStringGood(xMaxProperty)) {
                    // A non-numeric value throws NumberFormatException here, which the catch below
                    // logs and rethrows before any risk is touched.
                    xMax = Integer.parseInt(xMaxProperty);
                }
                if (TriggerUtility.isStringGood(yMaxProperty)) {
                    yMax = Integer.parseInt(yMaxProperty);
                }
                for (Resource risk : resources) {
                    // Triggers are switched off for each risk before its checkout and back on only
                    // after its check-in below.
                    this.getContext().setDisableAllTriggers(true);
                    // All edits are made on this checked-out copy of the complete resource, not on
                    // the incoming risk object.
                    Resource res = this._rs.checkoutFile(TriggerResourceUtil.getCompleteResource(risk, this._rs));
                    // A risk is scored when no exclusion is configured or its full path does not
                    // contain the configured text. Excluded risks are still checked in below.
                    if (!TriggerUtility.isStringGood(excludeLibraryPath) || !res.getFullPath().contains(excludeLibraryPath)) {

                        // The parent entity is resolved from the original risk, and its preference
                        // supplies the Sev and Freq thresholds.
                        Resource pref = AssociationUtil.getPreference(setId, AssociationUtil.getParentEntity(risk, this._session), this._ms, this._rs);
                        if (pref == null) {
                            logger.debug("Could not find Preference record associated with resource Id: " + res.getResourceId());
                        } else {
                            /* RESIDUAL & INHERENT RATING CALCULATIONS */
                            logger.debug("Non-Audit Risk properties calculations");
                            // Both the severity local amount and the frequency must be set,
                            // because updateExposure unboxes them directly. Impact and likelihood
                            // can come back as -1 when the preference has no thresholds, and that
                            // value still feeds the rating.
                            if (((CurrencyProperty) getPropertyByPathAttribute(ATTR_RESIDUAL_SEVERITY, res)).getLocalAmountProperty().getValue() != null && getPropertyByPathAttribute(ATTR_RESIDUAL_FREQUENCY, res).getValue() != null) {
                                int resImpact = updateImpactFromSeverity(res, pref, xMax, getPropertyByPathAttribute(ATTR_RESIDUAL_SEVERITY, res), getPropertyByPathAttribute(ATTR_RESIDUAL_IMPACT, res));
                                int resLikelihood = updateLikelihoodFromfrequency(res, pref, yMax, getPropertyByPathAttribute(ATTR_RESIDUAL_FREQUENCY, res), getPropertyByPathAttribute(ATTR_RESIDUAL_LIKELIHOOD, res));
                                double resExposure = updateExposure(getPropertyByPathAttribute(ATTR_RESIDUAL_SEVERITY, res), getPropertyByPathAttribute(ATTR_RESIDUAL_FREQUENCY, res), getPropertyByPathAttribute(ATTR_RESIDUAL_EXPOSURE, res));
                                String resRating = updateRating(resImpact, resLikelihood, xMax, yMax, getPropertyByPathAttribute(ATTR_RESIDUAL_RATING, res));
                                logger.debug("resImpact: " + resImpact + " resLikelihood " + resLikelihood + " resExposure " + resExposure + "resRating" + resRating);
                            }
                            // Same four steps for the inherent scenario, writing only to the
                            // inherent properties.
                            if (((CurrencyProperty) getPropertyByPathAttribute(ATTR_INHERENT_SEVERITY, res)).getLocalAmountProperty().getValue() != null && getPropertyByPathAttribute(ATTR_INHERENT_FREQUENCY, res).getValue() != null) {
                                int inhImpact = updateImpactFromSeverity(res, pref, xMax,
                                        getPropertyByPathAttribute(ATTR_INHERENT_SEVERITY, res),
                                        getPropertyByPathAttribute(ATTR_INHERENT_IMPACT, res));
                                int inhLikelihood = updateLikelihoodFromfrequency(res, pref, yMax,
                                        getPropertyByPathAttribute(ATTR_INHERENT_FREQUENCY, res),
                                        getPropertyByPathAttribute(ATTR_INHERENT_LIKELIHOOD, res));
                                double inhExposure = updateExposure(getPropertyByPathAttribute(ATTR_INHERENT_SEVERITY, res),
                                        getPropertyByPathAttribute(ATTR_INHERENT_FREQUENCY, res),
                                        getPropertyByPathAttribute(ATTR_INHERENT_EXPOSURE, res));
                                String inhRating = updateRating(inhImpact, inhLikelihood, xMax, yMax, getPropertyByPathAttribute(ATTR_INHERENT_RATING, res));
                                logger.debug("inhImpact: " + inhImpact + " inhLikelihood " + inhLikelihood + " inhExposure " + inhExposure + "inhRating" + inhRating);
                            }

                            /* AUDIT RESIDUAL & INHERENT RATING CALCULATIONS */
                            logger.debug("Audit Risk properties calculations");
                            // Audit scenarios repeat the same steps against the audit keys, using
                            // the same preference thresholds and XMAX/YMAX bounds.
                            if (((CurrencyProperty) getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_SEVERITY, res)).getLocalAmountProperty().getValue() != null && getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_FREQUENCY, res).getValue() != null) {
                                int resImpact = updateImpactFromSeverity(res, pref, xMax,
                                        getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_SEVERITY, res),
                                        getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_IMPACT, res));
                                int resLikelihood = updateLikelihoodFromfrequency(res, pref, yMax,
                                        getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_FREQUENCY, res),
                                        getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_LIKELIHOOD, res));
                                double resExposure = updateExposure(getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_SEVERITY, res),
                                        getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_FREQUENCY, res),
                                        getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_EXPOSURE, res));
                                String resRating = updateRating(resImpact, resLikelihood, xMax, yMax,
                                        getPropertyByPathAttribute(ATTR_AUDIT_RESIDUAL_RATING, res));
                                logger.debug("resImpact: " + resImpact + " resLikelihood " + resLikelihood + " resExposure " + resExposure + "resRating" + resRating);
                            }
                            if (((CurrencyProperty) getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_SEVERITY, res)).getLocalAmountProperty().getValue() != null && getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_FREQUENCY, res).getValue() != null) {
                                int inhImpact = updateImpactFromSeverity(res,
                                        pref, xMax, getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_SEVERITY, res), getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_IMPACT, res));
                                int inhLikelihood = updateLikelihoodFromfrequency(res, pref, yMax,
                                        getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_FREQUENCY, res),
                                        getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_LIKELIHOOD, res));
                                double inhExposure = updateExposure(getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_SEVERITY, res),
                                        getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_FREQUENCY, res),
                                        getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_EXPOSURE, res));
                                String inhRating = updateRating(inhImpact, inhLikelihood, xMax, yMax,
                                        getPropertyByPathAttribute(ATTR_AUDIT_INHERENT_RATING, res));
                                logger.debug("inhImpact: " + inhImpact + " inhLikelihood " + inhLikelihood + " inhExposure " + inhExposure + "inhRating" + inhRating);
                            }
                        }
                    }
                    // Every checked-out risk is checked in here, including excluded ones and those
                    // without a preference, with an empty byte stream as content.
                    this._rs.checkinFile(res, new ByteArrayInputStream(new byte[0]));
                    this.getContext().setDisableAllTriggers(false);
                }
            } catch (Exception e) {
                logger.error("Error while in " + this.getClass().getName() + " : " + e.getMessage(), e);
                // Rethrown after logging so the failure reaches the caller; the finally block
                // still logs the exit.
                throw e;
            } finally {
                logger.debug(" === EXITING ACTION: " + this.getClass().getName() + " ====");
            }
        }
    }

    /**
     * Returns the chosen rating name, or null when both bounds are 0, and sets ratingProperty to
     * the matching enum value.
     */
    private String updateRating(double impact, double likelihood, double xMax, double yMax, Property ratingProperty) throws Exception {
        // Without XMAX and YMAX there is no scale to rate against, and the rating is left as it was.
        if (xMax == 0 && yMax == 0) {
            return null;
        }
        // Squared distance from the origin as a percentage of the squared maximum. For example,
        // impact 3 and likelihood 3 with XMAX 5 and YMAX 5 give (9+9)/(25+25)*100 = 36, and impact
        // = XMAX with likelihood = YMAX gives 100.
        double r = ((impact * impact) + (likelihood * likelihood)) / ((xMax * xMax) + (yMax * yMax)) * 100;
        String rating = null;
        ArrayList<EnumVal> enumValList = ratingProperty.getPropertyType().getEnumType().getValues();
        ArrayList<EnumVal> enumValClean = new ArrayList<EnumVal>();
        for (EnumVal eval : enumValList) {
            // Hidden enum values take no band, so they can never be chosen.
            if (!eval.getIsHidden()) {
                enumValClean.add(eval);
            }
        }
        Collections.sort(enumValClean, ORDER);
        // Integer division before widening, so 3 visible values give 33.0, not 33.33. An empty
        // list throws ArithmeticException.
        double percent = 100 / enumValClean.size();
        logger.debug("percent : " + percent);
        EnumVal enumVal = null;
        // Walks from the highest-ordered value down, so the last value in object order gets the
        // lowest band. With four values ordered A, B, C and D, bands are D 0–25, C 25–50, B 50–75
        // and A 75–100, so r = 36 picks C.
        for (int i = 1; i <= enumValClean.size(); i++) {
            enumVal = (EnumVal) enumValClean.get(enumValClean.size() - i);
            double bottom = percent * (i - 1);
            double top = percent * i;
            logger.debug("bottom : " + bottom + " top " + top + " result: " + r);
            if (TriggerUtility.inRange(bottom, top, r)) {
                rating = enumVal.getName();
                break;
            }
        }
        // When r falls in no band, the last value tried, the first in object order, is used. With
        // 3 values the bands stop at 99, so r = 100 lands here.
        if (rating == null) {
            rating = enumVal.getName();
        }
        logger.debug("rating : " + rating);
        // The rating is written by enum name, looked up again in the property's own enum type.
        ratingProperty.setValue(TriggerResourceUtil.getEnumValForName(ratingProperty.getPropertyType().getEnumType(), rating).getValue());

        return rating;
    }

    /**
     * Exposure is severity local amount times frequency, stored on the exposure currency property.
     * Both inputs must be non-null; processResources checks this before calling.
     */
    private double updateExposure(Property sevProp, Property freqProp, Property exposureProp) throws Exception {
        Double sev = (Double) ((CurrencyProperty) sevProp).getLocalAmountProperty().getValue();
        Double freq = (Double) freqProp.getValue();
        double exposure = sev.doubleValue() * freq.doubleValue();
        SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty) exposureProp, exposure, this._session);

        return exposure;
    }

    /**
     * Maps a severity amount to an impact level from 1 to xMax, sets ImpactProperty to the enum
     * value of that name, and returns the level.
     */
    private int updateImpactFromSeverity(Resource res, Resource pref, int xMax, Property SeverityProperty, Property ImpactProperty) throws Exception {
        HashMap<String, Double> sevProps = new HashMap();
        int maxSevProp = -1;
        for (int i = 1; i <= xMax; i++) {
            String fieldname = "Sev" + i;
            try {
                // A missing Sev field is logged and skipped. A field present but empty is still
                // stored with a null value, but does not raise maxSevProp.
                sevProps.put((new Integer(i)).toString(), (Double) ((CurrencyProperty) pref.getProperty("OPSS-Pref", fieldname)).getLocalAmountProperty().getValue());
                if ((Double) ((CurrencyProperty) pref.getProperty("OPSS-Pref", fieldname)).getLocalAmountProperty().getValue() != null) {
                    // maxSevProp ends as the highest level whose threshold is filled in.
                    maxSevProp = i;
                }
            } catch (Exception e) {
                logger.error("Field: " + fieldname + " not found on preference");
            }
        }

        if (maxSevProp == -1) {
            // With xMax 0 or no filled thresholds, -1 is returned and ImpactProperty is left
            // unchanged.
            return maxSevProp;
        }

        // Keys are sorted as text, which matches numeric order for levels 1 to 9.
        SortedSet<String> sortedSev = new TreeSet(sevProps.keySet());
        Iterator<String> s = sortedSev.iterator();
        // Severity above the highest filled threshold always yields level xMax, even when that
        // threshold belongs to a lower level. With Sev1=1000, Sev2=5000, Sev3=20000 and xMax 3,
        // severity 25000 gives 3.
        if (((Double) ((CurrencyProperty) SeverityProperty).getLocalAmountProperty().getValue()).doubleValue() > ((Double) sevProps.get(Integer.toString(maxSevProp))).doubleValue()) {
            ImpactProperty.setValue(TriggerResourceUtil.getEnumValForName(ImpactProperty.getPropertyType().getEnumType(), Integer.toString(xMax)).getValue());
            return xMax;
        }
        while (s.hasNext()) {
            String key = s.next();
            Double value = (Double) sevProps.get(key);
            // The first level whose threshold is at least the severity wins. With the same
            // thresholds, severity 4000 fails 1000 and then matches 5000, giving level 2.
            if (((Double) ((CurrencyProperty) SeverityProperty).getLocalAmountProperty().getValue()).doubleValue() <= value) {
                logger.debug("FOUND = " + key + " value: " + value);
                ImpactProperty.setValue(TriggerResourceUtil.getEnumValForName(ImpactProperty.getPropertyType().getEnumType(), key).getValue());
                return Integer.parseInt(key);
            }
        }

        return 0;
    }

    /**
     * Same mapping as updateImpactFromSeverity, reading Freq1 to FreqyMax and setting the
     * likelihood enum. Here the thresholds and the frequency are plain Double values, not currency
     * amounts.
     */
    private int updateLikelihoodFromfrequency(Resource res, Resource pref, int yMax, Property FrequencyProperty, Property LikelihoodProperty) throws Exception {
        HashMap<String, Double> freqProps = new HashMap();
        int maxFreqProp = -1;
        for (int i = 1; i <= yMax; i++) {
            String fieldname = "Freq" + i;
            try {
                freqProps.put((new Integer(i)).toString(), (Double) pref.getProperty("OPSS-Pref", fieldname).getValue());
                if ((Double) pref.getProperty("OPSS-Pref", fieldname).getValue() != null) {
                    // maxFreqProp ends as the highest level with a non-null Freq threshold; a
                    // missing field is logged and skipped.
                    maxFreqProp = i;
                }
            } catch (Exception e) {
                logger.error("Field: " + fieldname + " not found on preference");
            }
        }
        if (maxFreqProp == -1) {
            return maxFreqProp;
        }

        SortedSet<String> sortedFreq = new TreeSet(freqProps.keySet());
        Iterator<String> f = sortedFreq.iterator();
        // Frequency above the highest filled threshold gives level yMax; otherwise the ascending
        // walk below picks the first threshold at least equal to it.
        if (((Double) FrequencyProperty.getValue()).doubleValue() > ((Double) freqProps.get(Integer.toString(maxFreqProp))).doubleValue()) {
            LikelihoodProperty.setValue(TriggerResourceUtil.getEnumValForName(LikelihoodProperty.getPropertyType().getEnumType(), Integer.toString(yMax)).getValue());
            return yMax;
        }
        while (f.hasNext()) {
            String key = f.next();
            Double value = (Double) freqProps.get(key);
            if (((Double) FrequencyProperty.getValue()).doubleValue() <= value) {
                logger.debug("FOUND = " + key + " value: " + value);
                LikelihoodProperty.setValue(TriggerResourceUtil.getEnumValForName(LikelihoodProperty.getPropertyType().getEnumType(), key).getValue());
                return Integer.parseInt(key);
            }
        }

        return 0;
    }
}

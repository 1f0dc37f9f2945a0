/*
 * Sets each resource's exposure currency amount to severity's local amount times frequency. It
 * also copies severity's currency code and exchange rate onto exposure. The three field paths come
 * from trigger attributes, and every resource in the batch is handled without a content type
 * check. Nothing happens unless both severity and exposure are currency fields.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.util.List;
import java.util.Map;

/**
 * This class calculates a Risk's Exposure value based on the current values of Frequency and Severity.
 *
 */
public class RiskExposureTriggerAction extends AbstractResourceTriggerAction {

    /**
     * Keys of trigger attributes whose values are the field paths resolved by
     * getPropertyByPathAttribute.
     */
    private static final String ATTR_EXPOSURE_FIELD  = "exposure.field";
    private static final String ATTR_FREQUENCY_FIELD = "frequency.field";
    private static final String ATTR_SEVERITY_FIELD = "severity.field";

    /**
     * Creates the trigger action.
     * 
     * @param session
     *            OpenPages session object.
     * @param triggerAttrs
     *            Trigger attributes.
     */
    public RiskExposureTriggerAction(OpenpagesSession session,
            Map<String, Object> triggerAttrs) {

        super(session, triggerAttrs);

    }

    @Override
    protected void processResources(List<Resource> resources) throws Exception {

        // Resources are not filtered by type, so each one must have all three configured fields.
        for (Resource resource : resources) {
                Property frequency = getPropertyByPathAttribute(ATTR_FREQUENCY_FIELD, resource);
                Property severity = getPropertyByPathAttribute(ATTR_SEVERITY_FIELD, resource);
                Property exposure = getPropertyByPathAttribute(ATTR_EXPOSURE_FIELD, resource);
                calculateExposure(frequency, severity, exposure);
        }
    }
    
    
    
    /**
     * Needs both severity and exposure to be currency fields and leaves everything unchanged
     * otherwise. The local code and exchange rate are copied before the amount is checked, so they
     * follow severity even when the amount is cleared. Both amounts must be Double at runtime
     * because of the casts. Example: severity 1000.0 times frequency 0.5 gives an exposure of
     * 500.0. A null severity amount or frequency sets the exposure amount to null.
     */
    protected void calculateExposure(Property frequencyProperty, Property severityProperty,
            Property exposureProperty) {
        // 5 is the currency data type
        if ((severityProperty.getPropertyType().getDataType() == 5)
                &&  (exposureProperty.getPropertyType().getDataType() == 5)) {
            Property localCodeProperty = ((CurrencyProperty) severityProperty).getLocalCodeProperty();
            Object localCodeValue = localCodeProperty.getValue();
            localCodeProperty = ((CurrencyProperty) exposureProperty).getLocalCodeProperty();
            localCodeProperty.setValue(localCodeValue);
            Property exchangeRateProperty = ((CurrencyProperty) severityProperty).getExchangeRateProperty();
            Object exchangeRateValue = exchangeRateProperty.getValue();
            exchangeRateProperty = ((CurrencyProperty) exposureProperty).getExchangeRateProperty();
            exchangeRateProperty.setValue(exchangeRateValue);
            Property severityAmountProperty = ((CurrencyProperty) severityProperty).getLocalAmountProperty();
            Object severityAmountValue = severityAmountProperty.getValue();
            Object frequencyValue = frequencyProperty.getValue();
            Object localAmountValue = null;
            if ((severityAmountValue != null)  && (frequencyValue != null)) {
                localAmountValue = (Double) severityAmountValue * (Double) frequencyValue;
            }
            Property localAmountProperty = ((CurrencyProperty) exposureProperty).getLocalAmountProperty();
            localAmountProperty.setValue(localAmountValue);
        }
    }

}

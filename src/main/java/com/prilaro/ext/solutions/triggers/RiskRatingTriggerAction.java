/*
 * Sets a resource's risk rating field from its impact and likelihood fields. Trigger attributes
 * name the paths of the three fields and the enum labels that stand for Low, Medium, High and Not
 * Determined. processResources reads impact and likelihood, has calculateRatingValue turn them
 * into one of those labels, and stores the matching enum value in the rating field.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.apps.common.trigger.object.AbstractResourceTriggerAction;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;

import java.util.List;
import java.util.Map;

public class RiskRatingTriggerAction extends AbstractResourceTriggerAction {

    /**
     * These attributes hold property paths, resolved against each resource by
     * getPropertyByPathAttribute.
     */
    private static final String ATTR_RATING_FIELD = "rating.field";
    private static final String ATTR_IMPACT_FIELD = "impact.field";
    private static final String ATTR_LIKELIHOOD_FIELD = "likelihood.field";

    /**
     * These attributes hold enum labels, which are compared with the impact and likelihood labels
     * and returned as the rating.
     */
    private static final String ATTR_LOW_VALUE = "low.value";
    private static final String ATTR_MEDIUM_VALUE = "medium.value";
    private static final String ATTR_HIGH_VALUE = "high.value";
    private static final String ATTR_NOT_DETERMINED_VALUE = "not.determined.value";

    public RiskRatingTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
        super(session, triggerAttributes);
    }

    @Override
    protected void processResources(List<Resource> resources) throws Exception {
        for (Resource resource : resources) {

            Property impactField = getPropertyByPathAttribute(ATTR_IMPACT_FIELD, resource);
            Property likelihoodField = getPropertyByPathAttribute(ATTR_LIKELIHOOD_FIELD, resource);

            // The rating is a label, not a number, so it must exist in the rating field's enum
            // type. The lookup below converts it to that type's integer value.
            String rating = calculateRatingValue(impactField, likelihoodField);

            Property ratingField = getPropertyByPathAttribute(ATTR_RATING_FIELD, resource);

            Integer ratingValue = ObjectPropertyUtil.findEnumValue(rating, ratingField.getPropertyType().getEnumType());

            ratingField.setValue(ratingValue);
        }
    }

    /**
     * Sums Impact and Likelihood ratings to determine overall risk rating
     * total <= 1 : Not Determined
     * 1 < total <= 3 : Low
     * 3 < total <= 4 : Medium
     * total > 4 : High
     *
     * @return string defining the overall rating
     */
    protected String calculateRatingValue(Property impactProp, Property likelihoodProp) {
        String low = getGoodActionAttribute(ATTR_LOW_VALUE);
        String medium = getGoodActionAttribute(ATTR_MEDIUM_VALUE);
        String high = getGoodActionAttribute(ATTR_HIGH_VALUE);
        String notDetermined = getGoodActionAttribute(ATTR_NOT_DETERMINED_VALUE);

        // If either field is empty, the result is Not Determined without any scoring.
        Object impactValue = impactProp.getValue();
        Object likelihoodValue = likelihoodProp.getValue();
        if ((impactValue == null) || (likelihoodValue == null)) {
            return notDetermined;
        } else {
            String impact = ObjectPropertyUtil.findEnumValNameByValue((Integer) impactProp.getValue(),
                    impactProp.getPropertyType().getEnumType());
            String likelihood = ObjectPropertyUtil.findEnumValNameByValue((Integer) likelihoodProp.getValue(),
                    likelihoodProp.getPropertyType().getEnumType());
            // Each label scores Low 1, Medium 2 or High 3. A label matching none of them scores 0,
            // so the total ranges from 0 to 6.
            int total = 0;

            if (low.equals(impact)) {
                total += 1;
            } else if (medium.equals(impact)) {
                total += 2;
            } else if (high.equals(impact)) {
                total += 3;
            }

            if (low.equals(likelihood)) {
                total += 1;
            } else if (medium.equals(likelihood)) {
                total += 2;
            } else if (high.equals(likelihood)) {
                total += 3;
            }

            // For example, Medium plus High gives 5, which returns High. Low plus High gives 4,
            // which returns Medium. Low plus Low gives 2, which returns Low. Low plus an unmatched
            // label gives 1, which returns Not Determined.
            if (total > 4) {
                return high;
            } else if (total > 3) {
                return medium;
            } else if (total > 1) {
                return low;
            } else {
                return notDetermined;
            }
        }
    }
}

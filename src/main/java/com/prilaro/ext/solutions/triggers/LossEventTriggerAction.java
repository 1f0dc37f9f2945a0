package com.prilaro.ext.solutions.triggers;

import com.prilaro.ext.solutions.common.SolutionsObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.currency.CurrencyCache;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceSummary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * LossEventTriggerAction rolls up Loss Impact and Loss Recovery amounts to the parent Loss Event.
 * 
 * The following Loss Event fields are updated:
 * 
 * 1) Net Loss - SUM (Loss Impact actual loss) - SUM (Loss Recovery amount)
 * 2) Gross Loss - SUM (Loss Impact actual loss)
 * 3) Estimated Gross Loss - SUM (Loss Impact estimated loss)
 * 4) Recovery Amount - SUM (Loss Recovery amount)
 */

public class LossEventTriggerAction extends AbstractUpdateAssociatedResourceTriggerAction {
	
	
	private static final String ATTR_LOSS_EVENT_NET_LOSS_FIELD = "loss.event.net.loss.field";
	private static final String ATTR_LOSS_EVENT_GROSS_LOSS_FIELD = "loss.event.gross.loss.field";
	private static final String ATTR_LOSS_EVENT_ESTIMATED_GROSS_LOSS_FIELD = "loss.event.estimated.gross.loss.field";
	private static final String ATTR_LOSS_EVENT_RECOVERY_AMOUNT_FIELD = "loss.event.recovery.amount.field";
	private static final String ATTR_LOSS_IMPACT_CONTENT_TYPE = "loss.impact.content.type";
	private static final String ATTR_LOSS_IMPACT_ACTUAL_LOSS_FIELD = "loss.impact.actual.loss.field";
	private static final String ATTR_LOSS_IMPACT_ESTIMATED_LOSS_FIELD = "loss.impact.estimated.loss.field";
	private static final String ATTR_LOSS_RECOVERY_CONTENT_TYPE = "loss.recovery.content.type";
	private static final String ATTR_LOSS_RECOVERY_AMOUNT_FIELD = "loss.recovery.amount.field";

	public LossEventTriggerAction(OpenpagesSession session, Map<String, Object> triggerAttributes) {
		super(session, triggerAttributes);
	}

	/**
	 * updateChild() child records are not updated from the parent
	 * return false
	 */
	@Override
	protected boolean updateChild(Resource child, Resource parent) throws Exception{
		// The roll-up only flows upward; children are never saved by this action.
		return false;
	}


	/**
	 * Populates the NET Loss fields
	 * 
	 * @param parent the parent
	 * @param child the child
	 * @return true if the parent record should be saved, false otherwise.
	 */
	@Override
	protected boolean updateParent(Resource parent,Resource child) throws Exception{
		boolean updated = false;

		OpenpagesSession opSession = getOpenpagesSession();
		
		String lossImpactContentTypeName = getGoodActionAttribute(ATTR_LOSS_IMPACT_CONTENT_TYPE);
		String lossRecoveryContentTypeName = getGoodActionAttribute(ATTR_LOSS_RECOVERY_CONTENT_TYPE);

		// All associated impacts and recoveries are read on every call, so the totals are rebuilt
		// in full and do not depend on which child set off the trigger.
		List<ResourceSummary> lossImpacts = getAssociations(parent.getResourceId(), parent.getContentTypeId(), lossImpactContentTypeName, true, false);
		List<ResourceSummary> lossRecoveries = getAssociations(parent.getResourceId(), parent.getContentTypeId(), lossRecoveryContentTypeName, true, false);

		double totalLoss = totalBaseCurrencyFields(lossImpacts,ATTR_LOSS_IMPACT_ACTUAL_LOSS_FIELD);
		double totalEstimatedLoss = totalBaseCurrencyFields(lossImpacts,ATTR_LOSS_IMPACT_ESTIMATED_LOSS_FIELD);
		double totalRecovery = totalBaseCurrencyFields(lossRecoveries,ATTR_LOSS_RECOVERY_AMOUNT_FIELD);      	

		// Example: impacts 1000 and 500, recovery 300 gives gross loss 1500 and net loss 1200. Net
		// loss can be negative.
		double netLoss = totalLoss - totalRecovery;

		// data type 5 is currency
		Property lossEventNetLossProp = getPropertyByPathAttribute(ATTR_LOSS_EVENT_NET_LOSS_FIELD, parent);
		// Each target field is written only if it is a currency field. The parent is saved if at
		// least one field was written.
		if (lossEventNetLossProp.getPropertyType().getDataType() == 5) {
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty)lossEventNetLossProp, netLoss, opSession);
			updated = true;
		}

		Property lossEventGrossLossProp = getPropertyByPathAttribute(ATTR_LOSS_EVENT_GROSS_LOSS_FIELD, parent);
		if (lossEventGrossLossProp.getPropertyType().getDataType() == 5) {
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty)lossEventGrossLossProp, totalLoss, opSession);
			updated = true;
		}
		
		Property lossEventEstGrossLossProp = getPropertyByPathAttribute(ATTR_LOSS_EVENT_ESTIMATED_GROSS_LOSS_FIELD, parent);
		if (lossEventEstGrossLossProp.getPropertyType().getDataType() == 5) {
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty)lossEventEstGrossLossProp, totalEstimatedLoss, opSession);
			updated = true;
		}
		
		Property lossEventRecoveryAmountProp = getPropertyByPathAttribute(ATTR_LOSS_EVENT_RECOVERY_AMOUNT_FIELD, parent);
		if (lossEventRecoveryAmountProp.getPropertyType().getDataType() == 5) {
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty)lossEventRecoveryAmountProp, totalRecovery, opSession);
			updated = true;
		}
		
		return updated;
	}

	/**
	 * Sums the values of the given currency fields in the given resources
	 *
	 * @param resources the resources to sum over
	 * @param propertyAttributeName the attribute naming the property path
	 *
	 * @return sum the sum result of the field 
	 * 
	 */
	protected double totalBaseCurrencyFields(List<ResourceSummary> resources, String propertyAttributeName) throws Exception {

		// The sum is kept in BigDecimal so the totals collect no further rounding error. Each
		// Double is taken at its decimal value.
		BigDecimal total = new BigDecimal(0);
		for (ResourceSummary resource:resources) {
			Property property = getPropertyByPathAttribute(propertyAttributeName, resource);
			if (property.getPropertyType().getDataType() == 5) {
				Property baseAmountProperty = ((CurrencyProperty)property).getBaseAmountProperty();
				Object baseAmountValue = baseAmountProperty.getValue();
				if (baseAmountValue != null) {
					// Only the base amount is summed, so children entered in different currencies
					// add up on one scale. Empty values are skipped.
					BigDecimal baseAmount = BigDecimal.valueOf(((Double)baseAmountValue).doubleValue());
					total = total.add(baseAmount);
				}
			}			
		}

		//round sum to base currency decimal precision
		int fractionDigits = CurrencyCache.getBaseCurrency().getFractionDigits();
		// CEILING rounds toward positive infinity. With 2 digits, 10.001 becomes 10.01 and -10.009
		// becomes -10.00.
		return total.setScale(fractionDigits, RoundingMode.CEILING).doubleValue();
	}	
}

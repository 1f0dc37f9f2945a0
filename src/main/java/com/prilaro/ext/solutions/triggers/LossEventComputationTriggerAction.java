/*
 * Computes a loss event's gross loss, total recovery and net loss from its associated loss impact
 * and loss recovery records, and writes them into three fields on the event. Content type names
 * and field paths come from the action's attributes under the ATTR_ keys. updateParent fetches
 * both association lists and, on a delete operation, passes each through the removeChildForDelete
 * hook. It then sums the lists and sets each target property, returning true when any property was
 * written.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.ext.solutions.common.LoggerUtilExtended;
import com.prilaro.ext.solutions.common.SolutionsObjectPropertyUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceSummary;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class LossEventComputationTriggerAction extends LossEventTriggerAction {
	
    private  static final Logger logger 	= LoggerUtilExtended.getLogger("triggers");

	/**
	 * Each ATTR_ constant is a key into the action's attributes, and the value stored there names
	 * a content type or a field path, so the real types and fields come from configuration.
	 */
	private static final String ATTR_LOSS_EVENT_NET_LOSS_FIELD = "loss.event.net.loss.field";
	private static final String ATTR_LOSS_EVENT_GROSS_LOSS_FIELD = "loss.event.gross.loss.field";
	private static final String ATTR_LOSS_EVENT_RECOVERY_AMOUNT_FIELD = "loss.event.recovery.amount.field";
	private static final String ATTR_LOSS_IMPACT_CONTENT_TYPE = "loss.impact.content.type";
	private static final String ATTR_LOSS_IMPACT_ACTUAL_LOSS_FIELD = "loss.impact.actual.loss.field";
	private static final String ATTR_LOSS_RECOVERY_CONTENT_TYPE = "loss.recovery.content.type";
	private static final String ATTR_LOSS_RECOVERY_AMOUNT_FIELD = "loss.recovery.amount.field";

	public LossEventComputationTriggerAction(
			OpenpagesSession openpagesSessionArg,
			Map<String, Object> attributes) {
		super(openpagesSessionArg, attributes);
	}

	@Override
	protected boolean updateParent(Resource parent, Resource child)
	throws Exception {
		logger.debug(this.getClass().getName() +" Entry : updateParent");

		String operation = this.getContext().getOperation();

		boolean updated = false;
		OpenpagesSession opSession = this.getOpenpagesSession();
		String lossImpactContentTypeName = this.getGoodActionAttribute( ATTR_LOSS_IMPACT_CONTENT_TYPE );
		String lossRecoveryContentTypeName = this.getGoodActionAttribute( ATTR_LOSS_RECOVERY_CONTENT_TYPE );
		List<ResourceSummary> lossImpacts = null;
		List<ResourceSummary> lossRecoveries = null;
		// Both lists are looked up with the parent's resource and content type IDs; only for
		// "delete.objects" do they pass through removeChildForDelete, so a subclass can leave the
		// deleted child out of the totals.
		if ("delete.objects".equalsIgnoreCase(operation)) {
			lossImpacts = this.removeChildForDelete(this.getAssociations(parent.getResourceId(), 
					parent.getContentTypeId(), lossImpactContentTypeName, true, true),child);
			lossRecoveries = this.removeChildForDelete(this.getAssociations(parent.getResourceId(), 
					parent.getContentTypeId(), lossRecoveryContentTypeName, true, true),child);
		}
		else {
			lossImpacts = this.getAssociations(parent.getResourceId(), 
					parent.getContentTypeId(), lossImpactContentTypeName, true, true);
			lossRecoveries = this.getAssociations(parent.getResourceId(), 
					parent.getContentTypeId(), lossRecoveryContentTypeName, true, true);
		}
		
		logger.debug(parent.getName(false)+" has "+lossImpacts.size()+" lossImpacts object(s) associated");
		logger.debug(parent.getName(false)+" has "+lossRecoveries.size()+" lossRecoveries object(s) associated");
		double totalLoss = totalBaseCurrencyFields(lossImpacts, ATTR_LOSS_IMPACT_ACTUAL_LOSS_FIELD);
		double totalRecovery = totalBaseCurrencyFields(lossRecoveries, ATTR_LOSS_RECOVERY_AMOUNT_FIELD);
		// Net loss is gross loss minus recoveries and can go negative: impacts of 1000 and 500
		// with one recovery of 300 give 1500 - 300 = 1200, while 100 lost against 300 recovered
		// gives -200.
		double netLoss= totalLoss - totalRecovery;
		logger.debug((child != null ? child.getName(false) : "(no child)")+"=>totalLoss="+totalLoss+",totalRecovery="+totalRecovery+",netLoss"+netLoss);
		// Each of the three properties is written only when its data type code is 5, the case in
		// which it is cast to CurrencyProperty; a field of any other type is left as is and does
		// not set updated.
		Property lossEventNetLossProp = getPropertyByPathAttribute(ATTR_LOSS_EVENT_NET_LOSS_FIELD, parent);
		if( lossEventNetLossProp.getPropertyType().getDataType() == 5 )
		{
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty) lossEventNetLossProp, netLoss, opSession);
			updated = true;
		}
		Property lossEventGrossLossProp = getPropertyByPathAttribute(ATTR_LOSS_EVENT_GROSS_LOSS_FIELD, parent);
		if( lossEventGrossLossProp.getPropertyType().getDataType() == 5 )
		{
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty) lossEventGrossLossProp, totalLoss, opSession);
			updated = true;
		}
		Property lossEventRecoveryAmountProp = getPropertyByPathAttribute(ATTR_LOSS_EVENT_RECOVERY_AMOUNT_FIELD, parent);
		if( lossEventRecoveryAmountProp.getPropertyType().getDataType() == 5 )
		{
			SolutionsObjectPropertyUtil.updateCurrencyProperty((CurrencyProperty) lossEventRecoveryAmountProp, totalRecovery, opSession);
			updated = true;
		}
		logger.debug(this.getClass().getName() +" Exit : updateParent : ");
		// True when at least one of the three fields was written; false means the parent was not
		// changed.
		return updated;
	}


	// Returns the list unchanged; subclasses may drop the deleted child.
	protected List<ResourceSummary> removeChildForDelete(List<ResourceSummary> resList,Resource child) {

		return resList;
	}
}

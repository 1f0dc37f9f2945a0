/*
 * Overrides the delete hook so that, during a "delete.objects" operation, the child being deleted
 * is removed from the association lists that its parent's totals are summed from.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LossEventDeleteComputationTriggerAction extends
LossEventComputationTriggerAction {
	

	public LossEventDeleteComputationTriggerAction(
			OpenpagesSession openpagesSessionArg,
			Map<String, Object> attributes) {
		super(openpagesSessionArg, attributes);
	}

	@Override
	protected List<ResourceSummary> removeChildForDelete(List<ResourceSummary> resList,Resource child) {

		String operation = this.getContext().getOperation();

		List<ResourceSummary> retList = new ArrayList<ResourceSummary>();

		// Children are matched by resource ID. If the list or the child is null, or the operation
		// is not a delete, an empty list is returned rather than the input, so the totals are then
		// computed from no children.
		if(  resList!=null && child!=null  && "delete.objects".equalsIgnoreCase(operation) )
		{
			for (ResourceSummary resourceSummary : resList) {

				if( resourceSummary.getResourceId().equals(child.getResourceId()) )
				{
					continue;
				}
				
				retList.add(resourceSummary);
			}
		}

		return retList;

	}

}

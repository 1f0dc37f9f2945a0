/*
 * Recomputes a loss event's totals after an association is removed, in a case where no single
 * child is supplied. processResources picks the resource whose content type matches the configured
 * associated type and checks it out. It then reruns updateParent with a null child and checks the
 * parent back in only if a field changed. Any checkout still open at the end is cancelled.
 */
package com.prilaro.ext.solutions.triggers;

import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.Resource;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LossEventDisAssociateComputationTriggerAction 
extends
LossEventComputationTriggerAction {
	
	private static final String ATTR_ASSOCIATED_CONTENT_TYPE = "associated.content.type";

	public LossEventDisAssociateComputationTriggerAction(
			OpenpagesSession openpagesSessionArg,
			Map<String, Object> attributes) {
		super(openpagesSessionArg, attributes);
	}

	@Override
	protected void processResources(List<Resource> resources) throws Exception {
		if( resources != null )
		{
			String targetContentType = this.getGoodActionAttribute( ATTR_ASSOCIATED_CONTENT_TYPE );
		
		    OpenpagesSession opSession = this.getOpenpagesSession();
            RepositoryService repositoryService = opSession.getRepositoryService();
		    MetaDataService metaDataService = opSession.getMetaDataService();

			ContentType target= metaDataService.getContentType(targetContentType);

			Resource parent = null;

			for (final Resource resource : resources) 
			{
                // If several resources match, the last one is used; if none match, parent stays
                // null and nothing is updated.
                if (resource.getContentTypeId().equals(target.getContentTypeId())) {
                    parent = resource;
                }
            }
			
			if (parent != null) {
                Resource checkedOutParent = null;
                try {
                	checkedOutParent = repositoryService.checkoutFile(parent.getResourceId());
                    // With a null child, the inherited updateParent sums every association that
                    // getAssociations returns for the parent.
                    if (updateParent(checkedOutParent, null)) {
                    	repositoryService.checkinFile(checkedOutParent, new ByteArrayInputStream(new byte[0]));
                    }
                } catch (Throwable t) {
                    throwException( "com.prilaro.trigger.unknown.error", new ArrayList<String>(), t, opSession);
                } finally {
                    // Runs on every path: when updateParent returned false, or the update or
                    // check-in threw, the parent can still be checked out, so its state is re-read
                    // from the repository and the checkout is cancelled.
                    if ((null != checkedOutParent) && repositoryService.getResource(checkedOutParent.getResourceId()).getCheckedOut()) {
                    	repositoryService.cancelFileCheckout(checkedOutParent.getResourceId());
                    }
                }
			}
		}
	}
}

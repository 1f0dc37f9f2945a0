package com.prilaro.apps.session;

import com.prilaro.apps.service.object.ObjectService;
import com.prilaro.sdk.OpenpagesSession;

/** Stand-in for the host's application session, which also hands out the object service. */
public class OPAppSession extends OpenpagesSession {

	public OPAppSession(String userName) {
		super(userName);
	}

	public ObjectService getObjectService() {
		return new ObjectService(this);
	}
}

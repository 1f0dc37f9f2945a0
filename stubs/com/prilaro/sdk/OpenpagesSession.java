package com.prilaro.sdk;

import com.prilaro.apps.session.OPAppSession;
import com.prilaro.sdk.admin.AdminService;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.security.SecurityService;

/**
 * Stand-in for the host's session: signed in for a user of the scenario, it hands out the services
 * over the one store.
 */
public class OpenpagesSession {

	private final SessionInfo info;

	protected OpenpagesSession(String userName) {
		this.info = new SessionInfo(userName);
	}

	/** The host's sign-in: only a user and password that the scenario defines are accepted. */
	public static OPAppSession signIn(String userName, String password) {
		String known = HostStore.get().passwords.get(userName);
		if (known == null || !known.equals(password)) {
			throw new SecurityException("Sign-in refused for " + userName);
		}
		return new OPAppSession(userName);
	}

	public SessionInfo getInfo() {
		return info;
	}

	public MetaDataService getMetaDataService() {
		return new MetaDataService();
	}

	public RepositoryService getRepositoryService() {
		return new RepositoryService(this);
	}

	public I18NService getI18NService() {
		return new I18NService();
	}

	public SecurityService getSecurityService() {
		return new SecurityService();
	}

	public AdminService getAdminService() {
		return new AdminService();
	}

	/** The user's locale: the store has one. */
	public LocaleId getLocaleId() {
		return new LocaleId();
	}
}

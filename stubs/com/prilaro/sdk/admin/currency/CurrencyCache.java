package com.prilaro.sdk.admin.currency;

import com.prilaro.sdk.admin.AdminService;

/** Stand-in for the host's static currency cache; it reads the store as the admin service does. */
public class CurrencyCache {

	public static Currency getBaseCurrency() {
		return new AdminService().getBaseCurrency();
	}
}

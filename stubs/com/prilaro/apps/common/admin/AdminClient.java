package com.prilaro.apps.common.admin;

import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.sdk.admin.currency.Currency;
import com.prilaro.sdk.admin.currency.CurrencyId;
import com.prilaro.sdk.admin.currency.CurrencyNotFoundException;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's administration helpers of pages. */
public class AdminClient {

	public static Currency getCurrency(CurrencyId id, HttpServletRequest request) throws CurrencyNotFoundException {
		return HttpContext.getOpenpagesSession(request).getAdminService().getCurrency(id);
	}
}

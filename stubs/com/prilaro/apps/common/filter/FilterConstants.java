package com.prilaro.apps.common.filter;

import java.util.Date;

/** Stand-in for the host's filter constants. */
public class FilterConstants {

	/** The lowest date a filter compares with. */
	public static final Date NOW_LOW = new Date(-62135596800000L);
}

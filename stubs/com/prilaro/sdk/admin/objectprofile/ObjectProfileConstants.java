package com.prilaro.sdk.admin.objectprofile;

import com.prilaro.sdk.admin.ViewTypeId;

/** Stand-in for the host's object profile constants: the kinds of views. */
public class ObjectProfileConstants {

	public static class ViewType {
		public static final ViewTypeId DETAIL_TYPE_ID = new ViewTypeId(1);
		public static final ViewTypeId SUB_LIST_TYPE_ID = new ViewTypeId(2);
		public static final ViewTypeId SUB_HIERARCHY_TYPE_ID = new ViewTypeId(3);
	}
}

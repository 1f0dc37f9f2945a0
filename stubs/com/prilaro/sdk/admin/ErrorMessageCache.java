package com.prilaro.sdk.admin;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.common.ErrorMessage;

/** Stand-in for the host's error messages by number: the store's string "error.&lt;number&gt;". */
public class ErrorMessageCache {

	public static ErrorMessage getMessage(int number) {
		return new ErrorMessage(HostStore.get().strings.getOrDefault("error." + number, "Error " + number));
	}
}

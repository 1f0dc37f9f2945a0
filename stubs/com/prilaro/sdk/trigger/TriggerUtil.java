package com.prilaro.sdk.trigger;

import com.prilaro.sdk.OpenpagesSession;

import java.util.List;

/** Stand-in for the host's trigger helpers. */
public class TriggerUtil {

	/** Throws the localized message of the key, which blocks the operation. */
	public static void throwException(int errorCode, String key, List<Object> params, Throwable cause, OpenpagesSession session) {
		throw TriggerEngine.error(key, params, cause);
	}
}

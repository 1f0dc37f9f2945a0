package com.prilaro.sdk.common;

/** Stand-in for the host's common helpers. */
public class CommonHelper {

	/** An error message whose text is the given message text. */
	public static ErrorMessage constructErrorMessage(ErrorMessageId code, ErrorMessageId id, String category, ErrorMessageId subId,
			String subCategory, String message, String detail, int severity) {
		return new ErrorMessage(message);
	}
}

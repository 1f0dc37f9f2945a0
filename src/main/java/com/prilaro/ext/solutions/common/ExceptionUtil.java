package com.prilaro.ext.solutions.common;

import com.prilaro.aurora.common.logging.LoggerFactory;
import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.ErrorMessageCache;
import com.prilaro.sdk.common.CommonHelper;
import com.prilaro.sdk.common.ErrorMessage;
import com.prilaro.sdk.common.ErrorMessageId;
import com.prilaro.sdk.i18n.I18NApplicationString;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.trigger.TriggerException;
import com.prilaro.sdk.trigger.TriggerUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps the translated exception message in a Trigger Exception.
 */
public class ExceptionUtil {
	
	/**
	 * Error code for general failures; any code passed to the one- or two-parameter overloads
	 * other than TRIGGER_ERROR_CODE is routed to throwGeneralException, which always reports this
	 * code.
	 */
	public static final int GENERAL_ERROR_CODE = -2;
	/**
	 * Only this exact code makes the structured overloads hand the error to TriggerUtil instead of
	 * building a general error here.
	 */
	public static final int TRIGGER_ERROR_CODE = -70;

	//error id used for the structured general error
	public static final int ERROR_ID = 4;

	/**
	 * Message key used by the structured overloads when a caller passes a null appTextId; they
	 * repeat this literal rather than reading the constant, so the two must be kept in step.
	 */
	public static final String TXT_UNEXPECTED_EXCEPTION = "pcm.policy.lock.trigger.unexpected.exception";


	/**
	 * Get application text and throw it as an exception.
	 * 
	 * @param appTextId         String can be specific or like an oval expression
	 * @param translationService     I18NService
	 * @param localeId  LocaleId
	 * @param params     Object[]
	 * @throws Exception
	 */
	public static void throwTranslatedException(String appTextId,
			                                     I18NService translationService,
			                                     LocaleId localeId,
			                                     Object[] params) throws Exception {
		// A null key fails here before the translation service is consulted, so the null-parameter
		// message below always has a key to report.
		ArgUtil.checkForNull(appTextId, "appTextId");
		if ((translationService != null) && (localeId != null)) {
			if (params == null) {
				params = new Object[0];
			}
			// Fallback text used when the key has no translation; it is still passed through
			// MessageFormat, so a key containing braces or apostrophes can alter it.
			String errorText = "No translated message found for key: "+appTextId;
			// Any failure inside the lookup or formatting is replaced by a generic exception, and
			// the original cause is not attached.
			try {
				I18NApplicationString i18nString = translationService.getApplicationString(appTextId, localeId);
				String translatedStr = errorText;
				if (i18nString != null) 
					translatedStr = i18nString.getTranslatedString();
				if (translatedStr == null) {
					translatedStr = errorText;
				}
			    // check the optional parameters
				errorText = MessageFormat.format(translatedStr, (Object[]) params);
			} catch (Exception e) {
				throw new Exception("An exception occurred trying to get a translated message for key: "+appTextId);
			}
			// This method never returns normally: every path ends in a throw, even when
			// translation succeeds.
			throw new Exception(errorText);
		} else {
		      throw new Exception("Null parameters. Could not get a translated message for key: "+appTextId);		
		}
	}
	
	/**
	 * Throw an exception with one parameter using the general error code.
	 *  
	 * @param appTextId String
	 * @param callerDesc String
	 * @param param String
	 * @param logMsg String
	 * @param session OpenpagesSession
	 * @param originalException Throwable
	 */
	public static void throwExceptionOneParam(String appTextId,
			                          String callerDesc,
			                          String param,
			                          String logMsg,
			                          OpenpagesSession session,
                                               Throwable originalException) {
	  // Delegates with GENERAL_ERROR_CODE, so the result is always a general error rather than a
	  // TriggerUtil exception.
	  throwExceptionOneParam(GENERAL_ERROR_CODE, appTextId, callerDesc, param, logMsg, session, originalException);
	}
	
	/**
	 * Throw an exception with two parameters using the general error code.
	 * 
	 * @param appTextId String
	 * @param callerDesc String
	 * @param param1 String
	 * @param logMsg1 String
	 * @param param2 String
	 * @param logMsg2 String
	 * @param session OpenpagesSession
	 * @param originalException Throwable
	 */
	public static void throwExceptionTwoParams(String appTextId,
			                          String callerDesc,
			                          String param1,
			                          String logMsg1,
			                          String param2,
			                          String logMsg2,
			                          OpenpagesSession session,
                                                               Throwable originalException) {
		// Delegates with GENERAL_ERROR_CODE, so the result is always a general error rather than a
		// TriggerUtil exception.
		throwExceptionTwoParams(GENERAL_ERROR_CODE, appTextId, callerDesc, param1, logMsg1, param2, logMsg2, session, originalException);
	}

	/**
	 * Throw an exception with one parameter as a structured error.
	 * The trigger error code goes through TriggerUtil, any other code becomes a general error.
	 *  
	 * @param errorCode int
	 * @param appTextId String
	 * @param callerDesc String
	 * @param param String
	 * @param logMsg String
	 * @param session OpenpagesSession
	 * @param originalException Throwable
	 */
	public static void throwExceptionOneParam(int errorCode,
			                          String appTextId,
			                          String callerDesc,
			                          String param,
			                          String logMsg,
			                          OpenpagesSession session,
                                  Throwable originalException) {
		// default missing arguments
		if (appTextId == null) {
			LoggerFactory.getLogger().error("throwExceptionOneParam: Missing appTextId parameter");
			appTextId = "pcm.policy.lock.trigger.unexpected.exception";
		}
		if (callerDesc == null) 
			callerDesc = "ExceptionUtil";
		// Nulls become empty strings so the parameter list and the session-null message never
		// contain the word "null".
		if (param == null) param = "";
		if (logMsg == null) logMsg = "";
		if (originalException == null)
			originalException = new Exception("");
		// Translation needs the session's locale and I18N service; without one the method gives up
		// with an untranslated IllegalStateException carrying all the inputs.
		if(session == null){
			throw new IllegalStateException("throwException: Null session - no translation available: "+callerDesc+" "+
		            param+" "+logMsg+" Exception: "+originalException.getMessage());
		}
		// Parameter order matters: param fills {0} in the translated text.
		ArrayList<Object> params =new ArrayList<Object>();
		params.add(param);
		// organize the new structured error
		if (errorCode == TRIGGER_ERROR_CODE)
		    TriggerUtil.throwException(errorCode, appTextId, params, originalException, session);
		else
			throwGeneralException(appTextId, params, originalException, session);
	}
	
	/**
	 * Throw an exception with two parameters as a structured error.
	 * The trigger error code goes through TriggerUtil, any other code becomes a general error.
	 * 
	 * @param errorCode int
	 * @param appTextId String
	 * @param callerDesc String
	 * @param param1 String
	 * @param logMsg1 String
	 * @param param2 String
	 * @param logMsg2 String
	 * @param session OpenpagesSession
	 * @param originalException Throwable
	 */
	public static void throwExceptionTwoParams(int errorCode,
			                           String appTextId,
			                          String callerDesc,
			                          String param1,
			                          String logMsg1,
			                          String param2,
			                          String logMsg2,
			                          OpenpagesSession session,
                                  Throwable originalException) {
		// default missing arguments
		if (appTextId == null) {
			// The log text names the one-parameter method even though this is the two-parameter
			// variant.
			LoggerFactory.getLogger().error("throwExceptionOneParam: Missing appTextId parameter");
			appTextId = "pcm.policy.lock.trigger.unexpected.exception";
		}
		if (callerDesc == null) 
			callerDesc = "ExceptionUtil";
		if (param1 == null) param1 = "";
		if (logMsg1 == null) logMsg1 = "";
		if (param2 == null) param2 = "";
		if (logMsg2 == null) logMsg2 = "";
		if (originalException == null)
			originalException = new Exception("");
		if(session == null){
			throw new IllegalStateException("throwException: Null session - no translation available: "+callerDesc+" "+ 
		            param1+" "+logMsg1+" "+param2+" "+logMsg2+" Exception: "+originalException.getMessage());
		}
		// param1 fills {0} and param2 fills {1}; the log messages are only used in the
		// session-null text, never in the translated message.
		ArrayList<Object> params =new ArrayList<Object>();
		params.add(param1);
		params.add(param2);
		// organize the new structured error
		if (errorCode == TRIGGER_ERROR_CODE)
		    TriggerUtil.throwException(errorCode, appTextId, params, originalException, session);
		else
			throwGeneralException(appTextId, params, originalException, session);
	}


	/**
	 *  Throw a TriggerException with an translated appTextId and parameters.
	 */
	public static final void throwGeneralException(String appTextId, List<Object> parameters,
			            Throwable originalCause, OpenpagesSession session) {
		// Any failure in translation, for example a missing key returning a null string or a null
		// text in MessageFormat, falls to the generic catch below and is reported with cached
		// message -24 instead of the requested text.
		try {
			LocaleId localeId = session.getLocaleId();
			I18NApplicationString i18nString = session.getI18NService().getApplicationString(appTextId, localeId);
			String text = i18nString.getTranslatedString();
		    Object[] paramArray = new Object[parameters.size()];
		    parameters.toArray(paramArray);

			String errorText = MessageFormat.format(text, paramArray);		
			if (originalCause != null) {
				String causeMessage = originalCause.getMessage();
				// Only a non-empty cause message is appended, as "text: cause".
				if ((causeMessage != null) && (!causeMessage.equals("")))
					errorText = errorText+": "+causeMessage;
			}
			ErrorMessage message;			
			List<Object> errorParams = new ArrayList<Object>();
			errorParams.add(errorText);
			// The same translated text is used both as the message and as the detail, under the
			// fixed general code and ERROR_ID.
			message = CommonHelper.constructErrorMessage(new ErrorMessageId(GENERAL_ERROR_CODE), new ErrorMessageId(ERROR_ID),
	                                  "General", new ErrorMessageId(ERROR_ID), "General",
	                             errorText, errorText, ERROR_ID);
			// Rethrown unchanged by the first catch so that it is not wrapped by the generic
			// handler.
			throw new TriggerException(message, null, (Exception)null);
		} catch (TriggerException te){
			throw te;
		} catch (Exception e) {
			ErrorMessage message = ErrorMessageCache.getMessage(-24);
			throw new TriggerException( message, new ArrayList<Object>(), e );
		}
	}

}

/*
 * Static helpers, built on ObjectPropertyUtil, that turn fields of a repository Resource into
 * display or plain strings, compare property values with strings, and write amounts into currency
 * properties. Several entry points take a registry entry name whose value names a field as
 * Group.Field or X.Group.Field; the group and field are taken from that value and passed to the
 * bundle and property lookups. Display formatting branches on the property type's data type code,
 * giving enum labels, currency format text, locale date patterns, boolean labels or user display
 * names. Most paths return "" rather than null when a value is missing.
 */
package com.prilaro.ext.solutions.common;

import com.prilaro.apps.common.admin.AdminClient;
import com.prilaro.apps.common.i18n.I18NClient;
import com.prilaro.apps.common.util.DisplayNameGenerator;
import com.prilaro.apps.common.util.HttpContext;
import com.prilaro.apps.common.util.StringUtil;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.apps.sosa.taglib.report.NotificationReportTagClient;
import com.prilaro.aurora.util.ArgUtil;
import com.prilaro.sdk.OpenpagesServiceException;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.OpenpagesSessionException;
import com.prilaro.sdk.admin.AdminService;
import com.prilaro.sdk.admin.currency.Currency;
import com.prilaro.sdk.admin.currency.CurrencyId;
import com.prilaro.sdk.admin.currency.CurrencyNotFoundException;
import com.prilaro.sdk.admin.currency.ExchangeRate;
import com.prilaro.sdk.admin.registry.Registry;
import com.prilaro.sdk.cache.CacheException;
import com.prilaro.sdk.i18n.I18NService;
import com.prilaro.sdk.i18n.LocaleId;
import com.prilaro.sdk.i18n.LocaleNotFoundException;
import com.prilaro.sdk.i18n.util.I18NDateFormatter;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.BundleTypeId;
import com.prilaro.sdk.metadata.BundleTypeNotFoundException;
import com.prilaro.sdk.metadata.CurrencyPropertyType;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.metadata.PropertyTypeNotFoundException;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.security.SecurityService;
import com.prilaro.sdk.security.User;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Has only static methods and no fields, so callers need only a request or session, with no set-up
 * order.
 */
public class SolutionsObjectPropertyUtil extends ObjectPropertyUtil {

	/**
	 * Returns a display string for one field, or "" when the property is missing or its value is
	 * null. Two System Fields names are read from the resource itself; every other field goes
	 * through resource.getProperty and is formatted by its data type code.
	 */
	public static String getFormattedProperty(Resource resource, String bundleName, String propertyName, 
			I18NDateFormatter localeFormatter, String nameDisplayFormat, HttpServletRequest request) throws Exception {

		// Only Description and Name are handled here; any other System Fields name falls through
		// to the ordinary property lookup below.
		if("System Fields".equals(bundleName)) {
			if("Description".equals(propertyName)) {
				String desc = resource.getDescription();
				return (desc == null ? "" : desc);
			} else if("Name".equals(propertyName)) {
				return StringUtil.removeExtension(resource.getName());
			}
		}
		
		Property property = resource.getProperty(bundleName, propertyName);
		if (property != null && property.getValue() != null) {
			PropertyType propertyType = property.getPropertyType();
			// Data type 7 has an enum type, and stored values are matched against the enum's
			// values to pick display labels.
			if (propertyType.getDataType() == 7) {
				// get values from enumType
				EnumType enumType = propertyType.getEnumType();
				List<EnumVal> vals = enumType.getValues();
				if (propertyType.getIsMultiValued()) {
					List values = (List) property.getValue();
					List<String> names = new ArrayList<String>();
					// Walking the enum's values rather than the stored list puts labels in enum
					// order and drops stored values that are not in the enum; e.g. stored [3, 1]
					// against enum values 1, 2, 3 gives the label of 1, then <br>, then the label
					// of 3.
					for (EnumVal val : vals) {
						if (values != null && values.contains(val.getValue())) {
							names.add(I18NClient.getEnumValLabel(val, request));
						}
					}

					return StringUtil.join(names, "<br>");
				} else {
					// The first enum value equal to the stored value supplies the label; with no
					// match the result is "".
					for (EnumVal val : vals) {
						if (val.getValue().equals(property.getValue())) {
							return I18NClient.getEnumValLabel(val, request);
						}
					}
					return "";
				}
			} else if (propertyType.getDataType() == 5) {
				// A data type 5 property is cast to CurrencyProperty and rendered through the
				// localized currency format.
				return formatCurrency((CurrencyProperty) property, request);
			} else if (propertyType.getDataType() == 4) {
				// Stored dates are read with the pattern "yyyy-MM-dd HH:mm:ss" and rewritten in
				// the locale pattern. If parsing fails, the raw value is returned unchanged.
				return convertDateFormat("yyyy-MM-dd HH:mm:ss", localeFormatter.toPattern(), property.getValue().toString());
			} else if (propertyType.getDataType() == 6) {
				// The label key is built from the value's text, so a stored true looks up
				// com.label.boolean.true.
				return I18NClient.getApplicationText("com.label.boolean." + property.getValue().toString(), request);
			} else if (propertyType.getDataType() == 3) {
				// The value is treated as a possible user name; if the user lookup fails, the raw
				// text is shown.
				return getFormattedUserInfo(property.getValue().toString(), nameDisplayFormat, request);
			} else {
				// Any other data type is shown through the value's toString.
				return property.getValue().toString();
			}
		} else {
			return "";
		}
	}

	/**
	 * Picks the field from a registry entry and delegates to the overload above. Registry values
	 * Obj.Group.Field and Group.Field both resolve to group Group and field Field; an empty value,
	 * a single part, or four or more parts give "".
	 */
	public static String getFormattedProperty(Resource resource, String registryEntry, 
			I18NDateFormatter localeFormatter, String nameDisplayFormat, 
			HttpServletRequest request) throws Exception {
		String regValue = Registry.getStringValue(registryEntry, "");

		if (StringUtil.isGood(regValue)) {
			// split takes a regex, so the dot is escaped; an unescaped dot would match every
			// character.
			String[] regFields = regValue.split("\\.");

			String fieldGroupName = "";
			String fieldName = "";
			if (regFields.length == 3 || regFields.length == 2) {
				if (regFields.length == 3) {
					fieldGroupName = regFields[1];
					fieldName = regFields[2];
				} else {
					fieldGroupName = regFields[0];
					fieldName = regFields[1];
				}
				
				// Both parts must pass StringUtil.isGood before the lookup runs; otherwise the
				// method ends with "".
				if (StringUtil.isGood(fieldGroupName) && StringUtil.isGood(fieldName)) {
					return getFormattedProperty(resource, fieldGroupName, fieldName, localeFormatter, nameDisplayFormat, request);
				}
			}
		}

		return "";
	}
	
	/**
	 * Builds currency text by walking a localized format string whose %-separated tokens each
	 * begin with a two-letter code. Returns "" when the local amount is null. Otherwise both
	 * currencies are fetched by the Integer codes stored on the property, so those codes must be
	 * present.
	 */
	public static String formatCurrency(CurrencyProperty currencyProperty, HttpServletRequest request) throws OpenpagesServiceException, OpenpagesSessionException, 
		LocaleNotFoundException, ParseException, CurrencyNotFoundException{
		
		String DELIMITER = "%";
		String LOCAL_CURRENCY_CODE = "lc";
		String LOCAL_CURRENCY_SYMBOL = "ls";
		String LOCAL_CURRENCY_AMT = "la";
		String EXCHANGE_RATE = "er";
		String BASE_CURRENCY_CODE = "bc";
		String BASE_CURRENCY_SYMBOL = "bs";
		String BASE_CURRENCY_AMT = "ba";
	
		String formatKey;
		if (currencyProperty.getLocalAmountProperty().getValue() == null) {
			return "";
		}
		
		String formatString = "";
		// Two-field currency types use the short format text, all others the long one.
		if (((CurrencyPropertyType) currencyProperty.getPropertyType()).getIsTwoField()) {
			formatKey = "com.currency.short.format.detail.view";
		} else {
			formatKey = "com.currency.long.format.detail.view";
		}
	
		formatString = I18NClient.getApplicationText(formatKey, request);
			
		// StringTokenizer skips empty tokens, so adjacent % signs add nothing and no % reaches the
		// output.
		StringTokenizer st = new StringTokenizer(formatString, DELIMITER);
		StringBuffer messageStr = new StringBuffer();
		
		// get the local currency
		Currency localCurrency = AdminClient.getCurrency(new CurrencyId(
						((Integer) currencyProperty.getLocalCodeProperty().getValue()).intValue()), request);
		// get the base currency
		Currency baseCurrency = AdminClient.getCurrency(new CurrencyId(
				((Integer) currencyProperty.getBaseCodeProperty().getValue()).intValue()), request);
		
	
		
		// The first two characters of each token pick a value, matched case-insensitively, and the
		// rest of the token is appended as literal text; e.g. %ls%la (%lc) splits into ls, "la ("
		// and "lc)", giving symbol, amount, " (", ISO code, ")". Tokens with an unknown prefix are
		// copied whole. Every token needs at least two characters for substring(0, 2).
		while (st.hasMoreTokens()) {
			String tokenStr = st.nextToken();
			String fmtStr = tokenStr.substring(0, 2);
			if (fmtStr.equalsIgnoreCase(LOCAL_CURRENCY_CODE)) {
				messageStr.append(localCurrency.getIsoCode()).append(tokenStr.substring(2, tokenStr.length()));
			} else if (fmtStr.equalsIgnoreCase(LOCAL_CURRENCY_SYMBOL)) {
				messageStr.append(localCurrency.getSymbol()).append(tokenStr.substring(2, tokenStr.length()));
			} else if (fmtStr.equalsIgnoreCase(LOCAL_CURRENCY_AMT)) {
				// Amounts and the exchange rate are formatted by I18NClient.formatNumber, which is
				// passed 2 and the request.
				messageStr.append(I18NClient.formatNumber((Number) currencyProperty.getLocalAmountProperty().getValue(), 2, request));
				messageStr.append(tokenStr.substring(2, tokenStr.length()));
			} else if (fmtStr.equalsIgnoreCase(EXCHANGE_RATE)) {
				messageStr.append(I18NClient.formatNumber((Number) currencyProperty.getExchangeRateProperty().getValue(), 2, request));
				messageStr.append(tokenStr.substring(2, tokenStr.length()));
			} else if (fmtStr.equalsIgnoreCase(BASE_CURRENCY_CODE)) {
				messageStr.append(baseCurrency.getIsoCode()).append(tokenStr.substring(2, tokenStr.length()));
			} else if (fmtStr.equalsIgnoreCase(BASE_CURRENCY_SYMBOL)) {
				messageStr.append(baseCurrency.getSymbol()).append(tokenStr.substring(2, tokenStr.length()));
			} else if (fmtStr.equalsIgnoreCase(BASE_CURRENCY_AMT)) {
				messageStr.append(I18NClient.formatNumber((Number) currencyProperty.getBaseAmountProperty().getValue(), 2, request));
				messageStr.append(tokenStr.substring(2, tokenStr.length()));
			} else {
				messageStr.append(tokenStr);
			}
		}
		return messageStr.toString();
	}
	
	/**
	 * Turns a user name into a display name in the given name format. Any exception from the user
	 * lookup or from the formatting, including an unknown user, returns the input unchanged, so
	 * text that is not a user name passes through.
	 */
	public static String getFormattedUserInfo(String possUsername, String nameDisplayFormat,
			HttpServletRequest request) throws Exception {
		
		SecurityService secService = HttpContext.getSecurityService(request);
		
		try {
			User user = secService.getUser(possUsername);
			return DisplayNameGenerator.generateDisplayName(user, nameDisplayFormat, false, request);
		} catch (Exception e) {
			return possUsername;
		}
	}
	
	/**
	 * Reparses a date string from one SimpleDateFormat pattern into another. On any failure, such
	 * as text not matching the source pattern or an invalid pattern, the error is printed to
	 * standard output and the original string is returned, so this body never throws.
	 */
	public static String convertDateFormat(String srcDateFormat, String tgtDateFormat, String strDate) throws Exception{
		try{
			SimpleDateFormat sdfSource = new SimpleDateFormat(srcDateFormat);
		    
		    //parse the string into Date object
		    Date date = sdfSource .parse(strDate);
		    
		    //create SimpleDateFormat object with desired date format
		    SimpleDateFormat sdfDestination = new SimpleDateFormat(tgtDateFormat);
		    
		    //format the date into the target pattern
		    strDate = sdfDestination.format(date);
		     
		}
		catch(Exception e){
		  System.out.println("Parse Exception : "+e);
		}
		return strDate;
	}
	
	/**
	 * Writes the amount in the system base currency. The base currency and its exchange rate come
	 * from the session's AdminService and are passed to the CurrencyId and ExchangeRate overload.
	 */
	public static void updateCurrencyProperty(CurrencyProperty currencyProperty, double amount, OpenpagesSession opSession) throws Exception {
		AdminService adminService = opSession.getAdminService();
		Currency baseCurrency = adminService.getBaseCurrency();
		CurrencyId baseCurrencyId = baseCurrency.getCurrencyId();
		ExchangeRate baseExchangeRate = adminService.getExchangeRate(baseCurrency.getCurrencyId());
		updateCurrencyProperty(currencyProperty, amount, baseCurrencyId, baseExchangeRate);
	}
	
	/**
	 * Sets local code, local amount and exchange rate; base code and base amount are not written
	 * here. new BigDecimal(double) keeps the double's exact binary value, so an amount of 0.1 is
	 * stored as 0.1000000000000000055511151231257827021181583404541015625.
	 */
	public static void updateCurrencyProperty(CurrencyProperty currencyProperty, double amount,
			CurrencyId currencyId, ExchangeRate exchangeRate) {

		int curId = (int) currencyId.getId();
		double rate = exchangeRate.getRate();

		currencyProperty.setLocalCode(curId);
		currencyProperty.setLocalAmount(new BigDecimal(amount));
		currencyProperty.setExchangeRate(new BigDecimal(rate));
	}

	/**
	 * The same three writes, with the code and rate supplied directly.
	 */
	public static void updateCurrencyProperty(CurrencyProperty currencyProperty, double amount, Integer currencyCode,
			double exchangeRate) {
		currencyProperty.setLocalCode(currencyCode);
		currencyProperty.setLocalAmount(new BigDecimal(amount));
		currencyProperty.setExchangeRate(new BigDecimal(exchangeRate));
	}
	
	/**
	 * Splits the path at its first dot into bundle name and property name, e.g. Group.Sub.Field
	 * gives bundle Group and property Sub.Field, then resolves both through the metadata service.
	 * Returns null when either name is unknown. The path must contain a dot, because indexOf
	 * returning -1 makes substring throw.
	 */
	public static PropertyTypeId getPropertyTypeId(String propertyPath, MetaDataService metadataService) 
			throws OpenpagesSessionException, OpenpagesServiceException, CacheException {

		try {
			String bundleName = propertyPath.substring(0,propertyPath.indexOf("."));
			String propertyName = propertyPath.substring(propertyPath.indexOf(".") + 1);
			//	Get property type id by looking up the path.
			BundleTypeId bundleTypeId = metadataService.getBundleTypeId(bundleName);
			PropertyTypeId propertyTypeId = metadataService.getPropertyTypeId(bundleTypeId, propertyName);	

			return propertyTypeId;
		} catch(BundleTypeNotFoundException e) {
			return null;
		} catch(PropertyTypeNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Compares a property's value with a string. A null property value matches only a null string.
	 */
	public static boolean checkPropertyValue(Property property, String value) throws Exception {
		if(property.getValue() == null) {
			if(value == null) {
				return true;
			} else {
				return false;
			}
		}
		
		EnumType enumType = property.getPropertyType().getEnumType();
		
		// if we have an enum type, check its value, else directly compare the value
		if(enumType != null) { 
			// The string is mapped to its enum integer by ObjectPropertyUtil.findEnumValue and
			// compared with the stored Integer; a string with no mapping never matches.
			Integer enumValue = ObjectPropertyUtil.findEnumValue(value, enumType);
			if(enumValue == null)
				return false;
			if(enumValue.compareTo((Integer) property.getValue()) != 0)
				return false;
			
		// if we are checking a double value
		} else if(property.getPropertyType().getDataType() == 2) {
			double spDouble; 
			try {
				spDouble = Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				return false;
			}
			if(!((Double)property.getValue()).equals(spDouble))
				return false;
			// end number data type
		} else {
			// All other types compare the value's toString with the string exactly, including
			// case.
			if(!property.getValue().toString().equals(value))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Finds the property by dotted path with findPropertyByPath. When the bundle or property type
	 * is not defined, the caller's trueIfPropertyNotFound becomes the result instead of a
	 * comparison.
	 */
	public static boolean checkPropertyValue(String propertyPath, String value, Resource resource, OpenpagesSession session, boolean trueIfPropertyNotFound) throws Exception {
		Property property;
		try {	
			property = findPropertyByPath(propertyPath, resource, session);
		} catch(BundleTypeNotFoundException e) {
			return trueIfPropertyNotFound;			
		} catch(PropertyTypeNotFoundException e) {
			return trueIfPropertyNotFound;
		}
		return checkPropertyValue(property, value);	
	}
	
	/**
	 * Same as the path overload, but the property is located by its PropertyTypeId.
	 */
	public static boolean checkPropertyValue(PropertyTypeId propertyTypeId, String value, Resource resource, OpenpagesSession session, boolean trueIfPropertyNotFound) throws Exception {
		Property property;
		try {
			property = findProperty(propertyTypeId, resource, session);
		} catch(BundleTypeNotFoundException e) {
			return trueIfPropertyNotFound;			
		} catch(PropertyTypeNotFoundException e) {
			return trueIfPropertyNotFound;
		}
		return checkPropertyValue(property,value);
	} 
	
	
	/**
	 * Resolves the registry-named field to the resource's Property, using the same two- or
	 * three-part rule as getFormattedProperty. Returns null for a null resource or an empty or
	 * malformed registry value; otherwise returns whatever resource.getProperty gives for the
	 * resolved bundle and property type ids.
	 */
	public static Property getPropertyValue(Resource object, String registryName, OpenpagesSession opSession) throws Exception {
		Property prop=null;
		if(object != null){
			String regValue = Registry.getStringValue(registryName, "");
			if (StringUtil.isGood(regValue)) {
				// [.] is a character class holding a literal dot, the same as the escaped form
				// used elsewhere.
				String[] regFields = regValue.split("[.]");

				String fieldGroupName = "";
				String fieldName = "";
				if (regFields.length == 3 || regFields.length == 2) {
					if (regFields.length == 3) {
						fieldGroupName = regFields[1];
						fieldName = regFields[2];
					} else {
						fieldGroupName = regFields[0];
						fieldName = regFields[1];
					}
					if (StringUtil.isGood(fieldGroupName) && StringUtil.isGood(fieldName)) {
						PropertyType propType = getPropertyType(fieldGroupName, fieldName, opSession);
						BundleType bundleType = opSession.getMetaDataService().getBundleType(fieldGroupName);
						prop = object.getProperty(bundleType.getBundleTypeId(), propType.getPropertyTypeId());
					}
				}
			}
		}
		return prop;
	}
	
	/**
	 * Returns a plain-text value for the registry-named field, joining multi-valued enums with
	 * valueDelimiter. The registry value is parsed here only to catch System Fields Description
	 * and Name; every other field is read again through getPropertyValue.
	 */
	public static String getPropertyValueAsString(Resource resource, String registryName, String valueDelimiter, OpenpagesSession opSession) throws Exception {
		String propertyValue = "";
		if(resource == null){
			return propertyValue;
		}
		else{
			String regValue = Registry.getStringValue(registryName, "");
			if(StringUtil.isGood(regValue)){
				String[] regFields = regValue.split("\\.");

				String fieldGroupName = "";
				String fieldName = "";
				if (regFields.length == 3 || regFields.length == 2) {
					if (regFields.length == 3) {
						fieldGroupName = regFields[1];
						fieldName = regFields[2];
					} else {
						fieldGroupName = regFields[0];
						fieldName = regFields[1];
					}
					if("System Fields".equals(fieldGroupName)){
						if("Description".equals(fieldName)) {
							propertyValue = resource.getDescription();
							return (propertyValue == null ? "" : propertyValue); 
						} else if("Name".equals(fieldName)) {
							return StringUtil.removeExtension(resource.getName());
						}
					}					
				}
			}
		}
		Property property = getPropertyValue(resource, registryName, opSession);
		if(property != null){
			PropertyType propertyType=property.getPropertyType(); 
			if (propertyType.getDataType() == 7){
				if (propertyType.getIsMultiValued()) {
					ArrayList values = (ArrayList)property.getValue();
					if(values != null){
						// Each stored value is turned into an int through its text and mapped to
						// its enum value name, not the localized label, with the delimiter put in
						// front; e.g. values 1 and 3 with names A and C and delimiter ", " build
						// ", A, C".
						for (int v = 0; v < values.size(); v++) {
							int intValue = Integer.valueOf(values.get(v).toString());
							EnumType enumType = propertyType.getEnumType();
							propertyValue = propertyValue + valueDelimiter + getEnumValName(enumType,intValue);
						}
						// The leading delimiter is cut only when text follows it, so ", A, C"
						// becomes "A, C", while an empty list never enters the loop and stays "".
						if(propertyValue.length()>valueDelimiter.length()){
							propertyValue = propertyValue.substring(valueDelimiter.length());
						}
					}
					else{
						propertyValue = "";
					}
				}
				else{
					Object value = property.getValue();
					if(value == null){
						propertyValue = "";
					}
					else{					
						// A single enum value is mapped the same way; a value not in the enum
						// yields null, which the guard below turns into "".
						int intValue = Integer.valueOf(value.toString());
						EnumType enumType = propertyType.getEnumType();
						propertyValue = getEnumValName(enumType,intValue);
					}
				}
			} else if (propertyType.getDataType() == 5){
				// Currency fields report the base amount, not the local one, in plain notation;
				// e.g. a stored 1.5E+3 becomes 1500. A null base amount leaves "".
				CurrencyProperty currProp = (CurrencyProperty)property;
				if(currProp == null){
					propertyValue = null;
					return propertyValue;
				}
				Property baseProp = currProp.getBaseAmountProperty();
				if(baseProp.getValue() != null){
					BigDecimal baseValue = new BigDecimal(baseProp.getValue().toString());
					propertyValue = baseValue.toPlainString();
				}
			} else {
				Object temp = property.getValue();
				if(temp == null){
					propertyValue = "";
				}
				else{
					propertyValue = temp.toString();
				}
			}
			// Callers get "" instead of null, e.g. when getEnumValName finds no match for a
			// single-valued enum.
			if(propertyValue == null){
				propertyValue = "";
			}
		}
		return propertyValue;
	}
	/**
	 * Scans the enum for the entry whose Integer value equals value and returns its name; returns
	 * null when enumType is null or nothing matches.
	 */
	private static String getEnumValName(EnumType enumType, int value) throws Exception{
		if(enumType != null){
			ArrayList values = enumType.getValues();
			for(int i=0;i < values.size();i++){
				EnumVal enumVal = (EnumVal)values.get(i);
				if(enumVal.getValue().equals(new Integer(value))){
					return enumVal.getName();
				}
			}
		}
		return null;
	}
	/**
	 * Looks up the field group's bundle type, then the field's property type within that bundle.
	 * The ArgUtil checks reject null arguments before any service call.
	 */
	private static PropertyType getPropertyType(String fieldGroupName, String fieldName, OpenpagesSession opSession) throws Exception {
		ArgUtil.checkForNull(fieldGroupName, "Field Group name");
		ArgUtil.checkForNull(fieldName, "Field name");
		ArgUtil.checkForNull(opSession, "Session");
		
		BundleType fieldGroupType = opSession.getMetaDataService().getBundleType(fieldGroupName);
		return opSession.getMetaDataService().getPropertyType(fieldGroupType.getBundleTypeId(), fieldName);
	}
	
	/**
	 * Gets the label for a registry-named field of objectType from NotificationReportTagClient,
	 * taking the first two dot-separated parts of the registry value as group and field. Returns
	 * "" when the value is empty or has fewer than two parts.
	 */
	public static String getPropertyLabel(String objectType, String registryName, 
			I18NService tService, LocaleId localeId, NotificationReportTagClient rtc, HttpServletRequest request) throws Exception {
		String registryValue = Registry.getStringValue(registryName, "");
		if (StringUtil.isGood(registryValue)) {
			String[] objectFieldDetail = registryValue.split("\\.");
			if(objectFieldDetail.length >= 2){
				return NotificationReportTagClient.getObjectPropertyLabel(objectType, objectFieldDetail[0], objectFieldDetail[1], request);
			}
		}
		return "";
	}
}

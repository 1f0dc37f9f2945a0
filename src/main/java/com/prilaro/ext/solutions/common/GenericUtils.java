/*
 * Static helpers for OpenPages fields: a map from field data types to Java classes, debug logging
 * of arrays and maps, parsing of date strings, typed reads and writes of field values chosen by
 * the field's DataType, and lookup of enum values by name. setValue and findValue switch on the
 * same data types, but for single enums findValue returns the value's name while setValue needs
 * the IEnumValue itself, which findEnumValue supplies. The helpers keep no state apart from the
 * public parseableTypes map.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.metadata.DataType;
import com.ibm.openpages.api.metadata.IEnumValue;
import com.ibm.openpages.api.resource.IBooleanField;
import com.ibm.openpages.api.resource.ICurrencyField;
import com.ibm.openpages.api.resource.IDateField;
import com.ibm.openpages.api.resource.IEnumField;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IFloatField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.resource.IIntegerField;
import com.ibm.openpages.api.resource.IMultiEnumField;
import com.ibm.openpages.api.resource.IStringField;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GenericUtils {
	
	/**
	 * The SPLITTABLE constants are regular expressions for String.split, so dots, commas and
	 * hyphens are escaped; the CONCATABLE constants are literal text for joining.
	 */
	public static final String SPLITTABLEDOT = "\\.";
	public static final String SPLITTABLECOMMA = "\\,";
	public static final String SPLITTABLEHIFEN = "\\-";
	public static final String SPLITTABLERESOURCENAME="::";
	public static final String VALUE = "value";
	public static final String OPERATION = "operation";
	public static final String CONCATABLEDOT = ".";
	public static final String CONCATABLECOLLON= ":";	
	static final String SPLITTABLEDOUBLE="\\:"; 
	public static final String SLASH = "/";
	private static final String CONCATABLECOMMA = ",";
	public static final String NEWLINE = "\n";	
	public static final String TYPEMRG = "MRG";
	public static final String TRIGGERCONFIGPATH = "configPath";
	
	private static final String HIFEN = "-";
	private static final String BLANK = " ";
	
	public enum BOOLEANOPERATORS {AND, OR, NOT};
	
    /**
     * A public, mutable static map filled once by the static block below. All four string types
     * map to String and the float type maps to Double; enum, multi-enum and currency types have no
     * entry, so a get on them returns null.
     */
    public static Map<DataType, Class<?>> parseableTypes=new HashMap<DataType, Class<?>>();
	static {
		
	     parseableTypes.put(DataType.STRING_TYPE, String.class);
	     parseableTypes.put(DataType.LARGE_STRING_TYPE, String.class);
	     parseableTypes.put(DataType.MEDIUM_STRING_TYPE, String.class);
	     parseableTypes.put(DataType.UNLIMITED_STRING_TYPE, String.class);		 		
		
	     parseableTypes.put(DataType.INTEGER_TYPE, Integer.class);	 
	     parseableTypes.put(DataType.FLOAT_TYPE, Double.class);	 	     
	     parseableTypes.put(DataType.BOOLEAN_TYPE, Boolean.class);	 	 
	     parseableTypes.put(DataType.DATE_TYPE, Date.class);	     
		
	}	
	
	
	
	/**
	 * Each element is logged with its index at debug level; a null array makes array.length throw
	 * NullPointerException.
	 */
	public static void logArray(String title, Object[] array){
		LoggerFactory.getLoggerFactory().getLogger().debug(" Logging: "+title);
		for (int i=0; i < array.length; i++){
			LoggerFactory.getLoggerFactory().getLogger().debug("Element: "+i+" = "+array[i]);
		}				
	}
	public static void logArray(String title, int[] array){
		LoggerFactory.getLoggerFactory().getLogger().debug(" Logging: "+title);
		for (int i=0; i <array.length; i++){
			LoggerFactory.getLoggerFactory().getLogger().debug("Element: "+i+" = "+array[i]);
		}				
	}	
	/**
	 * Each value is fetched again with map.get(key), so a key mapped to null is logged as "null".
	 */
	public static void logMap(String title, Map<String, IGRCObject> map){
		LoggerFactory.getLoggerFactory().getLogger().debug(title+" - size: "+map.size() 
				+" key-size "+map.keySet().size());
		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
		   LoggerFactory.getLoggerFactory().getLogger().debug("key: "+key+" value: "+map.get(key));
		}		
	}
	
	/**
	 * Works like logMap but accepts values of any type.
	 */
	public static void logMapObj(String title, Map<String, ? extends Object> map){
		LoggerFactory.getLoggerFactory().getLogger().debug(title+" - size: "+map.size() 
				+" key-size "+map.keySet().size());
		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
		   LoggerFactory.getLoggerFactory().getLogger().debug("key: "+key+" value: "+map.get(key));
		}		
	}	

	/**
	 * The argument is a comma-separated list of dates, each written year first and split on "/" if
	 * it contains one, otherwise on "-". Text after the first space is dropped, so "yyyy-mm-dd
	 * hh:mm" keeps only the date. Entries are not trimmed, so a space after a comma breaks the
	 * Integer parse and leaves that entry null. The other entries are still parsed.
	 */
	public static Date [] formatDate(String fieldName){
		// the convention should be yyyy-mm-dd
		String [] dates = fieldName.split(SPLITTABLECOMMA);
		Date [] result = new Date[dates.length];

		for(int i =0;i<dates.length;i++){
			String splitter = dates[i].contains(SLASH)? "/" : "-";
			
			String [] parts = dates[i].split(" ")[0].split(splitter);
			// All fields are cleared before set, so the time of day is midnight.
			Calendar cal = Calendar.getInstance();
			cal.clear();
			try{
			// Calendar months start at 0, so the parsed month is reduced by one. A missing part
			// throws ArrayIndexOutOfBoundsException, which is caught like a bad number.
			cal.set(new Integer(parts[0]).intValue(), new Integer(parts[1]).intValue()-1, new Integer(parts[2]).intValue());
			result[i] = cal.getTime();
			}catch(Exception ex){
				LoggerFactory.getLoggerFactory().getLogger().error("Bad format date: "+fieldName);
				result[i]=null;
			}
		}
		return result;
	}
	/**
	 * Returns epoch milliseconds in input order. A null entry, which formatDate leaves for a bad
	 * date, makes getTime throw NullPointerException.
	 */
	public static Long[] convertDateToLong(Date[] formattedDate){

		Long []result =  new Long[formattedDate.length];
		for(int i =0;i<formattedDate.length;i++){
			result[i]=formattedDate[i].getTime();
		}
		return result;
	}
	/**
	 * The value must already have the Java type that matches the field's data type, or the cast
	 * throws ClassCastException. Currency sets the local amount, ENUM_TYPE needs an IEnumValue
	 * rather than a name, and MULTI_VALUE_ENUM needs a List of IEnumValue. Any other type is only
	 * logged and the field stays unchanged.
	 */
	public static void setValue(IField field, Object value){

		switch(field.getDataType()){
		case BOOLEAN_TYPE:
			((IBooleanField)field).setValue((Boolean)value);
			break;
		case CURRENCY_TYPE:
			((ICurrencyField)field).setLocalAmount((Double)value);			
			break;		
		case DATE_TYPE:
			((IDateField)field).setValue((Date)value);			
			break;
		case FLOAT_TYPE:
			((IFloatField)field).setValue((Double)value);			
			break;		
		case INTEGER_TYPE:
			((IIntegerField)field).setValue((Integer)value);			
			break;		
		case LARGE_STRING_TYPE:
			((IStringField)field).setValue((String)value);			
			break;		
		case UNLIMITED_STRING_TYPE :
		case STRING_TYPE :
			((IStringField)field).setValue((String)value);			
			break;
		case MEDIUM_STRING_TYPE :
			((IStringField)field).setValue((String)value);	
			break;
		case ENUM_TYPE:
			LoggerFactory.getLoggerFactory().getLogger().debug("IEnumValue: "+((IEnumValue)value).getName());
			((IEnumField)field).setEnumValue((IEnumValue)value);
			LoggerFactory.getLoggerFactory().getLogger().debug("human value: "+((IEnumValue)value).getName());			
			break;
		case MULTI_VALUE_ENUM:
			((IMultiEnumField)field).setEnumValues((List<IEnumValue>)value);
			break;
		default:
			LoggerFactory.getLoggerFactory().getLogger().debug(field.getName()+ " is of a unknown Type: "+field.getDataType());
			break;
		}		
	}
	/**
	 * Only ENUM_TYPE is converted, to the enum value's name; any other value is returned as it is.
	 */
	public static Object convertToDataType(DataType dt, Object value){
		switch (dt){
		case ENUM_TYPE:
			return ((IEnumValue)value).getName();
		default:
				return value;
		}
	}
	
	/**
	 * Mirrors setValue, but a single enum returns its name, or null when no value is set, while a
	 * multi-enum returns the IEnumValue list itself. Unlisted types return null after a debug log.
	 */
	public static Object findValue(IField field){

		switch(field.getDataType()){
		case BOOLEAN_TYPE:
		return ((IBooleanField)field).getValue();	
		case CURRENCY_TYPE:
			return ((ICurrencyField)field).getLocalAmount();			
		case DATE_TYPE:
			return ((IDateField)field).getValue();			
		case FLOAT_TYPE:
			return ((IFloatField)field).getValue();			
		case INTEGER_TYPE:
			return ((IIntegerField)field).getValue();			
		case LARGE_STRING_TYPE:
			return ((IStringField)field).getValue();			
		case UNLIMITED_STRING_TYPE :
		case STRING_TYPE :
			return ((IStringField)field).getValue();
		case MEDIUM_STRING_TYPE :
			return ((IStringField)field).getValue();	
		case ENUM_TYPE:
			IEnumValue value;
			return (value =((IEnumField)field).getEnumValue()) == null? null:value.getName();			
		case MULTI_VALUE_ENUM:
			return ((IMultiEnumField)field).getEnumValues();
		default:
				LoggerFactory.getLoggerFactory().getLogger().debug(field.getName()+ " is of a unknown Type: "+field.getDataType());
				return null;
		}		
	}
	
	/**
	 * Linear scan of the field definition's enum values using exact, case-sensitive equals;
	 * returns null when no name matches.
	 */
	public static IEnumValue findEnumValue(IField field, String toConvert){
		
		for(IEnumValue enumValue : field.getFieldDefinition().getEnumValues()){
			
			if(enumValue.getName().equals(toConvert)){
				return enumValue;
			}
		}
		return null;
	}	
	
	/**
	 * Names with no matching enum value are skipped without notice, so the list can be shorter
	 * than the input; the order follows the input.
	 */
	public static List<IEnumValue> findEnumValues(IField field, String [] toConvert){

		List<IEnumValue> result = new ArrayList<IEnumValue>();
		for(String name: toConvert){
			IEnumValue  enumValue;
			if((enumValue=findEnumValue(field, name)) != null)
				result.add(enumValue);
		}
		return result;
	}	
	

	/**
	 * Names are joined with a bare comma: values A and B give "A,B", and an empty list gives "".
	 */
	public static String multiEnumToString(List<IEnumValue> values){
		String result="";
		for(IEnumValue value: values){
			if(!result.equals(""))
				result+= CONCATABLECOMMA;
			result+=value.getName();
		}
		return result;
	}
	
}

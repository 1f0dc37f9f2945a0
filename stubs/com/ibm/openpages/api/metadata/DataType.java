package com.ibm.openpages.api.metadata;

/** Stand-in for the host's field data types, as the callers test them; ID_TYPE is a query's id column. */
public enum DataType {
	STRING_TYPE, LARGE_STRING_TYPE, MEDIUM_STRING_TYPE, UNLIMITED_STRING_TYPE, INTEGER_TYPE, FLOAT_TYPE, BOOLEAN_TYPE,
	DATE_TYPE, CURRENCY_TYPE, ENUM_TYPE, MULTI_VALUE_ENUM, ID_TYPE
}

/*
 * Decides one parsed condition. The parser's left comparator is compared with its value to
 * compare, using the parser's current/original flags. The resulting int array is then mapped to a
 * boolean through the parser's numeric operator code.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Evaluates a single condition by comparing the left comparator with the value to compare and applying the operator.
 * 
 * @see ConditionParser
 * @see ConditionExpressionParser
 * 
 */
public class Condition {

	enum sideToProcess {
		LEFT, RIGHT
	}

	private ConditionParser conditionParser;

	Log logger = LoggerFactory.getLoggerFactory().getLogger();
        
    private String name;

	private List<Integer> desirableResults;

	public Condition(String expression, ConditionParser condParser) {

		setConditionParser(condParser);
	}

	/**
	 * The parser's field must be non-null, because its data type is read here before evaluation.
	 */
	public boolean parse() throws Exception {

		logger.debug("Entrando em evaluate");
		logger.debug("Field datatype: " + getConditionParser().getField().getDataType());

		return evaluateAsParseable();
	}

	/**
	 * Each row becomes 0 if any of its entries is 0, otherwise -1; example {{-1,0},{1,-1}} gives
	 * {0,-1}.
	 */
	private Integer[] reduceToUnidimensional(final Integer[][] toCompare) {
		logger.debug("Entrando em reduceToUnidimensional");

		Integer[] tmpresult = new Integer[toCompare.length];
		for (int i = 0; i < toCompare.length; i++) {
			boolean linha = false;
			for (int j = 0; j < toCompare[i].length; j++) {
				linha = linha || toCompare[i][j] == 0;
			}
			logger.debug("linha: " + linha);

			tmpresult[i] = linha ? 0 : -1;
		}
		GenericUtils.logArray("tmpResult in reduceToUnidimensional", tmpresult);
		return tmpresult;

	}

	/**
	 * @return
	 * @throws Exception
	 */
	private boolean evaluateAsParseable() throws Exception {
		logger.debug("Entrando em evaluateAsParseable");

		// The array holds one result per value on the right side, so list operators see every
		// value.
		int[] comparableValues = getConditionParser().getLeftComparator().compareTo(

				getConditionParser().getValueToCompare(),

				getConditionParser().getIsLeftCurrent(), getConditionParser().getIsRightCurrent());
		GenericUtils.logArray("ComparableValues ", comparableValues);
		return isTrue(comparableValues);

	}

	// Applies the condition operator to the comparison results (0 means equal).
	private boolean isTrue(int[] comparableResult) {
		logger.debug("Entrando em isTrue");

		GenericUtils.logArray("ComparableResult: ", comparableResult);
		boolean tmpresult = false;
		// Codes 1 to 6 test the first result as =, !=, <, <=, > and >=. Code 9 is true if any
		// result is 0, and code 10 only if none is. Code 8 needs two results with the first >= 0
		// and the second <= 0: 5 against "1,10" gives {1,-1} and so true. Any other code gives
		// false.
		switch (getConditionParser().getOperator()) {

		case 1:
			return (comparableResult[0] == 0);
		case 2:

			return (comparableResult[0] != 0);
		case 3:
			return (comparableResult[0] < 0);
		case 4:
			return (comparableResult[0] <= 0);
		case 5:

			return (comparableResult[0] > 0);
		case 6:
			return (comparableResult[0] >= 0);

		case 9:
			for (Integer result : comparableResult) {
				tmpresult = tmpresult || (result != null && result == 0);
			}
			return tmpresult;

		case 10:
			tmpresult = true;
			for (Integer result : comparableResult) {
				tmpresult = tmpresult && (result != null && result != 0);
			}
			return tmpresult;
		case 8:
			return comparableResult.length >= 2 && comparableResult[0] >= 0 && comparableResult[1] <= 0;
		}
		return false;

	}

	public List<Integer> getDesirableResults() {
		return desirableResults;
	}

	public void setDesirableResults(List<Integer> desirableResults) {
		this.desirableResults = desirableResults;
	}

	@Override
	public String toString() {
		return "Condition [Name =" + getName() + "]";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ConditionParser getConditionParser() {
		return conditionParser;
	}

	public void setConditionParser(ConditionParser conditionParser) {
		this.conditionParser = conditionParser;
	}
}

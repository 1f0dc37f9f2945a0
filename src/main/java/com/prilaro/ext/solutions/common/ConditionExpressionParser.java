package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConditionExpressionParser {
	private static Map<String, GenericUtils.BOOLEANOPERATORS> booleanDeciders = new HashMap<String, GenericUtils.BOOLEANOPERATORS>();

	static {
		// Tokens matching these become boolean operators; "@@" stands for AND.
		booleanDeciders.put("!", GenericUtils.BOOLEANOPERATORS.NOT);
		booleanDeciders.put("@@", GenericUtils.BOOLEANOPERATORS.AND);
		booleanDeciders.put("||", GenericUtils.BOOLEANOPERATORS.OR);
	}

	private Criteria criteria;

	private String expressionToParse;

	public ConditionExpressionParser(Criteria criteria) {
		setCriteria(criteria);
	}

	/**
	 * Exacts the expression and send to the expressionParser. It has to parse the return of the ExpressionParser.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Boolean parse() throws Exception {
		String criteriaToParse = getCriteria().getName();

		// The expression is read from the trigger attribute named after the criteria itself.
		setExpressionToParse((String) getCriteria().getTriggerAttributes().get(criteriaToParse));

		if (getExpressionToParse() == null) {
			GenericUtils.logArray("Attributes on Criteria", getCriteria().getTriggerAttributes().keySet().toArray());
			throw new Exception(criteriaToParse + " must be informed");
		}
		ExpressionParser expParser = new ExpressionParser(getExpressionToParse());
		expParser.parse();

		return parseConditions(expParser.getParsedExpression());

	}

	/**
	 * Creates the boolean operator and go through the conditions parsing all of them
	 * 
	 * @param parsedExpression
	 * @return
	 * @throws Exception
	 */
	private Boolean parseConditions(LinkedList<String> parsedExpression) throws Exception {
		List<Object> booleanToParse = new LinkedList<Object>();
		for (String token : parsedExpression) {
			GenericUtils.BOOLEANOPERATORS oper = booleanDeciders.get(token);
			if (oper != null) {
				booleanToParse.add(oper);
				continue;
			}

			// NOTE it is only a condition if it has more then one digit, otherwise it is considered a symbol.

			LoggerFactory.getLoggerFactory().getLogger().debug("parsing: " + token + " result: " + (token.length() > 1 ? parseCondition(token) : ""));

			// Single-character tokens such as parentheses pass through as symbols; longer ones are
			// evaluated as conditions, so each condition is parsed twice while debug logging
			// builds its message.
			booleanToParse.add(token.length() > 1 ? parseCondition(token) : token);
		}
		BooleanParser bparser = new BooleanParser(booleanToParse);
		GenericUtils.logArray("booleanparser", booleanToParse.toArray(new Object[booleanToParse.size()]));
		LoggerFactory.getLoggerFactory().getLogger().debug("booleanparser " + getExpressionToParse() + "  result: " + bparser.parse());

		// parse runs twice here, once inside the log message above and once for the returned
		// value.
		return bparser.parse();
	}

	/**
	 * Parse the conditions. From a String Expression to a ConditionParser and passe it to a Condition to be evaluate.
	 * 
	 * @param expression
	 * @return
	 * @throws Exception
	 */
	private Boolean parseCondition(final String expression) throws Exception {
		ConditionParser condParser = new ConditionParser(expression, getCriteria());
		condParser.parse();

		Condition condition = new Condition(expression, condParser);
		LoggerFactory.getLoggerFactory().getLogger().debug("Parsing " + expression + " result: " + condition.parse());
		// The condition is evaluated again after the debug line already evaluated it.
		return condition.parse();
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public String getExpressionToParse() {
		return expressionToParse;
	}

	public void setExpressionToParse(String expressionToParse) {
		this.expressionToParse = expressionToParse;
	}

}

package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * Evaluates a token list of Booleans, GenericUtils.BOOLEANOPERATORS values and "(" / ")" strings.
 */
public class BooleanParser {
	
	/**
	 * The expression that will be parsed by the class. I use a list of object as this could 
	 * be : ( true | false | AND | OR | brackets)
	 * Those elements are alternated starting and closing with Boolean object, and logical operators 
	 * identified as AND | OR | NOT 
	 */
	private List<Object> toParse;
	
	public BooleanParser(List<Object> toParse) {
		this.setToParse(toParse);
	}
	
	public Boolean parse() {
			//Remove the parenthesis
			List<Object> tmpresult = parseParentesis(this.toParse);
			//Return the result
			return resolveBooleanExpression(tmpresult);
	}

	private List<Object> parseParentesis(List<Object> toParse) {
		// Find out the parentheses and put each in a list
		for (int i = 0; i < toParse.size(); i++) {
			//Found a close parenthesis, need to go back to find the closed Open and retrieve the sublist
			if (toParse.get(i).equals(")")) {
				List<Object> tmpresult;
				//Go back to identify the parenthesis open
				for (int j = i; j >= 0; j--) {
					// Scanning back from the first ")" finds the nearest "(", which is the
					// innermost group; that group is replaced by its value and the scan starts
					// over.
					if (toParse.get(j).equals("(")) {
						//Identified the paranthenthesis between j and i. Let s extract the sublist and reevaluate 
						//with new element replacing parenthesis block
						tmpresult = new LinkedList<Object>();
						//add elements before
						if (j>0)
							tmpresult.addAll(toParse.subList(0, j));
						//add the result of the substring
						tmpresult.add(resolveBooleanExpression(toParse.subList(j+1, i)));
						//add remeaning elements
						if (i+1<toParse.size())
							tmpresult.addAll(toParse.subList(i+1, toParse.size()));
						return this.parseParentesis(tmpresult);
					}
				}
			}

		}
		//Nothing to be done here
		return toParse;
	}

	/**
	 * Resolve a flat list of booleans joined by AND, OR and NOT operators
	 * @param subList
	 * @return the resulting boolean
	 */
	private Boolean resolveBooleanExpression(List<Object> subList) {
		Boolean initialStatus =null;
		GenericUtils.BOOLEANOPERATORS pendingOperator =null;
		Boolean isNegating=false;

		//Return immediately
		if (subList.size()==1) {
			// A single token must already be a Boolean, or the cast fails.
			return (Boolean) subList.get(0);
		}
		
		for (Object obj:subList) {
			//Retrieve non boolean object
			if (obj instanceof GenericUtils.BOOLEANOPERATORS) {
				//Got a Not. Signal a negation
				if (obj.equals(GenericUtils.BOOLEANOPERATORS.NOT))
					isNegating=true;
				//Got AND or OR
				else {
					pendingOperator=(GenericUtils.BOOLEANOPERATORS) obj;
				}
			} else {
				// Operators are applied strictly left to right with no precedence, e.g. true OR
				// false AND false gives false.
				initialStatus = processStatus(initialStatus, isNegating, pendingOperator,(Boolean) obj);
				//Reset the status of operators nad negation 				
				isNegating = false;
				// This always clears the operator, because it is set to null whether or not it was
				// null.
				pendingOperator= pendingOperator!=null? null:pendingOperator;
				
			}
		}

		return initialStatus;
	
	}

	private Boolean processStatus(Boolean initialStatus, Boolean isNegating,GenericUtils.BOOLEANOPERATORS pendingOperator, 
			Boolean booleanToParse) {
		Boolean tmpresult;
		//Negate the boolean
		tmpresult = isNegating ? !booleanToParse:booleanToParse;
		LoggerFactory.getLoggerFactory().getLogger().debug("IsNegating: " + isNegating + "-BooleanToParse: " + booleanToParse + 
				"-tmpResult: " + tmpresult);

		//We are still in initializing mode
		return  initialStatus==null ? tmpresult:decideExpression(initialStatus, pendingOperator, tmpresult);
	
	}

	private Boolean decideExpression(Boolean initialStatus,
			GenericUtils.BOOLEANOPERATORS pendingOperator, Boolean tmpresult) {
		// An operator missing between two values throws a NullPointerException here.
		return pendingOperator.equals(GenericUtils.BOOLEANOPERATORS.AND)? (initialStatus && tmpresult):(initialStatus || tmpresult);
	}

	public List<Object> getToParse() {
		return toParse;
	}

	public void setToParse(List<Object> toParse) {
		this.toParse = toParse;
	}
	

}

package com.prilaro.ext.solutions.common;

import com.prilaro.aurora.common.logging.LoggerFactory;

import java.util.LinkedList;

/**
 * Splits a boolean expression string into tokens: condition text, single-character tokens '(', ')'
 * and '!', and the two-character operators "@@" and "||".
 */
public class ExpressionParser {
	
	private String expressionToParse;
	private LinkedList<String> parsedExpression = new LinkedList<String>();
	
	/**
	 * The constructor only stores the text; parse must be called before the token list is filled.
	 */
	public ExpressionParser(String expresssion){
		setExpressionToParse(expresssion);
	}
	
	/*
	 * This is a simple expression parser. It store the parsed expression in an instance variable
	 * This method has a lot of logic. This is to accommodate for both a simple use like this
	 *   "true" which will have <b>only one</b> element in the stored list as well as expressions
	 *   with parentheses, '!' and the two-character operators "@@" and "||".
	 */
	public void parse(){
		
		//These two string serve as buffers.
		String operator="";
	    String condString="";
		// Calling parse twice appends a second set of tokens to the same list, because the list is
		// never cleared. A null expression fails here.
		for(char chr: getExpressionToParse().toCharArray()){
		  if(chr!='(' && chr!=')'&& chr!='!'){
			  if(chr=='@' || chr == '|'){
			    operator=operator.concat(String.valueOf(chr));
			    // Any two operator characters close an operator, so "@|" is also emitted as one
			    // token. Example: "a@@b" gives [a, @@, b].
			    if(operator.length()==2){
			      getParsedExpression().add(operator);
			      operator="";			    	
			    }else{
			    	// On the first operator character, the pending condition text is flushed so
			    	// that it comes before the operator token.
			    	if(condString.length()>0){
					getParsedExpression().add(condString);
					condString="";			    		
			    	}
			    }
			  }else{//then its a condString
			    condString=condString.concat(String.valueOf(chr));
			  }
		  }else{										
			  // Brackets and '!' end any pending condition. Example: "!(x)" gives [!, (, x, )].
			  if(condString.length()>0){
			      getParsedExpression().add(condString);
			      condString="";			    	
			  } 
			  getParsedExpression().add(String.valueOf(chr));
		  }			
		}		
		// A trailing single '@' or '|' left in the operator buffer is dropped without warning.
		if(condString.length()>0){
			getParsedExpression().add(condString);
		}
	}
	public String getExpressionToParse() {
		return expressionToParse;
	}
	public void setExpressionToParse(String expressionToParse) {
		this.expressionToParse = expressionToParse;
	}
	public LinkedList<String> getParsedExpression() {
		// Every access logs the list at debug level, including the internal calls made during
		// parse.
		LoggerFactory.getLogger().debug("parsedExpression: "+parsedExpression);
		return parsedExpression;
	}
	public void setParsedExpression(LinkedList<String> parsedExpression) {
		this.parsedExpression = parsedExpression;
	}	
	
	

}

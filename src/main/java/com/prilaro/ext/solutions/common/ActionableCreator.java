/*
 * Creates Actionable objects: getInstance picks a concrete creator from the actionable name, and
 * the caller then calls createActionable on it; subclasses share findWhen to read the optional
 * "when" parameter.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.trigger.AbstractEventHandler;

import java.util.Map;

public abstract class ActionableCreator {

	private static final CharSequence SETTABLE = "settable";
	
	private Criteria criteria;
	private String actionableString;
	private Context context;
	
	/**
	 * handle when
	 */
	protected static final String WHEN = "when";
	
	/**
	 * A name containing "settable" anywhere, case-sensitively, gets a SettableCreator; any other
	 * name gets a ThrowableCreator, the only kind given the event handler. A null name throws
	 * NullPointerException at contains.
	 */
	protected static ActionableCreator getInstance(
			final Criteria criteria,
			final String actionable,
			final Context context,
			final AbstractEventHandler eventHandler) {
		
		ActionableCreator returnCreator = null;
		if ( actionable.contains(SETTABLE)) {
			returnCreator =  new SettableCreator(criteria, actionable, context);
		} else {
			returnCreator = new ThrowableCreator(criteria, actionable, context, eventHandler);
		}
		return returnCreator;
	}
	
	protected ActionableCreator(final Criteria criteria, final String actionableString, final Context context) {
		setCriteria(criteria);
		setActionableString(actionableString);
		setContext(context);
	}
	
	/**
	 * Missing or null gives true; otherwise the value must be a String or the cast throws
	 * ClassCastException, and only "true" in any case gives true, e.g. "TRUE" gives true and "yes"
	 * gives false.
	 */
	protected Boolean findWhen(final Map<String, Object> parametersToSettable) {
		final Object result = parametersToSettable.get(ActionableCreator.WHEN);
		return (result == null) ? true : Boolean.valueOf((String)result);
	}

	public String getActionableString() {
		return actionableString;
	}

	public void setActionableString(final String actionableString) {
		this.actionableString = actionableString;
	}

	public abstract Actionable createActionable() throws Exception;

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(final Criteria criteria) {
		this.criteria = criteria;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(final Context context) {
		this.context = context;
	}
}

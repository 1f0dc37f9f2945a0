/*
 * Turns a criteria's trigger attributes into Actionable objects appended to the criteria's
 * actionable list. parse scans once for keys containing the criteria name plus ".settable" and
 * then once for ".throwable", so settables always precede throwables in the list; each match
 * yields a name that ActionableCreator.getInstance turns into a creator.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.trigger.AbstractEventHandler;

import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

public class ActionableParser  {

	private final static String SETTABLE = "settable";
	private final static String THROWABLE = "throwable";
	private Criteria criteria;
	private Context context;
	private AbstractEventHandler eventHandler;

	
	public ActionableParser( final Criteria criteria, final Context context, final AbstractEventHandler eventHandler) {
		this.criteria = criteria;
		this.context = context;
		this.eventHandler = eventHandler;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
	
	public void parse() throws Exception {
		
		// An existing list is kept, so a repeated parse appends to it rather than replacing it.
		if ( getCriteria().getActionables() == null ) {
			getCriteria().setActionables( new LinkedList<Actionable>());
		}
		
		// settables first
		LoggerFactory.getLoggerFactory().getLogger().debug("creating settables");
		String toFind = this.getCriteria().getName() + "." + SETTABLE;
		parseActionables(toFind);

		// now for the throwables
		LoggerFactory.getLoggerFactory().getLogger().debug("creating throwables");
		toFind = this.getCriteria().getName() + "." + THROWABLE; 
		parseActionables(toFind);
	}

	private void parseActionables(String toFind) throws Exception {

		String finding = "initialState";
		Criteria localCriteria = getCriteria();

		// keys are processed in sorted order; keys of an actionable already created are skipped
		Set<String> toCheck = new TreeSet<String>(localCriteria.getTriggerAttributes().keySet());
		for ( String str : toCheck ) {
			LoggerFactory.getLoggerFactory().getLogger().debug("working on " + str );
			// With criteria name C, sorted keys C.settable1.a, C.settable1.b and C.settable2.a
			// create settable1, skip the second key because it contains ".settable1.", then create
			// settable2; only the last created name is compared, so skipping relies on the TreeSet
			// keeping one name's keys adjacent.
			if ( str.contains(toFind) && ! str.contains("." + finding + ".")) {
				ActionableCreator creator = ActionableCreator.getInstance(getCriteria(), (finding = findActionableName(str)), getContext(), getEventHandler());
				LoggerFactory.getLoggerFactory().getLogger().debug("actionable String: " + creator.getActionableString() );
				getCriteria().getActionables().add(creator.createActionable());
			}
		}
	}
	
	/**
	 * Takes the text between the first and second dot, e.g. "settable1" from "C.settable1.a", so
	 * it is the actionable segment only when the criteria name has no dot; a key lacking a second
	 * dot makes substring throw StringIndexOutOfBoundsException.
	 */
	private String findActionableName(String str) {
		String tmpreturn = str.substring(str.indexOf(".") + 1, str.indexOf(".", str.indexOf(".") + 1));
		LoggerFactory.getLoggerFactory().getLogger().debug("returning from " + str + "  = " + tmpreturn );
		return tmpreturn;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public AbstractEventHandler getEventHandler() {
		return eventHandler;
	}

	public void setEventHandler(AbstractEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}
	

}

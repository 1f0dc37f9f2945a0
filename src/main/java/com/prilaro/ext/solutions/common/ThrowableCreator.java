/*
 * Builds a ThrowableException actionable from the criteria's trigger attributes whose keys contain
 * "<criteria name>.<actionable string>.". Keys are visited in sorted order, so the complementary
 * message is the text of the "string" keys and the resolved values of the "property" keys, joined
 * in that order.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.metadata.DataType;
import com.ibm.openpages.api.trigger.AbstractEventHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ThrowableCreator extends ActionableCreator {
	
	private static final String ERRMSG = "errormessage";
	private static final CharSequence ERRMSGPROP = "property";
	private static final CharSequence STRING = "string";
	private static final String THROWABLEMESSAGE = "throwableMessage";
	private static final String COMPLEMENTARMESSAGE = "complementarMessage";
	private static final String NOTDEFINEDMESSAGE = " could not be defined";
	private AbstractEventHandler eventHandler;

	public ThrowableCreator(Criteria criteria, String throwableName, Context context, AbstractEventHandler eventHandler)
	{
		super(criteria, throwableName, context);
		setEventHandler(eventHandler);
	}
	
	@Override
	public Actionable createActionable() throws Exception
	{
		Map<String, Object> toBuild = parseParametersToSettable();
		
		return new ThrowableException(getActionableString(), findWhen(toBuild), (String)toBuild.get(THROWABLEMESSAGE),
				toBuild.get(COMPLEMENTARMESSAGE), getContext(), getEventHandler());
	}
	
	private Map<String, Object> parseParametersToSettable() throws Exception
	{
		Map<String, Object> tmpreturn = new HashMap<String, Object>();
		StringBuffer buf = new StringBuffer();
		
		String subname = "";
		// Copying the keys into a TreeSet gives a sorted order, which decides the order of the
		// parts in the message.
		Set<String> orderedSet = new TreeSet<String>(getCriteria().getTriggerAttributes().keySet()); 
		for(String key : orderedSet){
			if(key.contains(subname = (getCriteria().getName() + "." + getActionableString() + ".")))
			{
				if(key.equals(subname + "when"))
				{
					tmpreturn.put("when", (String)getCriteria().getTriggerAttributes().get(key));
				}
				// The errormessage key becomes the main message and skips the checks below, so it
				// never adds to the complementary text.
				if(key.equals(subname + ERRMSG)){
					tmpreturn.put(THROWABLEMESSAGE, getCriteria().getTriggerAttributes().get(key));
					continue;
				}
				// A key containing both "property" and "string" adds both the field value and the
				// raw text.
				if(key.contains(ERRMSGPROP))
				{
					//We now need to find the value for the property.
					buf.append(findValueForField((String)getCriteria().getTriggerAttributes().get(key)));
				}
				if(key.contains(STRING))
				{
					buf.append((String) getCriteria().getTriggerAttributes().get(key));
				}
			}
		}
		
		tmpreturn.put(COMPLEMENTARMESSAGE, buf.toString());
		return tmpreturn;
	}

	private String findValueForField(String fieldName) throws Exception
	{
		// The attribute value is split on "::" and resolved to a field. Multi-value enums are
		// joined by multiEnumToString, and any other value uses toString.
		ResourceAndField resourceAndField = getCriteria().formatField(fieldName.split("::"));
		Object value = GenericUtils.findValue(resourceAndField.getField());
		return 
				resourceAndField.getField().getDataType() == DataType.MULTI_VALUE_ENUM ? 
						GenericUtils.multiEnumToString((List)value) : value.toString();
	}

	public AbstractEventHandler getEventHandler() {
		return eventHandler;
	}

	public void setEventHandler(AbstractEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

}

/*
 * Builds a Settable actionable from a criteria's trigger attributes. parseParametersToSettable
 * scans the attribute keys that contain "<criteriaName>.<actionableString>." and collects three
 * things from them: a when condition, the target field, and the valuetoset entries.
 * buildValueToSet turns those entries into ValueToSetDecider instances through
 * ValueToSetDecider.getInstance. createActionable then passes all of it, together with the
 * context, to the Settable constructor.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.resource.IField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SettableCreator extends ActionableCreator {

	private static final String FIELD = "field";
	static final String VALUETOSET = "valuetoset";

	public SettableCreator(Criteria criteria, String actionableString, Context context){
		super(criteria, actionableString, context);


	}

	@Override
	public Actionable createActionable() throws Exception{
		Map<String, Object> parametersToSettable = parseParametersToSettable();
		GenericUtils.logMapObj("parametersToSettable: ", parametersToSettable);
		LoggerFactory.getLoggerFactory().getLogger().debug("Creating Settable for : "+this.getCriteria().getName());
		// The casts match what parseParametersToSettable stored: FIELD holds a ResourceAndField
		// and VALUETOSET holds a list of deciders.
		return new Settable(getActionableString(), findWhen(parametersToSettable), (ResourceAndField)parametersToSettable.get(FIELD), parametersToSettable.get(VALUETOSET), this.getContext());
	}

	private Map<String, Object> parseParametersToSettable()
			throws Exception {
		Map<String, Object> tmpreturn = new HashMap<String, Object>();
		Map<String, String> subValueToSet = new HashMap<String, String>();
		ResourceAndField rf = null;
		String subname = "";
		// The TreeSet visits keys in lexical order, so for example "C1.A.field" is seen before
		// "C1.A.valuetoset".
		Set<String> orderedSet = new TreeSet<String>(this.getCriteria().getTriggerAttributes().keySet());
		for (String str : orderedSet){
			LoggerFactory.getLoggerFactory().getLogger().debug("orderedset: " + str);
			// With criteria "C1" and actionable "A", subname is "C1.A.", and contains matches that
			// prefix anywhere in the key.
			if (str.contains(subname=this.getCriteria().getName()+"."+this.getActionableString()+".")){
				if (str.equals(subname+"when"))
					tmpreturn.put("when", this.getCriteria().getTriggerAttributes().get(str));
				
				if (str.equals(subname+FIELD)) {
					// The attribute value is split on "::" and the parts are passed to
					// formatField, so "X::Y" becomes ["X","Y"].
					tmpreturn.put(FIELD, rf=this.getCriteria().formatField(((String)this.getCriteria().getTriggerAttributes().get(str)).split("::")));
				} else if (str.contains(VALUETOSET)){
					String value;
					subValueToSet.put(str, (value=(String)this.getCriteria().getTriggerAttributes().get(str)));
					LoggerFactory.getLoggerFactory().getLogger().debug("Adding subValueToSet: "+str+" value: "+value+" subValueToSet.count: "+subValueToSet.size()+" - "+subValueToSet.keySet().size());
				}
			}
		}
		// rf is dereferenced here, so a matching field key must be present among the trigger
		// attributes.
		LoggerFactory.getLoggerFactory().getLogger().debug("ValueToSet: subname="+subname+" field="+rf.getField()+" subValueToSet:  - size: "+subValueToSet.size()+" key-size "+subValueToSet.keySet().size());
		GenericUtils.logMapObj("subValueToSet ", subValueToSet);
		tmpreturn.put(VALUETOSET, buildValueToSet(subname, rf.getField(), subValueToSet));
		
		GenericUtils.logMapObj("tmpreturn Map", tmpreturn);
		GenericUtils.logMapObj("subValueToSet", subValueToSet);
		return tmpreturn;
	}

	private List<ValueToSetDecider> buildValueToSet(String subname, IField field, Map<String, String> subValueToSet) throws Exception {
		List<ValueToSetDecider> valueToSetDeciders = ValueToSetDecider.getInstance(subname, this.getCriteria(), field, subValueToSet);
		return valueToSetDeciders;
	}

}

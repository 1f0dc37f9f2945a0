/*
 * Holds the state for one named trigger criteria: its raw trigger attributes, a map of resources
 * keyed by alias, an accumulated validity flag and the actions to run once the criteria is
 * evaluated. Conditions resolve fields and comparables against the resources map through
 * formatField and formatComparator. Their results are folded into the validity flag with
 * validWithOr or validWithAnd. parseActionablesDependingState then runs the actions for that
 * outcome and saves every resource they touched. equals and hashCode depend on the name alone.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IGRCObject;
import com.ibm.openpages.api.service.IResourceService;
import com.ibm.openpages.api.service.ServiceFactory;
import com.ibm.openpages.api.trigger.AbstractEventHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Criteria implements Cloneable{


	private String name;
	private Map<String,String> triggerAttributes;
	/**
	 * Keyed by the text before "::" in a field reference. checkOutResource and refreshResourcesMap
	 * replace its values in place.
	 */
	private Map<String,IGRCObject> resourcesMap = new HashMap<>();
	/**
	 * Null means no condition has been folded in yet; the validWith methods choose their starting
	 * value from this.
	 */
	private Boolean valid = null;
	private List<Actionable> actionables;
	/**
	 * Resources collected from the actionables and saved together at the end of
	 * parseActionablesDependingState. The list is not cleared there, so it keeps growing across
	 * calls on the same instance.
	 */
	private List<IGRCObject> transientResources = new LinkedList<>();
	
	
	public Criteria(String name,Map<String,String> triggerAttributes){
		setName(name);
		setTriggerAttributes(triggerAttributes);
	}
	
	@Override
	public Criteria clone(){
		// The clone gets a copied name but shares the same trigger attribute map and resources map
		// objects with this instance. Its validity, actionables and transient resources start
		// fresh.
		Criteria result = new Criteria(new String(getName()), 
				this.getTriggerAttributes());
		result.setResourcesMap(getResourcesMap());
		return result;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Map<String,String> getTriggerAttributes() {
		return triggerAttributes;
	}
	public void setTriggerAttributes(Map<String,String> map){
		this.triggerAttributes = map;
	}

	public Map<String,IGRCObject> getResourcesMap() {
		return resourcesMap;
	}

	public void setResourcesMap(Map<String,IGRCObject> resourcesMap) {
		this.resourcesMap = resourcesMap;
	}

	/**
	 * objectField needs two elements, and objectField[1] must contain a ':' because the debug
	 * lines read both parts of its split. The whole second element, group and name together, is
	 * passed to getField. On failure the resources map is logged and the exception rethrown.
	 */
	public ResourceAndField formatField(String[] objectField) throws Exception{
		LoggerFactory.getLoggerFactory().getLogger().
		debug("Map keys: " + getResourcesMap().keySet());
	LoggerFactory.getLoggerFactory().getLogger().
		debug("Map values: " + getResourcesMap().values());
	
		LoggerFactory.getLoggerFactory().getLogger().
			debug("formatField: "+objectField[0]+"::"+
					objectField[1]);
		IGRCObject resource = getResourcesMap().get(objectField[0]);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("resourceMap contains: "+ objectField[0] +" : "+getResourcesMap().containsKey(objectField[0]));
		LoggerFactory.getLoggerFactory().getLogger().
			debug("resource value: "+resource);
		String[] secondSplit = objectField[1].split(EmailConstants.FIELD_DELIM);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("Field group: "+ secondSplit[0]);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("Field name: "+ secondSplit[1]);
		
		try{
			return new ResourceAndField(resource,resource.getField(objectField[1]));
		}catch(Exception ex){
			GenericUtils.logMap("Criteria: "+getName()+" ResourcesMap",getResourcesMap());
			throw ex;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}


	/**
	 * Two criteria with the same name are equal whatever their attributes or resources, which
	 * matches hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Criteria other = (Criteria) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
	public Boolean isValid(){
		return valid;
	}
	
	public void setValid(Boolean valid){
		this.valid = valid;
	}
	
	/**
	 * Starting from false makes the first call store the parsed value itself; later calls OR into
	 * it, so false then true gives true.
	 */
	public void validWithOr(Boolean parsed){
		if(valid == null){
			valid = false;
		}
		setValid(isValid() || parsed);
	}
	
	/**
	 * Starting from true makes the first call store the parsed value; any single false keeps the
	 * result false, so true, false, true gives false.
	 */
	public void validWithAnd(Boolean parsed){
		if(valid == null){
			valid = true;
		}
		
		setValid(isValid() && parsed );
	}
	
	public List<Actionable> getActionables() {
		return actionables;
	}

	public void setActionables(List<Actionable> actionables) {
		this.actionables = actionables;
	}
	
	public void parseActionablesDependingState(Context context, Boolean state,
			AbstractEventHandler eventHandler) throws Exception{
		
	
		LoggerFactory.getLoggerFactory().getLogger().
			debug("parseActionablesDependingState: "+state);
		// A null state means no outcome was decided, so no actionables run and nothing is saved.
		if(state == null){
			return;
		}
		
		// Actionables are built only on the first call; the loop below needs the list to be set by
		// the time this returns.
		if(getActionables() == null){
			new ActionableParser(this, context,eventHandler).parse();
		}
		
		
		for(Actionable act: getActionables()){
			act.run(state);
			
			// Only resources not already in the list, compared with equals, are appended, so a
			// resource shared by several actionables is saved once.
			getTransientResources().addAll(act.getResources().stream().filter(r-> 
				!getTransientResources().contains(r)).
					collect(Collectors.toList()));
			
			IField field;
			if (act instanceof Settable) LoggerFactory.getLoggerFactory().getLogger().
				debug("refreshing "+act.getName()+
						" field: "+ 
						(field= ((Settable) act).getField()).getName() + " value: "+
						GenericUtils.findValue(field));
		}
		//Obtaining service and saving all resources
		saveResources(ServiceFactory.getServiceFactory(context).
				createResourceService());
	}

	private void saveResources(IResourceService resourceService) {
		int i=0;
		for(IGRCObject obj: getTransientResources()){
			LoggerFactory.getLoggerFactory().getLogger().
				debug(++i+"saving: "+obj.getType().getName()+ 
						"  "+obj.getName() +" "+ obj);
			resourceService.saveResource(obj);
		}
	}

	/**
	 * Returns null without touching the map when the cached object is locked. Otherwise it reloads
	 * the object by id from the service and replaces the map entry, so later lookups see the fresh
	 * copy. A key missing from the map fails at current.isLocked.
	 */
	public IGRCObject checkOutResource(String key, IResourceService rs) throws Exception {
		IGRCObject current = null;


		current = getResourcesMap().get(key);

		LoggerFactory.getLoggerFactory().getLogger().
			debug("Current: "+current);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("Current is Locked: "+current.isLocked());
		if(current.isLocked()){
			return null;
		}


		IGRCObject checked = rs.getGRCObject(current.getId());
		getResourcesMap().put(key, checked);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("Checked: "+checked);

		return checked;
	}
	
	/**
	 * Reads and logs the map entry only; the repository service is not used.
	 */
	public void checkinResource(String key, IResourceService repositoryService) throws Exception {
		IGRCObject rs= getResourcesMap().get(key);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("Checkedin: "+rs);
		
	}
	
	/**
	 * Has the same preconditions as formatField. It returns a ComparableObject built from the
	 * resource and the full "Group:Field" text instead of resolving an IField.
	 */
	public ComparableObject formatComparator(String[] objectField) {
		LoggerFactory.getLoggerFactory().getLogger().
			debug(objectField);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("formatProperty: "+objectField[0]+"::"+
					objectField[1]);
		
		IGRCObject resource = getResourcesMap().get(objectField[0]);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("resource value: "+resource);
		String[] secondSplit = objectField[1].split(EmailConstants.FIELD_DELIM);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("Field group: "+ secondSplit[0]);
		LoggerFactory.getLoggerFactory().getLogger().
			debug("Field name: "+ secondSplit[1]);
		try{
			return new ComparableObject(resource, objectField[1]);
		
		}catch(Exception ex){
			GenericUtils.logMap("Criteria: "+getName()+" ResourcesMap",getResourcesMap());
			throw ex;
		}
	}

	public void refreshResourcesMap(IResourceService service) {
	
		// With the default HashMap, replacing the value of an existing key is not a structural
		// change, so putting during iteration over the entry set does not throw
		// ConcurrentModificationException.
		for(Map.Entry<String,IGRCObject> entry: getResourcesMap().entrySet()){
			getResourcesMap().put(entry.getKey(),
					service.getGRCObject(entry.getValue().getId()));
		}
	}

	public List<IGRCObject> getTransientResources() {
		return transientResources;
	}

	public void setTransientResources(List<IGRCObject> transientResources) {
		this.transientResources = transientResources;
	}
	
}

/*
 * An Actionable that writes one computed value into one field of a GRC object. The constructor
 * takes the object from a ResourceAndField, looks the field up again on that object by its id, and
 * keeps the list of ValueToSetDecider entries passed in as a plain Object. run later parses the
 * first entry, stores the result with GenericUtils.setValue and adds the object to the inherited
 * resource collection. The other helper flattens the results of parsing every entry into one list.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.Context;
import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IGRCObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Settable extends Actionable {

    /**
     * run reads only index 0, so the list must hold at least one entry.
     */
    private List<ValueToSetDecider> valuetoSet;
    private IField field;
    private IGRCObject resource;

    /**
     * valueToSet must be a List, otherwise the cast below throws ClassCastException; its elements
     * are assumed to be ValueToSetDecider.
     */
    public Settable(String name, Boolean decider, ResourceAndField rf, Object valueToSet, Context context) {
        super(name, decider, context);
        LoggerFactory.getLoggerFactory().getLogger().debug("Settable: " + this.toString());
        this.setResource(rf.getResource());
        
        LoggerFactory.getLoggerFactory().getLogger().debug("from RF-before: " + GenericUtils.findValue(rf.getField()));

        // The resource must be set first, because the field is fetched from it by the id of the
        // field in rf.
        this.setField(this.getResource().getField(rf.getField().getId()));
        LoggerFactory.getLoggerFactory().getLogger().debug("from RF-after: " + GenericUtils.findValue(this.getField()));
        LoggerFactory.getLoggerFactory().getLogger().debug(valueToSet);
        this.setValuetoSet((List<ValueToSetDecider>) valueToSet);

        // Copies the list into an array only so it can be logged.
        GenericUtils.logArray("valueToSet as array", ((List<ValueToSetDecider>) valueToSet).toArray(new Object[((List<ValueToSetDecider>) valueToSet).size()]));

    }

    @Override
    public void run() throws Exception {
        // Only the first entry is parsed, and an empty list throws IndexOutOfBoundsException.
        Object obj = this.getValuetoSet().get(0).parse();

        // A null result skips this log line but is still written below, which clears or nulls the
        // field through GenericUtils.setValue.
        if (obj != null) {
            LoggerFactory.getLoggerFactory().getLogger().debug("field being setted: " + this.getField().getName() + "current value: " + GenericUtils.findValue(this.getField()) + " new value: " + obj + " obj type: " + obj.getClass().getName());
        }

        GenericUtils.setValue(this.getField(), obj);
        LoggerFactory.getLoggerFactory().getLogger().debug("resource before: " + this.getResource() + "  " + this.getResource().getName());
        // Registers the changed object in the collection inherited from Actionable.
        this.getResources().add(this.getResource());
        LoggerFactory.getLoggerFactory().getLogger().debug("resource after: " + this.getResource() + "  " + this.getResource().getName());
        LoggerFactory.getLoggerFactory().getLogger().debug("field after being setted: " + GenericUtils.findValue(this.getField()));
        LoggerFactory.getLoggerFactory().getLogger().debug("field after being setted-newfield: " + GenericUtils.findValue(this.getResource().getField(this.getField().getId())));

    }

    /**
     * Calls parse once on each entry and flattens any Collection result, e.g. entries parsing to
     * "A" and [B, C] give [A, B, C].
     */
    private List<Object> parseValueToSetToListOfObjects() throws Exception {
        List<Object> parsedListOfValues = new ArrayList();
        for (ValueToSetDecider valueToParse : this.getValuetoSet()) {
            Object parsedValue = valueToParse.parse();
            if (parsedValue instanceof java.util.Collection) {
                parsedListOfValues.addAll((Collection) parsedValue);
            } else {
                parsedListOfValues.add(parsedValue);
            }
        }
        return parsedListOfValues;
    }

    public IField getField() {
        return field;
    }

    public void setField(IField setTo) {
        this.field = setTo;
    }

    public List<ValueToSetDecider> getValuetoSet() {
        return valuetoSet;
    }

    public void setValuetoSet(List<ValueToSetDecider> valuetoSet) {
        this.valuetoSet = valuetoSet;
    }

    public IGRCObject getResource() {
        return resource;
    }

    public void setResource(IGRCObject resource) {
        this.resource = resource;
    }

}

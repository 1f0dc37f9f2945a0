/*
 * Holds a GRC object together with one of its fields, so both can travel as one value; neither is
 * changed after construction.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.resource.IGRCObject;

public class ResourceAndField
{
    private IGRCObject resource;
    private IField field;
    
    /**
     * Neither argument is checked, so either getter may return null.
     */
    public ResourceAndField(IGRCObject resource, IField field)
    {
        this.resource = resource;
        this.field = field;
    }

    public IGRCObject getResource()
    {
        return resource;
    }

    public IField getField()
    {
        return field;
    }
    
}

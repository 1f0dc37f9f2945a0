/*
 * Produces Criteria objects for one trigger rule: each is built from the requested name plus the
 * attributes of the DefaultRule given at construction. run only logs an error.
 */
package com.prilaro.ext.solutions.common;

import com.ibm.openpages.api.logging.LoggerFactory;
import com.ibm.openpages.api.trigger.ext.DefaultRule;

public class RuleCriteriaBuilder extends CriteriaBuilder {

    private  DefaultRule defaultRule;
    
    public RuleCriteriaBuilder(DefaultRule defaultRule){        
        setDefaultRule(defaultRule);
    }
    
    @Override
    public Criteria build(String stringCriteriaName) {
        // The rule must already be set, or getAttributes throws a NullPointerException.
        return new Criteria(stringCriteriaName, getDefaultRule().getAttributes());
    }

    public DefaultRule getDefaultRule() {
        return defaultRule;
    }

    public void setDefaultRule(DefaultRule defaultRule) {
        this.defaultRule = defaultRule;
    }

    @Override
    public void run() {
                LoggerFactory.getLoggerFactory().getLogger().error("run is not valid in this class");
        
    }
    
}

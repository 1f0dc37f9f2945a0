package com.prilaro.sdk.search;

import com.prilaro.sdk.repository.Resource;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's group of conditions, joined with AND (1) or OR (2). */
public class ConditionGroup extends Condition {

	private int andOr = 1;
	private List<Condition> conditions = new ArrayList<Condition>();

	public void setAndOr(int andOr) {
		this.andOr = andOr;
	}

	public void addCondition(Condition condition) {
		conditions.add(condition);
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	@Override
	public boolean matches(Resource resource) {
		for (Condition condition : conditions) {
			boolean met = condition.matches(resource);
			if (andOr == 2 && met) {
				return true;
			}
			if (andOr != 2 && !met) {
				return false;
			}
		}
		return andOr != 2 || conditions.isEmpty();
	}
}

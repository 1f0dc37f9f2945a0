package com.ibm.openpages.api.resource;

import com.ibm.openpages.api.configuration.IReportingPeriod;
import com.ibm.openpages.api.metadata.ITypeDefinition;
import com.prilaro.sdk.metadata.ContentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host's filter for reading an object: which associations come with it (none by
 * default) and of which types (all when no type is listed).
 */
public class GRCObjectFilter {

	private final AssociationFilter associationFilter = new AssociationFilter();

	public GRCObjectFilter() {
	}

	/** The store keeps only the current reporting period. */
	public GRCObjectFilter(IReportingPeriod period) {
	}

	public AssociationFilter getAssociationFilter() {
		return associationFilter;
	}

	/** Stand-in for the host's association filter. */
	public static class AssociationFilter {

		private IncludeAssociations include = IncludeAssociations.NONE;
		private final List<ITypeDefinition> typeFilters = new ArrayList<ITypeDefinition>();

		public void setIncludeAssociations(IncludeAssociations include) {
			this.include = include;
		}

		public List<ITypeDefinition> getTypeFilters() {
			return typeFilters;
		}

		public void setTypeFilters(ITypeDefinition... types) {
			typeFilters.clear();
			typeFilters.addAll(Arrays.asList(types));
		}

		/** Whether associations on this side, to an object of this type, come with the object. */
		boolean lets(IncludeAssociations side, ContentType type) {
			if (include != side) {
				return false;
			}
			for (ITypeDefinition filter : typeFilters) {
				if (filter.getName().equals(type.getName())) {
					return true;
				}
			}
			return typeFilters.isEmpty();
		}
	}
}

package com.ibm.openpages.api.service.local;

import com.ibm.openpages.api.metadata.IEnumValue;
import com.ibm.openpages.api.metadata.Id;
import com.ibm.openpages.api.query.IQuery;
import com.ibm.openpages.api.query.IResultSetRow;
import com.ibm.openpages.api.query.ITabularResultSet;
import com.ibm.openpages.api.resource.Fields;
import com.ibm.openpages.api.resource.IField;
import com.ibm.openpages.api.service.IQueryService;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's query service. It evaluates, over the store, only the forms the code
 * writes: SELECT [Type].[Field], ... FROM [Type], then any JOIN [Parent] ON CHILD ([Type]) (an
 * object of the joined type that the named one is a child of), then WHERE conditions
 * [Type].[Field] =, < or LIKE a quoted text or a number, joined by AND. [Resource ID] and [Name]
 * are the object's id and name; other fields are "Bundle:Field", enum values compared by name.
 */
public class QueryService implements IQueryService {

	/**
	 * No ORDER BY clause and no ON PARENT join is accepted, though the host's query language has
	 * both; a statement using them is refused here.
	 */
	private static final Pattern QUERY = Pattern.compile(
			"\\s*SELECT\\s+(.+?)\\s+FROM\\s+\\[([^\\]]+)\\]((?:\\s+JOIN\\s+\\[[^\\]]+\\]\\s+ON\\s+CHILD\\s*\\(\\s*\\[[^\\]]+\\]\\s*\\))*)"
					+ "(?:\\s+WHERE\\s+(.+?))?\\s*",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern JOIN = Pattern.compile("JOIN\\s+\\[([^\\]]+)\\]\\s+ON\\s+CHILD\\s*\\(\\s*\\[([^\\]]+)\\]\\s*\\)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern COLUMN = Pattern.compile("\\s*\\[([^\\]]+)\\]\\.\\[([^\\]]+)\\]\\s*");
	/**
	 * Only =, < and LIKE against one literal are read, and conditions are split on AND alone. So
	 * OR, parentheses, >, <=, <> and IN, which the host's query language accepts, make the query
	 * fail here.
	 */
	private static final Pattern CONDITION = Pattern.compile("\\[([^\\]]+)\\]\\.\\[([^\\]]+)\\]\\s*(=|<|LIKE)\\s*('(?:[^']|'')*'|-?[0-9.]+)",
			Pattern.CASE_INSENSITIVE);

	@Override
	public IQuery buildQuery(final String statement) {
		final Matcher query = QUERY.matcher(statement);
		if (!query.matches()) {
			throw new IllegalArgumentException("The stand-in can't evaluate this query: " + statement);
		}
		return start -> {
			List<Map<String, Resource>> rows = rows(query.group(2), query.group(3));
			if (query.group(4) != null) {
				for (String condition : query.group(4).trim().split("(?i)\\s+AND\\s+")) {
					Matcher where = CONDITION.matcher(condition.trim());
					if (!where.matches()) {
						throw new IllegalArgumentException("The stand-in can't evaluate this condition: " + condition);
					}
					rows.removeIf(row -> !holds(value(row, where.group(1), where.group(2)), where.group(3), where.group(4)));
				}
			}
			List<IResultSetRow> result = new ArrayList<IResultSetRow>();
			for (Map<String, Resource> row : rows.subList(Math.min(start, rows.size()), rows.size())) {
				final List<IField> fields = new ArrayList<IField>();
				for (String column : query.group(1).split(",")) {
					Matcher selected = COLUMN.matcher(column);
					if (!selected.matches()) {
						throw new IllegalArgumentException("The stand-in can't select " + column);
					}
					fields.add(field(row, selected.group(1), selected.group(2)));
				}
				result.add(fields::get);
			}
			return (ITabularResultSet) result::iterator;
		};
	}

	/** The objects of the type, each with the parents the joins name. */
	private static List<Map<String, Resource>> rows(String type, String joins) {
		List<Map<String, Resource>> rows = new ArrayList<Map<String, Resource>>();
		for (Resource object : HostStore.get().objects.values()) {
			if (object.getContentType().getName().equals(type)) {
				Map<String, Resource> row = new LinkedHashMap<String, Resource>();
				row.put(type, object);
				rows.add(row);
			}
		}
		Matcher join = JOIN.matcher(joins);
		while (join.find()) {
			List<Map<String, Resource>> joined = new ArrayList<Map<String, Resource>>();
			for (Map<String, Resource> row : rows) {
				Resource child = row.get(join.group(2));
				if (child == null) {
					throw new IllegalArgumentException("No [" + join.group(2) + "] to join [" + join.group(1) + "] on");
				}
				for (ResourceId parentId : child.getParentIds()) {
					Resource parent = HostStore.get().objects.get(parentId.getId());
					if (parent.getContentType().getName().equals(join.group(1))) {
						Map<String, Resource> next = new LinkedHashMap<String, Resource>(row);
						next.put(join.group(1), parent);
						joined.add(next);
					}
				}
			}
			rows = joined;
		}
		return rows;
	}

	private static Resource object(Map<String, Resource> row, String type) {
		Resource object = row.get(type);
		if (object == null) {
			throw new IllegalArgumentException("The query has no [" + type + "]");
		}
		return object;
	}

	private static IField field(Map<String, Resource> row, String type, String name) {
		Resource object = object(row, type);
		if (name.equals("Resource ID")) {
			return new Fields.IdField(new Id(object.getResourceId().getId()));
		}
		PropertyType field = object.getContentType().findPropertyType(name);
		if (field == null) {
			throw new IllegalArgumentException("[" + type + "] has no field [" + name + "]");
		}
		return Fields.of(object.getProperty(field));
	}

	/** The value compared: the id's number, the name, an enum value's name, or the field's value. */
	private static Object value(Map<String, Resource> row, String type, String name) {
		if (name.equals("Name")) {
			return object(row, type).getName(false);
		}
		IField field = field(row, type, name);
		Object value = field instanceof Fields.IdField ? (Object) ((Fields.IdField) field).getValue().longValue() : ((Fields.Field) field).value();
		return value instanceof IEnumValue ? ((IEnumValue) value).getName() : value;
	}

	private static boolean holds(Object value, String operator, String literal) {
		if (value == null) {
			return false;
		}
		boolean text = literal.startsWith("'");
		String given = text ? literal.substring(1, literal.length() - 1).replace("''", "'") : literal;
		if (operator.equalsIgnoreCase("LIKE")) {
			return String.valueOf(value).matches(Pattern.quote(given).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		}
		int compared = value instanceof Number && !text ? Double.compare(((Number) value).doubleValue(), Double.parseDouble(given))
				: String.valueOf(value).compareTo(given);
		return operator.equals("=") ? compared == 0 : compared < 0;
	}
}

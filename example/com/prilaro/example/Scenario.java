/*
 * Builds the shared HostStore from a scenario JSON, signs its user in, then performs each
 * operation through that session. The constructor resets the store and fills it section by
 * section, each section naming only things loaded before it. perform snapshots every object's
 * fields, parents, lock and file version before and after an operation, then lists objects that
 * vanished, keys that changed or appeared, and workflow processes that started. Ids stay as
 * "\tid\t" placeholders in the snapshots and are turned into names only when a line is printed.
 */
package com.prilaro.example;

import com.ibm.openpages.api.workflow.actions.WorkflowEngine;
import com.prilaro.apps.service.object.CreateObjectOptions;
import com.prilaro.apps.service.util.ObjectPropertyUtil;
import com.prilaro.apps.session.OPAppSession;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.OpenpagesSession;
import com.prilaro.sdk.admin.currency.Currency;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.CurrencyPropertyType;
import com.prilaro.sdk.metadata.EnumType;
import com.prilaro.sdk.metadata.EnumVal;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.repository.Bundle;
import com.prilaro.sdk.repository.CurrencyProperty;
import com.prilaro.sdk.repository.Property;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.RepositoryService;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceLock;
import com.prilaro.sdk.security.Group;
import com.prilaro.sdk.security.User;
import com.prilaro.sdk.trigger.TriggerEngine;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a scenario file into the host stand-in's store and performs its user's operations through
 * the stand-in's services, reporting what each one changed.
 */
public class Scenario {

	/**
	 * A property type's data type code is its position here: integer 1, float 2, string 3, date 4,
	 * currency 5, enum 7, text 11; the empty strings fill unnamed positions. set uses these codes.
	 */
	private static final List<String> DATA_TYPES = Arrays.asList("", "integer", "float", "string", "date",
			"currency", "", "enum", "", "", "", "text");

	private final JSONObject json;
	private final OPAppSession session;

	/**
	 * Resets the shared store, then fills it in the order the sections depend on: actors before
	 * group members, currencies before object values, types before objects, and everything before
	 * sign-in.
	 */
	public Scenario(JSONObject json) {
		this.json = json;
		HostStore store = HostStore.reset();
		fill(store.registry, json.optJSONObject("registry"));
		fill(store.strings, json.optJSONObject("strings"));
		fill(store.environment, json.optJSONObject("environment"));
		JSONArray users = json.optJSONArray("users", new JSONArray());
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			// Passwords are kept by user name for the sign-in at the end; the first name defaults
			// to the user name, the last name to empty.
			store.passwords.put(user.getString("name"), user.getString("password"));
			store.actors.put(user.getString("name"), new User(store.nextId(), user.getString("name"), user.optString("email", null),
					user.optString("firstName", user.getString("name")), user.optString("lastName", "")));
		}
		JSONArray groups = json.optJSONArray("groups", new JSONArray());
		for (int i = 0; i < groups.length(); i++) {
			store.actors.put(groups.getJSONObject(i).getString("name"),
					new Group(store.nextId(), groups.getJSONObject(i).getString("name"), groups.getJSONObject(i).optString("email", null)));
		}
		// Members are added in a second pass so a group may list a group declared after it.
		for (int i = 0; i < groups.length(); i++) {
			for (Object member : groups.getJSONObject(i).getJSONArray("members")) {
				((Group) store.actors.get(groups.getJSONObject(i).getString("name"))).getMembers().add(store.actors.get((String) member));
			}
		}
		JSONArray currencies = json.optJSONArray("currencies", new JSONArray());
		for (int i = 0; i < currencies.length(); i++) {
			JSONObject currency = currencies.getJSONObject(i);
			// A currency's id is its position in the list plus one; its rate defaults to 1.0.
			store.currencies.put(currency.getString("code"),
					new Currency(i + 1, currency.getString("code"), currency.optString("symbol", ""), currency.optDouble("rate", 1.0)));
			JSONObject rates = currency.optJSONObject("rates", new JSONObject());
			// Dated rates are keyed by the start of that day in a TreeMap per currency code, so
			// they stay in day order.
			for (String day : rates.keySet()) {
				store.exchangeRates.computeIfAbsent(currency.getString("code"), code -> new TreeMap<Date, Double>())
						.put(new Date(Timestamp.valueOf(LocalDate.parse(day).atStartOfDay()).getTime()), rates.getDouble(day));
			}
		}
		JSONArray types = json.optJSONArray("types", new JSONArray());
		for (int i = 0; i < types.length(); i++) {
			addType(store, types.getJSONObject(i));
		}
		// Child types are linked in a second pass so a type may name children declared after it.
		for (int i = 0; i < types.length(); i++) {
			for (Object child : types.getJSONObject(i).optJSONArray("children", new JSONArray())) {
				store.types.get(types.getJSONObject(i).getString("name")).getChildTypes().add(store.types.get((String) child));
			}
		}
		JSONArray objects = json.optJSONArray("objects", new JSONArray());
		for (int i = 0; i < objects.length(); i++) {
			JSONObject object = objects.getJSONObject(i);
			ContentType type = store.types.get(object.getString("type"));
			// optLong's default argument is evaluated first, so store.nextId() is called even when
			// an explicit id is given. The name goes through named.
			Resource resource = new Resource(new ResourceId(object.optLong("id", store.nextId())), type, named(object.getString("name")));
			set(resource, object.optJSONObject("values"));
			// Parents are found among objects already stored, so a parent must come earlier in the
			// list.
			if (object.has("parents")) {
				for (Object parent : object.getJSONArray("parents")) {
					resource.addParent(find((String) parent).getResourceId());
				}
			}
			store.objects.put(resource.getResourceId().getId(), resource);
			if (object.optBoolean("locked")) {
				new RepositoryService(null).lockTree(null, new ResourceLock(2, resource.getResourceId(), false, false, null),
						List.of(type.getContentTypeId()));
			}
		}
		JSONArray workflows = json.optJSONArray("workflows", new JSONArray());
		for (int i = 0; i < workflows.length(); i++) {
			JSONObject workflow = workflows.getJSONObject(i);
			store.workflows.put(store.nextId(), new String[] { workflow.getString("name"), workflow.getString("type") });
		}
		JSONArray triggers = json.optJSONArray("triggers", new JSONArray());
		for (int i = 0; i < triggers.length(); i++) {
			JSONObject trigger = triggers.getJSONObject(i);
			JSONObject rule = trigger.getJSONObject("rule");
			JSONObject action = trigger.getJSONObject("action");
			store.triggers.add(new TriggerEngine.Config(trigger.getString("operation"), trigger.optString("position", "pre"),
					rule.getString("class"), attributes(rule), action.getString("class"), attributes(action)));
		}
		// Sign-in comes last, once the user it names is stored.
		JSONObject signIn = json.getJSONObject("signIn");
		session = OpenpagesSession.signIn(signIn.getString("user"), signIn.getString("password"));
	}

	public static Scenario load(String file) throws Exception {
		return new Scenario(new JSONObject(Files.readString(Path.of(file))));
	}

	public OPAppSession getSession() {
		return session;
	}

	/**
	 * A missing section leaves the map as is; each value must be a JSON string for getString.
	 */
	private static void fill(Map<String, String> map, JSONObject values) {
		if (values != null) {
			for (String key : values.keySet()) {
				map.put(key, values.getString(key));
			}
		}
	}

	private static Map<String, Object> attributes(JSONObject part) {
		// An absent attributes object gives an empty map.
		return new LinkedHashMap<String, Object>(part.optJSONObject("attributes", new JSONObject()).toMap());
	}

	private static void addType(HostStore store, JSONObject json) {
		ContentType type = new ContentType(store.nextId(), json.getString("name"), json.optString("label", json.getString("name")));
		if (json.has("folder")) {
			type.setRootFolderPath(json.getString("folder"));
		}
		JSONArray fields = json.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			EnumType enumType = null;
			// An enum type is built only when the field lists values, numbered 1, 2, 3 in listed
			// order.
			if (field.has("values")) {
				enumType = new EnumType();
				JSONArray values = field.getJSONArray("values");
				for (int v = 0; v < values.length(); v++) {
					enumType.getValues().add(new EnumVal(store.nextId(), values.getString(v), v + 1));
				}
			}
			// Bundles are shared by name across types. A field already in its bundle under the
			// same name reuses that property type, so two content types listing Bundle.Field share
			// one, and the first declaration's kind and values win.
			BundleType bundle = store.bundles.computeIfAbsent(field.getString("bundle"), name -> new BundleType(store.nextId(), name));
			PropertyType fieldType = null;
			for (PropertyType known : bundle.getPropertyTypes()) {
				fieldType = known.getName().equals(field.getString("name")) ? known : fieldType;
			}
			if (fieldType == null) {
				boolean multi = field.getString("type").equals("multienum");
				// A multienum gets code 7 plus the multi-valued flag, currency its own property
				// class, any other kind its index in DATA_TYPES, -1 for an unlisted name.
				fieldType = field.getString("type").equals("currency") ? new CurrencyPropertyType(store.nextId(), bundle, field.getString("name"))
						: new PropertyType(store.nextId(), bundle, field.getString("name"), multi ? 7 : DATA_TYPES.indexOf(field.getString("type")), enumType, multi);
				bundle.getPropertyTypes().add(fieldType);
			}
			type.getPropertyTypes().add(fieldType);
		}
		store.types.put(type.getName(), type);
	}

	/** Sets the fields named "Bundle.Field" from scenario values: enum names (a list of them for a multi-valued enum), dates, numbers, text. */
	public void set(Resource resource, JSONObject values) {
		if (values == null) {
			return;
		}
		for (String path : values.keySet()) {
			// Each key is a "Bundle.Field" path looked up on the resource's content type.
			Property property = resource.getProperty(resource.getContentType().findPropertyType(path));
			Object value = values.get(path);
			int dataType = property.getPropertyType().getDataType();
			// JSON null clears the field whatever its type.
			if (value == JSONObject.NULL) {
				property.setValue(null);
			} else if (dataType == 5) {
				JSONObject amount = (JSONObject) value;
				CurrencyProperty currency = (CurrencyProperty) property;
				Currency code = HostStore.get().currencies.get(amount.getString("currency"));
				currency.getLocalAmountProperty().setValue(amount.getDouble("amount"));
				currency.getLocalCodeProperty().setValue(code.getCurrencyId().getId());
				currency.getExchangeRateProperty().setValue(amount.optDouble("rate", code.getRate()));
			} else if (dataType == 7 && property.getPropertyType().getIsMultiValued()) {
				List<Integer> enumValues = new ArrayList<Integer>();
				for (Object name : (JSONArray) value) {
					enumValues.add(ObjectPropertyUtil.findEnumValue((String) name, property.getPropertyType().getEnumType()));
				}
				property.setValue(enumValues);
			} else if (dataType == 7) {
				property.setValue(ObjectPropertyUtil.findEnumValue((String) value, property.getPropertyType().getEnumType()));
			} else if (dataType == 4) {
				// A yyyy-MM-dd string becomes a Timestamp at midnight in the default time zone.
				property.setValue(Timestamp.valueOf(LocalDate.parse((String) value).atStartOfDay()));
			} else {
				property.setValue(value);
			}
		}
	}

	/** A field's value as the user reads it: enum names, dates as days, currency with its parts. */
	public static String show(Property property) {
		// Shows amount, the ISO code whose id equals the stored local code, and rate, e.g. "10.0
		// USD at 1.0"; the code is empty when no currency matches, and the field counts as empty
		// when the amount is null.
		if (property instanceof CurrencyProperty) {
			CurrencyProperty currency = (CurrencyProperty) property;
			String code = "";
			for (Currency known : HostStore.get().currencies.values()) {
				code = Integer.valueOf(known.getCurrencyId().getId()).equals(currency.getLocalCodeProperty().getValue()) ? known.getIsoCode() : code;
			}
			return currency.getLocalAmountProperty().getValue() == null ? "(empty)"
					: currency.getLocalAmountProperty().getValue() + " " + code + " at " + currency.getExchangeRateProperty().getValue();
		}
		Object value = property.getValue();
		if (value == null) {
			return "(empty)";
		}
		// A multi-valued enum holds a list of numbers; its derived value is shown instead.
		if (value instanceof List) {
			return String.valueOf(property.getDerivedValue());
		}
		if (property.getPropertyType().getEnumType() != null) {
			return ObjectPropertyUtil.findEnumValNameByValue((Integer) value, property.getPropertyType().getEnumType());
		}
		if (value instanceof Timestamp) {
			return ((Timestamp) value).toLocalDateTime().toLocalDate().toString();
		}
		// Each line break and the whitespace around it are removed, so "a \n b" shows as "ab" and
		// every value fits on one line.
		return String.valueOf(value).replaceAll("\\s*\n\\s*", "");
	}

	/**
	 * Every field value of every object, as "\tid\t: Bundle.Field" keys with their values, parents
	 * given as "\tid\t"; notes each object's name and place for its label.
	 */
	private static Map<String, String> snapshot(Map<Long, String[]> names) {
		// Keys keep the store's order. perform passes the same names map to both snapshots, so it
		// ends up holding objects from before and after.
		Map<String, String> lines = new LinkedHashMap<String, String>();
		for (Resource resource : HostStore.get().objects.values()) {
			String key = "\t" + resource.getResourceId().getId() + "\t";
			names.put(resource.getResourceId().getId(), new String[] { resource.getName(false), place(resource) });
			for (PropertyType type : resource.getContentType().getPropertyTypes()) {
				lines.put(key + ": " + type.getBundleType().getName() + "." + type.getName(), show(resource.getProperty(type)));
			}
			List<String> parents = new ArrayList<String>();
			for (ResourceId parent : resource.getParentIds()) {
				// Parents stay as "\tid\t" placeholders for labelled; the primary parent is
				// marked.
				parents.add("\t" + parent.getId() + "\t" + (parent.equals(resource.getPrimaryParentId()) ? " (primary)" : ""));
			}
			lines.put(key + ": parents", parents.isEmpty() ? "(none)" : String.join(", ", parents));
			lines.put(key + ": locked", resource.isLocked() ? "yes" : "no");
			// Objects whose latest version id is 1 add no file version line.
			if (resource.getLatestVersion().getVersionId().getId() > 1) {
				lines.put(key + ": file version", String.valueOf(resource.getLatestVersion().getVersionId().getId()));
			}
		}
		return lines;
	}

	/**
	 * The line with each "\tid\t" replaced by the object's name, or by its place and name
	 * ("Policies/Draft/POL-001") where another object, before or after, has the same name.
	 */
	private static String labelled(String line, Map<Long, String[]> names) {
		// quoteReplacement keeps any $ or \ in a name literal in the replacement.
		return Pattern.compile("\t(\\d+)\t").matcher(line).replaceAll(id -> {
			String[] name = names.get(Long.valueOf(id.group(1)));
			// The count includes the object itself, hence more than 1.
			boolean shared = names.values().stream().filter(other -> other[0].equals(name[0])).count() > 1;
			return Matcher.quoteReplacement(shared ? name[1] : name[0]);
		});
	}

	/** Objects' names end in ".txt"; files keep their own extension. */
	private static String named(String name) {
		// Keeps names ending in a dot and three or four lowercase letters: "report.docx" stays,
		// while "POL-001" becomes "POL-001.txt" and "Plan.V2" becomes "Plan.V2.txt".
		return name.matches(".*\\.[a-z]{3,4}") ? name : name + ".txt";
	}

	private static String place(Resource resource) {
		// Root "/R" and path "/R/Policies/Draft/x" give "Policies/Draft/" followed by
		// getName(false); a path outside the root keeps its folders from the start.
		String path = resource.getFullPath();
		String root = resource.getContentType().getRootFolderPath() + "/";
		return path.substring(path.startsWith(root) ? root.length() : 0, path.lastIndexOf('/') + 1) + resource.getName(false);
	}

	static Resource find(String name) {
		// Returns the first match in store order by either name or by place; no match throws,
		// which perform reports as a refusal.
		for (Resource resource : HostStore.get().objects.values()) {
			if (resource.getName(false).equals(name) || resource.getName().equals(name) || place(resource).equals(name)) {
				return resource;
			}
		}
		throw new IllegalArgumentException("No object named " + name);
	}

	/** Performs the scenario's operations in order; returns what each printed. */
	public List<String> run() {
		List<String> out = new ArrayList<String>();
		JSONArray operations = json.getJSONArray("operations");
		// Operations share one store, so each sees what earlier ones changed.
		for (int i = 0; i < operations.length(); i++) {
			out.addAll(perform(operations.getJSONObject(i)));
		}
		return out;
	}

	/** Performs one operation: the changed fields, or the message that blocked it. */
	public List<String> perform(JSONObject operation) {
		List<String> out = new ArrayList<String>();
		out.add("> " + operation.optString("title", operation.toString()));
		Map<Long, String[]> names = new HashMap<Long, String[]>();
		// Fields and process ids are captured before anything changes, so the comparisons below
		// catch only this operation's effects.
		Map<String, String> before = snapshot(names);
		Set<Long> processes = new HashSet<Long>(HostStore.get().processes.keySet());
		try {
			// One operation may carry several actions; they run in this fixed order, registry
			// first and page last, whatever order the JSON lists them in.
			fill(HostStore.get().registry, operation.optJSONObject("registry"));
			if (operation.has("workflow")) {
				Map<String, String> properties = new LinkedHashMap<String, String>();
				fill(properties, operation.optJSONObject("properties"));
				WorkflowEngine.run(session, operation.getString("action"), find(operation.getString("workflow")).getResourceId().getId(),
						properties);
			}
			if (operation.has("save")) {
				// A save applies "set" to the checked-out copy, then checks it in with no new
				// content.
				Resource resource = session.getRepositoryService().checkoutFile(find(operation.getString("save")).getResourceId());
				set(resource, operation.optJSONObject("set"));
				session.getRepositoryService().checkinFile(resource, null);
			}
			if (operation.has("create") && operation.has("file")) {
				ContentType type = HostStore.get().types.get(operation.getString("type"));
				Resource file = new Resource(named(operation.getString("create")), "", null, null, null, true, null, null, type.getContentTypeId(),
						null, null, true);
				set(file, operation.optJSONObject("set"));
				if (operation.has("parent")) {
					file.addParent(find(operation.getString("parent")).getResourceId());
				}
				session.getRepositoryService().createResource(file, new FileInputStream(operation.getString("file")));
			} else if (operation.has("create")) {
				ContentType type = HostStore.get().types.get(operation.getString("type"));
				// This Resource only holds the converted values. Its properties are grouped into
				// one Bundle per store bundle, possibly empty, matching by identity because
				// bundles are shared instances.
				Resource values = new Resource(null, type, named(operation.getString("create")));
				set(values, operation.optJSONObject("set"));
				List<Bundle> bundles = new ArrayList<Bundle>();
				for (BundleType bundle : HostStore.get().bundles.values()) {
					List<Property> properties = new ArrayList<Property>();
					for (PropertyType field : type.getPropertyTypes()) {
						if (field.getBundleType() == bundle) {
							properties.add(values.getProperty(field));
						}
					}
					bundles.add(new Bundle(properties, bundle));
				}
				CreateObjectOptions options = new CreateObjectOptions();
				options.setParentObjectId(operation.has("parent") ? find(operation.getString("parent")).getResourceId() : null);
				session.getObjectService().create(named(operation.getString("create")), bundles, type.getName(), options);
			}
			if (operation.has("associate")) {
				List<ResourceId> children = new ArrayList<ResourceId>();
				for (Object child : operation.getJSONArray("children")) {
					children.add(find((String) child).getResourceId());
				}
				session.getRepositoryService().addAssociationsToSet(null, find(operation.getString("associate")).getResourceId(), children);
			}
			if (operation.has("disassociate")) {
				List<ResourceId> children = new ArrayList<ResourceId>();
				for (Object child : operation.getJSONArray("children")) {
					children.add(find((String) child).getResourceId());
				}
				session.getRepositoryService().removeAssociationsFromSet(null, find(operation.getString("disassociate")).getResourceId(), children);
			}
			if (operation.has("upload")) {
				Resource file = session.getRepositoryService().checkoutFile(find(operation.getString("upload")).getResourceId());
				// An upload checks the object in with the file's stream as new content.
				session.getRepositoryService().checkinFile(file, new FileInputStream(operation.getString("file")));
			}
			if (operation.has("delete")) {
				session.getRepositoryService().deleteResource(find(operation.getString("delete")).getResourceId());
			}
			if (operation.has("page")) {
				out.addAll(Pages.open(session, operation));
			}
		} catch (Exception e) {
			// No diff is printed after a failure, so changes made before the exception are not
			// listed.
			out.add("refused: " + e.getMessage());
			return out;
		}
		Map<String, String> after = snapshot(names);
		// A deleted object shows as its parents key gone afterwards; dropping the 9 characters of
		// ": parents" leaves its "\tid\t" for labelled.
		for (String line : before.keySet()) {
			if (line.endsWith(": parents") && !after.containsKey(line)) {
				out.add(labelled(line.substring(0, line.length() - 9), names) + ": deleted");
			}
		}
		for (Map.Entry<String, String> line : after.entrySet()) {
			String old = before.get(line.getKey());
			// Changed and new keys are listed; a new object's locked line is skipped, so creating
			// one prints no "locked = no (new)".
			if (!line.getValue().equals(old) && !(old == null && line.getKey().endsWith(": locked"))) {
				out.add(labelled(line.getKey() + " = " + line.getValue() + (old == null ? " (new)" : " (was " + old + ")"), names));
			}
		}
		// Process ids absent before the operation are workflows it started.
		for (Map.Entry<Long, String> process : HostStore.get().processes.entrySet()) {
			if (!processes.contains(process.getKey())) {
				out.add("workflow started: " + process.getValue());
			}
		}
		return out;
	}
}

package com.prilaro.sdk;

import com.prilaro.sdk.admin.currency.Currency;
import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.PropertyType;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.repository.ResourceId;
import com.prilaro.sdk.repository.ResourceSummary;
import com.prilaro.sdk.security.Actor;
import com.prilaro.sdk.trigger.TriggerEngine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host platform: the one in-memory store behind both API families. It holds the
 * content types and bundles, the objects (as master copies that the repository hands out copies
 * of), users and groups, currencies, registry settings, application strings, environment
 * properties, the home directory and the configured triggers.
 */
public class HostStore {

	public static final String ENTITY_TYPE = "SOXBusEntity";

	private static HostStore current = new HostStore();

	public final Map<String, ContentType> types = new LinkedHashMap<String, ContentType>();
	public final Map<String, BundleType> bundles = new LinkedHashMap<String, BundleType>();
	public final Map<Long, Resource> objects = new LinkedHashMap<Long, Resource>();
	/** user name -> password */
	public final Map<String, String> passwords = new HashMap<String, String>();
	/** users and groups by name */
	public final Map<String, Actor> actors = new LinkedHashMap<String, Actor>();
	/** currencies by ISO code; the first one is the base currency */
	public final Map<String, Currency> currencies = new LinkedHashMap<String, Currency>();
	public final List<TriggerEngine.Config> triggers = new ArrayList<TriggerEngine.Config>();
	/** dated exchange rates: ISO code -> (first day -> rate to the base currency from that day on) */
	public final Map<String, TreeMap<Date, Double>> exchangeRates = new HashMap<String, TreeMap<Date, Double>>();
	/** workflow process definitions by id: {name, name of the content type it runs on} */
	public final Map<Long, String[]> workflows = new LinkedHashMap<Long, String[]>();
	/** workflow processes started, by id: "definition on object" */
	public final Map<Long, String> processes = new LinkedHashMap<Long, String>();
	public final Map<String, String> registry = new HashMap<String, String>();
	public final Map<String, String> strings = new HashMap<String, String>();
	public final Map<String, String> environment = new HashMap<String, String>();
	/** folder path -> id: folders get ids when first asked for */
	public final Map<String, Long> folders = new LinkedHashMap<String, Long>();
	public String homeDir = System.getProperty("user.dir") + "/target/home";
	private long nextId = 1000;
	private final BundleType systemFields = new BundleType(nextId(), "System Fields");

	private HostStore() {
		bundles.put(systemFields.getName(), systemFields);
		for (String name : new String[] { "Name", "Description", "Location", "Creation Date" }) {
			systemFields.getPropertyTypes().add(new PropertyType(nextId(), systemFields, name, name.endsWith("Date") ? 4 : 3, null));
		}
	}

	public static HostStore get() {
		return current;
	}

	/** Starts an empty store, as a scenario loader does before filling it. */
	public static HostStore reset() {
		current = new HostStore();
		return current;
	}

	public synchronized long nextId() {
		return nextId++;
	}

	public synchronized long folderId(String path) {
		return folders.computeIfAbsent(path, known -> nextId());
	}

	/** The name of the system field with this id, or null. */
	public String systemFieldName(PropertyTypeId id) {
		for (PropertyType type : systemFields.getPropertyTypes()) {
			if (type.getPropertyTypeId().equals(id)) {
				return type.getName();
			}
		}
		return null;
	}

	/**
	 * The object's folder path: its type's root folder, the business entities above it through
	 * primary parents (an entity sits in a folder of its own name) and its name.
	 */
	public String fullPath(ResourceSummary summary) {
		Resource resource = summary instanceof Resource || summary.getResourceId() == null ? null
				: objects.get(summary.getResourceId().getId());
		StringBuilder entities = new StringBuilder();
		for (Resource at = resource != null ? resource : summary instanceof Resource ? (Resource) summary : null; at != null; at = parent(at)) {
			if (at.getContentType().getName().equals(ENTITY_TYPE)) {
				entities.insert(0, "/" + at.getName(false));
			}
		}
		return summary.getContentType().getRootFolderPath() + entities + "/" + summary.getName();
	}

	private Resource parent(Resource resource) {
		ResourceId parent = resource.getPrimaryParentId();
		return parent == null ? null : objects.get(parent.getId());
	}
}

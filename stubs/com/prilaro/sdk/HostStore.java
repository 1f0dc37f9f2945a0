package com.prilaro.sdk;

import com.prilaro.sdk.metadata.BundleType;
import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.repository.Resource;
import com.prilaro.sdk.trigger.TriggerEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: the one in-memory store behind both API families. It holds the
 * content types and bundles, the objects (as master copies that the repository hands out copies of), users,
 * registry settings, application strings, the home directory and the configured triggers.
 */
public class HostStore {

	private static HostStore current = new HostStore();

	public final Map<String, ContentType> types = new LinkedHashMap<String, ContentType>();
	public final Map<String, BundleType> bundles = new LinkedHashMap<String, BundleType>();
	public final Map<Long, Resource> objects = new LinkedHashMap<Long, Resource>();
	/** user name -> password */
	public final Map<String, String> passwords = new HashMap<String, String>();
	public final List<TriggerEngine.Config> triggers = new ArrayList<TriggerEngine.Config>();
	public final Map<String, String> registry = new HashMap<String, String>();
	public final Map<String, String> strings = new HashMap<String, String>();
	public String homeDir = System.getProperty("user.dir") + "/target/home";
	private long nextId = 1000;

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
}

package org.apache.commons.json;

/**
 * Stand-in for the host's JSON object of its pages, handing on to the served org.json: a value
 * that is an object or array comes back as this package's type; a missing key gives null.
 */
public class JSONObject {

	final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	/** The object that the text holds, as the page receives it. */
	public JSONObject(String text) {
		this(new org.json.JSONObject(text));
	}

	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	public JSONObject put(String key, Object value) {
		json.put(key, JSONArray.unwrap(value));
		return this;
	}

	public Object get(String key) {
		return JSONArray.wrap(json.opt(key));
	}

	@Override
	public String toString() {
		return json.toString();
	}
}

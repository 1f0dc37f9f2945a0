package org.apache.commons.json;

/** Stand-in for the host's JSON array of its pages, handing on to the served org.json. */
public class JSONArray {

	private final org.json.JSONArray json;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public JSONArray put(Object value) {
		json.put(unwrap(value));
		return this;
	}

	public Object get(int index) {
		return wrap(json.get(index));
	}

	public int length() {
		return json.length();
	}

	@Override
	public String toString() {
		return json.toString();
	}

	static Object wrap(Object value) {
		return value instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject) value)
				: value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : value;
	}

	static Object unwrap(Object value) {
		return value instanceof JSONObject ? ((JSONObject) value).json : value instanceof JSONArray ? ((JSONArray) value).json : value;
	}
}

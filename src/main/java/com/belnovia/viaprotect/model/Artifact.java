/*
 * A JSON-mapped record of one sensor result that callers build up by adding properties and list
 * items before it is serialized.
 */
package com.belnovia.viaprotect.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sensors.JsonField;

/**
 * One sensor result: its name, when it was taken, named properties and a list of records.
 */
public class Artifact {

	@JsonField(value = "name")
	private String name;

	/**
	 * Defaults to the creation time of the object; setTimestamp overrides it.
	 */
	@JsonField(value = "timestamp")
	private long timestamp = System.currentTimeMillis();

	/**
	 * LinkedHashMap keeps properties in insertion order, and adding an existing key replaces its
	 * earlier value.
	 */
	@JsonField(value = "properties")
	private Map<String, Object> properties = new LinkedHashMap<String, Object>();

	/**
	 * Stays null until the first addArray call.
	 */
	@JsonField(value = "array")
	private List<Object> array;

	public Artifact() {
	}

	public Artifact(String name) {
		this.name = name;
	}

	public void addProperty(String key, Object value) {
		properties.put(key, value);
	}

	public void addArray(List<?> items) {
		if (array == null) {
			array = new ArrayList<Object>();
		}
		// Successive calls append, and items must not be null, because addAll throws on a null
		// collection.
		array.addAll(items);
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}

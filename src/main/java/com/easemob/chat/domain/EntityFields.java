package com.easemob.chat.domain;

import java.util.Map;

/**
 * The requested fields of one entity that the app server returned for a query.
 */
public class EntityFields {
	private final Map<String, String> fields;

	public EntityFields(Map<String, String> fields) {
		this.fields = fields;
	}

	public String getField(String name) {
		// Null for a field the server did not return.
		return fields.get(name);
	}
}

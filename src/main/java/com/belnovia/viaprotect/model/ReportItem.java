/*
 * A JSON mapping of one report list entry; id, title, url and api are public fields, text and type
 * are private with accessors, and setType lets code override the mapped type.
 */
package com.belnovia.viaprotect.model;

import sensors.JsonField;

/**
 * One entry of the report list: its id, title and text, the report's url (or the api of a report
 * the app shows natively) and its type (0 countries, 1 organisations, 2 data security).
 */
public class ReportItem {

	@JsonField(value = "id")
	public String id;

	@JsonField(value = "title")
	public String title;

	@JsonField(value = "text")
	private String text;

	@JsonField(value = "url")
	public String url;

	/**
	 * Set instead of a page URL for reports the app shows natively; it is read directly as a field
	 * because there is no getter.
	 */
	@JsonField(value = "api")
	public String api;

	@JsonField(value = "type")
	private int type;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}

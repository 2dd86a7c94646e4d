/*
 * A public-field JSON mapping of one report row, for example name "Germany", percent 12.5 and
 * countryCode set, while rows that are not countries leave the code null.
 */
package com.belnovia.viaprotect.model;

import sensors.JsonField;

/**
 * One row of a report: a name, its share in percent and, for countries, the country code.
 */
public class PercentageItem {

	@JsonField(value = "name")
	public String name;

	@JsonField(value = "percent")
	public float percent;

	@JsonField(value = "countryCode")
	public String countryCode;
}

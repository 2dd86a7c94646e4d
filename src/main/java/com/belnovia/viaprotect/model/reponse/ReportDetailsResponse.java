/*
 * A JSON response for one report's details: a connection count, percentage lists for countries,
 * organizations and applications, and a data-security item.
 */
package com.belnovia.viaprotect.model.reponse;

import com.belnovia.viaprotect.model.DataSecurityReportItem;
import com.belnovia.viaprotect.model.PercentageItem;

import java.util.List;

import sensors.JsonField;

public class ReportDetailsResponse extends BaseResponse {

	@JsonField("connections")
	public int connections;

	@JsonField("countries")
	public List<PercentageItem> countries;

	@JsonField("organizations")
	public List<PercentageItem> organizations;

	@JsonField("applications")
	public List<PercentageItem> applications;

	/**
	 * The JSON key is hyphenated, so the Java field name differs from it and only the annotation
	 * links the two.
	 */
	@JsonField("data-security")
	public DataSecurityReportItem dataSecurity;

}

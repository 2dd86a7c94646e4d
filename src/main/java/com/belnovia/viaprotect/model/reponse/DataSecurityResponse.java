/*
 * A JSON response giving one data-security report item for each time window (day, week and month),
 * held in public fields.
 */
package com.belnovia.viaprotect.model.reponse;

import com.belnovia.viaprotect.model.DataSecurityReportItem;

import sensors.JsonField;

public class DataSecurityResponse extends BaseResponse {

	@JsonField("day")
	public DataSecurityReportItem day;

	@JsonField("week")
	public DataSecurityReportItem week;

	@JsonField("month")
	public DataSecurityReportItem month;

}

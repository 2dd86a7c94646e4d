/*
 * A JSON response carrying percentage item lists for three time windows (day, week and month),
 * held in public fields.
 */
package com.belnovia.viaprotect.model.reponse;

import com.belnovia.viaprotect.model.PercentageItem;

import java.util.List;

import sensors.JsonField;

public class CountryOrgResponse extends BaseResponse {

	@JsonField("day")
	public List<PercentageItem> day;

	@JsonField("week")
	public List<PercentageItem> week;

	@JsonField("month")
	public List<PercentageItem> month;

}

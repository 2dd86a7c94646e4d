/*
 * A JSON response holding the list of report items under the "reports" key.
 */
package com.belnovia.viaprotect.model.reponse;

import com.belnovia.viaprotect.model.ReportItem;

import java.util.List;

import sensors.JsonField;

public class ReportListResponse extends BaseResponse {

	@JsonField(value = "reports")
	List<ReportItem> reports;

	public List<ReportItem> getReports() {
		return reports;
	}

}

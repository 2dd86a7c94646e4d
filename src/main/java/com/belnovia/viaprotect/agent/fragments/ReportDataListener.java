/*
 * Declares one callback that hands a BaseResponse to whoever implements it.
 */
package com.belnovia.viaprotect.agent.fragments;

import com.belnovia.viaprotect.model.reponse.BaseResponse;

public interface ReportDataListener {
    void onDataLoaded(BaseResponse response);
}

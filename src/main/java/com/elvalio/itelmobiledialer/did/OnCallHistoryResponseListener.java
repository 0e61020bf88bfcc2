/*
 * Callback that receives one whole list of CallHistory results.
 */
package com.elvalio.itelmobiledialer.did;

import java.util.ArrayList;

public interface OnCallHistoryResponseListener {

	public  void onCallHistoryResponse(ArrayList<CallHistory> callHistories);
}

/*
 * One top-up or status result; fields absent from the reply stay "".
 */
package com.elvalio.itelmobiledialer.topup;

class DialerTopupResponse {

	public String topUpID = "";
	public String statusID = "";
	public String statusMessage = "";
	public String statusType = "";


}

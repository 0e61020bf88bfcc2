/*
 * Holds the five fields decoded from an amount (cost) reply; each starts as "".
 */
package com.elvalio.itelmobiledialer.topup;

class AmountResponse {

	public String balanceStatus = "";
	public String statusMessage = "";
	public String orgCost = "";
	public String systemCurrency = "";
	public String topUpAmount = "";


}

/*
 * Holds one amount string and a list of amount strings, both starting empty.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class AmountListResponse {

	public String amount = "";

	public ArrayList<String> amountList = new ArrayList<String>();


}

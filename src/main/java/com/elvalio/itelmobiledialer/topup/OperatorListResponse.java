/*
 * Operator list result in which topupTypeList.get(i) holds the service types of
 * operatorList.get(i).
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class OperatorListResponse {

	public String currency = "";

	public ArrayList<NameID> operatorList = new ArrayList<NameID>();

	public ArrayList<ArrayList<NameID>> topupTypeList = new ArrayList<ArrayList<NameID>>();


}

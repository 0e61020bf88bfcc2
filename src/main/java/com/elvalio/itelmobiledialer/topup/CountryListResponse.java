/*
 * Holds the session password and the countries decoded from a country list reply.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

class CountryListResponse {

	public String password = "";

	public ArrayList<NameID> countryList = new ArrayList<NameID>();


}

/*
 * Callback contract for DID operation results: country list, available and owned DID lists,
 * purchase, forwarding number set and unsubscribe.
 */
package com.elvalio.itelmobiledialer.did;

import java.util.ArrayList;

public interface OnDidResponseListener
{
	void onCountryListResponse(String[] countryNames, int[] countryImageIds);
	void onDIDListResponse(ArrayList<DID> dids);
	void onUsersDidListResponse(ArrayList<DID> dids);
	void onBuyUsersDID(DID did);
	void onForwardedNumberSet(String number);
	void onUnsubscribeDid(DID did);
}

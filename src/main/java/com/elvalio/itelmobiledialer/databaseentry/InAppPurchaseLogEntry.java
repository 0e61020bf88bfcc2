/*
 * Holds one in-app purchase's amount, token and product id as public fields.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class InAppPurchaseLogEntry {
    public String amount;
    public String token;
    public String product_id="";
}

/*
 * A mutable record of one top-up: its id, number, amount as text, status and time.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class TopUpLogEntry {
	public int topupid;
	public String number;
	public String amount;
	public int status;
	public long time;
}

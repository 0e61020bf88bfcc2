/*
 * Holds one chat message's fields plus a send timestamp that tells whether its delivery report is
 * overdue.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class MessageEntry {
	/**
	 * A message sent and not answered within this time is sent again by MessageThread.
	 */
	private static final long PENDING_TIMEOUT = 2000;

	public String number;
	public String content;
	public String callerId;
	public String groupId = "";
	public long time;
	public short type;
	public short status;
	public short delivery_status;
	public boolean isGroup;

	private long pendingSince;

	/**
	 * Marks the message as sent and waiting for its delivery report.
	 */
	public void setPending() {
		pendingSince = System.currentTimeMillis();
	}

	public boolean isPending() {
		// pendingSince stays 0 until setPending stores the current time.
		return pendingSince != 0;
	}

	public boolean isExpired() {
		// Example: after setPending at time t, the message is not expired at t+1999 ms and is
		// expired at t+2000 ms.
		return isPending() && System.currentTimeMillis() - pendingSince >= PENDING_TIMEOUT;
	}
}

/*
 * Holds one call record of a DID as plain strings in the server's own text form.
 */
package com.elvalio.itelmobiledialer.did;

/**
 * One call of a DID, from a line of api/didCallHistoryAPI.jsp. The server's field order (not in
 * the tree, chosen here) is:
 * originator;terminator;connectTime;disconnectTime;duration;rate;callCost
 * with times as "yyyy-MM-dd HH:mm:ss", duration in seconds and callCost without currency sign.
 */
public class CallHistory
{
	private String originator;
	private String terminator;
	private String connectTime;
	private String duration;
	private String callCost;

	/**
	 * Values are kept exactly as given: duration and cost are not parsed into numbers, and times
	 * are not parsed into dates.
	 */
	public CallHistory(String originator, String terminator, String connectTime, String disconnectTime,
		String duration, String rate, String callCost)
	{
		this.originator = originator;
		this.terminator = terminator;
		this.connectTime = connectTime;
		this.duration = duration;
		this.callCost = callCost;
	}

	public String getOriginator()
	{
		return originator;
	}

	public String getTerminator()
	{
		return terminator;
	}

	public String getConnectTime()
	{
		return connectTime;
	}

	public String getDuration()
	{
		return duration;
	}

	public String getCallCost()
	{
		return callCost;
	}
}

/*
 * Holds one SMS log record as public mutable fields, with nested interfaces of short constants for
 * delivery status, direction and read state.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class SmsLogEntry {
	public long id;
	public String number;
	public String name;
	public short type;
	/**
	 * Starts at 1, the same value as SMSLogStatus.FAILED.
	 */
	public short status=1;
	public long time;
	public String content;
	public String callId="";
    public int sentOrReceived;
    public String senderRefId;
	public interface SMSLogStatus{
		public static final short SUCCESSFUL=0;
		public static final short FAILED=1;
		public static final short PENDING=2;
		public static final short BROADCAST=3;
	}
	public interface SMSSentOrReceivedStatus{
		public static final short SENT=0;
		public static final short RECEIVED=1;
	}
	public interface MessageStatus{
		public static final short UNREAD=0;
		public static final short READ=1;
}
}

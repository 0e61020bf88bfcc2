/*
 * Holds one call-log record as public mutable fields, with nested interfaces of short constants
 * for the call type and the read state.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public class CallLogEntry {
	 public long id;
	 public String number;
	 /**
	  * Starts at 0, the same value as CallLogType.OUTGOING.
	  */
	 public short type=0;
	 public long time;
	 public long duration=0;
	 public boolean callStarted=false;
	 public String callId="";
     public String content="";
     public String recordedFilePath;
	
	 public interface CallLogType{
		 public static final short OUTGOING=0;
		 public static final short INCOMING=1;
		 public static final short MISSED=2;
		 public static final short CALLTHROUGH=3;
         public static final short BROADCAST=4;
	 }
	 public interface MessageStatus {
		 public static final short UNREAD= 0;
		 public static final short READ= 1;
}
}

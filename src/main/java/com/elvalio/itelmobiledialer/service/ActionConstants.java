/*
 * Integer codes, one distinct value from 1 to 14 for each dialer action; as interface fields they
 * are implicitly static and final, so none can be reassigned.
 */
package com.elvalio.itelmobiledialer.service;

public interface ActionConstants {

	public static int MAKE_CALL=1;
	public static int START_SMS=2;
	public static int START_IMS=3;
	public static int CONNECT_SWITCH=4;
	public static int GET_BALANCE=5;
	public static int CONNECT_STUN=6;
	public static int STOP_SERVICE=7;
	public static int CALL_NATIVE=8;
	public static int CALL_DIALER=9;
	public static int END_CALL=10;
	public static int START_REGISTRATION=11;
	public static int RESTART_SIP_PROVIDER=12;
	public static int VOIP_CALL=13;
	public static int CALLTHROUGH_CALL=14;
}

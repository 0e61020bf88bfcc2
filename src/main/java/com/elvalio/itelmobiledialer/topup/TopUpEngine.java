/*
 * Encodes the client's top-up requests and decodes the server's replies. Each send method builds a
 * CMessage with a type and attributes. send then trims it, rewrites its length field to the body
 * length and writes it to the socket. Each process method walks the attributes of one received
 * message, starting after the header: next jumps from one attribute to the next, stringValue or
 * intValue reads the values, and the results fill a response object. The session password from the
 * country list reply is what the later requests hash through md5_1.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * The app's encoder/decoder of the top-up TCP protocol, in a form chosen here that the top-up
 * stand-in in stubs/ speaks.
 *
 * Framing (both directions): type (2 bytes, big-endian), length (2 bytes, big-endian) = number of
 * body bytes after this 4-byte header (as Connector.read reads it), then the body: attributes of
 * type (2), length (2), value. Int values are 2 bytes big-endian; strings are one byte per char.
 * Requests are built with CMessage, whose length field counts the header too, so the engine puts
 * the body length into the header before sending.
 *
 * Messages (client -> server):
 *   266 country list request    USER_ID
 *   272 login challenge answer  PASSWORD = md5_1(challenge + userID + password)
 *   267 operator list request   USER_ID, PASSWORD, COUNTRY_ID
 *   274 amount list request     USER_ID, PASSWORD, OPERATOR_ID
 *   268 amount (cost) request   USER_ID, PASSWORD, OPERATOR_ID, TOPUP_TYPE_ID, AMOUNT
 *   269 top-up request          USER_ID, PASSWORD, OPERATOR_ID, MOBILE_NUMBER, AMOUNT
 *   270 status request          USER_ID, TOPUP_ID (once per top-up)
 *   273 logout                  USER_ID, PASSWORD
 * In 267, 274, 268 and 269, PASSWORD = md5_1(country list password + userID + password).
 *
 * Messages (server -> client):
 *   271 login challenge   CHALLENGE (sent for the first request of a connection; after a valid
 *                         272 the server answers that request)
 *   514 login failed      (no attribute)
 *   522 country list      CHALLENGE (the session password), then COUNTRY_ID, COUNTRY_NAME per country
 *   523 operator list     CURRENCY; OPERATOR_ID, OPERATOR_NAME per operator, each followed by
 *                         TOPUP_TYPE_ID, TOPUP_TYPE_NAME per service type of that operator
 *   524 amount            BALANCE_STATUS ("0" = enough balance), STATUS_MESSAGE, ORG_COST,
 *                         SYSTEM_CURRENCY, TOPUP_AMOUNT
 *   525 top-up result     TOPUP_ID, STATUS_ID (0 failed, 1 completed, 2/3 pending), STATUS_MESSAGE,
 *                         STATUS_TYPE
 *   526 status            TOPUP_ID, STATUS_ID per top-up
 *   530 amount list       AMOUNT per amount (none: free amount)
 *
 * Attribute codes:
 *   1 USER_ID (string)        8 TOPUP_TYPE_ID (int)      15 ORG_COST (string)
 *   2 PASSWORD (string)       9 TOPUP_TYPE_NAME (string) 16 SYSTEM_CURRENCY (string)
 *   3 CHALLENGE (string)     10 CURRENCY (string)        17 TOPUP_AMOUNT (string)
 *   4 COUNTRY_ID (int)       11 AMOUNT (string)          18 TOPUP_ID (string)
 *   5 COUNTRY_NAME (string)  12 MOBILE_NUMBER (string)   19 STATUS_ID (string)
 *   6 OPERATOR_ID (int)      13 BALANCE_STATUS (string)  20 STATUS_TYPE (string)
 *   7 OPERATOR_NAME (string) 14 STATUS_MESSAGE (string)
 */
public class TopUpEngine {

	private static final String TAG = "TopUpEngine";

	/**
	 * No constants exist for reply types, and the process methods never check the type field, so
	 * callers must pick the parser that matches the received type.
	 */
	public static final int COUNTRY_LIST_REQUEST = 266;
	public static final int OPERATOR_LIST_REQUEST = 267;
	public static final int AMOUNT_REQUEST = 268;
	public static final int DIALER_TOPUP_REQUEST = 269;
	public static final int CHECK_TOPUP_STATUS_REQUEST = 270;
	public static final int LOGIN_CHALLENGE_RESPONSE = 272;
	public static final int LOGOUT_REQUEST = 273;
	public static final int AMOUNT_LIST_REQUEST = 274;

	/**
	 * The process methods switch on these codes, so changing one changes both encoding and
	 * decoding.
	 */
	public static final int USER_ID = 1;
	public static final int PASSWORD = 2;
	public static final int CHALLENGE = 3;
	public static final int COUNTRY_ID = 4;
	public static final int COUNTRY_NAME = 5;
	public static final int OPERATOR_ID = 6;
	public static final int OPERATOR_NAME = 7;
	public static final int TOPUP_TYPE_ID = 8;
	public static final int TOPUP_TYPE_NAME = 9;
	public static final int CURRENCY = 10;
	public static final int AMOUNT = 11;
	public static final int MOBILE_NUMBER = 12;
	public static final int BALANCE_STATUS = 13;
	public static final int STATUS_MESSAGE = 14;
	public static final int ORG_COST = 15;
	public static final int SYSTEM_CURRENCY = 16;
	public static final int TOPUP_AMOUNT = 17;
	public static final int TOPUP_ID = 18;
	public static final int STATUS_ID = 19;
	public static final int STATUS_TYPE = 20;

	/**
	 * Serves both as the message header length and as the size of each attribute's type-and-length
	 * header, both four bytes; all parsing offsets rely on the two staying equal.
	 */
	private static final int HEADER_LENGTH = CMessage.MINIMUM_PACKET_LEN;

	/**
	 * Hashes the UTF-8 bytes of text and returns the 16-byte digest as 32 lowercase hex digits.
	 */
	public static String md5_1(String text) {
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes("UTF-8"));
			byte[] digest = md.digest();
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
				// 0x0a becomes "10a", then "0a".
				hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hexString.toString();
	}

	// requests

	public static void sendTopupCountryListRequest(Socket socket, String userID) {
		// Carries only the user id and no credential.
		CMessage msg = new CMessage(COUNTRY_LIST_REQUEST);
		msg.prepareMessage();
		msg.addAttribute(USER_ID, userID);
		send(socket, msg);
	}

	/**
	 * md5 must already be the hash the server expects and is sent unchanged, unlike the list and
	 * top-up builders, which hash their credential argument themselves.
	 */
	public static void sendLoginChallengeResponse(Socket socket, String md5) {
		CMessage msg = new CMessage(LOGIN_CHALLENGE_RESPONSE);
		msg.prepareMessage();
		msg.addAttribute(PASSWORD, md5);
		send(socket, msg);
	}

	/**
	 * credential is the plain concatenation of session password, user ID and password; it is
	 * hashed here, so passing a value that is already hashed would hash it twice.
	 */
	public static void sendTopupOperatorListRequest(Socket socket, String credential, int countryId, String userID) {
		CMessage msg = new CMessage(OPERATOR_LIST_REQUEST);
		msg.prepareMessage();
		msg.addAttribute(USER_ID, userID);
		msg.addAttribute(PASSWORD, md5_1(credential));
		msg.addAttribute(COUNTRY_ID, countryId);
		send(socket, msg);
	}

	/**
	 * Parameter order differs from the other builders, but on the wire the attributes still go as
	 * USER_ID, PASSWORD, OPERATOR_ID.
	 */
	public static void sendAmountListRequest(Socket socket, int operatorId, String userID, String credential) {
		CMessage msg = new CMessage(AMOUNT_LIST_REQUEST);
		msg.prepareMessage();
		msg.addAttribute(USER_ID, userID);
		msg.addAttribute(PASSWORD, md5_1(credential));
		msg.addAttribute(OPERATOR_ID, operatorId);
		send(socket, msg);
	}

	/**
	 * Operator and service type go out as 2-byte ints, while amount is sent as the given string.
	 */
	public static void sendTopupAmountRequest(Socket socket, String amount, int operatorId, int topupTypeId,
			String userID, String credential) {
		CMessage msg = new CMessage(AMOUNT_REQUEST);
		msg.prepareMessage();
		msg.addAttribute(USER_ID, userID);
		msg.addAttribute(PASSWORD, md5_1(credential));
		msg.addAttribute(OPERATOR_ID, operatorId);
		msg.addAttribute(TOPUP_TYPE_ID, topupTypeId);
		msg.addAttribute(AMOUNT, amount);
		send(socket, msg);
	}

	/**
	 * checksum is hashed here in the same way as credential in the other requests.
	 */
	public static void sendDialerTopupRequest(Socket socket, int operatorId, String mobile, String amount,
			String userID, String checksum) {
		CMessage msg = new CMessage(DIALER_TOPUP_REQUEST);
		msg.prepareMessage();
		msg.addAttribute(USER_ID, userID);
		msg.addAttribute(PASSWORD, md5_1(checksum));
		msg.addAttribute(OPERATOR_ID, operatorId);
		msg.addAttribute(MOBILE_NUMBER, mobile);
		msg.addAttribute(AMOUNT, amount);
		send(socket, msg);
	}

	/**
	 * Adds one TOPUP_ID attribute per id, in array order; an empty array sends a request carrying
	 * only USER_ID.
	 */
	public static void sendCheckTopupStatusRequest(Socket socket, String[] topupIds, String userID) {
		CMessage msg = new CMessage(CHECK_TOPUP_STATUS_REQUEST);
		msg.prepareMessage();
		msg.addAttribute(USER_ID, userID);
		for (int i = 0; i < topupIds.length; i++) {
			msg.addAttribute(TOPUP_ID, topupIds[i]);
		}
		send(socket, msg);
	}

	/**
	 * As with the challenge answer, md5 is sent without further hashing.
	 */
	public static void sendLogoutRequest(Socket socket, String userID, String md5) {
		CMessage msg = new CMessage(LOGOUT_REQUEST);
		msg.prepareMessage();
		msg.addAttribute(USER_ID, userID);
		msg.addAttribute(PASSWORD, md5);
		send(socket, msg);
	}

	private static void send(Socket socket, CMessage msg) {
		byte[] data = CMessage.trimMessage(msg.getMessage());
		// The length field is overwritten with the total minus the 4-byte header, so a 30-byte
		// message carries 26 there.
		int bodyLength = data.length - HEADER_LENGTH;
		// High byte first, then low byte, giving the big-endian length the header requires.
		data[CMessage.MESSAGE_LENGTH_POSITION] = (byte) ((bodyLength >> CMessage.BYTE_LENGTH) & 0xFF);
		data[CMessage.MESSAGE_LENGTH_POSITION + 1] = (byte) (bodyLength & 0xFF);
		// A failed write is logged and not rethrown, so the caller carries on unaware.
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
			Log.d(TAG, "Sent message type " + msg.getMessageType() + ", body length " + bodyLength);
		} catch (IOException e) {
			Log.e(TAG, "Send failed for message type " + msg.getMessageType());
			e.printStackTrace();
		}
	}

	// responses

	public static String processLoginChallengeRequest(byte[] message) {
		// Keeps the value of the last CHALLENGE attribute, or "" when there is none; other
		// attributes are skipped.
		String challenge = "";
		// Attributes start right after the message header. The loop stops once fewer than four
		// bytes remain, so a header-only message yields no attributes.
		for (int pos = HEADER_LENGTH; pos + HEADER_LENGTH <= message.length; pos = next(message, pos)) {
			if (attributeType(message, pos) == CHALLENGE) {
				challenge = stringValue(message, pos);
			}
		}
		return challenge;
	}

	public static CountryListResponse processTopupCountryListResponse(byte[] message) {
		CountryListResponse response = new CountryListResponse();
		// COUNTRY_ID only records the pending id, and the following COUNTRY_NAME adds the pair: ID
		// 5, NAME "A", ID 9, NAME "B" gives [(5,A),(9,B)]. A name with no id before it gets 0 or
		// the previous id.
		int id = 0;
		for (int pos = HEADER_LENGTH; pos + HEADER_LENGTH <= message.length; pos = next(message, pos)) {
			switch (attributeType(message, pos)) {
				case CHALLENGE:
					response.password = stringValue(message, pos);
					break;
				case COUNTRY_ID:
					id = intValue(message, pos);
					break;
				case COUNTRY_NAME:
					response.countryList.add(new NameID(id, stringValue(message, pos)));
					break;
			}
		}
		return response;
	}

	public static OperatorListResponse processTopupOperatorListResponse(byte[] message) {
		OperatorListResponse response = new OperatorListResponse();
		// Operator and type ids share this variable because each id is consumed by the next name
		// attribute.
		int id = 0;
		for (int pos = HEADER_LENGTH; pos + HEADER_LENGTH <= message.length; pos = next(message, pos)) {
			switch (attributeType(message, pos)) {
				case CURRENCY:
					response.currency = stringValue(message, pos);
					break;
				case OPERATOR_ID:
				case TOPUP_TYPE_ID:
					id = intValue(message, pos);
					break;
				case OPERATOR_NAME:
					response.operatorList.add(new NameID(id, stringValue(message, pos)));
					// Adding an empty type list with every operator keeps both lists
					// index-aligned, and a type name always lands in the list of the last operator
					// read. OP 3 "X", TYPE 1 "T", OP 4 "Y" gives operators [(3,X),(4,Y)] and types
					// [[(1,T)],[]].
					response.topupTypeList.add(new ArrayList<NameID>());
					break;
				case TOPUP_TYPE_NAME:
					response.topupTypeList.get(response.topupTypeList.size() - 1)
							.add(new NameID(id, stringValue(message, pos)));
					break;
			}
		}
		return response;
	}

	public static AmountResponse processTopupAmountResponse(byte[] message) {
		AmountResponse response = new AmountResponse();
		// Attributes may arrive in any order; a missing one leaves its field at "", and a repeated
		// one keeps the last value.
		for (int pos = HEADER_LENGTH; pos + HEADER_LENGTH <= message.length; pos = next(message, pos)) {
			switch (attributeType(message, pos)) {
				case BALANCE_STATUS:
					response.balanceStatus = stringValue(message, pos);
					break;
				case STATUS_MESSAGE:
					response.statusMessage = stringValue(message, pos);
					break;
				case ORG_COST:
					response.orgCost = stringValue(message, pos);
					break;
				case SYSTEM_CURRENCY:
					response.systemCurrency = stringValue(message, pos);
					break;
				case TOPUP_AMOUNT:
					response.topUpAmount = stringValue(message, pos);
					break;
			}
		}
		return response;
	}

	public static DialerTopupResponse processDialerTopupResponse(byte[] message) {
		DialerTopupResponse response = new DialerTopupResponse();
		for (int pos = HEADER_LENGTH; pos + HEADER_LENGTH <= message.length; pos = next(message, pos)) {
			switch (attributeType(message, pos)) {
				case TOPUP_ID:
					response.topUpID = stringValue(message, pos);
					break;
				case STATUS_ID:
					response.statusID = stringValue(message, pos);
					break;
				case STATUS_MESSAGE:
					response.statusMessage = stringValue(message, pos);
					break;
				case STATUS_TYPE:
					response.statusType = stringValue(message, pos);
					break;
			}
		}
		return response;
	}

	public static ArrayList<DialerTopupResponse> processCheckTopupStatusResponse(byte[] message) {
		ArrayList<DialerTopupResponse> responses = new ArrayList<DialerTopupResponse>();
		DialerTopupResponse response = null;
		// Each TOPUP_ID opens a new entry and each STATUS_ID fills the most recent one, so ids
		// must precede their statuses: ID a, STATUS 1, ID b, STATUS 2 gives two entries.
		for (int pos = HEADER_LENGTH; pos + HEADER_LENGTH <= message.length; pos = next(message, pos)) {
			switch (attributeType(message, pos)) {
				case TOPUP_ID:
					response = new DialerTopupResponse();
					response.topUpID = stringValue(message, pos);
					responses.add(response);
					break;
				case STATUS_ID:
					response.statusID = stringValue(message, pos);
					break;
			}
		}
		return responses;
	}

	public static AmountListResponse processAmountListResponse(byte[] message) {
		AmountListResponse response = new AmountListResponse();
		for (int pos = HEADER_LENGTH; pos + HEADER_LENGTH <= message.length; pos = next(message, pos)) {
			// Every AMOUNT attribute is appended in order; with none the list stays empty, which
			// the protocol treats as a free amount.
			if (attributeType(message, pos) == AMOUNT) {
				response.amountList.add(stringValue(message, pos));
			}
		}
		return response;
	}

	private static int attributeType(byte[] message, int pos) {
		return CMessage.twoBytesToInt(message, pos);
	}

	private static int attributeLength(byte[] message, int pos) {
		return CMessage.twoBytesToInt(message, pos + CMessage.INT_LENGTH_IN_BYTE);
	}

	/**
	 * Skips the 4-byte attribute header plus the declared value length, so a 5-character string at
	 * pos 4 moves pos to 13.
	 */
	private static int next(byte[] message, int pos) {
		return pos + HEADER_LENGTH + attributeLength(message, pos);
	}

	/**
	 * Reads the two bytes right after the attribute header, whatever length the attribute
	 * declares.
	 */
	private static int intValue(byte[] message, int pos) {
		return CMessage.twoBytesToInt(message, pos + HEADER_LENGTH);
	}

	/**
	 * Maps each byte to the char with the same value from 0 to 255, matching one byte per char on
	 * the wire; no charset decoding is done.
	 */
	private static String stringValue(byte[] message, int pos) {
		int length = attributeLength(message, pos);
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < length; i++) {
			value.append((char) (message[pos + HEADER_LENGTH + i] & 0xFF));
		}
		return value.toString();
	}
}

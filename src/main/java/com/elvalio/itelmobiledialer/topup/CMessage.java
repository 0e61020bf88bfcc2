/*
 * Builds a binary message in a fixed 8192-byte buffer and reads fields back out of raw message
 * bytes. The first four bytes are a header: a two-byte big-endian message type, then a two-byte
 * big-endian total length that counts the header itself. Each attribute follows as a two-byte
 * type, a two-byte value length and the value bytes. Call prepareMessage before any addAttribute,
 * because each addAttribute reads the current end of the message from the header's length field
 * and rewrites that field afterwards. trimMessage then cuts a buffer down to the length its header
 * records.
 */
package com.elvalio.itelmobiledialer.topup;

public class CMessage {

	private final String tag = "CMessage";
	public static final int INT_LENGTH_IN_BYTE = 2; // bytes per encoded int
	public static final int BYTE_LENGTH = 8;
	public static final int MINIMUM_PACKET_LEN = 4; //struct minimum size
	public static final int MESSAGE_LENGTH_POSITION = 2;
	public static final int MAX_MSG_LENGTH = 1024 * 8; // maximum

	private byte messageBuffer[];
	private int messageType;
	private int numberOfAttributes;

	public CMessage()
	// empty constructor
	{
		messageBuffer = new byte[MAX_MSG_LENGTH];
		messageType = 0;
		numberOfAttributes = 0;
	}

	public CMessage(int messageType)
	{
		messageBuffer = new byte[MAX_MSG_LENGTH];
		this.messageType = messageType;
		numberOfAttributes = 0;
	}

	public void prepareMessage()
	// writes the header: message type and initial length
	{
		messageBuffer[0] = (byte) ((messageType >> BYTE_LENGTH) & 0xFF);
		messageBuffer[1] = (byte) (messageType & 0xFF);
		messageBuffer[2] = (byte) 0;
		// The length starts at 4 because the header counts itself, so the first attribute is
		// written at offset 4.
		messageBuffer[3] = (byte) MINIMUM_PACKET_LEN;

	}

	public static int twoBytesToInt(byte[] message, int position)
	// big-endian two bytes to int
	{
		// For example, bytes 0x01 and 0x2C at position give 0x012C, which is 300.
		return ((message[position] & 0xFF) << BYTE_LENGTH)
				| (message[position + 1] & 0xFF);
	}

	/**
	 * Copies exactly the number of bytes the header's length field gives, so the header must
	 * already hold a correct length; a recorded length larger than the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] trimMessage(byte[] message)
	{
		int actualLength = getMessageLength(message);
		byte[] trimmedMessage = new byte[actualLength];

		for (int i = 0; i < actualLength; i++)
			trimmedMessage[i] = message[i];

		return trimmedMessage;
	}

	public void addAttribute(int attributeType, String value) {
		int attributeLength = 0;
		// On a fresh, zeroed buffer this is 0, so without prepareMessage the first attribute would
		// be written over the header.
		int currentCount = getMessageLength(messageBuffer);

		messageBuffer[currentCount++] = (byte) ((attributeType >> BYTE_LENGTH) & 0xFF);
		messageBuffer[currentCount++] = (byte) (attributeType & 0xFF);

		// save attribute value length
		attributeLength = value.length();
		messageBuffer[currentCount++] = (byte) ((attributeLength >> BYTE_LENGTH) & 0xFF);
		messageBuffer[currentCount++] = (byte) (attributeLength & 0xFF);

		// save attribute value
		int j;
		for (j = 0; j < value.length(); j++) {
			// Only the low eight bits of each char are kept, and the length field counts chars.
			// For example, "ab" at offset 4 fills bytes 4 to 9, and the header length becomes 10.
			messageBuffer[currentCount++] = (byte) (value.charAt(j) & 0xFF);
		}

		// update new message length in message header
		messageBuffer[MESSAGE_LENGTH_POSITION] = (byte) ((currentCount >> BYTE_LENGTH) & 0xFF);
		messageBuffer[MESSAGE_LENGTH_POSITION + 1] = (byte) (currentCount & 0xFF);

		numberOfAttributes++;

	}

	// integer

	public void addAttribute(int attributeType, int value) {
		int attributeLength = 0;
		int currentCount = getMessageLength(messageBuffer);

		messageBuffer[currentCount++] = (byte) ((attributeType >> BYTE_LENGTH) & 0xFF);
		messageBuffer[currentCount++] = (byte) (attributeType & 0xFF);

		// save attribute value length

		attributeLength = INT_LENGTH_IN_BYTE;
		messageBuffer[currentCount++] = (byte) ((attributeLength >> BYTE_LENGTH) & 0xFF);
		messageBuffer[currentCount++] = (byte) (attributeLength & 0xFF);

		// save attribute value
		messageBuffer[currentCount++] = (byte) ((value >> BYTE_LENGTH) & 0xFF);
		// Only the low 16 bits of value are sent, so an int attribute always takes 6 bytes: type,
		// the fixed length 2, and the value.
		messageBuffer[currentCount++] = (byte) (value & 0xFF);

		// update new message length in message headers
		messageBuffer[MESSAGE_LENGTH_POSITION] = (byte) ((currentCount >> BYTE_LENGTH) & 0xFF);
		messageBuffer[MESSAGE_LENGTH_POSITION + 1] = (byte) (currentCount & 0xFF);

		numberOfAttributes++;

	}

	public byte[] getMessage() {
		return messageBuffer;
	}

	public int getNumberOfAttributes() {
		return numberOfAttributes;
	}

	public static int getMessageLength(byte[] message)
	{
		return twoBytesToInt(message, MESSAGE_LENGTH_POSITION);
	}

	public static int getMessageType(byte[] message) {
		return twoBytesToInt(message, 0);
	}

	public int getMessageType() {
		return messageType;
	}

}

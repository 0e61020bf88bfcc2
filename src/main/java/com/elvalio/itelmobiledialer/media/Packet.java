/*
 * Holds one received media payload with its RTP sequence number, which the jitter buffer orders
 * by. The three offsets say where in data the payload lies.
 */
package com.elvalio.itelmobiledialer.media;

public class Packet {

	private int sequenceNo;
	private byte[] data;
	private int bufferOffset;
	private int payloadStartPosition;
	private int payloadEndPosition;

	/**
	 * MediaDataRecv passes a fresh array, with offset and start of 0 and end equal to the array
	 * length.
	 */
	public Packet(int sequenceNo, byte[] data, int bufferOffset, int payloadStartPosition, int payloadEndPosition) {
		this.sequenceNo = sequenceNo;
		this.data = data;
		this.bufferOffset = bufferOffset;
		this.payloadStartPosition = payloadStartPosition;
		this.payloadEndPosition = payloadEndPosition;
	}

	public int getSequenceNo() {
		return sequenceNo;
	}

	public byte[] getData() {
		return data;
	}

	public int getBufferOffset() {
		return bufferOffset;
	}

	public int getPayloadStartPosition() {
		return payloadStartPosition;
	}

	public int getPayloadEndPosition() {
		return payloadEndPosition;
	}
}

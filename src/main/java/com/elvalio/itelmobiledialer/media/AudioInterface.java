/*
 * A single, lazily made entry point to the G.729 codec for the whole process. decode and encode
 * pass straight to G729Codec, and decode turns a frame index into a sample offset in the output.
 */
package com.elvalio.itelmobiledialer.media;

import codec.G729Codec;

/**
 * The G.729 codec for the media path: 10-byte frames of 80 samples, 2-byte silence frames.
 */
public class AudioInterface {

	public static final int FRAME_SAMPLES = G729Codec.FRAME_SAMPLES;
	public static final int FRAME_BYTES = G729Codec.FRAME_BYTES;

	private static AudioInterface instance;

	private AudioInterface() {
	}

	public static synchronized AudioInterface getInstance() {

		if (instance == null) {
			instance = new AudioInterface();
		}
		return instance;
	}

	/**
	 * Decodes one frame of len bytes at src[offset] into the frameIndex-th block of 80 samples of
	 * dst.
	 */
	public void decode(byte[] src, int offset, int len, short[] dst, int frameIndex) {

		// For example, frame index 3 writes samples 240 to 319 of dst.
		G729Codec.decode(src, offset, len, dst, frameIndex * FRAME_SAMPLES);
	}

	/**
	 * Encodes 80 samples at src[offset] into one frame at dst[dstOffset]; returns the frame length.
	 */
	public int encode(short[] src, int offset, byte[] dst, int dstOffset) {

		return G729Codec.encode(src, offset, dst, dstOffset);
	}
}

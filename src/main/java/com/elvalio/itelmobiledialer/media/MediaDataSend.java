/*
 * A single thread carries the send side. Once resumeMedia clears paused, it starts the microphone.
 * Each loop pass then builds one RTP packet from framesPerPacket encoded frames, sends it, and
 * sleeps to keep real time. pause makes the loop stop recording and wait, and release ends the
 * loop and frees the recorder on this thread. Queued DTMF digits take the place of voice packets
 * and continue the same sequence, timestamp and SSRC. Ringback, mute and hold are chosen frame by
 * frame in putFrame from flags on sipProvider.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The send side of a call. While resumed it captures 8 kHz mono 16-bit audio in 10 ms frames,
 * encodes each into a 10-byte frame and sends OUTGOING_FRAME_PER_PACKET frames per RTP packet to
 * mediaAddress over the transport in use. A packet is [RTP_HEADER of getRtpHeaderLength() bytes]
 * [12-byte RTP header][frames].
 */
public class MediaDataSend extends Thread {

	private static final int RTP_HEADER_LENGTH = 12;
	/**
	 * The static RTP payload type for G.729 audio.
	 */
	private static final int G729_PAYLOAD_TYPE = 18;
	/**
	 * At 8000 Hz, 80 samples make one 10 ms frame.
	 */
	private static final int FRAME_SAMPLES = 80;
	private static final int FRAME_MS = 10;

	// A DTMF digit is 5 event packets followed by 3 end packets, all under one timestamp.
	private static final int DTMF_PACKETS = 5;
	private static final int DTMF_END_PACKETS = 3;
	/**
	 * Sent in the volume field of every event packet.
	 */
	private static final int DTMF_VOLUME = 10;

	private SIPProvider sipProvider;
	private AudioInterface audioInterface;
	private CallRecorder callRecorder;
	private AudioRecord audioRecord;

	private volatile boolean running;
	/**
	 * Starts true, so the thread started by the constructor waits without opening the microphone
	 * until resumeMedia.
	 */
	private volatile boolean paused = true;
	private volatile boolean mute = false;
	private volatile InetSocketAddress mediaAddress;

	/**
	 * Filled by sendDtmf from other threads and drained by run. It is guarded by its own monitor,
	 * not by this.
	 */
	private final LinkedList<Character> dtmfQueue = new LinkedList<Character>();

	/**
	 * A sample buffer reused for every capture. Only the sending thread touches it.
	 */
	private short[] frame = new short[FRAME_SAMPLES];
	/**
	 * Receives the frames encoded while DTMF packets go out. Their audio is never sent.
	 */
	private byte[] scratch = new byte[AudioInterface.FRAME_BYTES];
	private byte[] rbtData;
	/**
	 * The byte index of the next ringback frame in rbtData. It is never reset on resume, so
	 * ringback carries on from where it stopped, and it wraps to 0 so the file loops.
	 */
	private int rbtPosition = 0;

	/**
	 * Wraps at 16 bits in fillHeaders.
	 */
	private int sequence;
	/**
	 * Counted in samples. It wraps as an int.
	 */
	private int timestamp;
	/**
	 * Fixed for the life of this sender.
	 */
	private int ssrc;
	/**
	 * Set for the first packet after a resume and around each DTMF digit. fillHeaders clears it
	 * after one packet.
	 */
	private boolean marker;
	/**
	 * The wall-clock time in ms at which the next packet is due. pace advances it.
	 */
	private long nextSendTime;

	private Timer durationTimer;

	public MediaDataSend(SIPProvider sipProvider) {

		super("MediaDataSend");
		this.sipProvider = sipProvider;
		audioInterface = AudioInterface.getInstance();
		callRecorder = CallRecorder.getInstance();
		mediaAddress = sipProvider.mediaAddress;

		// SSRC, sequence number and timestamp all start at random values. The sequence number is
		// cut to 16 bits.
		ssrc = Util.random();
		sequence = Util.random() & 0xFFFF;
		timestamp = Util.random();

		running = true;
		// The thread starts inside the constructor and waits paused. Only release ends it.
		start();
	}

	@Override
	public void run() {

		boolean started = false;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		while (running) {

			if (paused) {
				// Recording is stopped only on the first paused pass after sending, so the
				// recorder is not stopped twice.
				if (started) {
					stopRecording();
					started = false;
				}
				synchronized (this) {
					try {
						// The loop guards against spurious wakeups. release clears running and
						// interrupts the thread to end this wait.
						while (paused && running)
							wait();
					} catch (InterruptedException e) {
						if (SIPProvider.DEBUG)
							Log.w("MediaDataSend", "interrupted while paused");
					}
				}
				continue;
			}

			if (!started) {
				startRecording();
				started = true;
				// The marker flags the first packet after each resume.
				marker = true;
				// The schedule starts from now, so the first packet is sent at once.
				nextSendTime = System.currentTimeMillis();
			}

			// Read on every pass, so a change in StunInfo applies from the next packet.
			int framesPerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;

			Character digit;
			synchronized (dtmfQueue) {
				digit = dtmfQueue.poll();
			}
			if (digit != null) {
				sendDtmfEvent(digit, framesPerPacket);
				// Going back to the top rereads paused and running before the next voice packet.
				continue;
			}

			int rtp = SIPProvider.getStunInfo().getRtpHeaderLength();
			// Example: with a 4-byte transport header and 2 frames, buf is 4 + 12 + 20 = 36 bytes.
			byte[] buf = new byte[rtp + RTP_HEADER_LENGTH + framesPerPacket * AudioInterface.FRAME_BYTES];
			int pos = rtp + RTP_HEADER_LENGTH;
			for (int i = 0; i < framesPerPacket; i++) {
				// A frame can encode shorter than FRAME_BYTES, since silence frames are 2 bytes.
				// That is why pos, not buf.length, is the packet length.
				pos += putFrame(buf, pos);
			}

			fillHeaders(buf, G729_PAYLOAD_TYPE, timestamp);
			send(buf, pos, pos - rtp - RTP_HEADER_LENGTH);
			// The timestamp moves by samples whether or not audio was captured. With 2 frames per
			// packet it moves by 160.
			timestamp += framesPerPacket * FRAME_SAMPLES;

			pace(framesPerPacket);
		}

		stopRecording();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void startRecording() {

		try {
			if (audioRecord == null) {
				// Twice the platform minimum buffer, to leave headroom between reads.
				int min = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 2);
			}
			// A recorder that failed to initialize is kept but never started. putFrame then sees
			// it is not recording and sends silence.
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.startRecording();
			}
		} catch (Exception e) {
			// Without a microphone the call still sends, with silent frames.
			Log.e("MediaDataSend", "Could not start recording: " + e.getMessage());
		}

		// The ringback asset is read once per sender and kept for later resumes.
		if (rbtData == null) {
			rbtData = readRBT();
		}
	}

	private void stopRecording() {

		try {
			if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				audioRecord.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private byte[] readRBT() {

		try {
			InputStream stream = sipProvider.getGUIContext().getAssets().open("rbt.g729");
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			return buffer;
		} catch (Exception e) {
			Log.e("MediaDataSend", "Could not read rbt.g729: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Captures one 10 ms frame and writes its encoding at buf[pos]. Ringback sends the next frame
	 * of rbt.g729 instead; mute, hold or a failed read send silence. Returns the frame length.
	 */
	private int putFrame(byte[] buf, int pos) {

		boolean captured = false;
		// The read happens even when the audio will be thrown away, so the recorder is drained at
		// the capture rate.
		if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			captured = audioRecord.read(frame, 0, FRAME_SAMPLES) == FRAME_SAMPLES;
		}

		// Ringback frames are copied already encoded and skip the codec. A file shorter than one
		// frame turns ringback off.
		if (sipProvider.sendRBTFlag && rbtData != null && rbtData.length >= AudioInterface.FRAME_BYTES) {
			System.arraycopy(rbtData, rbtPosition, buf, pos, AudioInterface.FRAME_BYTES);
			rbtPosition += AudioInterface.FRAME_BYTES;
			// Example: with a 95-byte file, positions 0 to 80 are used and then it goes back to 0,
			// so the last 5 bytes never play.
			if (rbtPosition > rbtData.length - AudioInterface.FRAME_BYTES)
				rbtPosition = 0;
			return AudioInterface.FRAME_BYTES;
		}

		// At this point sendRBTFlag means ringback was wanted but could not be used, so silence
		// goes out instead.
		if (!captured || mute || sipProvider.sendHoldFlag || sipProvider.sendRBTFlag) {
			Arrays.fill(frame, (short) 0);
		} else if (SIPProvider.getStunInfo().terVoiceGain > 1) {
			// The gain from StunInfo is applied in place, and only when it is above 1.
			MediaDataPlayer.calc3(frame, 0, FRAME_SAMPLES, (double) SIPProvider.getStunInfo().terVoiceGain);
		}

		// The recording gets exactly what is encoded, including silence for mute and hold, but
		// never ringback frames.
		if (CallFrameGUIActivity.isCallRecordingEnabled) {
			callRecorder.writeToFileRecordedData(frame);
		}

		return audioInterface.encode(frame, 0, buf, pos);
	}

	/**
	 * Writes RTP_HEADER (from SIPProvider's header templates, padded with random bytes) and the
	 * RTP header, and advances the sequence number.
	 */
	private void fillHeaders(byte[] buf, int payloadType, int packetTimestamp) {

		int rtp = SIPProvider.getStunInfo().getRtpHeaderLength();
		if (rtp > 0) {
			// A transport header of 183 bytes or more takes the long template, and a shorter one
			// takes the short template. The template is cut to rtp bytes, and any bytes beyond the
			// template are random.
			byte[] h = rtp >= 183 ? SIPProvider.getLongHeaders() : SIPProvider.getShortHeaders();
			System.arraycopy(h, 0, buf, 0, h.length > rtp ? rtp : h.length);
			for (int i = h.length; i < rtp; i++) {
				buf[i] = (byte) (Util.random() & 0xff);
			}
		}

		// 0x80 means version 2 with no padding, extension or CSRCs, so processMediaData finds the
		// payload right after 12 bytes.
		buf[rtp] = (byte) 0x80;
		buf[rtp + 1] = (byte) ((marker ? 0x80 : 0) | payloadType);
		// Sequence number, timestamp and SSRC are written big-endian, the order processMediaData
		// reads them in.
		buf[rtp + 2] = (byte) (sequence >> 8);
		buf[rtp + 3] = (byte) sequence;
		buf[rtp + 4] = (byte) (packetTimestamp >> 24);
		buf[rtp + 5] = (byte) (packetTimestamp >> 16);
		buf[rtp + 6] = (byte) (packetTimestamp >> 8);
		buf[rtp + 7] = (byte) packetTimestamp;
		buf[rtp + 8] = (byte) (ssrc >> 24);
		buf[rtp + 9] = (byte) (ssrc >> 16);
		buf[rtp + 10] = (byte) (ssrc >> 8);
		buf[rtp + 11] = (byte) ssrc;

		marker = false;
		// Every packet, voice or DTMF, takes the next sequence number.
		sequence = (sequence + 1) & 0xFFFF;
	}

	/**
	 * Sends one packet over the transport SIPProvider opened for the call: TLS, TCP (framed as
	 * SocialMediaSocketManagerTCP frames it) or UDP, through the social socket managers when
	 * social bypass is on.
	 */
	private void send(byte[] buf, int length, int payloadLength) {

		try {
			if (MediaDataRecv.useTLS()) {
				sipProvider.mediaSocketTLS.write(buf, 0, length);
			} else if (MediaDataRecv.useTCP()) {
				if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
					DatagramPacket packet = new DatagramPacket(buf, length);
					sipProvider.iMediaDataRecv.getSocialMediaSocketManagerTCP().send(packet);
				} else {
					// A 2-byte big-endian length of the RTP part goes between the transport header
					// and the RTP header. Example: length 36 with rtp 4 puts 0x00 0x20 at out[4]
					// and out[5].
					int rtp = SIPProvider.getStunInfo().getRtpHeaderLength();
					byte[] out = new byte[length + 2];
					System.arraycopy(buf, 0, out, 0, rtp);
					out[rtp] = (byte) ((length - rtp) >> 8);
					out[rtp + 1] = (byte) (length - rtp);
					System.arraycopy(buf, rtp, out, rtp + 2, length - rtp);
					OutputStream os = sipProvider.mediaSocketTCP.getOutputStream();
					os.write(out);
					os.flush();
				}
			} else {
				// UDP packets go to mediaAddress, which updateMediaAddress and resumeMedia
				// refresh.
				DatagramPacket packet = new DatagramPacket(buf, length, mediaAddress);
				if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
					sipProvider.iMediaDataRecv.getSocialMediaSocketManager().send(packet);
				} else {
					sipProvider.mediaSocket.send(packet);
				}
				sipProvider.sendKeepAlivePacketToMedia();
			}
			// Only payload bytes are counted, not headers, and only once the send call has
			// returned.
			SIPProvider.sentDataCount += payloadLength;
		} catch (Exception e) {
			if (SIPProvider.DEBUG)
				Log.e("MediaDataSend", "send failed: " + e.getMessage());
		}
	}

	/**
	 * Sleeps until one packet time after the previous packet, so sending keeps real time even
	 * where reading the microphone does not block. After a stall of over 200 ms the schedule
	 * restarts instead of catching up in a burst.
	 */
	private void pace(int framesPerPacket) {

		nextSendTime += framesPerPacket * FRAME_MS;
		// Example: with 2 frames per packet each step is 20 ms. If the last packet was due at 1000
		// and now is 1012, the next is due at 1020, so the thread sleeps 8 ms.
		long wait = nextSendTime - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				if (SIPProvider.DEBUG)
					Log.w("MediaDataSend", "interrupted while pacing");
			}
		} else if (wait < -200) {
			// The missed packet times are skipped rather than sent back to back.
			nextSendTime = System.currentTimeMillis();
		}
	}

	/**
	 * Sends one telephone-event (RFC 4733) digit with sipProvider.dtmfPayloadType in place of the
	 * voice packets of the same time; the captured audio of that time is dropped.
	 */
	private void sendDtmfEvent(char digit, int framesPerPacket) {

		int event;
		// Digits 0 to 9 map to events 0 to 9, * to 10, # to 11, and A to D to 12 to 15. Any other
		// character is dropped without sending anything.
		if (digit >= '0' && digit <= '9')
			event = digit - '0';
		else if (digit == '*')
			event = 10;
		else if (digit == '#')
			event = 11;
		else if (digit >= 'A' && digit <= 'D')
			event = 12 + digit - 'A';
		else
			return;

		int rtp = SIPProvider.getStunInfo().getRtpHeaderLength();
		int step = framesPerPacket * FRAME_SAMPLES;
		int duration = 0;
		marker = true;

		// The loop stops early on pause or release, but the timestamp still advances by all eight
		// packets.
		for (int i = 0; i < DTMF_PACKETS + DTMF_END_PACKETS && running && !paused; i++) {
			for (int f = 0; f < framesPerPacket; f++) {
				// Microphone frames for the event's time are encoded and discarded, which keeps
				// capture in step with sending.
				putFrame(scratch, 0);
			}
			// The duration grows with each event packet and then stays fixed in the end packets.
			// With 2 frames per packet it reaches 5 × 160 = 800 samples.
			if (i < DTMF_PACKETS)
				duration += step;

			byte[] buf = new byte[rtp + RTP_HEADER_LENGTH + 4];
			// All packets of one digit share the timestamp of the digit's start.
			fillHeaders(buf, sipProvider.dtmfPayloadType, timestamp);
			int p = rtp + RTP_HEADER_LENGTH;
			buf[p] = (byte) event;
			// The end bit is set on the last three packets.
			buf[p + 1] = (byte) ((i >= DTMF_PACKETS ? 0x80 : 0) | DTMF_VOLUME);
			buf[p + 2] = (byte) (duration >> 8);
			buf[p + 3] = (byte) duration;
			send(buf, buf.length, 4);

			pace(framesPerPacket);
		}

		// Example: 8 packets of 160 samples move the timestamp by 1280, so the next voice packet
		// follows the event in time.
		timestamp += (DTMF_PACKETS + DTMF_END_PACKETS) * step;
		// The marker is set so the voice after the digit starts a new talk spurt.
		marker = true;
	}

	public void sendDtmf(char digit) {

		synchronized (dtmfQueue) {
			dtmfQueue.add(digit);
		}
	}

	public void startMute() {

		mute = true;
	}

	public void stopMute() {

		mute = false;
	}

	public void updateMediaAddress() {

		mediaAddress = sipProvider.mediaAddress;
	}

	public void resumeMedia() {

		if (SIPProvider.DEBUG)
			Log.i("MediaDataSend", "resumeMedia to " + sipProvider.mediaAddress);
		// The address is refreshed before the thread is woken, so the first packet goes to the
		// current peer.
		mediaAddress = sipProvider.mediaAddress;
		synchronized (this) {
			// paused is cleared and notify is called under this's monitor, the one run waits on,
			// so the wakeup cannot slip between run's check and its wait.
			paused = false;
			notify();
		}
	}

	/**
	 * Stops sending until resumeMedia; mute and queued digits do not outlast the call.
	 */
	public void pause() {

		if (SIPProvider.DEBUG)
			Log.i("MediaDataSend", "pause");
		// Takes effect at the next loop pass. A packet already being built is still sent.
		paused = true;
		mute = false;
		synchronized (dtmfQueue) {
			dtmfQueue.clear();
		}
	}

	public void release() {

		stopCallDurationDisplay();
		running = false;
		paused = true;
		// interrupt breaks a pause wait or a sleep in pace. run then sees running false and
		// releases the recorder on its own thread.
		interrupt();
	}

	/**
	 * Broadcasts the call time as display_duration on the call screen's channel once a second,
	 * counted from this call.
	 */
	public synchronized void startCallDurationDisplay() {

		final long start = System.currentTimeMillis();
		// A daemon timer, so it does not keep the process alive.
		durationTimer = new Timer("CallDuration", true);
		durationTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
				// Example: 65 seconds is shown as 01:05.
				intent.putExtra("display_duration", DateUtils.formatElapsedTime((System.currentTimeMillis() - start) / 1000));
				LocalBroadcastManager.getInstance(sipProvider.getGUIContext()).sendBroadcast(intent);
			}
		}, 0, 1000);
	}

	public synchronized void stopCallDurationDisplay() {

		if (durationTimer != null) {
			durationTimer.cancel();
			durationTimer = null;
		}
	}
}

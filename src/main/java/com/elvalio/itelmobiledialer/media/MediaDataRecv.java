/*
 * Runs the receive side of a call. The constructor starts a UDP receiver that stays paused.
 * resumeMedia resets the player and resumes the receiver for the chosen transport, creating TLS or
 * TCP receivers on first need or handing over to the social socket managers. Every receiver passes
 * its datagrams to processMediaData, which strips the transport and RTP headers, drops DTMF,
 * duplicate and muted packets, and queues the payload into the player. pause and release reach
 * whichever receivers and managers exist, and then the player.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * The receive side of a call. It runs the receiver for the transport in use, turns each received
 * RTP packet into a Packet for MediaDataPlayer's jitter buffer, and passes speaker and Bluetooth
 * switching on to the player.
 */
public class MediaDataRecv {

	/**
	 * The fixed part of the RTP header that comes before any CSRCs.
	 */
	private static final int RTP_HEADER_LENGTH = 12;

	/**
	 * Shared by every instance, raised through increaseDataReceivedSoFar and zeroed on each
	 * resumeMedia.
	 */
	private static int dataReceivedSoFar = 0;

	private SIPProvider sipProvider;
	private MediaDataPlayer player;

	private ReceiverThread receiver;
	private ReceiverThreadTCP receiverTCP;
	private ReceiverThreadTLS receiverTLS;
	private SocialMediaSocketManager socialMediaSocketManager;
	private SocialMediaSocketManagerTCP socialMediaSocketManagerTCP;

	/**
	 * Set through setNATMediaEnble. While it is true, each packet's source address is reported to
	 * sipProvider.
	 */
	private volatile boolean natMediaEnabled = false;
	private volatile boolean soundOff = false;

	public MediaDataRecv(SIPProvider sipProvider) {

		this.sipProvider = sipProvider;
		// Every receiver made here and in resumeMedia feeds this one player.
		player = MediaDataPlayer.getMediaPlayer(sipProvider);

		// The UDP receiver always exists, because pause, release and updateMediaSocket call it
		// without a null check. It waits paused until resumeMedia.
		receiver = new ReceiverThread(sipProvider, player, this, sipProvider.mediaSocket);
		receiver.start();
	}

	public static void increaseDataReceivedSoFar() {

		dataReceivedSoFar++;
	}

	/**
	 * The transport is chosen as SIPProvider.fireConnectedEvent opens the media socket: TLS only
	 * without free data, TCP only with it, UDP otherwise.
	 */
	static boolean useTLS() {
		return SIPProvider.getStunInfo().useTLSforRTP && !SIPProvider.USE_FREE_DATA;
	}

	static boolean useTCP() {
		return SIPProvider.getStunInfo().useTCPforRTP && SIPProvider.USE_FREE_DATA;
	}

	/**
	 * The socket managers are made on first use, after SIPProvider has stored this receiver, since
	 * their receivers take it from sipProvider.iMediaDataRecv. MediaDataSend sends through the
	 * same instances.
	 */
	synchronized SocialMediaSocketManager getSocialMediaSocketManager() {

		if (socialMediaSocketManager == null) {
			socialMediaSocketManager = new SocialMediaSocketManager(sipProvider);
		}
		return socialMediaSocketManager;
	}

	synchronized SocialMediaSocketManagerTCP getSocialMediaSocketManagerTCP() {

		if (socialMediaSocketManagerTCP == null) {
			socialMediaSocketManagerTCP = new SocialMediaSocketManagerTCP(sipProvider);
		}
		return socialMediaSocketManagerTCP;
	}

	/**
	 * Parses [RTP_HEADER of getRtpHeaderLength() bytes][12-byte RTP header, CSRCs, extension]
	 * [payload] and queues the payload under its sequence number. Telephone events are not played.
	 */
	public void processMediaData(DatagramPacket packet) {

		byte[] data = packet.getData();
		int offset = packet.getOffset();
		int length = packet.getLength();

		// A packet with no source address is not reported.
		if (natMediaEnabled && packet.getAddress() != null) {
			sipProvider.incomingChannelAlreadyCreated(packet.getSocketAddress());
		}

		// Example: with a 4-byte transport header and offset 0, the RTP header starts at data[4],
		// and any packet shorter than 16 bytes is dropped.
		int rtp = offset + SIPProvider.getStunInfo().getRtpHeaderLength();
		int end = offset + length;
		if (rtp + RTP_HEADER_LENGTH > end) {
			return;
		}

		// The payload type is the low 7 bits of the second RTP byte. The top bit is the marker,
		// which is ignored here.
		int payloadType = data[rtp + 1] & 0x7F;
		if (payloadType == sipProvider.dtmfPayloadType) {
			return;
		}
		// The sequence number is a big-endian 16-bit value taken from RTP bytes 2 and 3.
		int sequence = ((data[rtp + 2] & 0xFF) << 8) | (data[rtp + 3] & 0xFF);

		// The low nibble of the first byte is the CSRC count, so 2 CSRCs move the payload start 8
		// bytes past the 12-byte header.
		int start = rtp + RTP_HEADER_LENGTH + (data[rtp] & 0x0F) * 4;
		if ((data[rtp] & 0x10) != 0 && start + 4 <= end) {
			// When the extension bit is set, bytes 2 and 3 of the 4-byte extension header give its
			// length in 32-bit words. A length of 1 skips 8 bytes in all.
			start += 4 + (((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF)) * 4;
		}
		if ((data[rtp] & 0x20) != 0) {
			// When the padding bit is set, the last byte counts the padding bytes, including
			// itself, and they are cut from the end.
			end -= data[end - 1] & 0xFF;
		}
		// This check catches empty payloads and header lengths that run past the end of the
		// packet.
		if (start >= end) {
			return;
		}

		// Muted audio and sequences the player reports as already seen are dropped here, before
		// any copy is made.
		if (soundOff || !player.isUniqueSequence(sequence)) {
			return;
		}

		// The receivers reuse their buffer, so the payload is copied.
		byte[] payload = new byte[end - start];
		System.arraycopy(data, start, payload, 0, payload.length);

		try {
			player.enqueueBuffer(new Packet(sequence, payload, 0, 0, payload.length));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resumeMedia() {

		if (SIPProvider.DEBUG)
			Log.i("MediaDataRecv", "resumeMedia");
		dataReceivedSoFar = 0;
		player.initPlayer();

		// The checks run in the same order as in MediaDataSend.send, so both directions of the
		// call use one transport.
		if (useTLS()) {
			if (receiverTLS == null) {
				receiverTLS = new ReceiverThreadTLS(sipProvider, player, this, sipProvider.mediaSocketTLS);
				receiverTLS.start();
			}
			// The socket is passed on every resume, so a socket reopened since the last call is
			// picked up.
			receiverTLS.resumeReceiving(sipProvider.mediaSocketTLS);
		} else if (useTCP()) {
			// With social bypass on, the TCP socket manager receives, and receiverTCP is never
			// created.
			if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
				getSocialMediaSocketManagerTCP().resumeSocketManager();
			} else {
				if (receiverTCP == null) {
					receiverTCP = new ReceiverThreadTCP(sipProvider, player, this, sipProvider.mediaSocketTCP, null);
					receiverTCP.start();
				}
				receiverTCP.resumeReceiving(sipProvider.mediaSocketTCP);
			}
		} else {
			// Media from incoming-media addresses arrives on the SDP socket even with social bypass.
			receiver.resumeReceiving(sipProvider.mediaSocket);
			if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
				// Called only to make sure the manager exists once media resumes.
				getSocialMediaSocketManager();
			}
		}
	}

	public void pause() {

		if (SIPProvider.DEBUG)
			Log.i("MediaDataRecv", "pause");
		// Sound off is cleared here so that it does not carry over into the next call.
		soundOff = false;
		receiver.pauseReceiving();
		if (receiverTCP != null) {
			receiverTCP.pauseReceiving();
		}
		if (receiverTLS != null) {
			receiverTLS.pauseReceiving();
		}
		// Only the TCP socket manager is paused here. The UDP one stays as it is until release.
		if (socialMediaSocketManagerTCP != null) {
			socialMediaSocketManagerTCP.pauseSocketManager();
		}
		player.pausePlayer();
	}

	public void release() {

		// All receivers are closed before the player is released.
		receiver.closeReceiver();
		if (receiverTCP != null) {
			receiverTCP.closeReceiver();
		}
		if (receiverTLS != null) {
			receiverTLS.closeReceiver();
		}
		if (socialMediaSocketManager != null) {
			socialMediaSocketManager.closeReceivers();
		}
		if (socialMediaSocketManagerTCP != null) {
			socialMediaSocketManagerTCP.closeReceivers();
		}
		player.relesePlayer();
	}

	public void resetPlayer() {

		player.resetPlayer();
	}

	public void setNATMediaEnble(boolean enable) {

		natMediaEnabled = enable;
	}

	public void updateMediaSocket(DatagramSocket socket) {

		// Only the UDP receiver's socket is swapped. Its loop reads mSocket again on every pass,
		// so the next receive uses the new socket.
		receiver.mSocket = socket;
	}

	public void startSpeaker() {

		player.startSpeaker();
	}

	public void stopSpeaker() {

		player.stopSpeaker();
	}

	public void startBluetooth() {

		player.startBluetooth();
	}

	public void stopBluetooth() {

		player.stopBluetooth();
	}

	/**
	 * Sound off drops received audio before it is queued, until sound on or the next pause.
	 */
	public void startSound() {

		soundOff = false;
	}

	public void stopSound() {

		soundOff = true;
	}
}

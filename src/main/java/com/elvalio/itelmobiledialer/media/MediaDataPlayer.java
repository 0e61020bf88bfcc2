/*
 * Plays received call audio on a dedicated thread. Callers push packets into a PriorityPacketQueue
 * through addData or enqueueBuffer. run() dequeues each packet and cuts its payload into 10-byte
 * frames, then 2-byte frames. writeAudioData decodes each frame into the 80-sample playBuffer,
 * applies gain, and writes it to an 8000 Hz mono 16-bit AudioTrack, copying it to CallRecorder
 * when recording is on. initPlayer, pausePlayer, resetPlayer and relesePlayer manage the track and
 * the phone's audio mode around a call. trackLock keeps relesePlayer from releasing the track
 * while a frame is being written. One instance is shared through getMediaPlayer, and its thread
 * starts in the constructor.
 */
package com.elvalio.itelmobiledialer.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@SuppressLint("NewApi")
public class MediaDataPlayer extends Thread {

	private static MediaDataPlayer instance;
	private static final boolean writeToFile = false;

	private static final int RECV_MAX_BUFFER_SIZE = 212;
	/**
	 * Static, but the constructor always overwrites it before building the queue: 10 when RTP runs
	 * over TCP, 20 otherwise.
	 */
	private static int DUPLICATE_CHECK_SIZE = 100;
	private static final int PACKET_MAX_LEN = 800;
	private AudioManager am;
	private int audioMode;
	private AudioTrack audioTrack;
	boolean echoProblem;
	private float audioVolume = AudioTrack.getMaxVolume();
	public static int clippingToOrgVoice;
	private volatile boolean running = false;
	private PriorityPacketQueue iBuffer;
	private AudioInterface audioInterface;
	private int framePerPacket;
	/**
	 * Sequence number of the last packet played; initPlayer, pausePlayer, resetPlayer and
	 * relesePlayer set it back to -1.
	 */
	public static volatile int lastSeq = -1;
	/**
	 * Copy of the most recent frame's bytes; lastFrameLength is 10 or 2 to match it.
	 */
	byte[] lastFrame = new byte[PACKET_MAX_LEN];
	int lastFrameLength = 0;
	private int missingCount = 0;
	private int currentRBTPostion = 0;

	private int rbtFileLength = 0;
	private SIPProvider mProvider;
	byte[] rbtData;

	private int jitterBufferSize;
	private int lastFramePerPacketCount;

	private File pcm = null, encoded = null;
	private OutputStream pcmOS = null, encodedOS = null;
	byte[] writeBuffer = new byte[160];
	private static final int CNG_LEN = 40;

	private static final int MAX_LENGHT_POSITIVE = 0x7FFF, MAX_LENGHT_NEGATIVE = -32768;

	private CallRecorder callRecorder = null;
	private long et = 0,st=0,st1=0;

	private final int FRAMES_TO_PLAY = 1;

	/**
	 * writeAudioData and playRBT reset this after every frame, so each decode call sees 0.
	 */
	private int currentFrame=0;
	
	private short[] playBuffer=new short[80];

	/**
	 * Guards audioTrack between the playback thread and relesePlayer, which nulls the track.
	 */
	private final Object trackLock = new Object();

	private MediaDataPlayer(SIPProvider mProvider) {

		super("MediaDataPlayer");
		this.mProvider = mProvider;
		// "audio" is the AudioManager system service name.
		am = ((AudioManager) mProvider.getGUIContext().getSystemService("audio"));
		this.framePerPacket = SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET;
		audioInterface = AudioInterface.getInstance();

		int min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is twice the platform minimum for this format.
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 2, AudioTrack.MODE_STREAM);

		audioTrack.setStereoVolume(audioVolume, audioVolume);

		jitterBufferSize = SIPProvider.getStunInfo().jitterBufferLength;
		if (SIPProvider.getStunInfo().useTCPforRTP) {
			DUPLICATE_CHECK_SIZE = 10;
		} else {

			DUPLICATE_CHECK_SIZE = 20;
		}

		iBuffer = new PriorityPacketQueue(DUPLICATE_CHECK_SIZE, PACKET_MAX_LEN, jitterBufferSize);

		// Checked once; when true, writeAudioData halves every frame instead of applying
		// orgVoiceGain.
		echoProblem = echoGeneratedByGainforDevice();

		callRecorder = CallRecorder.getInstance();

		// Started last, so the thread sees every field already set.
		start();

	}

	public static synchronized MediaDataPlayer getMediaPlayer(SIPProvider mProvider) {

		if (instance == null) {
			instance = new MediaDataPlayer(mProvider);
		}
		return instance;
	}

	@Override
	public void run() {
		Packet pkt = null;

		// Set here rather than in the constructor; relesePlayer clears it, which ends the loop
		// after the current packet.
		running = true;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		while (running) {
			st=st1=System.currentTimeMillis();
			if (SIPProvider.DEBUG)
				Log.w("PlayerThread", "Queue size : " + iBuffer.getSize());

			pkt = null;
			try {
				pkt = getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (pkt != null)
				Log.d("PlayerThread", "SEQ no "+pkt.getSequenceNo()+" (DelayTest) popping time: "+System.currentTimeMillis());
			st1=System.currentTimeMillis();
			if (SIPProvider.DEBUG)
				Log.w("PlayerThread", "Data Popping time : " + (st1 - st));
			// With no packet, the loop goes straight back to getData.
			if (pkt == null) {
				if (SIPProvider.DEBUG)
					Log.w("PlayerThread", "No data to play. continuing..");

			} else {
				int seq = pkt.getSequenceNo();
				int offset = pkt.getBufferOffset();
				byte[] data = pkt.getData();
				int executingLen = pkt.getPayloadStartPosition();
				int TotalLen = pkt.getPayloadEndPosition();

				if (SIPProvider.DEBUG)
					Log.i("PlayerThread", "popping sequence to play : " + seq);

				st=System.currentTimeMillis();
				if (SIPProvider.DEBUG)
					Log.v("PlayerThread", "Data processing time : " + (st - st1));
				lastFramePerPacketCount = 0;


				// Adds this packet's payload byte count to the shared received total.
				SIPProvider.receivedDataCount=SIPProvider.receivedDataCount+(TotalLen - executingLen);
				
				// Takes 10-byte frames while at least 10 bytes remain, then 2-byte frames while at
				// least 2 remain. Example: a 25-byte payload plays frames at 0 and 10, then at 20
				// and 22; the last byte is skipped and the count is 4.
				while ((executingLen + 9) < TotalLen) {
					writeAudioData(data, (offset + executingLen), 10);
					executingLen += 10;
					lastFramePerPacketCount++;
				}

				while ((executingLen + 1) < TotalLen) {
					writeAudioData(data, (offset + executingLen), 2);
					executingLen += 2;
					lastFramePerPacketCount++;
				}

				lastSeq = pkt.getSequenceNo();


				et=System.currentTimeMillis();
				if (SIPProvider.DEBUG)
					Log.v("PlayerThread", "Data Playing time: " + (et - st));

			}

		}

	}

	private void writeAudioData(byte[] data, int offset, int dataLen) {

		lastFrameLength = dataLen;

		// The copy happens only when the frame fits both arrays.
		if ((dataLen <= lastFrame.length) && ((dataLen + offset) <= data.length))
			System.arraycopy(data, offset, lastFrame, 0, dataLen);

		// While the ringer runs, frames are recorded in lastFrame but not decoded or played.
		if (Ringer.RUNNING){
			return;
		}
		
		MediaDataRecv.increaseDataReceivedSoFar();
		audioInterface.decode(data, offset, dataLen,playBuffer,currentFrame);
		
		currentFrame++;
    	
		// Gain is applied in place to all 80 samples before playback and recording.
		if (echoProblem) {
			calc3(playBuffer, 0, 80, 0.5);
		}
		else if(SIPProvider.getStunInfo().orgVoiceGain>1){

			calc3(playBuffer, 0, 80, (double) SIPProvider.getStunInfo().orgVoiceGain);

		}

		long st = System.currentTimeMillis();

		synchronized (trackLock) {
			if (audioTrack != null) {
				// A frame is written only while the track is playing. A frame that finds the track
				// stopped is dropped, and play() below starts it for the next frame.
				if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
		
					audioTrack.write(playBuffer, 0,playBuffer.length);
						if (CallFrameGUIActivity.isCallRecordingEnabled) {
							callRecorder.writeToFilePlayData(playBuffer);
						}
				}
				if (SIPProvider.DEBUG)
					Log.w("PlayerThread", "Individual frame playing time: " + (System.currentTimeMillis() - st));

				// Hold pauses the track after this frame, so later frames are dropped until hold
				// clears.
				if (mProvider.sendHoldFlag) {
					audioTrack.pause();
				} else if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
					audioTrack.play();
				}
			}
		}
		
		currentFrame=0;

	}

	/**
	 * Reads the whole asset, sized from available(); returns null on failure, which makes playRBT
	 * a no-op.
	 */
	private byte[] readRBT() {

		InputStream stream;
		try {
			stream = mProvider.getGUIContext().getAssets().open("rbt.g729");
			rbtFileLength = stream.available();
			byte[] buffer = new byte[rbtFileLength];
			stream.read(buffer);

			return buffer;

		} catch (IOException e) {

			e.printStackTrace();
		}

		return null;
	}

	public void playRBT() {

		if (rbtData == null)
			return;

		audioInterface.decode(rbtData, currentRBTPostion, 10, playBuffer,currentFrame);
		audioTrack.write(playBuffer,0,playBuffer.length);

		// Steps through the asset 10 bytes per call and wraps. For a 100-byte asset, positions run
		// 0, 10, …, 90, and at 90 the test fails, so the next position is 0.
		if (currentRBTPostion < (rbtFileLength - 10))
			currentRBTPostion += 10;
		else
			currentRBTPostion = 0;
		
		currentFrame=0;

		if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.play();
		}
	}

	public void initPlayer() {
		lastSeq = -1;
		currentFrame=0;
		// Rebuilds the track after relesePlayer nulled it or if construction left it
		// uninitialized.
		if (audioTrack == null || audioTrack.getState() == (AudioTrack.STATE_UNINITIALIZED)) {
			int min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 2, AudioTrack.MODE_STREAM);
		}

		if (audioTrack != null) {
			audioTrack.flush();
			audioTrack.play();
			rbtData = readRBT();

			// The current mode is saved before switching, so pausePlayer and relesePlayer can
			// restore it.
			audioMode = am.getMode();

			if (SIPProvider.DEBUG)
				Log.w("PlayerThread", "Audio track flushed (playing time) ");

			if (!Ringer.RUNNING) {

				// MODE_IN_COMMUNICATION is set only on API levels above 11.
				if (android.os.Build.VERSION.SDK_INT > 11) {
					am.setMode(AudioManager.MODE_IN_COMMUNICATION);
				}
			}
		}
	}

	public void pausePlayer() {
		lastSeq = -1;
		// State 1 is AudioTrack.STATE_INITIALIZED.
		if (audioTrack != null && audioTrack.getState() == 1) {
			audioTrack.pause();
			lastSeq = -1;
			am.setMode(audioMode);
		}	

		resetBuffer();

	}

	public void resetPlayer() {
		lastSeq = -1;
		if (audioTrack != null) {
			// Stop, then flush, discards audio already queued in the track before play restarts
			// it; the packet queue is cleared afterwards.
			audioTrack.stop();
			            audioTrack.flush();
			audioTrack.play();
		}

		resetBuffer();
	}

	public void relesePlayer() {
		
		lastSeq = -1;
		running = false;
		// Clears the shared reference, so the next getMediaPlayer builds and starts a fresh
		// thread.
		synchronized (MediaDataPlayer.class) { if (instance == this) instance = null; }

		synchronized (trackLock) {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
				// Nulled under the lock, so a concurrent writeAudioData skips the track.
				audioTrack = null;

				am.setMode(audioMode);
				Log.i("MobileDialer", "morlan testing here " + audioMode);
			}
		}

	}

	public void startBluetooth() {

		am.startBluetoothSco();
		am.setBluetoothScoOn(true);
	}

	public void stopBluetooth() {

		am.setBluetoothScoOn(false);
		am.stopBluetoothSco();

	}

	public void startSpeaker() {

		am.setSpeakerphoneOn(true);
	}

	public void stopSpeaker() {

		am.setSpeakerphoneOn(false);
	}

	/**
	 * Scales len samples starting at off in place and counts each clipped sample in the static
	 * clippingToOrgVoice.
	 */
	public static void calc3(short[] dst, int off, int len, double gain) {
		double lowerBound = (double) MAX_LENGHT_NEGATIVE / gain;
		double upperBound = (double) MAX_LENGHT_POSITIVE / gain;

		for (int i = 0; i < len; i++) {
			int idx = i + off;
			// Bounds are checked before multiplying so the short cast never wraps.
			// With gain 2 the bounds are about ±16384: 20000
			// clips to 32767, while 10000 becomes 20000. With gain 0.5 no short can reach them, so
			// every sample is simply halved.
			if (dst[idx] > upperBound) {
				clippingToOrgVoice++;
				dst[idx] = MAX_LENGHT_POSITIVE;
			} else if (dst[idx] < lowerBound) {
				clippingToOrgVoice++;
				dst[idx] = MAX_LENGHT_NEGATIVE;
			} else {
				dst[idx] = (short) (dst[idx] * gain);
			}

		}
	}

	public Packet getData() throws Exception {

		return this.iBuffer.dequeue();
	}

	public void addData(Packet queueData) throws Exception {

		this.iBuffer.addToTail(queueData);
	}

	public void reoderBuffer() {

	}

	public void resetBuffer() {

		this.iBuffer.reset();
	}

	public void deleteLastBufferData() {

	}

	public boolean isUniqueSequence(int sequence) {

		return this.iBuffer.isUniqueSequence(sequence);
	}

	public void enqueueBuffer(Packet queueData) throws Exception {

		this.iBuffer.enqueue(queueData);

	}

	/**
	 * Zeroes dst, then makes length / 2 random picks, each set to +8 or −8. Picks can repeat, so
	 * up to length / 2 samples end up nonzero; for length 80 that is at most 40. Indexes stay
	 * below both length and dst.length.
	 */
	public void generateCNG(short[] dst, int length) {

		Arrays.fill(dst, (short) 0);

		for (int i = 0; i < (length >> 1); i++) {
			int r1 = (int) (Math.random() * 2), r = (int) (Math.random() * Math.min(length, dst.length));

			if ((r1 & 1) == 0) {
				dst[r] = 8;
			} else {
				dst[r] = -8;
			}
		}
	}

	/**
	 * Returns true when the manufacturer matches a fixed name or the model matches an entry in the
	 * list, ignoring case; the constructor uses this to choose halving playback gain.
	 */
	public static boolean echoGeneratedByGainforDevice() {

		String models[] = { "PHS-601", "Lenovo A319", "PGN-506", "Condor C7", "PGN506", "PGN409" };

		Log.d("Device Model", "Device Model: " + Build.MODEL);

		if (Build.MANUFACTURER.equalsIgnoreCase("Condor")) {

			return true;
		}

		for (String model : models) {

			if (model.equalsIgnoreCase(android.os.Build.MODEL))
				return true;
		}

		return false;
	}

}

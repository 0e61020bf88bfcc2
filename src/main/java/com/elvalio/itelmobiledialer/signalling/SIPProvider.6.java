package com.elvalio.itelmobiledialer.signalling;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.media.CallRecorder;
import com.elvalio.itelmobiledialer.media.MediaDataRecv;
import com.elvalio.itelmobiledialer.media.MediaDataSend;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AudioRawToWavConverter;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.Random;

/**
 * Drives media sockets and call-log bookkeeping for a single call. Static fields are shared by
 * every instance.
 */
public class SIPProvider implements Runnable {

	public static final boolean DEBUG = BuildConfig.DEBUG;
	public static CallState callState;
	public static volatile DatagramSocket videoSocket;
	public static volatile Socket videoSocketTCP;
	public static volatile PseudoTLSSocket videoSocketTLS;
	public static volatile InetSocketAddress videoAddress;
	public static volatile boolean voiceRunning;
	public static long lastCallDuration;
	public static boolean USE_FREE_DATA = false;
	public static List<InetSocketAddress> incomingMediaAddress;
	public static List<InetSocketAddress> socialBypassMediaAddress;

	public int localMediaPort;
	public int localVideoPort;
	private int localPort;

	private DialerService mService;
	private CallLogEntry callLogEntry;
	DataHelper dataHelper;
	
	public MediaDataSend iMediaDataSend;
	public MediaDataRecv iMediaDataRecv;

	public volatile DatagramSocket mediaSocket;
	public volatile Socket mediaSocketTCP;
	public volatile PseudoTLSSocket mediaSocketTLS;
	public volatile InetSocketAddress mediaAddress;

	public volatile boolean playRBTFlag;
	public volatile boolean sendRBTFlag;
	public volatile boolean sendHoldFlag;

	private ByteArray dialedNumber = new ByteArray(100);
	private ByteArray inviteCallIDStr = new ByteArray(100);
	private ByteArray incomingCallInviteMessage = null;
	private ByteArray mediaIP = new ByteArray(16);
	private int videoPort = 0;
	private int mediaPort = 0;

	public int callType = 0;
    private boolean ivrCall = false; // IVR
	private CallRecorder callRecorder = null;

	volatile int isAlreadySentChannelOpeningPackets;
	int incomingMediaDicIndex;
	long lastKeepAliveMessageSentToMedia;
	public int reconnectCount;

    private synchronized void fireDisconnectedEvent() {
    	Log.i("SIPProvider", "fireDisconnectedEvent()");
        voiceRunning = false;
        socialBypassMediaAddress.clear();
        mService.closeOutgoingCallDialogue();

    	if (iMediaDataSend != null) {
            iMediaDataSend.pause();
            iMediaDataSend.stopCallDurationDisplay();
        }

        if (iMediaDataRecv != null) {
            iMediaDataRecv.pause();
        }

    	try {
    		if (mediaSocket != null && !mediaSocket.isClosed()) {
    			mediaSocket.close(); mediaSocket = null;
    		}
    		if (mediaSocketTLS != null && !mediaSocketTLS.isClosed()) {
    			mediaSocketTLS.close(); mediaSocketTLS = null;
    		}
    		if (mediaSocketTCP != null && !mediaSocketTCP.isClosed()) {
                        mediaSocketTCP.close(); mediaSocketTCP = null;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	// This also closes videoSocket, which is static and so shared by every instance.
    	try {
            if (mediaSocket != null) {
                mediaSocket.close();
                mediaSocket = null;
            }
            if (videoSocket != null) {
                videoSocket.close();
                videoSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    	if (DEBUG) Log.d("SIPProvider", "SIPProvider.fireDisconnectedEvent enter");

    	sendBalanceMessage();

        mService.stopRinging(false);

        sendRBTFlag = false;
        sendHoldFlag = false;

        if (playRBTFlag) {
            if (iMediaDataRecv != null) {
                iMediaDataRecv.pause();
            }
            playRBTFlag = false;
        }

        // call recording
        if(mService.isFilePermissionAvailable()){
            callRecorder.stop();
        }

        // A call still INCOMING at disconnect was never answered, so it is logged as a missed call
        // (type 2) and a notification is shown.
        if (callState == CallState.INCOMING) {
            if (callLogEntry != null) {
                CustomNotification.getNotificationInstance(mService).showMissdedCallNotiication(callLogEntry.number.toString());
                callLogEntry.type = 2;
                callLogEntry.time = System.currentTimeMillis();
                dataHelper.createCallLog(callLogEntry);
            }
        }

        else if (callState != CallState.READY && callState != CallState.INITIATING && !ivrCall) {
            if (callLogEntry != null) {
                final String file_id = "" + System.currentTimeMillis();
                Log.i("saugatha","file_id = "+file_id);

                Log.i("saugatha","callRecorder.recorderFileSize() =  "+callRecorder.recorderFileSize());

                // A WAV file is produced only when the raw recording has data. Otherwise the entry
                // stores an empty path.
                if(callRecorder.recorderFileSize() > 0){
                    Log.i("saugatha","callRecorder.recorderFileSize() > 0  ");

                    AudioRawToWavConverter audioRawToWavConverter= new AudioRawToWavConverter(file_id);
                    audioRawToWavConverter.startConversion();
                    callLogEntry.recordedFilePath = audioRawToWavConverter.getRecordedFileName();

                } else{
                    Log.i("saugatha","callRecorder.recorderFileSize() == 0  ");
                    callLogEntry.recordedFilePath = "";
                }

                Log.i("saugatha","callLogEntry.recordedFilePath = "+callLogEntry.recordedFilePath);

                // Duration counts only if the call is in _200_OK. For example, a time set at
                // answer of 1,000,000 ms and a disconnect at 1,065,000 ms gives 65,000 ms. Any
                // other state gives 0.
                callLogEntry.duration = callState != CallState._200_OK ? 0L :System.currentTimeMillis() - callLogEntry.time;
                lastCallDuration = callLogEntry.duration;
                dataHelper.createCallLog(callLogEntry);
                mService.updateLastDialNumber(callLogEntry.number);

            }
        }

        // Returning to READY makes any late fireConnectedEvent return at once.
        callState = CallState.READY;
    	callLogEntry = null;

        if(ivrCall){
            ivrCall = false;
        }
        incomingCallInviteMessage = null;
    	mService.updateInfo("");
    	mService.finishCallActivity();
        
    	inviteCallIDStr.reset();
        
    	// These reset so the next call starts its keep-alive cycle at the fast 1000 ms rate.
    	isAlreadySentChannelOpeningPackets = 0;
        lastKeepAliveMessageSentToMedia = 0;
        incomingMediaDicIndex = 0;
        
        // NAT media handling is turned off only when incoming media addresses were in use.
        if (incomingMediaAddress.size()>0) {
            iMediaDataRecv.setNATMediaEnble(false);
        }

        //call recording
        CallFrameGUIActivity.isCallRecordingEnabled = false;
    }

    private synchronized void fireConnectedEvent() {
        
    	// READY means no call is active, for example after a disconnect has already run, so
    	// nothing is set up.
    	if (callState==CallState.READY) {
    		return;
		}

        Log.i("SIPProvider", "fireConnectedEvent()");

		iMediaDataSend.stopCallDurationDisplay();
        if (DEBUG) Log.d("SIPProvider", "SIPProvider.fireConnectedEvent enter");

    	if (callState==CallState._200_OK) {
    		if (DEBUG) Log.d("SIPProvider", "SIPProvider.fireConnectedEvent CallState._200_OK");
    		sendRBTFlag = false;
            sendHoldFlag = false;

            if (playRBTFlag) {
                playRBTFlag = false;
                iMediaDataRecv.resetPlayer();
            }

            mService.stopRinging(true);
            callLogEntry.callStarted = true;
            callLogEntry.time = System.currentTimeMillis();
            callLogEntry.number = dialedNumber.toString();

            iMediaDataSend.stopCallDurationDisplay();
            iMediaDataSend.startCallDurationDisplay();

            mService.updateCallStatus(mService.getSipString(4));
            if (callType == 1) {
                iMediaDataRecv.startSpeaker();
            }
            callRecorder.start();
        }

        if (callLogEntry == null) {
            callLogEntry= new CallLogEntry();
            callLogEntry.number = dialedNumber.toString();
            callLogEntry.time = System.currentTimeMillis();
        }
        // Until the call is answered, the start time keeps moving forward, so the logged duration
        // counts from the answer and not from dialing.
        if (!callLogEntry.callStarted) {
            callLogEntry.time = System.currentTimeMillis();
        }

        // voiceRunning makes sockets open only once per call. Later calls to this method only
        // re-check the address and the opening packets.
        if (mediaIP.length>0 && mediaPort!=0 && !voiceRunning) {

            voiceRunning = true;

            mediaAddress = new InetSocketAddress(new String(mediaIP.toString()), mediaPort);
            if (callType == 1) {
                videoAddress = new InetSocketAddress(new String(mediaIP.toString()), videoPort);
                Log.d("SIPProvider","Video Address : " + videoAddress.toString());
            }

            try {

                // Picks the transport. TLS is used only when USE_FREE_DATA is off, TCP only when
                // it is on, and plain UDP otherwise.
                if (getStunInfo().useTLSforRTP && !USE_FREE_DATA) {

                    try {
                        if (mediaSocketTLS != null) {
                            mediaSocketTLS.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {

                        mediaSocketTLS = new PseudoTLSSocket();
                        // A 10 s connect timeout and a 5 s read timeout for TLS media.
                        mediaSocketTLS.connect(mediaAddress, 10000);
                        mediaSocketTLS.setSoTimeout(5000);

                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            if (mediaSocketTLS != null) {
                                mediaSocketTLS.close(); mediaSocketTLS = null;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        // This is caught by the outer handler below. A failed TLS connect
                        // therefore skips video setup, but media is still resumed after it.
                        throw new SocketException("Failed to create new Socket");
                    }

                    if (callType == 1) {
                        try {
                            if (videoSocketTLS != null) {
                                videoSocketTLS.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {

                            videoSocketTLS = new PseudoTLSSocket();
                            videoSocketTLS.connect(videoAddress, 10000);
                            videoSocketTLS.setSoTimeout(5000);

                        } catch (Exception e) {
                            // A video socket failure is only logged, and the audio call continues.
                            e.printStackTrace();
                        }
                    }

                } else if (getStunInfo().useTCPforRTP && USE_FREE_DATA) {
                	// With social bypass on, no TCP media socket is opened here. reconnectCount
                	// restarts only on this path.
                	if (getStunInfo().enableSocialBypass == 0) {
                		reconnectCount = 0;
                		try {
                			if (mediaSocketTCP != null) {
                				mediaSocketTCP.close();
                			}
                		} catch (Exception e) {
                			e.printStackTrace();
                		}

                		try {
                			Log.d("MD MONIR","creating socket in fireconnectedEvent");
                			mediaSocketTCP = new Socket();
                			mediaSocketTCP.connect(mediaAddress, 10000);
                			// TCP media uses a 1 s read timeout with Nagle disabled.
                			mediaSocketTCP.setSoTimeout(1000);
                			mediaSocketTCP.setTcpNoDelay(true);
                		} catch (Exception e) {
                			e.printStackTrace();
                			throw new SocketException("Failed to create new Socket");
                		}
                	}

                    if (callType == 1) {
                        try {
                            if (videoSocketTCP != null) {
                                videoSocketTCP.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                        	videoSocketTCP = new Socket();
                        	videoSocketTCP.connect( videoAddress, 10000);
                        	videoSocketTCP.setSoTimeout(1000);
                        	videoSocketTCP.setTcpNoDelay(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    // Loops until a socket exists and localMediaPort differs from localPort. Each
                    // failed bind moves on to the next port. The receiver gets the current socket
                    // on every pass, so it ends up holding the last one created.
                    while (mediaSocket == null || localPort == localMediaPort) {
                        try {
                            mediaSocket = new DatagramSocket(localMediaPort);
                        } catch (SocketException e) {
                            localMediaPort++;
                        }

                        iMediaDataRecv.updateMediaSocket(mediaSocket);
                    }
                    // A video socket is opened only for video calls (callType 1), using the same
                    // upward port probing.
                    while (callType == 1 && videoSocket == null) {
                        try {
                            videoSocket = new DatagramSocket(localVideoPort);
                        } catch (SocketException e) {
                            localVideoPort++;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            iMediaDataSend.resumeMedia();
            iMediaDataRecv.resumeMedia();
            Log.d("SIPProvider", "fireConnectedEvent exiting tcp socket creation thread.. :)");

        } else if (playRBTFlag) {
            iMediaDataRecv.resumeMedia();
        }

        InetSocketAddress tempMediaAddress = new InetSocketAddress(mediaIP.toString(), mediaPort);
        if (DEBUG) Log.i("SIPProvider", "mediaAddress: "+mediaAddress);
        if (DEBUG) Log.i("SIPProvider", "tempMediaAddress: "+tempMediaAddress);

        // If the negotiated media address has changed, the sender is pointed to the new one.
        if (!tempMediaAddress.equals(mediaAddress)) {
            if (DEBUG) Log.e("SIPProvider", "!tempMediaAddress.equals(mediaAddress)");
            mediaAddress = tempMediaAddress;
            iMediaDataSend.updateMediaAddress();
        }

        
        // Opening packets toward incoming media addresses go out at most once per 1000 ms, and
        // only until one of those addresses has been seen.
        if (incomingMediaAddress.size()>0 && getStunInfo().enableSocialBypass == 1 &&
            isAlreadySentChannelOpeningPackets == 0 && (System.currentTimeMillis() - lastKeepAliveMessageSentToMedia) >= 1000) {
            sendChannelOpeningPacketForIncomingMedia();
            lastKeepAliveMessageSentToMedia = System.currentTimeMillis();
        }
    }

    /**
     * Runs on its own thread because connect can block for up to 10 s. The receiver is resumed
     * even if the reconnect fails.
     */
    public void reconnectTCPMediaSocket() {
        Log.w("SIPProvider","Going to reconnectTCPMediaSocket");
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (getStunInfo().useTCPforRTP) {

                    // Counts attempts since the last reset in fireConnectedEvent.
                    reconnectCount++;

                    try {
                        if (mediaSocketTCP != null && !mediaSocketTCP.isClosed()) {
                            mediaSocketTCP.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                    	// With social bypass on, the old socket is closed but no new one is
                    	// opened.
                    	if (getStunInfo().enableSocialBypass == 0) {
		                    mediaSocketTCP = new Socket();
		                    mediaSocketTCP.connect(mediaAddress, 10000);
		                    mediaSocketTCP.setSoTimeout(1000);
		                    mediaSocketTCP.setTcpNoDelay(true);
                    	}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.d("SIPProvider", "resuming media after socket reconnecting");
                iMediaDataRecv.resumeMedia();
            }
        }).start();
    }

	/**
	 * Runs on the calling thread, so it can block for up to 10 s per socket. Both media directions
	 * stay paused while sockets are rebuilt.
	 */
	public void reconnectTLSMediaSocket() {
		Log.d("SIPProvider", "pausing media for socket reconnecting");
		iMediaDataRecv.pause(); iMediaDataSend.pause();

        if (getStunInfo().useTLSforRTP) {

            Log.d("SIPProvider", "socket reconnecting");
            if (mediaAddress != null) {
	            try {
	                if (mediaSocketTLS != null && !mediaSocketTLS.isClosed()) {
	                    mediaSocketTLS.close();
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            try {
	                mediaSocketTLS = new PseudoTLSSocket();
	                mediaSocketTLS.connect(mediaAddress, 10000);
	                mediaSocketTLS.setSoTimeout(5000);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        if (callType == 1 && videoAddress != null) {

	            try {
	                if (videoSocketTLS != null && !videoSocketTLS.isClosed()) {
	                    videoSocketTLS.close();
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            try {
	                videoSocketTLS = new PseudoTLSSocket();
	                videoSocketTLS.connect(videoAddress, 10000);
	                videoSocketTLS.setSoTimeout(5000);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
		}

		// Media is resumed only when a call is active. If the call ended meanwhile, it stays
		// paused.
		if (voiceRunning) {
			Log.d("SIPProvider", "resuming media after socket reconnecting");
			iMediaDataSend.resumeMedia();
			iMediaDataRecv.resumeMedia();
		}
    }

    public void incomingChannelAlreadyCreated(SocketAddress mediaAddress)
    {
        // The flag only goes from 0 to 1 here. It is set back to 0 only in fireDisconnectedEvent,
        // so once media arrives from a listed address, later calls to this method do nothing for
        // the rest of the call.
        if (isAlreadySentChannelOpeningPackets == 0)
        {
            for (int i=0; i<incomingMediaAddress.size(); i++) {
                if (mediaAddress.equals(incomingMediaAddress.get(i))) {
                    isAlreadySentChannelOpeningPackets = 1;
                    break;
                }
            }
        }
    }

    public void sendKeepAlivePacketToMedia()
    {
        if (incomingMediaAddress.size()>0) {
            long randomBoost = 1000;
            if (isAlreadySentChannelOpeningPackets == 1) {
                // Once an opening packet has been answered, keep-alives slow to a random 30, 45 or
                // 60 seconds ((2..4) * 15 * 1000 ms); before that they go out every 1000 ms.
                randomBoost = (2 + new Random().nextInt(3))*15*1000;
            }
            // Sends only when at least randomBoost ms have passed since the last send. A value of
            // zero in lastKeepAliveMessageSentToMedia, as after a disconnect, makes the first
            // check pass at once.
            if ((((System.currentTimeMillis()-lastKeepAliveMessageSentToMedia)-randomBoost)>=0)) {
                sendChannelOpeningPacketForIncomingMedia();
                lastKeepAliveMessageSentToMedia = System.currentTimeMillis();
            }
        }
    }

    public void sendChannelOpeningPacketForIncomingMedia()
    {
        Log.d("keep: ","sending keep alive messages");
        for (int i=0; i<incomingMediaAddress.size(); i++)
        {
            // Each packet gets a random length of 1 to 200 bytes, and each byte is a random value
            // from 0 to 9.
            int packetSize = 1+new Random().nextInt(200);

            byte[] keepAliveBytes = new byte[packetSize];

            for (int j=0; j<packetSize; j++) {
                keepAliveBytes[j] = (byte) new Random().nextInt(10);
            }
            DatagramPacket packet = new DatagramPacket(keepAliveBytes, packetSize);

            SocketAddress socketAddress = incomingMediaAddress.get(i);
            packet.setSocketAddress(socketAddress);

            // Send failures are dropped per address, so one bad address does not stop the rest.
            // This includes the case where only a TCP or TLS socket is open and mediaSocket is
            // null.
            try {
                mediaSocket.send(packet);
            }
            catch(Exception e) {}
        }
    }

}

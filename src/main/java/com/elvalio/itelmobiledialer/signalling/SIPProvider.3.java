package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.MD5;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * This builds SIP requests for a call and sends them to the switch over one UDP socket. Every
 * builder resets the shared sendMessageBuffer, so a message must be sent before the next one is
 * built.
 */
public class  SIPProvider implements Runnable {

	public static final boolean DEBUG = BuildConfig.DEBUG;

    public static boolean USE_FREE_DATA = false;

    public static CallState callState;


    /**
     * These counters are reported to the switch in the BYE when byteSaver is on.
     */
    public static int sentDataCount = 0, receivedDataCount = 0;
    public volatile InetSocketAddress switchAddress;

    private volatile DatagramSocket socket;



    // Required for sending
    public ByteArray sendMessageBuffer = new ByteArray(2000);


    // Parameters for call
    private ByteArray contact = new ByteArray(200);
    private ByteArray route = new ByteArray(200);


    private ByteArray dialedNumber = new ByteArray(100);
    private ByteArray inviteCallIDStr = new ByteArray(100);
    private ByteArray inviteBranch = new ByteArray(20);
    private ByteArray inviteFromTag = new ByteArray(50);
    private ByteArray toTag    = new ByteArray(75);

    private ByteArray incomingCallInviteMessage = null;

    private int inviteCallID;
    private ByteArray inviteRealm = new ByteArray(50);
    private ByteArray inviteNonce = new ByteArray(100);
    private ByteArray inviteQop   = new ByteArray(15);
    private ByteArray inviteOpaque = new ByteArray(50);
    private int inviteNc;

    private String userAgent ="iTelMobileDialer-" + getVersion();

    private ByteArray callerid;
    private ByteArray userName;
    private ByteArray password;
    public int localMediaPort;
    private ByteArray localIP;
    private int localPort;

    private InCallRetransmissionThread icr;
    private int cancelInviteSequence;


    ByteArray a1, a2, a1_hash, a2_hash, response, resp;
    String cnonce;
    // Scratch buffer for the random xor header
    private ByteArray b;


    /**
     * This holds the status code of the BYE challenge; only 401 and 407 produce credentials.
     */
    private int Challenge_ModeBye;
    private boolean isChallengingBye = false;

    private DialerService mService;



    private void sendSignalForRate(final DatagramSocket socket, final ByteArray msg, final InetSocketAddress addr) {

        if(addr == null)
            return;

        // Messages longer than 1400 bytes with the header are dropped, not split. The padding
        // added later can exceed this limit.
        if((getStunInfo().getHeaderLength() + msg.getLength()) > 1400)
            return;

        if (DEBUG) {
            String strMsg = msg.toString();
            Log.v("SIPProvider", "morlan sending message " + strMsg);
        }


        if (getStunInfo().useXorEncoding) { //using xor encoding
            if (DEBUG) {
                Log.d("SIPProvider", "sendsignal in xorencoding");
            }

            // Each random header byte is at least 1. Payload byte i is XORed with header byte i %
            // headerLength; with a 4-byte header, index 9 uses header byte 1.
            if (getStunInfo().getHeaderLength() > 0) {
                b.reset();
                for (int i = 0; i < getStunInfo().getHeaderLength(); i++) {
                    b.appendByte((Util.random() % 135) + 1);
                }

                msg.prepend(b);

                // The buffer fields are read after the header is prepended, so they include it.
                int len = msg.length;
                final byte[] arr = msg.arr;
                final int offset = msg.offset;
                //xor encoding
                for (int i = getStunInfo().getHeaderLength(); i < getStunInfo().getHeaderLength() + len; i++) {
                    arr[offset + i] = (byte) (arr[offset + i] ^ arr[i % getStunInfo().getHeaderLength() + offset]);
                }

                //adding fill bit
                int fillbitlen = (Util.random() % 100) + len;
                if (fillbitlen < 2000) {
                    for (int i = len; i < fillbitlen; i++) {
                        arr[i + offset] = (byte) (Util.random() & 0xff);
                    }
                    msg.length = fillbitlen;
                }
            }
        } else { //not using xor encoding
            if (getStunInfo().getHeaderLength() > 0) {
                if (DEBUG) {
                    Log.d("SIPProvider", "sending signal not xor but header");
                }
				// Without XOR the payload is encoded and then wrapped in the fixed HEADER and
				// FOOTER before padding.
				encode(msg);
                msg.prepend(getStunInfo().HEADER);
                msg.append(getStunInfo().FOOTER);

                int fillbitlen = (Util.random() % 100) + msg.length;

                //adding fill bit
                int len = msg.length;
                final byte[] arr = msg.arr;
                final int offset = msg.offset;
                if (fillbitlen < 2000) {
                    for (int i = len; i < fillbitlen; i++) {
                        arr[i + offset] = (byte) (Util.random() & 0xff);
                    }
                    msg.length = fillbitlen;
                }
            }
        }

        // The packet covers only msg.offset through msg.offset + msg.length of the shared array.
        final DatagramPacket outPacket = new DatagramPacket(msg.arr, msg.offset, msg.length);
		outPacket.setSocketAddress(addr);

		if(socket != null) {
			try {
				if (DEBUG)
					Log.i("SIPProvider", "morlan sending signal message 1 " + outPacket.getLength());
                socket.send(outPacket);
            } catch (IOException e) {

            }
        }
    }

    private void sendSignal(DatagramSocket mySocket, ByteArray msg) {
        sendSignal(mySocket, msg, switchAddress);
    }

    private void processBalanceResponse(ByteArray msg) {
        if(DEBUG)
           Log.d("SIPProvider", "processBalanceResponse Enter: " + msg.toString());
        // Only balance strings of 1 to 49 bytes are passed on; others are ignored.
        if(msg.length > 49 || msg.length == 0)
            return;

        mService.updateBalance(msg.toString());
    }

    public void appendSwitchIPPort(ByteArray message) {
        if(getStunInfo() == null)
            return;
        message.append(getStunInfo().SWITCH_IP);
        // The port is omitted when it is 5060, the default SIP port.
        if(getStunInfo().SWITCH_PORT != 5060)
            message.append(':').append(getStunInfo().SWITCH_PORT);
    }


    private void sendCancelMessage() {
        sendMessageBuffer.reset();

        if (!contact.isEmpty()) {
            // This drops a trailing '>' from contact itself, not a copy, so the change persists
            // after this call.
            if (contact.endCharacter() == '>')
                contact.length--;
	        sendMessageBuffer.append("CANCEL sip:");
	        sendMessageBuffer.append(contact);
        } else {
	        sendMessageBuffer.append("CANCEL sip:");
	        sendMessageBuffer.append(dialedNumber);
	        sendMessageBuffer.append('@');
            appendSwitchIPPort(sendMessageBuffer);
        }
	    sendMessageBuffer.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ");
	    sendMessageBuffer.append(localIP);
	    sendMessageBuffer.append(':');
	    sendMessageBuffer.append(localPort);
	    sendMessageBuffer.append(";branch=");
		// The CANCEL reuses the INVITE's branch and From tag so that it matches that INVITE
		// transaction.
		sendMessageBuffer.append(inviteBranch).append("\r\n");
	    sendMessageBuffer.append("From: ");
	    sendMessageBuffer.append(callerid);
	    sendMessageBuffer.append(" <sip:");
	    sendMessageBuffer.append(userName);
	    sendMessageBuffer.append("@");
        appendSwitchIPPort(sendMessageBuffer);
	    sendMessageBuffer.append(">;tag=");
		sendMessageBuffer.append(inviteFromTag).append("\r\n");

	    sendMessageBuffer.append("To: <sip:");
	    sendMessageBuffer.append(dialedNumber);
	    sendMessageBuffer.append('@');
        appendSwitchIPPort(sendMessageBuffer);
        sendMessageBuffer.append('>').append("\r\n");
		sendMessageBuffer.append("Call-ID: ");
        // The Call-ID generated when none is stored is kept in inviteCallIDStr, so a later BYE
        // reuses it.
        if (!inviteCallIDStr.isEmpty()) {
			sendMessageBuffer.append(inviteCallIDStr).append("\r\n");
        } else {
            inviteCallIDStr.reset();
            inviteCallIDStr.append(inviteCallID + getUserName() + System.currentTimeMillis());
			sendMessageBuffer.append(inviteCallIDStr).append("\r\n");
        }
	    sendMessageBuffer.append("CSeq: ");
	    sendMessageBuffer.append(cancelInviteSequence);
	    sendMessageBuffer.append(" CANCEL\r\nMax-Forwards: 70").append("\r\n");

        if (!route.isEmpty())
	        sendMessageBuffer.append("Route: ").append(route).append("\r\n");
        sendMessageBuffer.append("\r\n");

        // Over TLS the message is sent once. Otherwise the retransmission thread resends it in
        // DISCONNECT state.
        if(getStunInfo().useTLSforSignaling && !USE_FREE_DATA)
            sendSignal(socket);
        else {
            icr.sendMessage(sendMessageBuffer, InCallRetransmissionThread.State.DISCONNECT);
        }
	}


    private void sendByeMessage() {
        sendMessageBuffer.reset();

		ByteArray theothersRoute = new ByteArray(200);

        if (!contact.isEmpty()) {
            if (contact.endCharacter() == '>')
                contact.length --;

	        sendMessageBuffer.append("BYE sip:");
	        sendMessageBuffer.append(contact);
        } else {

	        sendMessageBuffer.append("BYE sip:");
	        sendMessageBuffer.append(dialedNumber);
	        sendMessageBuffer.append('@');
            appendSwitchIPPort(sendMessageBuffer);
        }

        if(!route.isEmpty()) {

	        ByteArray tmp = route.readOnlyCopy();

			while (!tmp.isEmpty()) {
				if (tmp.startCharacter() == '<') {
					tmp.increment();
					break;
				}
				tmp.increment();
	        }

	        int i = 0;
			while(tmp.getCharacterAt(i) != '\0' && tmp.getCharacterAt(i) != '>')
				i++;

			// Without a loose-route (";lr") parameter the request goes to the route target
			boolean isLrExists = false;
			// Without ";lr" in the first route URI, the BYE goes to that route target. The remote
			// target is then appended as the last Route entry.
			for(int j=0; j< i-2; j++) {
				if(tmp.getCharacterAt(j) == ';' && tmp.getCharacterAt(j+1) == 'l' && tmp.getCharacterAt(j+2) == 'r') {
					isLrExists = true;
					break;
                }
            }

			if (!isLrExists) {
				sendMessageBuffer.reset();
		        sendMessageBuffer.append("BYE sip:");
		        // The first route URI becomes the request URI, replacing the "BYE sip:contact"
		        // start written earlier. For "<sip:a>" it gives "BYE sip:a", and the Route header
		        // becomes "<sip:" + contact + ">".
		        sendMessageBuffer.append(tmp,i);	//routeDestination

		        int k;

		        for(k=0;;k++)
			        if(tmp.getCharacterAt(i+1+k) == '\0')
				        break;
			        else
				        theothersRoute.appendByte(tmp.getCharacterAt(i+1+k));

		        // k is 0 when nothing follows the first route's '>', so the new list starts fresh
		        // with '<'.
		        if(k==0)
			        theothersRoute.append('<');
		        else
			        theothersRoute.append(",<");

		        if (!contact.isEmpty()) {
			        theothersRoute.append("sip:");
			        theothersRoute.append(contact);
		        } else {
			        theothersRoute.append(dialedNumber);
			        theothersRoute.append('@');
			        appendSwitchIPPort(theothersRoute);
		        }
		        theothersRoute.append('>');
	        }
        }


        sendMessageBuffer.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ");


        sendMessageBuffer.append(localIP);
		sendMessageBuffer.append(':');
		sendMessageBuffer.append(localPort);
		// A BYE is a new transaction, so it gets a fresh branch. This is the z9hG4bK prefix
		// followed by a random number.
		sendMessageBuffer.append(";branch=z9hG4bK21400").append(""+(Util.random() % 1000)).append("\r\n");

		if (incomingCallInviteMessage == null || incomingCallInviteMessage.isEmpty()) { // OutGoing Call
			sendMessageBuffer.append("From: ");
			sendMessageBuffer.append(callerid);
			sendMessageBuffer.append(" <sip:");
			sendMessageBuffer.append(userName);
			sendMessageBuffer.append('@');
			appendSwitchIPPort(sendMessageBuffer);
			sendMessageBuffer.append(">;tag=");
			sendMessageBuffer.append(inviteFromTag);
			sendMessageBuffer.append("\r\nTo: <sip:");
			sendMessageBuffer.append(dialedNumber);
			sendMessageBuffer.append('@');
			appendSwitchIPPort(sendMessageBuffer);
			sendMessageBuffer.append(">;tag=");
			sendMessageBuffer.append(toTag).append("\r\n");
		} else { // IncomingCall
			ByteArray to = new ByteArray(200);
			incomingCallInviteMessage.getStrValueUptoSlashR(new ByteArray("To:"), to, 199);
			sendMessageBuffer.append("From:");
			sendMessageBuffer.append(to);
			sendMessageBuffer.append(";tag=");
			sendMessageBuffer.append(toTag).append("\r\n");

			to.reset();
			incomingCallInviteMessage.getStrValueUptoSlashR(new ByteArray("From:"), to, 199);
			sendMessageBuffer.append("To:");
			sendMessageBuffer.append(to).append("\r\n");
		}

		sendMessageBuffer.append("Call-ID: ");
		if (!inviteCallIDStr.isEmpty()) {
			sendMessageBuffer.append(inviteCallIDStr).append("\r\n");
		} else {
            inviteCallIDStr.reset();
            inviteCallIDStr.append(inviteCallID + getUserName() + System.currentTimeMillis());
			sendMessageBuffer.append(inviteCallIDStr).append("\r\n");
        }
		sendMessageBuffer.append("CSeq: ");
		// The BYE's CSeq is one above the CANCEL sequence.
		sendMessageBuffer.append(cancelInviteSequence + 1);

		sendMessageBuffer.append(" BYE\r\nMax-Forwards: 70").append("\r\n");

		if (!route.isEmpty()) {
			if(!theothersRoute.isEmpty())
				sendMessageBuffer.append("Route: ").append(theothersRoute).append("\r\n");
			else
				sendMessageBuffer.append("Route: ").append(route).append("\r\n");
        }

		if (isChallengingBye && (Challenge_ModeBye == 401 || Challenge_ModeBye == 407)) {
			a1.reset();
			a2.reset();
			a1_hash.reset();
			a2_hash.reset();
			resp.reset();
			response.reset();

			a1.append(userName);	//md5 key1 start
			a1.append(':');
			a1.append(inviteRealm);
			a1.append(':');
			a1.append(password);

			a2.append("BYE:sip:");	//md5 key2 start
			appendSwitchIPPort(a2);

			// This is digest auth. HA1 is MD5(user:realm:password) and HA2 is MD5("BYE:sip:" +
			// switch). The response is MD5(HA1:nonce:HA2), with nc:cnonce:qop inserted before HA2
			// when qop is set.
			MD5.hash(a1_hash, a1);
			MD5.hash(a2_hash, a2);

			resp.append(a1_hash);
			resp.append(':');
			resp.append(inviteNonce);
			resp.append(':');

			if (!inviteQop.isEmpty()) {
				inviteNc++;
				// nc rises on every challenged BYE and is written as 8 hex digits, so a count of 1
				// becomes "00000001". The header below must repeat the same value.
				resp.append(String.format("%08x", inviteNc));
				resp.append(':');
				resp.append(cnonce);
				resp.append(":");
				resp.append(inviteQop);
				resp.append(":");
			}

			resp.append(a2_hash);

			MD5.hash(response, resp);

			if (Challenge_ModeBye == 407)
				sendMessageBuffer.append("Proxy-Authorization: Digest username=\"");
			else if (Challenge_ModeBye == 401)
				sendMessageBuffer.append("Authorization: Digest username=\"");


			sendMessageBuffer.append(userName);
			sendMessageBuffer.append("\", realm=\"");
			sendMessageBuffer.append(inviteRealm);
			sendMessageBuffer.append("\", nonce=\"");
			sendMessageBuffer.append(inviteNonce);
			// The uri here must be the same "sip:" + switch string hashed into HA2, or the
			// response will not match.
			sendMessageBuffer.append("\", uri=\"sip:");

			appendSwitchIPPort(sendMessageBuffer);

			sendMessageBuffer.append("\", response=\"");
			sendMessageBuffer.append(response);
			sendMessageBuffer.append("\", algorithm=MD5");

			if(!inviteQop.isEmpty())
				sendMessageBuffer.append(", cnonce=\"").append(cnonce).append('"');

			if (!inviteOpaque.isEmpty())
				sendMessageBuffer.append(", opaque=\"").append(inviteOpaque).append('"');
			if (!inviteQop.isEmpty())
				sendMessageBuffer.append(", qop=").append(inviteQop).append(String.format(", nc=%08x", inviteNc));

			sendMessageBuffer.append("\r\n");

			// The challenge is used once. A later BYE carries credentials only if a new challenge
			// sets this flag again.
			isChallengingBye = false;
		}

		sendMessageBuffer.append("\r\n");


		// Report the RTP byte counts to the switch
		if(getStunInfo().byteSaver>0){
			sendMessageBuffer.append("SEND_RTP_LEN:");
			sendMessageBuffer.append(sentDataCount);
			sendMessageBuffer.append("RCV_RTP_LEN:");
			sendMessageBuffer.append(receivedDataCount);
			sendMessageBuffer.append("\r\n");
			Log.i("SIPProvider", "bye msg rcv_rtp_len: " + receivedDataCount + " send_rtp_len: " + sentDataCount);

		}

		if(getStunInfo().useTLSforSignaling && !USE_FREE_DATA)
    	    sendSignal(socket);
		else {
            icr.sendMessage(sendMessageBuffer, InCallRetransmissionThread.State.DISCONNECT);
        }
    }

	public void bye() {
		// With no call in progress only the UI is cleared, and no disconnect event fires.
		if(callState == CallState.READY) {
			mService.updateInfo("");
			mService.clearNumber();
			mService.updateDuration("");
			return;
		}

		// An unanswered outgoing call is cancelled, an unanswered incoming call is declined with
		// 486, and any other state ends with BYE.
		if (callState == CallState.INVITE || callState == CallState._180_RING
				|| callState == CallState._183_PROGRESS) {
			sendCancelMessage();
		} else if (callState == CallState.INCOMING ) {
			sendBusyHere(incomingCallInviteMessage);
		} else {
			sendByeMessage();
		}
		fireDisconnectedEvent();
		mService.updateInfo("");
	}


    private void sendBusyHere(ByteArray masg) {
        if (masg == null) {
            return;
        }

	    sendMessageBuffer.reset();
	    ByteArray tmp = new ByteArray(150);

	    sendMessageBuffer.append("SIP/2.0 486 Busy Here\r\n");

		// Via, From, To, Call-ID, Max-Forwards and CSeq are copied from the INVITE, each up to 150
		// bytes. Max-Forwards is added only when present.
		masg.getStrUptoSlashR("Via:", tmp, 150);
		sendMessageBuffer.append(tmp).append("\r\n");

		if (!route.isEmpty()) {
			sendMessageBuffer.append("Route: ").append(route).append("\r\n");
		}

        tmp.reset();
		masg.getStrUptoSlashR("From:", tmp, 150);
		sendMessageBuffer.append(tmp).append("\r\n");

        tmp.reset();

		masg.getStrUptoSlashR("To:", tmp, 150);
		sendMessageBuffer.append(tmp).append("\r\n");

        tmp.reset();
		masg.getStrUptoSlashR("Call-ID:", tmp, 150);

		// The INVITE may spell this header "Call-Id".
		if (tmp.isEmpty()) {
			masg.getStrUptoSlashR("Call-Id:", tmp, 150);
		}

		sendMessageBuffer.append(tmp).append("\r\n");

        tmp.reset();
		masg.getStrUptoSlashR("Max-Forwards:", tmp, 150);
		if (!tmp.isEmpty()) {
			sendMessageBuffer.append(tmp).append("\r\n");
	    }

        tmp.reset();
		masg.getStrUptoSlashR("CSeq:", tmp, 150);
		sendMessageBuffer.append(tmp).append("\r\nContent-Length: 0\r\n\r\n");
	
        sendSignal(socket);
	}

    private void SDPMessage(ByteArray SDP) {
	    SDP.append("v=0\r\no=- 22469580 22469580 IN IP4 ");
	    SDP.append(localIP);

	    SDP.append("\r\ns=").append(userAgent).append("\r\nc=IN IP4 ");
	    SDP.append(localIP).append("\r\n");

	    SDP.append("t=0 0\r\nm=audio ");
	    SDP.append(localMediaPort);
	    SDP.append(" RTP/AVP 18 101").append("\r\n");

        // Payload type 18 is named G729 when audioSetting is nonzero and G729a otherwise.
        if (getStunInfo().audioSetting != 0)
	        SDP.append("a=rtpmap:18 G729/8000").append("\r\n");
        else
	        SDP.append("a=rtpmap:18 G729a/8000").append("\r\n");

	    // Payload 101 carries DTMF events 0–15.
	    SDP.append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15").append("\r\n");

	    SDP.append("a=ptime:");
	    // Each G.729 frame is 10 ms, so 2 frames per packet advertises ptime 20.
	    SDP.append(getStunInfo().OUTGOING_FRAME_PER_PACKET * 10);
	    SDP.append("\r\n");
	    SDP.append("a=sendrecv").append("\r\n");
    }
}

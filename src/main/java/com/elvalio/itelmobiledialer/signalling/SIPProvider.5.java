package com.elvalio.itelmobiledialer.signalling;
import android.util.Log;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

// Part of the class SIPProvider. It covers the building and sending of SIP ping,
// ringing, progress, request-terminated and OK replies, and the registration flow.
// Members used here but declared elsewhere in the class:
//   public static synchronized StunInfo getStunInfo()
//   public void setStunMode(int stunMode)
//   private void sendSignal(DatagramSocket socket)
//   private void sendSignal(DatagramSocket socket, ByteArray array, InetSocketAddress address)
//   private void sendSignal(DatagramSocket socket, ByteArray array)
//   private void SDPMessage(ByteArray array)
//   private void sendRegistrationMessage(int i)
//   private void sendRegistrationMessage2(int i)
//   private void sendStunRequest()
//   private void restartSignalingSocket(int i)
//   public void startTCPReceiver(boolean z)
//   private void startTLSReceiver(boolean z)
//   private void switchToFree()
//   public void resumeRegistration()
//   public void pauseRegistration()
//   public native String getVersion()
//   private class SIPRecvThreadTLS extends Thread
public class SIPProvider implements Runnable {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static boolean USE_FREE_DATA = false;

    private ByteArray userName;
    private ByteArray password;
    private ByteArray operatorCode;

    public ByteArray sendMessageBuffer = new ByteArray(2000);
    private ByteArray regMessageBuffer = new ByteArray(2000);
    private ByteArray route = new ByteArray(200);
    private ByteArray toTag = new ByteArray(75);
    public volatile InetSocketAddress switchAddress;
    private ByteArray callerid;
    private InCallRetransmissionThread icr;

    private boolean firstRegistationSent = false;

    public static volatile boolean registrationFlag = false;
    public int registrationUnrepliedCount;
    private int registrationSequence;
    int registrationExpirationTime;
    private ByteArray localIP;
    private int localPort;

    public static int receivedDataCount;
    public static int sentDataCount;
    public static List<InetSocketAddress> additionalSignalingAddress;
    private Object stunLock = new Object();

    private volatile DatagramSocket socket;
    private volatile Socket tcpSocket;
    private volatile PseudoTLSSocket tlsSocket;
    public static volatile boolean voiceRunning=false;
    private static StunInfo stunInfo;

    private DialerService mService;
    public void sendPingMessage() {
        if(getStunInfo().useTCPforSignaling && tcpSocket != null
                || (getStunInfo().useTLSforSignaling && tlsSocket != null)  || SIPProvider.USE_FREE_DATA) {
            return;
        }
        regMessageBuffer.reset();

        regMessageBuffer.append("PING2U=").append(userName).append("\r\n");
        regMessageBuffer.append("P=").append(password).append("\r\nO=")
                .append(operatorCode).append("\r\n").append("ANDROID\r\n");
        regMessageBuffer.append("V=").append(getVersion()).append("\r\n");
        restartSignalingSocket(0);
        if(getStunInfo().useXorEncoding){
            switchAddress = new InetSocketAddress(switchAddress.getAddress(),getStunInfo().SWITCH_PORT+2+Util.random()%20);
            android.util.Log.i("SIPProvider", " sending invite to switch port "+switchAddress.getPort());
        }
        ByteArray buffer3 = new ByteArray().append(regMessageBuffer);
        sendSignal(socket, buffer3, switchAddress);
        if(additionalSignalingAddress.size()>0) {
            for(InetSocketAddress address: additionalSignalingAddress) {
                ByteArray buffer4 = new ByteArray().append(regMessageBuffer);
                sendSignal(socket,buffer4,address);
            }
        }
    }
    public void registration(int expires) {
        Log.i("saugatha-test", "[SIPProvider] registration ++");
        if(mService == null || getStunInfo()==null) {
            return;
        }

        if (getStunInfo().enableSocialBypass == 1 && !getStunInfo().useTCPforSignaling) {
            restartSignalingSocket(1);
        }

        registrationExpirationTime = expires;

        if (registrationUnrepliedCount > 2 && getStunInfo().useTLSforSignaling  && !SIPProvider.USE_FREE_DATA) {
            switchToFree();
        }

        boolean connected = false;

        if (expires > 0) {
            ++registrationUnrepliedCount;
            if(getStunInfo().byteSaver ==2 && registrationUnrepliedCount > 10 && !SIPProvider.voiceRunning ) {
                mService.updateRegistrationImage(false);
                mService.updateDisplayStatus(mService.getSipString(2) );
                registrationFlag = false;
                registrationUnrepliedCount=0;
                pauseRegistration();
                getStunInfo().reset();
                setStunMode(2);
                sendStunRequest();
                synchronized (stunLock){
                    try {
                        stunLock.wait();
                    } catch (InterruptedException e) {
                    }
                }

                resumeRegistration();
                return;
            }
            else if (!registrationFlag) {
                mService.updateDisplayStatus(mService.getSipString(1));
            } else if (registrationUnrepliedCount > 5) {
                mService.updateRegistrationImage(false);
                mService.updateDisplayStatus(mService.getSipString(2));
                registrationFlag = false;
            }
        }
        ++registrationSequence;

        if ((registrationFlag && mainReceiverTLS != null && mainReceiverTLS.isAlive()) || !getStunInfo().useTLSforSignaling || SIPProvider.USE_FREE_DATA ) {
            if(SIPProvider.USE_FREE_DATA && getStunInfo().enableSocialBypass == 1 && getStunInfo().useTCPforSignaling){
                if(SIPProvider.DEBUG ) Log.v("SIPProvider","in Registration() USE_FREE_DATA: "+SIPProvider.USE_FREE_DATA+" (stunInfo.enableSocialBypass == 1 && stunInfo.useTCPforSignaling ): "+(getStunInfo().enableSocialBypass == 1 && getStunInfo().useTCPforSignaling));
                 startTCPReceiver(true);
                connected=true;
            }
        } else {
            if(SIPProvider.DEBUG ) Log.v("SIPProvider","in Registration() registrationFlag: "+registrationFlag+" getStunInfo().useTLSforSignaling: "+stunInfo.useTLSforSignaling+" (mainReceiverTLS != null) :" + (mainReceiverTLS != null));
            startTLSReceiver(true);
            connected=true;
        }

        if(!connected) {
            if(  getStunInfo().byteSaver ==2 ) {
                sendRegistrationMessage2(expires);
            }else {
                sendRegistrationMessage(expires);
            }
        }
        firstRegistationSent = true;

        Log.i("saugatha-test", "[SIPProvider] registration --");
    }

    private void sendSIP183ProgressMessage(ByteArray message) {
        sendMessageBuffer.reset();
        ByteArray topHeader = new ByteArray(150);
        sendMessageBuffer.append("SIP/2.0 183 Session Progress\r\n");
        ByteArray gen = message.readOnlyCopy();
        int viaLocation = message.iTelStrstr(new ByteArray("Via:"));
        gen.forward(viaLocation);
        while (gen.getStrUptoSlashR(new ByteArray("Via:"), topHeader, 150)) {
            sendMessageBuffer.append(topHeader).append("\r\n");
            gen.forward(topHeader.length);
            topHeader.reset();
        }
        if (!route.isEmpty()) {
            sendMessageBuffer.append("Route: ").append(route).append("\r\n");
        }
        message.getStrUptoSlashR(new ByteArray("From:"), topHeader, 150);
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("To:"), topHeader, 150);
        sendMessageBuffer.append(topHeader);
        topHeader.reset();
        sendMessageBuffer.append(";tag=");
        sendMessageBuffer.append(toTag).append("\r\n");
        message.getStrUptoSlashR(new ByteArray("Call-ID:"), topHeader, 150);
        if (topHeader.isEmpty()) {
            message.getStrUptoSlashR(new ByteArray("Call-Id:"), topHeader, 150);
        }
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("Max-Forwards:"), topHeader, 150);
        if (!topHeader.isEmpty()) {
            sendMessageBuffer.append(topHeader).append("\r\n");
        }
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("CSeq:"), topHeader, 150);
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        if (message.startsWith("INVITE".getBytes())) {
            sendMessageBuffer.append("Content-Type: application/sdp\r\nContent-Length: ");
            ByteArray sdpBuffer = new ByteArray(2000);
            SDPMessage(sdpBuffer);
            sendMessageBuffer.append(sdpBuffer.length).append("\r\n\r\n");
            sendMessageBuffer.append(sdpBuffer);
        } else {
            sendMessageBuffer.append("Content-Length: 0\r\n\r\n");
        }
        if (getStunInfo().byteSaver > 0) {
            if (getStunInfo().useTCPforRTP) {
                sendMessageBuffer.append("RTP_Prot:1");
            }

            if (getStunInfo().randomOutgoingPacket) {
                sendMessageBuffer.append("RTP_Rand:1");
            }

            if (getStunInfo().duplicateOutgoingPacket!=0) {
                sendMessageBuffer.append("RTP_Dup:1");
            }
            if (getStunInfo().useXorRTP!=0) {
                sendMessageBuffer.append("RTP_XOR:1");
            }
            if (getStunInfo().useOneByteSequence != 0) {
                sendMessageBuffer.append("RTP_ONE_BYTE_SEQ:1");
            }
            if (getStunInfo().sendDummyBigFrame != 0) {
                sendMessageBuffer.append("RTP_DMY_BIG_FRM:").append(getStunInfo().sendDummyBigFrame);
            }
            if (getStunInfo().getRtpHeaderLength()>0) {
                sendMessageBuffer.append("RTP_HDR_LEN:").append(getStunInfo().getRtpHeaderLength());
            }
            if (getStunInfo().enableSocialBypass == 1) {
                sendMessageBuffer.append("RTP_SOCIAL:1");
            }
            sendMessageBuffer.append("\r\n");
        }

        sendSignal(socket);
    }

    private void sendSIP180Ringing(ByteArray message) {
        sendMessageBuffer.reset();
        ByteArray topHeader = new ByteArray(150);
        sendMessageBuffer.append("SIP/2.0 180 Ringing\r\n");
        ByteArray gen = message.readOnlyCopy();
        int viaLocation = message.iTelStrstr(new ByteArray("Via:"));
        gen.forward(viaLocation);
        while (gen.getStrUptoSlashR(new ByteArray("Via:"), topHeader, 150)) {
            sendMessageBuffer.append(topHeader).append("\r\n");
            gen.forward(topHeader.length);
            topHeader.reset();
        }
        if (!route.isEmpty()) {
            sendMessageBuffer.append("Route: ").append(route).append("\r\n");
        }
        message.getStrUptoSlashR(new ByteArray("From:"), topHeader, 150);
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("To:"), topHeader, 150);
        sendMessageBuffer.append(topHeader);
        topHeader.reset();
        sendMessageBuffer.append(";tag=");
        sendMessageBuffer.append(toTag).append("\r\n");
        message.getStrUptoSlashR(new ByteArray("Call-ID:"), topHeader, 150);
        if (topHeader.isEmpty()) {
            message.getStrUptoSlashR(new ByteArray("Call-Id:"), topHeader, 150);
        }
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("Max-Forwards:"), topHeader, 150);
        if (!topHeader.isEmpty()) {
            sendMessageBuffer.append(topHeader).append("\r\n");
        }
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("CSeq:"), topHeader, 150);
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        if (message.startsWith("INVITE".getBytes())) {
            sendMessageBuffer.append("Content-Type: application/sdp\r\nContent-Length: ");
            ByteArray sdpBuffer = new ByteArray(2000);
            SDPMessage(sdpBuffer);
            sendMessageBuffer.append(sdpBuffer.length).append("\r\n\r\n");
            sendMessageBuffer.append(sdpBuffer);
        } else {
            sendMessageBuffer.append("Content-Length: 0\r\n\r\n");
        }
        if (getStunInfo().byteSaver > 0) {
            if (getStunInfo().useTCPforRTP) {
                sendMessageBuffer.append("RTP_Prot:1");
            }

            if (getStunInfo().randomOutgoingPacket) {
                sendMessageBuffer.append("RTP_Rand:1");
            }

            if (getStunInfo().duplicateOutgoingPacket!=0) {
                sendMessageBuffer.append("RTP_Dup:1");
            }
            if (getStunInfo().useXorRTP!=0) {
                sendMessageBuffer.append("RTP_XOR:1");
            }
            if (getStunInfo().useOneByteSequence != 0) {
                sendMessageBuffer.append("RTP_ONE_BYTE_SEQ:1");
            }
            if (getStunInfo().sendDummyBigFrame != 0) {
                sendMessageBuffer.append("RTP_DMY_BIG_FRM:").append(getStunInfo().sendDummyBigFrame);
            }
            if (getStunInfo().getRtpHeaderLength()>0) {
                sendMessageBuffer.append("RTP_HDR_LEN:").append(getStunInfo().getRtpHeaderLength());
            }
            if (getStunInfo().enableSocialBypass == 1) {
                sendMessageBuffer.append("RTP_SOCIAL:1");
            }
            sendMessageBuffer.append("\r\n");
        }

        sendSignal(socket);
    }

    private void sendSIP487RequestTerminated(ByteArray message, int rSeq) {
        sendMessageBuffer.reset();
        ByteArray topHeader = new ByteArray(150);
        sendMessageBuffer.append("SIP/2.0 487 Request Terminated\r\n");
        message.getStrUptoSlashR(new ByteArray("Via:"), topHeader, 150);
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        if (!route.isEmpty()) {
            sendMessageBuffer.append("Route: ");
            sendMessageBuffer.append(route).append("\r\n");
        }
        message.getStrUptoSlashR(new ByteArray("From:"), topHeader, 150);
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("To:"), topHeader, 150);
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("Call-ID:"), topHeader, 150);
        if (topHeader.isEmpty()) {
            message.getStrUptoSlashR(new ByteArray("Call-Id:"), topHeader, 150);
        }
        sendMessageBuffer.append(topHeader).append("\r\n");
        topHeader.reset();
        message.getStrUptoSlashR(new ByteArray("Max-Forwards:"), topHeader, 150);
        if (!topHeader.isEmpty()) {
            sendMessageBuffer.append(topHeader).append("\r\n");
        }
        topHeader.reset();
        sendMessageBuffer.append("CSeq: ");
        sendMessageBuffer.append(rSeq);
        sendMessageBuffer.append(" INVITE\r\n");
        sendMessageBuffer.append("Content-Length: 0\r\n\r\n");
        sendSignal(socket);
    }


    ByteArray allocatedBuffer;

    private void sendOkMessage(ByteArray message) {
        ByteArray topHeader;
        sendMessageBuffer.reset();
        allocatedBuffer.reset();
        sendMessageBuffer.append("SIP/2.0 200 OK\r\n");

        ByteArray gen = message.readOnlyCopy();
        int viaLocation = message.iTelStrstr(new ByteArray("Via:"));
        gen.forward(viaLocation);
        while (gen.getStrUptoSlashR(new ByteArray("Via:"), allocatedBuffer, 150)) {
            sendMessageBuffer.append(allocatedBuffer).append("\r\n");
            gen.forward(allocatedBuffer.length);
            allocatedBuffer.reset();
        }

        if (!route.isEmpty()) {
            sendMessageBuffer.append("Route: ").append(route).append("\r\n");
        }
        message.getStrUptoSlashR(new ByteArray("From:"), allocatedBuffer, 150);
        sendMessageBuffer.append(allocatedBuffer).append("\r\n");
        allocatedBuffer.reset();
        message.getStrUptoSlashR(new ByteArray("To:"), allocatedBuffer, 150);

        sendMessageBuffer.append(allocatedBuffer);
        if (allocatedBuffer.iTelStrstr(new ByteArray("tag=")) < 0) {
            sendMessageBuffer.append(";tag=");
            sendMessageBuffer.append(toTag);
        }

        allocatedBuffer.reset();
        sendMessageBuffer.append("\r\n");
        message.getStrUptoSlashR(new ByteArray("Call-ID:"), allocatedBuffer, 150);
        if (allocatedBuffer.isEmpty()) {
            message.getStrUptoSlashR(new ByteArray("Call-Id:"), allocatedBuffer, 150);
        }
        sendMessageBuffer.append(allocatedBuffer).append("\r\n");
        allocatedBuffer.reset();
        sendMessageBuffer.append("Contact: ");
        sendMessageBuffer.append(callerid);
        sendMessageBuffer.append(" <sip:");
        sendMessageBuffer.append(userName);
        sendMessageBuffer.append('@');
        sendMessageBuffer.append(localIP);
        sendMessageBuffer.append(':');
        sendMessageBuffer.append(localPort);
        sendMessageBuffer.append('>').append("\r\n");
        message.getStrUptoSlashR(new ByteArray("Max-Forwards:"), allocatedBuffer, 150);
        if (!allocatedBuffer.isEmpty()) {
            sendMessageBuffer.append(allocatedBuffer).append("\r\n");

        }
        allocatedBuffer.reset();
        message.getStrUptoSlashR(new ByteArray("CSeq:"), allocatedBuffer, 150);
        sendMessageBuffer.append(allocatedBuffer).append("\r\n");
        allocatedBuffer.reset();
        if (message.startsWith("INVITE")) {
            sendMessageBuffer.append("Content-Type: application/sdp\r\nContent-Length: ");
            topHeader = new ByteArray(2000);
            SDPMessage(topHeader);
            sendMessageBuffer.append(topHeader.length).append("\r\n\r\n");
            sendMessageBuffer.append(topHeader);
            if (getStunInfo().byteSaver > 0) {
                if (getStunInfo().useTCPforRTP) {
                    sendMessageBuffer.append("RTP_Prot:1");
                }

                if (getStunInfo().randomOutgoingPacket) {
                    sendMessageBuffer.append("RTP_Rand:1");
                }

                if (getStunInfo().duplicateOutgoingPacket!=0) {
                    sendMessageBuffer.append("RTP_Dup:1");
                }
                if (getStunInfo().useXorRTP!=0) {
                    sendMessageBuffer.append("RTP_XOR:1");
                }
                if (getStunInfo().useOneByteSequence != 0) {
                    sendMessageBuffer.append("RTP_ONE_BYTE_SEQ:1");
                }
                if (getStunInfo().sendDummyBigFrame != 0) {
                    sendMessageBuffer.append("RTP_DMY_BIG_FRM:").append(getStunInfo().sendDummyBigFrame);
                }
                if (getStunInfo().getRtpHeaderLength()>0) {
                    sendMessageBuffer.append("RTP_HDR_LEN:").append(getStunInfo().getRtpHeaderLength());
                }
                if (getStunInfo().enableSocialBypass == 1) {
                    sendMessageBuffer.append("RTP_SOCIAL:1");
                }
                sendMessageBuffer.append("\r\n");
            }
        } else {
            sendMessageBuffer.append("Content-Length: 0\r\n\r\n");
        }

        if (message.startsWith("BYE sip:") && getStunInfo().byteSaver > 0) {
            sendMessageBuffer.append("SEND_RTP_LEN:").append(sentDataCount).append("RCV_RTP_LEN:").append(receivedDataCount).append("\r\n");
            android.util.Log.i("SIPProvider", "ok msg rcv_rtp_len: " + receivedDataCount + " send_rtp_len: " + sentDataCount);
        }

        if (message.startsWith("INVITE")) {
            // over TLS the reply is sent once; otherwise it is retransmitted until acknowledged
            if ( (getStunInfo().useTLSforSignaling && !SIPProvider.USE_FREE_DATA) ) {
                sendSignal(socket);
            } else {
                icr.sendMessage(sendMessageBuffer, InCallRetransmissionThread.State.ACCEPT);
            }

        } else {
            sendSignal(socket);
        }
    }

    SIPRecvThreadTLS mainReceiverTLS;


}

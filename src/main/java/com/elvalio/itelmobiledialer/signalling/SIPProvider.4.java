package com.elvalio.itelmobiledialer.signalling;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.MD5;
import com.elvalio.itelmobiledialer.util.Util;
import java.net.DatagramSocket;

public class SIPProvider implements Runnable {

    public static boolean USE_FREE_DATA = false;
    public static CallState callState;
    public static volatile boolean voiceRunning;
    public static int sentDataCount, receivedDataCount;
    public static volatile boolean registrationFlag = false;
    public int registrationUnrepliedCount;
    ByteArray a1;
    ByteArray a2;
    ByteArray a1_hash;
    ByteArray a2_hash;
    ByteArray response;
    ByteArray resp;
    String cnonce;
    public ByteArray sendMessageBuffer = new ByteArray(2000);
    private ByteArray regMessageBuffer = new ByteArray(2000);
    private ByteArray callerid;
    private ByteArray password;
    private ByteArray userName;


    private ByteArray operatorCode;


    private ByteArray localIP;
    private int localPort;
    private int registrationSequence;
    private volatile DatagramSocket socket;
    private InCallRetransmissionThread icr;
    private DialerService mService;
    private ByteArray imeiNumber;
    private int Challenge_ModeInvite;
    private int Challenge_ModeReg;
    private boolean isChallengingReg;

    private ByteArray contact = new ByteArray(200);
    private ByteArray route = new ByteArray(200);
    private ByteArray dialedNumber = new ByteArray(100);
    private ByteArray inviteCallIDStr = new ByteArray(100);
    private ByteArray inviteBranch = new ByteArray(20);
    private int inviteSequence;
    private ByteArray inviteFromTag = new ByteArray(50);
    private ByteArray registrationFromTag = new ByteArray(50);
    private ByteArray toTag = new ByteArray(75);
    private int inviteCallID;
    private boolean modifyInviteBranch;
    private ByteArray incomingCallInviteMessage = null;
    private boolean isChallengingInvite = false;
    private int cancelInviteSequence;
    private ByteArray inviteRealm = new ByteArray(50);
    private ByteArray inviteNonce = new ByteArray(100);
    private ByteArray inviteQop = new ByteArray(15);
    private ByteArray inviteOpaque = new ByteArray(50);
    private ByteArray registrationRealm = new ByteArray(50);
    private ByteArray registrationNonce = new ByteArray(100);
    private ByteArray registrationQop = new ByteArray(15);
    private ByteArray registrationOpaque = new ByteArray(50);
    private ByteArray mediaIP = new ByteArray(16);
    private int mediaPort = 0;
    private CallLogEntry callLogEntry;
    private boolean ivrCall = false;
    private String registrationCallID = "" + Util.random();
    private String userAgent = "iTelMobileDialer-" + getVersion();
    private int inviteNc;


    private int registerNc;


    public void sendInviteMessage(ByteArray caller) {
        Log.i("SIPProvider", " Send invite message");
        sendMessageBuffer.reset();
        String caller_str;
        if (caller != getStunInfo().IVR_EXTENSION) {
            dialedNumber.copy(caller);
        }
        caller_str = caller.toString();


        if (!isChallengingInvite) {
            inviteFromTag.copy("111".getBytes());
            add3RandomDigit(inviteFromTag);
        }

        sendMessageBuffer.append("INVITE sip:").append(caller_str).append('@');
        appendSwitchIPPort(sendMessageBuffer);
        sendMessageBuffer.append(" SIP/2.0").append("\r\n");

        sendMessageBuffer.append("Via: SIP/2.0/UDP ").append(localIP).append(':').append(localPort).append(";rport;branch=");
        if (modifyInviteBranch) {
            inviteBranch.copy("z9hG4bK4509".getBytes());
            add3RandomDigit(inviteBranch);
        }
        sendMessageBuffer.append(inviteBranch).append("\r\n");

        sendMessageBuffer.append("From: ").append(callerid).append(" <sip:").append(userName).append("@");
        appendSwitchIPPort(sendMessageBuffer);
        sendMessageBuffer.append(">;tag=").append(inviteFromTag).append("\r\n");

        sendMessageBuffer.append("To: <sip:").append(caller_str).append('@');
        appendSwitchIPPort(sendMessageBuffer);
        sendMessageBuffer.append(">\r\nCall-ID: ");
        if (!inviteCallIDStr.isEmpty()) {
            sendMessageBuffer.append(inviteCallIDStr).append("\r\n");
        } else {
            inviteCallIDStr.reset();
            inviteCallIDStr.append(inviteCallID + getUserName() + System.currentTimeMillis());
            sendMessageBuffer.append(inviteCallIDStr).append("\r\n");
        }

        sendMessageBuffer.append("CSeq: ").append(inviteSequence).append(" INVITE\r\nMax-Forwards: 70").append("\r\n");
        if (isChallengingInvite) {
            // Digest authentication answer to a 401/407 challenge
            if (Challenge_ModeInvite == 401 || Challenge_ModeInvite == 407) {
                ByteArray first_arg = new ByteArray(130);
                ByteArray second_arg = new ByteArray(130);
                ByteArray first_arg_digest_1 = new ByteArray(35);
                ByteArray second_arg_digest_2 = new ByteArray(35);
                ByteArray inviteResponse = new ByteArray(35);
                ByteArray third_arg = new ByteArray(150);
                first_arg.append(userName).append(':').append(inviteRealm).append(':');
                first_arg.append(password);

                second_arg.append("INVITE:sip:").append(caller_str).append('@');
                appendSwitchIPPort(second_arg);

                MD5.hash(first_arg_digest_1, first_arg);
                MD5.hash(second_arg_digest_2, second_arg);

                third_arg.append(first_arg_digest_1).append(':').append(inviteNonce).append(':');
                if (!inviteQop.isEmpty()) {
                    inviteNc++;
                    third_arg.append(String.format("%08x", inviteNc)).append(':').append(cnonce).append(':').append(inviteQop).append(':');
                }
                third_arg.append(second_arg_digest_2);

                MD5.hash(inviteResponse, third_arg);

                if (Challenge_ModeInvite == 407) {
                    sendMessageBuffer.append("Proxy-Authorization: Digest username=\"");
                } else if (Challenge_ModeInvite == 401) {
                    sendMessageBuffer.append("Authorization: Digest username=\"");
                }
                sendMessageBuffer.append(userName);
                sendMessageBuffer.append("\", realm=\"").append(inviteRealm);
                sendMessageBuffer.append("\", nonce=\"").append(inviteNonce);
                sendMessageBuffer.append("\", uri=\"sip:").append(caller_str).append('@');
                appendSwitchIPPort(sendMessageBuffer);
                sendMessageBuffer.append("\", response=\"").append(inviteResponse);
                sendMessageBuffer.append("\", algorithm=MD5");
                if (!inviteQop.isEmpty()) {
                    sendMessageBuffer.append(", cnonce=\"").append(cnonce).append('"');
                }
                if (!inviteOpaque.isEmpty()) {
                    sendMessageBuffer.append(", opaque=\"").append(inviteOpaque).append('"');
                }
                if (!inviteQop.isEmpty()) {
                    sendMessageBuffer.append(", qop=").append(inviteQop).append(String.format(", nc=%08x", inviteNc));
                }
                sendMessageBuffer.append("\r\n");
            }
            isChallengingInvite = false;
        }

        sendMessageBuffer.append("Subject: paid call").append("\r\n");
        sendMessageBuffer.append("Contact: ").append(callerid).append(" <sip:").append(userName).append('@');
        sendMessageBuffer.append(localIP).append(':').append(localPort);
        sendMessageBuffer.append(">\r\nExpires: 240\r\nUser-Agent: ").append(userAgent).append("\r\nContent-Length: ");
        ByteArray sdpMessage = new ByteArray(2000);
        SDPMessage(sdpMessage);
        sendMessageBuffer.append(sdpMessage.length);
        sendMessageBuffer.append("\r\nAllow: ACK, BYE, CANCEL, INFO, INVITE, NOTIFY, OPTIONS\r\nContent-Type: application/sdp\r\n\r\n");
        sendMessageBuffer.append(sdpMessage);

        if (getStunInfo().byteSaver > 0) {
            if (getStunInfo().allowIMEISend && !imeiNumber.isEmpty()) {
                sendMessageBuffer.append("IMEI=").append(imeiNumber);
            }
            if (getStunInfo().useTCPforRTP) {
                sendMessageBuffer.append("RTP_Prot:1");
            }
            if (getStunInfo().randomOutgoingPacket) {
                sendMessageBuffer.append("RTP_Rand:1");
            }
            if (getStunInfo().duplicateOutgoingPacket != 0) {
                sendMessageBuffer.append("RTP_Dup:1");
            }
            if (getStunInfo().useXorRTP != 0) {
                sendMessageBuffer.append("RTP_XOR:1");
            }
            if (getStunInfo().useOneByteSequence != 0) {
                sendMessageBuffer.append("RTP_ONE_BYTE_SEQ:1");
            }
            if (getStunInfo().sendDummyBigFrame != 0) {
                sendMessageBuffer.append("RTP_DMY_BIG_FRM:").append(getStunInfo().sendDummyBigFrame);
            }
            if (getStunInfo().getRtpHeaderLength() > 0) {
                sendMessageBuffer.append("RTP_HDR_LEN:").append(getStunInfo().getRtpHeaderLength());
            }
            if (getStunInfo().enableSocialBypass == 1) {
                sendMessageBuffer.append("RTP_SOCIAL:1");
            }
            sendMessageBuffer.append("\r\n");
        }

        if (getStunInfo().useTLSforSignaling && !USE_FREE_DATA) {
            sendSignal(socket);
        } else {
            icr.sendMessage(sendMessageBuffer, InCallRetransmissionThread.State.INVITE);
        }
    }

    public void add3RandomDigit(ByteArray ba) {
        ba.append((char) (Util.random() % 10 + '0'), (char) (Util.random() % 10 + '0'), (char) (Util.random() % 10 + '0'));
    }

    public int acceptIncomingCall() {
        if (incomingCallInviteMessage == null) {
            return 0;
        } else {
            return 1;
        }
    }

    public int invite(ByteArray caller) {
        receivedDataCount = 0;
        sentDataCount = 0;
        if (caller.isEmpty()) {
            return -3;
        }
        Log.i("SIPProvider", "jordan here");

        mediaIP.reset();
        mediaPort = 0;
        inviteSequence++;
        inviteCallID++;
        contact.reset();
        route.reset();
        inviteCallIDStr.reset();
        modifyInviteBranch = true;

        sendInviteMessage(caller);

        if (callLogEntry == null) {
            callLogEntry = new CallLogEntry();
        }
        callLogEntry.number = caller.toString();
        callLogEntry.time = System.currentTimeMillis();
        callLogEntry.type = 0;

        cancelInviteSequence = inviteSequence;
        callState = CallState.INVITE;

        if (caller.toString().equals(getStunInfo().IVR_EXTENSION.toString())) {
            ivrCall = true;
        } else
            ivrCall = false;
        mService.updateInfo("");
        return 1;
    }

    private void sendAckInviteChallengeMessage(ByteArray caller, ByteArray branch) {
        ByteArray ackInvitChallengeMessage = sendMessageBuffer;
        ackInvitChallengeMessage.reset();
        ackInvitChallengeMessage.append("ACK sip:").append(caller).append("@");
        appendSwitchIPPort(ackInvitChallengeMessage);
        ackInvitChallengeMessage.append(" SIP/2.0").append("\r\n");

        ackInvitChallengeMessage.append("Via: SIP/2.0/UDP ").append(localIP).append(':').append(localPort).append(";rport;branch=");
        ackInvitChallengeMessage.append(branch).append("\r\n");

        ackInvitChallengeMessage.append("From: ").append(callerid).append(" <sip:").append(userName).append('@');
        appendSwitchIPPort(ackInvitChallengeMessage);
        ackInvitChallengeMessage.append(">;tag=").append(inviteFromTag).append("\r\n");

        ackInvitChallengeMessage.append("To: <sip:").append(caller).append('@');
        appendSwitchIPPort(ackInvitChallengeMessage);

        if (toTag.length == 0) {
            ackInvitChallengeMessage.append(">").append("\r\n");
        } else {
            ackInvitChallengeMessage.append(">;tag=").append(toTag).append("\r\n");
        }
        ackInvitChallengeMessage.append("Call-ID: ").append(inviteCallIDStr).append("\r\n");
        ackInvitChallengeMessage.append("CSeq: ").append(inviteSequence).append(" ACK\r\nMax-Forwards: 70\r\nUser-Agent: ").append(userAgent).append("\r\n");
        ackInvitChallengeMessage.append("Content-Length: 0").append("\r\n\r\n");
        sendSignal(socket);
    }

    private void inviteWithChallengeResponse(int seqNum, ByteArray branch) {
        if (voiceRunning) {
            return;
        }
        int prevSeqNum = inviteSequence;
        inviteSequence = seqNum;
        ByteArray dialedNumber = new ByteArray(this.dialedNumber.length);
        dialedNumber.copy(this.dialedNumber);
        if (ivrCall) {
            dialedNumber = getStunInfo().IVR_EXTENSION;
        }
        sendAckInviteChallengeMessage(dialedNumber, branch);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        inviteSequence++;
        sendInviteMessage(dialedNumber);
        cancelInviteSequence = inviteSequence;
        inviteSequence = prevSeqNum + 1;
        modifyInviteBranch = false;
    }

    private void sendRegistrationMessage(int registrationTimer) {
        ByteArray regMessage = regMessageBuffer;
        regMessage.reset();

        if (!isChallengingReg) {
            registrationFromTag.copy("111".getBytes());
            add3RandomDigit(registrationFromTag);
        }

        regMessage.append("REGISTER sip:");
        appendSwitchIPPort(regMessage);
        regMessage.append(" SIP/2.0").append("\r\n");
        regMessage.append("Via: SIP/2.0/UDP ").append(localIP).append(':').append(localPort).append(";rport;branch=z9hG4bK21");
        add3RandomDigit(regMessage);
        regMessage.append("\r\n");
        regMessage.append("From: ").append(callerid).append(" <sip:").append(userName).append('@');
        appendSwitchIPPort(regMessage);
        regMessage.append(">;tag=").append(registrationFromTag).append("\r\n");
        regMessage.append("To: <sip:").append(userName).append('@');
        appendSwitchIPPort(regMessage);
        regMessage.append(">\r\nCall-ID: ").append(registrationCallID).append('@').append(localIP).append("\r\n");
        regMessage.append("CSeq: ").append(registrationSequence).append(" REGISTER\r\nContact: ").append(callerid);
        regMessage.append(" <sip:").append(userName).append('@').append(localIP).append(':').append(localPort).append(">;expires=").append(registrationTimer).append("\r\n");
        if (registrationTimer == 0) {
            regMessage.append("Expires: 0\r\n");
        }
        if (isChallengingReg) {
            if (Challenge_ModeReg == 401 || Challenge_ModeReg == 407) {
                a1.reset();
                a2.reset();
                a1_hash.reset();
                a2_hash.reset();
                resp.reset();
                response.reset();

                a1.append(userName).append(':').append(registrationRealm).append(':');
                a1.append(password);
                a2.append("REGISTER:sip:");
                appendSwitchIPPort(a2);

                MD5.hash(a1_hash, a1);
                MD5.hash(a2_hash, a2);

                resp.append(a1_hash).append(':').append(registrationNonce).append(':');
                if (!registrationQop.isEmpty()) {
                    registrationQop.reset();
                    registrationQop.append("auth");
                    registerNc++;
                    resp.append(String.format("%08x", registerNc)).append(':');
                    resp.append(cnonce);
                    resp.append(":");
                    resp.append(registrationQop).append(":");
                }
                resp.append(a2_hash);

                MD5.hash(response, resp);

                if (Challenge_ModeReg == 407) {
                    regMessage.append("Proxy-Authorization: Digest username=\"");
                } else if (Challenge_ModeReg == 401) {
                    regMessage.append("Authorization: Digest username=\"");
                }

                regMessage.append(userName);
                regMessage.append("\", realm=\"").append(registrationRealm);
                regMessage.append("\", nonce=\"").append(registrationNonce);
                regMessage.append("\", uri=\"sip:");
                appendSwitchIPPort(regMessage);
                regMessage.append("\", response=\"").append(response).append("\", algorithm=MD5");
                if (!registrationQop.isEmpty()) {
                    regMessage.append(", cnonce=\"").append(cnonce).append('"');
                }
                if (!registrationOpaque.isEmpty()) {
                    regMessage.append(", opaque=\"").append(registrationOpaque).append('"');
                }
                if (!registrationQop.isEmpty()) {
                    regMessage.append(", qop=").append(registrationQop).append(String.format(", nc=%08x", registerNc));
                }
                regMessage.append("\r\n");
            }
        }

        regMessage.append("User-Agent: ").append(userAgent).append("\r\n");

        if (getStunInfo().IM && !registrationFlag) {
            String gcmRegId = mService.getGCMRegId();
            if (gcmRegId.length() != 0) {

                regMessage.append("X-iTelPushNotification:FT;ANDRD;").append(gcmRegId).append("\r\n");
            }
        }
        regMessage.append("Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
        if (getStunInfo() != null && getStunInfo().allowIMEISend && !imeiNumber.isEmpty()) {
            regMessage.append("IMEI=").append(imeiNumber);
        }

        sendSignal(socket, regMessage);
    }

    private void sendRegistrationMessage2(int registrationTimer) {
        Log.i("casey-test", "[SIPProvider] sendRegistrationMessage2 ++");
        ByteArray regMessage = regMessageBuffer;
        regMessage.reset();
        regMessage.append("REG2U=").append(userName).append("\r\n");
        if (!registrationFlag || registrationUnrepliedCount > 1) {
            regMessage.append("C=").append(callerid).append("\r\nP=").append(password);
            regMessage.append("\r\nO=").append(operatorCode).append("\r\n").append("ANDROID\r\n");
            if (!imeiNumber.isEmpty()) {
                regMessage.append("IMEI=").append(imeiNumber).append("\r\n");
            }
            regMessage.append("V=").append(getVersion()).append("\r\n");
            String gcmRegId = mService.getGCMRegId();
            if (gcmRegId.length() != 0) {
                regMessage.append("PID=FT;ANDRD;").append(gcmRegId).append("\r\n");
            }
        }
        if (getStunInfo().enableSocialBypass == 1) {
            regMessage.append("SOCIAL").append("\r\n");
        }
        if (registrationTimer == 0) {
            regMessage.append("EXP=0");
        }
        sendSignal(socket, regMessage);
        Log.i("casey-test", "[SIPProvider] sendRegistrationMessage2 --");
    }


}

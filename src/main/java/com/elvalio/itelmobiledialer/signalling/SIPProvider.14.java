package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramSocket;

/**
 * Builds SIP text messages for chat and group chat and sends them over the signalling socket. It
 * also tracks the local address and re-registers when that address changes.
 */
public class SIPProvider implements Runnable {

    public static DialerType dT = DialerType.EXPRESS_PLATINUM;
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static boolean USE_FREE_DATA = false;
    /**
     * Volatile because other threads read and reset it, as updateLocalIp does.
     */
    public static volatile boolean registrationFlag = false;
    public static boolean publishFlag = false;
    public int registrationUnrepliedCount = 0;
    volatile boolean isInitDone = false;
    private ByteArray operatorCode;
    private int localPort;
    private ByteArray localIP;
    private boolean firstRegistationSent = false;
    private volatile DatagramSocket socket;
    private DialerService mService;

    /**
     * Writes the start line, then Via, From, To, Call-ID, CSeq with type-specific headers,
     * Contact, Max-Forwards, status headers and finally the body.
     */
    public void prepareAndSendMessage(Message message) {
        ByteArray msgBuffer = new ByteArray(1500);
        Message.MessageType msgType = message.getMsgType();
        Message.MessageStatus msgStatus = message.getMsgStatus();
        String temp;
        switch (msgType) {
            case IM_SEND:
                msgBuffer.append("MESSAGE sip:");
                msgBuffer.append(message.getUser());
                msgBuffer.append("@");
                appendSwitchIPPort(msgBuffer);
                msgBuffer.append(" SIP/2.0\r\n");
                break;
            case IM_RECEIVE:
            case IM_GROUP_SUBSCRIBE_RECV:
            case IM_GROUP_UPDATE_RECV:
                // Response types start with a status line instead of a request line. The headers
                // that follow are shared with requests.
                msgBuffer.append("SIP/2.0 200 OK\r\n");
                break;
            case IM_ACK_SEND:
                msgBuffer.append("ACK sip:");
                msgBuffer.append(message.getUser());
                msgBuffer.append("@");
                appendSwitchIPPort(msgBuffer);
                msgBuffer.append(" SIP/2.0\r\n");
                break;
            case IM_GROUP_SUBSCRIBE_SEND:
                msgBuffer.append("SUBSCRIBE sip:");
                msgBuffer.append(message.getUser());
                msgBuffer.append("@");
                appendSwitchIPPort(msgBuffer);
                msgBuffer.append(" SIP/2.0\r\n");
                break;
            case IM_GROUP_UPDATE_SEND:
                msgBuffer.append("UPDATE sip:");
                msgBuffer.append(message.getUser());
                msgBuffer.append("@");
                appendSwitchIPPort(msgBuffer);
                msgBuffer.append(" SIP/2.0\r\n");
                break;
            case IM_GROUP_INFO_SEND:
                msgBuffer.append("INFO sip:");
                msgBuffer.append(message.getUser());
                msgBuffer.append("@");
                appendSwitchIPPort(msgBuffer);
                msgBuffer.append(" SIP/2.0\r\n");
                break;
        }

        msgBuffer.append("Via: SIP/2.0/UDP ").append(localIP).append(':').append(localPort).append(";rport;branch=");
        // A given branch is reused so that a 200 OK carries the branch of the request it answers.
        // Without one, a fixed prefix plus add3RandomDigit output is used.
        if (message.getBranch().length() == 0) {//set Branch
            msgBuffer.append("z9hGad4bKWMS21584");
            add3RandomDigit(msgBuffer);
        } else {
            msgBuffer.append(message.getBranch());
        }
        msgBuffer.append("\r\n");
        msgBuffer.append("From: ");
        msgBuffer.append("<sip:");
        msgBuffer.append(message.getFromUser());
        msgBuffer.append("@");
        appendSwitchIPPort(msgBuffer);
        msgBuffer.append(">;tag=").append(message.getFromTag()).append("\r\n");

        msgBuffer.append("To: <sip:");
        // selected by the ordinal of Message.MessageType; these types address the group id when one is set
        switch (msgType.ordinal()) {
            // These case labels are ordinals of Message.MessageType, so adding or reordering
            // constants in that enum changes which types take the group id here.
            case 1:
            case 9:
            case 11:
            case 13:
                if (message.getGroupId().length() != 0)
                    msgBuffer.append(message.getGroupId());
                else
                    msgBuffer.append(message.getUser());
                break;
            default:
                msgBuffer.append(message.getUser());
                break;
        }

        msgBuffer.append("@");
        appendSwitchIPPort(msgBuffer);
        msgBuffer.append(">");

        // selected by the ordinal of Message.MessageType; these types carry the To tag
        switch (msgType.ordinal()) {
            // These are ordinals too, so changes to the Message.MessageType order shift which
            // types carry the To tag.
            case 2:
            case 7:
            case 10:
            case 12:
                if (message.getToTag().length() != 0)//set ToTag
                    msgBuffer.append(";").append("tag=").append(message.getToTag());
                break;
        }
        msgBuffer.append("\r\n");

        //Append Call-ID
        msgBuffer.append("Call-ID: ");
        msgBuffer.append(message.getCallID());
        msgBuffer.append("\r\n");

        //Append CSEQ
        msgBuffer.append("CSeq: ");
        msgBuffer.append(message.getSequenceNumber());

        switch (msgType) {
            case IM_SEND:
                msgBuffer.append(" MESSAGE\r\n");
                if (message.getGroupId().length() != 0) {
                    msgBuffer.append("Event: Group Chat\r\n");
                    msgBuffer.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                msgBuffer.append("Timestamp: ");
                msgBuffer.append(message.getTimeStamp());
                msgBuffer.append("\r\n");
                break;
            case IM_RECEIVE:
                msgBuffer.append(" MESSAGE\r\n");
                msgBuffer.append("Timestamp: ");
                msgBuffer.append(message.getTimeStamp());
                msgBuffer.append("\r\n");
                if (message.getGroupId().length() != 0) {
                    msgBuffer.append("Event: Group Chat\r\n");
                    msgBuffer.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;
            case IM_ACK_SEND:
                msgBuffer.append(" ACK\r\n");
                if (message.getGroupId().length() != 0) {
                    msgBuffer.append("Event: Group Chat\r\n");
                    msgBuffer.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;
            case IM_GROUP_SUBSCRIBE_SEND:
                msgBuffer.append(" SUBSCRIBE\r\n");
                msgBuffer.append("Timestamp: ");
                msgBuffer.append(message.getTimeStamp());
                msgBuffer.append("\r\n");

                msgBuffer.append("X-Members: ");
                String n = message.getGroupMembers();
                String[] arrs = n.split(";");
                // Drops the first ";"-separated entry and sends the rest, so "a;b;c" becomes
                // "b;c". replace removes every occurrence of that entry followed by ";", and a
                // list with no ";" is sent unchanged.
                msgBuffer.append(n.replace(arrs[0]+";", ""));
                msgBuffer.append("\r\n");

                break;
            case IM_GROUP_SUBSCRIBE_RECV:
                msgBuffer.append(" SUBSCRIBE\r\n");
                msgBuffer.append("Timestamp: ");
                msgBuffer.append(message.getTimeStamp());
                msgBuffer.append("\r\n");
                if (message.getGroupId().length() != 0) {
                    msgBuffer.append("Event: Group Chat\r\n");
                    msgBuffer.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;
            case IM_GROUP_INFO_SEND:
                msgBuffer.append(" INFO\r\n");
                if (message.getGroupId().length() != 0) {
                    msgBuffer.append("Event: Group Chat\r\n");
                    msgBuffer.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;
            case IM_GROUP_UPDATE_SEND:
                msgBuffer.append(" UPDATE\r\n");
                msgBuffer.append("Timestamp: ");
                msgBuffer.append(message.getTimeStamp());
                msgBuffer.append("\r\n");
                msgBuffer.append("X-Members: ");
                msgBuffer.append(message.getGroupMembers());
                msgBuffer.append("\r\n");
                break;
            case IM_GROUP_UPDATE_RECV:
                msgBuffer.append(" UPDATE\r\n");
                msgBuffer.append("Timestamp: ");
                msgBuffer.append(message.getTimeStamp());

                msgBuffer.append("\r\n");
                break;

        }

        // Contact names the local address and port, not the switch, with expiry 60.
        msgBuffer.append("Contact: ").append("<sip:").append(getUserName()).append("@").append(localIP).append(':').append(localPort).append(">;expires=").append(60).append("\r\n");

        msgBuffer.append("Max-Forwards: 70\r\n");

        // A null status adds none of the group headers below.
        if (msgStatus != null)
            switch (msgStatus) {
                case IM_GROUP_LEAVE:
                    if (message.getGroupId().length() != 0) {
                        msgBuffer.append("Event: Group Chat\r\n");
                        msgBuffer.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                    }
                    // Expires 0 on a group leave ends the subscription rather than renewing it.
                    msgBuffer.append("Expires: 0\r\n");
                    break;
                case IM_GROUP_CREATE:
                    msgBuffer.append("Event: Group Chat\r\n");
                    msgBuffer.append("Expires: ");
                    msgBuffer.append(60);
                    msgBuffer.append("\r\n");
                    // On create the Subject is sent only with SUBSCRIBE and is unquoted. A subject
                    // change below sends it quoted, and only when a group id is set.
                    if (msgType == Message.MessageType.IM_GROUP_SUBSCRIBE_SEND) {
                        msgBuffer.append("Subject: ");
                        msgBuffer.append(message.getGroupName());
                        msgBuffer.append("\r\n");
                    }
                    break;
                case IM_GROUP_UPDATE_REMOVE:
                case IM_GROUP_UPDATE_ADD:
                    if (message.getGroupId().length() != 0) {
                        msgBuffer.append("Event: Group Chat\r\n");
                        msgBuffer.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                    }
                    if (msgType == Message.MessageType.IM_GROUP_UPDATE_SEND) {
                        // 0 marks the members in X-Members as removed, 1 marks them as added.
                        if (msgStatus == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE)
                            msgBuffer.append("X-Member-Status: 0\r\n");
                        else
                            msgBuffer.append("X-Member-Status: 1\r\n");
                    }
                    break;
                case IM_GROUP_UPDATE_SUBJECT_CHANGE:
                    if (message.getGroupId().length() != 0) {
                        msgBuffer.append("Event: Group Chat\r\n");
                        msgBuffer.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");

                        if (msgType == Message.MessageType.IM_GROUP_UPDATE_SEND) {
                            msgBuffer.append("Subject: ");
                            msgBuffer.append("\"").append(message.getGroupName()).append("\"\r\n");
                        }
                    }
                    break;
            }


        if (msgType == Message.MessageType.IM_SEND) {
            msgBuffer.append("Content-Type: text/plain\r\n");
            if (message.isMultiPart())
                msgBuffer.append("X-iTelMultiPartIM: ").append(message.getMultiPartNumber()).append("\r\n");
            // The 1000 limit counts chars, not bytes. Content-Length below uses the UTF-8 byte
            // count, so 1000 two-byte letters give 2000.
            if (message.getMsgContent().length() > 1000)
                temp = message.getMsgContent().substring(0, 1000);
            else
                temp = message.getMsgContent();
            byte[] byteMsg = null;
            try {
                // getBytes(String) declares a checked exception, so the fallback encodes with the
                // platform default charset.
                byteMsg = temp.getBytes("UTF-8");
            } catch (Exception exx) {
                byteMsg = temp.getBytes();
            }

            // The blank line ends the headers, and the body bytes follow.
            msgBuffer.append("Content-Length: ").append(byteMsg.length).append("\r\n\r\n");
            msgBuffer.append(byteMsg);
            msgBuffer.append("\r\n");
        } else {
            // Every other type is sent without a body.
            msgBuffer.append("Content-Length: 0\r\n\r\n");
        }
        // In debug builds the full message, including the text content, is written to the log.
        if (DEBUG) {
            Log.i("SIPProvider", "Sending IM Message: + " + msgBuffer.toString());
        }

        // The message is always built and logged. It is sent only while publishFlag is set and is
        // otherwise dropped.
        if (publishFlag)
            sendSignal(socket, msgBuffer);
    }

    public void incomingMessage(String sdp, Message message) {
        mService.incomingMessage(sdp, message);
    }

    public void handleOutgoingMessage(Message message, String errorMessage) {
        mService.handleOutgoingMessage(message, errorMessage);
    }

    public void updateLocalIp() {
        // Does nothing until initialisation has finished.
        if (!isInitDone) {
            return;
        }
        ByteArray newIP = new ByteArray(Util.getLocalIpAddress());
        // Losing connectivity marks the client unregistered and resets the unreplied count. The
        // address check below still runs.
        if (!Util.hasConnection(mService)) {
            mService.updateRegistrationImage(false);
            mService.updateDisplayStatus(mService.getSipString(2));
            registrationFlag = false;
            registrationUnrepliedCount = 0;
        }

        // The loopback address is never adopted, so losing the network does not re-register from
        // 127.0.0.1. An unchanged address skips the whole restart.
        if (!newIP.equals(localIP) && !newIP.toString().equals(
                "" + (127) + '.' + 0 + '.' + 0 + '.' + 1)) {
            localIP = newIP;
            // Registration is paused around the STUN request and resumed afterwards.
            pauseRegistration();
            setStunMode(2);
            sendStunRequest();
            resumeRegistration();

            Log.i("SIPProvider", "In updateLocalIp sendStunRequest checking ");
            restartSignalingSocket(1);
            // Registration must not be left paused before registering with expiry 60.
            if (isRegistrationPaused()) {
                resumeRegistration();
            }
            registration(60);
            // Receivers are restarted only after the first registration has gone out. TLS is used
            // only outside free-data mode and TCP only inside it.
            if (firstRegistationSent) {
                if (getStunInfo().useTLSforSignaling && !USE_FREE_DATA) {

                    startTLSReceiver(true);
                } else if (getStunInfo().useTCPforSignaling && USE_FREE_DATA) {
                    startTCPReceiver(true);
                }
            }
            Log.i("SIPProvider", "In updateLocalIp finished");
        }
    }

    /**
     * Picks one of seven host names per dialer tier from the sum of the operatorCode values modulo
     * 7.
     */
    String findDNSName() {
        String dns = "";

        int val = 0;
        for (int xCount = 0; xCount < operatorCode.length; xCount++) {
            val += (int) operatorCode.arr[xCount];
        }
        // If the sum is negative, Java's remainder is negative too, so no case matches and "" is
        // returned. Example: a sum of 100 gives 100 % 7 = 2, which selects node2 of the tier.
        val %= 7;
        // Dialer types other than the four listed fall through and return "".
        switch (dT) {
            case EXPRESS_GOLD:
            case PLUS_GOLD:
                switch (val) {
                    case 0:
                        dns = "gold-node0.example";
                        break;
                    case 1:
                        dns = "gold-node1.example";
                        break;
                    case 2:
                        dns = "gold-node2.example";
                        break;
                    case 3:
                        dns = "gold-node3.example";
                        break;
                    case 4:
                        dns = "gold-node4.example";
                        break;
                    case 5:
                        dns = "gold-node5.example";
                        break;
                    case 6:
                        dns = "gold-node6.example";
                        break;
                }

                break;
            case EXPRESS_PLATINUM:
            case PLUS_PLATINUM:
                switch (val) {
                    case 0:
                        dns = "platinum-node0.example";
                        break;
                    case 1:
                        dns = "platinum-node1.example";
                        break;
                    case 2:
                        dns = "platinum-node2.example";
                        break;
                    case 3:
                        dns = "platinum-node3.example";
                        break;
                    case 4:
                        dns = "platinum-node4.example";
                        break;
                    case 5:
                        dns = "platinum-node5.example";
                        break;
                    case 6:
                        dns = "platinum-node6.example";
                        break;
                }
                break;
        }
        return dns;
    }

}

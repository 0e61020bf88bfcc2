package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.MD5;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SIPProvider
        implements Runnable {
    public final static boolean DEBUG = BuildConfig.DEBUG;

    public void sendPublishChalengeResponse() {
        // Presence is only published when the IM flag from getStunInfo() is set; otherwise nothing
        // is sent.
        if (!SIPProvider.getStunInfo().IM) {
            return;
        }
        // The unpublish flag comes from the stored status, so a challenge after unPublish() is
        // answered with another Expires 0 request rather than a fresh publish.
        int unPublish = presenceStatus.equalsIgnoreCase("closed") ? 1 : 0;
        // Each retry must carry a higher CSeq than the request that was challenged.
        this.publishSequence++;
        ByteArray publishBuffer = new ByteArray(2000);
        createPublishMessage(publishBuffer, presenceStatus, presenceNote, unPublish);
        sendSignal(this.socket, publishBuffer);
    }

    public void unPublish() {
        if (!SIPProvider.getStunInfo().IM) {
            return;
        }
        // Storing "closed" here is what lets sendPublishChalengeResponse repeat the removal if
        // this request is challenged.
        this.presenceStatus = "closed";
        this.presenceNote = "";
        this.publishSequence++;
        this.sendMessageBuffer.reset();
        createPublishMessage(sendMessageBuffer, presenceStatus, presenceNote, 1);
        sendSignal(socket);
    }


    public void createPublishMessage(ByteArray buffer, String presenceStatus,String presenceNote,int unPublish) {
        if (!isChallengeinPublish) {
            // Outside a challenge answer every PUBLISH gets a new From tag, "111" plus three
            // random digits. A challenge answer keeps the tag of the request that was challenged.
            this.registrationFromTag.copy("111".getBytes());
            add3RandomDigit(this.registrationFromTag);
        }
        buffer.append("PUBLISH sip:").append(userName).append('@');
        appendSwitchIPPort(buffer);
        buffer.append(" SIP/2.0").append("\r\n");
        buffer.append("Via: SIP/2.0/UDP ").append(localIP).append(':').append(localPort).append(";rport;branch=z9hG4bK21");
        this.add3RandomDigit(buffer);
        buffer.append("\r\n");
        buffer.append("From: ").append(callerid).append(" <sip:").append(userName).append('@');
        appendSwitchIPPort(buffer);
        buffer.append(">;tag=").append(this.registrationFromTag).append("\r\n");
        buffer.append("To: <sip:").append(userName).append('@');
        appendSwitchIPPort(buffer);
        buffer.append(">\r\n").append("Call-ID: ").append(this.publishCallID).append('@').append(localIP).append("\r\n");
        buffer.append("CSeq: ").append(this.publishSequence).append(" PUBLISH").append("\r\n");
        // The entity tag is only sent when publishFlag is set and a tag has been stored.
        if (publishFlag && !sipETag.isEmpty()) {
            buffer.append("SIP-ETag:").append(sipETag).append("\r\n");
        }
        buffer.append("Contact: ").append(callerid).append(" <sip:").append(userName).append('@').append(localIP).append(':').append(localPort).append(">").append("\r\n");
        // answer a 401/407 challenge with an MD5 digest
        if (this.isChallengeinPublish && (this.Challenge_ModePub == 401 || this.Challenge_ModePub == 407)) {
            // These scratch buffers are shared fields reused on every challenge, so each is reset
            // before the digest is rebuilt.
            a1.reset();
            a2.reset();
            a1_hash.reset();
            a2_hash.reset();
            resp.reset();
            response.reset();
            // HA1 hashes "user:realm:password" and HA2 hashes "PUBLISH:sip:" plus the switch
            // address. The uri written in the header below comes from the same appendSwitchIPPort
            // call, so the two must stay in step.
            a1.append(userName);
            a1.append(':');
            a1.append(publishRealm);
            a1.append(':');
            a1.append(password);
            a2.append("PUBLISH:sip:");
            appendSwitchIPPort(a2);
            MD5.hash(a1_hash, a1);
            MD5.hash(a2_hash, a2);
            resp.append(a1_hash);
            resp.append(':');
            resp.append(publishNonce);
            resp.append(':');
            // Without qop the response is MD5(HA1:nonce:HA2); with qop it becomes
            // MD5(HA1:nonce:nc:cnonce:qop:HA2).
            if (!this.publishQop.isEmpty()) {
                // The count is raised before use, so the first answer sends nc 00000001, and the
                // header below repeats this same value.
                publishNc = publishNc+1;
                resp.append(String.format("%08x", publishNc));
                resp.append(':');
                resp.append(cnonce);
                resp.append(":");
                resp.append(publishQop);
                resp.append(":");
            }
            resp.append(a2_hash);
            MD5.hash(response, resp);
            // 407 answers a proxy challenge and 401 a server challenge; no other code reaches here
            // because of the check above.
            if (this.Challenge_ModePub == 407) {
                buffer.append("Proxy-Authorization: Digest username=\"");
            } else if (this.Challenge_ModePub == 401) {
                buffer.append("Authorization: Digest username=\"");
            }
            buffer.append(userName);
            buffer.append("\", realm=\"");
            buffer.append(publishRealm);
            buffer.append("\", nonce=\"");
            buffer.append(publishNonce);
            buffer.append("\", uri=\"sip:");
            appendSwitchIPPort(buffer);
            buffer.append("\", response=\"");
            buffer.append(response);
            buffer.append("\", algorithm=");
            buffer.append("MD5");
            if (!this.publishQop.isEmpty()) {
                buffer.append(", cnonce=\"").append(this.cnonce).append('"');
            }
            if (!this.publishOpaque.isEmpty()) {
                buffer.append(", opaque=\"").append(this.publishOpaque).append('"');
            }
            if (!this.publishQop.isEmpty()) {
                buffer.append(", ");
                buffer.append("qop=");
                buffer.append(this.publishQop);
                buffer.append(String.format(", nc=%08x", publishNc));
            }
            buffer.append("\r\n");
            // Cleared so the next PUBLISH goes out without credentials and with a fresh From tag.
            this.isChallengeinPublish = false;
        }
        buffer.append("Max-Forwards: 70\r\n");
        // Zero publishes the PIDF document for 60 seconds. Any other value sends Expires 0 with no
        // body, which removes the published state.
        if (unPublish==0) {
            buffer.append("Expires: 60\r\n");
            buffer.append("Event: presence\r\n");
            buffer.append("Content-Type: application/pidf+xml\r\n");


            ByteArray body = new ByteArray(2000);
            ByteArray uid = new ByteArray();
            uid.append(userName).append('@').append(getStunInfo().SWITCH_IP).append(':').append(getStunInfo().SWITCH_PORT);
            body.append("<?xml version=").append('"').append("1.0").append('"').append(" encoding=").append('"').append("UTF-8").append('"').append("?>").append("\r\n");
            body.append("<presence xmlns=").append('"').append("urn:ietf:params:xml:ns:pidf").append('"');
            body.append(" xmlns:im=").append('"').append("urn:ietf:params:xml:ns:pidf:im").append('"');
            body.append(" entity=").append('"').append("pres:").append(uid.toString()).append('"').append(">\r\n");
            body.append("<tuple id=").append('"').append(uid.toString()).append('"').append(">\r\n");
            body.append("<status>").append("\r\n");
            body.append("<basic>").append("open").append("</basic>").append("\r\n");
            body.append("<im:im>").append(presenceStatus).append("</im:im>").append("\r\n");
            body.append("</status>").append("\r\n");
            body.append("<contact priority=").append('"').append("1.0").append('"').append('>').append(uid.toString()).append("</contact>").append("\r\n");
            body.append("<note>").append(presenceNote).append("</note>").append("\r\n");
            body.append("</tuple>").append("\r\n");
            body.append("</presence>").append("\r\n");


            // Content-Length is the body's byte count, taken before the body is appended.
            buffer.append("Content-Length: ").append(body.length).append("\r\n").append("\r\n");
            buffer.append(body);
        } else {
            buffer.append("Expires: 0\r\n");
            buffer.append("Event: presence\r\n").append("Content-Length: 0").append("\r\n").append("\r\n");
        }
    }

    /**
     * Hands the text to the message processor with the current time; the SIP request itself is
     * built later through message(Message).
     */
    public void message(String user, String msg, boolean is_group_message) {
        messageProcessor.pushFromUI(user,msg,System.currentTimeMillis(), is_group_message);
    }

    public void message(Message msg) {
        this.messageSIPMessage.reset();
        createMessageMessage(this.messageSIPMessage, msg);
        sendSignal(this.socket, this.messageSIPMessage);
    }

    private void createMessageMessage(ByteArray buffer, Message msg) {
        buffer.append("MESSAGE sip:").append(msg.getUser()).append('@');
        appendSwitchIPPort(buffer);
        buffer.append(" SIP/2.0").append("\r\n");
        buffer.append("Via: SIP/2.0/UDP ").append(localIP).append(':').append(this.localPort).append(";rport;branch=z9hG4bK21");
        this.add3RandomDigit(buffer);
        buffer.append("\r\n");
        buffer.append("From: ").append(this.callerid).append(" <sip:").append(this.userName).append('@');
        appendSwitchIPPort(buffer);
        buffer.append(">;tag=").append(this.registrationFromTag).append("\r\n");
        buffer.append("To: <sip:").append(msg.getUser());
        buffer.append('@');
        appendSwitchIPPort(buffer);
        buffer.append(">\r\n").append("Call-ID: ").append(msg.getCallID()).append("\r\n");
        buffer.append("CSeq: ").append(msg.getSequenceNumber()).append(" MESSAGE");
        buffer.append("\r\n").append("Contact: ").append(this.callerid).append(" <sip:").append(this.userName).append('@').append(this.localIP).append(':').append(this.localPort).append(">;expires=").append(60).append("\r\n");
        buffer.append("Max-Forwards: 70\r\n");
        // Content-Length must count bytes, not characters: "é" is one char but two UTF-8 bytes. If
        // UTF-8 encoding throws, the platform default charset is used.
        byte body[];
        try {
            body = msg.getMsgContent().getBytes("UTF-8");
        } catch (Exception ex) {
            body = msg.getMsgContent().getBytes();
        }
        buffer.append("Content-Type: text/plain\r\n");
        buffer.append("Content-Length: ").append(body.length)
                .append("\r\n").append("\r\n");
        buffer.append(body);


    }

    public void subscription(String user, int uid, int seqnum) {
        subscriptionMessageBuffer.reset();
        byte[] body;
        try {
            body = user.getBytes("UTF-8");
        } catch (Exception ex) {
            body = user.getBytes();
        }
        sendSubscriptionMessage(subscriptionMessageBuffer, body, uid, seqnum);
        int MessageSize = subscriptionMessageBuffer.length;
        sendSignal(this.socket, this.subscriptionMessageBuffer);
    }

    public void subscription(String uid, int seqnum) {
        // Only queues the subscriber on the subscriber thread; nothing is sent here.
        subscriberThread.addSubscriber(seqnum, uid);
    }

    private void sendSubscriptionMessage(ByteArray buffer, byte[] body, int uid, int seqnum) {
        // a body holding '<' lists several targets and goes in the X-iTelSwitchPlusAdditionalToList header
        boolean multibodey = false;
        String strBody = new String(body);
        if (strBody.indexOf("<") >= 0) {
            multibodey = true;
        }

        // Every SUBSCRIBE gets a new random Call-ID and From tag, so it starts a new dialog rather
        // than refreshing an earlier one.
        subscribeCallID = Util.random();
        buffer.append("SUBSCRIBE sip:");
        if (multibodey) {
            buffer.append("LISTED_IN_iTelSwitchPlusAdditionalToList");
        } else {
            buffer.append(body);
        }

        buffer.append('@');
        appendSwitchIPPort(buffer);
        buffer.append(" SIP/2.0").append("\r\n");
        buffer.append("Via: SIP/2.0/UDP ").append(localIP).append(':').append(this.localPort).append(";rport;branch=z9hG4bK21");
        this.add3RandomDigit(buffer);
        buffer.append("\r\n");
        buffer.append("From: ").append(this.callerid).append(" <sip:").append(this.userName).append('@');
        appendSwitchIPPort(buffer);
        buffer.append(">;tag=").append(Util.random()).append("\r\n");
        buffer.append("To: <sip:");
        if (multibodey) {
            buffer.append("LISTED_IN_iTelSwitchPlusAdditionalToList");
        } else {
            buffer.append(body);
        }
        buffer.append('@');
        appendSwitchIPPort(buffer);
        buffer.append(">\r\n").append("Call-ID: ").append(this.subscribeCallID).append('@').append(localIP).append("\r\n");
        buffer.append("CSeq: ").append(seqnum).append(" SUBSCRIBE");
        buffer.append("\r\n").append("Contact: ").append(this.callerid).append(" <sip:").append(this.userName).append('@').append(localIP).append(':').append(this.localPort).append(">").append("\r\n");
        buffer.append("Content-Type: application/pidf+xml\r\n");
        buffer.append("Event: presence\r\n");
        buffer.append("Allow: PUBLISH,INVITE,ACK,OPTIONS,BYE,CANCEL,SUBSCRIBE,NOTIFY,REFER,MESSAGE,INFO,PING").append("\r\n");
        // uid 0 asks for a 60-second subscription; any other value sends Expires 0, which ends it.
        if (uid == 0) {
            buffer.append("Expires: 60").append("\r\n");
        } else {
            buffer.append("Expires: 0").append("\r\n");
        }
        buffer.append("Max-Forwards: 70\r\n");
        // No body is sent despite the Content-Type. The target list travels in the extra header
        // that follows, which must come before the blank line ending the headers.
        buffer.append("Content-Length: 0").append("\r\n");
        if (multibodey) {
            buffer.append("X-iTelSwitchPlusAdditionalToList: ").append(body).append("\r\n");
        }
        buffer.append("\r\n");
    }

    DataHelper dataHelper;

    public DialerService getService() {
        return mService;
    }

    private DialerService mService;

    public void sendRateTalkTimeGetMessage(String msg) {

        ByteArray body = new ByteArray(msg.length() + 100);
        // Leaves 1400 bytes of headroom for the headers on top of the dialed number.
        ByteArray buffer = new ByteArray(1400 + msg.length());

        body.append("iTelSwitchPlus:DialedNumber: ").append(msg);

        buffer.append("INFO sip:").append(userName).append("@").append(getStunInfo().SWITCH_IP)
                .append(":").append(getStunInfo().SWITCH_PORT).append(" SIP/2.0\r\n");
        buffer.append("Via: SIP/2.0/UDP ").append(localIP).append(":").append(this.localPort)
                .append(";rport;branch=z9hG4bKPj");
        this.add3RandomDigit(buffer);
        buffer.append("\r\n");
        buffer.append("Max-Forwards: 70\r\n");
        buffer.append("From: ").append("<sip:").append(this.userName).append("@");
        appendSwitchIPPort(buffer);
        buffer.append(">;tag=").append("111");
        add3RandomDigit(buffer);
        buffer.append("\r\nTo: <sip:").append(this.userName).append("@");
        appendSwitchIPPort(buffer);
        // The Call-ID is the stored number followed by three fresh random digits, so each query
        // carries a different Call-ID.
        buffer.append(">\r\nCall-ID: ").append(rateCallIDStr);
        this.add3RandomDigit(buffer);
        buffer.append("@").append(this.localIP).append("\r\n");

        // Post-increment: this request uses the current value and the next query gets one more.
        buffer.append("CSeq: ").append(rateTalkSequence++).append(" INFO\r\n");
        buffer.append("Content-Type: text/plain\r\n").append("Content-Length:");
        buffer.append(body.length).append("\r\n\r\n");

        buffer.append(body).append("\r\n");

        // The destination is given explicitly as rateServerAddress.
        this.sendSignal(this.socket, buffer, this.rateServerAddress);
    }

    private void processRateResponse(ByteArray response_BA2) {
        // Uses the shared buffer field, so its earlier contents are dropped first.
        buffer.reset();
        response_BA2.getStrUptoSpace(this.rateArray, buffer, 19);
        // An empty result means nothing was found and the service is not called. Otherwise the
        // first five bytes are skipped before the rest is handed on.
        if (buffer.length > 0) {
            buffer.forward(5);
            this.mService.processRateTalkTime(buffer.toString());
        }
    }

    public void resumeRegistration() {
        if (this.iSIPRegistration != null)

        {
            this.iSIPRegistration.resumeRegistration();
        }

    }

    public void pauseRegistration() {
        Log.i("devuser-test", "[SIPProvider] pauseRegistration ++");
        if (this.iSIPRegistration != null) {
            this.iSIPRegistration.pauseRegistration();
        }
        Log.i("devuser-test", "[SIPProvider] pauseRegistration --");
    }

    public boolean isRegistrationPaused() {
        // These checks report false when no registration object exists yet.
        return (this.iSIPRegistration != null && this.iSIPRegistration.isPaused());
    }

    public boolean isRegistrationAlive() {
        return (this.iSIPRegistration != null && this.iSIPRegistration.isAlive());
    }

    public boolean isRegistrationRunning() {
        return (this.iSIPRegistration != null && this.iSIPRegistration.isRunning());
    }

    public void setMessageDeliveryStatue(String ID, short status, boolean isGroup) {
        // Group and one-to-one messages have their delivery status updated through separate
        // DataHelper calls, chosen by isGroup.
        if (isGroup) {
            dataHelper.setGroupMessageDeliveryStatus(ID, status);
        } else {
            dataHelper.setMessageDeliveryStatus(ID, status);
        }
        if (SIPProvider.DEBUG)
            Log.i("devlog", "statuschanged " + status);
    }
    
    public String getUserName() { return userName.toString(); }
    
    public String getCallerId() { return callerid.toString(); }
    public String getFromTag() { return registrationFromTag.toString(); }
    public String getToTag() { return toTag.toString(); }
    
    private SubscribeThread subscriberThread;

    public static boolean publishFlag;
    private int localPort;
    private volatile DatagramSocket socket;
    public volatile InetSocketAddress rateServerAddress;
    private ByteArray userName;
    private ByteArray callerid;
    private ByteArray password;
    private ByteArray localIP;
    private IMMessageProcessor messageProcessor;
    public ByteArray sendMessageBuffer = new ByteArray(2000);
    private ByteArray registrationFromTag = new ByteArray(50);
    private ByteArray toTag = new ByteArray(75);
    private ByteArray publishRealm = new ByteArray(50);
    private ByteArray publishNonce = new ByteArray(100);
    private ByteArray publishQop = new ByteArray(15);
    private ByteArray publishOpaque = new ByteArray(50);
    private ByteArray sipETag = new ByteArray(10);
    private boolean isChallengeinPublish;

    ByteArray a1;
    ByteArray a2;
    ByteArray a1_hash;
    ByteArray a2_hash;
    ByteArray response;
    ByteArray resp;

    private int Challenge_ModePub;
    private int publishCallID;
    private String presenceStatus;
    private String presenceNote;
    private int publishSequence;
    private SIPRegistration iSIPRegistration;
    private ByteArray messageSIPMessage;
    private int publishNc;
    String cnonce;

    private ByteArray subscriptionMessageBuffer;
    private int subscribeCallID;

    private int rateCallIDStr;
    private int rateTalkSequence;
    ByteArray buffer;
    ByteArray rateArray;
}

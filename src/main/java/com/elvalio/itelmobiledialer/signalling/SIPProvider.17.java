package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPProvider implements Runnable {
    private static StunInfo stunInfo;
    public static final boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Shared across threads; the provisioning report is sent only while this is false.
     */
    public static volatile boolean registrationFlag = false;
    private ByteArray localIP;
    private int localPort;
    private DialerService mService;
    private volatile ArrayList<StunAddresss> stunAddress = new ArrayList<StunAddresss>();
    private ByteArray callerid;
    private ByteArray password;
    private ByteArray userName;
    private ByteArray operatorCode;
    private volatile DatagramSocket socket;
    private ByteArray inviteBranch = new ByteArray(20);
    private String userAgent = "iTelMobileDialer-" + getVersion();
    private ByteArray b;
    public volatile InetSocketAddress provisioningReportServerAddress;
    public volatile InetSocketAddress smsAddress;
    private volatile int stunMode;
    private SmsLogEntry smsLogEntry;
    /**
     * Number of SMS requests still waiting for a server answer; SmsSend polls it from its own
     * thread.
     */
    private volatile int smsResponse;
    DataHelper dataHelper;

    private void createVideoChannel(DatagramSocket socket, InetSocketAddress remoteAddress) {

        // Five datagrams of random decimal text are sent to remoteAddress. A null or closed socket
        // skips a send, and a failed send is only printed so the remaining attempts still run.
        for (int i = 0; i < 5; i++) {
            //make send buffer
            byte[] send_data = ("" + Util.random()).getBytes();

            DatagramPacket send_packet = new DatagramPacket(send_data, send_data.length);

            send_packet.setSocketAddress(remoteAddress);
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.send(send_packet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void sendProvisioningReport() {
        try {
            provisioningReportServerAddress = new InetSocketAddress("203.0.113.10", 49999);
            // Every attribute is a 2-byte type, a 2-byte big-endian length and the value. If the
            // data runs past 1024 bytes, the index exception is caught below and nothing is sent.
            byte[] buffer = new byte[1024];

            buffer[0] = 0;  //message type 1 -- Report
            buffer[1] = 1;

            buffer[4] = 0;  //Attr type 2 -- Operator Code
            buffer[5] = 2;

            //Operator (Short Name following by *. Example: CT8*)
            int operatorLen = operatorCode.length;

            // Big-endian length, e.g. 300 becomes 0x01, 0x2C; lengths above 65535 keep only the
            // low 16 bits.
            buffer[6] = (byte) ((operatorLen >> 8) & 0x00FF);
            buffer[7] = (byte) (operatorLen & 0x00FF);

            int i = 0;
            int len = operatorLen;
            int pos = 8;
            while (i < len) {
                buffer[pos++] = operatorCode.getCharacterAt(i++);
            }

            //Operating System Name
            ByteArray dInfoByteArray = new ByteArray("ANDRD");

            buffer[pos++] = 0;
            buffer[pos++] = 11;
            len = dInfoByteArray.length;
            buffer[pos++] = (byte) ((len >> 8) & 0x00FF);
            buffer[pos++] = (byte) (len & 0x00FF);

            i = 0;
            while (i < len) {
                buffer[pos++] = dInfoByteArray.getCharacterAt(i++);
            }

            //IMEI Number
            dInfoByteArray = new ByteArray(Util.getIMEI(mService));
            buffer[pos++] = 0;
            buffer[pos++] = 12;
            len = dInfoByteArray.length;
            buffer[pos++] = (byte) ((len >> 8) & 0x00FF);
            buffer[pos++] = (byte) (len & 0x00FF);
            i = 0;
            while (i < len) {
                buffer[pos++] = dInfoByteArray.getCharacterAt(i++);
            }

            //Application Version
            // Attr type 3 -- Client Application Version  - bytes,  0, 3
            buffer[pos++] = 0;
            buffer[pos++] = 3;

            len = getVersion().length();

            buffer[pos++] = (byte) ((len >> 8) & 0x00FF);   //char len :: 2 bytes,  0, len&0x00ffff
            buffer[pos++] = (byte) (len & 0x00FF);

            i = 0;
            while (i < len) {
                // Each char is cast to byte, so only its low 8 bits are kept.
                buffer[pos++] = (byte) getVersion().charAt(i++);
            }

            // Attr type 4 -- SIP server info  - bytes, 0, 4
            buffer[pos++] = 0;
            buffer[pos++] = 4;

            // Length 2 bytes
            buffer[pos++] = 0;
            buffer[pos++] = 2;

            // Number of SIP servers 2 bytes
            buffer[pos++] = (byte) ((stunAddress.size() >> 8) & 0x00FF);
            buffer[pos++] = (byte) (stunAddress.size() & 0x00FF);
            //Loop to all sip server info.
            for (int j = 0; j < stunAddress.size(); j++) {
                // Only servers with traffic since the last report are written.
                if (stunAddress.get(j).m_sentCount > 0 || stunAddress.get(j).m_recvCount > 0) {
                    //SIP server host
                    dInfoByteArray = new ByteArray(stunAddress.get(j).stunAddress.getAddress().getHostAddress());
                    //id 2 bytes value 0, 6
                    buffer[pos++] = 0;
                    buffer[pos++] = 6;

                    len = dInfoByteArray.length;
                    buffer[pos++] = (byte) ((len >> 8) & 0x00FF);
                    buffer[pos++] = (byte) (len & 0x00FF);

                    i = 0;
                    while (i < len) {
                        buffer[pos++] = dInfoByteArray.getCharacterAt(i++);
                    }

                    //Last Sent Time
                    dInfoByteArray = new ByteArray(stunAddress.get(j).m_lastSentTime + "");

                    // Attr type 8 -- last sent time
                    buffer[pos++] = 0;
                    buffer[pos++] = 8;

                    len = dInfoByteArray.length;
                    buffer[pos++] = (byte) ((len >> 8) & 0x00FF);   //char len :: 2 bytes,  0, len&0x00ffff
                    buffer[pos++] = (byte) (len & 0x00FF);

                    i = 0;
                    while (i < len) {
                        buffer[pos++] = dInfoByteArray.getCharacterAt(i++);
                    }

                    // Attr type 7 -- sent count    0, 7
                    buffer[pos++] = 0;
                    buffer[pos++] = 7;

                    // Length 2 bytes
                    buffer[pos++] = 0;
                    buffer[pos++] = 2;

                    // Sent count 2 bytes
                    buffer[pos++] = (byte) ((stunAddress.get(j).m_sentCount >> 8) & 0x00FF);
                    buffer[pos++] = (byte) (stunAddress.get(j).m_sentCount & 0x00FF);

                    //Last Recv Time
                    dInfoByteArray = new ByteArray(stunAddress.get(j).m_lastRecvTime + "");

                    // Attr type 10 -- last recv time  0, 10
                    buffer[pos++] = 0;
                    buffer[pos++] = 10;

                    len = dInfoByteArray.length;
                    buffer[pos++] = (byte) ((len >> 8) & 0x00FF);   //char len :: 2 bytes,  0, len&0x00ffff
                    buffer[pos++] = (byte) (len & 0x00FF);

                    i = 0;
                    while (i < len) {
                        buffer[pos++] = dInfoByteArray.getCharacterAt(i++);
                    }

                    // Attr type  9 -- received count    0, 9
                    buffer[pos++] = 0;
                    buffer[pos++] = 9;

                    // Length 2 bytes
                    buffer[pos++] = 0;
                    buffer[pos++] = 2;

                    // Received count 2 bytes
                    buffer[pos++] = (byte) ((stunAddress.get(j).m_recvCount >> 8) & 0x00FF);
                    buffer[pos++] = (byte) (stunAddress.get(j).m_recvCount & 0x00FF);

                    // Counters are cleared once written, so each report covers only the interval
                    // since the previous one.
                    stunAddress.get(j).reset();
                }
            }

            // The length in bytes 2-3 excludes the 4-byte header; if pos ends at 60, the header
            // holds 56.
            len = pos - 4;

            buffer[2] = (byte) ((len >> 8) & 0x00FF);
            buffer[3] = (byte) (len & 0x00FF);
            // The report is built every time but sent only while registrationFlag is false.
            if (!registrationFlag) {
                if (DEBUG)
                    Log.i("SIPProvider", "Provisioning report: " + (new String(buffer)));
                DatagramPacket packet = new DatagramPacket(buffer, pos);

                packet.setSocketAddress(provisioningReportServerAddress);
                socket.send(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native String getVersion();

    public native int isValidSigning(Context context);

    private void stopFileSender() {
    }

    public void handlePushIncomingCall(String caller, String callId, String pushText) {
        /*
              Text Message Format
              remoteIP:remotePort:codec:tag
         */
        ByteArray tempBuffer = new ByteArray(2000);
        // Needs at least four colon-separated fields; fields after the fourth are ignored, and
        // fewer than four drops the push silently.
        String[] tempStrArray = pushText.split(":");
        if (tempStrArray.length < 4) {
            return;
        }
        // Values are written into SIP header and SDP lines, so a CR or LF would start a new header
        // or end the header block; any such value drops the push. Null values count as having no
        // line break.
        if (hasLineBreak(caller, callId, tempStrArray[0], tempStrArray[1], tempStrArray[2], tempStrArray[3])) {
            return;
        }
        // The push is turned into a synthetic INVITE from the switch and passed to
        // processSIPResponse like a received message.
        makeDummyInviteMessage(tempBuffer, caller, callId, tempStrArray[0], tempStrArray[1], tempStrArray[2], tempStrArray[3]);
        processSIPResponse(tempBuffer);
    }

    private static boolean hasLineBreak(String... values) {
        for (String value : values) {
            if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
                return true;
            }
        }
        return false;
    }

    private void makeDummyInviteMessage(ByteArray buffer, String user, String callId, String remoteIP, String remotePort, String cCodec, String tag) {
        buffer.reset();
        buffer.append("INVITE sip:");
        buffer.append(user);
        buffer.append('@');
        appendSwitchIPPort(buffer);
        buffer.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ");
        appendSwitchIPPort(buffer);
        buffer.append(";rport;branch=");
        // The branch is rebuilt on every call in a shared field, so two INVITEs built at once
        // would overwrite each other's branch.
        inviteBranch.copy("z9hG4bK4509".getBytes());
        add3RandomDigit(inviteBranch);
        buffer.append(inviteBranch).append("\r\n");

        buffer.append("From: ");
        buffer.append(" <sip:");
        buffer.append(user);
        buffer.append("@");
        appendSwitchIPPort(buffer);
        buffer.append(">;tag=");
        buffer.append(tag).append("\r\n");
        buffer.append("To: <sip:");
        buffer.append(userName);
        buffer.append('@');
        buffer.append(localIP).append(":").append(localPort);
        buffer.append(">\r\nCall-ID: ");
        buffer.append(callId).append("\r\n");
        buffer.append("CSeq: 1");
        buffer.append(" INVITE\r\nMax-Forwards: 70").append("\r\n");

        buffer.append("Contact: ");
        buffer.append("<sip:");
        buffer.append(user);
        buffer.append('@');
        appendSwitchIPPort(buffer);
        buffer.append(">\r\nExpires: 240\r\nUser-Agent: ").append(userAgent).append("\r\nContent-Length: ");

        // The SDP body is built before Content-Length is written, because that header must hold
        // its byte length.
        ByteArray sdpBuffer = new ByteArray(2000);
        makeDummySDPMessage(sdpBuffer, remoteIP, remotePort, cCodec);
        buffer.append(sdpBuffer.length);
        // The blank line ends the headers; the SDP body must follow directly after it.
        buffer.append("\r\nAllow: ACK, BYE, CANCEL, INFO, INVITE, NOTIFY, OPTIONS\r\nContent-Type: application/sdp\r\n\r\n");
        buffer.append(sdpBuffer);
    }

    private void makeDummySDPMessage(ByteArray buffer, String remoteIP, String remotePort, String cCodec) {
        buffer.append("v=0\r\no=- 22469580 22469580 IN IP4 ");
        buffer.append(localIP);
        buffer.append("\r\ns=").append(userAgent).append("\r\nc=IN IP4 ");
        buffer.append(remoteIP).append("\r\n");
        buffer.append("t=0 0\r\nm=audio ");
        buffer.append(remotePort);
        buffer.append(" RTP/AVP ").append(cCodec).append("\r\n");
        buffer.append("a=rtpmap:").append(cCodec).append("\r\n");
        // Payload type 101 carries telephone events 0-15, the DTMF digits and symbols.
        buffer.append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15").append("\r\n");
        buffer.append("a=ptime:");
        // Each frame counts as 10 ms, so 2 frames per packet gives a=ptime:20. stunInfo is static
        // and must be set before this runs.
        buffer.append(stunInfo.OUTGOING_FRAME_PER_PACKET * 10);
        buffer.append("\r\n");
        buffer.append("a=sendrecv").append("\r\n");
    }

    private class SmsSend extends Thread {
        private String to;
        private String composeStr;

        public SmsSend(String to, String composeStr) {
            // Incremented on the creating thread before the send starts; it counts SMS requests
            // still waiting for an answer.
            smsResponse++;
            this.to = to;
            this.composeStr = composeStr;
        }

        @Override
        public void run() {
            smsLogEntry = new SmsLogEntry();
            smsLogEntry.number = to;
            smsLogEntry.time = System.currentTimeMillis();
            smsLogEntry.content = composeStr;
            ByteArray buffer = new ByteArray(2000);

            makeSmsRequest(buffer);
            if (DEBUG) {
                Log.d("SIPProvider", "Send SMS packet: " + buffer.toString());
            }

            // Up to three sends, 3 s apart, stopping early once the shared counter drops to 0.
            for (int i = 0; i < 3; i++) {
                ByteArray sendBuffer = new ByteArray(2000);
                sendBuffer.copy(buffer);
                sendSignal(socket, sendBuffer, smsAddress);
                try {
                    Thread.sleep(3 * 1000);
                    // The counter is shared, so with two SMS in flight this keeps retrying until
                    // both have been answered.
                    if (smsResponse == 0) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Still nonzero after the retries: the SMS is logged with status 1 and this request's
            // count is removed.
            if (smsResponse != 0) {
                String responseMessage =
                        Html.fromHtml("<p>SMS could not be sent to " + to + "</p><p>No response from Server!!</p>").toString();
                mService.updateSmsStatus(responseMessage);

                smsLogEntry.status = 1;
                smsLogEntry.number = to;
                dataHelper.createSmsLog(smsLogEntry);
                smsResponse--;
            }
        }


        private void makeSmsRequest(ByteArray myBuffer) {

            /*
                SMS request packet:
                        Header: packet type (1, 1), then 2 bytes total length minus 4
                        Each attribute: (1, type), 2 bytes value length, value
                        Attribute Type 4: operator
                        Attribute Type 5: username
                        Attribute Type 7: password (only if SMS auth is enabled)
                        Attribute Type 6: caller id (username if no caller id is set)
                        Attribute Type 2: destination number
                        Attribute Type 3: sms text
             */
            myBuffer.appendByte(1);    //Packet type: SMS request
            myBuffer.appendByte(1);    //Packet type: SMS request
            myBuffer.appendByte(0).appendByte(0);      //length (to be filled later)
            // Operator
            myBuffer.appendByte(1);
            myBuffer.appendByte(4);
            myBuffer.appendByte((operatorCode.length >> 8) & 0xff);
            myBuffer.appendByte(operatorCode.length & 0xff);
            myBuffer.append(operatorCode);

            // Username
            myBuffer.appendByte(1);
            myBuffer.appendByte(5);
            myBuffer.appendByte((userName.length >> 8) & 0xff);
            myBuffer.appendByte(userName.length & 0xff);
            myBuffer.append(userName);

            // Password **********
            if (mService.isSMSauthEnabled()) {
                myBuffer.appendByte(1);
                myBuffer.appendByte(7);
                myBuffer.appendByte((password.length >> 8) & 0xff);
                myBuffer.appendByte(password.length & 0xff);
                myBuffer.append(password);
            }

            // Callerid
            if (callerid.length == 0) {
                myBuffer.appendByte(1);
                myBuffer.appendByte(6);
                myBuffer.appendByte((userName.length >> 8) & 0xff);
                myBuffer.appendByte(userName.length & 0xff);
                myBuffer.append(userName);
            } else {
                myBuffer.appendByte(1);
                myBuffer.appendByte(6);
                myBuffer.appendByte((callerid.length >> 8) & 0xff);
                myBuffer.appendByte(callerid.length & 0xff);
                myBuffer.append(callerid);
            }

            // To **********
            myBuffer.appendByte(1);
            myBuffer.appendByte(2);
            ByteArray toBytes = new ByteArray(to);
            myBuffer.appendByte((toBytes.length >> 8) & 0xff);
            myBuffer.appendByte(toBytes.length & 0xff);
            myBuffer.append(toBytes);

            // Body **********
            myBuffer.appendByte(1);
            myBuffer.appendByte(3);
            ByteArray composeBytes = new ByteArray(composeStr);
            myBuffer.appendByte((composeBytes.length >> 8) & 0xff);   //char len :: 2 bytes,  0, len&0x00ffff
            myBuffer.appendByte(composeBytes.length & 0xff);
            myBuffer.append(composeBytes);

            // Length excludes the 4-byte header; a 50-byte packet stores 0x00, 0x2E.
            myBuffer.arr[2] = (byte) ((myBuffer.length - 4) >> 8 & 0xff);
            myBuffer.arr[3] = (byte) ((myBuffer.length - 4) & 0xff);

        }
    }

    private class GetFBProvisionigIPs extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String fbProvisionigIPs = "";
            try {
                String jsonStr = getFBProvisioningIPs();

                if (jsonStr != null) {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    JSONArray jsonArr = jsonObj.getJSONArray("data");

                    // looping through All json array object
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject item = jsonArr.getJSONObject(i);
                        if (!item.isNull("message")) {
                            String prefix = "ANDROID Provisioning\n";
                            String msg = item.getString("message");
                            // Only messages starting with the prefix count; a later match
                            // overwrites an earlier one, and the prefix is removed.
                            if (msg.startsWith(prefix)) {
                                fbProvisionigIPs = item.getString("message");
                                fbProvisionigIPs = fbProvisionigIPs.substring(prefix.length());
                                if (DEBUG) {
                                    Log.i("SIPProvider", "FACEBOOK Provisioning message: " + fbProvisionigIPs);
                                }
                            }
                        }

                    }
                } else {
                    Log.e("ServiceHandler", "Couldn't get any data from the url");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns an empty string when nothing matched or the fetch or parse failed.
            return fbProvisionigIPs;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            ByteArray buffer = new ByteArray(result);
            // Runs on the UI thread; an empty result still overwrites the saved file before the
            // servers are reloaded.
            Util.saveToFile(mService, "FB_PROV_IP.txt", buffer.arr, 0, buffer.length);
            loadStunServers();

            // stunMode is set to 1 first so that it differs from the 2 requested next.
            stunMode = 1; //force stun mode to change
            setStunMode(2);

        }
    }

    private class StunAddresss {
        InetSocketAddress stunAddress;
        int m_sentCount, m_recvCount;
        long m_lastSentTime, m_lastRecvTime;

        public StunAddresss(String host, int port) {
            // InetSocketAddress resolves host when it is created; if that fails, getAddress()
            // returns null for this entry.
            this.stunAddress = new InetSocketAddress(host, port);
            this.m_sentCount = 0;
            this.m_recvCount = 0;
            this.m_lastSentTime = 0;
            this.m_lastRecvTime = 0;
        }

        /**
         * Clears counters and times after a report so the next report starts from zero.
         */
        public void reset() {
            m_sentCount = 0;
            m_recvCount = 0;
            m_lastSentTime = 0;
            m_lastRecvTime = 0;
        }


    }

    class MediaIPPort {
        ByteArray mediaIP;
        int mediaPort;
        InetSocketAddress destinationAddress;
    }
}

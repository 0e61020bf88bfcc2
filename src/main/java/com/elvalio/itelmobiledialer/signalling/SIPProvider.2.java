package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class SIPProvider implements Runnable {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static CallState callState;
    public static boolean publishFlag;
    public static boolean USE_FREE_DATA = false;
    public static volatile boolean voiceRunning;
    public static volatile boolean registrationFlag = false;
    private static StunInfo stunInfo;
    public int localFileTransferPort;
    public int localMediaPort;
    public int localVideoPort;
    public int registrationUnrepliedCount;
    public volatile InetSocketAddress smsAddress;
    public volatile InetSocketAddress provisioningReportServerAddress;
    public int dtmfPayloadType;
    public ByteArray sendMessageBuffer = new ByteArray(2000);
    public volatile InetSocketAddress rateServerAddress;
    public volatile InetSocketAddress mediaAddress;
    public volatile InetSocketAddress switchAddress;
    public volatile InetSocketAddress topupAddress;
    public volatile InetSocketAddress balanceServerAddress;
    int incomingMediaDicIndex;
    volatile boolean isInitDone = false;
    long lastKeepAliveMessageSentToMedia;
    volatile int isAlreadySentChannelOpeningPackets;
    private int subscribeCallID;
    private boolean REGISTERED_USING_TLS = false;
    private Context mContext;
    private DialerService mService;
    private IMMessageProcessor messageProcessor;
    private SIPRegistration iSIPRegistration;
    private volatile PseudoTLSSocket tlsSocket;
    private volatile Socket tcpSocket;
    private SubscribeThread subscriberThread;
    private int inviteCallID;
    private int localPort;
    private int cancelInviteSequence;
    private int publishCallID;
    private int rateCallIDStr;
    private int inviteSequence;
    private int rateTalkSequence;
    int registrationExpirationTime;
    private int publishSequence;
    private int messageCallID;
    private int messageSequence;
    private int registrationSequence;
    private CallLogEntry callLogEntry;
    private boolean requestSent;
    private boolean gotDNSResponse;
    private boolean isChallengingInvite = false;
    private boolean isChallengingBye = false;
    private boolean isChallengingReg;
    private boolean isChallengeinPublish;
    private int Challenge_ModeInvite;
    private int Challenge_ModeReg;
    private long reqSentTime;
    private long firstReqSentTime;
    private ByteArray regMessageBuffer = new ByteArray(2000);
    private volatile int stunMode;
    private volatile boolean running = true;
    private volatile ArrayList<StunAddresss> stunAddress = new ArrayList<SIPProvider.StunAddresss>();
    private ByteArray b;
    private volatile DatagramSocket socket;
    private ByteArray operatorCode;
    private ByteArray userName, password, imeiNumber;
    private InCallRetransmissionThread icr;
    private ByteArray localIP;
    SIPRecvThreadTCP[] mainReceiverTCP;
    SIPRecvThreadTLS mainReceiverTLS;


    public static synchronized StunInfo getStunInfo() {
        if (stunInfo == null) {
            stunInfo = new StunInfo();
        }
        return stunInfo;
    }


    private void init() {
        isInitDone = false;

        isChallengingReg = false;
        isChallengingInvite = false;
        isChallengingBye = false;
        isChallengeinPublish = false;
        gotDNSResponse = false;
        publishFlag = false;
        mService.resetText();

        stunInfo = getStunInfo();

        registrationSequence = 0;
        registrationExpirationTime = 60;
        registrationFlag = false;
        registrationUnrepliedCount = 0;
        rateCallIDStr = Util.random() % 14279 + 5157;
        REGISTERED_USING_TLS = false;
        USE_FREE_DATA = false;
        mainReceiverTCP = new SIPRecvThreadTCP[2];


        inviteCallID = Util.random();


        localIP = new ByteArray(Util.getLocalIpAddress());

        localPort = Util.random() % 1000 + 4000;
        do {
            localMediaPort = Util.random() % 1000 + 4000;
        } while (localMediaPort == localPort);

        do {
            localVideoPort = Util.random() % 10000 + 20000;
        } while ((localVideoPort == localPort) || (localVideoPort == localMediaPort));

        do {
            localFileTransferPort = Util.random() % 1000 + 4000;
        } while ((localFileTransferPort == localPort) || (localFileTransferPort == localMediaPort) || (localFileTransferPort == localVideoPort));


        if (DEBUG) Log.d("SIPProvider", "localPort: " + localPort);
        if (DEBUG) Log.d("SIPProvider", "localMediaPort: " + localMediaPort);

        inviteSequence = 0;
        cancelInviteSequence = 0;


        rateTalkSequence = 11111;
        callState = CallState.INITIATING;

        voiceRunning = false;
        isChallengeinPublish = false;
        isChallengingInvite = false;
        isChallengingReg = false;
        Challenge_ModeInvite = 0;
        Challenge_ModeReg = 0;

        iSIPRegistration = new SIPRegistration(this);


        operatorCode = new ByteArray(mService.getOperatorCode());
        if (DEBUG) Log.d("SIPProvider", "operatorCode:" + operatorCode);


        switchAddress = new InetSocketAddress(0);
        smsAddress = new InetSocketAddress(0);
        rateServerAddress = new InetSocketAddress(0);
        topupAddress = new InetSocketAddress(0);
        balanceServerAddress = new InetSocketAddress(0);
        mediaAddress = new InetSocketAddress(0);
        provisioningReportServerAddress = new InetSocketAddress(0);

        loadStunServers();
        loadDnsServers();
        imeiNumber = new ByteArray(Util.getIMEI(mContext));

        stunMode = 1;
        updateCredential();

        getStunInfo().SWITCH_IP = new ByteArray(mService.getSwitchIP());
        getStunInfo().SWITCH_PORT = mService.getSwitchPort();


        if (getStunInfo().switchIPInt != 0) {
            switchAddress = new InetSocketAddress(Util.getIpFromInt(getStunInfo().switchIPInt), getStunInfo().SWITCH_PORT);
        } else if (getStunInfo().outboundServerIP != 0) {
            switchAddress = new InetSocketAddress(Util.getIpFromInt(getStunInfo().outboundServerIP), getStunInfo().outboundServerPort);
        }
        if (getStunInfo().useTCPforSignaling) {

            if (getStunInfo().useXorEncoding) {
                switchAddress = new InetSocketAddress(switchAddress.getAddress(), getStunInfo().SWITCH_PORT + 22);
            } else
                switchAddress = new InetSocketAddress(switchAddress.getAddress(), getStunInfo().SWITCH_PORT + 1);

            Log.i("SIPProvider", " sending invite to tcp switch port " + switchAddress.getPort());
        }

        getStunInfo().IVR_EXTENSION.copy(mService.getIVR());

        callLogEntry = null;
        dtmfPayloadType = 101;
        publishSequence = 0;
        messageSequence = 0;
        publishCallID = Util.random();

        messageCallID = Util.random();

        subscribeCallID = Util.random();
        subscriberThread = new SubscribeThread(this);

        messageProcessor = new IMMessageProcessor(mContext, this);

        icr = new InCallRetransmissionThread(this);
        isAlreadySentChannelOpeningPackets = 0;
        incomingMediaDicIndex = 0;
        lastKeepAliveMessageSentToMedia = 0;

    }

    public Context getGUIContext() {
        return mContext;
    }

    public void setStunMode(int option) {
        if (stunMode != option) {
            stunMode = option;
            if (stunMode == 1) {
                loadStunServers();
            } else if (stunMode == 2) {
                for (int i = 0; (i < stunAddress.size()) && (running); i++) {
                    InetAddress server = stunAddress.get(i).stunAddress.getAddress();
                    int port = stunAddress.get(i).stunAddress.getPort() + 1 + Util.random() % 10;
                    InetSocketAddress value = new InetSocketAddress(server, port);
                    stunAddress.get(i).stunAddress = value;
                }
            }
        }
    }

    private void sendBalanceMessage() {
        if (getStunInfo().balanceServerPort == 0) {
            return;
        }

        regMessageBuffer.reset();
        regMessageBuffer.appendByte(2);
        regMessageBuffer.appendByte(1);
        regMessageBuffer.appendByte(0).append(0);

        regMessageBuffer.appendByte(0x01);
        regMessageBuffer.appendByte(0x04);
        regMessageBuffer.appendByte(operatorCode.length >> 8 & 0xFF).appendByte(operatorCode.length & 0xFF);
        regMessageBuffer.append(operatorCode);

        regMessageBuffer.appendByte(0x01);
        regMessageBuffer.appendByte(0x05);
        regMessageBuffer.appendByte(userName.length >> 8 & 0xFF).appendByte(userName.length & 0xFF);
        regMessageBuffer.append(userName);

        regMessageBuffer.appendByte(0x01);
        regMessageBuffer.appendByte(0x06);
        regMessageBuffer.appendByte(password.length >> 8 & 0xFF).appendByte(password.length & 0xFF);
        regMessageBuffer.append(password);

        // payload length, excluding the 4-byte header
        regMessageBuffer.arr[2] = (byte) (((regMessageBuffer.length - 4) >> 8) & 0xFF);
        regMessageBuffer.arr[3] = (byte) ((regMessageBuffer.length - 4) & 0xFF);

        sendSignal(socket, regMessageBuffer, balanceServerAddress);
    }

    public void sendSignal(ByteArray data) {
        sendSignal(socket, data);
    }

    private void sendSignal(DatagramSocket s) {
        sendSignal(s, sendMessageBuffer);

    }

    private void sendSignal(DatagramSocket s, ByteArray data, InetSocketAddress destAddr) {
        Log.i("SIPProvider", "Sending SIP Message to " + destAddr);
        long sendStartTime = System.currentTimeMillis();
        if (destAddr == null) {
            return;
        }
        if (data.getLength() + getStunInfo().getHeaderLength() > 2000) {
            return;
        }
        if (userName.isEmpty() || password.isEmpty()) {
            return;
        }
        if (getStunInfo().invalidSwitchIpAndPort()) {
            return;
        }
        try {

            if (DEBUG)
                Log.d("SIPProvider", "Sending SIP Message : Use TCP: " + getStunInfo().useTCPforSignaling + " Use TLS: " + getStunInfo().useTLSforSignaling + " USE_FREE_DATA: " + USE_FREE_DATA + " data:  \n" + data.toString());

            if (getStunInfo().useXorEncoding) {
                if (DEBUG) Log.d("SIPProvider", "sendsignal in xorencoding");
                if (getStunInfo().getHeaderLength() > 0) {
                    b.reset();

                    // random header that serves as the XOR key for the payload
                    for (int i = 0; i < getStunInfo().getHeaderLength(); i++) {
                        b.appendByte(Util.random() % 135 + 1);
                    }
                    data.prepend(b);

                    int xorInc = data.length;

                    byte[] array = data.arr;
                    int index = data.offset;

                    for (int i = getStunInfo().getHeaderLength(); i < getStunInfo().getHeaderLength() + xorInc; i++) {
                        array[index + i] ^= array[index + (i % getStunInfo().getHeaderLength())];
                    }
                    // random padding
                    int n = Util.random() % 100 + xorInc;
                    if (n < 2000) {
                        for (int i = xorInc; i < n; i++) {
                            array[i + index] = (byte) (Util.random() & 255);
                        }
                        data.length = n;
                    }

                }

            } else {
                if (getStunInfo().getHeaderLength() > 0) {
                    if (DEBUG) Log.d("SIPProvider", "sending signal not xor but header");
                    encode(data);
                    data.prepend(getStunInfo().HEADER);
                    data.append(getStunInfo().FOOTER);

                    int n = Util.random() % 100;
                    int bInc = data.length;
                    byte[] array = data.arr;
                    int index = data.offset;
                    if (n + bInc < 2000) {
                        for (int i = bInc; i < n + bInc; i++) {
                            array[i + index] = (byte) (Util.random() & 255);
                        }
                        data.length = n + bInc;
                    }
                }

            }

            if (getStunInfo().useTLSforSignaling && (destAddr.equals(switchAddress)) && !USE_FREE_DATA) {
                try {
                    if (DEBUG && mainReceiverTLS != null) {

                        Log.w("SIPProvider", "TLS Signalling receiver thread status: " + mainReceiverTLS.getState() + " isAlive: " + mainReceiverTLS.isAlive());
                    }
                    tlsSocket.write(data.arr, data.offset, data.length);
                    if (DEBUG) {

                        Log.i("SIPProvider", "Signalling Packet sent using TLS length " + data.length);
                    }
                    reqSentTime = System.currentTimeMillis();
                    if (firstReqSentTime == 0 && !REGISTERED_USING_TLS) {
                        firstReqSentTime = System.currentTimeMillis();
                    }
                    requestSent = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        startTLSReceiver(false);
                        tlsSocket.write(data.arr, data.offset, data.length);

                        Log.i("SIPProvider", "Signalling Packet sent using TLS length " + data.length);

                        reqSentTime = System.currentTimeMillis();
                        if (firstReqSentTime == 0 && !REGISTERED_USING_TLS) {
                            firstReqSentTime = System.currentTimeMillis();
                        }
                        requestSent = true;
                    } catch (Exception te) {
                    }

                }

            } else if (getStunInfo().useTCPforSignaling && USE_FREE_DATA && (destAddr.equals(switchAddress))) {
                try {
                    ByteArray tcpHeader = new ByteArray(getStunInfo().getHeaderLength() + 2);
                    byte[] preHeader;
                    if (getStunInfo().getHeaderLength() >= 183) {
                        preHeader = getLongHeaders();
                    } else {
                        preHeader = getShortHeaders();
                    }

                    if (getStunInfo().getHeaderLength() > 0) {
                        System.arraycopy(preHeader, 0, tcpHeader.arr, 0, preHeader.length > getStunInfo().getHeaderLength() ? getStunInfo().getHeaderLength() : preHeader.length);
                        for (int i = preHeader.length; i < getStunInfo().getHeaderLength(); i++)
                            tcpHeader.arr[i] = (byte) (Util.random() & 0xff);
                    }

                    // two-byte message length follows the header
                    tcpHeader.arr[getStunInfo().getHeaderLength()] = (byte) ((data.length >> 8) & 0xff);
                    tcpHeader.arr[getStunInfo().getHeaderLength() + 1] = (byte) ((data.length) & 0xff);
                    tcpHeader.length = getStunInfo().getHeaderLength() + 2;

                    data.prepend(tcpHeader);
                    tcpSocket.getOutputStream().write(data.arr, data.offset, data.length);
                    Log.i("SIPProvider", "Signalling Packet sent using TCP length " + data.length);

                    reqSentTime = System.currentTimeMillis();
                    requestSent = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        startTCPReceiver(false);
                        tcpSocket.getOutputStream().write(data.arr, data.offset, data.length);
                        Log.i("SIPProvider", "Packet sent using TCP length " + data.length);

                        reqSentTime = System.currentTimeMillis();
                        requestSent = true;
                    } catch (Exception te) {
                    }

                }

            } else if (getStunInfo().useTLSforSignaling && !USE_FREE_DATA && (balanceServerAddress != null) && (destAddr.equals(balanceServerAddress))) {
                try {
                    new TLSBalanceReceiverThread(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (getStunInfo().useTCPforSignaling && USE_FREE_DATA && (balanceServerAddress != null) && (destAddr.equals(balanceServerAddress))) {
                try {
                    new TCPBalanceReceiverThread(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DatagramPacket sendPacket = new DatagramPacket(data.arr, data.offset, data.length);
                Log.i("SIPProvider", "server address " + destAddr.getPort());
                sendPacket.setSocketAddress(destAddr);

                if (s != null) {

                    try {

                        if (DEBUG)
                            Log.i("SIPProvider", "tester sending signal message 1 " + sendPacket.getLength());
                        s.send(sendPacket);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
            data.reset();
            if (DEBUG)
                Log.v("SIPProvider", "SendSignal time : " + (System.currentTimeMillis() - sendStartTime));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void encode(ByteArray data) {
        if (getStunInfo().keys == null) {
            return;
        }
        byte[] array = data.arr;
        int index = data.offset;
        int inc = data.length;
        byte[] keyvalues = getStunInfo().keys.arr;
        int kLength = getStunInfo().keys.length;
        for (int i = 0; i < inc; i++) {
            array[i + index] += keyvalues[i % kLength];
        }
    }

    private void decode(ByteArray data) {
        if (getStunInfo().keys == null) {
            return;
        }
        byte[] keyvalues = getStunInfo().keys.arr;
        int kLength = getStunInfo().keys.length;
        for (int i = 0; i < data.length; i++) {
            int temp = (data.arr[data.offset + i] & 0xFF) - keyvalues[i % kLength];
            if (temp >= 0) {
                data.arr[data.offset + i] = (byte) temp;
            } else {
                data.arr[data.offset + i] = (byte) (temp + 256);
            }
        }
    }


    class TLSBalanceReceiverThread extends Thread {
        PseudoTLSSocket balanceSocket;
        ByteArray messageBuffer = new ByteArray(2000);

        public TLSBalanceReceiverThread(ByteArray messageObj) throws Exception {
            this.messageBuffer.copy(messageObj);
            start();
        }

        public void run() {
            try {
                balanceSocket = new PseudoTLSSocket();
                balanceSocket.connect(balanceServerAddress, 10000);
                balanceSocket.write(messageBuffer.arr, messageBuffer.offset, messageBuffer.length);
                Log.i("SIPProvider", "Balance Packet sent using TLS length " + messageBuffer.length);
                ByteArray receiveData = new ByteArray(2000);

                receiveData.length = balanceSocket.read(receiveData.arr);
                runL(receiveData, balanceServerAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

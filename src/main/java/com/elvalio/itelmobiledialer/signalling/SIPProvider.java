package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.media.CallRecorder;
import com.elvalio.itelmobiledialer.media.MediaDataRecv;
import com.elvalio.itelmobiledialer.media.MediaDataSend;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.AudioRawToWavConverter;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.itelmobiledialer.util.MD5;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPProvider implements Runnable {
    private DialerService mService;
    private Context mContext;
    private ByteArray imeiNumber;

    public static final int PACK_MODE_ZERO = 0;
    public static final int PACK_MODE_ONE = 1;

    public static final byte PHONE_NUMBER = 1;
    public static final byte PASSWORD = 2;
    public static final byte MESSAGE_TYPE_SIGNUP = 1;
    public static final byte MESSAGE_TYPE_PASSWORD_BY_CALL = 2;
    public static final byte MESSAGE_TYPE_PASSWORD_VERIFICATION = 3;
    public static final int STATUS = 3;
    public static final int SIGN_UP_STATUS = 4;
    public static final int OPERATOR_CODE = 4;
    public static final int PASSWORD_NONCE = 5;
    public static final int RESPONSE = 6;
    public static final int PHONE_NUMBER_DETECTED = 7;
    public static final int ENCRYPTED_PASSWORD = 8;
    public static final int SEND_DEVICE_ID = 9;

    public static final int CALLTYPE_AUDIO = 0;
    public static final int CALLTYPE_VIDEO = 1;
    public static final int BIG_HEADER_LIMIT = 183;
    private static final int ACK_MESSAGE_TYPE_SIGNUP = 5;
    private static final int ACK_MESSAGE_TYPE_PASSWORD_BY_CALL = 6;
    private static final boolean ENABLE_PROVISIONING_REPORTING = false;
    private static final int BUFFER_SIZE = 2000;

    private static final String INCOMING_MEDIA_IP = "INCOMING_MEDIA ";
    private static final String LISTED_IN_iTelSwitchPlusAdditionalToList = "LISTED_IN_iTelSwitchPlusAdditionalToList";
    private static final String MEDIA_IP = "MEDIA_IP ";
    private static final String SIG_IP = "SIG_IP ";
    private static final String TAG_ANDROID_PROVISIONING_HEADER = "ANDROID Provisioning\n";
    private static final String TAG_DATA = "data";
    private static final String TAG_MESSAGE = "message";

    private static StunInfo stunInfo;

    private int inviteCallID;
    private CallLogEntry callLogEntry;

    private SmsLogEntry smsLogEntry;

    private ByteArray messageSIPMessage = new ByteArray(2000);
    private ByteArray subscriptionMessageBuffer = new ByteArray(2000);

    private ByteArray encryptedPassword = new ByteArray(100);
    private ByteArray keyAutoSignUp = new ByteArray(100);
    private ByteArray pinNumber = new ByteArray(100);

    private int inviteSequence, messageSequence, messageCallID;
    private int cancelInviteSequence;
    private int registrationSequence;
    private String presenceStatus;
    private String presenceNote;

    private boolean isChallengeinPublish;
    private boolean subsciptionSent;
    private boolean modifyInviteBranch;

    private int subscribeCallID;
    private int publishCallID;
    private int publishSequence;
    private SubscribeThread subscriberThread;

    private Thread t;

    private int localPort;
    private ByteArray localIP;


    public static final byte[][] domainByteArrayProvisioning = {
            {(byte) 'G', (byte) 'E', (byte) 'T', (byte) ' ', (byte) '/', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'c'},
            {(byte) 'P', (byte) 'O', (byte) 'S', (byte) 'T', (byte) ' ', (byte) '/', (byte) 'e', (byte) 'd', (byte) 'c'}};


    public int dtmfPayloadType;
    private ByteArray inviteCallIDStr = new ByteArray(100);
    private ByteArray messageCallIDStr = new ByteArray(100);
    private ByteArray inviteFromTag = new ByteArray(50);

    private ByteArray contact = new ByteArray(200);
    private ByteArray route = new ByteArray(200);
    private ByteArray dialedNumber = new ByteArray(100);
    private ByteArray branch = new ByteArray(100);
    private ByteArray sipETag = new ByteArray(10);


    private ByteArray incomingCallInviteMessage = null;
    private ByteArray incomingCallInviteMessageFT = null;

    private boolean isChallengingInvite = false;
    private boolean isChallengingBye = false;


    private int rateCallIDStr;
    private int rateTalkSequence;

    private ByteArray inviteBranch = new ByteArray(20);
    private ByteArray toTag = new ByteArray(75);
    private ByteArray realm = new ByteArray(50);
    private ByteArray nonce = new ByteArray(100);
    private ByteArray qop = new ByteArray(15);
    private ByteArray opaque = new ByteArray(50);

    private int Challenge_ModeInvite;
    private int Challenge_ModeBye;
    private int Challenge_ModeReg;
    private int Challenge_ModePub;

    private ByteArray inviteRealm = new ByteArray(50);
    private ByteArray inviteNonce = new ByteArray(100);
    private ByteArray inviteQop = new ByteArray(15);
    private ByteArray inviteOpaque = new ByteArray(50);


    //registration
    private ByteArray registrationFromTag = new ByteArray(50);
    private ByteArray registrationRealm = new ByteArray(50);
    private ByteArray registrationNonce = new ByteArray(100);
    private ByteArray registrationQop = new ByteArray(15);
    private ByteArray registrationOpaque = new ByteArray(50);

    private ByteArray publishRealm = new ByteArray(50);
    private ByteArray publishNonce = new ByteArray(100);
    private ByteArray publishQop = new ByteArray(15);
    private ByteArray publishOpaque = new ByteArray(50);

    private ByteArray mediaIP = new ByteArray(16);
    private ByteArray mediaIPFT = new ByteArray(16);
    private int videoPort = 0;
    private int mediaPort = 0;
    private int mediaPortFT = 0;
    private ByteArray b = new ByteArray();

    private boolean ivrCall = false;

    private int inviteNc = 0;
    private String registrationCallID = "" + Util.random();
    ByteArray a1 = new ByteArray(130);
    ByteArray a2 = new ByteArray(130);
    ByteArray a1_hash = new ByteArray(35);
    ByteArray a2_hash = new ByteArray(35);
    ByteArray response = new ByteArray(35);
    ByteArray resp = new ByteArray(250);
    String cnonce = "c27e8997";
    private int registerNc = 0;

    private int publishNc = 0;

    private boolean firstRegistationSent;
    ByteArray allocatedBuffer = new ByteArray(150);

    int registrationExpirationTime;

    private final boolean SEND_PASSWORD = true;

    public int reconnectCount;

    ByteArray buffer = new ByteArray(500);
    ByteArray balance = new ByteArray(32);
    ByteArray currency = new ByteArray(32);
    ByteArray balanceBuffer = new ByteArray(256);
    ByteArray rateArray = new ByteArray("Rate=");
    private volatile InetSocketAddress[] dnsServerAddress;
    private int dnsServerIndex;
    private int dnsServerListSize;
    private boolean gotDNSResponse;

    public volatile InetSocketAddress autoSignUpAddress;
    public volatile InetSocketAddress smsAddress;

    public volatile InetSocketAddress topupAddress;
    public volatile InetSocketAddress switchAddress;
    public volatile InetSocketAddress provisioningReportServerAddress;

    private boolean isChallengingReg;
    Set<Integer> dnsProvisionigIPs = new HashSet<>(100);

    public enum DialerType {
        EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, TEST

    }

    ;
    public static DialerType dT = DialerType.EXPRESS_PLATINUM;

    public static CallState callState;
    public static volatile InetSocketAddress videoAddress;
    public static volatile DatagramSocket videoSocket;
    public static volatile Socket videoSocketTCP;
    public static volatile PseudoTLSSocket videoSocketTLS;

    public volatile InetSocketAddress balanceServerAddress;
    public volatile InetSocketAddress rateServerAddress;
    public static final boolean DEBUG = BuildConfig.DEBUG;

    public static String currentBalance, lastCallCost, currentCurrency, previousBalance;
    public static boolean gotBalanceFromItelSwitchPlus;

    public static long lastCallDuration;
    public static boolean publishFlag;
    public static ByteArray lastCallRate = new ByteArray();
    public static ByteArray talkTimeLeft = new ByteArray();

    public static ByteArray activePackageID = new ByteArray();
    public static ByteArray minInSec = new ByteArray();

    public ByteArray sendMessageBuffer = new ByteArray(2000);
    private ByteArray regMessageBuffer = new ByteArray(2000);
    public int callType = 0;

    int socketResetCount = 1;
    int tcpReiverChangeCount = 1;

    volatile int isAlreadySentChannelOpeningPackets;

    private boolean stunResponseReceived;
    private Timer pReporter;


    long lastKeepAliveMessageSentToMedia;

    public static boolean USE_FREE_DATA = false;
    public static volatile boolean voiceRunning;
    public volatile DatagramSocket mediaSocket;
    public volatile InetSocketAddress mediaAddress;
    public volatile Socket mediaSocketTCP;
    public volatile PseudoTLSSocket mediaSocketTLS;

    public MediaDataRecv iMediaDataRecv;
    public MediaDataSend iMediaDataSend;
    private SIPRegistration iSIPRegistration;
    private IMMessageProcessor messageProcessor;

    public static volatile boolean registrationFlag = false;

    public static List<InetSocketAddress> socialBypassMediaAddress = new ArrayList<>();
    public static List<InetSocketAddress> incomingMediaAddress = new ArrayList<>();
    public static List<InetSocketAddress> additionalSignalingAddress = new ArrayList<>();

    public int localVideoPort;
    public int localMediaPort;
    public int localFileTransferPort;
    public static String BILLING_URL;

    public volatile boolean sendRBTFlag, sendHoldFlag, playRBTFlag;
    public static int receivedDataCount, sentDataCount;


    public static boolean isPhoneNumberAutoDetected = false;
    public static boolean sendSMSFromPhone = false;
    public static boolean passverificationNeeded = false;

    static {
        try {
            System.loadLibrary("dialerinfo");
        } catch (Exception e) {
        }
    }

    private InCallRetransmissionThread icr;


    int incomingMediaDicIndex;

    public int registrationUnrepliedCount;
    boolean fromSocketExeption;


    private ByteArray tempSMSResponseData = new ByteArray();
    private volatile int smsResponse = 0;

    private boolean shouldCreateDummyChannel = true;
    private long lastDumySent = 0;
    DataHelper dataHelper;
    private int publishExpirationTime = 0;

    private volatile boolean running = true;
    private Object stunLock = new Object();
    private String userAgent = "iTelMobileDialer-" + getVersion();
    volatile boolean isInitDone = false;

    public SIPProvider(DialerService service) {
        this.mService = service;
        this.mContext = mService.getApplicationContext();
        imeiNumber = new ByteArray(Util.getIMEI(mContext));
        dataHelper = DataHelper.getInstance(mContext);
        callRecorder = CallRecorder.getInstance();
    }

    private CallRecorder callRecorder = null;

    // Random HTTP-style header fragments.
    public static String getHeaders() {
        String strHeaderArray[] = {"GET", "POST"};
        return strHeaderArray[Math.abs(rand.nextInt() % strHeaderArray.length)];

    }

    public static String getUserAgent() {
        String strHeaderArray[] = {"Mozilla/4.0", "Mozilla/4.1", "Chrome/1.2", "IE/8.0", "IE/9.2", "Mozilla/5.0", "Chrome/3.0", "Gecko/20100101", "Firefox/21.0"
        };
        return strHeaderArray[Math.abs(rand.nextInt() % strHeaderArray.length)];

    }

    public static String getPageName() {
        String strHeaderArray[] = {
                " /cgi-bin/process.cgi HTTP/1.1",
                " /pub/WWW/hello.htm HTTP/1.1",
                " /hw/echo.jsp HTTP/1.1",
                " /logo.gif HTTP/1.1",
                " /wiki/cond.php HTTP/1.1",
                " /condor.html HTTP/1.1",
                " /documentation/apache/ HTTP/1.1",
                " /egg/omlet HTTP/1.1",
                " /khichuri/meat/ HTTP/1.1",
                " /chelsea/terry/ HTTP/1.1",
                " /ok/why/answer.cgi HTTP/1.1",
                " /yes/no/verygood.htm HTTP/1.1",
                " /no/yes/ok.jsp HTTP/1.1",
                " /galaxy/edge7.php HTTP/1.1",
                " /du/network.cgi HTTP/1.1",
                " /ete/network.cgi HTTP/1.1",
                " /answer/me.jsp HTTP/1.1",
                " /jalil/mi/ HTTP/1.1",
                " /hero/number1/ HTTP/1.1",
                " /bamboo/kella.php HTTP/1.1",
                " /is/it/finish.cgi HTTP/1.1"
        };
        return strHeaderArray[Math.abs(rand.nextInt() % strHeaderArray.length)];

    }

    public static String getConnectionType() {
        String strHeaderArray[] = {"Keep-Alive", "Upgrade"};

        return strHeaderArray[Math.abs(rand.nextInt() % strHeaderArray.length)];
    }

    public static String getLanguageType() {
        String strHeaderArray[] = {"en-us", "en-uk", "en-US", "en", "fr", "sp", "gr"};

        return strHeaderArray[Math.abs(rand.nextInt() % strHeaderArray.length)];
    }

    public static String getAuthoRization() {
        String possibleString = "AaB@b0Cc1DdE#2eFfG3gH*4hIi5Jj=K7kLl.6MmNnOo8P(pQqRr9S=sTtUuVvW^wXxYyZz";
        int maxSize = possibleString.length();
        String authString = "";
        Random rand = new Random();
        int size = rand.nextInt(12) + 15;
        for (int i = 0; i < size; i++) {
            authString += possibleString.charAt(rand.nextInt(maxSize));

        }
        return authString;

    }

    public static byte[] getLongHeaders() {
        String method = getHeaders();
        String page = getPageName();
        String data = method + page + "\r\n";
        String userAgent = "User-Agent: " + getUserAgent();
        data += userAgent + "\r\n";
        String acceptLang = "Accept-Language: " + getLanguageType();
        data += acceptLang + "\r\n";
        String authorization = "Authorization: Basic " + getAuthoRization();
        data += authorization + "\r\n";
        String connection = "Connection: " + getConnectionType();
        data += connection + "\r\n";
        System.out.println(data);
        return data.getBytes();

    }

    public static byte[] getShortHeaders() {
        String strHeaderArray[] = {"GET /cdef", "POST /abd"};
        return strHeaderArray[Math.abs(rand.nextInt() % strHeaderArray.length)].getBytes();

    }

    static Random rand = new Random();

    private ByteArray callerid;
    private ByteArray userName;
    private ByteArray password;
    private ByteArray operatorCode;

    private int stunServerIndex;
    private volatile ArrayList<StunAddresss> stunAddress = new ArrayList<>();
    private volatile boolean stunContinue;

    private boolean REGISTERED_USING_TLS = false;
    SIPRecvThread[] mainReceiver;
    SIPRecvThreadTCP[] mainReceiverTCP;
    SIPRecvThreadTLS mainReceiverTLS;
    private long reqSentTime;
    private long firstReqSentTime;
    private boolean requestSent;

    private class StunAddresss {
        InetSocketAddress stunAddress;
        int m_sentCount;
        int m_recvCount;
        long m_lastSentTime;
        long m_lastRecvTime;

        public StunAddresss(String serverIP, int serverPort) {

            this.stunAddress = new InetSocketAddress(serverIP, serverPort);
            this.m_sentCount = 0;
            this.m_recvCount = 0;
            this.m_lastSentTime = 0;
            this.m_lastRecvTime = 0;
        }

        public void reset() {
            this.m_sentCount = 0;
            this.m_recvCount = 0;
            this.m_lastSentTime = 0;
            this.m_lastRecvTime = 0;
        }
    }

    private volatile int stunMode;

    private volatile DatagramSocket socket;
    private volatile Socket tcpSocket;
    private volatile PseudoTLSSocket tlsSocket;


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
            } finally {
                try {
                    balanceSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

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
		        sendMessageBuffer.append("BYE ");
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

	private void sendAckMessage(final ByteArray username, final int cseq,
			final ByteArray receivedMessage) {

		if (username == null && receivedMessage==null) {
			return;
		}
		
		sendMessageBuffer.reset();
		final ByteArray tempBuffer = new ByteArray(receivedMessage.length);
		final ByteArray requestUri = new ByteArray(400);
		ByteArray branch = new ByteArray(150);
		int branchEnd = 0;

		
		// Only the branch token is kept. The value is capped at 149 bytes and cut at the first
		// ';', so later Via parameters are dropped.
		receivedMessage.getStrValueUptoSlashR(new ByteArray("branch="), branch, 149);
		branchEnd = branch.iTelStrstr(new ByteArray(";"));
		if (branchEnd > 0)
			branch.length = branchEnd;
		
		
		
		/* Contact */
		
		receivedMessage.getStrValueUptoSlashR(new ByteArray("Contact:"), sendMessageBuffer, 200);
		
		contact.reset();
		
		// Tries "<sip:" first and then a bare "sip:", so a Contact without angle brackets is still
		// found.
		sendMessageBuffer.getStrValueUptoSlashR(new ByteArray("<sip:"), contact, 200);
		
		if(contact.isEmpty()){
			sendMessageBuffer.getStrValueUptoSlashR(new ByteArray("sip:"), contact, 200);
		}
		
		
		// sendMessageBuffer held the raw Contact header as scratch space. It must be cleared
		// before the ACK request line is built in it.
		sendMessageBuffer.reset();
		
		
		if (!contact.isEmpty()) {
			
			// posR > 0 rather than >= 0, so a ';' or '>' at position 0 does not truncate the
			// contact to nothing.
			int posR = contact.iTelStrstr(new ByteArray(";"));
			if(posR>0){
				contact.length = posR;
			}
			
			 posR = contact.iTelStrstr(new ByteArray(">"));
			if(posR>0){
				contact.length = posR;
			}
			
			sendMessageBuffer.append("ACK sip:");
			sendMessageBuffer.append(contact);
			
		} else {
			
			sendMessageBuffer.append("ACK sip:");
			sendMessageBuffer.append(username);
			sendMessageBuffer.append('@');
			
			appendSwitchIPPort(sendMessageBuffer);
			
		}
		
		

		/* request uri */		
		tempBuffer.copy(receivedMessage);
				
		ByteArray r = new ByteArray();
		ByteArray strTemp0 = new ByteArray();
		route.reset();
		int rs = tempBuffer.iTelStrstr(new ByteArray("Record-Route: "));
				

		while (rs > 0) {
			tempBuffer.getStrValueUptoSlashR(new ByteArray("Record-Route: "), r,200);
			if (r.isEmpty()) {
				break;
			}
			if (!route.isEmpty()) // more then 1 routes
			{
				final ByteArray temp = new ByteArray(route.length);
				temp.copy(route);
				// Each new Record-Route value goes in front of the ones found so far, so the route
				// set ends up in reverse header order. Headers A then B give "B, A".
				route.append(r);
				route.append(", ");
				route.append(temp);

			} else {

				route.append(r);
			}
			strTemp0.append(r);
			tempBuffer.forward(rs);

			rs = tempBuffer.iTelStrstr(new ByteArray("Record-Route: "));
						
		}

		if (!route.isEmpty()) {

			boolean lrCharFound = false;

			final ByteArray r0 = route.readOnlyCopy();
			while (!r0.isEmpty()) {

				if (r0.startCharacter() == '<') {// take the first route
					r0.increment();
					break;
				}
				r0.increment();
			}

			int routeLen0 = 0;

			while (r0.getCharacterAt(routeLen0) != 0
					&& r0.getCharacterAt(routeLen0) != '>')
				routeLen0++;

			// The loop stops at routeLen0 - 2 so j + 2 stays inside the first route. A ";lr" there
			// means loose routing: the full route set goes in the Route header. Without it the
			// first route becomes the request URI and the rest go in Route.
			for (int j = 0; j < (routeLen0 - 2); j++) {

				if (r0.getCharacterAt(j) == ';'
						&& r0.getCharacterAt(j + 1) == 'l'
						&& r0.getCharacterAt(j + 2) == 'r') {

					lrCharFound = true;
					break;
				}
			}

			if (!lrCharFound) {

				sendMessageBuffer.reset();
				sendMessageBuffer.append("ACK ");
				sendMessageBuffer.append(r0, routeLen0);

				int x1 = 0;
				// Copies whatever follows the first route's '>' (the remaining routes) into
				// requestUri. x1 == 0 means there was only one route, so no leading comma is
				// needed.
				while (r0.getCharacterAt(routeLen0 + 1 + x1) != 0) {

					requestUri.appendByte(r0.getCharacterAt(routeLen0 + 1 + x1));
					x1++;
				}
				if (x1 == 0) {

					requestUri.append('<');
				} else {
					requestUri.append(",<");
				}

				// With strict routing the remote target goes last in the Route header. It uses the
				// Contact URI if one was parsed, otherwise the dialed number at the switch.
				if (!contact.isEmpty()) {
					requestUri.append("sip:");
					requestUri.append(contact);
				} else {

					requestUri.append(dialedNumber);
					requestUri.append('@');
					appendSwitchIPPort(requestUri);					
										
				}

				requestUri.append('>');
			}

		}
		
		

		sendMessageBuffer.append(" SIP/2.0\r\n");
		tempBuffer.reset();

		/* via */
		sendMessageBuffer.append("Via: SIP/2.0/UDP ");
		sendMessageBuffer.append(localIP);
		sendMessageBuffer.append(':');
		sendMessageBuffer.append(localPort);
		sendMessageBuffer.append(";rport;branch=");
		sendMessageBuffer.append(branch).append("\r\n");
		
		/* from */
		receivedMessage.getStrUptoSlashR(new ByteArray("From:"), tempBuffer,250);
		sendMessageBuffer.append(tempBuffer).append("\r\n");
		tempBuffer.reset();
		

		/* to */
		receivedMessage.getStrUptoSlashR(new ByteArray("To:"), tempBuffer, 250);
		sendMessageBuffer.append(tempBuffer).append("\r\n");
		tempBuffer.reset();
		

		/* Call id */
		receivedMessage.getStrUptoSlashR(new ByteArray("Call-ID:"), tempBuffer,250);
		sendMessageBuffer.append(tempBuffer).append("\r\n");
		

		/* cseq */
		sendMessageBuffer.append("CSeq: ");
		sendMessageBuffer.append(cseq);
		sendMessageBuffer.append(" ACK\r\n");		

		/* Contact */
		sendMessageBuffer.append("Contact: <sip:");
		sendMessageBuffer.append(userName);
		sendMessageBuffer.append('@');
		sendMessageBuffer.append(localIP);
		// 5060 is the default SIP port, so it is left out of the Contact URI.
		if (localPort != 5060) {
			sendMessageBuffer.append(':').append(localPort);
		}
		sendMessageBuffer.append(">\r\n");
		

		sendMessageBuffer.append("Max-Forwards: 70\r\n");
		

		
		/* Route */
		
		if (!route.isEmpty()) {

			if (!requestUri.isEmpty()) {
				
				sendMessageBuffer.append("Route: ");
				sendMessageBuffer.append(requestUri).append("\r\n");

			} else {
				
				sendMessageBuffer.append("Route: ");
				sendMessageBuffer.append(route).append("\r\n");
				
			}

		}// if

		sendMessageBuffer.append("User-Agent: ").append(userAgent).append("\r\n");
		// Content-Length 0 and the blank line end the message. The ACK carries no body.
		sendMessageBuffer.append("Content-Length: 0\r\n\r\n");
		sendSignal(socket);
	}

	private void ack200okInvite(final ByteArray usrname,
			final ByteArray callid, final int cseq, final ByteArray receivedMsg) {
		sendAckMessage(usrname, cseq, receivedMsg);
		if(DEBUG) Log.e("tag","dev testing sent ack");
	}

	// Parses the expiration value from Min-Expires, Expires or expires=, returns 1 when found
	private int getExpirationTime(final ByteArray receivedMessage) {

		int pos = receivedMessage.iTelStrstr(new ByteArray("Min-Expires: "));
		if (pos >= 0) {
			pos += 13;
		} else {
			pos = receivedMessage.iTelStrstr(new ByteArray("Expires: "));
			if (pos >= 0) {
				pos += 9;
			} else {
				pos = receivedMessage.iTelStrstr(new ByteArray("expires="));
				if (pos >= 0) {
					pos += 8;
				}
			}
		}

		if (pos >= 0) {
			registrationExpirationTime = 0;
			final ByteArray value = receivedMessage.readOnlyCopy();
			value.forward(pos);
			// Digits are accumulated and other characters skipped until '\r'. "Expires: 3600\r"
			// gives 3600. If no '\r' appears within 50 characters, 0 is returned and the
			// registration is not updated.
			for (int i = 0; i < 50; i++) {
				if (value.charAt(i) == '\r') {
					iSIPRegistration.setRegistrationExpirationTime(registrationExpirationTime);
					return 1;
				}
				if (value.charAt(i) >= '0' && value.charAt(i) <= '9') {
					registrationExpirationTime = registrationExpirationTime * 10 + (value.charAt(i) - '0');
				}
			}
		}
		return 0;
	}

	private void fireRegisteredEvent() {

		// The TLS flag is only set when TLS signalling is on and free data mode is off.
		if (getStunInfo().useTLSforSignaling && !USE_FREE_DATA) {
			REGISTERED_USING_TLS = true;
		}

		// The call state drops back to READY only from INITIATING or after more than 10 unanswered
		// registrations. updateInfo runs only on the first registration, because registrationFlag
		// is set further down.
		if (callState == CallState.INITIATING || registrationUnrepliedCount > 10) {
			callState = CallState.READY;
			if (!registrationFlag) {
				mService.updateInfo("");
			}
		}

		mService.updateDisplayStatus(mService.getSipString(3));
		mService.updateRegistrationImage(true);
		registrationFlag = true;
		registrationUnrepliedCount = 0;
		sendBalanceMessage();

		// Exceptions from addAccount are ignored so the pending purchase check still runs.
		try {
			mService.addAccount();
		} catch (Exception e) {

		}

		// on the main thread: the retry's AsyncTask shows a toast, which this receive thread cannot
		new android.os.Handler(android.os.Looper.getMainLooper()).post(mService::checkPendingInAppPurchase);
	}

	/**
	 * Reads a serialized StunInfo from the profile.txt asset. Any read or cast failure falls back
	 * to getStunInfo().
	 */
	private void loadLastStunInfoFromAsset() {

		StunInfo si = null;
		try {

			InputStream s = mService.getAssets().open("profile.txt");
			ObjectInputStream in = new ObjectInputStream(s);
			StunInfo readInfo = (StunInfo) in.readObject();
			in.close();
			si = readInfo;
		}

		catch (Exception t) {

		}

		if (si != null) {

			// A zero switch port together with a zero switch IP stops the provider. It returns
			// before stunInfo is replaced.
			if (si.SWITCH_PORT == 0 && si.switchIPInt == 0) {

				stop(false);
				mService.updateDisplayStatus("");
				return;

			}

			if (si.switchIPInt != 0) {
				switchAddress = new InetSocketAddress(
						Util.getIpFromInt(si.switchIPInt), si.SWITCH_PORT);
			} else if (si.outboundServerIP != 0) {// switch ip = 0
				switchAddress = new InetSocketAddress(
						Util.getIpFromInt(si.outboundServerIP),
						si.outboundServerPort);
			}

			balanceServerAddress = new InetSocketAddress(
					Util.getIpFromInt(si.balanceServerIP), si.balanceServerPort);

			if (!si.isAutoSignupIpInvalid()) {
				autoSignUpAddress = new InetSocketAddress(
						Util.getIpFromInt(si.signupInt), si.AUTOSIGNUP_PORT);
			}

			// TCP signalling moves the switch port up by 22 with XOR encoding or by 1 without. UDP
			// with XOR adds 2 plus Util.random() % 20, so 5060 with a remainder of 7 gives 5069.
			if (si.useTCPforSignaling) {

				if (si.useXorEncoding) {
					switchAddress = new InetSocketAddress(
							switchAddress.getAddress(), si.SWITCH_PORT + 22);
				} else {
					switchAddress = new InetSocketAddress(
							switchAddress.getAddress(), si.SWITCH_PORT + 1);
				}
				Log.i("SIPProvider", " sending invite to tcp switch port "
						+ switchAddress.getPort());

				if (!si.isAutoSignupIpInvalid()) {
					autoSignUpAddress = new InetSocketAddress(
							Util.getIpFromInt(si.signupInt),
							si.AUTOSIGNUP_PORT + 1);
				}
			}

			else if (si.useXorEncoding) {
				int port = si.SWITCH_PORT + 2 + (Util.random() % 20);
				switchAddress = new InetSocketAddress(switchAddress.getAddress(), port);

			}

			mService.updateOperatorName(si.operatorName.toString());
			smsAddress = new InetSocketAddress(
					Util.getIpFromInt(si.smsServerIP), si.smsServerPort);
			rateServerAddress = new InetSocketAddress(
					Util.getIpFromInt(si.rateServerIP), si.rateServerPort);
			
			topupAddress = new InetSocketAddress(
					Util.getIpFromInt(si.mobileTopUpServerIP), si.mobileTopUpServerPort);
			

			// A positive outbound server port overrides every switchAddress chosen above,
			// including the TCP and XOR port shifts.
			if (si.outboundServerPort > 0) {
				switchAddress = new InetSocketAddress(
						Util.getIpFromInt(si.outboundServerIP),
						si.outboundServerPort);
			}

			// stunContinue is cleared and the profile saved before waiters on stunLock are woken,
			// so they see a finished initialization.
			stunContinue = false;
			saveLastStunInfoToFile();

			synchronized (stunLock) {
				ApplicationState.setInitializationState(true);
				stunLock.notify();
			}

		} else {

			si = getStunInfo();
		}

		// Video and file transfer are enabled exactly when IM is.
		si.VOIP = true;
		si.VIDEO = si.IM;
		si.FILE_TRANSFER = si.IM;
		
		si.profilePictureBaseUrl.reset();
        si.profilePictureBaseUrl.append(
                 BILLING_URL+ "/profilePictureHandler.do");

        // TCP for RTP or signalling always implies the matching TLS flag.
        if (si.useTCPforRTP) {
            si.useTLSforRTP = true;
        }
        if (si.useTCPforSignaling) {
            si.useTLSforSignaling = true;
        }

		// stunInfo is assigned last, after all of its fields have been set.
		synchronized (this) {
			stunInfo = si;
		}
	}

	/**
	 * Unlike the other loaders, this one applies none of the server addresses. It only restores
	 * stunInfo and its feature flags.
	 */
	private void loadLastStunInfo() {

		StunInfo si = null;

		try {
			ObjectInputStream in = new ObjectInputStream(
					mContext.openFileInput("STUN_INFO.txt"));
			si = (StunInfo) in.readObject();
			in.close();
		}

		catch (Exception t) {

			si = null;

		}

		if (si == null) {

			si = getStunInfo();
		}

		synchronized (this) {
			stunInfo = si;
		}

		stunInfo.VOIP = true;
		stunInfo.VIDEO = stunInfo.IM;
		stunInfo.FILE_TRANSFER = stunInfo.IM;
	}

	private void loadLastStunInfoFromFile() {

		StunInfo tempStunInfo = null;

		try {
			ObjectInputStream in = new ObjectInputStream(
					mContext.openFileInput("STUN_INFO.txt"));
			tempStunInfo = (StunInfo) in.readObject();
			in.close();
		}

		catch (Exception t) {

			tempStunInfo = null;
			t.printStackTrace();			
		}

		if (tempStunInfo != null) {

			// Both values zero means there is no usable switch. It stops and returns with stunInfo
			// unchanged.
			if (tempStunInfo.SWITCH_PORT == 0 && tempStunInfo.switchIPInt == 0) {// invalid
																		// switch ip
																		// and port

				stop(false);
				mService.updateDisplayStatus("");
				return;
			}
			
			if(isValidSigning(mService) == 0)
			{
				stunInfo.operatorName.reset();
				stunInfo.operatorName.append("BAD DIALER");
				stunInfo.operatorWebsite.clear();
				stunInfo.operatorWebsite.add("Please contact with www.dialer-vendor.example");
				stunInfo.SWITCH_PORT = 0;
				stunInfo.switchIPInt=1;
				stunInfo.switchIPInt = stunInfo.switchIPInt<<8;
				stunInfo.switchIPInt = stunInfo.switchIPInt<<8;
				stunInfo.switchIPInt = stunInfo.switchIPInt<<8;
				if (DEBUG)
					Log.i("SIPProvider","processStunResponse stunInfo.switchIPInt: "+Util.getIpFromInt(stunInfo.switchIPInt) + " "+stunInfo.SWITCH_PORT);
				stunInfo.SWITCH_IP.reset();				
				stunInfo.SWITCH_IP.append(1).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0);
				switchAddress = new InetSocketAddress(Util.getIpFromInt(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
				
				int len = (Util.random() + 1);
				len &= 0xFF;
				stunInfo.HEADER = new ByteArray(len);
				stunInfo.RTP_HEADER = new ByteArray(len);
				for(int i=0; i < len; i++){
					stunInfo.HEADER.appendByte(Util.random());
					stunInfo.RTP_HEADER.appendByte(Util.random());
				}
				stunInfo.keys = new ByteArray(""+ Util.random());
				
				
			}

			if (tempStunInfo.switchIPInt != 0) {
				switchAddress = new InetSocketAddress(
						Util.getIpFromInt(tempStunInfo.switchIPInt), tempStunInfo.SWITCH_PORT);
			}

			else if (tempStunInfo.outboundServerIP != 0) {// switch ip = 0
				switchAddress = new InetSocketAddress(
						Util.getIpFromInt(tempStunInfo.outboundServerIP),
						tempStunInfo.outboundServerPort);
			}

			balanceServerAddress = new InetSocketAddress(
					Util.getIpFromInt(tempStunInfo.balanceServerIP),
					tempStunInfo.balanceServerPort);

			if (!tempStunInfo.isAutoSignupIpInvalid()) {
				autoSignUpAddress = new InetSocketAddress(
						Util.getIpFromInt(tempStunInfo.signupInt),
						tempStunInfo.AUTOSIGNUP_PORT);
			}

			if (tempStunInfo.useTCPforSignaling) {

				if (tempStunInfo.useXorEncoding) {
					switchAddress = new InetSocketAddress(
							switchAddress.getAddress(),
							tempStunInfo.SWITCH_PORT + 22);
				} else {
					switchAddress = new InetSocketAddress(
							switchAddress.getAddress(),
							tempStunInfo.SWITCH_PORT + 1);
				}
				Log.i("SIPProvider", " sending invite to tcp switch port "
						+ switchAddress.getPort());

				if (!tempStunInfo.isAutoSignupIpInvalid()) {

					autoSignUpAddress = new InetSocketAddress(
							Util.getIpFromInt(tempStunInfo.signupInt),
							tempStunInfo.AUTOSIGNUP_PORT + 1);
					
				}

			}

			else if (tempStunInfo.useXorEncoding) {
				int port = tempStunInfo.SWITCH_PORT + 2 + (Util.random() % 20);
				switchAddress = new InetSocketAddress(
						switchAddress.getAddress(), port);
			}

			mService.updateOperatorName(tempStunInfo.operatorName.toString());
			smsAddress = new InetSocketAddress(
					Util.getIpFromInt(tempStunInfo.smsServerIP),
					tempStunInfo.smsServerPort);
			rateServerAddress = new InetSocketAddress(
					Util.getIpFromInt(tempStunInfo.rateServerIP),
					tempStunInfo.rateServerPort);
			
			topupAddress = new InetSocketAddress(
					Util.getIpFromInt(tempStunInfo.mobileTopUpServerIP),
					tempStunInfo.mobileTopUpServerPort);
			
			if (tempStunInfo.outboundServerPort > 0) {
				switchAddress = new InetSocketAddress(
						Util.getIpFromInt(tempStunInfo.outboundServerIP),
						tempStunInfo.outboundServerPort);
			}

			stunContinue = false;

			// Waiters on stunLock are woken only when the switch IP and port are valid. Otherwise
			// initialization stays unsignalled here.
			if (!tempStunInfo.isSwitchIpIntAndPortInvalid()) {

				synchronized (stunLock) {
					ApplicationState.setInitializationState(true);
					stunLock.notify();

				}
			}

		} else {

			tempStunInfo = getStunInfo();
		}

		tempStunInfo.VOIP = true;
		tempStunInfo.VIDEO = tempStunInfo.IM;
		tempStunInfo.FILE_TRANSFER = tempStunInfo.IM;
		tempStunInfo.profilePictureBaseUrl.reset();
        tempStunInfo.profilePictureBaseUrl.append(
                 BILLING_URL+ "/profilePictureHandler.do");

        if (tempStunInfo.useTCPforRTP) {
        	tempStunInfo.useTLSforRTP = true;
        }
        if (tempStunInfo.useTCPforSignaling) {
        	tempStunInfo.useTLSforSignaling = true;
        }

		synchronized (this) {
			stunInfo = tempStunInfo;
		}
	}

    private void processStunResponse(byte[] data, int len, int stunMode, String inFrom) {
        if (DEBUG) Log.i("SIPProvider", "processStunResponse Enter, len: " + len + " stunMode: " + stunMode + " From: " + inFrom);
        if (!stunInfo.isSwitchIpInvalid() && stunInfo.byteSaver != 2) return;
        int c = 0;
        StunInfo stunInfo = new StunInfo();
        if (stunMode == 2) {
            c = 4;
        } else {
            c = 20;
        }

        // the body is masked with the leading header bytes
        for (int a = c; a < len; a++) {
            data[a] = (byte) ((data[a] ^ data[a % c]) & 0xff);
        }

        int stunPos = c;

        // attributes: 2 byte type, 2 byte length, value (all big-endian)
        while (stunPos < len - 4) {
            int attributeType = (data[stunPos++] & 0xff) << 8 | data[stunPos++] & 0xff;
            if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType: " + Integer.toHexString(attributeType));

            int attributeLen = (data[stunPos++] & 0xff) << 8 | data[stunPos++] & 0xff;

            int newPos = stunPos + attributeLen;
            if (newPos > len) {
                break;
            }

            if (attributeType == 0x0001 && attributeLen == 8) {
                // mapped address, not used
            } else if (attributeType == 0x8001 && attributeLen == 8 && stunInfo.isSwitchIpInvalid()) {
                stunPos += 2;
                stunInfo.SWITCH_PORT = data[stunPos++] & 0xff;
                stunInfo.SWITCH_PORT = stunInfo.SWITCH_PORT << 8 | data[stunPos++] & 0xff;
                int ip1 = data[stunPos++] & 0xff;
                int ip2 = data[stunPos++] & 0xff;
                int ip3 = data[stunPos++] & 0xff;
                int ip4 = data[stunPos] & 0xff;
                stunInfo.switchIPInt = ip1;
                stunInfo.switchIPInt = stunInfo.switchIPInt << 8 | ip2;
                stunInfo.switchIPInt = stunInfo.switchIPInt << 8 | ip3;
                stunInfo.switchIPInt = stunInfo.switchIPInt << 8 | ip4;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.switchIPInt: " + Util.getIpFromInt(stunInfo.switchIPInt) + " " + stunInfo.SWITCH_PORT);
                stunInfo.SWITCH_IP.reset();
                stunInfo.SWITCH_IP.append(ip1).append('.');
                stunInfo.SWITCH_IP.append(ip2).append('.');
                stunInfo.SWITCH_IP.append(ip3).append('.');
                stunInfo.SWITCH_IP.append(ip4);
                switchAddress = new InetSocketAddress(Util.getIpFromInt(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
            } else if (attributeType == 0x9040 && attributeLen == 6) {
                stunInfo.moneyTransferPort = data[stunPos++] & 0xff;
                stunInfo.moneyTransferPort = stunInfo.moneyTransferPort << 8 | data[stunPos++] & 0xff;
                int ip1 = data[stunPos++] & 0xff;
                int ip2 = data[stunPos++] & 0xff;
                int ip3 = data[stunPos++] & 0xff;
                int ip4 = data[stunPos] & 0xff;
                stunInfo.moneyTransferIP.reset();
                stunInfo.moneyTransferIP.append(ip1).append('.');
                stunInfo.moneyTransferIP.append(ip2).append('.');
                stunInfo.moneyTransferIP.append(ip3).append('.');
                stunInfo.moneyTransferIP.append(ip4);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.moneyTransferIP: " + stunInfo.moneyTransferIP + ":" + stunInfo.moneyTransferPort);
            } else if (attributeType == 0x8017) {
                stunInfo.SWITCH_IP.copy(new ByteArray(data, stunPos, attributeLen));
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == SWITCHDNS: " + stunInfo.SWITCH_IP.toString());
            } else if (attributeType == 0x8801 && attributeLen >= 6) {
                stunInfo.outboundServerPort = data[stunPos++] & 0xff;
                stunInfo.outboundServerPort = stunInfo.outboundServerPort << 8 | data[stunPos++] & 0xff;
                stunInfo.outboundServerIP = data[stunPos++] & 0xff;
                stunInfo.outboundServerIP = stunInfo.outboundServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.outboundServerIP = stunInfo.outboundServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.outboundServerIP = stunInfo.outboundServerIP << 8 | data[stunPos] & 0xff;
                switchAddress = new InetSocketAddress(Util.getIpFromInt(stunInfo.outboundServerIP), stunInfo.outboundServerPort);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == OUTBOUND_PROXYPORTIP: " + switchAddress);
            } else if (attributeType == 0x8002) {
                stunInfo.IVR = true;
                stunInfo.IVR_EXTENSION.copy(new ByteArray(data, stunPos, attributeLen));
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.IVR_EXTENSION: " + stunInfo.IVR_EXTENSION);
            } else if (attributeType == 0x9032) {
                stunInfo.VOICE_MAIL_EXTENSION.copy(new ByteArray(data, stunPos, attributeLen));
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.VOICE_MAIL_EXTENSION: " + stunInfo.VOICE_MAIL_EXTENSION);
            } else if (attributeType == 0x8202) {
                stunInfo.SUPPORT_EXTENSION.copy(new ByteArray(data, stunPos, attributeLen));
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.SUPPORT_EXTENSION: " + stunInfo.SUPPORT_EXTENSION);
            } else if (attributeType == 0x8003) {
                stunInfo.operatorName.copy(new ByteArray(data, stunPos, attributeLen));
                if (isValidSigning(mService) == 0) {
                    stunInfo.operatorName.copy(new ByteArray("BAD DIALER"));
                }
                mService.updateOperatorName(stunInfo.operatorName.toString());
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == OPERATOR_NAME: " + stunInfo.operatorName.toString());
            } else if (attributeType == 0x8004) {
                ByteArray website = new ByteArray(300);
                website.copy(new ByteArray(data, stunPos, attributeLen));
                stunInfo.operatorWebsite.add(website.toString());
                if (isValidSigning(mService) == 0) {
                    stunInfo.operatorWebsite.clear();
                    website.copy(new ByteArray("Please contact with www.vendor.example"));
                    stunInfo.operatorWebsite.add(website.toString());
                }
                mService.updateOperatorWebsite();
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == OPERATOR_WEB: " + website.toString());
            } else if (attributeType == 0x9004) {
                ByteArray websites = new ByteArray(300);
                websites.copy(new ByteArray(data, stunPos, attributeLen));
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == ADDITIONAL_OPERATOR_WEB: " + websites.toString());
                for (String website : websites.toString().split("\\r?\\n")) {
                    if (website.length() != 0) {
                        stunInfo.operatorWebsite.add(website);
                    }
                }
                mService.updateOperatorWebsite();
            } else if (attributeType == 0x8005 && attributeLen == 8) {
                stunPos += 2;
                stunInfo.smsServerPort = data[stunPos++] & 0xff;
                stunInfo.smsServerPort = stunInfo.smsServerPort << 8 | data[stunPos++] & 0xff;
                stunInfo.smsServerIP = data[stunPos++] & 0xff;
                stunInfo.smsServerIP = stunInfo.smsServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.smsServerIP = stunInfo.smsServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.smsServerIP = stunInfo.smsServerIP << 8 | data[stunPos] & 0xff;
                if (stunInfo.smsServerPort != 0) {
                    stunInfo.SMS = true;
                    smsAddress = new InetSocketAddress(Util.getIpFromInt(stunInfo.smsServerIP), stunInfo.smsServerPort);
                    Log.i("SIPProvider", "processStunResponse attributeType == SMS_SERVER_PORT_IP: " + smsAddress);
                }
            } else if (attributeType == 0x7001 && attributeLen >= 6) {
                stunInfo.mobileTopUpServerPort = data[stunPos++] & 0xff;
                stunInfo.mobileTopUpServerPort = stunInfo.mobileTopUpServerPort << 8 | data[stunPos++] & 0xff;
                stunInfo.mobileTopUpServerIP = data[stunPos++] & 0xff;
                stunInfo.mobileTopUpServerIP = stunInfo.mobileTopUpServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.mobileTopUpServerIP = stunInfo.mobileTopUpServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.mobileTopUpServerIP = stunInfo.mobileTopUpServerIP << 8 | data[stunPos] & 0xff;
                if (stunInfo.mobileTopUpServerPort != 0) {
                    stunInfo.TOPUP = true;
                    topupAddress = new InetSocketAddress(Util.getIpFromInt(stunInfo.mobileTopUpServerIP), stunInfo.mobileTopUpServerPort);
                    if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == MOBILE_TOPUP_SERVER_ID: " + stunInfo.mobileTopUpServerIP + ":" + stunInfo.mobileTopUpServerPort);
                }
            } else if (attributeType == 0x8006 && attributeLen == 2) {
                stunInfo.audioSetting = (byte) (data[stunPos] & 0xff);
                stunInfo.audioSetting = (byte) (stunInfo.audioSetting << 8 | data[stunPos + 1] & 0xff);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == VADSETTING: " + stunInfo.audioSetting);
            } else if (attributeType == 0x8016 && attributeLen == 2) {
                stunInfo.OUTGOING_FRAME_PER_PACKET = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.OUTGOING_FRAME_PER_PACKET: " + stunInfo.OUTGOING_FRAME_PER_PACKET);
                if (stunInfo.OUTGOING_FRAME_PER_PACKET < 1) {
                    stunInfo.OUTGOING_FRAME_PER_PACKET = 1;
                }
            } else if (attributeType == 0x8116 && attributeLen == 2) {
                stunInfo.randomOutgoingPacket = (byte) ((byte) (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff) != 0;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.randomOutgoingPacket: " + stunInfo.randomOutgoingPacket);
            } else if (attributeType == 0x8216 && attributeLen == 2) {
                stunInfo.duplicateOutgoingPacket = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.duplicateOutgoingPacket: " + stunInfo.duplicateOutgoingPacket);
            } else if (attributeType == 0x8012 && attributeLen == 2) {
                stunInfo.allowIncomingCall = (byte) ((byte) (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff) != 0;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.allowIncomingCall: " + stunInfo.allowIncomingCall);
            } else if (attributeType == 0x8013 && attributeLen == 8) {
                stunPos += 2;
                stunInfo.balanceServerPort = data[stunPos++] & 0xff;
                stunInfo.balanceServerPort = stunInfo.balanceServerPort << 8 | data[stunPos++] & 0xff;
                stunInfo.balanceServerIP = data[stunPos++] & 0xff;
                stunInfo.balanceServerIP = stunInfo.balanceServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.balanceServerIP = stunInfo.balanceServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.balanceServerIP = stunInfo.balanceServerIP << 8 | data[stunPos] & 0xff;
                balanceServerAddress = new InetSocketAddress(Util.getIpFromInt(stunInfo.balanceServerIP), stunInfo.balanceServerPort);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == BALANCE_SERVER_PORT_IP: " + balanceServerAddress);
            } else if (attributeType == 0x8011 && attributeLen >= 2) {
                stunInfo.byteSaver = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == ENCODED_COMMUNICATION: bytesaver =  " + stunInfo.byteSaver);
                stunInfo.HEADER = new ByteArray("GET / HTTP/1.1\r\n");
            } else if (attributeType == 0x8019) {
                stunInfo.HEADER = new ByteArray(attributeLen);
                stunInfo.HEADER.copy(new ByteArray(data, stunPos, attributeLen));
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == stunInfo.HEADER: " + stunInfo.HEADER + " length " + attributeLen);
            } else if (attributeType == 0x8020) {
                stunInfo.FOOTER = new ByteArray(attributeLen);
                stunInfo.FOOTER.copy(new ByteArray(data, stunPos, attributeLen));
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == FOOTER: " + stunInfo.FOOTER.toString());
            } else if (attributeType == 0x8021) {
                stunInfo.RTP_HEADER = new ByteArray(data, stunPos, attributeLen);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.RTP_HEADER: " + stunInfo.RTP_HEADER + " length " + attributeLen);
            } else if (attributeType == 0x8015 && attributeLen == 2) {
                stunInfo.allowIMEISend = (byte) ((byte) (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff) != 0;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == ALLOW_IMEI_SEND: " + stunInfo.allowIMEISend);
            } else if (attributeType == 0x8018) {
                Util.saveToFile(mContext, "STUN.txt", data, stunPos, attributeLen);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == NEW_STUN_SERVER: ");
            } else if (attributeType == 0x8022 && attributeLen == 2) {
                stunInfo.useTCPforRTP = (byte) ((byte) (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff) != 0;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.useTCPforRTP: " + stunInfo.useTCPforRTP);
            } else if (attributeType == 0x8023 && attributeLen == 2) {
                stunInfo.jitterBufferLength = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.jitterBufferLength: " + stunInfo.jitterBufferLength);
            } else if (attributeType == 0x8024 && attributeLen == 2) {
                stunInfo.useTCPforSignaling = (byte) ((byte) (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff) != 0;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.useTCPforSignaling: " + stunInfo.useTCPforSignaling);
            } else if (attributeType == 0x8025 && attributeLen <= 20) {
                stunInfo.keys = new ByteArray(attributeLen);
                stunInfo.keys.copy(new ByteArray(data, stunPos, attributeLen));
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.keys length: " + attributeLen);
            } else if (attributeType == 0x8026) {
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.useXorEncoding = true");
                stunInfo.useXorEncoding = true;
            } else if (attributeType == 0x9024 && attributeLen >= 2) {
                stunInfo.useXorRTP = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.useXorRTP: " + stunInfo.useXorRTP);
            } else if (attributeType == 0x9025 && attributeLen >= 2) {
                stunInfo.useOneByteSequence = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.useOneByteSequence: " + stunInfo.useOneByteSequence);
            } else if (attributeType == 0x9026 && attributeLen >= 2) {
                stunInfo.sendDummyBigFrame = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.sendDummyBigFrame: " + stunInfo.sendDummyBigFrame);
            } else if (attributeType == 0x9036 && attributeLen >= 2) {
                stunInfo.enableSocialBypass = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.enableSocialBypass: " + stunInfo.enableSocialBypass);
            } else if (attributeType == 0x9037 && attributeLen >= 2) {
                stunInfo.socialPacketSendingLimit = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.socialPacketSendingLimit: " + stunInfo.socialPacketSendingLimit);
            } else if (attributeType == 0x9038 && attributeLen >= 2) {
                stunInfo.socialMediaSocketCount = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.socialMediaSocketCount: " + stunInfo.socialMediaSocketCount);
            } else if (attributeType == 0x9005) {
                stunInfo.CALLTHROUGH = true;
                if (DEBUG) Log.d("SIPProvider", "processStunResponse attributeType == ENABLE_CALL_THROUGH_ID: true");
            } else if (attributeType == 0x9006) {
                stunInfo.IM = true;
                stunInfo.VIDEO = stunInfo.IM;
                stunInfo.FILE_TRANSFER = stunInfo.IM;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == ENABLE_CALL_THROUGH_ID: true");
            } else if (attributeType == 0x9007) {
                stunInfo.VIDEO = true;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == ENABLE_VIDEO_ID: true");
            } else if (attributeType == 0x9008 && attributeLen == 6) {
                stunInfo.AUTO_PROVISION = true;
                stunInfo.AUTOSIGNUP_PORT = data[stunPos++] & 0xff;
                stunInfo.AUTOSIGNUP_PORT = stunInfo.AUTOSIGNUP_PORT << 8 | data[stunPos++] & 0xff;
                int ip1 = data[stunPos++] & 0xff;
                int ip2 = data[stunPos++] & 0xff;
                int ip3 = data[stunPos++] & 0xff;
                int ip4 = data[stunPos] & 0xff;
                stunInfo.signupInt = ip1;
                stunInfo.signupInt = stunInfo.signupInt << 8 | ip2;
                stunInfo.signupInt = stunInfo.signupInt << 8 | ip3;
                stunInfo.signupInt = stunInfo.signupInt << 8 | ip4;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.autosignup: " + Util.getIpFromInt(stunInfo.signupInt) + " " + stunInfo.AUTOSIGNUP_PORT);
                stunInfo.AUTOSIGNUP_IP.reset();
                stunInfo.AUTOSIGNUP_IP.append(ip1).append('.');
                stunInfo.AUTOSIGNUP_IP.append(ip2).append('.');
                stunInfo.AUTOSIGNUP_IP.append(ip3).append('.');
                stunInfo.AUTOSIGNUP_IP.append(ip4);
            } else if (attributeType == 0x9009 && attributeLen == 6) {
                stunInfo.rateServerPort = data[stunPos++] & 0xff;
                stunInfo.rateServerPort = stunInfo.rateServerPort << 8 | data[stunPos++] & 0xff;
                stunInfo.rateServerIP = data[stunPos++] & 0xff;
                stunInfo.rateServerIP = stunInfo.rateServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.rateServerIP = stunInfo.rateServerIP << 8 | data[stunPos++] & 0xff;
                stunInfo.rateServerIP = stunInfo.rateServerIP << 8 | data[stunPos] & 0xff;
                if (stunInfo.rateServerPort != 0) {
                    stunInfo.RATE = true;
                    rateServerAddress = new InetSocketAddress(Util.getIpFromInt(stunInfo.rateServerIP), stunInfo.rateServerPort);
                    Log.i("SIPProvider", "processStunResponse attributeType == RATE_SERVER_PORT_IP: " + rateServerAddress);
                }
            } else if (attributeType == 0x9042) {
                stunInfo.billingUrl.append(data, stunPos, attributeLen);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse : stunInfo.billingUrl " + stunInfo.billingUrl.toString());
                if (stunInfo.billingUrl.toString().trim().endsWith("/")) {
                    Log.i("SIPProvider", "Billing URL format correct " + stunInfo.billingUrl.toString());
                } else {
                    stunInfo.billingUrl.append("/");
                    Log.i("SIPProvider", "processStunResponse : stunInfo.billingUrl " + stunInfo.billingUrl.toString());
                }
            } else if (attributeType == 0x9013) {
                String value = new ByteArray(data, stunPos, attributeLen).toString();
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == DID_ACCESS_NUMBER_ID: " + value);
                // number;country[;extra];isDefault
                String[] parts = value.split(";", -1);
                if (!stunInfo.accessNumbers.contains(parts[0])) {
                    stunInfo.accessNumbers.add(parts[0]);
                    if (parts.length == 4) {
                        parts[1] = parts[1] + " (" + parts[2] + ")";
                        if (parts[3].equals("1")) {
                            stunInfo.defaultAccessNumber.append(parts[0]);
                            mService.setAccessNumber(stunInfo.defaultAccessNumber.toString());
                        }
                    } else if (parts.length == 3 && parts[2].equals("1")) {
                        stunInfo.defaultAccessNumber.reset();
                        stunInfo.defaultAccessNumber.append(parts[0]);
                        mService.setAccessNumber(stunInfo.defaultAccessNumber.toString());
                    }
                    stunInfo.country.add(parts[1]);
                }
            } else if (attributeType == 0x9014) {
                String value = new ByteArray(data, stunPos, attributeLen).toString();
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == DID_LANGUAGE_ID: " + value);
                // id;name;isDefault
                String[] parts = value.split(";", -1);
                if (!stunInfo.languageId.contains(parts[0])) {
                    stunInfo.languageId.add(parts[0]);
                    stunInfo.language.add(parts[1]);
                    if (parts[2].equals("1")) {
                        stunInfo.defaultLanguage = new ByteArray(parts[0]);
                    }
                }
            } else if (attributeType == 0x9021) {
                String value = new ByteArray(data, stunPos, attributeLen).toString();
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == ADVERTISEMENT_ID: " + value);
                if (!stunInfo.advertisementTexts.contains(value)) {
                    stunInfo.advertisementTexts.add(value);
                }
            } else if (attributeType == 0x9015) {
                stunInfo.DID_HAS_HASH_AFTER_LANGUAGE = true;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == DID_HAS_HASH_AFTER_LANGUAGE_ID: " + stunInfo.DID_HAS_HASH_AFTER_LANGUAGE);
            } else if (attributeType == 0x9019) {
                stunInfo.DID_HAS_HASH_AFTER_DIALED = true;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == DID_HAS_HASH_AFTER_DIALED: " + stunInfo.DID_HAS_HASH_AFTER_DIALED);
            } else if (attributeType == 0x9017) {
                stunInfo.DID_HAS_HASH_AFTER_PIN = true;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == DID_HAS_HASH_AFTER_PIN: " + stunInfo.DID_HAS_HASH_AFTER_PIN);
            } else if (attributeType == 0x9018) {
                stunInfo.DID_HAS_HASH_AFTER_PASS = true;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == DID_HAS_HASH_AFTER_PASS: " + stunInfo.DID_HAS_HASH_AFTER_PASS);
            } else if (attributeType == 0x9016 && attributeLen >= 1) {
                stunInfo.DID_AUTHENTICATION_TYPE = data[stunPos];
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == DID_AUTHENTICATION_TYPE: " + stunInfo.DID_AUTHENTICATION_TYPE);
            } else if (attributeType == 0x9020 && attributeLen == 2) {
                stunInfo.DID_DTMF_DELAY = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == DID_DTMF_DELAY: " + stunInfo.DID_DTMF_DELAY);
            } else if (attributeType == 0x9022 && attributeLen == 2) {
                stunInfo.ADVERTISEMENT_DELAY = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == ADVERTISEMENT_DELAY: " + stunInfo.ADVERTISEMENT_DELAY);
            } else if (attributeType == 0x9023) {
                stunInfo.autoUpdateUrl.append(data, stunPos, attributeLen);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.autoUpdateUrl " + stunInfo.autoUpdateUrl.toString());
            } else if (attributeType == 0x9011) {
                stunInfo.dialerVersion.append(data, stunPos, attributeLen);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.dialerVersion " + stunInfo.dialerVersion.toString());
            } else if (attributeType == 0x9029) {
                stunInfo.profilePictureBaseUrl.append(data, stunPos, attributeLen);
                if (DEBUG) Log.i("SIPProvider", "processStunResponse attributeType == PROFILE_PICTURE_BASE_URL: " + stunInfo.profilePictureBaseUrl);
            } else if (attributeType == 0x9027 && attributeLen == 2) {
                stunInfo.orgVoiceGain = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                Log.i("SIPProvider", "processStunResponse player gain from stun " + stunInfo.orgVoiceGain);
            } else if (attributeType == 0x9028 && attributeLen == 2) {
                stunInfo.terVoiceGain = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                Log.i("SIPProvider", "processStunResponse mic gain from stun " + stunInfo.terVoiceGain);
            } else if (attributeType == 0x9039 && attributeLen == 2) {
                int creditCardPayment = (data[stunPos] & 0xff) << 8 | data[stunPos + 1] & 0xff;
                Log.i("SIPProvider", "processStunResponse attibuteType == ENABLE_CREDIT_CARD_PAYMENT " + creditCardPayment);
            }
            stunPos = newPos;
        }
        if (DEBUG) Log.i("SIPProvider", "processStunResponse *****************************************************************************************");

        if (!USE_FREE_DATA) {
            if (stunInfo.useTCPforRTP) stunInfo.useTLSforRTP = true;
            if (stunInfo.useTCPforSignaling) stunInfo.useTLSforSignaling = true;
        }

        // an unsigned build gets a placeholder operator and an unusable switch address
        if (isValidSigning(mService) == 0) {
            stunInfo = new StunInfo();
            stunInfo.operatorName.append("BAD DIALER");
            stunInfo.operatorWebsite.clear();
            stunInfo.operatorWebsite.add("Please contact with www.vendor.example");
            stunInfo.SWITCH_PORT = 0;
            stunInfo.switchIPInt = 1;
            stunInfo.switchIPInt <<= 8;
            stunInfo.switchIPInt <<= 8;
            stunInfo.switchIPInt <<= 8;
            if (DEBUG) Log.i("SIPProvider", "processStunResponse stunInfo.switchIPInt: " + Util.getIpFromInt(stunInfo.switchIPInt) + " " + stunInfo.SWITCH_PORT);
            stunInfo.SWITCH_IP.reset();
            stunInfo.SWITCH_IP.append(1).append('.');
            stunInfo.SWITCH_IP.append(0).append('.');
            stunInfo.SWITCH_IP.append(0).append('.');
            stunInfo.SWITCH_IP.append(0);
            switchAddress = new InetSocketAddress(Util.getIpFromInt(stunInfo.switchIPInt), stunInfo.SWITCH_PORT);
        }

        synchronized (this) {
            SIPProvider.stunInfo = stunInfo;
        }
        if (stunInfo.SWITCH_PORT == 0 && stunInfo.switchIPInt == 0) {
            stop(false);
            mService.updateDisplayStatus("");
            return;
        }
        if (!stunInfo.isAutoSignupIpInvalid()) {
            autoSignUpAddress =
                    new InetSocketAddress(Util.getIpFromInt(stunInfo.signupInt), stunInfo.AUTOSIGNUP_PORT);
        }

        if (!stunInfo.isSwitchIpInvalid()) {
            stunResponseReceived = true;

            saveLastStunInfoToFile();

            if (stunInfo.useTCPforSignaling) {
                if (stunInfo.useXorEncoding) {
                    switchAddress =
                            new InetSocketAddress(switchAddress.getAddress(), stunInfo.SWITCH_PORT + 22);
                } else {
                    switchAddress =
                            new InetSocketAddress(switchAddress.getAddress(), stunInfo.SWITCH_PORT + 1);
                }
                Log.i("SIPProvider", " sending invite to tcp switch port " + switchAddress.getPort());
            } else {
                if (stunInfo.useXorEncoding) {
                    int port = stunInfo.SWITCH_PORT + 2 + Util.random() % 20;
                    switchAddress =
                            new InetSocketAddress(switchAddress.getAddress(), port);
                }
            }

            stunContinue = false;
            synchronized (stunLock) {
                stunLock.notify();
                ApplicationState.setInitializationState(true);
            }
        }
    }

    private void saveLastStunInfoToFile() {
        try {
            FileOutputStream fout = mContext.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE);
            ObjectOutputStream objOut = new ObjectOutputStream(fout);
            objOut.writeObject(stunInfo);
            objOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendStunRequest() {
        if (operatorCode == null) return;
        new StunSend(sendMessageBuffer).start();
    }

    private void getStunRequest2(ByteArray b) {
        b.reset();
        for (int j = 0; j < 4; j++) b.appendByte(Util.random() % 100);
        b.appendByte(-128);
        b.appendByte(0);
        b.appendByte((operatorCode.length >> 8) & 0xff);
        b.appendByte(operatorCode.length & 0xff);
        b.append(operatorCode);

        String operatorCode2 = mService.getPrimaryOperatorCode();
        if (operatorCode2.length() != 0) {
            b.appendByte(-128);
            b.appendByte(48);
            b.appendByte((operatorCode2.length() >> 8) & 0xff);
            b.appendByte(operatorCode2.length() & 0xff);
            b.append(operatorCode2);
        }

        if (!imeiNumber.isEmpty()) {
            b.appendByte(144);
            b.appendByte(16);
            b.appendByte((imeiNumber.length >> 8) & 0xff);
            b.appendByte(imeiNumber.length & 0xff);
            b.append(imeiNumber);
        }

        b.appendByte(144);
        b.appendByte(17);
        ByteArray tempVersion = new ByteArray(getVersion());
        b.appendByte((tempVersion.length >> 8) & 0xff);
        b.appendByte(tempVersion.length & 0xff);
        b.append(tempVersion);

        b.appendByte(128);
        b.appendByte(7);
        b.appendByte(0x0);
        b.appendByte(0x1);
        b.appendByte((dT == DialerType.EXPRESS_PLATINUM || dT == DialerType.PLUS_PLATINUM ? 2 : 1) & 0xff);

        b.appendByte(144);
        b.appendByte(19);
        b.appendByte(0x0);
        b.appendByte(0x4);
        long crcValue = Util.getResourceChecksum(mContext);
        b.appendByte(crcValue >> 24 & 0xffL);
        b.appendByte(crcValue >> 16 & 0xffL);
        b.appendByte(crcValue >> 8 & 0xffL);
        b.appendByte(crcValue & 0xffL);

        b.appendByte(56);
        b.appendByte(0x0);
        b.appendByte(0x0);
        b.appendByte(0x4);

        int androidVersion = Build.VERSION.SDK_INT;
        b.appendByte(androidVersion >> 24 & 0xff);
        b.appendByte(androidVersion >> 16 & 0xff);
        b.appendByte(androidVersion >> 8 & 0xff);
        b.appendByte(androidVersion & 0xff);

        // Mask the payload with the 4 random prefix bytes
        for (int j = 4; j < b.length; j++) b.arr[j] = (byte) (b.arr[j] ^ b.arr[j % 4]);

        int randomSuffixLength = Util.random() % 100;
        for (int j = 0; j < randomSuffixLength; j++) {
            b.appendByte(Util.random());
        }
    }

    private void getStunRequest1(ByteArray b) {
        b.reset();

        if (!registrationFlag) {
            if (callState == CallState.INITIATING) {
                getStunInfo().isSwitchIpInvalid();
            }
        }
        byte m = (byte) (Util.random() % 25);
        m %= 10;

        boolean blRandom = true;

        if (m < 2) {
            b.appendByte(0x00);
            b.appendByte(0x01);
            blRandom = true;
        } else if (m < 4) {
            b.appendByte(0x00);
            b.appendByte(0x08);
            blRandom = true;
        } else if (m >= 6) {
            for (int j = 0; j < 4; j++) b.appendByte(Util.random() % 10);
            blRandom = false;
        } else {
            b.appendByte(0x00);
            b.appendByte(0x00);
            blRandom = true;
        }

        if (blRandom) {
            b.appendByte(Util.random() % 10);
            b.appendByte(Util.random() % 10);
        }

        for (int j = 4; j < 20; j++) b.appendByte(Util.random() % 100);

        b.appendByte(0x00);
        b.appendByte(0x03);
        b.appendByte(0x00);
        b.appendByte(0x04);
        b.appendByte(0x00);
        b.appendByte(0x00);
        b.appendByte(0x00);
        b.appendByte(0x00);

        if (getStunInfo().invalidSwitchIpAndPort()) {

            b.appendByte(-128);
            b.appendByte(0);
            b.appendByte((operatorCode.length >> 8) & 0xff);
            b.appendByte(operatorCode.length & 0xff);
            b.append(operatorCode);

            String operatorCode2 = mService.getPrimaryOperatorCode();

            if (operatorCode2.length() != 0) {
                b.appendByte(-128);
                b.appendByte(48);
                b.appendByte((operatorCode2.length() >> 8) & 0xff);
                b.appendByte(operatorCode2.length() & 0xff);
                b.append(operatorCode2);
            }
            b.appendByte(128);
            b.appendByte(7);
            b.appendByte(0x0);
            b.appendByte(0x1);
            b.appendByte((dT == DialerType.EXPRESS_PLATINUM || dT == DialerType.PLUS_PLATINUM ? 2 : 1) & 0xff);

            b.appendByte(144);
            b.appendByte(19);
            b.appendByte(0x0);
            b.appendByte(0x4);
            long crcValue = Util.getResourceChecksum(mContext);
            b.appendByte(crcValue >> 24 & 0xffL);
            b.appendByte(crcValue >> 16 & 0xffL);
            b.appendByte(crcValue >> 8 & 0xffL);
            b.appendByte(crcValue & 0xffL);

            b.appendByte(56);
            b.appendByte(0x0);
            b.appendByte(0x0);
            b.appendByte(0x4);
            int androidVersion = Build.VERSION.SDK_INT;
            b.appendByte(androidVersion >> 24 & 0xff);
            b.appendByte(androidVersion >> 16 & 0xff);
            b.appendByte(androidVersion >> 8 & 0xff);
            b.appendByte(androidVersion & 0xff);

            if (!imeiNumber.isEmpty()) {
                b.appendByte(144);
                b.appendByte(16);
                b.appendByte((imeiNumber.length >> 8) & 0xff);
                b.appendByte(imeiNumber.length & 0xff);
                b.append(imeiNumber);
            }

            b.appendByte(144);
            b.appendByte(17);
            ByteArray tempVersion = new ByteArray(getVersion());
            b.appendByte((tempVersion.length >> 8) & 0xff);
            b.appendByte(tempVersion.length & 0xff);
            b.append(tempVersion);
        }

        // Header bytes derived from the random prefix
        b.arr[5] = b.arr[0] > 10 ? (byte) 3 : (byte) 0xa9;
        b.arr[10] = b.arr[1] < 10 ? (byte) 0xa4 : (byte) 33;
        b.arr[13] = b.arr[2] > 15 ? (byte) 0 : 19;
        b.arr[18] = b.arr[3] > 25 ? (byte) 0xbe : 18;

        // Mask the payload with the 20-byte header
        for (int j = 20; j < b.length; j++) b.arr[j] = (byte) (b.arr[j] ^ b.arr[j % 20]);

        int randomSuffixLength = Util.random() % 50;
        for (int j = 0; j < randomSuffixLength; j++) {
            b.appendByte(Util.random());
        }
    }

    private boolean isDifferentCallId(ByteArray b) {
        ByteArray callIdValue = new ByteArray();
        b.getStrValueUptoSlashR("Call-ID: ", callIdValue, 150);
        return callIdValue.iTelStrstr(inviteCallIDStr) < 0;
    }

    public void runL(ByteArray mPacket, InetSocketAddress socketAddress) {
        ByteArray mPacketCopy = new ByteArray(mPacket);
        String responseAddress;

        Log.w("SIPProvider runL", "Got response from SERVER: " + socketAddress.toString());

        if (socketAddress.equals(autoSignUpAddress)) {
            processAutoSignUp(mPacketCopy.arr, mPacketCopy.length);
        }
        for (int i = 0; i < stunAddress.size(); i++) {
            responseAddress = socketAddress.getAddress().getHostAddress();
            if (responseAddress.equals(stunAddress.get(i).stunAddress.getAddress().getHostAddress())) {
                Log.i("SIPProvider", "Going to process stun response from: " + socketAddress.getAddress().getHostAddress() + " to port: " + socket.getLocalPort());
                processStunResponse(mPacketCopy.arr, mPacketCopy.length, stunMode, "UDP: " + socketAddress.getAddress().getHostAddress());
                stunAddress.get(i).m_recvCount++;
                stunAddress.get(i).m_lastRecvTime = System.currentTimeMillis();
                return;
            }
        }

        for (int i = 0; i < dnsServerListSize; i++) {
            if (socketAddress.equals(dnsServerAddress[i])) {
                processDNSResponse(mPacketCopy.arr, mPacketCopy.length);
                return;
            }
        }

        if (getStunInfo().getHeaderLength() > 0) stripEncoding(mPacketCopy);

        if (socketAddress.equals(smsAddress)) {
            processSmsResponse(mPacketCopy);
        }

        if (socketAddress.equals(balanceServerAddress)) {
            currentBalance = mPacketCopy.toString().replaceAll("[^0-9.-]", "");
            processBalanceResponse(mPacketCopy);
        } else if ((getStunInfo().useTCPforSignaling && tcpSocket != null) || (!(socketAddress.getAddress().getHostAddress().equals(switchAddress.getAddress().getHostAddress()) && socketAddress.getPort() >= getStunInfo().SWITCH_PORT
                && socketAddress.getPort() <= (getStunInfo().SWITCH_PORT + 100)))) {
            if (!getStunInfo().useTCPforSignaling || tcpSocket == null) {
                processSIPResponse(mPacketCopy);
            }
        } else {
            processSIPResponse(mPacketCopy);
        }

        if (socketAddress.equals(rateServerAddress)) {
            if (mPacketCopy.iTelStrstr("INFO") > 0) {
                processRateResponse(mPacketCopy);
            }
        }


    }

    // Handles an incoming SIP message: dispatches on its status code, CSeq method and request line.
    private void processSIPResponse(ByteArray message) {
        if (DEBUG) {
            Log.i("SIPProvider", "processSIPResponse : len: " + message.length + " message : " + message.toString() );
        }
        if(!userName.isEmpty() && !password.isEmpty() ) {
            int statusCode = 0;

            if(getStunInfo().byteSaver==2 &&  message.iTelStrstr("STUN2=")!=-1){
                if (DEBUG) {
                    Log.d("SIPProvider", "got stun2 from bs");
                }
                setStunMode(2);
                message.forward(6);
                processStunResponse(message.getBytes(),message.getLength(), stunMode,"ByteSaver");
                Log.d("SIPProvider", "RTP_HEADER from bs");
                return;
            }

            if (message.startsWith("SIP/2.0 ".getBytes())) {
                statusCode = ((message.getCharacterAt(8) - '0') * 100)
                        + ((message.getCharacterAt(9) - '0') * 10)
                        + (message.getCharacterAt(10) - '0');
            }


            if(getStunInfo().byteSaver==2 && message.getCharacterAt(11) == 'R' && message.getCharacterAt(12) == 'G' && message.getCharacterAt(13) == '2' ){
                if( statusCode == 200) {

                    parseMessageForBalance(message);
                    fireRegisteredEvent();
                    parseSigAdditionalIP(message);
                    return;
                }
                else if(statusCode == 403 || statusCode == 404 || statusCode == 408 || statusCode == 410 || statusCode == 480 || statusCode == 486 || statusCode == 488 || statusCode == 500 || statusCode == 501 || statusCode == 502 || statusCode == 503 || statusCode == 504 || statusCode == 603 || statusCode == 406){
                    onInvalidLogin();
                }
            }

            if (DEBUG) {
                Log.d("SIPProvider", "statusCode: " + statusCode);
            }
            buffer.reset();
            message.getStrUptoSlashR("CSeq:", buffer, 150);

            int idx = 0;
            while (idx < buffer.length && (buffer.arr[idx] < '0' || buffer.arr[idx] > '9'))
                idx++;
            int cseq = 0;
            while (idx < buffer.length && (buffer.arr[idx] >= '0' && buffer.arr[idx] <= '9'))
                cseq = cseq * 10 + buffer.arr[idx++]- '0';

            if (statusCode == 200) {
                if(buffer.iTelStrstr("REGISTER")>= 0){
                    Log.i("SIPProvider", "testing zipt got 200 for register ");
                    parseMessageForBalance(message);
                    fireRegisteredEvent();
                    getExpirationTime(message);
                }
                else if (buffer.iTelStrstr("INVITE")>= 0) {
                    Log.i("SIPProvider", "got 200 ok for invite");
                    if (isDifferentCallId(message))
                        return;
                    buffer.reset();
                    message.getStrValueUptoSlashR("To:",buffer, 300);
                    ByteArray sipID = new ByteArray(300);
                    buffer.getStrValueUptoSlashR("<sip:",sipID, 300);

                    toTag.reset();
                    sipID.getStrValueUptoSlashR("tag=",toTag , 74);

                    int i=sipID.iTelStrstr("@");
                    dialedNumber.reset();
                    dialedNumber.append(sipID, i);

                    ByteArray temp = new ByteArray();
                    message.getStrValueUptoSlashR("Call-ID: ",temp, 150);
                    // acknowledge the 200 OK
                    ack200okInvite(dialedNumber, toTag, cseq, message);
                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.INVITE);
                    getMediaIPAndPort(message);
                    route.reset();
                    message.getStrValueUptoSlashR("Record-Route: ",route,200);

                    Log.e("tag", "kelvar testing got 200");
                    callState = CallState._200_OK;
                    lastCallRate.reset();
                    talkTimeLeft.reset();
                    activePackageID.reset();
                    minInSec.reset();
                    if(message.getStrValueUptoSlashRFromBalance(new ByteArray("iTelSwitchPlus:"),buffer,256))
                    {
                        if(buffer.getStrValueUptoSlashR("Rate=", lastCallRate, 256))
                        {
                            for(int l = 0; l < lastCallRate.length; l++) {

                                if(lastCallRate.getCharacterAt(l) == (byte)' ') {
                                    lastCallRate.length = l;
                                    break;
                                }
                            }
                        }
                        if(buffer.getStrValueUptoSlashR("TalkTime=",talkTimeLeft , 256)) {

                            for (int l = 0; l < talkTimeLeft.length; l++) {
                                if (talkTimeLeft.getCharacterAt(l) == (byte) ' ') {
                                    talkTimeLeft.length = l;
                                    mService.showRemainingMinutes(talkTimeLeft.toString());
                                    break;
                                }
                            }
                        }
                        if(buffer.getStrValueUptoSlashR("packageID=",activePackageID , 256)) {
                            Log.d("SIPProvider", "packageID= found " + activePackageID.toString());
                            if(activePackageID.toString().length()>0)mService.showPackageId(activePackageID.toString());
                            for(int l = 0; l < activePackageID.length; l++) {
                                if(activePackageID.getCharacterAt(l) == (byte)' ') {
                                    activePackageID.length = l;
                                    Log.d("SIPProvider","showPackageId: " + activePackageID.toString());
                                    mService.showPackageId(activePackageID.toString());

                                    break;
                                }

                            }

                        }
                        if(buffer.getStrValueUptoSlashR("MinInSec=",minInSec , 256)) {
                            for(int l = 0; l < minInSec.length; l++) {

                                if(minInSec.getCharacterAt(l) == (byte)' ') {
                                    minInSec.length = l;
                                    break;
                                }
                            }
                        }
                    }
                    fireConnectedEvent();
                    mService.updateInfo("");
                    if(callType == 1) {
                        createVideoChannel(videoSocket, videoAddress);
                    }

                }
                else if (buffer.iTelStrstr("BYE")>= 0 || buffer.iTelStrstr("CANCEL")>= 0) {
                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.DISCONNECT);
                    if (isDifferentCallId(message))
                        return;

                    buffer.reset();
                    toTag.reset();
                    message.getStrValueUptoSlashR("To:",buffer, 300);
                    ByteArray callerID = new ByteArray(300);
                    buffer.getStrValueUptoSlashR("<sip:",callerID , 300);
                    callerID.getStrValueUptoSlashR("tag=", toTag, 74);

                    if (buffer.iTelStrstr("CANCEL") >= 0) {


                        ack200okInvite(dialedNumber ,toTag , cseq, message);
                    }

                    fireDisconnectedEvent();
                    route.reset();
                    contact.reset();
                }
                else if (buffer.iTelStrstr("PUBLISH")>= 0){

                    publishFlag = true;

                    Log.i("kelvar_zipt","testing zipt got 200 for publish ");
                    buffer.reset();
                    sipETag.reset();
                    message.getStrValueUptoSlashR("SIP-ETag:", sipETag, 300);
                    message.getStrValueUptoSlashR("Expires:",buffer ,300);
                    publishExpirationTime = buffer.toInteger();

                    if( message.iTelStrstr("X-iTelSwitchPlusProfilePicture")!=-1 ){
                        ByteArray url = new ByteArray();
                        message.getStrValueUptoSlashR("hash:",url,300);

                        mService.downloadProfilePicture(url.toString());
                    }

                    if( getStunInfo().IM && !subsciptionSent){
                        subscriberThread.start();
                        subsciptionSent = true;

                        messageProcessor.start();
                    }
                }
                else if( buffer.iTelStrstr("SUBSCRIBE") >= 0 ){
                    if( message.iTelStrstr("Event: Group Chat")!=-1) {
                        messageProcessor.PushFromRecvThread(message,buffer.toString() , statusCode,cseq, Message.MessageType.IM_200_OK_RECV, Message.MessageStatus.IM_GROUP_CREATE);
                    }
                    else{
                        buffer.reset();
                        message.getStrValueUptoSlashR("To: <sip:",buffer, 150);
                        int i = buffer.iTelStrstr("@");
                        ByteArray number = new ByteArray();
                        number.append(buffer, i);
                        subscriberThread.remove(cseq);

                        String num = number.toString();
                        subscriberThread.remove(cseq);
                        if( num.equals("*") )return;
                        if( num.equals("LISTED_IN_iTelSwitchPlusAdditionalToList") || DialerService.lastContact.contains(num) ){
                            if( !num.equals("LISTED_IN_iTelSwitchPlusAdditionalToList"))
                                mService.addSubsriber(num);
                            else{
                                buffer.reset();
                                message.getStrValueUptoSlashR("X-iTelSwitchPlusAdditionalToList: ", buffer, 150);
                                String regex = "<(.*?)>";
                                Pattern pattern = Pattern.compile(regex);
                                Matcher matcher = pattern.matcher(buffer.toString());
                                while(matcher.find()){
                                    String cnt = matcher.group(1);
                                    mService.addSubsriber(cnt);

                                }


                            }
                        }
                    }
                }
                else if(buffer.iTelStrstr("INFO")> 0){

                    if( message.iTelStrstr("Event: Group Chat") == -1) {

                        processRateResponse(message);
                    }
                    else{
                        messageProcessor.PushFromRecvThread(message, buffer.toString() , statusCode,cseq, Message.MessageType.IM_200_OK_RECV, Message.MessageStatus.IM_GROUP_QUERY);
                    }
                }
                else if( buffer.iTelStrstr("UPDATE")>= 0){
                    messageProcessor.PushFromRecvThread(message,buffer.toString() , statusCode,cseq, Message.MessageType.IM_200_OK_RECV,null);
                }
                else if( buffer.iTelStrstr("MESSAGE")> 0){
                    messageProcessor.PushFromRecvThread(message,buffer.toString() , statusCode,cseq, Message.MessageType.IM_200_OK_RECV, null);
                }
            }
            else if (statusCode == 100) {
                if( buffer.iTelStrstr("MESSAGE")>= 0) {
                    messageProcessor.PushFromRecvThread(message, buffer.toString(), statusCode, cseq, Message.MessageType.IM_100_TRYING,null);
                }
                else if( buffer.iTelStrstr("INVITE")>= 0) {
                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.INVITE);
                }
            }


            else if (message.startsWith("INVITE") ) {
                if (getStunInfo().allowIncomingCall && callState == CallState.INCOMING) {
                    buffer.reset();
                    message.getStrValueUptoSlashR("Call-ID: ",buffer, 150);

                    if (buffer.iTelStrstr(inviteCallIDStr)>=0) {
                        sendSIP183ProgressMessage(message);
                    } else {
                        sendBusyHere(message);
                    }

                }
                else if (voiceRunning && !sendRBTFlag){
                    buffer.reset();
                    message.getStrValueUptoSlashR("Call-ID: ",buffer, 150);
                    if (buffer.iTelStrstr(inviteCallIDStr) >= 0) {

                        sendOkMessage(message);
                    }
                    else {
                        sendBusyHere(message);
                    }
                }
                else if (DialerService.GSM_FLAG){
                    sendBusyHere(message);
                }
                else if (getStunInfo().allowIncomingCall && callState == CallState.READY) {
                    receivedDataCount = 0;
                    sentDataCount = 0;

                    buffer.reset();
                    ByteArray temp = new ByteArray(150);
                    message.getStrValueUptoSlashR("From:", temp,300);
                    temp.getStrValueUptoSlashR("<sip:", buffer ,300);
                    int u_idx = buffer.iTelStrstr("@");
                    if (u_idx < 0)
                        u_idx = buffer.iTelStrstr(":");
                    if (u_idx < 0)
                        u_idx = buffer.iTelStrstr(">");

                    if (u_idx < 0)
                        u_idx = buffer.iTelStrstr(";");

                    dialedNumber.reset();
                    dialedNumber.append(buffer, u_idx);

                    if (callLogEntry == null)
                        callLogEntry = new CallLogEntry();
                    callLogEntry.type = 1;
                    callLogEntry.number = dialedNumber.toString();
                    callLogEntry.time = System.currentTimeMillis();

                    toTag.reset();
                    toTag.append("999");
                    add3RandomDigit(toTag);
                    add3RandomDigit(toTag);

                    inviteFromTag.reset();
                    inviteFromTag.append("222");
                    add3RandomDigit(inviteFromTag);

                    inviteCallIDStr.reset();
                    message.getStrValueUptoSlashR("Call-ID: ",inviteCallIDStr, 150);

                    getMediaIPAndPort(message);

                    buffer.reset();
                    message.getStrValueUptoSlashR("Contact:",buffer, 200);
                    contact.reset();
                    buffer.getStrValueUptoSlashR(" <sip:",contact, 200);
                    route.reset();
                    message.getStrValueUptoSlashR("Record-Route: ",route,200);

                    callState = CallState.INCOMING;

                    if (mediaIP.length > 0 && mediaPort > 0){
                        voiceRunning = false;
                    }

                    cancelInviteSequence = cseq;
                    incomingCallInviteMessage = new ByteArray(message.length);
                    incomingCallInviteMessage.copy(message);

                    sendSIP183ProgressMessage(message);

                    lastCallRate.reset();
                    talkTimeLeft.reset();
                    activePackageID.reset();
                    minInSec.reset();
                    if(message.getStrValueUptoSlashRFromBalance(new ByteArray("iTelSwitchPlus:"),buffer,256))
                    {
                        if(buffer.getStrValueUptoSlashR("Rate=", lastCallRate, 256))
                        {
                            for(int l = 0; l < lastCallRate.length; l++) {

                                if(lastCallRate.getCharacterAt(l) == (byte)' ') {
                                    lastCallRate.length = l;
                                    break;
                                }
                            }
                        }
                        if(buffer.getStrValueUptoSlashR("TalkTime=",talkTimeLeft , 256)) {

                            for (int l = 0; l < talkTimeLeft.length; l++) {
                                if (talkTimeLeft.getCharacterAt(l) == (byte) ' ') {
                                    talkTimeLeft.length = l;
                                    break;
                                }
                            }
                        }
                        if(buffer.getStrValueUptoSlashR("packageID=",activePackageID , 256)) {
                            Log.d("SIPProvider", "packageID= found " + activePackageID.toString());
                            if(activePackageID.toString().length()>0)mService.showPackageId(activePackageID.toString());
                            for(int l = 0; l < activePackageID.length; l++) {
                                if(activePackageID.getCharacterAt(l) == (byte)' ') {
                                    activePackageID.length = l;
                                    Log.d("SIPProvider","showPackageId: " + activePackageID.toString());
                                    mService.showPackageId(activePackageID.toString());
                                    break;
                                }

                            }

                        }
                        if(buffer.getStrValueUptoSlashR("MinInSec=",minInSec , 256)) {
                            for(int l = 0; l < minInSec.length; l++) {

                                if(minInSec.getCharacterAt(l) == (byte)' ') {
                                    minInSec.length = l;
                                    break;
                                }
                            }
                        }
                    }


                    fireConnectedEvent();

	                mService.startRinging();
	                if (callType == 0) {
                        mService.startCallActivity("incoming", dialedNumber.toString());
	                }
	                sendRBTFlag = true;

	                mService.updateCallStatus( mService.getSipString( 6 ) );
	                mService.updateNumber(dialedNumber.toString());
                }
            }

            else if ( message.startsWith("NOTIFY")) {
                if( getStunInfo().IM ){
                    try{
                        ByteArray number = new ByteArray(500);
                        ByteArray Event = new ByteArray();
                        ByteArray Accept = new ByteArray();
                        ByteArray note = new ByteArray(500);
                        ByteArray imStat = new ByteArray();
                        ByteArray cont = new ByteArray();
                        ByteArray subState = new ByteArray();
                        ByteArray open = new ByteArray();


                        ByteArray num = new ByteArray(500);
                        num.reset();
                        message.getStrValueUptoSlashR("From: ",num,500);
                        num.forward(num.iTelStrstr("<sip:"));
                        num.forward(5);
                        int i = num.iTelStrstr("@");
                        number.append(num,i);

                        String number1 =number.toString();

                        Log.i("SIPProvider", "got notify: number "+number1);
                        Log.i("SIPProvider", "got notify: msg "+message);
                        mService.addSubsriber(number1);

                        message.getStrValueUptoSlashR("Event: ",Event,100);
                        message.getStrValueUptoSlashR("Content-Type: ",Accept,100);
                        num.reset();
                        message.getStrValueUptoSlashR("Subscription-State: ",num,150);
                        i=num.iTelStrstr(";");
                        subState.append(num,i);

                        if( message.iTelStrstr("<icon>")!=-1 ){
                            ByteArray url = new ByteArray();
                            message.getStrValueUptoSlashR("hash:",url,150);

                            String hash = url.toString().replaceAll("</icon>","");
                            mService.downloadProfilePicture(number1,hash);
                        }

                        if( Event.equals(new ByteArray("presence"))){
                            if(Accept.equals(new ByteArray("application/pidf+xml"))){
                                num.reset();
                                message.getStrValueUptoSlashR("<note>",num,500);
                                i=num.iTelStrstr("</note>");
                                if(i!=-1){
                                    note.append(num,i);
                                }
                                else{
                                    note.append("");
                                }

                                num.reset();
                                message.getStrValueUptoSlashR("<im:im>",num,150);
                                i=num.iTelStrstr("</im:im>");
                                if(i!=-1){
                                    imStat.append(num,i);
                                }
                                else{
                                    imStat.append("");
                                }

                                num.reset();
                                message.getStrValueUptoSlashR("<basic>",num,150);
                                i=num.iTelStrstr("</basic>");
                                if(i!=-1){
                                    open.append(num,i);
                                }
                                else{
                                    open.append("");
                                }

                                num.reset();
                                message.getStrValueUptoSlashR("<cotnact priority=\"1\">>",num,150);
                                i=num.iTelStrstr("</contact>");
                                if(i!=-1){
                                    cont.append(num,i);
                                }
                                else{
                                    cont.append("");
                                }

                                int state = 0;
                                if(open.equals(new ByteArray("open"))){
                                    if(imStat.equals(new ByteArray("busy"))){
                                        state = 2;
                                        if(note.toString().length()==0){
                                            note = new ByteArray("Busy");
                                        }
                                    }
                                    else if(imStat.equals(new ByteArray("away"))){
                                        state = 3;
                                        if(note.toString().length()==0){
                                            note = new ByteArray("Away");
                                        }
                                    }
                                    else {
                                        state = 1;
                                        if(note.toString().length()==0){
                                            note = new ByteArray("Available");
                                        }
                                    }
                                }
                                else if(open.equals(new ByteArray("closed"))){
                                    state = 4;
                                }
                                mService.updatePresenceState(number.toString(), state, note.toString());
                                sendOkMessage(message);
                            }
                        }
                        else{
                            sendOkMessage(message);
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                else
                    sendOkMessage(message);
            }

            else if ( message.startsWith("UPDATE") ) {

                Message.MessageStatus status = Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE;

                if(message.iTelStrstr("X-Member-Status: 1")>=0) status = Message.MessageStatus.IM_GROUP_UPDATE_ADD;
                else if(message.iTelStrstr("X-Member-Status: 0")>=0) status = Message.MessageStatus.IM_GROUP_UPDATE_REMOVE;
                messageProcessor.PushFromRecvThread(message,buffer.toString() , statusCode,cseq, Message.MessageType.IM_GROUP_UPDATE_RECV,status);
            }

            else if (message.startsWith("MESSAGE")) {
                messageProcessor.PushFromRecvThread(message,buffer.toString() , statusCode ,cseq, Message.MessageType.IM_RECEIVE, null);
            }
            else if( message.startsWith("SUBSCRIBE")){

                Message.MessageStatus status = Message.MessageStatus.IM_GROUP_CREATE;
                if( message.iTelStrstr("Expires:0")!=-1) status =  Message.MessageStatus.IM_GROUP_LEAVE;
                messageProcessor.PushFromRecvThread(message,buffer.toString() , statusCode,cseq, Message.MessageType.IM_GROUP_SUBSCRIBE_RECV,status );
            }
            else if( message.startsWith("ACK")){

                if( !isDifferentCallId(message) ){
                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.ACCEPT);
                }
                messageProcessor.PushFromRecvThread(message,buffer.toString() , statusCode,cseq, Message.MessageType.IM_ACK_RECV,null);
            }

            else if ( message.startsWith("OPTIONS") ) {
                sendOkMessage(message);
            }
            else if ( message.startsWith("INFO") ) {
                sendOkMessage(message);
            }
            else if (	statusCode == 180 || statusCode == 183 ) {
                if( callState==CallState.INCOMING ){
                    // ignored while ringing
                    return;
                }


                if( buffer.iTelStrstr("INVITE")>= 0) {

                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.INVITE);
                    if (isDifferentCallId(message))
                        return;
                    getMediaIPAndPort(message);

                    buffer.reset();
                    message.getStrValueUptoSlashR("To: <sip:",buffer, 300);
                    toTag.reset();
                    buffer.getStrValueUptoSlashR("tag=",toTag , 74);
                    int i=buffer.iTelStrstr("@");
                    dialedNumber.reset();
                    dialedNumber.append(buffer, i);

                    callState = callState.getCallState(statusCode);
                    mService.updateCallStatus(mService.getSipString(8));

                    // play the local ringback tone only when no media address was received
                    if( mediaIP.length > 0 && mediaPort!=0 ){
                        playRBTFlag = false;
                    }
                    else{
                        playRBTFlag = true;
                    }
                    Log.w("SIPProvider", "GOT INVITE "+statusCode+" & Play local rbt: "+playRBTFlag);


                    lastCallRate.reset();
                    talkTimeLeft.reset();
                    activePackageID.reset();
                    minInSec.reset();
                    if(message.getStrValueUptoSlashRFromBalance(new ByteArray("iTelSwitchPlus:"),buffer,256))
                    {
                        if(buffer.getStrValueUptoSlashR("Rate=", lastCallRate, 256))
                        {
                            for(int l = 0; l < lastCallRate.length; l++) {

                                if(lastCallRate.getCharacterAt(l) == (byte)' ') {
                                    lastCallRate.length = l;
                                    break;
                                }
                            }
                        }
                        if(buffer.getStrValueUptoSlashR("TalkTime=",talkTimeLeft , 256)) {

                            for (int l = 0; l < talkTimeLeft.length; l++) {
                                if (talkTimeLeft.getCharacterAt(l) == (byte) ' ') {
                                    talkTimeLeft.length = l;
                                    mService.showRemainingMinutes(talkTimeLeft.toString());
                                    break;
                                }
                            }
                        }
                        if(buffer.getStrValueUptoSlashR("packageID=",activePackageID , 256)) {
                            Log.d("SIPProvider", "packageID= found " + activePackageID.toString());
                            if(activePackageID.toString().length()>0)mService.showPackageId(activePackageID.toString());
                            for(int l = 0; l < activePackageID.length; l++) {
                                if(activePackageID.getCharacterAt(l) == (byte)' ') {
                                    activePackageID.length = l;
                                    Log.d("SIPProvider","showPackageId: " + activePackageID.toString());
                                    break;
                                }

                            }

                        }
                        if(buffer.getStrValueUptoSlashR("MinInSec=",minInSec , 256)) {
                            for(int l = 0; l < minInSec.length; l++) {

                                if(minInSec.getCharacterAt(l) == (byte)' ') {
                                    minInSec.length = l;
                                    break;
                                }
                            }
                        }
                    }


                    fireConnectedEvent();

                    if(callType == 1) {
                        createVideoChannel(videoSocket, videoAddress);
                    }
                }
            }

            else if (message.startsWith("BYE sip:") || message.startsWith("CANCEL sip:")) {

                if(message.startsWith("BYE sip:")) {
                    if (isDifferentCallId(message))
                        return;

                    sendOkMessage(message);
                }else{
                    if (isDifferentCallId(message))
                        return;

                    sendOkMessage(message);
                    sendSIP487RequestTerminated(message, cseq);
                }
                fireDisconnectedEvent();
            }
            else if( statusCode == 487 ) {
                if (isDifferentCallId(message))
                    return;

                buffer.reset();
                message.getStrValueUptoSlashR("To:",buffer, 300);
                ByteArray callerID = new ByteArray(300);
                buffer.getStrValueUptoSlashR("<sip:",callerID , 300);

                toTag.reset();
                callerID.getStrValueUptoSlashR("tag=", toTag, 74);
                ack200okInvite(dialedNumber, toTag, cseq, message);
                fireDisconnectedEvent();
            }
            else if (statusCode == 400 || statusCode == 403
                    || statusCode == 404 || statusCode == 406
                    || statusCode == 408 || statusCode == 410 || statusCode == 480 || statusCode == 484
                    || statusCode == 486 || statusCode == 488 || statusCode == 500 || statusCode == 501
                    || statusCode == 502 || statusCode == 503 || statusCode == 504 || statusCode == 603 )
            {
                if( buffer.iTelStrstr("INVITE") >= 0 ) 	{

                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.INVITE);
                    if (isDifferentCallId(message))
                        return;

                    buffer.reset();
                    message.getStrValueUptoSlashR("To: <sip:",buffer, 150);

                    toTag.reset();
                    buffer.getStrValueUptoSlashR("tag=",toTag , 74);
                    int i=buffer.iTelStrstr("@");
                    dialedNumber.reset();
                    dialedNumber.append(buffer, i);


                    sendAckMessage(dialedNumber, cseq, message);
                    ByteArray temp = new ByteArray();
                    message.getStrValueUptoSlashR("Call-ID: ",temp, 150);
                    Log.e("SIPProvider", "Call Error: " + message.toString());
                    if( statusCode==486 || statusCode==480 ){
                        Log.i("fanytel-userbusy", "send user busy status");
                        mService.updateCallStatus("User Busy");
                    }

                    fireDisconnectedEvent();
                    ByteArray errorReason = new ByteArray(300);
                    message.getStrValueUptoSlashR("Reason: SIP",errorReason, 300);
                    if (errorReason.length>0){
                        Log.i("tamsin","failedReason = " + errorReason.toString());
                        if(errorReason.iTelStrstr("Account Blocked") >= 0){
                            Log.i("tamsin", "Display account blocked popup");
                            mService.showAccountBlockPopup();
                        }
                    }
                    callState = CallState.READY;

                }
                else if (buffer.iTelStrstr("MESSAGE")>=0){
                    messageProcessor.PushFromRecvThread(message, buffer.toString(), statusCode, cseq, Message.MessageType.IM_404_NOT_FOUND,null);
                }
                else if( buffer.iTelStrstr("UPDATE") >= 0 ){
                    messageProcessor.PushFromRecvThread(message, buffer.toString(), statusCode, cseq, Message.MessageType.IM_404_NOT_FOUND, null);
                }
                else if( buffer.iTelStrstr("INFO") >= 0 ){
                    if( message.iTelStrstr("Event: Group Chat")!=-1)
                        messageProcessor.PushFromRecvThread(message, buffer.toString(), statusCode, cseq, Message.MessageType.IM_404_NOT_FOUND, null);
                }
                else if( buffer.iTelStrstr("REGISTER")>=0 && statusCode!=484 ){
                    onInvalidLogin();
                }
                else if (buffer.iTelStrstr("BYE")>= 0){
                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.DISCONNECT);
                    sendByeMessage();
                }
                else if( buffer.iTelStrstr("SUBSCRIBE") >= 0 ){
                    if(message.iTelStrstr("Event: Group Chat")!=-1) {
                        messageProcessor.PushFromRecvThread(message, buffer.toString(), statusCode, cseq, Message.MessageType.IM_404_NOT_FOUND, null);
                    }
                    else{
                        subscriberThread.remove(cseq);
                    }
                }
            }
            else if  (statusCode == 401 || statusCode == 407) {

                if( DEBUG ){
                    Log.d("SIPProvider", "statusCode == 401 || statusCode == 407");
                }

                int Challenge_Mode= -1;
                if(buffer.iTelStrstr("REGISTER")>= 0){
                    isChallengingReg = true;
                    Challenge_Mode = 0;
                }
                else if(buffer.iTelStrstr("INVITE")>= 0){
                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.INVITE);
                    isChallengingInvite = true;
                    Challenge_Mode = 1;
                }
                else if(buffer.iTelStrstr("BYE")>= 0){
                    icr.onSuccessfulResponse(InCallRetransmissionThread.State.DISCONNECT);
                    isChallengingBye = true;
                    Challenge_Mode = 2;
                }
                else if (buffer.iTelStrstr("PUBLISH")>= 0) {
                    Challenge_Mode = 3;
                }

                ByteArray tempBuffer = new ByteArray();


                tempBuffer.reset();
                message.getStrValueUptoSlashR("realm=", tempBuffer, 256);
                if(tempBuffer.getCharacterAt(0)==(byte)0x22)
                    tempBuffer.increment();
                int i =  tempBuffer.iTelStrstr("\"");
                if(i<0) {
                    i = tempBuffer.iTelStrstr(",");
                }
                realm.reset();
                realm.append(tempBuffer, i);

                opaque.reset();
                tempBuffer.reset();
                if (message.getStrValueUptoSlashR("opaque=", tempBuffer, 256)) {
                    if(tempBuffer.getCharacterAt(0)==(byte)0x22)
                        tempBuffer.increment();
                    i = tempBuffer.iTelStrstr("\"");
                    if(i<0) {
                        i = tempBuffer.iTelStrstr(",");
                    }

                    opaque.reset();
                    opaque.append(tempBuffer, i);
                }



                tempBuffer.reset();
                message.getStrValueUptoSlashR("nonce=", tempBuffer, 256);
                if(tempBuffer.getCharacterAt(0)==(byte)0x22)
                    tempBuffer.increment();
                i = tempBuffer.iTelStrstr("\"");
                if(i<0) {
                    i = tempBuffer.iTelStrstr(",");
                }

                nonce.reset();
                nonce.append(tempBuffer, i);
                qop.reset();
                tempBuffer.reset();
                if(message.getStrValueUptoSlashR("qop=", tempBuffer, 256)) {
                    if(tempBuffer.getCharacterAt(0)==(byte)0x22)
                        tempBuffer.increment();
                    i = tempBuffer.iTelStrstr("\"");
                    if(i<0) {
                        i = tempBuffer.iTelStrstr(",");
                    }
                    qop.reset();
                    qop.append(tempBuffer, i);
                }

                if(Challenge_Mode == 0) {

                    Challenge_ModeReg = statusCode;

                    registrationRealm.copy(realm);
                    registrationNonce.copy(nonce);
                    registrationQop.copy(qop);
                    registrationOpaque.copy(opaque);

                    registration(registrationExpirationTime);

                }
                else if(Challenge_Mode == 3){
                    isChallengeinPublish = true;
                    Challenge_ModePub = statusCode;
                    publishRealm.copy(realm);
                    publishNonce.copy(nonce);
                    publishQop.copy(qop);
                    publishOpaque.copy(opaque);
                    sendPublishChalengeResponse();

                }
                else if(Challenge_Mode == 1){
                    inviteRealm.copy(realm);
                    inviteNonce.copy(nonce);
                    inviteQop.copy(qop);
                    inviteOpaque.copy(opaque);

                    buffer.reset();
                    message.getStrValueUptoSlashR("To: <sip:",buffer, 200);
                    toTag.reset();
                    buffer.getStrValueUptoSlashR("tag=",toTag , 74);

                    buffer.reset();
                    message.getStrValueUptoSlashR("branch=",buffer, 99);
                    i = buffer.iTelStrstr(";");
                    branch.reset();
                    branch.append(buffer, i);

                    Challenge_ModeInvite = statusCode;
                    inviteWithChallengeResponse(cseq,branch );
                }
                else if(Challenge_Mode == 2){
                    Challenge_ModeBye = statusCode;
                    inviteRealm.copy(realm);
                    inviteNonce.copy(nonce);
                    inviteQop.copy(qop);
                    inviteOpaque.copy(opaque);

                    sendByeMessage();
                }

            }
            else if( statusCode == 423 ){
                if( buffer.iTelStrstr("REGISTER")>= 0) {
                    getExpirationTime(message);
                    iSIPRegistration.delayStartRegistration( 0 );
                }
            }
            return;
        }
        Log.i("SIPProvider", "processSIPResponse : userName and password empty found ");
    }

	private void parseSigAdditionalIP(ByteArray msg){
		if(getStunInfo().enableSocialBypass==1){
			if( msg.iTelStrstr("SIG_IP ")!=-1){
				additionalSignalingAddress.clear();
				ByteArray temp = msg.readOnlyCopy();
				allocatedBuffer.reset();

				temp.forward(temp.iTelStrstr(new ByteArray("SIG_IP ")));
				while (temp.getStrUptoSlashR(new ByteArray("SIG_IP "), allocatedBuffer, 150)) {
					try {

						temp.forward(allocatedBuffer.length);
						allocatedBuffer.forward("SIG_IP ".length());
						String [] s=allocatedBuffer.toString().split(":");
						additionalSignalingAddress.add(new InetSocketAddress(s[0], Integer.parseInt(s[1])));
						allocatedBuffer.reset();

					}catch (Exception e){

					}
				}
				Log.d("SIG_IP","Count: "+additionalSignalingAddress.size());
			}
		}

	}


	private void onInvalidLogin() {
		mService.updateRegistrationImage(false);
		mService.updateDisplayStatus(mService
				.getSipString(7));
		mService.updateInfo("");
		callState = CallState.INITIATING;
		pauseRegistration();
	}

	private void parseMessageForBalance(ByteArray msg) {
		boolean valid = false;
		balance.reset();
		currency.reset();
		balanceBuffer.reset();
		if (msg.getStrValueUptoSlashRFromBalance(new ByteArray("iTelSwitchPlus:"), balanceBuffer, 256)) {
			if (balanceBuffer.getStrValueUptoSlashR(
					"Total-Limit=", balance,
					256)) {
				for (int i = 0; i < balance.length; i++) {
					if (balance.getCharacterAt(i) == ' ') {
						balance.length = i;
						break;
					}
				}
			}	
			balanceBuffer.getStrValueUptoSlashR("Currency=", currency, 256);
			if (DEBUG) Log.i("BalanceDebug", "the balance is " + balanceBuffer.toString());
			valid = true;
			gotBalanceFromItelSwitchPlus = true;
		} else if (msg.getStrValueUptoSlashR("PortaBilling:", balanceBuffer, 256)) {
			if (balanceBuffer.getStrValueUptoSlashR(
					"available-funds:", balance,
					256)) {
				for (int i = 0; i < balance.length; i++) {
					if (balance.getCharacterAt(i) == ' ') {
						balance.length = i;
						break;
					}
				}
			}	
			balanceBuffer.getStrValueUptoSlashR("Currency=", currency, 256);
			valid = true;
		}
		else if (msg.getStrValueUptoSlashR(
				"Server: VoizBridge Agent",
				balanceBuffer, 256)) {
			if (balanceBuffer.getStrValueUptoSlashR(
					"Balance:", balance,
					256)) {
				for (int i = 0; i < balance.length; i++) {
					if (balance.getCharacterAt(i) == ' ') {
						balance.length = i;
						break;
					}
				}
			}	
			balanceBuffer.getStrValueUptoSlashR("Currency=", currency, 256);
			valid = true;
		}


		if (balance.length == 0) {
			if (msg.getStrValueUptoSlashR(
					"Balance:", balance,
					256)) {
				for (int i = 0; i < balance.length; i++) {
					if (balance.getCharacterAt(i) == ' ') {
						balance.length = i;
						break;
					}
				}
				valid = true;
			}
		}
		if (currency.length == 0) {
			if (valid) {
				msg.getStrValueUptoSlashR(
						"Currency:", currency,
						256);
			}
		}

		if (balance.length == 0) {
			valid = false;
		}

		currentBalance = this.balance.toString();
		currentCurrency = this.currency.toString();

		if (valid) {
			DecimalFormat formatter = new DecimalFormat("#0.00");
			String balance_string = formatter.format(Double.parseDouble(balance
					.toString()));
			balanceBuffer.reset();
			balanceBuffer.append("$ " ).append(balance_string );	
			processBalanceResponse(balanceBuffer);
		}

		if (previousBalance != null && previousBalance.length() != 0) {
			try {
				lastCallCost = Float.toString(Float
						.parseFloat(currentBalance)
						- Float.parseFloat(previousBalance));
			} catch (NumberFormatException e) {
				Log.e("SIPProvider", e.getMessage());
			}
			previousBalance = "";
		}
	}

	private void getMediaIPAndPort(ByteArray msg) {
		if (msg.iTelStrstr("c=IN IP4 ") == -1) {
			return;
		}
		callType = 0;
		mediaIP.reset();
		msg.getStrValueUptoSlashR("c=IN IP4 ", mediaIP, 16);

		ByteArray temp = new ByteArray(150);
		msg.getStrValueUptoSlashR("m=audio ", temp, 149);

		int oldMediaPort = mediaPort;
		mediaPort = 0;
		for (int i = 0; i < temp.length; i++) {
			if (temp.charAt(i) < '0' || temp.charAt(i) > '9') {
				break;
			}
			mediaPort = mediaPort * 10 + temp.charAt(i) - '0';
		}
		if (mediaPort != oldMediaPort) {
			mediaAddress = new InetSocketAddress(mediaIP.toString(), mediaPort);
			iMediaDataSend.updateMediaAddress();
		}

		if (msg.iTelStrstr("a=rtpmap:96 telephone-event/8000") != -1) {
			dtmfPayloadType = 96;
		} else {
			dtmfPayloadType = 101;
		}
		if (DEBUG)
			Log.e("SIPProvider", "mediaIP: " + mediaIP + " mediaPort: "
					+ mediaPort);
		if(getStunInfo().enableSocialBypass==1){
			if (msg.iTelStrstr("MEDIA_IP ") != -1) {//Got multiple Media
				socialBypassMediaAddress.clear();
				ByteArray temp1 = msg.readOnlyCopy();
				allocatedBuffer.reset();

				temp1.forward(temp1.iTelStrstr(new ByteArray("MEDIA_IP ")));
				while (temp1.getStrUptoSlashR(new ByteArray("MEDIA_IP "), allocatedBuffer, 150)) {

					temp1.forward(allocatedBuffer.length);
					allocatedBuffer.forward("MEDIA_IP ".length());
					try {
						String [] s=allocatedBuffer.toString().split(":");
						socialBypassMediaAddress.add(new InetSocketAddress(s[0], Integer.parseInt(s[1])));
					} catch (Exception e) {

					}
					allocatedBuffer.reset();
				}
				socialBypassMediaAddress.add(mediaAddress);

			}
		}

		if(getStunInfo().enableSocialBypass==1){
			if (msg.iTelStrstr("INCOMING_MEDIA ") != -1) {//Got incoming media IP including NAT ip and public ips
				incomingMediaAddress.clear();
				ByteArray temp2 = msg.readOnlyCopy();
				Log.d("md1","Got multiple incoming media ip");
				allocatedBuffer.reset();

				temp2.forward(temp2.iTelStrstr(new ByteArray("INCOMING_MEDIA ")));
				while (temp2.getStrUptoSlashR(new ByteArray("INCOMING_MEDIA "), allocatedBuffer, 150)) {

					temp2.forward(allocatedBuffer.length);
					allocatedBuffer.forward("INCOMING_MEDIA ".length());
					try {
						String [] s=allocatedBuffer.toString().split(":");
						incomingMediaAddress.add(new InetSocketAddress(s[0], Integer.parseInt(s[1])));
					} catch (Exception e) {

					}
					allocatedBuffer.reset();
				}

				if(incomingMediaAddress.size()>0){
					iMediaDataRecv.setNATMediaEnble(true);

				}
			}
		}

	}

	private void loadStunServers() {
		sendMessageBuffer.reset();
		int readLength = Util.readFromFile(mService, "STUN.txt",
				sendMessageBuffer.arr);
		boolean DNS_LOADED = false;
		if (readLength > 0) {
			DNS_LOADED = true;
			sendMessageBuffer.length = readLength;
		}
		stunAddress.clear();
		// The setting provisioning.servers (ip:port,...) replaces the built-in and saved servers.
		String provisioningServers = System.getProperty("provisioning.servers");
		if (provisioningServers != null) {
			for (String s : provisioningServers.split(",")) {
				String[] ipport = s.split(":");
				stunAddress.add(new StunAddresss(ipport[0].trim(), Integer.parseInt(ipport[1].trim())));
			}
			stunServerIndex = Util.random() % (stunAddress.size());
			return;
		}
		switch (SIPProvider.dT) {
		case EXPRESS_PLATINUM:
			stunAddress.add(new StunAddresss("203.0.113.6", 13548));
			stunAddress.add(new StunAddresss("203.0.113.7", 58));
			stunAddress.add(new StunAddresss("203.0.113.8", 35));
			stunAddress.add(new StunAddresss("203.0.113.9", 5248));
			break;
		case EXPRESS_GOLD:
			stunAddress.add(new StunAddresss("203.0.113.2", 63));
			stunAddress.add(new StunAddresss("203.0.113.3", 1814));
			stunAddress.add(new StunAddresss("203.0.113.4", 40012));
			stunAddress.add(new StunAddresss("203.0.113.5", 75));
			break;
		case PLUS_PLATINUM:
			stunAddress.add(new StunAddresss("203.0.113.10", 53));
			stunAddress.add(new StunAddresss("203.0.113.11", 50121));
			stunAddress.add(new StunAddresss("203.0.113.12", 25));
			stunAddress.add(new StunAddresss("203.0.113.13", 45));
			stunAddress.add(new StunAddresss("203.0.113.14", 110));
			stunAddress.add(new StunAddresss("203.0.113.15", 100));
			break;
		case PLUS_GOLD:
			stunAddress.add(new StunAddresss("203.0.113.10", 53));
			stunAddress.add(new StunAddresss("203.0.113.11", 50121));
			stunAddress.add(new StunAddresss("203.0.113.12", 25));
			stunAddress.add(new StunAddresss("203.0.113.13", 45));
			stunAddress.add(new StunAddresss("203.0.113.14", 110));
			stunAddress.add(new StunAddresss("203.0.113.15", 100));
			break;
		case TEST:
			stunAddress.add(new StunAddresss("203.0.113.1", 120));
			break;
		default:
			break;
		}

		if (DNS_LOADED) {
			if (DEBUG)
				Log.i("loadStunServers", "DNS IP: ************************");
			// Each record: one length byte, then decimal IP digits, then a 2-byte big-endian port
			int strIndex = 0;
			while (strIndex < readLength) {
				int pos = strIndex + 1;
				strIndex = (sendMessageBuffer.arr[strIndex] & 0xFF) + pos;
				if (strIndex > readLength) {
					break;
				}
				int ip = 0;
				for (; pos < strIndex - 2; pos++) {
					ip = ip * 10 + sendMessageBuffer.arr[pos] - '0';
				}
				int port = ((sendMessageBuffer.arr[pos] & 0xFF) << 8)
						| (sendMessageBuffer.arr[pos + 1] & 0xFF);
				if (ip != 0 && port != 0) {
					stunAddress.add(new StunAddresss(Util.getIpFromInt(ip), Math.abs(port)));
					if (DEBUG)
						Log.i("loadStunServers",
								"DNS IP: " + Util.getIpFromInt(ip) + ":"
										+ Math.abs(port));
					if(dnsProvisionigIPs.contains(ip)==false){
						dnsProvisionigIPs.add(ip);
					}
				}
			}
		}

		sendMessageBuffer.reset();
		int re = Util.readFromFile(mService, "FB_PROV_IP.txt", sendMessageBuffer.arr);
		if(re > 0) {
			String contentOfFile = new String(sendMessageBuffer.arr).trim();
			String[] arr = contentOfFile.split("[\\r\\n]+");
			for (String s : arr) {
				try {
					String[] ipport = s.split(Pattern.quote(":"));
					String ip = ipport[0].trim();
					int port = Integer.parseInt(ipport[1].trim());
					stunAddress.add(new StunAddresss(ip, port));
					if (DEBUG)
						Log.i("loadStunServers", "FB IP: " + ip + ":" + port);
				}catch (Exception e){
					e.printStackTrace();
				}
			}

		}

		stunServerIndex = Util.random() % (stunAddress.size());
	}

	private void restartSignalingSocket(int rangeGroup) {
		socket = null;
		socketResetCount++;
		if(rangeGroup==1) {
			localPort = Util.random() % 20000 + 15000;
		}
		else {
			localPort = Util.random() % 1000 + 44000;
		}
		Log.d("change socket", "Closing socket.and opening socket" + localPort);
		while (socket == null || localPort == localMediaPort) {
			try {
				socket = new DatagramSocket(localPort);
				socket.setSoTimeout(60000);
			} catch (SocketException e) {
				if(rangeGroup == 1){
					localPort = Util.random() % 20000 + 15000;
				}else {
					localPort = Util.random() % 1000 + 44000;
				}
			}
		}
		if (mainReceiver == null) {
			mainReceiver = new SIPRecvThread[2];
		}
		if ((mainReceiver[socketResetCount&1] != null)
				&&(mainReceiver[socketResetCount&1].isAlive())) {
			mainReceiver[socketResetCount&1].changeSocket(socket,true);
		} else {
			mainReceiver[socketResetCount&1] = new SIPRecvThread("SIPRecvThread_"+(socketResetCount&1),
					socket);
			mainReceiver[socketResetCount&1].start();
		}
	}

	public void startTCPReceiver(boolean isRestart) {
		if (REGISTERED_USING_TLS) {
			return;
		}
		tcpReiverChangeCount++;
		try {
			if (getStunInfo().useXorEncoding) {
				switchAddress = new InetSocketAddress(switchAddress.getAddress(),
						getStunInfo().SWITCH_PORT + 22);
			} else {
				switchAddress = new InetSocketAddress(switchAddress.getAddress(),
						getStunInfo().SWITCH_PORT + 1);
			}
			tcpSocket = new Socket();
			tcpSocket.connect(switchAddress, 10000);
			if (!tcpSocket.getTcpNoDelay()) {
				tcpSocket.setTcpNoDelay(true);
			}
			if(DEBUG)Log.w("SIPProvider", "Created new Socket at Remote Address: "
					+ tcpSocket.getRemoteSocketAddress() + " Local Address: "
					+ tcpSocket.getLocalSocketAddress());

			if (mainReceiverTCP == null) {// first TCP socket
				mainReceiverTCP = new SIPRecvThreadTCP[2];
			}

			// reuse the live receiver or start a new one
			if ((mainReceiverTCP[tcpReiverChangeCount&1] != null)
					&&(mainReceiverTCP[tcpReiverChangeCount&1].isAlive())) {
				mainReceiverTCP[tcpReiverChangeCount&1].changeSocket(tcpSocket, isRestart,"");
			} else {
				mainReceiverTCP[tcpReiverChangeCount&1] = new SIPRecvThreadTCP("mainReceiverTCP_"+(tcpReiverChangeCount&1),
						tcpSocket);
				mainReceiverTCP[tcpReiverChangeCount&1].start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startTLSReceiver(boolean isRestart) {
		try {
			if (getStunInfo().useXorEncoding) {
				switchAddress = new InetSocketAddress(switchAddress.getAddress(),
						getStunInfo().SWITCH_PORT + 22);
			} else {
				switchAddress = new InetSocketAddress(switchAddress.getAddress(),
						getStunInfo().SWITCH_PORT + 1);
			}
			tlsSocket = new PseudoTLSSocket();
			tlsSocket.connect(switchAddress, 10000);
			// reuse the existing receiver or start a new one
			if (mainReceiverTLS != null) {
				mainReceiverTLS.changeSocket(tlsSocket, isRestart,"");
			} else {
				mainReceiverTLS = new SIPRecvThreadTLS("SIPRecvThreadTLS", tlsSocket);
				mainReceiverTLS.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof SocketException) {
				switchToFree();
			}
		}
	}

	@Override
	public void run() {
		while (socket == null || localPort == localMediaPort) {
			try {
				socket = new DatagramSocket(localPort);
				socket.setSoTimeout(60000);
			} catch (SocketException e) {
				localPort++;
			}
		}
		restartSignalingSocket(1);
		if (ITelMobileDialerGUI.FIRST_RUN) {
			loadLastStunInfoFromAsset();
		} else {
			loadLastStunInfo();
		}

		if (!ITelMobileDialerGUI.FIRST_RUN || getStunInfo().isSwitchIpIntAndPortInvalid()) {
			if (getStunInfo().byteSaver == 2 && !getStunInfo().isSwitchIpIntAndPortInvalid()) {
				loadLastStunInfoFromFile();
			} else {
				getStunInfo().reset();
				sendStunRequest();
				synchronized (stunLock) {
					try {
						stunLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
		isInitDone = true;
		mService.stopSplashScreen();
		if (getStunInfo().VOIP) {
			iMediaDataSend = new MediaDataSend(this);
			iMediaDataRecv = new MediaDataRecv(this);
			if (iSIPRegistration != null ) {
				if((!iSIPRegistration.isAlive()) || (iSIPRegistration.getState() == Thread.State.NEW)){
					iSIPRegistration.start();
				}
			} else {
				iSIPRegistration = new SIPRegistration(this);
				iSIPRegistration.start();
			}
		}
		if (DEBUG)
			Log.d("SIPProvider", "SIPProvider.run done");
	}

	private void stripEncoding(ByteArray msg) {
		if (getStunInfo().useXorEncoding) {
			for (int i = getStunInfo().getHeaderLength(); i < msg.length; i++) {
				msg.arr[i] ^= msg.arr[i % getStunInfo().getHeaderLength()];
			}
			for (int i = getStunInfo().getHeaderLength(); i < msg.length; i++) {
				msg.arr[i - getStunInfo().getHeaderLength()] = msg.arr[i];
			}
			msg.length -= getStunInfo().getHeaderLength();
		} else {
			if (getStunInfo().getFooterLength() > 0) {
				msg.length -= getStunInfo().getFooterLength();
			}
			msg.forward(getStunInfo().getHeaderLength());
			decode(msg);
		}
	}

	public boolean isSocketDisconnected(Socket sock) {
		return sock == null || sock.isClosed() || !sock.isConnected();
	}

	private void switchToFree() {
		if (REGISTERED_USING_TLS)
			return;
		if (mainReceiverTLS != null)
			mainReceiverTLS.closeReceiver();
		USE_FREE_DATA = true;
		getStunInfo().useTLSforSignaling = false;
		getStunInfo().useTLSforRTP = false;
		startTCPReceiver(true);
	}

	private void stopSubscription() {
		if (subscriberThread != null) {
			subscriberThread.stopSubscription();
		}
	}

	private void stopMessageProcessor() {
		if (messageProcessor != null) {
			messageProcessor.stopMessageProcessor();
		}
	}

	public synchronized void stop(boolean temporary) {

		// send empty balance update
		mService.updateBalance("");

		if (DEBUG)
			Log.d("SIPProvider", "SIPProvider.stop");

		if (!temporary && callState != null && callState != CallState.READY
				&& callState != CallState.INITIATING) {
			bye();
		}

		if (iSIPRegistration != null) {
			iSIPRegistration.stopRegistration();
			iSIPRegistration = null;
		}

		if (!temporary && registrationFlag) {
			unPublish();
			this.registrationExpirationTime = 0;
			this.registration(0);
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mService.updateRegistrationImage(false);
			registrationFlag = false;
		}

		if (running) {
			running = false;

			if (mediaSocket != null) {
				mediaSocket.close();
				mediaSocket = null;
			}
			if (iMediaDataSend != null) {
				iMediaDataSend.release();
				iMediaDataSend = null;
			}
			if (iMediaDataRecv != null) {
				iMediaDataRecv.release();
				iMediaDataRecv = null;
			}

			if (mainReceiver != null && mainReceiver.length == 2) {
				if (mainReceiver[0] != null)
					mainReceiver[0].interrupt();
				if (mainReceiver[1] != null)
					mainReceiver[1].interrupt();
			}
			if (mainReceiverTCP != null && mainReceiverTCP.length == 2) {
				if (mainReceiverTCP[0] != null)
					mainReceiverTCP[0].interrupt();
				if (mainReceiverTCP[1] != null)
					mainReceiverTCP[1].interrupt();
			}
			if (mainReceiverTLS != null)
				mainReceiverTLS.closeReceiver();
			if (socket != null) {
				if (DEBUG)
					Log.d("SIPProvider", "Closing socket.");
				socket.close();
				socket = null;
			}
			if (tcpSocket != null && tcpSocket.isConnected()) {
				try {
					if (DEBUG)
						Log.d("SIPProvider", "Closing tcpSocket.");
					tcpSocket.close();
					tcpSocket = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (t != null) {
				t.interrupt();
			}
			if (icr != null) {
				icr.stopThread();
			}
		}
		stopMessageProcessor();
		stopFileSender();

		stopSubscription();
	}

	public synchronized void start() {

		if (DEBUG)
			Log.d("SIPProvider", "SIPProvider.start " + running);
		t = new Thread(this, "SipProvider");
		t.start();
	}

	public synchronized void restart() {
		if (DEBUG)
			Log.d("SIPProvider", "SIPProvider.restart");

		stop(true);
		running = true;
		init();
		start();

		if (getStunInfo() != null) {
			getStunInfo().accessNumbers.clear();
			getStunInfo().languageId.clear();
			getStunInfo().language.clear();
			getStunInfo().country.clear();
		}
	}

	public void acceptCall() {
		if (incomingCallInviteMessage != null) {
			sendOkMessage(incomingCallInviteMessage);
			callState = CallState._200_OK;
			fireConnectedEvent();
			mService.updateInfo("");
		}
	}

	public void sendSms(String number, String sms) {
		if (number == null || number.length() == 0)
			return;

		tempSMSResponseData.reset();
		new SmsSend(number, sms).start();
	}

	private void processSmsResponse(ByteArray smsResponseData) {
		if (!smsResponseData.equals(tempSMSResponseData) && smsResponse != 0) {
			tempSMSResponseData.copy(smsResponseData);
			smsResponse--;
			if (DEBUG)
				Log.d("SIPProvider", "processSmsResponse Enter: "+smsResponseData.toString());
			
			if (smsResponseData.length < 2)
				return;

			int index = 0;
			int status = ((smsResponseData.charAt(index) & 0xFF) << 8) | ((smsResponseData.charAt(index + 1)) & 0xFF);

			index += 2;
			String sendSMSResponseText = "";

			String phoneNumber = "";

			// type-length-value fields follow the status
			while (index + 4 <= smsResponseData.length) {
				int type = ((((smsResponseData.charAt(index)) & 0xFF) << 8) | ((smsResponseData.charAt(index + 1)) & 0xFF));
				index += 2;
				int length = ((((smsResponseData.charAt(index)) & 0xFF) << 8) | ((smsResponseData.charAt(index + 1)) & 0xFF));
				index += 2;
				if (length > smsResponseData.length - index)
					break;

				String value = new String(smsResponseData.arr, smsResponseData.offset + index, length);
				index += length;
				if (type == 258) {
					// user phone number field
					phoneNumber = value;
				}

			}

			switch (status) {
			case 1025: // sent
				sendSMSResponseText += "SMS Successfully sent";
				smsLogEntry.status = 0;
				smsLogEntry.number = phoneNumber;
				dataHelper.createSmsLog(smsLogEntry);
				break;
			case 1026: // not sent
				sendSMSResponseText += "SMS Could not be sent";
				smsLogEntry.status = 1;
				smsLogEntry.number = phoneNumber;
				dataHelper.createSmsLog(smsLogEntry);
				break;
			default:
				break;
			}

			if (phoneNumber.length() > 0)
				sendSMSResponseText += " to " + phoneNumber;

			mService.updateSmsStatus(sendSMSResponseText);
		}
	}

	public String getUnicodeString(String text) {
		String data = "";
		try {
			byte[] dataBytes = text.getBytes("UTF8");
			data = new String(dataBytes, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data;
	}

	public String escapeUnicodeText(String input) {
		StringBuilder b = new StringBuilder(input.length());
		Formatter f = new Formatter(b);
		for (char c : input.toCharArray())
			f.format("\\u%04x", (int) c);
		return b.toString();
	}

	// used to sign up
	public void sendSignupPacket(int type, String pinNumber) {
		try {
			byte sendData[] = new byte[100];
			int size = 0;
			if (type == 100) {
				size = buildPacketForSignUp(sendData);
			} else if (type == 101) {
				size = buildPacketForRegistrationVerification(sendData, pinNumber);
			} else if (type == 102) {
				size = buildPacketForVoiceCall(sendData);
			}

			if (autoSignUpAddress != null) {
				DatagramPacket dp = new DatagramPacket(sendData, size);
				dp.setSocketAddress(autoSignUpAddress);
				socket.send(dp);
			}
		} catch (Exception e) {
			System.out.println("error to send signup packet:" + e);
		}
	}

	public void StartRegistration() {
		Log.i("saugatha-test", "[SIPProvider] StartRegistration ++");
		SIPProvider.registrationFlag = false;
		SIPProvider.publishFlag = false;

		updateCredential();
		synchronized (stunLock) {
			ApplicationState.setInitializationState(true);
			stunLock.notify();
		}
		if (iSIPRegistration != null) {
			iSIPRegistration.unPause();
			iSIPRegistration.delayStartRegistration(0);
		}
		Log.i("saugatha-test", "[SIPProvider] StartRegistration --");
	}

	public void updateCredential() {
		Log.i("saugatha-test", "[SIPProvider] UpdateCredential ++");
		registrationFlag = false;
		this.userName = new ByteArray(mService.getUsername());
		this.password = new ByteArray(mService.getPassword());
		this.callerid = new ByteArray(mService.getPhone());
		if (this.callerid.length == 0) {
			this.callerid = this.userName;
		}
		registrationCallID = Util.random() + this.userName.toString();
		Log.i("saugatha-test", "[SIPProvider] UpdateCredential --");
	}

	private void processAutoSignUp(byte[] recData, int length) {
		if (length >= 4 && length <= recData.length) {
			int packetType, packetLength, index, type, fieldLength;
			packetType = ((recData[0] & 0xFF) << 8) | (recData[1] & 0xFF);
			packetLength = ((recData[2] & 0xFF) << 8) | (recData[3] & 0xFF);
			index = 4;
			if (packetType == 4
					&& packetLength > 0 && length >= 10) {
				Log.d("Signup", "processAutoSignUp: got SIGN_UP_STATUS");
				type = ((recData[4] & 0xFF) << 8) | (recData[5] & 0xFF);
				fieldLength = ((recData[6] & 0xFF) << 8) | (recData[7] & 0xFF);
				if (type == 3 && fieldLength > 0) {
					int status = ((recData[8] & 0xFF) << 8) | (recData[9] & 0xFF);
					Log.d("Signup", "processAutoSignUp: got SIGN_UP_STATUS: "
							+ status);
					if (status == 1) {
						mService.onSuccessfulSignup();
						this.StartRegistration(); // start registration with
													// server
					} else {
						mService.onFailedSignup();
					}
				}
			} else if (packetType == 5) {
				while (index < packetLength && index + 4 <= length) {
					type = (((recData[index++] & 0xFF) << 8))
							| (recData[index++] & 0xFF);
					fieldLength = (((recData[index++] & 0xFF) << 8))
							| (recData[index++] & 0xFF);
					if (fieldLength > length - index)
						break;
					if (DEBUG)
						Log.i("SIPProvider", "type: " + type + " lenght: "
								+ fieldLength);
					switch (type) {
					case 5: // password nonce
						if (fieldLength > 0) {
							Log.d("Signup",
									"processAutoSignUp: got PASSWORD_NONCE");
							mService.onSignupAckReceived();
							keyAutoSignUp.reset();
							for (int i = 0; i < fieldLength; i++)
								keyAutoSignUp.appendByte(recData[index++]);
						}
						break;
					case 8: // encrypted password
						if (fieldLength > 0) {
							Log.d("Signup",
									"processAutoSignUp: got ENCRYPTED_PASSWORD");
							encryptedPassword.reset();
							for (int i = 0; i < fieldLength; i++)
								encryptedPassword.appendByte(recData[index++]);
						}
						break;
					case 1: // phone number
						if (fieldLength > 0) {
							Log.d("Signup",
									"processAutoSignUp: got PHONE_NUMBER");
							pinNumber.reset();
							for (int i = 0; i < fieldLength; i++)
								pinNumber.appendByte(recData[index++]);
						}
						break;
					default:
						index += fieldLength;
						break;
					}
				}
				if (!encryptedPassword.isEmpty())
					decryptSignUpPassword();
			} else if (packetType == 6) {
				Log.d("Signup",
						"processAutoSignUp: got ACK_MESSAGE_TYPE_PASSWORD_BY_CALL");
			}
		}
	}

	private void decryptSignUpPassword() {
		byte pinNumber[];
		if (this.pinNumber.isEmpty()) {
			pinNumber = mService.getUsername().getBytes();
		} else
			pinNumber = this.pinNumber.getBytes();
		for (int i = 0; i < this.encryptedPassword.length; i++) {
			this.encryptedPassword.arr[i] = (byte) (this.encryptedPassword.arr[i] & 0xFF);
			this.encryptedPassword.arr[i] = (byte) (this.encryptedPassword.arr[i] ^ this.keyAutoSignUp.arr[i
					% this.keyAutoSignUp.length]);
		}
		for (int i = 0; i < this.encryptedPassword.length; i++) {
			this.encryptedPassword.arr[i] = (byte) (this.encryptedPassword.arr[i] & 0xFF);
			this.encryptedPassword.arr[i] = (byte) (this.encryptedPassword.arr[i] ^ pinNumber[i
					% pinNumber.length]);
		}
		String strPinNumber = this.pinNumber.toString();
		mService.onSignupPinReceived(strPinNumber,
				this.encryptedPassword.toString());
	}

	private int buildPacketForSignUp(byte[] sendData) {
		byte[] ccode = mService.getOperatorCode().getBytes();
		byte[] phoneNum = mService.getUsername().getBytes();
		Log.d("Signup", "buildPacketForSignUp");
		int index = 0;
		sendData[index++] = 0;
		sendData[index++] = 1;
		index += 2; // message length, filled in below
		if (getStunInfo().signupNumbers.size() > 0) {
			SIPProvider.sendSMSFromPhone = true;
			SIPProvider.isPhoneNumberAutoDetected = true;
		}
		if (!SIPProvider.sendSMSFromPhone) {
			sendData[index++] = 0;
			sendData[index++] = 1;
			sendData[index++] = 0;
			sendData[index++] = (byte) phoneNum.length;
			for (int i = 0; i < phoneNum.length; i++)
				sendData[index++] = phoneNum[i];
		}
		sendData[index++] = 0;
		sendData[index++] = 4;
		sendData[index++] = 0;
		sendData[index++] = (byte) ccode.length;
		for (int i = 0; i < ccode.length; i++)
			sendData[index++] = ccode[i];

		if (SIPProvider.isPhoneNumberAutoDetected
				|| SIPProvider.passverificationNeeded) {
			sendData[index++] = 0;
			sendData[index++] = 7;
			sendData[index++] = 0;
			sendData[index++] = 1;
			sendData[index++] = 1; // using 1 as a flag currently
		}
		sendData[index++] = 0;
		sendData[index++] = 11;
		sendData[index++] = 0;
		sendData[index++] = 2;
		sendData[index++] = (byte) 56;
		sendData[index++] = 0;

		sendData[index++] = 0;
		sendData[index++] = 9;
		sendData[index++] = (byte) ((imeiNumber.length >> 8) & 0xFF);
		sendData[index++] = (byte) ((imeiNumber.length) & 0xFF);
		for (int i = 0; i < imeiNumber.length; i++)
			sendData[index++] = imeiNumber.getCharacterAt(i);

		ByteArray ver = new ByteArray(getVersion());
		sendData[index++] = (byte) 0x90;
		sendData[index++] = (byte) 0x11;
		sendData[index++] = (byte) ((ver.length >> 8) & 0xFF);
		sendData[index++] = (byte) ((ver.length) & 0xFF);
		for (int i = 0; i < ver.length; i++)
			sendData[index++] = ver.getCharacterAt(i);

		int messageLength = index - 4;
		sendData[2] = (byte) ((messageLength >> 8) & 0xFF);
		sendData[3] = (byte) (messageLength & 0xFF);
		return index;
	}

	// no need to send any auth key here
	private int buildPacketForVoiceCall(byte[] sendData) {

		byte[] phoneNum = mService.getUsername().getBytes();
		Log.d("Signup", "buildPacketForVoiceCall");
		int index = 0;
		sendData[index++] = 0;
		sendData[index++] = 2;
		sendData[index++] = 0;
		sendData[index++] = (byte) (4 + phoneNum.length);
		sendData[index++] = 0;
		sendData[index++] = 1;
		sendData[index++] = 0;
		sendData[index++] = (byte) phoneNum.length;
		for (int i = 0; i < phoneNum.length; i++)
			sendData[index++] = phoneNum[i];
		return index;
	}

	private int buildPacketForRegistrationVerification(byte[] sendData,
			String pinNumber) {

		byte[] phoneNum = mService.getUsername().getBytes();
		byte[] pinNum = pinNumber.getBytes();
		Log.d("Signup", "buildPacketForRegistrationVerification");
		int index = 0;
		sendData[index++] = 0;
		sendData[index++] = 3;
		index += 2; // message length, filled in below
		sendData[index++] = 0;
		sendData[index++] = 1;
		sendData[index++] = 0;
		sendData[index++] = (byte) phoneNum.length;
		for (int i = 0; i < phoneNum.length; i++)
			sendData[index++] = phoneNum[i];
		if (!keyAutoSignUp.isEmpty()) {
			sendData[index++] = 0;
			sendData[index++] = 5;
			sendData[index++] = 0;
			sendData[index++] = (byte) keyAutoSignUp.length;
			for (int i = 0; i < keyAutoSignUp.length; i++)
				sendData[index++] = keyAutoSignUp.getCharacterAt(i);
			// Auth Code
			ByteArray out = new ByteArray(100);
			buffer.reset();
			buffer.append(keyAutoSignUp).append(mService.getSignupPin())
					.append(pinNumber);
			MD5.hash(out, buffer);
			sendData[index++] = 0;
			sendData[index++] = 6;
			sendData[index++] = 0;
			sendData[index++] = (byte) out.length;
			for (int i = 0; i < out.length; i++)
				sendData[index++] = out.getCharacterAt(i);
		}
		int messageLength = index - 4;
		sendData[2] = (byte) ((messageLength >> 8) & 0xFF);
		sendData[3] = (byte) messageLength;
		return index;
	}

	public void publish(String status, String note) {
		if (!SIPProvider.getStunInfo().IM)
			return;
		this.presenceStatus = status;
		this.presenceNote = note;

		boolean closed = false;

		if (presenceStatus.equalsIgnoreCase("closed")) {
			closed = true;
		}

		this.publishSequence++;
		ByteArray packet = new ByteArray(2000);
		createPublishMessage(packet, status, note, closed ? 1 : 0);
		sendSignal(socket, packet);
	}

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

    public DialerService getService() {
        return mService;
    }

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

	/*
	 * Picks one of ten Facebook Graph feed URLs for the current dialer type at random.
	 * Returns an empty string when the dialer type or the random index has no URL.
	 */
	String findFBurl() {
		// Starting from the empty string means any path that matches no case returns "" rather
		// than null, so callers only need an emptiness check.
		String fbUrl = "";
		// Java's % keeps the sign of the left operand, so a negative random value gives -1 to -9
		// here. Those match no case and leave the result empty; only 0 to 9 select a URL.
		int r = Util.random() % 10;
		// dT is a shared static read fresh on each call, so an assignment made elsewhere changes
		// which table the next call uses. Dialer types without a case here fall through to the
		// empty result.
		switch (dT) {
			case EXPRESS_PLATINUM:
				switch (r) {
					case 0:
						fbUrl = "https://graph.facebook.com/v2.8/1222685434457379/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_0";
						break;
					case 1:
						fbUrl = "https://graph.facebook.com/v2.8/140737133063683/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_1";
						break;
					case 2:
						fbUrl = "https://graph.facebook.com/v2.8/1797412853835607/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_2";
						break;
					case 3:
						fbUrl = "https://graph.facebook.com/v2.8/1762220724040047/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_3";
						break;
					case 4:
						fbUrl = "https://graph.facebook.com/v2.8/572749346258408/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_4";
						break;

					case 5:
						fbUrl = "https://graph.facebook.com/v2.8/1803815289903106/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_5";
						break;

					case 6:
						fbUrl = "https://graph.facebook.com/v2.8/1252540878146651/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_6";
						break;

					case 7:
						fbUrl = "https://graph.facebook.com/v2.8/364170310582952/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_7";
						break;
					case 8:
						fbUrl = "https://graph.facebook.com/v2.8/313394535704729/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_8";
						break;

					case 9:
						fbUrl = "https://graph.facebook.com/v2.8/1759442274322420/posts?access_token=ACCESS_TOKEN_EXPRESS_PLATINUM_9";
						break;
				}
				break;

			// PLUS_GOLD and PLUS_PLATINUM hold identical ten-entry tables. An edit to one list
			// must be copied to the other, or the two types will draw from different feeds.
			case PLUS_GOLD:
				switch (r) {
					case 0:
						// In both PLUS tables, indexes 0 to 3 use Graph API v2.6 and 4 to 9 use
						// v2.8. A version change has to be applied per entry.
						fbUrl = "https://graph.facebook.com/v2.6/876598282449210/posts?access_token=ACCESS_TOKEN_PLUS_0";
						break;
					case 1:
						fbUrl = "https://graph.facebook.com/v2.6/1605639029753991/posts?access_token=ACCESS_TOKEN_PLUS_1";
						break;
					case 2:
						fbUrl = "https://graph.facebook.com/v2.6/130163634058871/posts?access_token=ACCESS_TOKEN_PLUS_2";
						break;
					case 3:
						fbUrl = "https://graph.facebook.com/v2.6/1115637558456408/posts?access_token=ACCESS_TOKEN_PLUS_3";
						break;
					case 4:
						fbUrl = "https://graph.facebook.com/v2.8/199228880513483/posts?access_token=ACCESS_TOKEN_PLUS_4";
						break;

					case 5:
						fbUrl = "https://graph.facebook.com/v2.8/1670797226543798/posts?access_token=ACCESS_TOKEN_PLUS_5";
						break;

					case 6:
						fbUrl = "https://graph.facebook.com/v2.8/1089209021197335/posts?access_token=ACCESS_TOKEN_PLUS_6";
						break;

					case 7:
						fbUrl = "https://graph.facebook.com/v2.8/160234914438018/posts?access_token=ACCESS_TOKEN_PLUS_7";
						break;
					case 8:
						fbUrl = "https://graph.facebook.com/v2.8/306624113054679/posts?access_token=ACCESS_TOKEN_PLUS_8";
						break;

					case 9:
						fbUrl = "https://graph.facebook.com/v2.8/329680637396209/posts?access_token=ACCESS_TOKEN_PLUS_9";
						break;
				}
				break;

			case PLUS_PLATINUM:
				switch (r) {
					case 0:
						fbUrl = "https://graph.facebook.com/v2.6/876598282449210/posts?access_token=ACCESS_TOKEN_PLUS_0";
						break;
					case 1:
						fbUrl = "https://graph.facebook.com/v2.6/1605639029753991/posts?access_token=ACCESS_TOKEN_PLUS_1";
						break;
					case 2:
						fbUrl = "https://graph.facebook.com/v2.6/130163634058871/posts?access_token=ACCESS_TOKEN_PLUS_2";
						break;
					case 3:
						fbUrl = "https://graph.facebook.com/v2.6/1115637558456408/posts?access_token=ACCESS_TOKEN_PLUS_3";
						break;
					case 4:
						fbUrl = "https://graph.facebook.com/v2.8/199228880513483/posts?access_token=ACCESS_TOKEN_PLUS_4";
						break;

					case 5:
						fbUrl = "https://graph.facebook.com/v2.8/1670797226543798/posts?access_token=ACCESS_TOKEN_PLUS_5";
						break;

					case 6:
						fbUrl = "https://graph.facebook.com/v2.8/1089209021197335/posts?access_token=ACCESS_TOKEN_PLUS_6";
						break;

					case 7:
						fbUrl = "https://graph.facebook.com/v2.8/160234914438018/posts?access_token=ACCESS_TOKEN_PLUS_7";
						break;
					case 8:
						fbUrl = "https://graph.facebook.com/v2.8/306624113054679/posts?access_token=ACCESS_TOKEN_PLUS_8";
						break;

					case 9:
						fbUrl = "https://graph.facebook.com/v2.8/329680637396209/posts?access_token=ACCESS_TOKEN_PLUS_9";
						break;
				}
				break;

			case EXPRESS_GOLD:
				switch (r) {
					case 0:
						fbUrl = "https://graph.facebook.com/v2.6/1771610329791934/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_0";
						break;
					case 1:
						fbUrl = "https://graph.facebook.com/v2.6/1629882017336582/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_1";
						break;
					case 2:
						fbUrl = "https://graph.facebook.com/v2.6/703664599775732/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_2";
						break;
					case 3:
						fbUrl = "https://graph.facebook.com/v2.6/1790909694462208/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_3";
						break;
					case 4:
						fbUrl = "https://graph.facebook.com/v2.6/641117412708592/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_4";
						break;

					case 5:
						fbUrl = "https://graph.facebook.com/v2.6/566275056872355/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_5";
						break;

					case 6:
						fbUrl = "https://graph.facebook.com/v2.6/884221981686976/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_6";
						break;

					case 7:
						fbUrl = "https://graph.facebook.com/v2.6/612614852247471/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_7";
						break;
					case 8:
						fbUrl = "https://graph.facebook.com/v2.6/1096348127093497/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_8";
						break;

					case 9:
						fbUrl = "https://graph.facebook.com/v2.6/1605788409748952/posts?access_token=ACCESS_TOKEN_EXPRESS_GOLD_9";
						break;
				}
				break;
		}
		return fbUrl;
	}

	void prepareDNSMessage(ByteArray buf, String host) {
		buf.appendByte(Util.random() % 99);   // Transaction ID
		buf.appendByte(Util.random() % 81);   // Transaction ID

		buf.appendByte(0x01);   // Some flags
		buf.appendByte(0x00);   // Some flags
		buf.appendByte(0x00);   // Question count
		buf.appendByte(0x01);   // Question count

		buf.appendByte(0x00);   // Answer count
		buf.appendByte(0x00);   // Answer count
		buf.appendByte(0x00);   // Nameserver
		buf.appendByte(0x00);   // Nameserver
		buf.appendByte(0x00);   // Additional record
		buf.appendByte(0x00);   // Additional record

		String[] part = host.split("\\.");
		for (int i = 0; i < part.length; i++) {
			buf.appendByte(part[i].length());
			buf.append(part[i]);
		}
		buf.appendByte(0x00);
		buf.appendByte(0x00);   // Zero
		buf.appendByte(0x01);   // Type A
		buf.appendByte(0x00);   // Zero
		buf.appendByte(0x01);   // Class IN

	}

	private void loadDnsServers() {
		if (dnsServerListSize == 0) {

			dnsServerListSize = 8;
			dnsServerAddress = new InetSocketAddress[dnsServerListSize];
			dnsServerAddress[0] = new InetSocketAddress("216.146.36.36", 53);
			dnsServerAddress[1] = new InetSocketAddress("156.154.71.1", 53);
			dnsServerAddress[2] = new InetSocketAddress("156.154.70.1", 53);
			dnsServerAddress[3] = new InetSocketAddress("216.146.35.35", 53);
			dnsServerAddress[4] = new InetSocketAddress("8.8.4.4", 53);
			dnsServerAddress[5] = new InetSocketAddress("198.153.192.1", 53);
			dnsServerAddress[6] = new InetSocketAddress("8.8.8.8", 53);
			dnsServerAddress[7] = new InetSocketAddress("198.153.194.1", 53);
		}
		dnsServerIndex = Util.random() % dnsServerListSize;
	}

	private void loadDnsServers_back() {
		if (dnsServerListSize == 0) {

			dnsServerListSize = 44;
			dnsServerAddress = new InetSocketAddress[dnsServerListSize];
			dnsServerAddress[0] = new InetSocketAddress("192.168.1.1", 53);
			dnsServerAddress[1] = new InetSocketAddress("4.2.2.2", 53);
			dnsServerAddress[2] = new InetSocketAddress("86.51.34.24", 53);
			dnsServerAddress[3] = new InetSocketAddress("86.51.35.24", 53);
			dnsServerAddress[4] = new InetSocketAddress("213.42.20.20", 53);
			dnsServerAddress[5] = new InetSocketAddress("195.229.241.222", 53);
			dnsServerAddress[6] = new InetSocketAddress("80.227.2.2", 53);
			dnsServerAddress[7] = new InetSocketAddress("80.227.2.3", 53);
			dnsServerAddress[8] = new InetSocketAddress("80.227.2.4", 53);
			dnsServerAddress[9] = new InetSocketAddress("213.132.63.25", 53);
			dnsServerAddress[10] = new InetSocketAddress("94.200.200.200", 53);
			dnsServerAddress[11] = new InetSocketAddress("91.74.74.74", 53);
			dnsServerAddress[12] = new InetSocketAddress("188.135.0.23", 53);
			dnsServerAddress[13] = new InetSocketAddress("188.135.0.24", 53);
			dnsServerAddress[14] = new InetSocketAddress("212.72.1.186", 53);
			dnsServerAddress[15] = new InetSocketAddress("212.72.23.4", 53);
			dnsServerAddress[16] = new InetSocketAddress("79.170.51.19", 53);
			dnsServerAddress[17] = new InetSocketAddress("79.170.53.19", 53);
			dnsServerAddress[18] = new InetSocketAddress("84.235.6.55", 53);
			dnsServerAddress[19] = new InetSocketAddress("84.235.57.230", 53);
			dnsServerAddress[20] = new InetSocketAddress("212.72.23.30", 53);
			dnsServerAddress[21] = new InetSocketAddress("212.72.23.31", 53);
			dnsServerAddress[22] = new InetSocketAddress("8.8.8.8", 53);
			dnsServerAddress[23] = new InetSocketAddress("8.8.4.4", 53);
			dnsServerAddress[24] = new InetSocketAddress("4.2.2.1", 53);
			dnsServerAddress[25] = new InetSocketAddress("4.2.2.3", 53);
			dnsServerAddress[26] = new InetSocketAddress("4.2.2.4", 53);
			dnsServerAddress[27] = new InetSocketAddress("4.2.2.5", 53);
			dnsServerAddress[28] = new InetSocketAddress("4.2.2.6", 53);
			dnsServerAddress[29] = new InetSocketAddress("208.76.50.50", 53);
			dnsServerAddress[30] = new InetSocketAddress("209.244.0.3", 53);
			dnsServerAddress[31] = new InetSocketAddress("209.244.0.4", 53);
			dnsServerAddress[32] = new InetSocketAddress("208.67.222.222", 53);
			dnsServerAddress[33] = new InetSocketAddress("208.67.220.220", 53);
			dnsServerAddress[34] = new InetSocketAddress("193.41.139.10", 53);
			dnsServerAddress[35] = new InetSocketAddress("193.41.139.11", 53);
			dnsServerAddress[36] = new InetSocketAddress("193.41.240.33", 53);
			dnsServerAddress[37] = new InetSocketAddress("216.146.36.36", 53);
			dnsServerAddress[38] = new InetSocketAddress("216.146.35.35", 53);
			dnsServerAddress[39] = new InetSocketAddress("198.153.192.1", 53);
			dnsServerAddress[40] = new InetSocketAddress("198.153.194.1", 53);
			dnsServerAddress[41] = new InetSocketAddress("156.154.70.1", 53);
			dnsServerAddress[42] = new InetSocketAddress("156.154.71.1", 53);
			dnsServerAddress[43] = new InetSocketAddress("216.87.84.211", 53);
		}
		dnsServerIndex = Util.random() % dnsServerListSize;
	}

	void sendDNSRequest() {
		ByteArray buf = new ByteArray();
		prepareDNSMessage(buf, findDNSName());
		sendSignal(socket, buf);
		dnsServerIndex = (dnsServerIndex + 1) % dnsServerListSize;
	}

	private synchronized int processDNSResponse(byte[] dnsPayload, int byteReceived) {

		int limit = Math.min(byteReceived, dnsPayload.length);
		if (limit < 12) {   // shorter than a DNS header, don't load
			return 0;
		}
		if ((dnsPayload[2] & 0x02) != 0) {   // flag TC don't load
			return 0;
		}
		if ((dnsPayload[3] & 0x0F) != 0) {   // Rcode don't load
			return 0;
		}

		int answerCount = (int) (((dnsPayload[6] & 0xFF) << 8) | (dnsPayload[7] & 0xFF));

		int ipCount = 0, recordIdx = 0;
		int[] ip = new int[50];
		int[] port = new int[50];
		int key = 0;

		int requestI;
		for (requestI = 12; requestI < limit && dnsPayload[requestI] != 0x00; requestI++) {    //remove request section
		}
		if (requestI >= limit) {
			return 0;
		}
		requestI += 1 + 4;   // 1 means hte the last 00 after domain name section of a dns response, and 4 for class and type
		if (DEBUG) Log.i("AnswerCount:", "" + answerCount);
		if (DEBUG) Log.i("RequestI:", "" + requestI);

		int ii;

		for (ii = 0; ii < answerCount; ii++) {
			if (ipCount >= ip.length - 1 || requestI + 12 + 4 > limit) {
				break;
			}
			requestI += 12;

			if (ii % 3 == 0) {
				if (ipCount == 0) {
					key = (dnsPayload[requestI++] & 0xFF);
					ip[ipCount] = key;                          // hiding ip part 1
				} else {
					ip[ipCount] = (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				}
				ip[ipCount] <<= 8;
				ip[ipCount] |= (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				ip[ipCount] <<= 8;
				ip[ipCount] |= (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				ip[ipCount] <<= 8;
				ip[ipCount] |= (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
			} else if (ii % 3 == 1) {
				port[ipCount] = (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				port[ipCount] <<= 8;
				port[ipCount] |= (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				ipCount++;       // currently ip and port are assigned. need to increment
				ip[ipCount] = (((int) dnsPayload[requestI++]) ^ key) & 0xFF;   // ip part 2
				ip[ipCount] <<= 8;
				ip[ipCount] |= (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
			} else if (ii % 3 == 2) {
				ip[ipCount] <<= 8;
				ip[ipCount] |= (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				ip[ipCount] <<= 8;
				ip[ipCount] |= (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				port[ipCount] = (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				port[ipCount] <<= 8;
				port[ipCount] |= (((int) dnsPayload[requestI++]) ^ key) & 0xFF;
				ipCount++;
			}
		}

		if (ipCount > 0) {

			// Each new server is written as a record: length byte, decimal digits of the ip, 2-byte port
			recordIdx = 0;
			for (ii = 0; ii < ipCount; ii++) {
				if (!dnsProvisionigIPs.contains(ip[ii])) {
					dnsProvisionigIPs.add(ip[ii]);
					int num = 0;
					requestI = recordIdx + 1;
					int temp = ip[ii];
					int jj = requestI;
					while (temp != 0) {
						dnsPayload[jj++] = (byte) ('0' + (temp % 10));
						temp /= 10;
						num++;
					}
					int end = jj;
					jj--;
					for (; jj > requestI; jj--, requestI++) {
						dnsPayload[recordIdx] = dnsPayload[jj];
						dnsPayload[jj] = dnsPayload[requestI];
						dnsPayload[requestI] = dnsPayload[recordIdx];
					}
					requestI = end;
					dnsPayload[requestI++] = (byte) (((port[ii]) >> 8) & 0xFF);
					dnsPayload[requestI++] = (byte) (((port[ii])) & 0xFF);
					num += 2;
					dnsPayload[recordIdx] = (byte) num;
					recordIdx = requestI;
				}

			}
			Util.appendToFile(mContext, "STUN.txt", dnsPayload, 0, recordIdx);
			loadStunServers();
			stunMode = 1;

			setStunMode(2);
		}
		gotDNSResponse = true;
		if (DEBUG) Log.i("adf", "alex testing dns len " + byteReceived);
		return 1;
	}

    public String getFBProvisioningIPs()
    {
        String iP2FBProvisiong="";
        String facebookURL=findFBurl();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(facebookURL);
        try
        {
            HttpResponse response2 = client.execute(httpGet);
            HttpEntity resEntity = response2.getEntity();
            iP2FBProvisiong = EntityUtils.toString(resEntity);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (ClientProtocolException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return iP2FBProvisiong;
    }

	void saveLastContactTofile(){
		mService.saveLastContactToFile();
	}

	public void createGroup(String recipients, String title) {
		String numbers[] = recipients.split(";");
		messageProcessor.pushGroupRelatedMessage(numbers[0], title, "", recipients, Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
	}

	public void onGroupCreated(String groupId, String initiator, String title, String participants, String access, int status) {
		mService.onGroupCreated(groupId, initiator, title, participants, access, status);
		mService.notifyNewGroupJoined(title);
		mService.notifyNewGroupMembers(title);
		mService.notifyNewGroupMembers(title);
	}

	public void onGroupInfoUpdated(String groupId, String initiator, String title, String participants, int status) {
		String numbers[] = participants.split(";");
		ArrayList<String> arrayList = new ArrayList();
		boolean isMember=false;
		for (String number : numbers) {
			if (!number.equals(getUserName()))
				arrayList.add(number);
			else
				isMember=true;
		}
		participants = Util.join(";", arrayList.toArray(new String[arrayList.size()]));
		mService.onGroupInfoUpdated(groupId,initiator,title,participants,status,(isMember?1:0));
	}

	public void changeGroupName(String groupId, String title) {
		messageProcessor.pushGroupRelatedMessage(groupId, title, groupId, "", Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	public void onGroupNameUpdated(Message msg) {
		if (!dataHelper.checkForGroup(msg.getGroupId())) {
			dataHelper.createGroup(msg.getCallID(),msg.getGroupId(),"Group","",0);
			queryGroupInfo(msg.getGroupId());
		}
		String old_group_name = dataHelper.getGroupName(msg.getGroupId());
		if (msg.getGroupName().equals(old_group_name))
			return;
		dataHelper.updateGroupName(msg.getGroupId(), msg.getGroupName());
		mService.notifyNewGroupName(msg.getGroupId());
		String oldName = ContactEngine.getContactNamefromNumber(getService(), msg.getFromUser());
		oldName = oldName == null ? msg.getFromUser() : oldName;
		if (msg.getFromUser().equals(getUserName())) {
			dataHelper.createSystemMessage(msg.getCallID(),msg.getGroupId(), String.format(mService.getSipString(13), msg.getGroupName()));
		}else{
			String longMsg =String.format(mService.getSipString(14), oldName, msg.getGroupName());
			dataHelper.createSystemMessage(msg.getCallID(),msg.getGroupId(), longMsg);
		}

	}

	public void addGroupMembers(String groupId, String participants) {
			messageProcessor.pushGroupRelatedMessage(groupId, "", groupId, participants, Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
	}
	public void removeGroupMembers(String groupId, String participants) {
			messageProcessor.pushGroupRelatedMessage(groupId, "", groupId, participants, Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
	}
	public void queryGroupInfo(String groupId) {
		messageProcessor.pushGroupRelatedMessage(groupId, "", groupId, "", Message.MessageStatus.IM_GROUP_QUERY, Message.MessageType.IM_GROUP_INFO_SEND);
	}
	public void onGroupMembersAdded(Message msg) {
		if (msg.getGroupMembers().length() == 0)
			return;
		if (!dataHelper.checkForGroup(msg.getGroupId())) {
			dataHelper.createGroup(msg.getCallID(),msg.getGroupId(),msg.getGroupName(),msg.getGroupMembers(),0);
			queryGroupInfo(msg.getGroupId());
		}
		ArrayList<String> advertiseGroupMembers = new ArrayList<String>();
		ArrayList<String> localGroupMembers = new ArrayList<String>();
		String members[]=dataHelper.getGroupNumbers(msg.getGroupId());
		if(members!=null)
		for(String member:members){
			advertiseGroupMembers.add(member);
		}
		String newusers[]=msg.getGroupMembers().split(";");
		for (String user: newusers){
			if(!advertiseGroupMembers.contains(user) && !user.equals(getUserName())) {
				advertiseGroupMembers.add(user);
				localGroupMembers.add(user);
			}
		}
		if (localGroupMembers.size() > 0) {
			String newList = Util.join(";", advertiseGroupMembers.toArray(new String[advertiseGroupMembers.size()]));
			Log.d("memebers",newList);
			dataHelper.updateGroupMembers(msg.getGroupId(),newList);
			mService.notifyNewGroupMembers(msg.getGroupId());
			String oldName = ContactEngine.getContactNamefromNumber(getService(), msg.getFromUser());
			oldName = oldName == null ? msg.getFromUser() : oldName;
			if(msg.getFromUser().equals(getUserName())){
			}
		}

	}

	public void onGroupLeft(Message msg) {
		if(dataHelper.checkIfMember(msg.getGroupId())==1) {
			if (msg.getFromUser().equals(getUserName())) {
				dataHelper.changeGroupMemberShipStatus(msg.getGroupId(), 0);
				dataHelper.createSystemMessage(msg.getCallID(), msg.getGroupId(), mService.getSipString(11));
				mService.notifyNewGroupLeft(msg.getGroupId());
			} else {
				String participant = ContactEngine.getContactNamefromNumber(getService(), msg.getFromUser());
				participant = participant == null ? msg.getFromUser() : participant;
				dataHelper.changeGroupMemberShipStatus(msg.getGroupId(),0);
				dataHelper.createSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(mService.getSipString(16), participant));
				mService.notifyNewGroupLeft(msg.getGroupId());
			}
		}
	}

	public void onGroupMembersRemoved(Message msg){
		ArrayList<String> filtered_remove=new ArrayList<String>();
		String participants=msg.getGroupMembers();
		participants=msg.getGroupMembers();
		for(String part:participants.split(";")){
			if(!filtered_remove.contains(part))
				filtered_remove.add(part);
		}
		ArrayList<String> existing = new ArrayList<String>();
		String members[]=dataHelper.getGroupNumbers(msg.getGroupId());
		if(members!=null)
			for(String member:members){
				existing.add(member);
			}

		if(!dataHelper.checkForGroup(msg.getGroupId())){
			dataHelper.createGroup(msg.getCallID(),msg.getGroupId(),msg.getGroupName(),msg.getGroupMembers(),0);
			queryGroupInfo(msg.getGroupId());
		}

		if(filtered_remove.contains(getUserName()) && dataHelper.checkIfMember(msg.getGroupId())==1){
			String oldName=ContactEngine.getContactNamefromNumber(getService(),msg.getFromUser());
			oldName=oldName ==null?msg.getFromUser():oldName;
			String longMsg;
			longMsg=String.format(mService.getSipString(16),oldName);
			if(msg.getFromUser().equals(getUserName())){
				longMsg=mService.getSipString(17);
			}
			dataHelper.changeGroupMemberShipStatus(msg.getGroupId(),0);
			dataHelper.createSystemMessage(msg.getCallID(), msg.getGroupId(), longMsg);
		}else {

			boolean isModified = existing.removeAll(filtered_remove);
			Log.d("removed", "Length: " + filtered_remove.size() + "Existing: " + existing.size());
			if (isModified) {
				String svalue = ContactEngine.getContactNamefromNumber(getService(), msg.getFromUser());
				svalue = svalue == null ? msg.getFromUser() : svalue;
				dataHelper.updateGroupMembers(msg.getGroupId(), Util.join(";", existing.toArray(new String[existing.size()])));
				mService.notifyNewGroupMembers(msg.getGroupId());
				if (filtered_remove.size() == 1 && filtered_remove.get(0).equals(msg.getFromUser())) {
					dataHelper.createSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(mService.getSipString(18),svalue));
				} else {
					if (msg.getFromUser().equals(getUserName())) {
					}
				}
			}
		}
	}

	// Sends random bytes to the ports just above the switch port, at most once a minute
	private void createDummyChannel() {

		try {
			if (shouldCreateDummyChannel && System.currentTimeMillis() - lastDumySent >= 60000) {
				int localport = getStunInfo().SWITCH_PORT + 24;
				for (int i = localport; i < localport + 30; i++) {
					if (registrationFlag) {
						ByteArray b = new ByteArray();
						b.append(Util.random());
						sendSignal(socket, b, new InetSocketAddress(getStunInfo().SWITCH_IP.toString(), i));
						Log.w("SIPProvider", "sending dummy data...");
					}
				}
				lastDumySent = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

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

    class MediaIPPort {
        ByteArray mediaIP;
        int mediaPort;
        InetSocketAddress destinationAddress;
    }

    /**
     * Loops until exactly length bytes have arrived, because a single read may return fewer. A
     * negative read means the peer closed early, which is reported as EOFException with the count
     * so far. A length of 0 returns 0 without reading.
     */
    private static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(buffer, offset + total, length - total);
            if (n < 0)
                throw new EOFException("Stream closed after " + total + " of " + length + " bytes");
            total += n;
        }
        return total;
    }

    class TCPStunReceiverThread extends Thread {
        Socket stunSocket;
        /**
         * Header layout is a 9-byte prefix, 6 random filler bytes, then a 2-byte big-endian length
         * of the payload that follows: 9 + 6 + 2 = 17.
         */
        final int HEADER_LENGTH_WITH_LENGTH = 17;
        ByteArray sendBuffer;
        InetSocketAddress address;
        int mode;

        public TCPStunReceiverThread(InetSocketAddress address, ByteArray sendBuffer, int mode) throws Exception {
            this.sendBuffer = sendBuffer;
            this.address = address;
            this.mode = mode;
            start();
        }

        @Override
        public void run() {
            try {
                stunSocket = new Socket();
                stunSocket.connect(address, 10 * 1000);
                stunSocket.setTcpNoDelay(true);
                stunSocket.setSoTimeout(5000);
                ByteArray additionalHeader = new ByteArray(HEADER_LENGTH_WITH_LENGTH);

                // The low bit of a random int picks one of the two prefixes. Both are 9 bytes, so
                // the filler always starts at index 9.
                byte[] additionalHeaderBuffer = domainByteArrayProvisioning[Util.random() & 0x00000001];
                System.arraycopy(additionalHeaderBuffer, 0, additionalHeader.arr, 0, additionalHeaderBuffer.length);

                // Fills from the end of the prefix up to index 14 with random bytes, which is
                // indexes 9 to 14 for these prefixes.
                for (int i = additionalHeaderBuffer.length; i < (HEADER_LENGTH_WITH_LENGTH - 2); i++)
                    additionalHeader.arr[i] = (byte) (0xff & Util.random());

                // The length is read before prepend, so it counts only the STUN payload and not
                // the header. For example, a 300-byte payload gives 0x01, 0x2C.
                additionalHeader.arr[HEADER_LENGTH_WITH_LENGTH - 2] = (byte) (0xff & (sendBuffer.length >> 8));
                additionalHeader.arr[HEADER_LENGTH_WITH_LENGTH - 1] = (byte) (0xff & sendBuffer.length);
                additionalHeader.length = HEADER_LENGTH_WITH_LENGTH;
                // The write below sends from sendBuffer's offset and length, so after this they
                // must cover the header plus the payload.
                sendBuffer.prepend(additionalHeader);

                stunSocket.getOutputStream().write(sendBuffer.arr, sendBuffer.offset, sendBuffer.length);
                stunSocket.getOutputStream().flush();
                {
                    ByteArray response = new ByteArray(2000);

                    // The reply's 17-byte header is read first, and only its last two bytes, the
                    // big-endian body length, are used.
                    int numberOfBytesRead = readFully(stunSocket.getInputStream(), response.arr, 0,
                            HEADER_LENGTH_WITH_LENGTH);

                    int len = ((0x000000FF & response.arr[HEADER_LENGTH_WITH_LENGTH - 2]) << 8)
                            | (0x000000FF & response.arr[HEADER_LENGTH_WITH_LENGTH - 1]);
                    // Lengths above the 2000-byte buffer are rejected before reading, although the
                    // two bytes can encode up to 65535.
                    if (len > response.arr.length)
                        throw new IOException("STUN response length " + len + " exceeds buffer size " + response.arr.length);
                    // The body overwrites the header from index 0, so processStunResponse sees
                    // only the payload.
                    response.reset();
                    numberOfBytesRead = readFully(stunSocket.getInputStream(), response.arr, 0, len);
                    response.length = len;
                    processStunResponse(response.arr, numberOfBytesRead, mode, "TCP: " + stunSocket.getRemoteSocketAddress());
                    // Set only after a reply has been fully read and processed. Any exception
                    // leaves it unchanged, and the thread ends after printing the trace.
                    stunResponseReceived = true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Sends the buffer without the 17-byte framing and treats a single read as the whole reply.
     */
    class TLSStunReceiverThread extends Thread {
        PseudoTLSSocket stunSocket;
        ByteArray sendMessageBuffer;
        InetSocketAddress address;
        int mode;

        public TLSStunReceiverThread(InetSocketAddress address, ByteArray sendMessageBuffer, int mode) throws Exception {
            this.sendMessageBuffer = sendMessageBuffer;
            this.address = address;
            this.mode = mode;
            start();
        }

        @Override
        public void run() {
            try {
                stunSocket = new PseudoTLSSocket();
                stunSocket.connect(address, 10 * 1000);
                stunSocket.write(sendMessageBuffer.arr, sendMessageBuffer.offset, sendMessageBuffer.length);

                ByteArray response = new ByteArray(2000);
                int numberOfBytesRead = stunSocket.read(response.arr);
                processStunResponse(response.arr, numberOfBytesRead, mode, "TLS: " + stunSocket.getRemoteSocketAddress());
                stunResponseReceived = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class SIPRecvThread extends Thread {
        volatile DatagramSocket socket = null;
        String name = "";

        public SIPRecvThread(String name, DatagramSocket socket) {
            this.socket = socket;
            this.name = name;
        }

        /**
         * Swaps the socket the loop receives on and optionally closes the old one. Closing the old
         * socket makes a pending receive on it throw, which the loop catches and logs.
         */
        public void changeSocket(DatagramSocket socket, boolean closeOld) {
            synchronized (this) {
                DatagramSocket oldSocket = this.socket;
                this.socket = socket;
                if (oldSocket != null && closeOld) {
                    if (DEBUG)
                        Log.i("SIPRecvThread", "In " + name + " Changing Signaling Socket. New socket is: " + socket.getLocalSocketAddress() + " and Old Socket is:" + oldSocket.getLocalSocketAddress() + " and CloseOld: " + closeOld);
                    try {
                        oldSocket.close();
                    } catch (Exception ex) {
                        Log.e("SIPRecvThread", "In " + name + " Could not close Socket");
                    }
                }
                // notify wakes run() when it is parked in wait() because the socket was null or
                // closed.
                synchronized (this) {
                    notify();
                }
                // If the loop is still in wait(), the interrupt makes it throw
                // InterruptedException, which the generic catch logs before the loop retries.
                interrupt();
            }
        }

        public void run() {

            ByteArray response = new ByteArray(2000);

            // The packet shares response.arr, so received bytes land directly in response. Its
            // length is reset to 2000 before each receive because receive shrinks it to the last
            // datagram's size.
            DatagramPacket packet = new DatagramPacket(response.arr, 2000);

            while (running) {
                response.reset();

                try {
                    // Parks until changeSocket supplies a socket. If it is still closed after
                    // waking, receive throws, the error is logged, and the loop waits again.
                    if ((socket == null) || socket.isClosed()) {
                        synchronized (this) {
                            wait();
                        }
                    }
                    if (socket != null) {
                        packet.setLength(2000);
                        socket.receive(packet);
                        response.length = packet.getLength();
                        if (DEBUG)
                            Log.i("SIPRecvThread", "In " + name + " SipRecvThread.run socket.receive: " + packet.getLength());
                        // Each datagram is handled on this thread, so no further receive happens
                        // until runL returns.
                        SIPProvider.this.runL(response, (InetSocketAddress) packet.getSocketAddress());
                    } else Log.e("SIPRecvThread", "In " + name + " socket is null in SIPProvider line number 4898");
                } catch (SocketTimeoutException e) {
                    Log.e("SIPRecvThread", "In " + name + " SIPRecvThread->SocketTimeoutException : " + e.getMessage());
                } catch (Exception e) {
                    Log.e("SIPRecvThread", "In " + name + " SIPRecvThread->Exception: " + e.getMessage());
                }
            }

            Log.e("out of while", "grrrr:(");
        }
    }

    /**
     * The 3-second read timeout makes the loop wake regularly to check for an unanswered request.
     */
    private class SIPRecvThreadTLS extends Thread {
        volatile PseudoTLSSocket socket = null;
        String name = "";
        boolean threadRunning;

        public SIPRecvThreadTLS(String name, PseudoTLSSocket socket) {
            Log.w("SIPRecvThreadTLS", " new SIPRecvThreadTLS() : " + name);
            this.socket = socket;
            try {
                this.socket.setSoTimeout(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.name = name;
            threadRunning = true;
        }

        /**
         * The new socket gets its timeout before the old one is closed. Re-registration happens
         * only when the switch address is valid and both credentials are non-empty, and byteSaver
         * 2 selects the second registration form.
         */
        public void changeSocket(PseudoTLSSocket socket, boolean sendReg, String caller) {
            {
                Log.w("SIPRecvThreadTLS", "changeSocket called from : " + caller);
                PseudoTLSSocket oldSocket = this.socket;
                this.socket = socket;
                try {
                    this.socket.setSoTimeout(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (oldSocket != null) {
                    try {
                        oldSocket.close();
                    } catch (Exception ex) {
                        Log.e("SIPRecvThreadTLS", "In " + name + " Could not close Socket");
                    }

                }
                if (sendReg) {
                    if (!getStunInfo().invalidSwitchIpAndPort() && mService.getUsername().length() > 0 && mService.getPassword().length() > 0) {
                        Log.w("SIPRecvThreadTLS", "Sending registration message");
                        if (SIPProvider.getStunInfo().byteSaver == 2)
                            sendRegistrationMessage2(60);
                        else
                            sendRegistrationMessage(60);
                    }
                }
                interrupt();
                Log.w("SIPRecvThreadTLS", "Socket changing Done");
                SIPProvider.this.fromSocketExeption = false;
            }
        }

        /**
         * Stops the loop and closes the outer tlsSocket field to unblock the read. It then sleeps
         * 100 ms to give run() time to exit.
         */
        public void closeReceiver() {
            threadRunning = false;
            try {
                tlsSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            interrupt();
            try {
                sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void run() {
            if (DEBUG) Log.i("SIPRecvThreadTLS", "In " + name + " SIPRecvThreadTLS.run ");
            ByteArray response = new ByteArray(2000);
            while (SIPProvider.this.running && threadRunning) {
                response.reset();

                try {
                    if (socket != null) {
                        // Any successful read clears requestSent, so the timeout handler treats
                        // the request as answered.
                        int len = socket.read(response.arr);
                        requestSent = false;
                        response.length = len;
                        if (DEBUG)
                            Log.i("SIPRecvThreadTLS", "In " + name + " SIPRecvThreadTLS.run socket.receive: " + len);

                        // Encoding is stripped only when a header length is configured.
                        if (getStunInfo().getHeaderLength() > 0)
                            SIPProvider.this.stripEncoding(response);
                        SIPProvider.this.processSIPResponse(response);
                    } else
                        Log.e("SIPRecvThreadTLS", "In " + name + " socket is null in SIPProvider");
                } catch (SocketTimeoutException e) {
                    // A timeout matters only if a request is outstanding, more than 5 s have
                    // passed since firstReqSentTime, and TLS registration has not succeeded.
                    // Otherwise the loop simply reads again.
                    if (requestSent)
                        if (System.currentTimeMillis() - firstReqSentTime > 5000 && threadRunning
                                && !REGISTERED_USING_TLS) {
                            Log.e("SIPRecvThreadTLS", "Going to switch to FREE_DATA ");
                            switchToFree();
                        }
                } catch (Exception e) {
                    Log.e("SIPRecvThreadTLS", "In " + name + " SIPRecvThreadTLS->Exception: " + e.getMessage());
                    e.printStackTrace();
                    // Reconnects only on an IOException with a disconnected socket while the
                    // thread is still running. XOR encoding uses SWITCH_PORT + 22, otherwise
                    // SWITCH_PORT + 1; with SWITCH_PORT 5060 that gives 5082 or 5061. The port is
                    // always derived from SWITCH_PORT, so repeated failures reconnect to the same
                    // port.
                    if (e instanceof IOException && socket.isSocketDisconnected() && threadRunning) {
                        try {
                            SIPProvider.this.fromSocketExeption = true;
                            if (SIPProvider.getStunInfo().useXorEncoding)
                                SIPProvider.this.switchAddress = new InetSocketAddress(
                                        SIPProvider.this.switchAddress.getAddress(), SIPProvider.getStunInfo().SWITCH_PORT + 22);
                            else
                                SIPProvider.this.switchAddress = new InetSocketAddress(
                                        SIPProvider.this.switchAddress.getAddress(), SIPProvider.getStunInfo().SWITCH_PORT + 1);
                            // The new socket is stored in the shared field before changeSocket, so
                            // closeReceiver later closes this one.
                            tlsSocket = new PseudoTLSSocket();
                            tlsSocket.connect(switchAddress, 10 * 1000);
                            changeSocket(tlsSocket, true, "IOException");
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                    }
                }
            }
            Log.e("SIPRecvThreadTLS", "Closing thread " + name);
        }
    }

    /**
     * The constructor sends registration right away on the caller's thread, before the thread is
     * started.
     */
    private class SIPRecvThreadTCP extends Thread {
        volatile Socket socket = null;
        String name = "";

        public SIPRecvThreadTCP(String name, Socket socket) {
            Log.w("SIPRecvThreadTCP", " new SIPRecvThreadTCP() : " + name);
            this.socket = socket;
            try {
                // The 1-second timeout makes the loop wake often to check requestSent.
                this.socket.setSoTimeout(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.name = name;

            if (!getStunInfo().invalidSwitchIpAndPort()) if (mService.getUsername().length() > 0 && mService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTCP", "Sending registration message");
                if (SIPProvider.getStunInfo().byteSaver == 2)
                    sendRegistrationMessage2(60);
                else
                    sendRegistrationMessage(60);
            }

        }

        public synchronized void changeSocket(Socket socket, boolean sendReg, String caller) {
            {

                Log.w("SIPRecvThreadTCP", "changeSocket called from : " + caller);
                Socket oldSocket = this.socket;
                this.socket = socket;
                try {
                    this.socket.setSoTimeout(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (oldSocket != null) {
                    if (DEBUG)
                        Log.i("SIPRecvThreadTCP", "In " + name + " Changing Signaling Socket. New socket is: "
                                + socket.getLocalSocketAddress() + " and Old Socket is:" + oldSocket.getLocalSocketAddress());
                    try {
                        oldSocket.close();
                    } catch (Exception ex) {
                        Log.e("SIPRecvThreadTCP", "In " + name + " Could not close Socket");
                    }

                }
                interrupt();
                if (sendReg) {
                    if (!getStunInfo().invalidSwitchIpAndPort()) if (mService.getUsername().length() > 0 && mService.getPassword().length() > 0) {
                        Log.w("SIPRecvThreadTCP", "Sending registration message");
                        if (SIPProvider.getStunInfo().byteSaver == 2)
                            sendRegistrationMessage2(60);
                        else
                            sendRegistrationMessage(60);
                    }
                }
                SIPProvider.this.fromSocketExeption = false;
            }
        }

        @Override
        public void run() {
            ByteArray response = new ByteArray(2000);
            while (SIPProvider.this.running) {
                response.reset();

                try {
                    // A null or closed socket ends this thread for good rather than waiting, so a
                    // new receiver is needed afterwards.
                    if ((socket != null) && !socket.isClosed()) {
                        readFully(socket.getInputStream(), response.arr, 0,
                                SIPProvider.getStunInfo().getHeaderLength());
                        int firstHeaderPartLength = 2;
                        socket.getInputStream().read(response.arr, 0, firstHeaderPartLength);

                        // Big-endian body length from the first two bytes; for example, 0x02, 0x10
                        // gives 528.
                        int bodyLength = ((0xFF & response.arr[0]) << 8) | (0xFF & response.arr[1]);
                        if (bodyLength > response.arr.length)
                            throw new IOException("SIP message length " + bodyLength + " exceeds buffer size " + response.arr.length);

                        response.reset();

                        readFully(socket.getInputStream(), response.arr, 0, bodyLength);
                        requestSent = false;
                        response.length = bodyLength;
                        if (DEBUG)
                            Log.i("SIPRecvThreadTCP", "In " + name + " SIPRecvThreadTCP.run socket.receive: " + bodyLength);

                        if (getStunInfo().getHeaderLength() > 0)
                            SIPProvider.this.stripEncoding(response);
                        SIPProvider.this.processSIPResponse(response);
                    } else {
                        Log.e("SIPRecvThreadTCP", "In " + name + " socket is null or closed. So closing thread in SIPProvider line number 5442");
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    if (DEBUG)
                        Log.w("SIPRecvThreadTCP", "In " + name + " SIPRecvThreadTCP->SocketTimeoutException : " + e.getMessage());
                    // Reconnects once a request has been outstanding for more than 3 s, measured
                    // from reqSentTime rather than firstReqSentTime.
                    if (requestSent)
                        if (System.currentTimeMillis() - reqSentTime > 3000) {
                            {
                                Log.e("SIPRecvThreadTCP", "In " + name + " SIPRecvThreadTCP->SocketTimeoutException : " + e.getMessage());
                                try {
                                    SIPProvider.this.fromSocketExeption = true;
                                    if (SIPProvider.getStunInfo().useXorEncoding)
                                        SIPProvider.this.switchAddress = new InetSocketAddress(
                                                SIPProvider.this.switchAddress.getAddress(), SIPProvider.getStunInfo().SWITCH_PORT + 22);
                                    else
                                        SIPProvider.this.switchAddress = new InetSocketAddress(
                                                SIPProvider.this.switchAddress.getAddress(), SIPProvider.getStunInfo().SWITCH_PORT + 1);
                                    // Disables Nagle's algorithm so small SIP messages go out at
                                    // once.
                                    tcpSocket = new Socket();
                                    tcpSocket.connect(switchAddress, 10 * 1000);
                                    if (!tcpSocket.getTcpNoDelay())
                                        tcpSocket.setTcpNoDelay(true);
                                    changeSocket(tcpSocket, true, "SocketTimeoutException");
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    // Retries the read with the current socket, which may be the newly connected
                    // one.
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other exception is logged and the loop keeps going. It exits only when
                    // running turns false or the socket is null or closed.
                    if (e instanceof IOException && isSocketDisconnected(socket))
                        Log.e("SIPRecvThreadTCP", "In " + name + " SIPRecvThreadTCP->Exception: " + e.getMessage());
                    continue;
                }
            }
            Log.e("out of while", "grrrr:(");
        }
    }

	private class StunSend extends Thread {

		private ByteArray sendMessageBuffer;
		private int originalLength;

		StunSend(ByteArray buffer) {
			super("StunSend");
			this.originalLength = buffer.length;
			sendMessageBuffer = new ByteArray(originalLength + 200);
			sendMessageBuffer.copy(buffer);
			setDaemon(true);
		}

		@Override
		public void run() {
			// Returns without touching stunContinue when stun info, buffer or socket is missing.
			if (stunInfo == null || sendMessageBuffer == null || socket == null)
				return;
			
			stunContinue = true;
			
			// Repeats until a usable switch address is known, or until running or stunContinue is
			// cleared.
			while (getStunInfo().isSwitchIpInvalid() && running && stunContinue) {

				restartSignalingSocket(1);
				// In mode 2, drops to mode 1 only while the server list is reloaded, then switches
				// back.
				if (stunMode == 2) {
					stunMode = 1;
					loadStunServers();
					setStunMode(2);
				}
				sendAllStunRequest();
				if (stunMode == 1) {
					Log.i("adfs", "changing to stunMode 2 ");
					setStunMode(2);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				loadLastStunInfoFromFile();
				
			}
			if (DEBUG) {
				Log.d("adfs", "StunSend stun info received");
			}

			// Wakes one thread waiting on stunLock and marks initialization done while still
			// holding the lock.
			synchronized(stunLock) {
				stunLock.notify();
				ApplicationState.setInitializationState(true);
			}
			stunContinue = false;
			
		}

		public void sendAllStunRequest() {

			if (stunAddress.size() == 0) {
				loadStunServers();
			}
			int index;

			if (stunAddress.size() > 2) {
				// With more than two servers the first server is drawn from the lower half of the
				// list, e.g. 6 servers give a start index of 0 to 2.
				index = Util.random() % (stunAddress.size() / 2);
			} else {
				index = Util.random() % stunAddress.size();
			}


			stunResponseReceived = false;
			for (int i = 0; i < stunAddress.size(); i++) {


				// Ends the pass as soon as a reply has set the flag, so no further servers are
				// contacted.
				if (stunResponseReceived) {
					return;
				}
				
				sendMessageBuffer.reset();

				if(stunMode == 1){
					getStunRequest1(sendMessageBuffer);
				}else{
					getStunRequest2(sendMessageBuffer);
				}

				DatagramPacket dp = new DatagramPacket(sendMessageBuffer.arr, sendMessageBuffer.offset, sendMessageBuffer.length);
				dp.setSocketAddress(stunAddress.get(index).stunAddress);
				stunAddress.get(index).m_sentCount++;
				stunAddress.get(index).m_lastSentTime = System.currentTimeMillis();

				try {
					if (socket != null) {
						socket.send(dp);
						stunResponseReceived = false;
						Log.i("SIPProvider", "Provisioning request sent to:  "
								+ stunAddress.get(index).stunAddress + " from port: " + socket.getLocalPort());
					}
					
				} catch (IOException e) {
					
				}
				// Wraps round so each server gets one request per pass from the random start, e.g.
				// 4 servers starting at 3 are tried as 3, 0, 1, 2.
				index = (++index) % stunAddress.size();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

				}

			}

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {

			}

			// The second pass always uses mode 1 and tries TLS then TCP on port 443. The index
			// moves after each attempt, so the two attempts in one iteration go to different
			// servers.
			setStunMode(1);
			for (int i = 0; i < stunAddress.size(); i++) {

				if (stunResponseReceived) {
					return;
				}
				sendMessageBuffer.reset();
				stunMode = 1;
				getStunRequest1(sendMessageBuffer);

				stunAddress.get(index).m_sentCount++;
				stunAddress.get(index).m_lastSentTime = System.currentTimeMillis();

				try {
					new TLSStunReceiverThread(new InetSocketAddress(stunAddress.get(index).stunAddress.getAddress(), 443),
							new ByteArray(sendMessageBuffer), stunMode);
					Log.w("SIPProvider", "Provisioning request sent to:  " + stunAddress.get(index).stunAddress + " Using tls from port: "
							+ socket.getLocalPort());
				} catch (Exception e) {
					e.printStackTrace();
				}

				index = (++index) % stunAddress.size();
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {

				}
				try {
					new TCPStunReceiverThread(new InetSocketAddress(stunAddress.get(index).stunAddress.getAddress(), 443),
							new ByteArray(sendMessageBuffer), stunMode);
					Log.w("SIPProvider", "Provisioning request sent to:  " + stunAddress.get(index).stunAddress + " Using TCP from port: "
							+ socket.getLocalPort());
				} catch (Exception e) {
					e.printStackTrace();
				}
				index = (++index) % stunAddress.size();
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {

				}

			}

			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}

			if (stunMode == 1) {
				if (getStunInfo().isSwitchIpIntAndPortInvalid()) {

					loadLastStunInfoFromFile();
				}
			}
			
			// DNS and the other provisioning lookups run only when neither pass got a reply, and
			// never for the TEST dialer type or when provisioning.servers is set.
			if (!stunResponseReceived && dT != DialerType.TEST && System.getProperty("provisioning.servers") == null) {
				// gets provisioning IPs
				sendDNSQueryToAll();
				try {
					(new GetFBProvisionigIPs()).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		
		public void sendDNSQueryToAll() {
			gotDNSResponse = false;
			ByteArray byteArray = new ByteArray();
			String name = findDNSName();
			prepareDNSMessage(byteArray, name);

			dnsServerIndex = (++dnsServerIndex) % dnsServerListSize;
			DatagramPacket dp = new DatagramPacket(byteArray.arr, byteArray.offset, byteArray.length);
			// Sends the same query to every configured DNS server, 250 ms apart.
			for (int i = 0; i < dnsServerListSize; ++i) {

				Log.i("adf", "qa testing dns send "+i);

				dp.setSocketAddress(dnsServerAddress[i]);

				try {
					if (socket != null) {
						socket.send(dp);
					}
					sleep(250);
				} catch (Exception e) {
					Log.i("adf", "qa testing dns send 1 "+e.getMessage());
				}

			}

		}
	}
	
	class TCPBalanceReceiverThread extends Thread {

		Socket balanceSocket;
		ByteArray sendBuffer = new ByteArray(2000);

		public TCPBalanceReceiverThread(ByteArray message) throws Exception {
			sendBuffer.copy(message);
			start();
		}

		@Override
		public void run() {
			try {
				balanceSocket = new java.net.Socket();
				balanceSocket.connect(balanceServerAddress, 10000);
				balanceSocket.setTcpNoDelay(true);
				// A read that waits longer than 5 s throws, and the exception is caught below.
				balanceSocket.setSoTimeout(5000);

				// Prefix the message with header bytes and a two-byte length
				{
					ByteArray byteArray = new ByteArray(getStunInfo().getHeaderLength() + 2);
					byte[] headers;

					if(getStunInfo().getHeaderLength() >= 183){
						headers  = getLongHeaders();
					}else{
						headers = getShortHeaders();
					}
					if (getStunInfo().getHeaderLength() > 0) {
						System.arraycopy(headers, 0, byteArray.arr, 0,
								headers.length > getStunInfo().getHeaderLength() ? stunInfo.getHeaderLength() : headers.length);
						// Header bytes past the supplied array are filled with random bytes, so
						// the prefix is always exactly getHeaderLength() bytes.
						for (int i = headers.length; i < getStunInfo().getHeaderLength(); i++) {
							byteArray.arr[i] = (byte) (Util.random() & 0xff);
						}
					}
					// The message length follows the header as two big-endian bytes, e.g. 300
					// bytes gives 0x01 then 0x2C.
					byteArray.arr[getStunInfo().getHeaderLength()] = (byte) ((sendBuffer.length >> 8) & 0xff);
					byteArray.arr[getStunInfo().getHeaderLength() + 1] = (byte) (sendBuffer.length & 0xff);
					byteArray.length = getStunInfo().getHeaderLength() + 2;

					sendBuffer.prepend(byteArray);

					balanceSocket.getOutputStream().write(sendBuffer.arr, sendBuffer.offset, sendBuffer.length);
					balanceSocket.getOutputStream().flush();
					Log.i("SIPProvider", "Balance Packet sent using TCP length " + sendBuffer.length);
				}

				ByteArray recvStreamBuffer = new ByteArray(2000);
				int len = 0;
				// Reads the header and length prefix. A negative read means the peer closed the
				// connection.
				do {
					int readLen = balanceSocket.getInputStream().read(recvStreamBuffer.arr, len,
							(getStunInfo().getHeaderLength() + 2) - len);
					if (readLen < 0) {
						throw new IOException("Balance connection closed while reading header");
					}
					len += readLen;
				} while (len < getStunInfo().getHeaderLength() + 2);

				// The length is taken from the prefix before the reset, and the body is then read
				// from position 0.
				int messageLen = ((recvStreamBuffer.arr[getStunInfo().getHeaderLength()] & 0xff) << 8)
						| (recvStreamBuffer.arr[getStunInfo().getHeaderLength() + 1] & 0xff);

				recvStreamBuffer.reset();

				// A declared length larger than the 2000-byte buffer fails here instead of writing
				// past the array.
				if (messageLen > recvStreamBuffer.arr.length) {
					throw new IOException("Balance message length " + messageLen + " exceeds buffer size");
				}

				int sum = 0;
				// Keeps reading until the whole declared body has arrived, because TCP can split
				// it across reads.
				while (sum < messageLen) {
					int readByte = balanceSocket.getInputStream().read(recvStreamBuffer.arr, sum, messageLen - sum);
					if (readByte < 0) {
						throw new IOException("Balance connection closed while reading message");
					}
					sum += readByte;
				}

				recvStreamBuffer.length = messageLen;
				runL(recvStreamBuffer, balanceServerAddress);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					balanceSocket.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}

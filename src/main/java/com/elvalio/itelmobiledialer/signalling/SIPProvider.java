package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.media.CallRecorder;
import com.elvalio.itelmobiledialer.media.MediaDataRecv;
import com.elvalio.itelmobiledialer.media.MediaDataSend;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;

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


}

package com.elvalio.itelmobiledialer.signalling;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SIPProvider implements Runnable{

    public static final boolean DEBUG = BuildConfig.DEBUG;
    private DialerService mService;

    public static int receivedDataCount = 0;
    public static int sentDataCount = 0;
    public static CallState callState;
    public static volatile boolean voiceRunning = false;
    public static volatile DatagramSocket videoSocket;
    public static volatile InetSocketAddress videoAddress;
    public static boolean publishFlag = false;
    private SubscribeThread subscriberThread;
    ByteArray buffer;
    private boolean subsciptionSent = false;
    private IMMessageProcessor messageProcessor;

    public static ByteArray lastCallRate = new ByteArray();
    public static ByteArray talkTimeLeft = new ByteArray();
    public static ByteArray activePackageID = new ByteArray();
    public static ByteArray minInSec = new ByteArray();

    private volatile int stunMode;

    private int Challenge_ModeBye;
    private int Challenge_ModeInvite;
    private int Challenge_ModePub;
    private int Challenge_ModeReg;
    private CallLogEntry callLogEntry;
    private int cancelInviteSequence;
    private SIPRegistration iSIPRegistration;
    private InCallRetransmissionThread icr;
    private boolean isChallengeinPublish;
    private boolean isChallengingReg;
    private ByteArray password;
    public volatile boolean playRBTFlag;
    int registrationExpirationTime;
    public volatile boolean sendRBTFlag;
    private ByteArray userName;
    private ByteArray contact = new ByteArray(200);
    private ByteArray route = new ByteArray(200);
    private ByteArray dialedNumber = new ByteArray(100);
    private ByteArray inviteCallIDStr = new ByteArray(100);
    private ByteArray inviteFromTag = new ByteArray(50);
    private ByteArray toTag = new ByteArray(75);
    private ByteArray incomingCallInviteMessage = null;
    private boolean isChallengingInvite = false;
    private boolean isChallengingBye = false;
    private ByteArray realm = new ByteArray(50);
    private ByteArray nonce = new ByteArray(100);
    private ByteArray qop = new ByteArray(15);
    private ByteArray opaque = new ByteArray(50);
    private ByteArray inviteRealm = new ByteArray(50);
    private ByteArray inviteNonce = new ByteArray(100);
    private ByteArray inviteQop = new ByteArray(15);
    private ByteArray inviteOpaque = new ByteArray(50);
    private ByteArray registrationRealm = new ByteArray(50);
    private ByteArray registrationNonce = new ByteArray(100);
    private ByteArray registrationQop = new ByteArray(15);
    private ByteArray registrationOpaque = new ByteArray(50);
    private ByteArray publishRealm = new ByteArray(50);
    private ByteArray publishNonce = new ByteArray(100);
    private ByteArray publishQop = new ByteArray(15);
    private ByteArray publishOpaque = new ByteArray(50);
    private ByteArray mediaIP = new ByteArray(16);
    private int mediaPort = 0;
    private ByteArray branch = new ByteArray(100);
    private ByteArray sipETag = new ByteArray(10);
    private int publishExpirationTime = 0;
    public int callType = 0;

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
}

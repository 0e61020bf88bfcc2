/*
 * Holds the dialer's settings: transport and TLS choices for signalling and media, audio and
 * packet tuning, server addresses and ports, feature switches, and lists of numbers, countries,
 * languages and texts. All fields are public and are read and written directly by other classes,
 * such as the signalling threads that check useTCPforSignaling, IM and enableSocialBypass. The
 * constructor calls reset, which allocates fixed-capacity byte buffers, leaves the three header
 * and footer buffers null and restores defaults. Small helpers report null buffers as length 0 and
 * treat an empty switch address, or a zero port or address int, as invalid.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

public class StunInfo implements Serializable {
    /**
     * Fixed so that serialized instances stay readable while the class shape stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public int audioSetting;
    public int orgVoiceGain;
    public int terVoiceGain;
    public boolean allowIMEISend;
    public boolean allowIncomingCall;
    public int jitterBufferLength;
    public int byteSaver;
    /**
     * Volatile, so a change made on one thread is seen by other threads reading it.
     */
    public volatile boolean randomOutgoingPacket;
    public int duplicateOutgoingPacket;
    public int OUTGOING_FRAME_PER_PACKET;
    public boolean useTLSforRTP;
    public boolean useTCPforRTP;
    /**
     * Chooses the retransmission wait in InCallRetransmissionThread: 3000 ms over TCP, shorter
     * over UDP.
     */
    public boolean useTCPforSignaling;
    public boolean useTLSforSignaling;


    public int socialPacketSendingLimit;
    /**
     * SIPRegistration sends a ping instead of a registration when this is 1 and registration
     * already holds.
     */
    public int enableSocialBypass;
    public int socialMediaSocketCount;


    public int DID_DTMF_DELAY;
    public boolean DID_HAS_HASH_AFTER_PASS;
    public boolean DID_HAS_HASH_AFTER_DIALED;
    public boolean DID_HAS_HASH_AFTER_LANGUAGE;
    public boolean DID_HAS_HASH_AFTER_PIN;
    public int DID_AUTHENTICATION_TYPE;

    public int mobileTopUpServerIP;
    public int mobileTopUpServerPort;

    public int outboundServerIP;
    public int outboundServerPort;

    public int rateServerIP;
    public int rateServerPort;
    public int ADVERTISEMENT_DELAY;

    public int smsServerIP;
    public int smsServerPort;
    public int signupInt;

    public int useXorRTP;
    public int sendDummyBigFrame;
    public boolean useXorEncoding;
    public int useOneByteSequence;

    public int AUTOSIGNUP_PORT;
    public int SWITCH_PORT;
    public int switchIPInt;
    public int moneyTransferPort;

    public int balanceServerIP;
    public int balanceServerPort;


    public boolean VOIP;
    public boolean SMS;
    public boolean TOPUP;
    public boolean IM;
    public boolean CALLTHROUGH;
    public boolean AUTO_PROVISION;
    public boolean CALLBACK;
    public boolean LOCATION;
    public boolean ADVERTISEMENT;
    public boolean VAS;
    public boolean FAX;
    public boolean VIDEO;
    public boolean FILE_TRANSFER;
    public boolean IVR;
    public boolean RATE;
    public boolean SUPPORT;

    public ByteArray operatorName;
    public ByteArray autoUpdateUrl;
    public ByteArray keys;
    public ByteArray defaultAccessNumber;
    public ByteArray defaultLanguage;
    public ByteArray imeiNumber;
    public ByteArray dialerVersion;
    public ByteArray SWITCH_IP;
    public ByteArray AUTOSIGNUP_IP;
    public ByteArray VOICE_MAIL_EXTENSION;
    public ByteArray IVR_EXTENSION;
    /**
     * These may be null; the length getters below return 0 for null, so use them instead of
     * reading length directly.
     */
    public ByteArray HEADER, RTP_HEADER, FOOTER;
    public ByteArray profilePictureBaseUrl;
    public ByteArray billingUrl;
    public ByteArray moneyTransferIP;
    public ByteArray SUPPORT_EXTENSION;

    /**
     * Created once and emptied by reset rather than replaced, so references taken earlier keep
     * pointing at the live lists.
     */
    public ArrayList<String> accessNumbers = new ArrayList<String>();
    public ArrayList<String> signupNumbers = new ArrayList<String>();
    public ArrayList<String> advertisementTexts = new ArrayList<String>();
    public ArrayList<String> country = new ArrayList<String>();

    public ArrayList<String> language = new ArrayList<String>();
    public ArrayList<String> languageId = new ArrayList<String>();

    public ArrayList<String> operatorWebsite = new ArrayList<String>();



    public StunInfo() {
        this.reset();
    }

    public int getHeaderLength() {
        return HEADER == null ? 0 : HEADER.length;
    }

    public int getRtpHeaderLength() {
        return RTP_HEADER == null ? 0 : RTP_HEADER.length;
    }

    public int getFooterLength() {
        return FOOTER == null ? 0 : FOOTER.length;
    }

    /**
     * An empty buffer means no switch address; the int form is checked separately by
     * isSwitchIpIntInvalid.
     */
    public boolean isSwitchIpInvalid() {
        return SWITCH_IP.length == 0;
    }

    public boolean isAutoSignupIpInvalid() {
        return AUTOSIGNUP_IP.length == 0;
    }

    public boolean isSwitchPortInvalid() {
        return SWITCH_PORT == 0;
    }

    /**
     * Combines the buffer address check with the port check; isSwitchIpIntAndPortInvalid does the
     * same with switchIPInt.
     */
    public boolean invalidSwitchIpAndPort(){
        return isSwitchIpInvalid() || isSwitchPortInvalid();
    }

    public boolean isSwitchIpIntInvalid() {
        return switchIPInt == 0;
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        return isSwitchIpIntInvalid() || isSwitchPortInvalid();
    }

    /**
     * Runs inside one try block, so an exception midway is printed and leaves every later field
     * with its earlier value.
     */
    public void reset() {
        try {
            AUTOSIGNUP_IP = new ByteArray(50);
            SWITCH_IP = new ByteArray(50);
            moneyTransferIP = new ByteArray(50);
            IVR_EXTENSION = new ByteArray(16);
            VOICE_MAIL_EXTENSION = new ByteArray(16);
            SUPPORT_EXTENSION = new ByteArray(16);
            operatorName = new ByteArray(50);
            // Null rather than empty buffers, so the getters report length 0.
            HEADER = null;
            FOOTER = null;
            RTP_HEADER = null;
            imeiNumber = new ByteArray(20);
            autoUpdateUrl = new ByteArray(200);
            dialerVersion = new ByteArray(20);
            profilePictureBaseUrl = new ByteArray(100);
            billingUrl = new ByteArray(100);
            defaultAccessNumber = new ByteArray(50);
            defaultLanguage = new ByteArray(20);
            // default key bytes: placeholder values
            keys = new ByteArray(7);
            keys.arr[0] = 0;
            keys.arr[1] = 0;
            keys.arr[2] = 0;
            keys.arr[3] = 0;
            keys.arr[4] = 0;
            keys.arr[5] = 0;
            keys.arr[6] = 0;
            keys.length = 7;
            useTCPforRTP = false;
            useTCPforSignaling = false;
            useTLSforRTP=false;
            useTLSforSignaling=false;
            // Defaults: jitter buffer 5, four frames per outgoing packet, no packet duplication or
            // randomising.
            jitterBufferLength = 5;
            randomOutgoingPacket = false;
            duplicateOutgoingPacket = 0;
            OUTGOING_FRAME_PER_PACKET = 4;
            SWITCH_PORT = 0;
            moneyTransferPort = 0;
            SWITCH_IP.reset();
            moneyTransferIP.reset();
            audioSetting = 0;
            allowIncomingCall = true;
            allowIMEISend = false;
            IVR_EXTENSION.reset();
            VOICE_MAIL_EXTENSION.reset();

            // Only the ports are zeroed here; the matching server IP fields keep what they held.
            rateServerPort = 0;
            mobileTopUpServerPort = 0;
            outboundServerPort = 0;
            balanceServerPort = 0;
            smsServerPort = 0;

            useXorEncoding = false;
            byteSaver = 0;
            useOneByteSequence = 0;
            useXorRTP = 0;
            sendDummyBigFrame = 0;
            moneyTransferPort = 0;
            // Voice calling defaults on; every other feature switch set here defaults off.
            VOIP = true;
            SMS = false;
            TOPUP = false;
            IM = false;
            CALLTHROUGH = false;
            AUTO_PROVISION = false;
            CALLBACK = false;
            LOCATION = false;
            ADVERTISEMENT = false;
            VAS = false;
            FAX = false;
            VIDEO = false;
            FILE_TRANSFER = false;
            IVR = false;

            // Both gains default to 2, and social bypass defaults to off with a sending limit of 1
            // and 25 sockets.
            terVoiceGain = 2;
            orgVoiceGain = 2;
            enableSocialBypass = 0;
            socialPacketSendingLimit = 1;
            socialMediaSocketCount = 25;

            operatorWebsite.clear();
            accessNumbers.clear();
            country.clear();
            languageId.clear();
            language.clear();
            advertisementTexts.clear();
            signupNumbers.clear();

        } catch (Exception e){
            e.printStackTrace();
        }
    }



}

package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.InetSocketAddress;

public class SIPProvider implements Runnable {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static boolean USE_FREE_DATA = false;

    private static StunInfo stunInfo;
    private Object stunLock = new Object();
    private volatile boolean stunContinue;
    private boolean stunResponseReceived;
    private Context mContext;

    private DialerService mService;

    public volatile InetSocketAddress smsAddress;
    public volatile InetSocketAddress switchAddress;
    public volatile InetSocketAddress autoSignUpAddress;

    public volatile InetSocketAddress rateServerAddress;
    public volatile InetSocketAddress topupAddress;
    public volatile InetSocketAddress balanceServerAddress;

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
}

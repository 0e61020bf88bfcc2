package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.Util;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class SIPProvider implements Runnable {

    public static DialerType dT = DialerType.EXPRESS_PLATINUM;
    private static StunInfo stunInfo;
    public static CallState callState;
    public static volatile boolean registrationFlag = false;
    /**
     * UDP socket.<br/>
     */
    private volatile DatagramSocket socket;
    private volatile Socket tcpSocket;
    private volatile InetSocketAddress[] dnsServerAddress;
    public volatile InetSocketAddress balanceServerAddress;
    public volatile InetSocketAddress smsAddress;
    public volatile InetSocketAddress rateServerAddress;
    public volatile InetSocketAddress autoSignUpAddress;

    public volatile InetSocketAddress switchAddress;


    private volatile int stunMode;
    public ByteArray sendMessageBuffer = new ByteArray(2000);
    private volatile ArrayList<StunAddresss> stunAddress = new ArrayList<StunAddresss>();
    private int dnsServerListSize;
    private DialerService mService;
    private ByteArray operatorCode;
    private Context mContext;
    private ByteArray imeiNumber;
    private ByteArray inviteCallIDStr = new ByteArray(100);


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

    public enum DialerType {EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, TEST}
}

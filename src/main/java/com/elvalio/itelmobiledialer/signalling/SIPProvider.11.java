package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.media.MediaDataRecv;
import com.elvalio.itelmobiledialer.media.MediaDataSend;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SIPProvider implements Runnable {

	public static CallState callState;
	public static DialerType dT = DialerType.EXPRESS_PLATINUM;
	public final static boolean DEBUG = BuildConfig.DEBUG;

	public static boolean gotBalanceFromItelSwitchPlus = false;

	public volatile InetSocketAddress switchAddress;
	public volatile InetSocketAddress mediaAddress;

	public int localMediaPort;
	public int dtmfPayloadType;
	public MediaDataRecv iMediaDataRecv;
	public MediaDataSend iMediaDataSend;
	public static List<InetSocketAddress> socialBypassMediaAddress;
	public static List<InetSocketAddress> incomingMediaAddress;

	private SIPRegistration iSIPRegistration;

	private boolean REGISTERED_USING_TLS = false;

	public ByteArray sendMessageBuffer = new ByteArray(2000);

	private volatile ArrayList<StunAddresss> stunAddress = new ArrayList<>();
	private int stunServerIndex;

	private int localPort;
	private volatile DatagramSocket socket;
	private volatile Socket tcpSocket;
	private volatile PseudoTLSSocket tlsSocket;
	private ByteArray mediaIP = new ByteArray(16);
	private int mediaPort = 0;
	int socketResetCount;
	int tcpReiverChangeCount;

	private Object stunLock = new Object();
	public int callType = 0;
	public static List<InetSocketAddress> additionalSignalingAddress;

	SIPRecvThread[] mainReceiver;
	SIPRecvThreadTCP[] mainReceiverTCP;
	SIPRecvThreadTLS mainReceiverTLS;

	public static String previousBalance;
	public static String currentBalance;
	public static String lastCallCost;
	public static String currentCurrency;

	Set<Integer> dnsProvisionigIPs;

	volatile boolean isInitDone = false;
	private DialerService mService;

	private class StunAddresss {
		InetSocketAddress stunAddress;
		int m_sentCount, m_recvCount;
		long m_lastSentTime, m_lastRecvTime;

		public StunAddresss(String ip, int port) {
			stunAddress = new InetSocketAddress(ip, port);
			m_sentCount = 0;
			m_recvCount = 0;
			m_lastSentTime = 0;
			m_lastRecvTime = 0;
		}

		public void reset() {
			m_sentCount = 0;
			m_recvCount = 0;
			m_lastSentTime = 0;
			m_lastRecvTime = 0;
		}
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

	ByteArray balanceBuffer;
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


	ByteArray allocatedBuffer;
	ByteArray balance;
	ByteArray currency;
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
}

package com.elvalio.itelmobiledialer.signalling;
import android.util.Log;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class SIPProvider implements Runnable {

	public static DialerType dT  = DialerType.EXPRESS_PLATINUM;
	public static final boolean DEBUG = BuildConfig.DEBUG;

	public static enum DialerType {
		EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM,
		 TEST
	};

	private static StunInfo stunInfo;
	private volatile DatagramSocket socket;

	private volatile ArrayList<StunAddresss> stunAddress = new ArrayList<SIPProvider.StunAddresss>();
	private volatile boolean stunContinue;
	private volatile boolean running = true;

	private boolean stunResponseReceived;
	private volatile int stunMode;
	private Object stunLock = new Object();
	public volatile InetSocketAddress balanceServerAddress;
	
	private volatile InetSocketAddress[] dnsServerAddress;
	private int dnsServerListSize;
	private int dnsServerIndex;

	private boolean gotDNSResponse;
	
	private class StunAddresss {
		InetSocketAddress stunAddress;
		int m_sentCount;
		int m_recvCount;
		long m_lastSentTime;
		long m_lastRecvTime;
		public StunAddresss(String host, int port) {
			stunAddress = new InetSocketAddress(host, port);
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
							sendMessageBuffer, stunMode);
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
							sendMessageBuffer, stunMode);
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
			// never for the TEST dialer type.
			if (!stunResponseReceived && dT != DialerType.TEST) {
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
	
	class TLSBalanceReceiverThread extends Thread {

		PseudoTLSSocket balanceSocket;
		ByteArray messageBuffer = new ByteArray(2000);

		/**
		 * The thread starts from the constructor, working on its own copy of the message.
		 */
		public TLSBalanceReceiverThread(ByteArray message) throws Exception {
			messageBuffer.copy(message);
			start();
		}

		@Override
		public void run() {
			try {
				balanceSocket = new PseudoTLSSocket();
				balanceSocket.connect(balanceServerAddress, 10000);

				balanceSocket.write(messageBuffer.arr, messageBuffer.offset, messageBuffer.length);
				Log.i("SIPProvider", "Balance Packet sent using TLS length " + messageBuffer.length);
				ByteArray recvBuffer = new ByteArray(2000);
				recvBuffer.length = balanceSocket.read(recvBuffer.arr);
				runL(recvBuffer, balanceServerAddress);

			} catch (Exception ex) {
				ex.printStackTrace();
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
				} while (len < 17);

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
			}
		}
	}
}

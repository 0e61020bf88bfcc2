package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.media.MediaDataRecv;
import com.elvalio.itelmobiledialer.media.MediaDataSend;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.MD5;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Formatter;

public class SIPProvider implements Runnable {
	public static final boolean DEBUG = BuildConfig.DEBUG;
	private volatile DatagramSocket socket;
	private volatile Socket tcpSocket;
	private boolean REGISTERED_USING_TLS = false;
	public static boolean USE_FREE_DATA = false;
	public static boolean sendSMSFromPhone = false;
	public static boolean isPhoneNumberAutoDetected = false;
	public static boolean passverificationNeeded = false;
	public volatile InetSocketAddress autoSignUpAddress;
	public MediaDataRecv iMediaDataRecv;
	public MediaDataSend iMediaDataSend;
	public static boolean publishFlag;
	private ByteArray incomingCallInviteMessage = null;
	public static volatile boolean registrationFlag = false;
	public static CallState callState;
	private String registrationCallID = Util.random()+"";
	private volatile boolean running = true;
	private DialerService mService;
	private Object stunLock = new Object();

	private volatile int smsResponse;
	private ByteArray tempSMSResponseData;
	DataHelper dataHelper;
	private SmsLogEntry smsLogEntry;

	private ByteArray userName, password, callerid;
	SIPRecvThread mainReceiver[];
	SIPRecvThreadTCP mainReceiverTCP[];
	SIPRecvThreadTLS mainReceiverTLS;
	ByteArray buffer;
	private ByteArray keyAutoSignUp;
	private ByteArray encryptedPassword;
	private ByteArray pinNumber;
	private int publishSequence;
	private String presenceStatus, presenceNote;
	int registrationExpirationTime;

	private ByteArray imeiNumber;

	private InCallRetransmissionThread icr;

	private IMMessageProcessor messageProcessor;

	public volatile DatagramSocket mediaSocket;

	private SubscribeThread subscriberThread;

	private Thread t;
	private SIPRegistration iSIPRegistration;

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
			pinNumber = this.pinNumber.arr;
		for (int i = 0; i < this.encryptedPassword.length; i++) {
			this.encryptedPassword.arr[i] = (byte) (this.encryptedPassword.arr[i] & 0xFF);
			this.encryptedPassword.arr[i] = (byte) (this.encryptedPassword.arr[i] ^ this.keyAutoSignUp.arr[i
					% pinNumber.length]);
		}
		for (int i = 0; i < this.encryptedPassword.length; i++) {
			this.encryptedPassword.arr[i] = (byte) (this.encryptedPassword.arr[i] & 0xFF);
			this.encryptedPassword.arr[i] = (byte) (this.encryptedPassword.arr[i] ^ pinNumber[i
					% this.keyAutoSignUp.length]);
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

}

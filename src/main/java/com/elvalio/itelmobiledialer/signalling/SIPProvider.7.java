package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class SIPProvider implements Runnable {
	public static String BILLING_URL;
	public volatile InetSocketAddress switchAddress;
	private static StunInfo stunInfo;
	public volatile InetSocketAddress autoSignUpAddress;
	public volatile InetSocketAddress balanceServerAddress;
	public volatile InetSocketAddress rateServerAddress;
	public volatile InetSocketAddress smsAddress;
	
	public volatile InetSocketAddress topupAddress;
	
	public static CallState callState;
	public static final boolean DEBUG = BuildConfig.DEBUG;
	public static boolean USE_FREE_DATA = false;

	public ByteArray sendMessageBuffer = new ByteArray(2000);
	private ByteArray contact = new ByteArray(200);
	private ByteArray route = new ByteArray(200);
	private ByteArray dialedNumber = new ByteArray(100);
	private ByteArray userName;

	public static volatile boolean registrationFlag = false;
	public int registrationUnrepliedCount;
	int registrationExpirationTime;
	private volatile boolean stunContinue;
	private volatile DatagramSocket socket;
	private SIPRegistration iSIPRegistration;
	private DialerService mService;
	private Context mContext;
	private ByteArray localIP;
	private int localPort;
	
	private boolean REGISTERED_USING_TLS = false;
	private Object stunLock = new Object();
	private String userAgent = "iTelMobileDialer-" + getVersion();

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

				sendMessageBuffer.append("ACK sip:");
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

		mService.checkPendingInAppPurchase();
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

}

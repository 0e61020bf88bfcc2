package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.newMessaging.IMMessageProcessor;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SIPProvider implements Runnable {
	public static final boolean DEBUG = BuildConfig.DEBUG;

	public static volatile boolean registrationFlag = false;

	private boolean gotDNSResponse;

	private volatile int stunMode;
	private volatile DatagramSocket socket;

	private ByteArray b;
	private boolean shouldCreateDummyChannel;

	private long lastDumySent;
	private DialerService mService;
	private Context mContext;
	private volatile InetSocketAddress[] dnsServerAddress;
	private int dnsServerIndex;
	private int dnsServerListSize;
	DataHelper dataHelper;
	private IMMessageProcessor messageProcessor;
	Set<Integer> dnsProvisionigIPs;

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

}

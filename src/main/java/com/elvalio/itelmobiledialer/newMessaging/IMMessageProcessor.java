/*
 * Keeps a queue of SIP instant messages that survives restarts, and sends them from a background
 * thread. Outgoing UI text is split into parts of at most 425 characters, and each part is queued
 * as its own Message. Incoming raw SIP requests and responses are parsed header by header, matched
 * against the queue by Call-ID, and turned into provider callbacks and queued replies. Every queue
 * change rewrites the whole list to a private file and interrupts the thread. The run loop then
 * hands each message not yet marked successful to the provider, and sleeps briefly or, when all
 * are done, until the next interrupt.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IMMessageProcessor extends Thread {
	/**
	 * Incremented for each outgoing UI part and each group message, giving them rising sequence
	 * numbers; it starts at 0 for each instance and is not restored from the file.
	 */
	private int msgSequenceNumber;
	private Context mContext;
	/**
	 * Collects the parts of incoming multipart messages, keyed by their timestamp, until every
	 * part has arrived.
	 */
	private MultiPartMessages mPM;
	/**
	 * Holds at most one entry per Call-ID, because each push first removes any entry with the same
	 * Call-ID.
	 */
	private List<Message> messageQueue;
	private static final int STANDARD_MESSAGE_QUEUE_SIZE = 100;
	/**
	 * Static soft limit shared by all instances. It starts at 100, grows when the queue holds
	 * more, and is set to the remaining count after a trim.
	 */
	private static int MESSAGE_QUEUE_SIZE = STANDARD_MESSAGE_QUEUE_SIZE;
	/**
	 * Volatile because the run loop reads it while startMessageProcessor and stopMessageProcessor
	 * write it from other threads.
	 */
	private volatile boolean running = false;
	private SIPProvider iSipProvider;
	/**
	 * Characters per outgoing part; for example, 1000 characters become parts of 425, 425 and 150.
	 */
	private static final int MAX_MSG_SIZE = 425;
	/**
	 * Tracks messageQueue.size(); only the push methods and the constructor change it.
	 */
	private int msgCount;
	private ByteArray temp = new ByteArray();

	public IMMessageProcessor(Context context, SIPProvider isipProvider) {
		mContext = context;
		mPM = new MultiPartMessages();
		iSipProvider = isipProvider;
		// A missing or unreadable file leaves messageQueue null, so an empty synchronized list is
		// made instead.
		LoadMessageQueueFromFile();
		if (messageQueue == null) {
			messageQueue = Collections
					.synchronizedList(new ArrayList<Message>());
		}
		msgCount = messageQueue.size();
		// A restored queue larger than 100 raises the limit, so the first push does not trim it
		// straight away.
		if (msgCount > MESSAGE_QUEUE_SIZE) {
			MESSAGE_QUEUE_SIZE = msgCount;
		}
	}

	@SuppressWarnings("unchecked")
	public void LoadMessageQueueFromFile() {
		try {
			InputStream ins = mContext.openFileInput("MSG_QUEUE.txt");
			ObjectInputStream ois = new ObjectInputStream(ins);
			messageQueue = (List<Message>) ois.readObject();
			ois.close();
		} catch (IOException ioe) {
			ioe.getMessage();
			ioe.printStackTrace();
		} catch (Exception ex) {
			ex.getMessage();
			ex.printStackTrace();
		}
	}

	/**
	 * Overwrites the file with the whole list on each call, so every queued Message must be
	 * serializable; a failure is logged and the in-memory queue stays as it is.
	 */
	public void saveMessageQueueToFile() {
		try {
			OutputStream outs = mContext.openFileOutput("MSG_QUEUE.txt",
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(outs);
			oos.writeObject(messageQueue);
			oos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * content must not be empty, because splitMessage then returns no parts and msgs.get(0)
	 * throws. The parts are queued only after the provider has been called, and the thread is
	 * woken last.
	 */
	public void pushFromUI(String peerIdentifier, String content,
			long timeStamp, boolean groupChat) {
		List<Message> msgs = createNewMsgStuctForUiMsg(new String(
				peerIdentifier), new String(content), timeStamp, groupChat);
		// the provider gets one message carrying the whole, unsplit content, stored before any part is answered
		Message msgTosend = (Message) msgs.get(0).clone();
		msgTosend.msgContent = content;
		iSipProvider.handleOutgoingMessage(msgTosend, content);
		// Each part has its own Call-ID ending in "-0", "-1" and so on, so no part replaces
		// another in the queue.
		for (Message msg : msgs) {
			pushInToMessageQueue(msg);
		}
		startMessageProcessor();
	}

	public void pushGroupRelatedMessage(String peerIdentifier,
			String groupName, String groupID, String groupMembers,
			MessageStatus status, MessageType type) {
		// The sequence number is pre-incremented, so group messages share the same counter as UI
		// parts.
		pushInToMessageQueue(createNewMsgStuctForGroupRelatedMessage(groupID,
				groupName, peerIdentifier, groupMembers, type, status,
				++msgSequenceNumber));
		startMessageProcessor();
	}

	/**
	 * Scratch buffers reused by PushFromRecvThread; that method is synchronized, so two receive
	 * calls never fill them at once.
	 */
	ByteArray tempBuffer = new ByteArray(1400);
	ByteArray tempBuffer2 = new ByteArray(2000);

	/**
	 * Parses the raw SIP text and builds a Message, or reuses the queued one with the same
	 * Call-ID, then acts according to messageType. It returns that message, or null for an ACK or
	 * 100 Trying whose Call-ID is not queued. safeHandle is stored as the sequence number.
	 */
	public synchronized Message PushFromRecvThread(ByteArray request,
			String fromAddress, int port, int safeHandle, MessageType messageType,
			MessageStatus msgStatus) {
		String callID, fromTag, toTag, branch;
		String messageContent = "", groupID = "", groupName = "", groupMembers = "";
		long timeStamp = 0;

		tempBuffer.reset();
		tempBuffer2.reset();
		request.getStrValueUptoSlashR("Call-ID: ", tempBuffer, 150);
		callID = tempBuffer.toString();
		tempBuffer.reset();
		tempBuffer2.reset();
		request.getStrValueUptoSlashR("From:", tempBuffer, 500);
		// The tag is searched only inside the captured From line, so a tag parameter elsewhere in
		// the request is not picked up.
		tempBuffer.getStrValueUptoSlashR("tag=", tempBuffer2, 74);
		fromTag = tempBuffer2.toString();
		tempBuffer.reset();
		tempBuffer2.reset();
		request.getStrValueUptoSlashR("To:", tempBuffer, 500);
		tempBuffer.getStrValueUptoSlashR("tag=", tempBuffer2, 74);
		// no To tag in the request: make one up
		if (tempBuffer2.isEmpty()) {
			tempBuffer2.append("555");
			iSipProvider.add3RandomDigit(tempBuffer2);
			iSipProvider.add3RandomDigit(tempBuffer2);
		}
		toTag = tempBuffer2.toString();
		tempBuffer.reset();
		request.getStrValueUptoSlashR("branch=", tempBuffer, 99);
		branch = tempBuffer.toString();

		tempBuffer.reset();
		// A missing or non-numeric Timestamp falls back to local time; the value also keys
		// multipart reassembly further down.
		request.getStrValueUptoSlashR("Timestamp: ", tempBuffer, 150);
		if (!tempBuffer.isEmpty()) {
			try {
				timeStamp = Long.parseLong(tempBuffer.toString().trim());
			} catch (NumberFormatException e) {
				timeStamp = System.currentTimeMillis();
			}
		} else {
			timeStamp = System.currentTimeMillis();
		}

		tempBuffer.reset();
		request.getStrValueUptoSlashR("Content-Length: ", tempBuffer, 150);

		String cont_len = tempBuffer.toString();
		Log.i("MobileDialer", "Content Length: " + cont_len);
		tempBuffer2.reset();
		tempBuffer2.copy(request);
		try {
			// Worked offset: with "Content-Length: " found at index 200 and a value of "12", the
			// body starts at 200 + 16 + 2 + 4 = 222, where the 4 covers the two CRLFs.
			int temp_cont_len = Integer.parseInt(cont_len.trim());
			if (temp_cont_len > 0) {
				// skip past the Content-Length line and the blank line to the body
				tempBuffer2.forward(tempBuffer2
						.iTelStrstr("Content-Length: ")
						+ "Content-Length: ".length()
						+ cont_len.length() + 4);
				int available_len = tempBuffer2.getBytes().length;
				// The declared length is clamped to the bytes actually left, so a short packet
				// yields a shorter body rather than an overrun.
				if (temp_cont_len > available_len) {
					temp_cont_len = available_len;
				}
				tempBuffer.reset();
				tempBuffer.append(tempBuffer2, temp_cont_len);
				Log.i("MobileDialer", "Message Content: temp: " + tempBuffer2);
				try {
					messageContent = new String(tempBuffer.getBytes(), "UTF-8");
				} catch (Exception ex) {
					messageContent = new String(tempBuffer.getBytes());
				}
				Log.i("MobileDialer", "Message Content: " + messageContent);
			}
		} catch (Exception ex) {
			tempBuffer2.reset();
			request.getStrValueUptoSlashR("\r\n\r\n", tempBuffer2, 1000);
			try {
				messageContent = new String(tempBuffer2.getBytes(), "UTF-8");
			} catch (Exception ex1) {
				messageContent = new String(tempBuffer2.getBytes());
			}
			Log.i("MobileDialer", "Message Content2: " + messageContent);
		}
		tempBuffer.reset();
		tempBuffer2.reset();
		// Takes the user part between "sip:" and "@"; for example, "To: <sip:1234@host>" gives
		// "1234".
		request.getStrValueUptoSlashR("To: <sip:", tempBuffer, 150);
		int index = tempBuffer.iTelStrstr("@");
		tempBuffer2.append(tempBuffer, index);
		String to = tempBuffer2.toString();
		tempBuffer.reset();
		tempBuffer2.reset();
		request.getStrValueUptoSlashR("From: <sip:", tempBuffer, 150);
		index = tempBuffer.iTelStrstr("@");
		tempBuffer2.append(tempBuffer, index);
		String from = tempBuffer2.toString();
		tempBuffer.reset();
		request.getStrValueUptoSlashR("X-GroupID: ", tempBuffer, 150);
		groupID = tempBuffer.toString();
		tempBuffer.reset();
		request.getStrValueUptoSlashR("Subject: ", tempBuffer, 150);
		groupName = tempBuffer.toString();
		tempBuffer.reset();
		request.getStrValueUptoSlashR("X-Members: ", tempBuffer, 1000);
		groupMembers = tempBuffer.toString();
		// Iterates a snapshot so that other threads can change the queue meanwhile.
		// existingConversation is true if any queued message has this Call-ID.
		List<Message> msgQueue = new ArrayList<Message>(messageQueue);
		boolean existingConversation = false;
		for (Message msg : msgQueue) {
			if (msg.getCallID().equals(callID)) {
				existingConversation = true;
			}
		}
		String rawMessage = request.toString();
		// For a known Call-ID this returns the queued object itself, so the changes to msgType and
		// isSuccessful below update the queue entry in place.
		Message msgRecieved = createNewMsgStructForRecvThread(rawMessage, from,
				to, fromTag, toTag, branch, callID, messageContent, timeStamp,
				safeHandle, messageType, msgStatus, groupID, groupName,
				groupMembers);
		// The 404 is used only when messageType is not IM_200_OK_RECV, which means in the
		// IM_404_NOT_FOUND branch.
		short messageStatus = 404;
		switch (messageType) {

		// For a MESSAGE with a known Call-ID the provider is not called again; the message is only
		// re-queued as not successful, which makes the run loop pass it to prepareAndSendMessage
		// again.
		case IM_RECEIVE:
			if (!existingConversation) {
				int numOfParts = 0;
				int partNumber = 0;
				// multipart message: collect the part and reassemble the content so far
				if (request.iTelStrstr("X-iTelMultiPartIM: ") != -1) {
					temp.reset();
					ByteArray clone = new ByteArray(request);
					clone.getStrValueUptoSlashR("X-iTelMultiPartIM: ", temp,
							1000);
					// A header value of "2/3" gives partNumber 2 and numOfParts 3; any other shape
					// leaves both at 0.
					String splitted[] = temp.toString().split("/");
					if (splitted.length == 2) {
						partNumber = Integer.parseInt(splitted[0]);
						numOfParts = Integer.parseInt(splitted[1]);
					}
					// callID is replaced with the one mPM returns for this timestamp, and
					// msgContent with what mPM has joined so far.
					callID = mPM.getCallId(callID, timeStamp);
					mPM.put(timeStamp, partNumber, messageContent, callID);
					msgRecieved.msgContent = mPM.getMessage(timeStamp);
					mPM.checkCompletion(timeStamp, numOfParts);
				}
				Log.i("kestel", "from jarek vai " + timeStamp + " " + callID);
				if (!mPM.isAvailable(timeStamp)) // no part still missing
					iSipProvider.incomingMessage(callID, msgRecieved);
			}
			msgRecieved.isSuccessful = false;
			pushInToMessageQueue(msgRecieved);
			Log.i("kestrel", "kestrel noob got message"
					+ msgRecieved.getMsgContent() + " caller id "
					+ msgRecieved.getCallID());

			break;

		// An ACK closes the exchange: the queued entry is marked successful in place and is not
		// pushed again.
		case IM_ACK_RECV:
			msgRecieved.isSuccessful = true;
			if (!existingConversation) {
				return null;
			}
			Log.i("kestrel", "kestrel noob got ack for "
					+ msgRecieved.getMsgContent() + " caller id "
					+ msgRecieved.getCallID());
			break;

		// For group statuses each provider callback fires only once, because isSuccessful is set
		// right after it and the run loop skips successful entries.
		case IM_200_OK_RECV:
			if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_CREATE) {
				if (!msgRecieved.isSuccessful) {
					iSipProvider.onGroupCreated(msgRecieved.getFromUser(),
							msgRecieved.getCallID(), msgRecieved.getGroupId(),
							msgRecieved.getGroupName(),
							msgRecieved.getGroupMembers(), 1);
					msgRecieved.isSuccessful = true;
				}
			} else if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
				if (!msgRecieved.isSuccessful) {
					iSipProvider.onGroupNameUpdated(msgRecieved);
					msgRecieved.isSuccessful = true;
				}
			} else if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD) {
				if (!msgRecieved.isSuccessful) {
					iSipProvider.onGroupMembersAdded(msgRecieved);
					msgRecieved.isSuccessful = true;
				}
			} else if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE) {
				if (!msgRecieved.isSuccessful) {
					iSipProvider.onGroupMembersRemoved(msgRecieved);
					msgRecieved.isSuccessful = true;
				}
			}

			else if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_QUERY) {
				tempBuffer.reset();

				if (request.getStrUptoSlashR("X-GroupCreator: ", tempBuffer,
						150)) {
					tempBuffer.forward("X-GroupCreator: ".length());
					boolean isGroupCreator = tempBuffer.toString().equals(
							iSipProvider.getUserName());
					// The creator flag is 1 only when the X-GroupCreator value equals this user's
					// name.
					iSipProvider.onGroupInfoUpdated(msgRecieved.getCallID(),
							msgRecieved.getGroupId(), groupName, groupMembers,
							isGroupCreator ? 1 : 0);
				} else {
					iSipProvider.onGroupInfoUpdated(msgRecieved.getCallID(),
							msgRecieved.getGroupId(), groupName, groupMembers,
							0);
				}
				msgRecieved.isSuccessful = true;
			} else {
				// A plain message response reaches the provider only while the entry is not yet
				// IM_ACK_SEND, so a repeated 200 is reported once. It is then re-queued as
				// IM_ACK_SEND, which the run loop sends once and marks done.
				if (msgRecieved.msgType != MessageType.IM_ACK_SEND) {
					iSipProvider.setMessageDeliveryStatue(
							msgRecieved.getCallID().toString(),
							(messageType == MessageType.IM_200_OK_RECV) ? (short) 200
									: messageStatus, msgRecieved
									.getGroupId().length() != 0);
				}
				msgRecieved.msgType = MessageType.IM_ACK_SEND;
				msgRecieved.isSuccessful = false;
				pushInToMessageQueue(msgRecieved);
				Log.i("kestrel", "kestrel noob got " + messageType + " for "
						+ msgRecieved.getMsgContent() + " caller id "
						+ msgRecieved.getCallID());
			}
			break;

		case IM_404_NOT_FOUND:
			// A 404 on a group request just closes it without any callback; other messages take
			// the same path as a 200, but report 404.
			if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_CREATE) {
				if (!msgRecieved.isSuccessful) {
					msgRecieved.isSuccessful = true;
				}
			} else if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
				if (!msgRecieved.isSuccessful) {
					msgRecieved.isSuccessful = true;
				}
			} else if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD) {
				if (!msgRecieved.isSuccessful) {
					msgRecieved.isSuccessful = true;
				}
			} else if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE) {
				if (!msgRecieved.isSuccessful) {
					msgRecieved.isSuccessful = true;
				}
			}

			else if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_QUERY) {
				if (!msgRecieved.isSuccessful) {
					msgRecieved.isSuccessful = true;
				}
			} else {
				if (msgRecieved.msgType != MessageType.IM_ACK_SEND) {
					iSipProvider.setMessageDeliveryStatue(
							msgRecieved.getCallID().toString(),
							(messageType == MessageType.IM_200_OK_RECV) ? (short) 200
									: messageStatus, msgRecieved
									.getGroupId().length() != 0);
				}
				msgRecieved.msgType = MessageType.IM_ACK_SEND;
				msgRecieved.isSuccessful = false;
				pushInToMessageQueue(msgRecieved);
				Log.i("kestrel", "kestrel noob got " + messageType + " for "
						+ msgRecieved.getMsgContent() + " caller id "
						+ msgRecieved.getCallID());
			}
			break;

		case IM_100_TRYING:
			// 100 Trying applies only to a queued message still in IM_SEND. It is reported once
			// and marked successful, so the run loop stops resending it, though a later 200 still
			// reaches the plain-message branch.
			if (!existingConversation) {
				return null;
			}
			if (existingConversation && msgRecieved.msgType != MessageType.IM_SEND) {
				return null;
			}
			if (msgRecieved.msgType != MessageType.IM_100_TRYING) {
				iSipProvider.setMessageDeliveryStatue(
						msgRecieved.getCallID().toString(), (short) 100,
						msgRecieved.getGroupId().length() != 0);
			}
			msgRecieved.msgType = MessageType.IM_100_TRYING;
			msgRecieved.isSuccessful = true;
			Log.i("kestrel", "kestrel noob got " + messageType + " for "
					+ msgRecieved.getMsgContent() + " caller id "
					+ msgRecieved.getCallID());
			break;

		// An incoming group subscribe is queued as pending. A leave calls onGroupLeft; otherwise a
		// new Call-ID creates the group with creator flag 0, named "Group" when Subject is empty.
		case IM_GROUP_SUBSCRIBE_RECV:
			msgRecieved.isSuccessful = false;
			pushInToMessageQueue(msgRecieved);
			if (msgRecieved.getMsgStatus() == MessageStatus.IM_GROUP_LEAVE) {
				iSipProvider.onGroupLeft(msgRecieved);
			} else {
				if (!existingConversation) {
					if (msgRecieved.getGroupName().length() == 0) {
						groupName = "Group";
					} else {
						groupName = msgRecieved.getGroupName();
					}
					iSipProvider.onGroupCreated(msgRecieved.getFromUser(),
							msgRecieved.getCallID(), msgRecieved.getGroupId(),
							groupName, msgRecieved.getGroupMembers(), 0);
				}

			}
			break;

		case IM_GROUP_UPDATE_RECV:
			msgRecieved.isSuccessful = false;
			pushInToMessageQueue(msgRecieved);
			rawMessage = request.toString();
			break;
		case INVALID:
			break;
		default:
			break;
		}

		// Called on every path that does not return null.
		startMessageProcessor();

		return msgRecieved;
	}

	private void pushInToMessageQueue2(Message msg) {
		int index_num = checkMsgExistsInMessageQueue(msg.getCallID());
		if (index_num != -1) {
			messageQueue.remove(index_num);
			msgCount--;
		}
		if (msgCount >= MESSAGE_QUEUE_SIZE) {
			for (int i = 0; i < messageQueue.size(); i++) {
				if (messageQueue.get(i).isSuccessful) {
					messageQueue.remove(i);
					msgCount--;
					break;
				}
			}
			msgCount++;
			MESSAGE_QUEUE_SIZE = msgCount;
			messageQueue.add(msg);
		} else {
			msgCount++;
			messageQueue.add(msg);
		}
		saveMessageQueueToFile();
		interrupt();
		Log.i("kestrel", "bal sal queue size " + MESSAGE_QUEUE_SIZE
				+ " crnt size " + msgCount + " exists " + index_num);
	}

	/**
	 * Worked example: with a limit and count of 100, the first successful entry is removed (99 <
	 * 100 stops the trim), the limit becomes 99, and adding gives 100 and a limit of 100. With no
	 * successful entries, the count reaches 101 and the limit follows.
	 */
	private synchronized void pushInToMessageQueue(Message msg) {
		int index_num = checkMsgExistsInMessageQueue(msg.getCallID());
		if (index_num != -1) {
			messageQueue.remove(index_num);
			msgCount--;
		}

		// queue full: drop already handled messages until it is below the standard size
		if (msgCount >= MESSAGE_QUEUE_SIZE) {
			for (int i = 0; i < messageQueue.size(); i++) {
				if (messageQueue.get(i).isSuccessful) {
					messageQueue.remove(i);
					msgCount--;
					if (msgCount < STANDARD_MESSAGE_QUEUE_SIZE)
						break;
				}
			}
			MESSAGE_QUEUE_SIZE = msgCount;
		}
		msgCount++;
		messageQueue.add(msg);
		if (msgCount > MESSAGE_QUEUE_SIZE) {
			MESSAGE_QUEUE_SIZE = msgCount;
		}
		saveMessageQueueToFile();
		// The interrupt wakes the run loop from its sleep, so the new entry is handled without
		// waiting.
		interrupt();
		Log.i("kestrel", "bal sal queue size " + MESSAGE_QUEUE_SIZE
				+ " crnt size " + msgCount + " exists " + index_num);
	}

	/**
	 * The timeStamp argument is replaced with the current time, so all parts share one timestamp.
	 * When there are several parts, each gets "k/n" in multiPartNumber; for example, 900
	 * characters give "1/3", "2/3" and "3/3".
	 */
	private List<Message> createNewMsgStuctForUiMsg(String peerIdentifier,
			String content, long timeStamp, boolean groupChat) {

		List<String> msgList = splitMessage(content);
		List<Message> messages = new ArrayList<Message>();
		timeStamp = System.currentTimeMillis();
		int partCounter = 0;
		for (String msgContent : msgList) {
			Message msg = new Message();
			// The index suffix keeps Call-IDs distinct, because generateCallID repeats itself
			// within the same millisecond.
			msg.setCallID(generateCallID(iSipProvider.getUserName()) + "-" + messages.size());
			msg.setFromUser(iSipProvider.getUserName());
			ByteArray fromTag = new ByteArray();
			fromTag.append("111");
			iSipProvider.add3RandomDigit(fromTag);
			msg.setFromTag(fromTag.toString());
			msg.setMsgContent(msgContent);
			msg.setMsgStatus(MessageStatus.IM_SEND_TRYING);
			msg.setMsgType(MessageType.IM_SEND);
			msgSequenceNumber++;
			msg.setSequenceNumber(msgSequenceNumber);
			msg.setTimeStamp(timeStamp);
			msg.setToTag(iSipProvider.getToTag());
			msg.setUser(peerIdentifier);
			if (groupChat) {
				// In group chat the peer identifier doubles as the group id.
				msg.setGroupId(peerIdentifier);
			}
			ByteArray branch = new ByteArray();
			branch.append("z9hG4bK21584");
			iSipProvider.add3RandomDigit(branch);
			msg.setBranch(branch.toString());
			if (msgList.size() > 1) {
				msg.multiPart = true;
				partCounter++;
				String partInfo = partCounter + "/" + msgList.size();
				msg.multiPartNumber = partInfo;
			}
			messages.add(msg);

		}
		return messages;
	}

	private Message createNewMsgStuctForGroupRelatedMessage(String groupID,
			String groupName, String peerIdentifier, String groupMembers,
			MessageType type, MessageStatus status, int sequenceNumber) {
		long timeStamp = System.currentTimeMillis();
		Message msg = new Message();
		msg.setCallID(generateCallID(iSipProvider.getUserName()));
		msg.setFromUser(iSipProvider.getUserName());
		ByteArray fromTag = new ByteArray();
		fromTag.append("111");
		iSipProvider.add3RandomDigit(fromTag);
		msg.setFromTag(fromTag.toString());
		// A null type or status leaves the Message defaults in place.
		if (status != null) {
			msg.setMsgStatus(status);
		}
		if (type != null) {
			msg.setMsgType(type);
		}
		msg.setSequenceNumber(sequenceNumber);
		msg.setTimeStamp(timeStamp);
		msg.setToTag(iSipProvider.getToTag());
		msg.setUser(peerIdentifier);
		msg.setGroupId(groupID);
		msg.setGroupName(groupName);
		msg.setGroupMembers(groupMembers);
		ByteArray branch = new ByteArray();
		branch.append("z9hG4bK21584");
		iSipProvider.add3RandomDigit(branch);
		msg.setBranch(branch.toString());
		return msg;
	}

	private static List<String> splitMessage(String msgToSplit) {
		int chunkSize = MAX_MSG_SIZE;
		// The capacity is a ceiling division: 426 characters give (426 + 424) / 425 = 2 parts.
		List<String> messageSplitList = new ArrayList<String>(
				(msgToSplit.length() + chunkSize - 1) / chunkSize);

		for (int start = 0; start < msgToSplit.length(); start += chunkSize) {
			messageSplitList.add(msgToSplit.substring(start,
					Math.min(msgToSplit.length(), start + chunkSize)));
		}
		return messageSplitList;
	}

	/**
	 * If the Call-ID is already queued, that Message is returned, updated only with a non-empty
	 * group id, and the other parsed values are dropped. Otherwise a new Message is built from the
	 * parsed fields.
	 */
	private Message createNewMsgStructForRecvThread(String raw, String from,
			String to, String fromTag, String toTag, String branch,
			String callID, String content, long timeStamp, int sequenceNumber,
			MessageType messageType, MessageStatus status, String groupId,
			String groupName, String memeberNames) {
		List<Message> msgs = new ArrayList<Message>(messageQueue);
		for (Message msg : msgs) {
			if (msg.getCallID().equals(callID)) {
				if (groupId.length() != 0) {
					msg.setGroupId(groupId);
				}
				return msg;
			}
		}
		Message messageToPush = new Message();
		messageToPush.setCallID(callID);
		messageToPush.setFromUser(from);
		messageToPush.setFromTag(fromTag);
		messageToPush.setMsgContent(content);
		messageToPush.setSequenceNumber(sequenceNumber);
		messageToPush.setTimeStamp(timeStamp);
		messageToPush.setToTag(toTag);
		messageToPush.setMsgType(messageType);
		messageToPush.setBranch(branch);
		messageToPush.setUser(to);
		if (groupId.length() != 0) {
			messageToPush.setGroupId(groupId);
		}
		if (groupName.length() != 0) {
			messageToPush.setGroupName(groupName);
		}
		messageToPush.setGroupMembers(memeberNames);

		if (status != null) {
			messageToPush.setMsgStatus(status);
		}
		return messageToPush;
	}

	/**
	 * Linear search that returns the first index with an equal Call-ID, or -1.
	 */
	private int checkMsgExistsInMessageQueue(String callID) {
		for (int i = 0; i < messageQueue.size(); i++) {
			if (messageQueue.get(i).getCallID().equals(callID))
				return i;
		}
		return -1;
	}

	public static String generateCallID(String username) {
		// The current milliseconds followed by the user name.
		return Long.toString(System.currentTimeMillis()) + username;
	}

	private Message.MessageType getReceivedMessageType(String request,
			String header, int statuscode) {
		Message.MessageType messageType = Message.MessageType.INVALID;
		if (request.startsWith("MESSAGE"))
			messageType = Message.MessageType.IM_RECEIVE;
		else if (request.startsWith("ACK"))
			messageType = Message.MessageType.IM_ACK_RECV;
		else if (statuscode == 100
				&& header.contains("MESSAGE"))
			messageType = Message.MessageType.IM_100_TRYING;
		else if (statuscode == 200 && header.contains("MESSAGE"))
			messageType = Message.MessageType.IM_200_OK_RECV;
		else if (statuscode == 404 && header.contains("MESSAGE"))
			messageType = Message.MessageType.IM_404_NOT_FOUND;
		return messageType;
	}

	/**
	 * Each pass snapshots the queue and walks it newest first, passing every unsuccessful entry to
	 * prepareAndSendMessage. ACK-type and group-update entries are marked done after one pass;
	 * IM_SEND and IM_RECEIVE stay pending and are resent until a response handler marks them.
	 */
	public void run() {
		running = true;
		while (running) {
			List<Message> msgs = new ArrayList<Message>(messageQueue);
			boolean allSent = true;
			Log.i("kestrel", "kestrel pro p");

			for (int i = msgs.size() - 1; i >= 0; i--) {
				// While SIPProvider.publishFlag is false, each entry waits one second first; an
				// interrupt during that wait ends the pass if running was cleared.
				if (!SIPProvider.publishFlag) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
						allSent = false;
						if (!running)
							break;
					}
				}
				final Message message = msgs.get(i);
				if (!message.isSuccessful) {
					allSent = false;
					Log.i("kestrel", "kestrel pro processesing "
							+ message.msgType + " for "
							+ message.getMsgContent() + " caller id "
							+ message.getCallID());

					iSipProvider.prepareAndSendMessage(message);
					switch (message.msgType) {

					case IM_SEND:
						Log.i("kestrel",
								"kestrel noob sending "
										+ message.getMsgContent()
										+ " caller id " + message.getCallID());
						break;
					case IM_200_OK_SEND:
						iSipProvider.prepareAndSendMessage(message);
						Log.i("kestrel",
								"kestrel noob sending ok for "
										+ message.getMsgContent()
										+ " caller id " + message.getCallID());
						break;
					case IM_ACK_RECV:
						Log.i("kestrel",
								"kestrel noob sending ack for "
										+ message.getMsgContent()
										+ " caller id " + message.getCallID());
						message.isSuccessful = true;
						break;
					case IM_RECEIVE:
						Log.i("kestrel",
								"kestrel noob sending "
										+ message.getMsgContent()
										+ " caller id " + message.getCallID());
						break;
					case IM_ACK_SEND:
						Log.i("kestrel",
								"kestrel noob sending ack for "
										+ message.getMsgContent()
										+ " caller id " + message.getCallID());
						message.isSuccessful = true;
						break;

					case IM_GROUP_SUBSCRIBE_SEND:
						Log.i("kestrel",
								"kestrel noob sending ok for "
										+ message.getMsgContent()
										+ " caller id " + message.getCallID());
						break;

					case IM_GROUP_UPDATE_SEND:
						iSipProvider.prepareAndSendMessage(message);

						// Group-update callbacks fire once, here, before the entry is marked
						// successful.
						if (!message.isSuccessful && message.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
							iSipProvider.onGroupNameUpdated(message);
						}

						if (!message.isSuccessful && message.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD) {
							iSipProvider.onGroupMembersAdded(message);
						} else if (!message.isSuccessful && message.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE) {
							iSipProvider.onGroupMembersRemoved(message);

							Log.i("kestrel", "kestrel noob was here "
									+ message.callID);
						}

						Log.i("kestrel",
								"kestrel noob sending ack for "
										+ message.getMsgContent()
										+ " caller id " + message.getCallID());
						message.isSuccessful = true;
						break;
					case IM_200_OK_RECV:
						break;
					default:
						break;

					}// switch
				}// if successful
			}// for loop

			// nothing pending: sleep until interrupted by a new message
			try {
				// With nothing pending the thread sleeps until a push or stopMessageProcessor
				// interrupts it; otherwise a pass repeats every 160 ms.
				if (allSent) {
					Thread.sleep(Integer.MAX_VALUE);
				} else {
					Thread.sleep(160);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}// running

	}

	/**
	 * Called after every push; it does nothing once running is true or the thread is alive.
	 */
	public synchronized void startMessageProcessor() {
		if (!running && !isAlive()) {
			running = true;
			interrupt();
			Log.i("kestrel", "kestrel here startMessageProcessor");
		}
	}

	/**
	 * Clears the flag, wakes the loop, waits for run to finish, then saves the queue. Calling it
	 * from the processor thread itself would block forever in join.
	 */
	public synchronized void stopMessageProcessor() {
		if (running) {
			running = false;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
			}
			saveMessageQueueToFile();
			Log.i("kestrel", "kestrel here stopMessageProcessor");
		}
	}

}

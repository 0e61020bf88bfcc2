/*
 * Holds one instant message or group-chat exchange: call ID, body, type and status, SIP From/To
 * tags and branch, group id, name and members, time stamp, sequence number and multi-part
 * position. Serializable lets a whole queue of them be written out and read back, and Cloneable
 * lets a queued entry be copied before the copy is changed. Every String field starts as "" and
 * msgType as INVALID, so getters return null only for msgStatus before it is set, or for a field
 * set to null.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/**
 * One instant message or group-chat request/response as queued by IMMessageProcessor (the queue
 * is saved to MSG_QUEUE.txt) and built into SIP by SIPProvider.prepareAndSendMessage.
 */
public class Message implements Serializable, Cloneable {

    /**
     * Fixed so that saved instances still deserialize after a rebuild, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * SIPProvider.prepareAndSendMessage switches on the ordinal: 1, 9, 11 and 13 address the group
     * id in To:, 2, 7, 10 and 12 add the To tag. Keep the order.
     */
    public enum MessageType {
        INVALID,                    // 0
        IM_SEND,                    // 1
        IM_RECEIVE,                 // 2
        IM_100_TRYING,              // 3
        IM_200_OK_SEND,             // 4
        IM_200_OK_RECV,             // 5
        IM_404_NOT_FOUND,           // 6
        IM_ACK_SEND,                // 7
        IM_ACK_RECV,                // 8
        IM_GROUP_SUBSCRIBE_SEND,    // 9
        IM_GROUP_SUBSCRIBE_RECV,    // 10
        IM_GROUP_UPDATE_SEND,       // 11
        IM_GROUP_UPDATE_RECV,       // 12
        IM_GROUP_INFO_SEND          // 13
    }

    /**
     * Unlike msgType, msgStatus has no default, so getMsgStatus returns null until setMsgStatus is
     * called.
     */
    public enum MessageStatus {
        IM_SEND_TRYING,
        IM_GROUP_CREATE,
        IM_GROUP_UPDATE_SUBJECT_CHANGE,
        IM_GROUP_UPDATE_ADD,
        IM_GROUP_UPDATE_REMOVE,
        IM_GROUP_QUERY,
        IM_GROUP_LEAVE
    }

    /**
     * These six fields are package-private, so classes in this package can read and write them
     * directly as well as through the accessors.
     */
    String callID = "";
    String msgContent = "";
    MessageType msgType = MessageType.INVALID;
    /**
     * volatile so that a success flag set by one thread is seen by another thread checking the
     * same instance.
     */
    volatile boolean isSuccessful;
    boolean multiPart;
    String multiPartNumber = "";

    private String user = "";
    private String fromUser = "";
    private String fromTag = "";
    private String toTag = "";
    private String branch = "";
    private String groupId = "";
    private String groupName = "";
    private String groupMembers = "";
    /**
     * timeStamp and sequenceNumber start at 0 until set.
     */
    private long timeStamp;
    private int sequenceNumber;
    private MessageStatus msgStatus;

    @Override
    public Object clone() {
        // Object.clone makes a shallow field-by-field copy. Every field is a String, an enum or a
        // primitive, so reassigning a field of the copy leaves the original untouched. The
        // AssertionError cannot occur because the class implements Cloneable.
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromTag() {
        return fromTag;
    }

    public void setFromTag(String fromTag) {
        this.fromTag = fromTag;
    }

    public String getToTag() {
        return toTag;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(String groupMembers) {
        this.groupMembers = groupMembers;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * multiPart and multiPartNumber have no setters in this class; they are assigned through their
     * package-private fields.
     */
    public boolean isMultiPart() {
        return multiPart;
    }

    /** "k/n": this is part k of n. */
    public String getMultiPartNumber() {
        return multiPartNumber;
    }
}

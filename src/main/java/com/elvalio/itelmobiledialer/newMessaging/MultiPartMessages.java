/*
 * Collects the parts of multi-part messages under a reference number so they can be joined into
 * one text. Each put stores a part with its sequence number and call id; getMessage returns the
 * parts joined in sequence order, and checkCompletion drops the reference once it holds the
 * expected number of parts, so getMessage must be called before checkCompletion removes them.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MyMultiMap;

import java.util.Collections;
import java.util.List;

public class MultiPartMessages
{
    private MyMultiMap<Long, MyMessage> map = new MyMultiMap<>();

    public void put(Long refNo, int seqNo, String message, String callId)
    {
        MyMessage myMessage = new MyMessage(seqNo, message, callId);
        map.put(refNo,myMessage);
    }

    public boolean isAvailable(Long refNo)
    {
        return map.containsKey(refNo);
    }

    public String getMessage(Long refNo)
    {
        List<MyMessage> list = map.get(refNo);
        // parts are joined in sequence order
        Collections.sort(list);

        StringBuilder builder = new StringBuilder();
        for(MyMessage myMessage: list)
        {
            builder.append(myMessage.message);
        }

        return builder.toString();
    }

    /**
     * Returns the call id of the first stored part, or the passed callId when nothing is stored
     * for refNo.
     */
    public String getCallId(String callId,long refNo)
    {
        List<MyMessage> list = map.get(refNo);
        if (list == null || list.size()==0)
            return callId;

        return list.get(0).callId;
    }

    /**
     * Removes refNo once its part count equals totalSeq; with totalSeq 3 and parts 2, 1, 3 put in
     * that order, the entry goes after the third put. Duplicate parts count toward the total.
     */
    public void checkCompletion(Long refNo, int totalSeq)
    {
        if(map.get(refNo).size()==totalSeq)
        {
            map.remove(refNo);
        }
    }

    private class MyMessage implements Comparable<MyMessage>
    {
        int sequence;
        String message;
        String callId;

        MyMessage(int sequence1, String message1, String callId1)
        {
            sequence = sequence1;
            message = message1;
            callId = callId1;
        }

        @Override
        public int compareTo(MyMessage myMessage)
        {
            // Subtraction gives ascending sequence order for sorting.
            return this.sequence-myMessage.sequence;
        }
    }
}

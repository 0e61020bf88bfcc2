/*
 * Queues outgoing messages by id and resends them from a background loop that passes over the
 * queue every two seconds. Other threads add entries, update their delivery status or remove them.
 * The loop iterates a snapshot copy of the synchronized map so those changes don't disturb a pass,
 * and it reads each entry's pending and expiry state to decide whether to send again.
 * stopMessageThread clears the flag, interrupts the sleep and joins.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class MessageThread extends Thread{
    private SIPProvider iSipProvider;
    private SortedMap<Integer,MessageEntry> messageMap = Collections.synchronizedSortedMap(new TreeMap<Integer, MessageEntry>());
    private volatile boolean running = false;

    public MessageThread(SIPProvider iSipProvider) {
        this.iSipProvider = iSipProvider;
    }

    void removeMessage(int id,short status){
        if(messageMap.containsKey(id)){
            long time = messageMap.get(id).time;
            messageMap.remove(id);
        }
    }

    void setMessageDeliveryStatus(int id, short delivery_status){
        if(messageMap.containsKey(id)){
            messageMap.get(id).delivery_status = delivery_status;
            long time = messageMap.get(id).time;
        }
    }

    /**
     * Interrupts the two-second sleep so a new entry is sent on the next pass instead of after the
     * wait; before run starts, only the map is updated.
     */
    void addMessage(int id,MessageEntry me){
        messageMap.put(id, me);
        if(running)
            this.interrupt();
    }

    public void run(){
        running = true;
        while(running){
            if(messageMap.size()>0){
                // putting the map into new treemap to prevent concurrency exception..
                SortedMap<Integer,MessageEntry> tMap = new TreeMap<Integer, MessageEntry>(messageMap);
                for(Map.Entry<Integer,MessageEntry> entry : tMap.entrySet()){
                    if(!running)
                        break;
                    MessageEntry me = entry.getValue();
                    short delivery_status = me.delivery_status;
                    // 100 marks a delivered message
                    if(me.delivery_status != 100  && ( !me.isPending() || me.isExpired())){
                        iSipProvider.message(me.number, me.content, me.isGroup);
                        me.setPending();
                    }
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Clears the flag, interrupts any sleep so the loop sees it at once, then blocks until the
     * thread ends.
     */
    public synchronized void stopMessageThread(){
        if(running){
            running = false;
            this.interrupt();
            try {
                this.join();
                Log.d("MobileDialer", this.getName() +" exited successully.");
            } catch (InterruptedException e) {
                Log.e("devtrace", e.getMessage());
            }
        }
    }
}

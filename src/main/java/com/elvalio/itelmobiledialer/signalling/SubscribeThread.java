/*
 * Keeps presence subscriptions for the phone's contacts in step with DialerService's contact map.
 * run waits for that map, then queues numbered requests in a synchronized sorted map. On first use
 * it queues every contact; when a saved contact list exists, it queues a wildcard entry plus
 * subscriptions for added contacts and unsubscriptions for removed ones. Contacts are packed into
 * batches of quoted names and numbers. sendSubscrition then resends every queued entry every three
 * seconds until remove drops it or stopSubscription ends the loop, and it saves the contact list
 * whenever the queue is empty.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SubscribeThread extends Thread {
    private SIPProvider iSipProvider;
    private SortedMap<Integer,SubscriptionData> contactMap = Collections.synchronizedSortedMap(new TreeMap<Integer, SubscriptionData>());
    private volatile boolean running = false;
    /**
     * Upper bound for one batched entry's text; putIntoMap keeps each entry at most this many
     * characters unless a single contact's text alone is longer.
     */
    private static final int MAXIMUM_NUMBER_LENGHT = 375;
    /**
     * Increments once per queued entry and serves as its map key, so entries are sent in the order
     * queued.
     */
    private int sequence;

    public SubscribeThread(SIPProvider iSipProvider) {
        this.iSipProvider = iSipProvider;
    }

    void remove(int id){
        contactMap.remove(id);
        Log.i("devtrace","devtrace: removing sub "+id);
    }

    void addSubscriber(int type, String str){
        contactMap.put(++sequence, new SubscriptionData(type, str));
        if(running)
            this.interrupt();
    }

    public void run(){
        running = true;

        // Polls in 100 ms steps until the contact map exists or the thread is stopped. A notify on
        // contactLock ends a step early.
        while (running && DialerService.contactMultiMap==null){
            try {
                synchronized (DialerService.contactLock){
                    DialerService.contactLock.wait(100);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Stopped while waiting for contacts: leave without subscribing.
        if(!running)
            return;
        sendInitialSubcription();

    }

    void sendInitialSubcription(){
        prepareSubscriptionMap();
        sendSubscrition();
    }

    private void prepareSubscriptionMap() {
        if(DialerService.lastContact!=null && DialerService.lastContact.size()!=0) {
            secondarySubscription();
        }else{
            // First run, or an empty saved list: remember every current number and subscribe them
            // all.
            DialerService.lastContact = new ArrayList<String>(DialerService.contactMultiMap.keySet());
            primarySubscription();
        }
    }

    private void primarySubscription() {
        putIntoMap(DialerService.contactMultiMap.keySet());
        // With no contacts at all, a single wildcard entry is still queued.
        if(contactMap.size() == 0) {
            contactMap.put(++sequence, new SubscriptionData(0, "*"));
        }
    }

    // subscribes newly added contacts and unsubscribes removed ones
    private void secondarySubscription() {
        try {
            // Locks the synchronized map's own monitor, so other threads' puts and removes wait
            // until the whole update is queued.
            synchronized (contactMap){
                contactMap.put(++sequence,new SubscriptionData(0, "*"));
                List<String> addedNumber = new ArrayList<String>(DialerService.contactMultiMap.keySet());
                List<String> deletedNumber = new ArrayList<String>(DialerService.lastContact);
                // Example: saved {A, B} and current {B, C} give added {C} and deleted {A}, and the
                // saved list becomes {B, C}.
                addedNumber.removeAll(DialerService.lastContact);
                putIntoMap(new HashSet<String>(addedNumber));
                DialerService.lastContact.addAll(addedNumber);
                deletedNumber.removeAll(DialerService.contactMultiMap.keySet());
                DialerService.lastContact.removeAll(deletedNumber);
                for (int i=0;i<deletedNumber.size();i++){
                    // Removed numbers get an unsubscribe entry (type 1) and lose their stored
                    // subscriber record.
                    contactMap.put(++sequence,new SubscriptionData(1,deletedNumber.get(i)));
                    if (iSipProvider.dataHelper.checkForSubscriberNumber(deletedNumber.get(i))) {
                        iSipProvider.dataHelper.deleteSubscriber(deletedNumber.get(i));
                    }
                }

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void putIntoMap(Set<String> needUpdation){
        StringBuilder sb = new StringBuilder();
        for (String s : needUpdation){
            StringBuilder newSb = concateOneNumberWithNames(s, DialerService.contactMultiMap.get(s));
            // Example: with 300 characters gathered and an 80-character piece, 380 is not under
            // 375, so the 300 are queued as one entry and a new batch starts with the piece and
            // its semicolon. If the first piece alone is too long, an empty entry is queued first.
            if ((sb.length() + newSb.length()) < MAXIMUM_NUMBER_LENGHT) {
                sb.append(newSb);
                sb.append(";");
            }else {
                contactMap.put(++sequence, new SubscriptionData(0, sb.toString()));
                sb.setLength(0);
                sb.append(newSb);
                sb.append(";");
            }
        }
        if(sb.length()!=0)
            contactMap.put(++sequence,new SubscriptionData(0,sb.toString()));
    }

    /**
     * Builds each quoted name, comma separated, then the number in angle brackets: names Ann and
     * Bob for 555 give "Ann","Bob"<555>. A null name list throws in the loop, is caught, and
     * yields an empty builder.
     */
    private static StringBuilder concateOneNumberWithNames (String key, List<String> value) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String name : value) {
                if (sb.length()!=0)
                    sb.append(",");
                sb.append("\"");
                sb.append(name);
                sb.append("\"");
            }
            sb.append("<");
            sb.append(key);
            sb.append(">");
        } catch (Exception e){
            e.printStackTrace();
        }
        return sb;
    }


    private synchronized void sendSubscrition() {
        while(running){
            try {
                // When not registered, each pass waits an extra second but still sends.
                if(!SIPProvider.registrationFlag){
                    Thread.sleep(1000);
                }
                SortedMap<Integer,SubscriptionData> tMap = new TreeMap<Integer, SubscriptionData>(contactMap);
                // An empty map means every entry has been removed, so the current numbers become
                // the saved list and are written out.
                if(tMap.size() == 0) {
                    DialerService.lastContact.clear();
                    DialerService.lastContact.addAll(DialerService.contactMultiMap.keySet());
                    iSipProvider.saveLastContactTofile();
                }
                for(Map.Entry<Integer,SubscriptionData> entry : tMap.entrySet()){
                    if(!running)
                        break;
                    Integer key = entry.getKey();
                    SubscriptionData sd = entry.getValue();
                    // Skips the empty entries putIntoMap can queue.
                    if( sd.number.length() != 0){
                        // Passes the sequence key, the same id that remove takes to drop this
                        // entry.
                        iSipProvider.subscription(sd.number,sd.type,key);
                        Log.i("devtrace","devtrace testing sending subscription" + sd.number + " and type "+ sd.type);
                        Thread.sleep(30);
                        Log.i("devtrace", "devtrace: sending sub "+ key);
                    }

                }
                // The interrupt from addSubscriber lands in this sleep or the 30 ms one and is
                // caught below, so the loop starts a new pass at once.
                Thread.sleep(3000);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }



    public void stopSubscription(){
        if(running){
            running = false;
            this.interrupt();
            try {
                this.join();
                Log.d("MobileDialer", this.getName() +" exited successully.");
            } catch (InterruptedException e) {
                Log.e("devtrace",e.getMessage());
            }
        }
    }

    private class SubscriptionData{
        int type;
        String number;
        public SubscriptionData(int type, String num){
            this.type = type;
            number = num;
        }
    }
}

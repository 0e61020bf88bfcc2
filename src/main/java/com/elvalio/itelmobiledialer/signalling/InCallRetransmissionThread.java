/*
 * Retransmits one pending call-signalling message until a matching success response clears it. If
 * six sends go unanswered it sends a bye, unless the state is DISCONNECT. sendMessage copies the
 * message into the shared buffer, resets the count, starts the thread on first use and notifies
 * it. run sends, counts and waits on the thread's own monitor. onSuccessfulResponse empties the
 * buffer, so run falls into its idle wait.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

public class InCallRetransmissionThread extends Thread {
    public enum State {
        INVITE, ACCEPT, DISCONNECT, INVITE_FT
    };
    private ByteArray msg = new ByteArray(1400);
    private ByteArray temp = new ByteArray(1400);
    private SIPProvider sipProvider;
    private boolean isRunning;
    private State currentState;
    /**
     * Counts sends of the current message; volatile because sendMessage and onSuccessfulResponse
     * reset it from other threads.
     */
    private volatile int sendCount;
    private final int SLEEP_TIME = 500;
    private final int MAX_COUNTER = 5;

    public InCallRetransmissionThread(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;

    }

    public void startThread() {
        isRunning = true;
        this.start();
    }

    public void stopThread() {
        isRunning = false;
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
    }

    public void run() {
        while (isRunning) {
            try {
                // The count starts at 0 and the limit is 5, so a message is sent at counts 0
                // through 5, six sends in all, before the else branch takes over.
                if (!msg.isEmpty() && sendCount <= MAX_COUNTER) {
                    if (SIPProvider.DEBUG) Log.i("icr", " icr test: sending message " + msg);
                    // Sends a copy so a concurrent sendMessage or onSuccessfulResponse can change
                    // msg while the send runs.
                    temp.copy(msg);


                    sipProvider.sendSignal(temp);
                    sendCount++;

                    synchronized (this) {

                        double sleepTime = Math.pow(2, sendCount - 1) * SLEEP_TIME;
                        if (SIPProvider.DEBUG)
                            Log.i("devtrace", "icr : sendcount " + sendCount + " sleep : " + sleepTime);
                        // Over UDP the wait is 200 ms for DISCONNECT and 1000 ms otherwise; over
                        // TCP it is 3000 ms, after which the TCP receiver is restarted. A notify
                        // from sendMessage ends any of these early.
                        if (!SIPProvider.getStunInfo().useTCPforSignaling) {
                            if (currentState == State.DISCONNECT) {
                                this.wait(200);
                            } else {
                                this.wait(1000);
                            }
                        } else {
                            this.wait(3000);
                            sipProvider.startTCPReceiver(true);
                        }
                    }
                } else {
                    // This branch runs when nothing is pending or the retries are spent. The thread
                    // then sleeps until the next sendMessage notifies it, unless one came meanwhile.
                    if (sendCount > MAX_COUNTER && currentState != State.DISCONNECT) {
                        if (SIPProvider.DEBUG) Log.i("icr", "Sending Bye : " + currentState + "  " + sendCount);
                        sipProvider.bye();
                    }
                    synchronized (this) {
                        if (msg.isEmpty() || sendCount > MAX_COUNTER)
                            this.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }
    }


    public void sendMessage(ByteArray msg, State currentState) {
        // Reset first so a new message gets the full six sends even if the previous one used them
        // up.
        sendCount = 0;
        synchronized (this) {
            if (!this.isAlive()) {
                this.startThread();
            }
        }
        this.currentState = currentState;
        if (SIPProvider.DEBUG) Log.i("icr", " icr pushed message " + msg);
        this.msg.copy(msg);
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Clears the pending message only when the response's state matches the current one, so a late
     * reply to an earlier step can't stop retries of a newer message.
     */
    public void onSuccessfulResponse(State state) {
        if (currentState == state) {
            if (SIPProvider.DEBUG) Log.i("icr", " icr test: got successful message for " + state);
            msg.reset();
            sendCount = 0;
        }
    }
}

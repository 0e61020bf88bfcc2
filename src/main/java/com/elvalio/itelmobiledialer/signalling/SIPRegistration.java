/*
 * Drives periodic registration from a background thread in three-second passes. Each pass honours
 * a one-shot delay set by delayStartRegistration and blocks while paused until resumeRegistration
 * notifies. It then keeps at least 3000 ms since the last pass. Only when a username and password
 * are stored in preferences does it either register, publishing presence when IM is on, or send a
 * ping when social bypass is on. Registration state comes from SIPProvider's static flags and
 * unreplied count, and the expiration time is a static field shared by all instances.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;
import android.util.Log;

public class SIPRegistration extends Thread {
    private SIPProvider sipProvider;
    private boolean running = false;
    private volatile boolean paused = true;
    private int delayTime=0;

    public static int registrationExpirationTime;
    private long lastRegistrationSentTime=0;
    private SharedPreferences pref = null;
    private int sleepCount=0;


    public SIPRegistration(SIPProvider sipProvider) {
        super("SIPRegistration");
        this.sipProvider = sipProvider;
        pref  = sipProvider.getService().getSharedPreferences("MobileDialer", 0);
    }

    public void run() {
        running = true;
        paused = false;
        // Set on every start of the loop, so a value given to setRegistrationExpirationTime before
        // the thread starts is replaced by 60.
        registrationExpirationTime=60;
        while (running) {
            if(delayTime>0){
                try {
                    sleep(delayTime);
                    delayTime=0;
                } catch (InterruptedException e) {
                    // An interrupt here skips the reset of delayTime, so the loop sleeps again for
                    // the current value; a new delayStartRegistration call thus restarts the delay
                    // with its own value.
                    continue;
                }
            }
            if (paused) {
                Log.d("SIPRegistration", "pausing registration");
                synchronized (this) {
                    try {
                        if (paused)
                            this.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait, and the pass then goes on to the send step
                        // even if paused is still set.
                        e.printStackTrace();
                    }
                }
            }

            try {
                sleepCount++;
                // Keeps at least 3000 ms between passes: if the last pass ended 1200 ms ago, the
                // loop sleeps 1800 ms.
                while(System.currentTimeMillis() - lastRegistrationSentTime  < 3000L){
                    long sleepTime = 3000L - (System.currentTimeMillis() - lastRegistrationSentTime);
                    if (SIPProvider.DEBUG)
                        Log.w("SIPRegistration", "rescheduling registration send sleeptime " + sleepTime);
                    sleep(sleepTime);
                }
                if((pref.getString("username", "").length()>0) && (pref.getString("password", "").length()>0)){
                    if (SIPProvider.DEBUG) Log.d("SIPRegistration", "registration sending sleeptime 3000 and IM Available: "+SIPProvider.getStunInfo().IM);

                    // Registers when not yet registered, when earlier registrations are unreplied,
                    // when IM is on but presence is unpublished, or on every tenth pass while
                    // registered; otherwise it may only ping.
                    if((sleepCount >=10 && SIPProvider.registrationFlag) || sipProvider.registrationUnrepliedCount >0 ||!SIPProvider.registrationFlag|| (SIPProvider.getStunInfo().IM && !SIPProvider.publishFlag)){
                        if (SIPProvider.DEBUG) Log.d("SIPRegistration", "sleepCount=="+sleepCount+" &&  SIPProvider.registrationFlag: "+SIPProvider.registrationFlag+" && sipProvider.registrationUnrepliedCount: "+sipProvider.registrationUnrepliedCount);
                        sipProvider.registration(registrationExpirationTime);
                        if(SIPProvider.getStunInfo().IM){
                            sipProvider.publish(pref.getString("presence_status",""), pref.getString("presence_note",""));
                        }
                        // At sleepCount 10 or more this branch is always taken, because either
                        // registrationFlag or its negation holds. The counter is then reset to 0.
                        if(sleepCount >=10){
                            sleepCount=0;
                        }

                    }else if(SIPProvider.registrationFlag && SIPProvider.getStunInfo().enableSocialBypass==1){
                        sipProvider.sendPingMessage();
                        if (SIPProvider.DEBUG) Log.d("SIPRegistration", "SIPProvider.registrationFlag && SIPProvider.getStunInfo().enableSocialBypass==1");
                    }
                }
                // Stamped on every pass, even when credentials are empty and nothing was sent.
                lastRegistrationSentTime = System.currentTimeMillis();
                sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setRegistrationExpirationTime(int registrationExpirationTime) {
        SIPRegistration.registrationExpirationTime = registrationExpirationTime;
    }

    public synchronized void stopRegistration(){
        if(running){
            running = false;
            this.interrupt();
            try {
                this.join();
                Log.d("SIPRegistration", this.getName() +" exited successully.");
            } catch (InterruptedException e) {
                e.getMessage();
                Log.e("devtrace", e.getMessage());
            }
        }
    }

    /**
     * Interrupting a running loop ends its current sleep so the new delay is applied before the
     * next pass.
     */
    public synchronized void delayStartRegistration(int delayTime){
        this.delayTime = delayTime;
        if (running)
            this.interrupt();
    }


    public void pauseRegistration(){
        Log.v("SipRegistration", "Pausing registration");
        paused = true;
    }

    public void resumeRegistration(){
        Log.v("SipRegistration", "Resuming registration");
        paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Unlike resumeRegistration this sends no notify, so it only cancels a pause the loop hasn't
     * reached yet; a loop already waiting stays blocked.
     */
    public void unPause() {
        Log.v("SipRegistration", "unPausing registration");
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * True only while the thread is alive, its loop flag is set and it is not paused.
     */
    public boolean isRunning() {
        return this.isAlive() && running && !paused ;
    }
}

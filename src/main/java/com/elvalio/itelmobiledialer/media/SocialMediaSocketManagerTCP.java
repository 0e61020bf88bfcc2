/*
 * Sends media packets over a rotating ring of TCP connections to the social bypass addresses, and
 * replaces those connections after a set number of packets. send frames each packet through
 * writeData onto the socket one slot behind the newest. It keeps packets whose write failed,
 * replays them at the start of the next send, and asks for a fresh socket when the packet limit is
 * reached. The SocketProvider thread does the connecting: it fills the next ring slot, hands the
 * socket to that slot's ReceiverThreadTCP, and moves the displaced socket to closableSockets,
 * which checkAndCloseSocket closes once it is 40 s past its creation time. Nothing connects until
 * resumeSocketManager or createNewSocket wakes the provider.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SocialMediaSocketManagerTCP {

    private SIPProvider iSIPProvider = null;
    private MediaDataPlayer iPlayer = null;

    /**
     * Ring of live connections; the provider fills slot iMediaSocketIndex % iMediaSocketCount, and
     * iMediaSocketCreationTime and iReceiver are indexed in step with this array.
     */
    private volatile Socket[] iMediaSocket = null;
    private long[] iMediaSocketCreationTime = null;
    private ReceiverThreadTCP[] iReceiver = null;

    /**
     * Sockets displaced from the ring that are still open; checkAndCloseSocket, pauseSocketManager
     * and closeReceivers are the only places they get closed.
     */
    private ArrayList<ClosableSocket> closableSockets = new ArrayList<ClosableSocket>();

    /**
     * Number of sockets the provider has placed since the last resume; resumeProvider resets it to
     * 0, so the first new socket lands in slot 1.
     */
    private volatile int iMediaSocketIndex;
    private int iMediaSocketCount;
    /**
     * Successful writes allowed per socket before send asks for a new one; it is used as a
     * modulus, so it must be positive.
     */
    private int iMediaSendCount;
    /**
     * Distance between the newest slot and the slot send writes to; fixed at 1.
     */
    private int socketGap;
    /**
     * Successful writes since the last rotation, counted in writeData and reset in send.
     */
    private volatile int iSendPacketCount;

    /**
     * Milliseconds after a retired socket's creation time before checkAndCloseSocket closes it.
     */
    private static final int SOCKET_CLOSING_DELAY = 40000;
    

    /**
     * One frame buffer reused by every writeData call; a frame is dp.getLength() + 2 bytes, so
     * packets up to 1998 bytes fit.
     */
    byte[] sData = new byte[2000];
    /**
     * Packets whose write threw; as a set it holds each packet object once and keeps no replay
     * order.
     */
    private HashSet<DatagramPacket> failedToSent = new HashSet<DatagramPacket>(100);

    private static final int MAX_SOCKET_COUNT = 10;
    private static final int MIN_SOCKET_COUNT = 4;

    /**
     * Shuffled port pool drained by getAPort.
     */
    private List<Integer> portList = new ArrayList<Integer>();

    public SocialMediaSocketManagerTCP(SIPProvider sipProvider) {
        iSIPProvider = sipProvider;
        // The configured socket count is clamped to 4..10, e.g. 2 becomes 4 and 15 becomes 10.
        iMediaSocketCount = SIPProvider.getStunInfo().socialMediaSocketCount;
        if (iMediaSocketCount < MIN_SOCKET_COUNT) {
            iMediaSocketCount = MIN_SOCKET_COUNT;
        }        

        if (iMediaSocketCount > MAX_SOCKET_COUNT) {
            iMediaSocketCount = MAX_SOCKET_COUNT;
        }
        iMediaSendCount = SIPProvider.getStunInfo().socialPacketSendingLimit;
        socketGap = 1;

        iMediaSocket = new Socket[iMediaSocketCount];
        iMediaSocketCreationTime = new long[iMediaSocketCount];
        iReceiver = new ReceiverThreadTCP[iMediaSocketCount];
        iPlayer = MediaDataPlayer.getMediaPlayer(iSIPProvider);

        // Every slot gets a started receiver; the socket array was just allocated, so each
        // receiver starts with a null socket and gets a real one when the provider fills its slot.
        for (int i = 0; i < iMediaSocketCount; i++) {
            iReceiver[i] = new ReceiverThreadTCP(iSIPProvider, iPlayer, iSIPProvider.iMediaDataRecv, iMediaSocket[iMediaSocketIndex], this);
            iReceiver[i].start();
        }

        iMediaSocketIndex = 0;
        iSendPacketCount = 0;

        
            // The provider thread starts itself in its constructor but begins paused, so it waits
            // until it is resumed or asked for a socket.
            provider = new SocketProvider();
        

        
            closableSockets.clear();
        
    }

    /**
     * Will create/use a socket to send data
     */
    public void send(DatagramPacket dps) throws Exception {
        // With no bypass address there is nowhere to send, so the packet is dropped.
        if (SIPProvider.socialBypassMediaAddress.size() == 0) {
            return;
        }

        long tol = System.currentTimeMillis();
        if (SIPProvider.DEBUG) {
            Log.d("MediaSocketManagerTCP", "in SocialMediaSocketManager send " + iSendPacketCount 
                    + " using Socket : " + ((iMediaSocketIndex - socketGap) % iMediaSocketCount));
        }
        boolean createdNewSocket = false;
        // Earlier failures are replayed first, using the same slot choice as the new packet;
        // createdNewSocket limits the replay to one socket request per call, since each request
        // only wakes the provider.
        if(failedToSent.size() > 0) {
            DatagramPacket[] dpArray = failedToSent.toArray(new DatagramPacket[0]);
            failedToSent.clear();
            for (DatagramPacket dp : dpArray) {
                if ((iMediaSocketIndex == 0) && (iMediaSocket[iMediaSocketIndex] != null)) {
                    writeData(iMediaSocket[iMediaSocketIndex], dp);
                } else if (iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount] != null) {
                    writeData(iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount], dp);
                } else {
                    if(createdNewSocket == false) {
                        provider.createNewSocket();
                        createdNewSocket = true;
                    }
                    writeData(iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount], dp);
                }
                if ((iSendPacketCount > 0) && (iSendPacketCount % iMediaSendCount == 0)) {
                    iSendPacketCount = 0;
                    if(createdNewSocket == false) {
                        provider.createNewSocket();
                        createdNewSocket = true;
                    }
                }
            }            
        }
        // At index 0 no slot lies behind the newest, so slot 0 is used if set; otherwise the slot
        // is (index - socketGap) wrapped into range, e.g. index 5 with 4 slots writes to slot 0
        // while the newest socket sits in slot 1.
        if ((iMediaSocketIndex == 0) && (iMediaSocket[iMediaSocketIndex] != null)) {
            writeData(iMediaSocket[iMediaSocketIndex], dps);
        } else if (iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount] != null) {
            writeData(iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount], dps);
        } else {
            // The creation request is asynchronous, so the write that follows still sees the empty
            // slot; writeData then requests again and parks the packet in failedToSent for the
            // next call.
            Log.w("MD added this", "createNewSocket() called before writing data");
            if(createdNewSocket == false) {
                provider.createNewSocket();
                createdNewSocket = true;
            }
            writeData(iMediaSocket[(iMediaSocketIndex - socketGap + iMediaSocketCount) % iMediaSocketCount], dps);
        }

        // Rotation happens after every iMediaSendCount successful writes, e.g. with a limit of 50
        // the 50th write resets the counter and asks for a new socket.
        if ((iSendPacketCount > 0) && (iSendPacketCount % iMediaSendCount == 0)) {
            iSendPacketCount = 0;
            provider.createNewSocket();
        }

        
            // Retired sockets are closed only from here and the pause or close methods, so without
            // further sends they stay open.
            checkAndCloseSocket();
        
        if (SIPProvider.DEBUG) {
            Log.d("MediaSocketManagerTCP", "Time needed to send over tcp : " +(System.currentTimeMillis() - tol));
        }
    }
    
    public void createNewSocket(){
        provider.createNewSocket();
    }
    
    /**
     * Frames one packet as header, two-byte big-endian payload length, then payload, and writes
     * the frame in a single call.
     */
    private void writeData(Socket socket, DatagramPacket dp) {
        try {
            // The header template is the long one when the configured header length is 183 or
            // more, otherwise the short one.
            byte[] h = SIPProvider.getStunInfo().getRtpHeaderLength() >= 183 ? SIPProvider.getLongHeaders() : SIPProvider.getShortHeaders();
            
            if (SIPProvider.getStunInfo().getRtpHeaderLength() > 0) {
                // At most header-length bytes come from the template, and any header bytes beyond
                // the template's length are filled with random values.
                System.arraycopy(h, 0, sData, 0, (h.length > SIPProvider.getStunInfo().getRtpHeaderLength()) ? SIPProvider.getStunInfo().getRtpHeaderLength() : h.length);

                for(int i = h.length; i < SIPProvider.getStunInfo().getRtpHeaderLength(); i++) {
                    sData[i] = (byte)(Util.random() & 0xff);
                }
            }
            // Worked example: a 172-byte packet with a 12-byte header gives payloadLen 160, so
            // bytes 12 and 13 become 0x00 and 0xA0, the payload fills 14..173, and 174 bytes are
            // written.
            int payloadLen = dp.getLength() - SIPProvider.getStunInfo().getRtpHeaderLength();
            sData[SIPProvider.getStunInfo().getRtpHeaderLength()] = (byte)((payloadLen >> 8) & 0xff);
            sData[SIPProvider.getStunInfo().getRtpHeaderLength() + 1] = (byte)(payloadLen & 0xff);

            // The payload is read from the packet's buffer starting after the header length, so
            // the packet's own header bytes are replaced by the template.
            System.arraycopy(dp.getData(), SIPProvider.getStunInfo().getRtpHeaderLength(), sData, SIPProvider.getStunInfo().getRtpHeaderLength() + 2 , payloadLen);

            socket.getOutputStream().write(sData, 0, dp.getLength() + 2);
            socket.getOutputStream().flush();
            if (SIPProvider.DEBUG) {
                Log.d("MediaSocketManagerTCP", "data sent over ip addr: " + socket.getRemoteSocketAddress() + " SEQ no: " + (int) sData[dp.getLength() + 1]);
            }

            // Only successful writes count toward the rotation limit.
            iSendPacketCount++;
        } catch (Exception ex) {
            // Any failure, including a null socket or a frame too long for sData, asks for a new
            // socket and keeps the packet for replay.
            provider.createNewSocket();
            failedToSent.add(dp);
        }
    }

    /**
     * Closes retired sockets whose creation time, not their retirement time, is at least 40 s old,
     * so a socket retired after more than 40 s of use is closed on the next send; null entries are
     * dropped as well.
     */
    private void checkAndCloseSocket() {

        ArrayList<Integer> toDelete = new ArrayList<Integer>();
        for (int i = 0; i < closableSockets.size(); i++) {
            ClosableSocket c = closableSockets.get(i);
            if ((c != null) && (System.currentTimeMillis() - c.creationTime >= SOCKET_CLOSING_DELAY)) {
                toDelete.add(i);
                try {
                    c.socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else if (c == null) {
                toDelete.add(i);
            }
        }

        // remove from the highest index down so earlier removals don't shift later indices
        for (int j = toDelete.size() - 1; j >= 0; j--) {
            int index = toDelete.get(j);
            closableSockets.remove(index);
        }
    }

    /**
     * Stops creation and receiving: the provider only has its flags set and waits at its next
     * check, each receiver is paused, and all ring and retired sockets are closed; the ring keeps
     * references to its closed sockets.
     */
    public void pauseSocketManager() {
        provider.pauseProvider();

        /* pausing receiver threads and closing their sockets */
        for (int i = 0; i < iMediaSocketCount; i++) {
            if (iReceiver[i] != null) {
                iReceiver[i].pauseReceiving();
                try {
                    if ((iMediaSocket[i] != null) && (!iMediaSocket[i].isClosed())) {
                        iMediaSocket[i].close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        for (ClosableSocket c : closableSockets) {
            if ((c.socket != null) && (!c.socket.isClosed())) {
                try {
                    c.socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        closableSockets.clear();
    }

    /**
     * Drops unsent packets, rereads the send limit and wakes the provider, which resets count and
     * iMediaSocketIndex before connecting again.
     */
    public void resumeSocketManager() {
        failedToSent.clear();
        iMediaSendCount = SIPProvider.getStunInfo().socialPacketSendingLimit;
        provider.resumeProvider();
        Log.i("timetesting", "SocketManager resume time: "+System.currentTimeMillis());

    }

    /**
     * Final shutdown: each receiver is closed and its slot nulled, ring sockets are closed, the
     * provider thread is stopped, and retired sockets are closed.
     */
    public void closeReceivers() {
        /* closing receiver threads */
        for (int i = 0; i < iMediaSocketCount; i++) {
            if (iReceiver[i] != null) {
                iReceiver[i].closeReceiver();
                iReceiver[i] = null;
            }
            try {
                if ((iMediaSocket[i] != null) && (!iMediaSocket[i].isClosed())) {
                    iMediaSocket[i].close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        provider.closeProvider();
        for (ClosableSocket c : closableSockets) {
            if ((c.socket != null) && (!c.socket.isClosed())) {
                try {
                    c.socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        closableSockets.clear();
    }

    /**
     * A retired socket paired with the creation time copied from its ring slot.
     */
    private class ClosableSocket {
        Socket socket;
        long creationTime;
    }
    private SocketProvider provider;

    /**
     * Background thread that opens one connection per wake-up: createNewSocket and resumeProvider
     * clear pauseSocketCreation and notify, then run connects, installs the socket, sets
     * pauseSocketCreation again and goes back to waiting.
     */
    private class SocketProvider extends Thread {

        private boolean running = false;
        /**
         * Both flags start set, so the thread waits until resumeProvider; paused is cleared only
         * there, while pauseSocketCreation is also cleared by createNewSocket.
         */
        private boolean paused = true;
        private boolean pauseSocketCreation = true;
        /**
         * With this at 0, every successful connection meets count >= initialSocketCount, so
         * creation pauses after each socket.
         */
        int initialSocketCount = 0;

        /**
         * Connection attempts since resume, successful or not; count modulo the address list size
         * picks the target, e.g. 3 addresses and count 4 picks address 1.
         */
        private int count = 0;

        public SocketProvider() {
            super("SocketProvider");
            running = true;
            paused = true;

            start();
            if (SIPProvider.DEBUG) {
                Log.d(getName(), "SocketProvider started");
            }
        }

        public void pauseProvider() {
            paused = true;
            pauseSocketCreation = true;
            if (SIPProvider.DEBUG) {
                Log.d(getName(), "pausing socket provider");
            }
        }

        public void resumeProvider() {
            // Acts only when both flags are set, which is how pauseProvider leaves them.
            if (paused && pauseSocketCreation) {
                if (SIPProvider.DEBUG) {
                    Log.d(getName(), "resuming socket provider");
                }
                paused = false;
                pauseSocketCreation = false;
                count = 0;
                iMediaSocketIndex = 0;
                synchronized (this) {
                    notify();
                }
            }
        }

        public void createNewSocket() {
            if (SIPProvider.DEBUG) {
                Log.d(getName(), "create new Socket caller for ip addr");
            }
            // Only this flag is cleared, so a request made while paused still wakes the thread for
            // one connection attempt before it waits again.
            pauseSocketCreation = false;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Makes one synchronous attempt on the caller's thread, with the same steps as one pass of
         * run, but leaves pauseSocketCreation unchanged.
         */
        public void createNewSocket_new() {
            if (SIPProvider.DEBUG) {
                Log.d(getName(), "create new Socket caller for ip addr");
            }
            try {
                if (SIPProvider.DEBUG) {
                    Log.d(getName(), "SIPProvider.socialBypassMediaAddress.size(): " + SIPProvider.socialBypassMediaAddress.size() + " SIPProvider.getStunInfo().enableSocialBypass:" + SIPProvider.getStunInfo().enableSocialBypass);
                }
                if ((SIPProvider.socialBypassMediaAddress.size() > 0) && (SIPProvider.getStunInfo().enableSocialBypass == 1)) {

                    if (SIPProvider.DEBUG) {
                        Log.d(getName(), "Creating new socket at " + iMediaSocketIndex);
                    }

                    long st = System.currentTimeMillis();

                    Socket socket = new Socket();


                    socket.connect(SIPProvider.socialBypassMediaAddress.get(count % SIPProvider.socialBypassMediaAddress.size()), 5000);
                    socket.setSoTimeout(3000);
                    socket.setTcpNoDelay(true);
                    iMediaSocketIndex++;
                    int newIndex = iMediaSocketIndex % iMediaSocketCount;
                    if (iReceiver[newIndex] != null) {
                        if (SIPProvider.DEBUG) {
                            Log.d(getName(), "closing old socket " + iReceiver[newIndex].mSocket);
                        }
                        try {
                            iReceiver[newIndex].pauseReceiving();

                            if (SIPProvider.DEBUG) {
                                Log.d(getName(), "Going to change socket of receiver " + iReceiver[newIndex].getName() + " with new socket :" + socket.getRemoteSocketAddress() + " status :" + socket.isConnected());
                            }
                            if (iReceiver[newIndex].paused) {
                                iReceiver[newIndex].resumeReceiving(socket);
                            } else {
                                iReceiver[newIndex].mSocket = socket;
                            }
                            if (iMediaSocket[newIndex] != null) {
                                ClosableSocket cs = new ClosableSocket();
                                cs.socket = iMediaSocket[newIndex];
                                cs.creationTime = iMediaSocketCreationTime[newIndex];
                                closableSockets.add(cs);
                            }
                            iMediaSocket[newIndex] = null;
                        } catch (Exception ex) {
                            if (SIPProvider.DEBUG) {
                                Log.e(getName(), "Could not close old socket : " + ex.getMessage());
                            }
                            ex.printStackTrace();
                        }
                    }
                    iMediaSocket[newIndex] = socket;
                    iMediaSocketCreationTime[newIndex] = System.currentTimeMillis();

                    if (SIPProvider.DEBUG) {
                        Log.d(getName(), "New socket creation time : " + (System.currentTimeMillis() - st) + " Current index is: " + newIndex);
                    }
                    count++;
                } else {
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                count ++;
            }
        }
        
         
        @Override
        public void run() {
            if (SIPProvider.DEBUG) {
                Log.d(getName(), "in run :" + running + " " + paused);
            }
            running = true;
            iMediaSocketIndex = 0;
            while (running) {
                // The wait has no loop around it, so after any notify the thread makes one attempt
                // before checking the flags again.
                if ((paused || pauseSocketCreation || (SIPProvider.socialBypassMediaAddress.size() == 0))) {
                    synchronized (this) {
                        try {
                            if (SIPProvider.DEBUG) {
                                Log.d(getName(), "Going to wait");
                            }
                            wait();
                        } catch (InterruptedException ex) {
                            if (SIPProvider.DEBUG) {
                                Log.e(getName(), "exception in wait");
                            }
                            ex.printStackTrace();
                        }
                        if(SIPProvider.DEBUG) {
                            Log.d(getName(), "resumed from waiting");
                        }
                    }
                }

                try {
                    if (SIPProvider.DEBUG) {
                        Log.d(getName(), "SIPProvider.socialBypassMediaAddress.size(): " + SIPProvider.socialBypassMediaAddress.size() + " SIPProvider.getStunInfo().enableSocialBypass:" + SIPProvider.getStunInfo().enableSocialBypass);
                    }
                    // If addresses exist but bypass is not enabled, the thread polls every 100 ms
                    // instead of waiting.
                    if ((SIPProvider.socialBypassMediaAddress.size() > 0) && (SIPProvider.getStunInfo().enableSocialBypass == 1)) {

                        if (SIPProvider.DEBUG) {
                            Log.d(getName(), "Creating new socket at " + iMediaSocketIndex);
                        }

                        long st = System.currentTimeMillis();

                        Socket socket = new Socket();

                        // The connect times out after 5 s and reads time out after 3 s;
                        // TCP_NODELAY sends small media frames without delay.
                        socket.connect(SIPProvider.socialBypassMediaAddress.get(count % SIPProvider.socialBypassMediaAddress.size()), 5000);
                        socket.setSoTimeout(3000);
                        socket.setTcpNoDelay(true);
                        // The index is advanced before the slot is taken, so the newest socket is
                        // always at iMediaSocketIndex % iMediaSocketCount.
                        iMediaSocketIndex++;
                        int newIndex = iMediaSocketIndex % iMediaSocketCount;
                        if (iReceiver[newIndex] != null) {
                            if (SIPProvider.DEBUG) {
                                Log.d(getName(), "closing old socket " + iReceiver[newIndex].mSocket);
                            }
                            try {
                                // The slot's receiver is paused, then switched to the new socket,
                                // either by resuming it with that socket or, if it is still
                                // running, by replacing mSocket directly.
                                iReceiver[newIndex].pauseReceiving();

                                if (SIPProvider.DEBUG) {
                                    Log.d(getName(), "Going to change socket of receiver " + iReceiver[newIndex].getName() + " with new socket :" + socket.getRemoteSocketAddress() + " status :" + socket.isConnected());
                                }
                                if (iReceiver[newIndex].paused) {
                                    iReceiver[newIndex].resumeReceiving(socket);
                                } else {
                                    iReceiver[newIndex].mSocket = socket;
                                }
                                // The displaced socket is not closed here; it is queued with its
                                // original creation time for checkAndCloseSocket.
                                if (iMediaSocket[newIndex] != null) {
                                    ClosableSocket cs = new ClosableSocket();
                                    cs.socket = iMediaSocket[newIndex];
                                    cs.creationTime = iMediaSocketCreationTime[newIndex];
                                    closableSockets.add(cs);
                                }
                                iMediaSocket[newIndex] = null;
                            } catch (Exception ex) {
                                if (SIPProvider.DEBUG) {
                                    Log.e(getName(), "Could not close old socket : " + ex.getMessage());
                                }
                                ex.printStackTrace();
                            }
                        }
                        // Even if the receiver swap throws, the new socket is still placed in the
                        // slot.
                        iMediaSocket[newIndex] = socket;
                        iMediaSocketCreationTime[newIndex] = System.currentTimeMillis();

                        if (SIPProvider.DEBUG) {
                            Log.d(getName(), "New socket creation time : " + (System.currentTimeMillis() - st) + " Current index is: " + newIndex);
                        }
                        count++;
                        if(count >= initialSocketCount) {
                            pauseSocketCreation=true;
                        }

                    } else {
                        Thread.sleep(100);
                    }
                } catch (Exception ex) {
                    // A failed connect still increments count, so the retry goes to the next
                    // address, and with pauseSocketCreation still clear the retry follows at once
                    // unless paused.
                    ex.printStackTrace();
                    count ++;
                }                                   
            }
        }

        /**
         * Clears running and interrupts a pending wait so the loop can end.
         */
        public void closeProvider() {
            if (SIPProvider.DEBUG) {
                Log.d(getName(), "Closing provider");
            }
            running = false;
            interrupt();
        }
    }
    
    /**
     * Hands out ports without repeats until the pool is empty, then refills it.
     */
    private int getAPort(){        
        if(portList.isEmpty()) {
            generatePortList();
        }
        return portList.remove(0);
    }

    private void generatePortList() {
        // Ports 4000 through 63999, 60000 values, shuffled into random order.
        for(int i = 4000; i < 64000; i++) {
            portList.add(i);
        }
        Collections.shuffle(portList);
    }
}

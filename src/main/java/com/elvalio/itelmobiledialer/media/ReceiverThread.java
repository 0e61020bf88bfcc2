/*
 * Each instance runs one receive loop. A paused pass waits on this. A ringback pass writes one
 * ringback frame to the player and paces. Any other pass blocks in socket.receive and passes the
 * datagram to MediaDataRecv.processMediaData. Other threads control the loop through the volatile
 * paused, running and mSocket fields: resumeReceiving and pauseReceiving toggle it,
 * MediaDataRecv.updateMediaSocket swaps the socket, and closeReceiver ends it for good. One
 * 1600-byte buffer and DatagramPacket are reused for every read.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Receives media datagrams on a UDP socket and hands each one to receiver. It starts paused, so
 * run() blocks until resumeReceiving supplies a socket and wakes it.
 */
public class ReceiverThread extends Thread
{
    /**
     * Written by other threads and read once at the top of each pass.
     */
    public volatile boolean paused;
    /**
     * Copied into a local on each pass, so a swap during a pass cannot mix two sockets.
     */
    public volatile DatagramSocket mSocket = null;
    private volatile boolean running;
    /**
     * Counts packets since the last resume. Only error logs read it.
     */
    private int receivedPacket = 0;
    private SIPProvider sipProvider;
    private MediaDataPlayer playerThread;
    private MediaDataRecv receiver;

    /**
     * Numbers the thread names.
     */
    private static int threadCount = 0;

    // Ringback is written at most RBT_AHEAD_MS ahead of real time, since AudioTrack.write does
    // not block everywhere (not on the host, nor when rbt.g729 is missing).
    private static final int RBT_AHEAD_MS = 100;
    /**
     * The wall-clock ms up to which ringback has been written. paceRBT advances it 10 ms per
     * frame.
     */
    private long rbtWrittenUpTo;

    public ReceiverThread(SIPProvider sipProvider, MediaDataPlayer playerThread, MediaDataRecv receiver, DatagramSocket socket)
    {
        super("ReceiverThread " + ++threadCount);
        this.mSocket = socket;
        this.sipProvider = sipProvider;
        this.playerThread = playerThread;
        this.receiver = receiver;
        this.running = true;
        this.paused = true;

        if (SIPProvider.DEBUG)
        {
            Log.d(this.getName(), "Receiver created");
        }
    }

    public void pauseReceiving()
    {
        this.paused = true;
    }

    public void resumeReceiving(DatagramSocket socket)
    {
        if (SIPProvider.DEBUG)
            Log.i(this.getName(), "resumeReceiving");
        this.paused = false;
        this.mSocket = socket;
        // notify is called under the monitor run waits on. paused is cleared beforehand, so the
        // woken loop leaves its wait.
        synchronized (this)
        {
            notify();
        }

        receivedPacket = 0;
    }

    public void run()
    {
        this.running = true;
        // Datagrams longer than 1600 bytes are truncated to fit.
        byte[] buff = new byte[1600];

        DatagramPacket dpkt = new DatagramPacket(buff, buff.length);

        if (SIPProvider.DEBUG)
            Log.i(this.getName(), "Receiver started : " + this.getName());

        while (running)
        {
            // A paused receiver waits first, so only receivers in use play ringback.
            if (paused)
            {
                synchronized (this)
                {
                    try
                    {
                        if (SIPProvider.DEBUG)
                            Log.i(this.getName(), "Going to wait");
                        // Ends on resumeReceiving's notify, or on the interrupt from closeReceiver.
                        while (paused && running)
                            this.wait();
                    }
                    catch (Exception e2)
                    {
                        if (SIPProvider.DEBUG)
                            Log.e(this.getName(), "Receiver interrupted while waiting: " + e2.getMessage());
                    }
                }
                continue;
            }

            // While the ringback flag is set, each pass plays ringback and reads nothing.
            if (sipProvider.playRBTFlag)
            {
                // Ringback takes priority over reading, so packets arriving meanwhile stay in the
                // socket until the flag clears.
                playerThread.playRBT();
                paceRBT();
                continue;
            }

            try
            {
                DatagramSocket socket = mSocket;
                // A missing or closed socket is not an error. The loop polls instead of blocking.
                if (socket != null && !socket.isClosed())
                {
                    // receive() cuts a datagram to the packet's current length, so it is restored
                    // before every read.
                    dpkt.setData(buff, 0, buff.length);
                    socket.receive(dpkt);

                    receivedPacket++;
                    if (SIPProvider.DEBUG) Log.i(this.getName(), "Received data length: " + dpkt.getLength() + " from :" + dpkt.getSocketAddress());

                    receiver.processMediaData(dpkt);
                }
                else
                {
                    // Polls until resumeReceiving or updateMediaSocket supplies an open socket.
                    Thread.sleep(5);
                }
            }
            catch (SocketTimeoutException e1)
            {
                // A receive timeout, if the socket has one, just starts the next pass. After
                // closeReceiver it ends the loop.
                if (!running)
                    break;
            }
            catch (Exception e)
            {
                // While running, any other error is logged and the loop goes on reading. After
                // closeReceiver the error ends the loop.
                if (running)
                {
                    if (SIPProvider.DEBUG)
                        Log.e(this.getName(), "Exception : ReceivedPacket: " + receivedPacket + " Exception reading data: " + e.getMessage());
                }
                else
                {
                    break;
                }
            }
        }
    }

    /**
     * Each ringback frame is 10 ms. After a gap the count restarts from now.
     */
    private void paceRBT()
    {
        long now = System.currentTimeMillis();
        // Without this reset, a 1 s gap would let 100 frames go out with no sleep at all.
        if (rbtWrittenUpTo < now)
            rbtWrittenUpTo = now;
        rbtWrittenUpTo += 10;
        // Example: at now 1000 with 1095 written, the next frame makes 1105, which is 5 ms past
        // the 100 ms limit, so the thread sleeps 5 ms.
        long ahead = rbtWrittenUpTo - now - RBT_AHEAD_MS;
        if (ahead > 0)
        {
            try
            {
                Thread.sleep(ahead);
            }
            catch (InterruptedException e)
            {
                if (SIPProvider.DEBUG)
                    Log.w(this.getName(), "interrupted while playing ringback");
            }
        }
    }

    public void closeReceiver()
    {
        if (SIPProvider.DEBUG)
            Log.d(this.getName(), "Requested for closing..");
        // running is cleared first, so the exception caused by the interrupt or by closing the
        // socket ends run() through the break branches.
        this.running = false;
        // Breaks a pause wait, a ringback sleep or the 5 ms poll.
        this.interrupt();

        // Closing the socket ends a receive in progress, which the interrupt alone does not do for
        // a DatagramSocket.
        if (mSocket != null)
        {
            mSocket.close();
        }
    }
}

/*
 * Receives media over a PseudoTLSSocket on a dedicated thread and forwards each read chunk to
 * MediaDataRecv.processMediaData wrapped in a DatagramPacket. It follows the same pause/resume
 * protocol as the TCP receiver: it starts paused, waits on its monitor, and is woken by
 * resumeReceiving's notify. Each socket it is given gets a 5-second read timeout, so silence only
 * produces a logged timeout. Any other read failure, including a null socket, asks SIPProvider to
 * reconnect the TLS media socket while the thread is still running. Ringback playback takes
 * priority over reading whenever playRBTFlag is set.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public class ReceiverThreadTLS extends Thread
{
    public PseudoTLSSocket mSocket = null;
    private volatile boolean running;
    public volatile boolean paused;
    private int receivedPacket = 0;
    private SIPProvider sipProvider;
    private MediaDataPlayer playerThread;
    private MediaDataRecv receiver;

    public ReceiverThreadTLS(SIPProvider sipProvider, MediaDataPlayer playerThread, MediaDataRecv receiver, PseudoTLSSocket socket)
    {
        super("ReceiverThreadTLS");
        this.mSocket = socket;
        try
        {
            if (this.mSocket != null)
            {
                // With the 5000 ms timeout, a read blocks at most five seconds before a
                // SocketTimeoutException returns control to the loop.
                this.mSocket.setSoTimeout(5000);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        this.sipProvider = sipProvider;
        this.playerThread = playerThread;
        this.receiver = receiver;
        this.running = true;
        this.paused = true;

        if (SIPProvider.DEBUG)
        {
            Log.d(TAG, "Receiver created");
        }
    }

    /**
     * The interrupt ends a pending wait. After waking, the run loop sees paused still set and goes
     * back to waiting.
     */
    public void pauseReceiving()
    {
        this.paused = true;
        this.interrupt();
    }

    /**
     * The socket is replaced and given the same 5-second timeout before notify wakes the loop.
     */
    public void resumeReceiving(PseudoTLSSocket socket)
    {
        if (SIPProvider.DEBUG)
            Log.i(TAG, "resumeReceiving");
        this.paused = false;
        this.mSocket = socket;
        try
        {
            if (this.mSocket != null)
            {
                this.mSocket.setSoTimeout(5000);
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        synchronized (this)
        {
            notify();
        }

        receivedPacket = 0;
        paused = false;
    }

    private static final String TAG = "ReceiverThreadTLS";

    public void run()
    {
        this.running = true;

        // The single 1600-byte buffer is reused for every read and wrapped by dpkt, so each
        // packet's bytes are overwritten by the next read.
        byte[] buff = new byte[1600];

        DatagramPacket dpkt = new DatagramPacket(buff, buff.length);

        if (SIPProvider.DEBUG)
            Log.i(TAG, "Receiver started : " + this.getName());

        int l;
        while (running)
        {
            if (SIPProvider.DEBUG)
                Log.d(TAG, this.getName() + " zzzz furst. " + sipProvider.playRBTFlag);
            if (sipProvider.playRBTFlag)
            {
                if (SIPProvider.DEBUG)
                    Log.i(TAG, "Play RBT");
                playerThread.playRBT();
                continue;
            }

            if (paused)
            {
                synchronized (this)
                {
                    try
                    {
                        if (SIPProvider.DEBUG)
                            Log.i(TAG, "Going to wait");
                        // Only resumeReceiving's notify or an interrupt ends this wait. After it
                        // ends the loop rechecks paused before reading.
                        this.wait();
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                        if (SIPProvider.DEBUG)
                            Log.e(TAG, "Receiver crashed while resuming: " + e2.getMessage());
                    }

                    if (SIPProvider.DEBUG)
                        Log.d(TAG, "Receiver resumed");

                    if (sipProvider.playRBTFlag || paused)
                    {
                        continue;
                    }

                }
            }

            try
            {
                if (mSocket != null)
                {
                    l = mSocket.read(buff);
                    // Chunks reported longer than the buffer are skipped without counting or
                    // forwarding.
                    if(l > buff.length){
                        continue;
                    }
                    receivedPacket++;
                    dpkt.setData(buff);
                    // Only the first l bytes of the shared buffer are passed on as the packet.
                    dpkt.setLength(l);
                    if (SIPProvider.DEBUG) Log.i(TAG, "Received data length: " + l);

                    receiver.processMediaData(dpkt);
                }
                else
                {
                    if (SIPProvider.DEBUG)
                        Log.i(TAG, "Socket is null");
                    // A null socket is turned into an exception so the generic catch below
                    // triggers a reconnect.
                    throw new IOException("TLS Socket is null please reconnect..");
                }
            }
            catch (SocketTimeoutException e1)
            {
                e1.printStackTrace();
                if (running)
                {
                    if (SIPProvider.DEBUG)
                        Log.e(TAG, "ReceivedPacket: " + receivedPacket + " Exception reading data: " + e1.getMessage());
                }
                else
                {
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                if (running)
                {
                    // Any non-timeout failure while running, such as a closed or null socket,
                    // requests a new TLS media socket, and the loop then keeps reading.
                    sipProvider.reconnectTLSMediaSocket();
                    if (SIPProvider.DEBUG)
                        Log.e(TAG, "ReceivedPacket: " + receivedPacket + " Exception reading data: " + e.getMessage());
                }
                else
                {
                    break;
                }
            }
        }
    }

    public void closeReceiver()
    {
        if (SIPProvider.DEBUG)
            Log.d(TAG, "Requested for closing..");
        // running is cleared first, so the exception raised by closing the socket makes the loop
        // break instead of reconnecting.
        this.running = false;
        this.interrupt();

        if (mSocket != null)
        {
            try
            {
                mSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}

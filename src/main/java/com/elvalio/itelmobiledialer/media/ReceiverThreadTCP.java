/*
 * Reads framed media packets from a TCP socket on its own thread and passes each one to
 * MediaDataRecv.processMediaData as a DatagramPacket. The thread starts paused and blocks on its
 * own monitor until resumeReceiving supplies a socket and calls notify. Each frame is an RTP
 * header of a length taken from the STUN info, then a two-byte big-endian payload length, then the
 * payload. While SIPProvider.playRBTFlag is set, the loop plays ringback through MediaDataPlayer
 * and reads nothing. closeReceiver clears running, interrupts the thread and closes the socket, so
 * a blocked read or wait ends and the loop exits.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ReceiverThreadTCP extends Thread
{
    /**
     * Starts true so run waits for resumeReceiving. It is set back to true after an IOException or
     * an oversized frame index error, which stops reading until the next resume.
     */
    public volatile boolean paused;
    public Socket mSocket = null;
    private volatile boolean running;
    /**
     * Counts packets since the last resume and appears only in log messages.
     */
    private int receivedPacket = 0;
    private SIPProvider sipProvider;
    private MediaDataPlayer playerThread;
    private MediaDataRecv receiver;
    private SocialMediaSocketManagerTCP socketManagerTCP;

    /**
     * Set by resumeReceiving so that run can log how long the wake-up took.
     */
    long resumeTime;

    private static int threadCount = 0;

    public ReceiverThreadTCP(SIPProvider sipProvider, MediaDataPlayer playerThread, MediaDataRecv receiver, Socket socket,SocialMediaSocketManagerTCP socketManagerTCP)
    {
        // The static counter goes up once per construction, so threads get the names
        // "ReceiverThreadTCP 1", "ReceiverThreadTCP 2" and so on.
        super("ReceiverThreadTCP " + ++threadCount);
        this.mSocket = socket;
        this.socketManagerTCP = socketManagerTCP;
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

    public void resumeReceiving(Socket socket)
    {
        if (SIPProvider.DEBUG)
            Log.i(this.getName(), "resumeReceiving");
        // The flag and socket are set before notify, so the woken loop sees the new socket on its
        // first read.
        this.paused = false;
        this.mSocket = socket;
        synchronized (this)
        {
            notify();
        }

        receivedPacket = 0;
        resumeTime = System.currentTimeMillis();
    }

    public void run()
    {
        this.running = true;
        // One 1600-byte buffer holds header plus payload and is reused for every packet, so dpkt
        // always wraps the same array.
        byte[] buff = new byte[1600];

        DatagramPacket dpkt = new DatagramPacket(buff, buff.length);

        if (SIPProvider.DEBUG)
            Log.i(this.getName(), "Receiver started : " + this.getName());

        int l;
        byte recvLength[] = new byte[2];

        int totalRead = 0;

        while (running)
        {
            if (SIPProvider.DEBUG)
                Log.d(this.getName(), this.getName() + " sipProvider.playRBTFlag: " + sipProvider.playRBTFlag);
            if (sipProvider.playRBTFlag)
            {
                if (SIPProvider.DEBUG)
                    Log.i(this.getName(), "Play RBT");
                playerThread.playRBT();
                continue;
            }

            // The wait holds this thread until resumeReceiving calls notify or closeReceiver
            // interrupts it. An interrupt is caught and logged, and then the loop test on running
            // ends the thread.
            if (paused)
            {
                synchronized (this)
                {
                    try
                    {
                        if (SIPProvider.DEBUG)
                            Log.i(this.getName(), "Going to wait");
                        this.wait();
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                        if (SIPProvider.DEBUG)
                            Log.e(this.getName(), "Receiver crashed while resuming: " + e2.getMessage());
                    }
                    if (SIPProvider.DEBUG)
                        Log.i(this.getName(), "Receiver resumed, time required: " + (System.currentTimeMillis() - resumeTime));

                    // If ringback started during the wait, go back to the top so that it plays
                    // before any read.
                    if (sipProvider.playRBTFlag)
                    {
                        continue;
                    }else {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            try
            {
                if (mSocket != null && ! mSocket.isClosed())
                {
                    // All reads use the local copy, so a socket swapped in by resumeReceiving is
                    // only used from the next frame on.
                    totalRead = 0;
                    Socket socket = mSocket;
                    int headerLength = SIPProvider.getStunInfo().getRtpHeaderLength();

                    readFully(socket, buff, 0, headerLength);
                    // The payload is stored right after the RTP header
                    int index = headerLength;
                    readFully(socket, recvLength, 0, 2);
                    // Masking bytes...
                    int pkt_length = recvLength[1] & 0xFF | (recvLength[0] & 0xFF) << 8;
                    // If the payload would not fit after the header, it is read into a throwaway
                    // array and dropped. This keeps the stream aligned on the next frame header.
                    // Example: with a 12-byte header, any length above 1588 is skipped.
                    if(pkt_length > buff.length - index){
                        readFully(socket, new byte[pkt_length], 0, pkt_length);
                        continue;
                    }
                    readFully(socket, buff, index, pkt_length);
                    index += pkt_length;

                    receivedPacket++;
                    dpkt.setData(buff);
                    // The length covers header plus payload, so the receiver gets the whole RTP
                    // packet.
                    dpkt.setLength(index);
                    if (SIPProvider.DEBUG) Log.i(this.getName(), "Received data length: " + index + " from :" + mSocket.getRemoteSocketAddress());

                    receiver.processMediaData(dpkt);
                }
                else
                {
                    Log.e(this.getName(), "Socket is null or closed waiting 5 ms");
                    Thread.sleep(5);
                }
            }
            catch (SocketTimeoutException e1)
            {
                if (running)
                {
                    if (SIPProvider.DEBUG)
                        Log.e(this.getName(), "SocketTimeoutException : ReceivedPacket: " + receivedPacket + " Exception reading data:  Port was: " + mSocket.getLocalPort() + " from: " + mSocket.getRemoteSocketAddress());
                }
                else
                {
                    break;
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                if (running)
                {
                    paused = true;
                    if (SIPProvider.DEBUG) Log.e(this.getName(), "ArrayIndexOutOfBoundsException : ReceivedPacket: " + receivedPacket + " Exception reading data: " + e.getMessage() + " Port was: " + mSocket.getLocalPort() + " from: " + mSocket.getRemoteSocketAddress());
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
                    // A failed socket read stops reading until resumeReceiving is called again.
                    if (e instanceof IOException)
                        paused = true;
                    if (SIPProvider.DEBUG)
                        Log.e(this.getName(), "Exception : ReceivedPacket: " + receivedPacket + " Exception reading data: " + e.getMessage() + " Port was: " + mSocket.getLocalPort() + " from ip addr: " + mSocket.getRemoteSocketAddress());
                }
                else
                {
                    break;
                }
            }
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked. It returns only once
     * exactly len bytes have landed at b[off..off+len).
     */
    private static void readFully(Socket socket, byte[] b, int off, int len) throws IOException
    {
        InputStream in = socket.getInputStream();
        while (len > 0)
        {
            int n = in.read(b, off, len);
            if (n < 0)
            {
                // On end of stream the socket is closed and an EOFException is thrown. That is an
                // IOException, so run pauses until a new socket is resumed.
                socket.close();
                throw new EOFException("Stream closed by remote end");
            }
            off += n;
            len -= n;
        }
    }

    public void closeReceiver()
    {
        if (SIPProvider.DEBUG)
            Log.d(this.getName(), "Requested for closing..");
        // running is cleared before the interrupt and close, so the catch blocks those cause see
        // running false and break.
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

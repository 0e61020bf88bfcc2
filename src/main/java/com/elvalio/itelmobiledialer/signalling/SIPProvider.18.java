package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import com.elvalio.itelmobiledialer.net.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SIPProvider implements Runnable {
    public static final boolean DEBUG = BuildConfig.DEBUG;

    // Fake HTTP request-line prefixes used to disguise the TCP STUN header
    public static final byte[][] domainByteArrayProvisioning = {
            new byte[]{'G', 'E', 'T', ' ', '/', 'c', 'd', 'e', 'c'},
            new byte[]{'P', 'O', 'S', 'T', ' ', '/', 'e', 'd', 'c'}
    };
    /**
     * Set to true while a receiver replaces its socket after a failure; changeSocket clears it
     * when the swap finishes.
     */
    boolean fromSocketExeption;
    private boolean REGISTERED_USING_TLS = false;

    private volatile DatagramSocket socket;
    private volatile Socket tcpSocket;
    private volatile PseudoTLSSocket tlsSocket;
    public volatile InetSocketAddress switchAddress;

    public ByteArray sendMessageBuffer = new ByteArray(2000);

    private volatile boolean running = true;
    private boolean stunResponseReceived;
    private DialerService mService;

    /**
     * Loops until exactly length bytes have arrived, because a single read may return fewer. A
     * negative read means the peer closed early, which is reported as EOFException with the count
     * so far. A length of 0 returns 0 without reading.
     */
    private static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(buffer, offset + total, length - total);
            if (n < 0)
                throw new EOFException("Stream closed after " + total + " of " + length + " bytes");
            total += n;
        }
        return total;
    }

    class TCPStunReceiverThread extends Thread {
        Socket stunSocket;
        /**
         * Header layout is a 9-byte prefix, 6 random filler bytes, then a 2-byte big-endian length
         * of the payload that follows: 9 + 6 + 2 = 17.
         */
        final int HEADER_LENGTH_WITH_LENGTH = 17;
        ByteArray sendBuffer;
        InetSocketAddress address;
        int mode;

        public TCPStunReceiverThread(InetSocketAddress address, ByteArray sendBuffer, int mode) throws Exception {
            this.sendBuffer = sendBuffer;
            this.address = address;
            this.mode = mode;
            start();
        }

        @Override
        public void run() {
            try {
                stunSocket = new Socket();
                stunSocket.connect(address, 10 * 1000);
                stunSocket.setTcpNoDelay(true);
                stunSocket.setSoTimeout(5000);
                ByteArray additionalHeader = new ByteArray(HEADER_LENGTH_WITH_LENGTH);

                // The low bit of a random int picks one of the two prefixes. Both are 9 bytes, so
                // the filler always starts at index 9.
                byte[] additionalHeaderBuffer = domainByteArrayProvisioning[Util.random() & 0x00000001];
                System.arraycopy(additionalHeaderBuffer, 0, additionalHeader.arr, 0, additionalHeaderBuffer.length);

                // Fills from the end of the prefix up to index 14 with random bytes, which is
                // indexes 9 to 14 for these prefixes.
                for (int i = additionalHeaderBuffer.length; i < (HEADER_LENGTH_WITH_LENGTH - 2); i++)
                    additionalHeader.arr[i] = (byte) (0xff & Util.random());

                // The length is read before prepend, so it counts only the STUN payload and not
                // the header. For example, a 300-byte payload gives 0x01, 0x2C.
                additionalHeader.arr[HEADER_LENGTH_WITH_LENGTH - 2] = (byte) (0xff & (sendBuffer.length >> 8));
                additionalHeader.arr[HEADER_LENGTH_WITH_LENGTH - 1] = (byte) (0xff & sendBuffer.length);
                additionalHeader.length = HEADER_LENGTH_WITH_LENGTH;
                // The write below sends from sendBuffer's offset and length, so after this they
                // must cover the header plus the payload.
                sendBuffer.prepend(additionalHeader);

                stunSocket.getOutputStream().write(sendBuffer.arr, sendBuffer.offset, sendBuffer.length);
                stunSocket.getOutputStream().flush();
                {
                    ByteArray response = new ByteArray(2000);

                    // The reply's 17-byte header is read first, and only its last two bytes, the
                    // big-endian body length, are used.
                    int numberOfBytesRead = readFully(stunSocket.getInputStream(), response.arr, 0,
                            HEADER_LENGTH_WITH_LENGTH);

                    int len = ((0x000000FF & response.arr[HEADER_LENGTH_WITH_LENGTH - 2]) << 8)
                            | (0x000000FF & response.arr[HEADER_LENGTH_WITH_LENGTH - 1]);
                    // Lengths above the 2000-byte buffer are rejected before reading, although the
                    // two bytes can encode up to 65535.
                    if (len > response.arr.length)
                        throw new IOException("STUN response length " + len + " exceeds buffer size " + response.arr.length);
                    // The body overwrites the header from index 0, so processStunResponse sees
                    // only the payload.
                    response.reset();
                    numberOfBytesRead = readFully(stunSocket.getInputStream(), response.arr, 0, len);
                    response.length = len;
                    processStunResponse(response.arr, numberOfBytesRead, mode, "TCP: " + stunSocket.getRemoteSocketAddress());
                    // Set only after a reply has been fully read and processed. Any exception
                    // leaves it unchanged, and the thread ends after printing the trace.
                    stunResponseReceived = true;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Sends the buffer without the 17-byte framing and treats a single read as the whole reply.
     */
    class TLSStunReceiverThread extends Thread {
        PseudoTLSSocket stunSocket;
        ByteArray sendMessageBuffer;
        InetSocketAddress address;
        int mode;

        public TLSStunReceiverThread(InetSocketAddress address, ByteArray sendMessageBuffer, int mode) throws Exception {
            this.sendMessageBuffer = sendMessageBuffer;
            this.address = address;
            this.mode = mode;
            start();
        }

        @Override
        public void run() {
            try {
                stunSocket = new PseudoTLSSocket();
                stunSocket.connect(address, 10 * 1000);
                stunSocket.write(sendMessageBuffer.arr, sendMessageBuffer.offset, sendMessageBuffer.length);

                ByteArray response = new ByteArray(2000);
                int numberOfBytesRead = stunSocket.read(response.arr);
                processStunResponse(response.arr, numberOfBytesRead, mode, "TLS: " + stunSocket.getRemoteSocketAddress());
                stunResponseReceived = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class SIPRecvThread extends Thread {
        volatile DatagramSocket socket = null;
        String name = "";

        public SIPRecvThread(String name, DatagramSocket socket) {
            this.socket = socket;
            this.name = name;
        }

        /**
         * Swaps the socket the loop receives on and optionally closes the old one. Closing the old
         * socket makes a pending receive on it throw, which the loop catches and logs.
         */
        public void changeSocket(DatagramSocket socket, boolean closeOld) {
            synchronized (this) {
                DatagramSocket oldSocket = this.socket;
                this.socket = socket;
                if (oldSocket != null && closeOld) {
                    if (DEBUG)
                        Log.i("SIPRecvThread", "In " + name + " Changing Signaling Socket. New socket is: " + socket.getLocalSocketAddress() + " and Old Socket is:" + oldSocket.getLocalSocketAddress() + " and CloseOld: " + closeOld);
                    try {
                        oldSocket.close();
                    } catch (Exception ex) {
                        Log.e("SIPRecvThread", "In " + name + " Could not close Socket");
                    }
                }
                // notify wakes run() when it is parked in wait() because the socket was null or
                // closed.
                synchronized (this) {
                    notify();
                }
                // If the loop is still in wait(), the interrupt makes it throw
                // InterruptedException, which the generic catch logs before the loop retries.
                interrupt();
            }
        }

        public void run() {

            ByteArray response = new ByteArray(2000);

            // The packet shares response.arr, so received bytes land directly in response. Its
            // length is reset to 2000 before each receive because receive shrinks it to the last
            // datagram's size.
            DatagramPacket packet = new DatagramPacket(response.arr, 2000);

            while (running) {
                response.reset();

                try {
                    // Parks until changeSocket supplies a socket. If it is still closed after
                    // waking, receive throws, the error is logged, and the loop waits again.
                    if ((socket == null) || socket.isClosed()) {
                        synchronized (this) {
                            wait();
                        }
                    }
                    if (socket != null) {
                        packet.setLength(2000);
                        socket.receive(packet);
                        response.length = packet.getLength();
                        if (DEBUG)
                            Log.i("SIPRecvThread", "In " + name + " SipRecvThread.run socket.receive: " + packet.getLength());
                        // Each datagram is handled on this thread, so no further receive happens
                        // until runL returns.
                        SIPProvider.this.runL(response, (InetSocketAddress) packet.getSocketAddress());
                    } else Log.e("SIPRecvThread", "In " + name + " socket is null in SIPProvider line number 4898");
                } catch (SocketTimeoutException e) {
                    Log.e("SIPRecvThread", "In " + name + " SIPRecvThread->SocketTimeoutException : " + e.getMessage());
                } catch (Exception e) {
                    Log.e("SIPRecvThread", "In " + name + " SIPRecvThread->Exception: " + e.getMessage());
                }
            }

            Log.e("out of while", "grrrr:(");
        }
    }

    private boolean requestSent;
    private long reqSentTime;
    private long firstReqSentTime;

    /**
     * The 3-second read timeout makes the loop wake regularly to check for an unanswered request.
     */
    private class SIPRecvThreadTLS extends Thread {
        volatile PseudoTLSSocket socket = null;
        String name = "";
        boolean threadRunning;

        public SIPRecvThreadTLS(String name, PseudoTLSSocket socket) {
            Log.w("SIPRecvThreadTLS", " new SIPRecvThreadTLS() : " + name);
            this.socket = socket;
            try {
                this.socket.setSoTimeout(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.name = name;
            threadRunning = true;
        }

        /**
         * The new socket gets its timeout before the old one is closed. Re-registration happens
         * only when the switch address is valid and both credentials are non-empty, and byteSaver
         * 2 selects the second registration form.
         */
        public void changeSocket(PseudoTLSSocket socket, boolean sendReg, String caller) {
            {
                Log.w("SIPRecvThreadTLS", "changeSocket called from : " + caller);
                PseudoTLSSocket oldSocket = this.socket;
                this.socket = socket;
                try {
                    this.socket.setSoTimeout(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (oldSocket != null) {
                    try {
                        oldSocket.close();
                    } catch (Exception ex) {
                        Log.e("SIPRecvThreadTLS", "In " + name + " Could not close Socket");
                    }

                }
                if (sendReg) {
                    if (!getStunInfo().invalidSwitchIpAndPort() && mService.getUsername().length() > 0 && mService.getPassword().length() > 0) {
                        Log.w("SIPRecvThreadTLS", "Sending registration message");
                        if (SIPProvider.getStunInfo().byteSaver == 2)
                            sendRegistrationMessage2(60);
                        else
                            sendRegistrationMessage(60);
                    }
                }
                interrupt();
                Log.w("SIPRecvThreadTLS", "Socket changing Done");
                SIPProvider.this.fromSocketExeption = false;
            }
        }

        /**
         * Stops the loop and closes the outer tlsSocket field to unblock the read. It then sleeps
         * 100 ms to give run() time to exit.
         */
        public void closeReceiver() {
            threadRunning = false;
            try {
                tlsSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            interrupt();
            try {
                sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void run() {
            if (DEBUG) Log.i("SIPRecvThreadTLS", "In " + name + " SIPRecvThreadTLS.run ");
            ByteArray response = new ByteArray(2000);
            while (SIPProvider.this.running && threadRunning) {
                response.reset();

                try {
                    if (socket != null) {
                        // Any successful read clears requestSent, so the timeout handler treats
                        // the request as answered.
                        int len = socket.read(response.arr);
                        requestSent = false;
                        response.length = len;
                        if (DEBUG)
                            Log.i("SIPRecvThreadTLS", "In " + name + " SIPRecvThreadTLS.run socket.receive: " + len);

                        // Encoding is stripped only when a header length is configured.
                        if (getStunInfo().getHeaderLength() > 0)
                            SIPProvider.this.stripEncoding(response);
                        SIPProvider.this.processSIPResponse(response);
                    } else
                        Log.e("SIPRecvThreadTLS", "In " + name + " socket is null in SIPProvider");
                } catch (SocketTimeoutException e) {
                    // A timeout matters only if a request is outstanding, more than 5 s have
                    // passed since firstReqSentTime, and TLS registration has not succeeded.
                    // Otherwise the loop simply reads again.
                    if (requestSent)
                        if (System.currentTimeMillis() - firstReqSentTime > 5000 && threadRunning
                                && !REGISTERED_USING_TLS) {
                            Log.e("SIPRecvThreadTLS", "Going to switch to FREE_DATA ");
                            switchToFree();
                        }
                } catch (Exception e) {
                    Log.e("SIPRecvThreadTLS", "In " + name + " SIPRecvThreadTLS->Exception: " + e.getMessage());
                    e.printStackTrace();
                    // Reconnects only on an IOException with a disconnected socket while the
                    // thread is still running. XOR encoding uses SWITCH_PORT + 22, otherwise
                    // SWITCH_PORT + 1; with SWITCH_PORT 5060 that gives 5082 or 5061. The port is
                    // always derived from SWITCH_PORT, so repeated failures reconnect to the same
                    // port.
                    if (e instanceof IOException && socket.isSocketDisconnected() && threadRunning) {
                        try {
                            SIPProvider.this.fromSocketExeption = true;
                            if (SIPProvider.getStunInfo().useXorEncoding)
                                SIPProvider.this.switchAddress = new InetSocketAddress(
                                        SIPProvider.this.switchAddress.getAddress(), SIPProvider.getStunInfo().SWITCH_PORT + 22);
                            else
                                SIPProvider.this.switchAddress = new InetSocketAddress(
                                        SIPProvider.this.switchAddress.getAddress(), SIPProvider.getStunInfo().SWITCH_PORT + 1);
                            // The new socket is stored in the shared field before changeSocket, so
                            // closeReceiver later closes this one.
                            tlsSocket = new PseudoTLSSocket();
                            tlsSocket.connect(switchAddress, 10 * 1000);
                            changeSocket(tlsSocket, true, "IOException");
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                    }
                }
            }
            Log.e("SIPRecvThreadTLS", "Closing thread " + name);
        }
    }

    /**
     * The constructor sends registration right away on the caller's thread, before the thread is
     * started.
     */
    private class SIPRecvThreadTCP extends Thread {
        volatile Socket socket = null;
        String name = "";

        public SIPRecvThreadTCP(String name, Socket socket) {
            Log.w("SIPRecvThreadTCP", " new SIPRecvThreadTCP() : " + name);
            this.socket = socket;
            try {
                // The 1-second timeout makes the loop wake often to check requestSent.
                this.socket.setSoTimeout(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.name = name;

            if (!getStunInfo().invalidSwitchIpAndPort()) if (mService.getUsername().length() > 0 && mService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTCP", "Sending registration message");
                if (SIPProvider.getStunInfo().byteSaver == 2)
                    sendRegistrationMessage2(60);
                else
                    sendRegistrationMessage(60);
            }

        }

        public synchronized void changeSocket(Socket socket, boolean sendReg, String caller) {
            {

                Log.w("SIPRecvThreadTCP", "changeSocket called from : " + caller);
                Socket oldSocket = this.socket;
                this.socket = socket;
                try {
                    this.socket.setSoTimeout(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (oldSocket != null) {
                    if (DEBUG)
                        Log.i("SIPRecvThreadTCP", "In " + name + " Changing Signaling Socket. New socket is: "
                                + socket.getLocalSocketAddress() + " and Old Socket is:" + oldSocket.getLocalSocketAddress());
                    try {
                        oldSocket.close();
                    } catch (Exception ex) {
                        Log.e("SIPRecvThreadTCP", "In " + name + " Could not close Socket");
                    }

                }
                interrupt();
                if (sendReg) {
                    if (!getStunInfo().invalidSwitchIpAndPort()) if (mService.getUsername().length() > 0 && mService.getPassword().length() > 0) {
                        Log.w("SIPRecvThreadTCP", "Sending registration message");
                        if (SIPProvider.getStunInfo().byteSaver == 2)
                            sendRegistrationMessage2(60);
                        else
                            sendRegistrationMessage(60);
                    }
                }
                SIPProvider.this.fromSocketExeption = false;
            }
        }

        @Override
        public void run() {
            ByteArray response = new ByteArray(2000);
            while (SIPProvider.this.running) {
                response.reset();

                try {
                    // A null or closed socket ends this thread for good rather than waiting, so a
                    // new receiver is needed afterwards.
                    if ((socket != null) && !socket.isClosed()) {
                        readFully(socket.getInputStream(), response.arr, 0,
                                SIPProvider.getStunInfo().getHeaderLength());
                        int firstHeaderPartLength = 2;
                        socket.getInputStream().read(response.arr, 0, firstHeaderPartLength);

                        // Big-endian body length from the first two bytes; for example, 0x02, 0x10
                        // gives 528.
                        int bodyLength = ((0xFF & response.arr[0]) << 8) | (0xFF & response.arr[1]);
                        if (bodyLength > response.arr.length)
                            throw new IOException("SIP message length " + bodyLength + " exceeds buffer size " + response.arr.length);

                        response.reset();

                        readFully(socket.getInputStream(), response.arr, 0, bodyLength);
                        requestSent = false;
                        response.length = bodyLength;
                        if (DEBUG)
                            Log.i("SIPRecvThreadTCP", "In " + name + " SIPRecvThreadTCP.run socket.receive: " + bodyLength);

                        if (getStunInfo().getHeaderLength() > 0)
                            SIPProvider.this.stripEncoding(response);
                        SIPProvider.this.processSIPResponse(response);
                    } else {
                        Log.e("SIPRecvThreadTCP", "In " + name + " socket is null or closed. So closing thread in SIPProvider line number 5442");
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    if (DEBUG)
                        Log.w("SIPRecvThreadTCP", "In " + name + " SIPRecvThreadTCP->SocketTimeoutException : " + e.getMessage());
                    // Reconnects once a request has been outstanding for more than 3 s, measured
                    // from reqSentTime rather than firstReqSentTime.
                    if (requestSent)
                        if (System.currentTimeMillis() - reqSentTime > 3000) {
                            {
                                Log.e("SIPRecvThreadTCP", "In " + name + " SIPRecvThreadTCP->SocketTimeoutException : " + e.getMessage());
                                try {
                                    SIPProvider.this.fromSocketExeption = true;
                                    if (SIPProvider.getStunInfo().useXorEncoding)
                                        SIPProvider.this.switchAddress = new InetSocketAddress(
                                                SIPProvider.this.switchAddress.getAddress(), SIPProvider.getStunInfo().SWITCH_PORT + 22);
                                    else
                                        SIPProvider.this.switchAddress = new InetSocketAddress(
                                                SIPProvider.this.switchAddress.getAddress(), SIPProvider.getStunInfo().SWITCH_PORT + 1);
                                    // Disables Nagle's algorithm so small SIP messages go out at
                                    // once.
                                    tcpSocket = new Socket();
                                    tcpSocket.connect(switchAddress, 10 * 1000);
                                    if (!tcpSocket.getTcpNoDelay())
                                        tcpSocket.setTcpNoDelay(true);
                                    changeSocket(tcpSocket, true, "SocketTimeoutException");
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    // Retries the read with the current socket, which may be the newly connected
                    // one.
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other exception is logged and the loop keeps going. It exits only when
                    // running turns false or the socket is null or closed.
                    if (e instanceof IOException && isSocketDisconnected(socket))
                        Log.e("SIPRecvThreadTCP", "In " + name + " SIPRecvThreadTCP->Exception: " + e.getMessage());
                    continue;
                }
            }
            Log.e("out of while", "grrrr:(");
        }
    }


    public enum DialerType {EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, TEST}

}

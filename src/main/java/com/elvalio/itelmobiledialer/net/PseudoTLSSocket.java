/*
 * Frames messages over one TCP socket. write prefixes each payload with its 2-byte big-endian
 * length and sends it in one flushed write, and read takes back exactly one such frame. connect
 * must run first, because it opens the streams that read and write use; before that both throw
 * SocketException. A read timeout reaches the caller only before a frame's first byte, so polling
 * with setSoTimeout never loses frame alignment.
 */
package com.elvalio.itelmobiledialer.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * A message-framed stream socket, used for the TLS/TCP transport of signalling, provisioning,
 * balance and media. Each message goes on the wire as a 2-byte big-endian length followed by the
 * payload: one write sends one message and one read returns one whole message.
 */
public class PseudoTLSSocket {

    private final Socket socket = new Socket();
    private InputStream in;
    private OutputStream out;
    /**
     * Set by the reading thread when the peer closes, and read from other threads through
     * isSocketDisconnected, hence volatile.
     */
    private volatile boolean endOfStream;

    public void connect(SocketAddress address, int timeout) throws IOException {
        socket.connect(address, timeout);
        // Frames are small and sent whole, so Nagle's delay is turned off to push each one out at
        // once.
        socket.setTcpNoDelay(true);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    /**
     * Sends data[offset .. offset + length) as one message.
     */
    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        if (out == null)
            throw new SocketException("Socket is not connected");
        // Header and payload share one array and one write call; with the method synchronized,
        // frames from concurrent writers never interleave. Length 300 gives header bytes 0x01,
        // 0x2C.
        byte[] frame = new byte[length + 2];
        frame[0] = (byte) (length >> 8);
        frame[1] = (byte) length;
        System.arraycopy(data, offset, frame, 2, length);
        out.write(frame);
        out.flush();
    }

    /**
     * Reads one whole message into buffer and returns its length. A message longer than buffer
     * fills buffer, the rest is dropped, and the full length is returned. Throws
     * SocketTimeoutException when no message starts within the timeout, and EOFException when the
     * peer has closed the connection.
     */
    public int read(byte[] buffer) throws IOException {
        if (in == null)
            throw new SocketException("Socket is not connected");
        // A timeout on the first byte is passed on because nothing of a frame has been consumed
        // yet; from the second byte on, giving up would leave the stream mid-frame, so readByte
        // retries.
        int high = readByte(false);
        int low = readByte(true);
        int length = (high << 8) | low;
        int pos = 0;
        while (pos < length) {
            int n;
            try {
                // At most buffer.length bytes are kept. With a 100-byte buffer and length 250,
                // buffer[0..100) is filled first, then the other branch drains the remaining 150
                // in chunks of up to 2048, so the next read starts at a frame boundary.
                if (pos < buffer.length) {
                    n = in.read(buffer, pos, Math.min(buffer.length, length) - pos);
                } else {
                    byte[] dropped = new byte[Math.min(2048, length - pos)];
                    n = in.read(dropped, 0, dropped.length);
                }
            } catch (SocketTimeoutException e) {
                // a message has started: wait for the rest of it
                continue;
            }
            if (n < 0) {
                endOfStream = true;
                throw new EOFException("Connection closed by peer");
            }
            pos += n;
        }
        // A result larger than buffer.length tells the caller the message was cut; a zero length
        // skips the loop and returns 0.
        return length;
    }

    private int readByte(boolean inMessage) throws IOException {
        while (true) {
            int b;
            try {
                b = in.read();
            } catch (SocketTimeoutException e) {
                if (inMessage)
                    continue;
                throw e;
            }
            if (b < 0) {
                endOfStream = true;
                throw new EOFException("Connection closed by peer");
            }
            return b;
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    /**
     * True when the connection is gone: never connected, closed, or closed by the peer.
     */
    public boolean isSocketDisconnected() {
        return !socket.isConnected() || socket.isClosed() || endOfStream;
    }
}

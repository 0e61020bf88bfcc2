/*
 * Process-wide ring buffer of sockets that always keeps one slot empty, so a queue built with size
 * n holds n - 1 sockets. push blocks while full and pop wakes a blocked pusher; pop does not check
 * for emptiness, so callers test isEmpty first.
 */
package com.elvalio.itelmobiledialer.media;

import java.net.Socket;

public class SocketQueue {

    Socket[] sockets;
    int tail, head;

    private SocketQueue(int size) {
        sockets = new Socket[size];
        tail = 0;
        head = 0;
    }

    /**
     * Resets both indices without clearing the slots.
     */
    public void clearSocket(){
        tail =0;
        head = 0;
    }

    private static SocketQueue udpPacketQueue = null;

    private static synchronized void createUDPPacketQueue(int size) {
        if (udpPacketQueue == null) {
            udpPacketQueue = new SocketQueue(size);
        }
    }

    /**
     * The size matters only on the first call; the synchronized create checks again, so two racing
     * callers get one instance.
     */
    public static SocketQueue getInstance(int size) {
        if (udpPacketQueue == null) {
            createUDPPacketQueue(size);
        }
        return udpPacketQueue;
    }

    public synchronized void destroy(){
        sockets = null;
        udpPacketQueue = null;
    }

    public boolean isEmpty() {
        return head == tail;
    }

    public boolean isFull() {
        return ((tail + 1) % sockets.length) == head;
    }

    public synchronized void push(Socket socket) {
        while (isFull()) {
            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        if (isEmpty()) {
            notify();
        }
        sockets[tail] = socket;
        tail = (tail + 1) % sockets.length;
    }

    public synchronized Socket pop() {
        if (isFull()) {
            notify();
        }
        Socket socket = sockets[head];
        sockets[head] = null;
        head = (head + 1) % sockets.length;
        return socket;
    }
}

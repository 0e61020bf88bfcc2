/*
 * Every method synchronizes on the queue. Receiving threads call enqueue or addToTail, which wake
 * a dequeue waiting on the same monitor. Ordering rests on isAfter's half-range comparison. reset
 * clears the queue, the duplicate window and the last played number together.
 */
package com.elvalio.itelmobiledialer.media;

import java.util.LinkedList;

/**
 * Jitter buffer: packets are kept in sequence-number order (16-bit, wrapping), a sequence seen
 * among the last duplicateCheckSize ones is dropped, and at most jitterBufferSize packets are
 * held, the oldest going first. dequeue waits up to WAIT_TIME ms for data and then returns null.
 */
public class PriorityPacketQueue {

	private static final int WAIT_TIME = 100;

	private LinkedList<Packet> queue = new LinkedList<Packet>();
	/**
	 * A ring of the last duplicateCheckSize sequence numbers. Empty slots hold -1, which no real
	 * 16-bit number can equal. duplicateCheckSize must be at least 1, since recentIndex is taken
	 * modulo it.
	 */
	private int[] recentSequences;
	private int recentIndex;
	private int jitterBufferSize;
	private int lastDequeued = -1;

	public PriorityPacketQueue(int duplicateCheckSize, int packetMaxLen, int jitterBufferSize) {
		this.recentSequences = new int[duplicateCheckSize];
		this.jitterBufferSize = jitterBufferSize;
		reset();
	}

	/**
	 * True when a comes after b, counting the 16-bit wrap: 0 comes after 65535.
	 */
	private static boolean isAfter(int a, int b) {
		// Example: a = 0, b = 65535 gives d = 1, so a is after b. a = 65535, b = 0 gives d =
		// 65535, so it is not.
		int d = (a - b) & 0xFFFF;
		return d != 0 && d < 0x8000;
	}

	public synchronized int getSize() {
		return queue.size();
	}

	public synchronized boolean isUniqueSequence(int sequence) {
		for (int i = 0; i < recentSequences.length; i++) {
			if (recentSequences[i] == sequence)
				return false;
		}
		return true;
	}

	public synchronized void enqueue(Packet packet) {
		// Example: after 100 is played, with a window of 8, a late 95 is dropped, while 101 and 91
		// (9 behind) go on to the duplicate check.
		int seq = packet.getSequenceNo();

		// A packet at most duplicateCheckSize behind the one last played arrived too late.
		if (lastDequeued != -1 && !isAfter(seq, lastDequeued) && ((lastDequeued - seq) & 0xFFFF) <= recentSequences.length)
			return;
		if (!isUniqueSequence(seq))
			return;

		recentSequences[recentIndex] = seq;
		recentIndex = (recentIndex + 1) % recentSequences.length;

		int index = queue.size();
		// The walk starts from the tail, so packets arriving in order cost one comparison.
		while (index > 0 && isAfter(queue.get(index - 1).getSequenceNo(), seq))
			index--;
		queue.add(index, packet);

		// On overflow the head goes first, which holds the earliest sequence numbers.
		while (queue.size() > jitterBufferSize)
			queue.removeFirst();

		notifyAll();
	}

	/**
	 * Skips the ordering and the duplicate window.
	 */
	public synchronized void addToTail(Packet packet) {
		queue.addLast(packet);
		notifyAll();
	}

	public synchronized Packet dequeue() throws InterruptedException {
		// A single timed wait: if nothing is queued when it ends or wakes early, dequeue returns
		// null.
		if (queue.isEmpty())
			wait(WAIT_TIME);
		if (queue.isEmpty())
			return null;

		Packet packet = queue.removeFirst();
		lastDequeued = packet.getSequenceNo();
		return packet;
	}

	public synchronized void reset() {
		queue.clear();
		for (int i = 0; i < recentSequences.length; i++)
			recentSequences[i] = -1;
		recentIndex = 0;
		lastDequeued = -1;
	}
}

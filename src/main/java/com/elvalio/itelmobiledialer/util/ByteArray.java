/*
 * Holds message bytes as a movable view over an array, so parsers can consume a buffer by
 * advancing offset instead of copying. Every write goes through ensureCapacity, which reallocates
 * only when the view's end would pass the array, at least doubling it and keeping the bytes before
 * offset. Searches go through indexOf, and the getStr extractors find a key and then append a
 * bounded slice to a second ByteArray. readOnlyCopy lets a reader advance its own view over the
 * same bytes, and the CharSequence methods treat each byte as one char.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Growable byte buffer used to build and parse signalling messages.
 * The data is the view arr[offset .. offset + length). Callers read and write the
 * public fields directly. All indexes taken and returned by the methods are relative
 * to offset. Text is converted as UTF-8. Searches are case-sensitive.
 */
public class ByteArray implements CharSequence, Serializable {

    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(2000);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String s) {
        arr = s.getBytes(StandardCharsets.UTF_8);
        length = arr.length;
    }

    /** Copies len bytes of data starting at off. */
    public ByteArray(byte[] data, int off, int len) {
        arr = new byte[len];
        System.arraycopy(data, off, arr, 0, len);
        length = len;
    }

    /** Copies the view of b to the start of a new array of the same capacity. */
    public ByteArray(ByteArray b) {
        // The copy drops b's offset: the new view starts at 0, and bytes before b's offset are not
        // kept.
        arr = new byte[Math.max(b.arr.length, b.length)];
        System.arraycopy(b.arr, b.offset, arr, 0, b.length);
        length = b.length;
    }

    private void ensureCapacity(int needed) {
        if (offset + needed > arr.length) {
            // Grows to the larger of exactly what is needed or double the old size, so repeated
            // single-byte appends cost amortised constant time; a full 2000-byte array needing
            // 2001 grows to 4000.
            byte[] bigger = new byte[Math.max(offset + needed, arr.length * 2)];
            // Copies from index 0, not from offset, so the bytes before the view survive and
            // offset stays valid in the new array.
            System.arraycopy(arr, 0, bigger, 0, offset + length);
            arr = bigger;
        }
    }

    public ByteArray append(byte[] data, int off, int len) {
        ensureCapacity(length + len);
        System.arraycopy(data, off, arr, offset + length, len);
        length += len;
        return this;
    }

    public ByteArray append(byte[] data) {
        return append(data, 0, data.length);
    }

    public ByteArray append(ByteArray b) {
        return append(b.arr, b.offset, b.length);
    }

    /** Appends the first n bytes of b; nothing when n is not positive (e.g. a failed search). */
    public ByteArray append(ByteArray b, int n) {
        if (n > 0) {
            append(b.arr, b.offset, n);
        }
        return this;
    }

    public ByteArray append(String s) {
        return append(s.getBytes(StandardCharsets.UTF_8));
    }

    public ByteArray append(char c) {
        // Only the low 8 bits of c are kept, so chars above 0xFF are not UTF-8 encoded the way
        // append(String) encodes them.
        return appendByte(c);
    }

    public ByteArray append(char c1, char c2, char c3) {
        return appendByte(c1).appendByte(c2).appendByte(c3);
    }

    /** Appends the decimal text of i. */
    public ByteArray append(int i) {
        return append(Integer.toString(i));
    }

    /** Appends the decimal text of l. */
    public ByteArray append(long l) {
        return append(Long.toString(l));
    }

    /** Appends one raw byte (the low 8 bits of b). */
    public ByteArray appendByte(int b) {
        ensureCapacity(length + 1);
        arr[offset + length] = (byte) b;
        length++;
        return this;
    }

    public ByteArray appendByte(long b) {
        return appendByte((int) b);
    }

    /** Inserts b in front of the data; offset stays. */
    public void prepend(ByteArray b) {
        int n = b.length;
        ensureCapacity(length + n);
        // Shifts the existing data right by n first, which arraycopy does correctly for
        // overlapping ranges, then fills the gap with b.
        System.arraycopy(arr, offset, arr, offset + n, length);
        System.arraycopy(b.arr, b.offset, arr, offset, n);
        length += n;
    }

    /** Replaces the contents with the view of b. */
    public void copy(ByteArray b) {
        reset();
        append(b);
    }

    public void copy(byte[] data) {
        reset();
        append(data);
    }

    /** Empties the buffer and moves the view back to the start of arr. */
    public void reset() {
        // The old bytes stay in arr and are overwritten by the next append.
        offset = 0;
        length = 0;
    }

    /** Drops n leading bytes. */
    public void forward(int n) {
        // No bounds check here: n must not exceed length, or length goes negative.
        offset += n;
        length -= n;
    }

    public void increment() {
        forward(1);
    }

    /** A view sharing arr, which can be moved with forward() without touching this one. */
    public ByteArray readOnlyCopy() {
        // Created with capacity 0 because arr is replaced at once. Appending to the copy writes
        // into the shared array whenever capacity allows.
        ByteArray b = new ByteArray(0);
        b.arr = arr;
        b.offset = offset;
        b.length = length;
        return b;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public int getLength() {
        return length;
    }

    /** A copy of the view. */
    public byte[] getBytes() {
        byte[] b = new byte[length];
        System.arraycopy(arr, offset, b, 0, length);
        return b;
    }

    /** The byte at index i, or 0 past the end. */
    public byte getCharacterAt(int i) {
        return i < length ? arr[offset + i] : 0;
    }

    public char startCharacter() {
        return charAt(0);
    }

    public char endCharacter() {
        return charAt(length - 1);
    }

    /** Decimal value of the data; leading spaces are skipped, parsing stops at the first non-digit. */
    public int toInteger() {
        // Example: " 42\r" gives 42 and " -7x" gives -7; an empty or non-numeric view gives 0.
        int i = 0;
        while (i < length && arr[offset + i] == ' ')
            i++;
        boolean negative = i < length && arr[offset + i] == '-';
        if (negative)
            i++;
        int value = 0;
        while (i < length && arr[offset + i] >= '0' && arr[offset + i] <= '9')
            value = value * 10 + arr[offset + i++] - '0';
        return negative ? -value : value;
    }

    private int indexOf(byte[] key, int keyOffset, int keyLength) {
        // Tries every start position where the whole key still fits; an empty key matches at 0.
        for (int i = 0; i + keyLength <= length; i++) {
            int j = 0;
            while (j < keyLength && arr[offset + i + j] == key[keyOffset + j])
                j++;
            if (j == keyLength)
                return i;
        }
        return -1;
    }

    /** Index of the first occurrence of key, or -1. */
    public int iTelStrstr(String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        return indexOf(k, 0, k.length);
    }

    public int iTelStrstr(ByteArray key) {
        return indexOf(key.arr, key.offset, key.length);
    }

    public boolean startsWith(byte[] prefix) {
        if (prefix.length > length)
            return false;
        for (int i = 0; i < prefix.length; i++) {
            if (arr[offset + i] != prefix[i])
                return false;
        }
        return true;
    }

    public boolean startsWith(String prefix) {
        return startsWith(prefix.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Finds key and appends to out the bytes from start (relative to the key's index) up to,
     * not including, stop (or the end), at most max bytes. Returns whether key was found.
     */
    private boolean extract(ByteArray key, int start, byte stop, ByteArray out, int max) {
        int pos = iTelStrstr(key);
        if (pos < 0)
            return false;
        int from = pos + start;
        int end = from;
        // Example: for the view "Expires: 60\r\n" with key "Expires: " and start 9 (the key
        // length), pos is 0 and from is 9; the scan stops at the '\r' at index 11 and appends
        // "60".
        while (end < length && end - from < max && arr[offset + end] != stop)
            end++;
        // Appends to whatever out already holds; nothing is cleared here.
        out.append(arr, offset + from, end - from);
        return true;
    }

    /** Appends to out the text from key (included) up to '\r', at most max bytes. */
    public boolean getStrUptoSlashR(ByteArray key, ByteArray out, int max) {
        return extract(key, 0, (byte) '\r', out, max);
    }

    public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
        return getStrUptoSlashR(new ByteArray(key), out, max);
    }

    /** Appends to out the text after key up to '\r', at most max bytes. */
    public boolean getStrValueUptoSlashR(ByteArray key, ByteArray out, int max) {
        return extract(key, key.length, (byte) '\r', out, max);
    }

    public boolean getStrValueUptoSlashR(String key, ByteArray out, int max) {
        return getStrValueUptoSlashR(new ByteArray(key), out, max);
    }

    /** The value of the balance header (e.g. "iTelSwitchPlus:"), as getStrValueUptoSlashR. */
    public boolean getStrValueUptoSlashRFromBalance(ByteArray key, ByteArray out, int max) {
        return getStrValueUptoSlashR(key, out, max);
    }

    /** Appends to out the text from key (included) up to ' ', at most max bytes. */
    public boolean getStrUptoSpace(ByteArray key, ByteArray out, int max) {
        return extract(key, 0, (byte) ' ', out, max);
    }

    /** Same bytes in the two views. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteArray))
            return false;
        ByteArray b = (ByteArray) o;
        // The lengths match before startsWith runs, so every byte is compared; offsets and array
        // capacities play no part.
        return b.length == length && startsWith(b.getBytes());
    }

    @Override
    public int hashCode() {
        // Hashes only the viewed bytes, so two views that are equal under equals also hash alike.
        int h = 1;
        for (int i = 0; i < length; i++)
            h = 31 * h + arr[offset + i];
        return h;
    }

    // CharSequence: one char per byte, so length() is the byte count.

    @Override
    public int length() {
        return length;
    }

    /** The byte at index i as an unsigned char, or 0 past the end. */
    @Override
    public char charAt(int i) {
        // Masking with 0xFF makes bytes 0x80 to 0xFF read as chars 128 to 255 rather than negative
        // values.
        return (char) (getCharacterAt(i) & 0xFF);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // start and end are relative to the view; the result is a copy, not a shared view.
        return new ByteArray(arr, offset + start, end - start);
    }

    /** The data decoded as UTF-8 (identical to the chars for ASCII text). */
    @Override
    public String toString() {
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}

package com.mivorio.dev622020.app682037;

import java.util.NoSuchElementException;

/**
 * A fixed-capacity circular buffer of chars. The capacity is a power of two so
 * indices wrap with a bit mask; when the buffer is full, adding a char
 * overwrites the one at the other end.
 */
public final class CharRingBuffer
{

    /**
     * The number of chars currently stored.
     */
    int count;
    /**
     * The index of the first char.
     */
    private int head;
    /**
     * The circular array that contains the buffer's chars.
     */
    private final char[] buffer;
    /**
     * The array's length minus one, used to wrap indices.
     */
    private int mask;

    /**
     * Constructs an empty buffer whose capacity is the smallest power of two
     * not below {@code capacity}, and at least four.
     */
    public CharRingBuffer(int capacity) {
        int initialCapacity;
        if (capacity < 4) {
            initialCapacity = 4;
        } else {
            // Rounds up to a power of two: 5 becomes 8, 8 stays 8, and 1000 becomes 1024. Inputs
            // above 2^30 wrap to a negative size, and the allocation throws.
            int capacityTemp = capacity;
            capacityTemp -= 1;
            capacityTemp |= (capacityTemp >>> 1);
            capacityTemp |= (capacityTemp >>> 2);
            capacityTemp |= (capacityTemp >>> 4);
            capacityTemp |= (capacityTemp >>> 8);
            capacityTemp |= (capacityTemp >>> 16);
            capacityTemp += 1;
            initialCapacity = capacityTemp;
        }
        buffer = new char[initialCapacity];
        // Because the length is a power of two, i & mask equals i mod length, even for -1. For
        // example, (0 - 1) & 7 is 7.
        mask = buffer.length - 1;
    }

    public int remaining() {
        return buffer.length - count;
    }


    public void addFirst(char e) {
        // When full, the new head slot is the old last char, which gets overwritten while count
        // stays at capacity.
        head = (head - 1) & mask;
        buffer[head] = e;
        if (count != buffer.length) {
            count++;
        }
    }

    public boolean endsWith(CharSequence end) {
        // An empty sequence always matches.
        if (count < end.length()) {
            return false;
        }
        // hd may run past the array end, and the mask wraps it. With capacity 8, head 6, count 5
        // and a length-2 suffix, hd is 9, so slots 1 and 2 are read.
        for (int i = 0, hd = head + count - end.length(), len = end.length(); i < len; i++) {
            if (buffer[(hd + i) & mask] != end.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(char[] end) {
        if (count < end.length) {
            return false;
        }
        for (int i = 0, hd = head + count - end.length, len = end.length; i < len; i++) {
            if (buffer[(hd + i) & mask] != end[i]) {
                return false;
            }
        }
        return true;
    }

    public char removeFirst() {
        if (count == 0) {
            throw new NoSuchElementException();
        }
        char ret = buffer[head];
        head = (head + 1) & mask;
        count--;
        return ret;
    }

    public boolean addLast(char e) {
        int tail = (head + count) & mask;
        buffer[tail] = e;
        // When full, the write replaced the first char, so head advances past it. This method
        // never returns false.
        if (count == buffer.length) {
            head = (head + 1) & mask;
        } else {
            count++;
        }
        return true;
    }

    public char peekFirst() {
        // An empty buffer yields char 0, which cannot be told apart from a stored '\0'.
        return count == 0 ? 0 : buffer[head];
    }

    public char peekLast() {
        return count == 0 ? 0 : buffer[(head + count - 1) & mask];
    }

    @Override
    public String toString() {
        char[] res = new char[count];
        if (count > 0) {
            int h;
            int t;
            h = head;
            t = (head + count) & mask;

            // Contiguous case. When full, t equals h, so this branch is skipped.
            if (h < t) {
                System.arraycopy(buffer, h, res, 0, count);
            } else if (h == 0) {
                System.arraycopy(buffer, 0, res, 0, count);
            } else if (h >= t) {
                // Wrapped case. With capacity 8, head 6 and count 4, t is 2, so 2 chars are copied
                // from slot 6, then 2 from slot 0.
                int firstLen = buffer.length - h;
                System.arraycopy(buffer, h, res, 0, firstLen);
                System.arraycopy(buffer, 0, res, firstLen, t);
            }

        }
        return new String(res);
    }
}

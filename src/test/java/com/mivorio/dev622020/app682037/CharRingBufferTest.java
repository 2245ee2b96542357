/*
 * Unit tests for CharRingBuffer, a char deque that overwrites its opposite end when full. They
 * cover capacity rounding, insertion at both ends, overwrite, reading across the wrap point,
 * suffix matching and empty-buffer behaviour.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Test;

public class CharRingBufferTest {

    /**
     * Appends with addLast only, so overflow follows whatever addLast does on a full buffer.
     */
    private static CharRingBuffer filled(int capacity, String text) {
        CharRingBuffer buffer = new CharRingBuffer(capacity);
        for (char c : text.toCharArray()) {
            buffer.addLast(c);
        }
        return buffer;
    }

    @Test
    public void capacityRoundsUpToAPowerOfTwoOfAtLeastFour() {
        // On a new buffer remaining() equals its capacity: 1 rounds up to 4, 5 rounds up to 8, and
        // 8 stays 8.
        assertEquals(4, new CharRingBuffer(1).remaining());
        assertEquals(8, new CharRingBuffer(5).remaining());
        assertEquals(8, new CharRingBuffer(8).remaining());
    }

    @Test
    public void addsAtBothEndsAndRemovesFromTheFront() {
        CharRingBuffer buffer = filled(8, "bc");
        buffer.addFirst('a');
        assertEquals("abc", buffer.toString());
        assertEquals('a', buffer.peekFirst());
        assertEquals('c', buffer.peekLast());
        assertEquals('a', buffer.removeFirst());
        assertEquals("bc", buffer.toString());
    }

    @Test
    public void fullBufferOverwritesTheOtherEnd() {
        // Six chars into capacity 4: each addLast on a full buffer drops from the front, leaving
        // cdef. The later addFirst drops 'f' from the back, giving zcde.
        CharRingBuffer buffer = filled(4, "abcdef");
        assertEquals("cdef", buffer.toString());
        assertEquals(0, buffer.remaining());
        buffer.addFirst('z');
        assertEquals("zcde", buffer.toString());
    }

    @Test
    public void wrappedContentReadsInOrder() {
        // Seven adds and five removals leave the head at slot 5 of 8. Three more adds wrap the
        // tail past slot 7, so toString and endsWith must join both segments in order.
        CharRingBuffer buffer = filled(8, "abcdefg");
        for (int i = 0; i < 5; i++) {
            buffer.removeFirst();
        }
        buffer.addLast('h');
        buffer.addLast('i');
        buffer.addLast('j');
        assertEquals("fghij", buffer.toString());
        assertTrue(buffer.endsWith("ij"));
        assertTrue(buffer.endsWith(new char[] {'h', 'i', 'j'}));
        assertFalse(buffer.endsWith("hj"));
        // A suffix longer than the content never matches.
        assertFalse(buffer.endsWith("abcdefghij"));
    }

    @Test
    public void emptyBufferPeeksZeroAndRefusesRemoval() {
        CharRingBuffer buffer = new CharRingBuffer(4);
        // Peeking an empty buffer returns the char 0 instead of throwing, unlike removeFirst.
        assertEquals(0, buffer.peekFirst());
        assertEquals(0, buffer.peekLast());
        assertEquals("", buffer.toString());
        try {
            buffer.removeFirst();
            throw new AssertionError("expected NoSuchElementException");
        } catch (NoSuchElementException expected) {
            // empty
        }
    }
}

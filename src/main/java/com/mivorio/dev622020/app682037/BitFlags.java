/*
 * Tests whether the 8 bit of an int is set, e.g. 12 yes, 7 no.
 */
package com.mivorio.dev622020.app682037;

public final class BitFlags {
    public static boolean isBit3Set( int value ) {
        return (value & 8 ) != 0;
    }
}

/*
 * Declares storing a PageEntry under an int key and reading one back by int.
 */
package com.mivorio.dev622020.app682037;

public interface SparseSlots {
    void put( int key, PageEntry page );
    PageEntry get(int position);
}

package com.mivorio.dev622020.app682037;

/**
 * One page kept in a SparseSlots.
 */
public class PageEntry {
}

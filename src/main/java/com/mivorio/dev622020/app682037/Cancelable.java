/*
 * Declares one cancel method taking an interrupt flag and returning boolean.
 */
package com.mivorio.dev622020.app682037;

public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}

/*
 * Declares something that can be dismissed and asked whether it is.
 */
package com.mivorio.dev622020.app682037;

public interface Dismissible {
    boolean isDismissed();
    void dismiss();
}

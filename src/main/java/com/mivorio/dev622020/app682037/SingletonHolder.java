/*
 * Lazily creates one instance inside a nested holder class; outside construction is blocked.
 */
package com.mivorio.dev622020.app682037;

public final class SingletonHolder {
    private SingletonHolder() {
    }

    static final class InstanceHolder {
        public static final SingletonHolder instance = new SingletonHolder();
    }
}

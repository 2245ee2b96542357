package com.mivorio.dev622020.app682037;

/**
 * Marker for tasks that can be cancelled.
 */
public interface CancelableTask extends Cancelable {}

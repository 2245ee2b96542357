/*
 * Wraps a service in a binder that holds it only weakly, so serviceReference.get() returns null
 * once the service has been collected and callers must check for that.
 */
package com.mivorio.dev622020.app682037;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients cast it and call
 * serviceReference.get() to reach the service; the weak reference lets the service be
 * collected even while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}

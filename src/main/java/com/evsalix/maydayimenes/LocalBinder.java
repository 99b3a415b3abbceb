package com.evsalix.maydayimenes;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every local service returns. The reference is weak, so a client holding the binder
 * does not keep a destroyed service alive.
 */
class LocalBinder<S> extends Binder
{
    final WeakReference<S> serviceRef;

    LocalBinder(S service)
    {
        serviceRef = new WeakReference<>(service);
    }
}

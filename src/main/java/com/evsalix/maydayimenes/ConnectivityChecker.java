/*
 * Reports through static methods whether the device's active network is available or connected.
 * Both queries go through the application context that init stores, so init must run before either
 * is called.
 */
package com.evsalix.maydayimenes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's active network. init must have been given a Context first; the
 * application context it keeps also places AudioCacheMap's directory.
 */
final class ConnectivityChecker
{
    static Context context;

    private ConnectivityChecker()
    {
    }

    static void init(Context context)
    {
        // Keeping the application context rather than the caller's context means no activity is
        // held after it ends.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork()
    {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    static boolean isAvailable()
    {
        NetworkInfo network = activeNetwork();
        // When there is no active network, the result is false instead of a null dereference.
        return (network != null) && network.isAvailable();
    }

    static boolean isConnected()
    {
        NetworkInfo network = activeNetwork();
        // This is stricter than isAvailable: a network can be available yet not connected.
        return (network != null) && network.isConnected();
    }
}

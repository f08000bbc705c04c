package com.veltatia.coned.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.veltatia.android.net.USNTNetworkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows the system's connectivity broadcasts, keeps the given flag current and tells every
 * listener about each change.
 */
public class NetworkObserver extends BroadcastReceiver {

    public interface NetworkListener {
        void networkChanged();
    }

    private final AtomicBoolean isNetworkAvailable;

    /**
     * A copy-on-write list, so a listener may remove itself while the listeners are called.
     */
    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<NetworkListener>();

    /**
     * Sets the flag from the current state and starts listening; the context should be the
     * application, which outlives every screen.
     */
    public NetworkObserver(final Context context, final AtomicBoolean isNetworkAvailable) {
        this.isNetworkAvailable = isNetworkAvailable;
        isNetworkAvailable.set(USNTNetworkUtil.isNetworkAvailable(context));
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(final NetworkListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final NetworkListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        isNetworkAvailable.set(USNTNetworkUtil.isNetworkAvailable(context));
        for (NetworkListener listener : listeners) {
            listener.networkChanged();
        }
    }
}

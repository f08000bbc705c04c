package com.veltatia.coned.core.session;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.veltatia.coned.core.utils.PreferencesHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manager for session-specific data.
 */
public class SessionManager {
    /**
     * Message code sent to listeners when the session expires.
     */
    public static final int SESSION_EXPIRED = 100;

    /**
     * Guards sessionListeners. notifySessionExpired is called from the service's background thread
     * while register and unregister may run elsewhere.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();
    /**
     * A set, so registering the same Handler twice keeps one entry.
     */
    private final Set<Handler> sessionListeners = new HashSet<Handler>();
    private final Context context;

    /**
     * Creates the session manager.
     * 
     * @param context
     *            the context
     */
    public SessionManager(Context context) {
        this.context = context;
    }

    /**
     * Starts user session. It should be called after user is logged in.
     */
    public void startUserSession() {
        // The flag and access time are set before the service starts, so the first check sees a
        // fresh session.
        PreferencesHelper.getInstance().setLoggedIn(true);
        touchSession();
        Intent service = new Intent(context, SessionExpireService.class);
        context.startService(service);
    }

    /**
     * Ends whole the session.
     */
    @SuppressWarnings("deprecation")
    public void endUserSession() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The null callback means removal completes asynchronously and is not awaited.
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }

        // On these old versions the cookie store is synced explicitly so the removal is written
        // out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            CookieSyncManager syncManager = CookieSyncManager.getInstance();
            syncManager.sync();
        }
        PreferencesHelper.getInstance().setLoggedIn(false);
        Intent service = new Intent(context, SessionExpireService.class);
        // Stops polling. When called from the service itself, this comes on top of its own
        // stopSelf.
        context.stopService(service);
    }

    /**
     * Checks if the user is logged in, based on the stored logged-in flag.
     * 
     * @return {@code true} if there is session, {@code false} otherwise
     */
    @SuppressWarnings("static-method")
    public boolean hasSession() {
        // Reads only the stored flag. No server check happens here.
        return PreferencesHelper.getInstance().isLoggedIn();
    }

    /**
     * Updates time of last accessed session to current.
     */
    @SuppressWarnings("static-method")
    public void touchSession() {
        // SessionExpireService compares against this timestamp when a status check fails.
        PreferencesHelper.getInstance().setLastSessionAccessTime(System.currentTimeMillis());
    }

    /**
     * Registers session expiration listener.
     * 
     * @param listener
     *            the listener
     */
    public void registerListener(Handler listener) {
        writeLock.lock();
        try {
            sessionListeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Unregisters session expiration listener.
     * 
     * @param listener
     *            the listener
     */
    public void unregisterListener(Handler listener) {
        writeLock.lock();
        try {
            sessionListeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Notifies that session expired.
     * 
     */
    void notifySessionExpired() {
        // The read lock blocks register and unregister for the whole loop, so the set is not
        // changed mid-iteration.
        readLock.lock();
        try {
            for (Handler listener : sessionListeners) {
                // Each Handler gets its own message with what = SESSION_EXPIRED, handled on that
                // Handler's looper.
                Message msg = listener.obtainMessage(SESSION_EXPIRED);
                listener.sendMessage(msg);
            }
        } finally {
            readLock.unlock();
        }
    }
}

/*
 * Polls a session status URL in the background and ends the user session once the server reports
 * the user logged out, or once a poll fails and the last recorded access is fifteen minutes old or
 * more. onCreate takes the SessionManager from the application, starts a dedicated HandlerThread
 * and posts the first check five minutes later. Each handled message schedules at most one next
 * check, so only one check is pending at a time. Ending the session clears it through
 * SessionManager, notifies listeners and stops the service; onDestroy quits the thread.
 */
package com.veltatia.coned.core.session;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.webkit.CookieManager;

import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.L;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.model.SessionStatus;

/**
 * Implements service for check session refresh.
 */
public class SessionExpireService extends Service {
    protected static final String TAG = SessionExpireService.class.getSimpleName();
    /**
     * 15 * 60000 = 900000 ms; consulted only when a status check throws.
     */
    private static final long INACTIVITY_INTERVAL = 15 * 60000; // 15 min
    private static final long INACTIVITY_CHECK_INTERVAL = 5 * 60000; // 5 min
    private static final String HANDLER_THREAD_NAME = "SessionExpirationMonitor";
    /**
     * Created in onCreate and quit in onDestroy; the handler runs its messages on this thread,
     * which keeps the network call off the main thread.
     */
    private HandlerThread handlerThread;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final SessionManager sessionManager = ((ConEdApplication) getApplication()).getSessionManager();
        handlerThread = new HandlerThread(HANDLER_THREAD_NAME);
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    String url = PreferencesHelper.getInstance().getUrl(
                            ConEdUrlKeys.STATUS_CHECKER_WS_URL);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    L.i("io", "Check status cookies: " + (cookies != null ? "present" : "none"));
                    IDataClient client = new HttpDataClient();
                    IParser parser = new JsonParser();
                    // Any exception thrown while fetching or parsing skips the status branches and
                    // lands in the catch block.
                    SessionStatus status = parser.parseStatusResponse(client.getData(url));
                    if (status.isLoggedIn()) {
                        // Rescheduling only while logged in keeps the polling loop going; every
                        // other branch ends it.
                        sendEmptyMessageDelayed(0, INACTIVITY_CHECK_INTERVAL);
                    } else {
                        sessionManager.endUserSession();
                        sessionManager.notifySessionExpired();
                        stopSelf();
                    }
                } catch (Exception e) {
                    L.w(TAG, "Cannot check session status", e);

                    // Keep the session while the last access is within the inactivity interval
                    long elapsedTime = System.currentTimeMillis() - PreferencesHelper.getInstance()
                            .getLastSessionAccessTime();
                    // Example: a last access 10 minutes ago gives 600000 < 900000, so the check is
                    // retried in 5 minutes; 20 minutes ago gives 1200000, so the session ends.
                    if (elapsedTime < INACTIVITY_INTERVAL) {
                        sendEmptyMessageDelayed(0, INACTIVITY_CHECK_INTERVAL);
                    } else {
                        sessionManager.endUserSession();
                        sessionManager.notifySessionExpired();
                        stopSelf();
                    }
                }

            }
        };
        // The first check runs after the full interval, not immediately on creation.
        handler.sendEmptyMessageDelayed(0, INACTIVITY_CHECK_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service if its process is killed, which
        // reruns onCreate and restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any pending delayed check, so no status check runs after
        // destruction.
        handlerThread.quit();
        super.onDestroy();
    }
}

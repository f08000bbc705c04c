/*
 * Checks that USNTThread and USNTMsgAndActionTimerTask deliver a Bundle filled through
 * setResponseItem to a USNTHandler on the main looper, and how USNTSessionTimer ends a session.
 * The timer is a static singleton, configured in @Before with its instance cleared, so every test
 * gets a new one from getInstance. Each session starts with a sid cookie in both the HTTP client
 * and the WebView CookieManager, and expiry must clear both. A focused activity gets an alert and
 * finishes when it is confirmed, while the unfocused home screen gets a toast and stays open.
 */
package com.veltatia.android.thread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;

import com.veltatia.android.activities.VeltatiaActivityTest;
import com.veltatia.android.activities.VeltatiaActivityTest.Screen;
import com.veltatia.android.net.USNTHttpClient;
import com.veltatia.coned.Robo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {
    private static final String URL = "http://localhost/";

    @Before
    public void newTimer() {
        USNTSessionTimer.configure("home", "My App", "Session over", 200);
        // Clearing instance makes getInstance build a fresh timer, so expiry state from an earlier
        // test does not carry over.
        USNTSessionTimer.instance = null;
    }

    private static USNTSessionTimer start(Screen activity) {
        // The same session cookie is set in both stores, so assertExpired can show that both were
        // cleared.
        USNTHttpClient.getInstance().setCookie("localhost", false, null, "sid", "1");
        CookieManager.getInstance().setCookie(URL, "sid=1");
        USNTSessionTimer timer = USNTSessionTimer.getInstance();
        timer.setContext(activity);
        timer.startOver();
        assertTrue(timer.isRunning());
        return timer;
    }

    /**
     * Expired means no longer running and no cookie left in either store.
     */
    private static void assertExpired(USNTSessionTimer timer) {
        assertTrue(timer.isExpired());
        assertFalse(timer.isRunning());
        assertTrue(USNTHttpClient.getInstance().getHttpClientCookies(null).isEmpty());
        assertNull(CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void threadAndTimerTasksDeliverTheirBundleOnTheHandlersLooper() {
        List<Bundle> got = new ArrayList<>();
        USNTHandler handler = new USNTHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void handleMessage(Message msg) {
                // Delivery must happen on the main looper, even though one sender runs on its own
                // thread and the other on a Timer thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                got.add(msg.getData());
            }
        };
        IUSNTThreadSafe[] senders = {
            new USNTThread(handler) {
                @Override
                public void run() {
                    sendMessage();
                }
            },
            new USNTMsgAndActionTimerTask(RuntimeEnvironment.getApplication(), handler)};
        // Each sender gets the same three typed items, and both must arrive as the same Bundle
        // values.
        for (IUSNTThreadSafe sender : senders) {
            sender.setResponseItem("s", "text");
            sender.setResponseItem("b", true);
            sender.setResponseItem("i", 7);
        }
        ((Thread) senders[0]).start();
        // The task runs after 10 ms on a java.util.Timer thread.
        new Timer().schedule((USNTTimerTask) senders[1], 10);
        Robo.waitUntil(() -> got.size() == 2);
        for (Bundle bundle : got) {
            assertEquals("text/true/7", bundle.getString("s") + "/" + bundle.getBoolean("b") + "/" + bundle.getInt("i"));
        }
    }

    @Test
    public void expiryOnAFocusedActivityAlertsThenClearsAndFinishes() {
        Screen activity = VeltatiaActivityTest.screen("bills").windowFocusChanged(true).get();
        USNTSessionTimer timer = start(activity);
        // The alert appears before the timer counts as expired. Expiry happens only when the
        // button is clicked.
        Robo.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("My App", shadowOf(alert).getTitle().toString());
        assertEquals("Session over", shadowOf(alert).getMessage().toString());
        assertFalse(timer.isExpired());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is drained so the work triggered by the click runs before expiry is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertExpired(timer);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiryOffFocusToastsAndKeepsTheHomeActivity() {
        Screen home = VeltatiaActivityTest.screen("home").windowFocusChanged(false).get();
        USNTSessionTimer timer = start(home);
        Robo.waitUntil(timer::isExpired);
        // Off focus, no dialog is shown, and the toast joins the title and message with " : ".
        assertEquals("My App : Session over", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertExpired(timer);
        assertFalse(home.isFinishing());
    }

    @Test
    public void stopCancelsAndExpireAllAndStopExpiresAtOnce() throws Exception {
        Screen activity = VeltatiaActivityTest.screen("bills").windowFocusChanged(true).get();
        USNTSessionTimer timer = start(activity);
        // stop cancels the pending expiry. After waiting past the period and draining the looper,
        // there is no alert, no expiry and no finish.
        timer.stop();
        assertFalse(timer.isRunning());
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(timer.isExpired() || activity.isFinishing());

        timer.startOver();
        // expireAllAndStop expires at once, without waiting for the period, and clears both cookie
        // stores.
        timer.expireAllAndStop();
        assertExpired(timer);
    }
}

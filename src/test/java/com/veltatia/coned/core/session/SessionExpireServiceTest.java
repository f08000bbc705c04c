package com.veltatia.coned.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.view.HomeActivity;
import com.veltatia.coned.view.SignInActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendServer;

/** The session check that signing in starts, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpireServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private BackendServer backend;
    /**
     * The looper of the service's own handler thread, read by reflection so that its due checks
     * can be run on demand.
     */
    private Looper checker;

    @Before
    public void setUp() throws Exception {
        // The backend serves this copy, so editing it leaves the shipped stub data untouched.
        data = tmp.newFile();
        backend = Robo.startBackend(data);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Signs in to My Account and starts the service the sign-in asked for, as Android would. */
    private Activity signedIn() throws Exception {
        Activity account = Robo.start(SignInActivityTest.signIn("janesample", "Sample123"));
        Application app = RuntimeEnvironment.getApplication();
        // The service's intent was recorded by the shadow application, and the test builds the
        // service from it.
        SessionExpireService service = Robolectric.buildService(SessionExpireService.class,
                shadowOf(app).getNextStartedService()).create().get();
        checker = ReflectionHelpers.<HandlerThread>getField(service, "handlerThread").getLooper();
        // The first check is due about five minutes after creation, within 1000 ms.
        assertEquals(5 * 60000, nextCheck(), 1000);
        return account;
    }

    /** Five minutes pass and the check due then has run. */
    private void fiveMinutes() {
        // Idling the main looper moves the shared clock on five minutes, and idling the checker
        // then runs every task due by that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        shadowOf(checker).idle();
    }

    /** Milliseconds until the next check is due (another test's leftover thread may move the shared clock a little). */
    private long nextCheck() {
        // The scheduled task time minus the current uptime.
        return shadowOf(checker).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private static boolean hasSession() {
        return ((ConEdApplication) RuntimeEnvironment.getApplication()).getSessionManager().hasSession();
    }

    private static AlertDialog expired(Activity activity) {
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(R.id.session_expired_dialog);
        // Null unless the dialog both exists and is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void loggedOutOnBackendEndsSessionAndEverySessionScreenShowsExpired() throws Exception {
        Activity account = signedIn();
        // The account button starts a second session screen, which is brought up as Android would.
        account.findViewById(R.id.account_btn).performClick();
        Activity page = Robo.start(shadowOf(account).getNextStartedActivity());
        fiveMinutes();
        assertTrue(hasSession());
        // After a successful check, the next one is scheduled five more minutes on.
        assertEquals(5 * 60000, nextCheck(), 1000);
        String json = new String(Files.readAllBytes(data.toPath()));
        // A zero idle time on the backend ends the session at the next check. The replace only
        // works if the data file has exactly this spacing.
        Files.write(data.toPath(), json.replace("\"sessionIdleMinutes\": 20", "\"sessionIdleMinutes\": 0").getBytes());
        fiveMinutes();
        Robo.waitUntil(() -> expired(account) != null && expired(page) != null);
        assertFalse(hasSession());
        // The neutral button on the expired dialog leads to the home screen.
        expired(page).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(HomeActivity.class.getName(), Robo.nextStarted(page).getComponent().getClassName());
    }

    @Test
    public void failedCheckKeepsSessionWhileLastAccessIsUnderFifteenMinutes() throws Exception {
        Activity account = signedIn();
        // With the backend stopped, every check fails.
        backend.stop();
        // the looper clock moves, System.currentTimeMillis does not: date the last access back
        PreferencesHelper.getInstance().setLastSessionAccessTime(System.currentTimeMillis() - 14 * 60000);
        // Fourteen minutes since the last access is under the limit, so the session is kept.
        fiveMinutes();
        assertTrue(hasSession());
        // Fifteen minutes back is at the limit, so the failed check ends the session and shows the
        // dialog.
        PreferencesHelper.getInstance().setLastSessionAccessTime(System.currentTimeMillis() - 15 * 60000);
        fiveMinutes();
        Robo.waitUntil(() -> expired(account) != null);
        assertFalse(hasSession());
        // Restarted on the same data, so that tearDown has a running backend to stop.
        backend = Robo.startBackend(data);
    }
}

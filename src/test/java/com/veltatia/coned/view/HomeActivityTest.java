/*
 * Checks where each Home button leads, and how the user session and the loaded configuration
 * change that. Each test starts a backend on a temporary file held in data. launchHome runs the
 * launcher first, so the configured URLs and modes are in place before Home is built; a test that
 * rewrites data and calls launchHome again sees the new configuration. Session state is set with
 * startUserSession and read with hasSession on the application's shared SessionManager. Clicks go
 * through click, which returns the intent the screen sent next, and the server chooser goes
 * through chooseServer.
 */
package com.veltatia.coned.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.session.SessionManager;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.L;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.model.ElectricServiceProblemInitializationResponse;
import com.veltatia.coned.view.outage.ElectricServiceProblemStartActivity;
import com.veltatia.coned.view.web.WebBasedActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;
    /**
     * Kept as a field so that a test can rewrite the backend's data between launches.
     */
    private File data;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionManager session = ((ConEdApplication) context).getSessionManager();

    @Before
    public void setUp() throws Exception {
        data = tmp.newFile();
        backend = Robo.startBackend(data);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Starts the app from its launcher (which loads the configuration), then Home. */
    private HomeActivity launchHome() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robo.nextStarted(Robo.start(launcher));
        return Robo.start(new Intent(context, HomeActivity.class));
    }

    private static Intent click(Activity activity, int id) {
        // Performs the click and returns the next intent this activity started, so each call reads
        // exactly one navigation.
        activity.findViewById(id).performClick();
        return Robo.nextStarted(activity);
    }

    @Test
    public void webButtonsOpenTheirConfiguredPagesWithoutSession() throws Exception {
        HomeActivity home = launchHome();
        // ids and keys are parallel arrays: the button at each index must open the URL configured
        // under the key at the same index.
        int[] ids = { R.id.btn_auth_payment_agents, R.id.btn_contact_us, R.id.btn_electric_outage_status,
                R.id.btn_outage_map, R.id.btn_gas_steam_emergency, R.id.btn_co_safety };
        ConEdUrlKeys[] keys = { ConEdUrlKeys.AUTHORIZE_PAYMENT_MW_URL, ConEdUrlKeys.CONTACT_US_MW_URL,
                ConEdUrlKeys.ELECTRIC_OUTAGE_STATUS_MW_URL, ConEdUrlKeys.OUTAGE_MAP_EXT_URL,
                ConEdUrlKeys.GAS_EMERGENCY_MW_URL, ConEdUrlKeys.CARBON_MW_URL };
        // Declared outside the loop so that the last intent, the one for the carbon monoxide page,
        // can be started afterwards.
        Intent intent = null;
        for (int i = 0; i < ids.length; i++) {
            intent = click(home, ids[i]);
            assertEquals(WebBasedActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(PreferencesHelper.getInstance().getUrl(keys[i]), intent.getStringExtra(WebBasedActivity.LOAD_URL_EXTRA));
        }
        // Starting that intent shows that the screen loads exactly the URL passed in its extra.
        WebBasedActivity page = Robo.start(intent);
        assertEquals(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.CARBON_MW_URL),
                shadowOf(page.<android.webkit.WebView>findViewById(R.id.webview)).getLastLoadedUrl());
        // No alert appeared during the clicks or the page load.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void myAccountAndMeterReadingNeedSession() throws Exception {
        HomeActivity home = launchHome();
        // Both buttons need a session; screens holds, at the same index, the screen each one
        // should reach.
        int[] ids = { R.id.btn_my_account, R.id.btn_meter_reading };
        Class<?>[] screens = { MyAccountHomeActivity.class, MeterReadingActivity.class };
        for (int i = 0; i < ids.length; i++) {
            Intent intent = click(home, ids[i]);
            // Without a session, each button goes to sign-in and carries its target screen as the
            // next-activity extra.
            assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(screens[i], intent.getSerializableExtra(SignInActivity.NEXT_ACTIVITY_EXTRA));
        }
        // Once a session exists, the same clicks open the target screens directly, with no sign-in
        // step.
        session.startUserSession();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), click(home, ids[i]).getComponent().getClassName());
        }
    }

    @Test
    public void electricServiceProblemFollowsTheConfiguredMode() throws Exception {
        Intent intent = click(launchHome(), R.id.btn_electric_service_problem);
        assertEquals(ElectricServiceProblemStartActivity.class.getName(), intent.getComponent().getClassName());
        // With the data as first served, the button opens the native start screen and already
        // passes it an initialization response in the RESPONSE extra.
        assertTrue(intent.getSerializableExtra(HomeActivity.RESPONSE) instanceof ElectricServiceProblemInitializationResponse);

        // Every quoted native value in the backend file becomes web, and launchHome reloads the
        // configuration, so the same button now opens the configured web page instead.
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("\"native\"", "\"web\""));
        intent = click(launchHome(), R.id.btn_electric_service_problem);
        assertEquals(WebBasedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.ELECTRIC_SERVICE_PROBLEM_MW_URL),
                intent.getStringExtra(WebBasedActivity.LOAD_URL_EXTRA));
    }

    @Test
    public void signOutShowsOnlyWithSessionAndEndsIt() throws Exception {
        HomeActivity home = launchHome();
        View signOut = home.findViewById(R.id.btn_sign_out);
        assertEquals(View.GONE, signOut.getVisibility());
        session.startUserSession();
        // A new Home is started after the session begins, and the sign-out button is shown there.
        home = Robo.start(new Intent(context, HomeActivity.class));
        signOut = home.findViewById(R.id.btn_sign_out);
        assertEquals(View.VISIBLE, signOut.getVisibility());
        // Clicking it ends the session and hides the button on the same screen without a restart,
        // and a toast confirms the sign-out.
        signOut.performClick();
        assertFalse(session.hasSession());
        assertEquals(View.GONE, signOut.getVisibility());
        assertEquals(context.getString(R.string.logged_out_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeServerStoresTheChoiceEndsSessionAndRestarts() throws Exception {
        // This is a static flag set only for this test; the finally block restores it even when an
        // assertion fails, so later tests run with it off.
        L.isLogEnable = true;
        try {
            HomeActivity home = launchHome();
            session.startUserSession();
            TextView label = home.findViewById(R.id.env_label);
            // With a session open, the chooser button is visible and the label names the current
            // environment, which is Production before any choice.
            assertEquals(View.VISIBLE, home.findViewById(R.id.btn_change_server).getVisibility());
            assertEquals("Environment: Production", label.getText().toString());

            // The negative button chooses staging: it ends the session and relaunches the launcher
            // screen with CLEAR_TASK, so no older screen stays below.
            AlertDialog dialog = chooseServer(home, DialogInterface.BUTTON_NEGATIVE);
            assertEquals(context.getString(R.string.stag_server_button), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
            assertFalse(session.hasSession());
            Intent restart = Robo.nextStarted(home);
            assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(),
                    restart.getComponent());
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

            // The log is cleared so that the first HttpDataClient entry after the relaunch is the
            // configuration request, which must now end with the dev file name.
            ShadowLog.clear();
            Robo.nextStarted(Robo.start(restart));
            assertTrue(ShadowLog.getLogsForTag("HttpDataClient").get(0).msg.endsWith("config/dev.json"));
            home = Robo.start(new Intent(context, HomeActivity.class));
            assertEquals("Environment: Staging", ((TextView) home.findViewById(R.id.env_label)).getText().toString());

            // The positive button goes back to production, stored as the production URL path
            // resource.
            chooseServer(home, DialogInterface.BUTTON_POSITIVE);
            assertEquals(context.getString(R.string.prod_nat_urls_path), PreferencesHelper.getInstance().getCurrentUrls(context));
        } finally {
            L.isLogEnable = false;
        }
    }

    /**
     * Opens the environment chooser, checks its title, presses the given button and idles the main
     * looper so that work the button posted, such as the restart, has run before the caller
     * checks. The dialog is returned so that callers can check its button labels.
     */
    private static AlertDialog chooseServer(HomeActivity home, int button) {
        home.findViewById(R.id.btn_change_server).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.env_choose_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}

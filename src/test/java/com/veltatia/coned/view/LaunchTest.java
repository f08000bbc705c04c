/*
 * Runs the app's launch from the launcher intent with Robolectric ActivityControllers, covering
 * the splash delay, a missing server, maintenance and version messages, and the start screen's
 * links. Before launching, a test picks which of these paths runs by editing the backend's JSON
 * file with put. Tests that must decide when background work runs point ShadowPausedAsyncTask's
 * executor at queued and drain it with runQueued. The maintenance screen is driven by hand: over
 * builds it above a paused screen, and back passes its result down and resumes that screen. Every
 * activity built is recorded in opened, so tearDown, or closeAll between loop rounds, can
 * unregister it from the default EventBus.
 */
package com.veltatia.coned.view;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.veltatia.app_upgrade_lib.MaintenanceItem;
import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.view.web.WebBasedActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.greenrobot.event.EventBus;
import stub.backend.BackendServer;

/** The launch from SplashActivity against the backend stand-in, and the start screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File data;
    private BackendServer backend;
    /**
     * Holds every activity built through track, for closeAll to unregister.
     */
    private final List<Activity> opened = new ArrayList<>();
    /** Background parts of AsyncTasks, held where a test counts them. */
    private final List<Runnable> queued = new ArrayList<>();

    @After
    public void tearDown() {
        // The backend stays null in a test that never starts one, such as the missing-server test.
        if (backend != null) {
            backend.stop();
        }
        closeAll();
    }

    /** Screens left behind stop hearing the app's events, as if destroyed. */
    private void closeAll() {
        for (Activity activity : opened) {
            EventBus.getDefault().unregister(activity);
        }
        opened.clear();
    }

    private void startBackend() throws Exception {
        data = tmp.newFile("data.json");
        backend = Robo.startBackend(data);
    }

    /** Sets a value in the backend's data: the keys leading to it, then the value. */
    @SuppressWarnings("unchecked")
    private void put(Object... path) throws Exception {
        // Reads the whole file as nested maps, follows every argument except the last two as keys,
        // then sets the second-to-last argument as a key whose value is the last. A call with
        // versionControl, the version key, message and a text walks versionControl, then the
        // version key, and sets message there; with only two arguments the walk is skipped and the
        // root map is changed. A missing key along the way gives a null map and a
        // NullPointerException.
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> root = mapper.readValue(data, Map.class);
        Map<String, Object> node = root;
        for (int i = 0; i < path.length - 2; i++) {
            node = (Map<String, Object>) node.get(path[i]);
        }
        node.put((String) path[path.length - 2], path[path.length - 1]);
        // The whole file is written back on every call, so each put rereads the result of the
        // previous one.
        mapper.writeValue(data, root);
    }

    /**
     * Writes the message flag, the message text and the force flag under versionControl for the
     * single version key used throughout.
     */
    private void version(boolean showMessage, String message, boolean force) throws Exception {
        put("versionControl", "1.9.1", "showMessage", showMessage);
        put("versionControl", "1.9.1", "message", message);
        put("versionControl", "1.9.1", "forceToUpgrade", force);
    }

    private <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        // Records the activity the controller holds now; after recreate the controller holds a new
        // one, which has to be tracked again.
        opened.add(controller.get());
        return controller;
    }

    /** Starts the app from its launcher intent. */
    private ActivityController<SplashActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup takes the splash through create, start, postCreate, resume and becoming visible
        // before this returns.
        return track(Robolectric.buildActivity(SplashActivity.class, intent).setup());
    }

    /** Opens the maintenance screen asked for; it is translucent, so the one below only pauses. */
    private ActivityController<MaintenanceActivity> over(ActivityController<?> below) {
        // The next intent the screen below started must be for MaintenanceActivity, and the
        // maintenance screen is built from that same intent.
        Intent intent = Robo.nextStarted(below.get());
        assertEquals(MaintenanceActivity.class.getName(), intent.getComponent().getClassName());
        below.pause();
        return track(Robolectric.buildActivity(MaintenanceActivity.class, intent).setup());
    }

    /** The finished maintenance screen hands its result to the one below. */
    private void back(ActivityController<MaintenanceActivity> top, ActivityController<?> below) {
        Activity activity = top.get();
        assertTrue(activity.isFinishing());
        top.pause();
        // receiveResult matches the maintenance screen's intent against those the screen below
        // started and delivers the result code, with no data, to that screen. The screen below
        // then resumes, and the maintenance screen is stopped and destroyed, in that order.
        shadowOf(below.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), null);
        below.resume();
        top.stop().destroy();
    }

    private static String startedClass(Activity activity) {
        return Robo.nextStarted(activity).getComponent().getClassName();
    }

    private static void assertOpensUpgrade(Activity activity) {
        Intent view = Robo.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The upgrade link is opened as a plain view intent for the backend's upgrade page.
        assertEquals("http://localhost:8765/page/upgrade", view.getDataString());
    }

    private void runQueued() {
        // Runs held work oldest first until none is left, including work queued while running,
        // then idles the main looper so that results posted back from the background are handled.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void goodConfigurationOpensStartScreenAfterTwoSeconds() throws Exception {
        startBackend();
        // Uses wall-clock time, because the start screen must not start until at least 2000 ms
        // after launch.
        long start = System.currentTimeMillis();
        SplashActivity splash = launch().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loading_progress).getVisibility());

        assertEquals(ConedSplash.class.getName(), startedClass(splash));
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(splash.isFinishing());
        // The status checker URL now comes from the configuration the backend sent.
        assertEquals("http://localhost:8765/ws/status",
                PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.STATUS_CHECKER_WS_URL));
    }

    @Test
    public void noBackendShowsServerErrorWhoseButtonClosesTheScreen() {
        // With no backend started, the configuration request fails; the error dialog may come
        // later, so the test waits for it.
        SplashActivity splash = launch().get();
        Robo.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        // The progress indicator is hidden once the error shows, and the dialog's neutral button
        // finishes the splash.
        assertEquals(View.GONE, splash.findViewById(R.id.loading_progress).getVisibility());
        var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.server_error_occured_dialog_title), shadowOf(dialog).getTitle());
        dialog.getButton(BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void maintenanceScreenStaysUntilMaintenanceEnds() throws Exception {
        startBackend();
        // The maintenance flag makes the launch open the maintenance screen instead of the start
        // screen.
        put("maintenance", true);
        var splash = launch();
        var controller = over(splash);
        MaintenanceActivity maintenance = controller.get();
        TextView message = maintenance.findViewById(R.id.message);
        View reload = maintenance.findViewById(R.id.reload);
        View progress = maintenance.findViewById(R.id.progressBar);
        assertEquals("Our services are down for maintenance. Please try again later.", message.getText().toString());
        assertEquals(View.VISIBLE, reload.getVisibility());

        // Back starts the launcher home intent and leaves the maintenance screen open.
        maintenance.onBackPressed();
        assertTrue(shadowOf(maintenance).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(maintenance.isFinishing());

        // A reload while maintenance continues hides the message and shows progress until the new
        // message arrives.
        put("maintenanceMsg", "Back at noon.");
        reload.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, message.getVisibility());
        Robo.waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Back at noon.", message.getText().toString());

        // Once maintenance ends, a reload finishes the screen with RESULT_OK, and the splash,
        // given that result, goes on to the start screen.
        put("maintenance", false);
        reload.performClick();
        Robo.waitUntil(maintenance::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(maintenance).getResultCode());
        back(controller, splash);
        assertEquals(ConedSplash.class.getName(), startedClass(splash.get()));
    }

    @Test
    public void versionMessageCancelGoesOnAndUpgradeOpensTheUrl() throws Exception {
        startBackend();
        version(true, "A new version is out.", false);
        // Each button is tried on a fresh launch; closeAll first unregisters the previous round's
        // screens, so they cannot act on this round's events.
        for (int button : new int[] { BUTTON_NEGATIVE, BUTTON_POSITIVE }) {
            closeAll();
            var splash = launch();
            var controller = over(splash);
            var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("A new version is out.", shadowOf(dialog).getMessage());
            assertEquals("Upgrade", dialog.getButton(BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            // Cancel ends the maintenance screen and the launch continues to the start screen,
            // while Upgrade opens the upgrade page from the maintenance screen itself.
            if (button == BUTTON_NEGATIVE) {
                back(controller, splash);
                assertEquals(ConedSplash.class.getName(), startedClass(splash.get()));
            } else {
                assertOpensUpgrade(controller.get());
            }
        }
    }

    @Test
    public void forcedUpgradeOffersOnlyUpgradeOrOpensTheUrlAtOnce() throws Exception {
        startBackend();
        version(true, "This version is no longer supported.", true);
        over(launch());
        var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This version is no longer supported.", shadowOf(dialog).getMessage());
        // With force set, the dialog offers Upgrade alone: the Cancel button still exists but is
        // hidden.
        assertEquals(View.VISIBLE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());

        // With an empty message and force set, no dialog is shown: the upgrade page opens at once,
        // and once the result reaches the splash, the splash finishes.
        version(true, "", true);
        closeAll();
        var splash = launch();
        var controller = over(splash);
        assertOpensUpgrade(controller.get());
        back(controller, splash);
        assertTrue(splash.get().isFinishing());
        // Three seconds is past the 2000 ms splash wait, so this shows that no delayed start
        // screen was left pending.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void comingBackToForegroundReloadsAndOpensMaintenance() throws Exception {
        startBackend();
        // From here, AsyncTask background parts land in queued instead of running, so the test
        // chooses when the configuration requests happen.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        var home = track(Robolectric.buildActivity(HomeActivity.class).setup());
        // Runs Home's first load before maintenance is switched on.
        runQueued();
        home.pause().stop();
        put("maintenance", true);

        // Returning to the foreground queues exactly one new load, and its answer, now with
        // maintenance on, opens the maintenance screen with the answer as a parcelable extra.
        home.start().resume();
        assertEquals(1, queued.size());
        runQueued();
        Intent intent = Robo.nextStarted(home.get());
        assertEquals(MaintenanceActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(((MaintenanceItem) intent.getParcelableExtra("maintenance")).isMaintenance());
    }

    /** The answer can come before the splash has started and registered for the app's events. */
    @Test
    public void configurationAnsweredBeforeTheSplashStartsStillOpensMaintenance() throws Exception {
        startBackend();
        put("maintenance", true);
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // Only create has run, so the splash has not started when the held load is run; only the
        // load's background part runs here.
        var splash = track(Robolectric.buildActivity(SplashActivity.class).create());
        queued.remove(0).run();

        // Start and resume come after the answer, and the maintenance screen still opens.
        splash.start().resume();
        assertEquals(MaintenanceActivity.class.getName(), startedClass(splash.get()));
    }

    @Test
    public void backBeforeTheSplashTimeIsUpOpensNothingLater() throws Exception {
        startBackend();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        SplashActivity splash = launch().get();
        // The load completes before back is pressed, and idling three seconds afterwards shows
        // that the splash finished without starting anything.
        runQueued();
        splash.onBackPressed();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void turningTheDeviceWhileLoadingKeepsOneTaskForTheNewScreen() throws Exception {
        startBackend();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        var controller = launch();
        // recreate replaces the splash while its load is still held, as turning the device would;
        // the new instance is then tracked as well.
        controller.recreate();
        track(controller);

        // Only one load is queued across both instances, and its answer reaches the new instance,
        // which starts the start screen and finishes.
        assertEquals(1, queued.size());
        runQueued();
        assertEquals(ConedSplash.class.getName(), startedClass(controller.get()));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void startScreenLinksDialOpenRegistrationAndStore() throws Exception {
        startBackend();
        // The start screen is started from the intent the splash sent.
        ConedSplash start = Robo.start(Robo.nextStarted(launch().get()));
        TextView gas = start.findViewById(R.id.text_gas_leak);
        TextView power = start.findViewById(R.id.text_power_line);
        // Each phrase's link opens the dialer, and the same emergency phrase is linked in both
        // texts.
        assertEquals("tel://911", tap(start, gas, "call 911"));
        assertEquals("tel://911", tap(start, power, "call 911"));
        assertEquals("tel://18005550100", tap(start, power, "call 1-800-555-0100"));

        // Register opens the web page screen on the pre-registration page with the session
        // listener disabled; both values are read from its extras by key.
        Intent web = click(start, "Register");
        assertEquals(WebBasedActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.utility.example/en/register/pre-register", web.getStringExtra("load_url"));
        assertTrue(web.getBooleanExtra("disable_session_listener", false));

        // Rate the app opens a view intent for the store's app-details path.
        Intent store = click(start, "Rate the app");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("/store/apps/details", store.getData().getPath());
    }

    private static Intent click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the views whose text contains the label, clicks the first one found, and returns
        // the activity's next started intent, which is null if nothing was started.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the link over the phrase and returns the number the dialer opens with. */
    private static String tap(Activity activity, TextView view, String phrase) {
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(phrase);
        // Collects the spans overlapping the phrase; there must be exactly one, and it must end
        // where the phrase ends, so the link stops at the phrase's last character.
        ClickableSpan[] spans = text.getSpans(at, at + phrase.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(at + phrase.length(), text.getSpanEnd(spans[0]));
        // Calls its onClick directly; the dialer intent it starts carries the number as its data.
        spans[0].onClick(view);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getDataString();
    }
}

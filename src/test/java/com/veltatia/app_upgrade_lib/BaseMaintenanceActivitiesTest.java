/*
 * Subclasses both of the library's base activities, the fragment one and the action bar one, and
 * drives them through Robolectric while their hooks record names into static lists. From those
 * lists it checks three things. A posted maintenance or version item starts one screen and blocks
 * further ones until a result for request 10001 arrives. Pause followed by stop counts as going to
 * background, unless another of the app's activities has come up in between. The utilities post
 * and dispatch by fixed rules. The lists are static and shared by both subclasses and all tests,
 * so each check clears them before recording.
 */
package com.veltatia.app_upgrade_lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

/** The library's base activities, as a caller's subclasses use them, and the rules of its utilities. */
@RunWith(RobolectricTestRunner.class)
public class BaseMaintenanceActivitiesTest {

    static final String URL = "http://localhost/app";
    /**
     * Hook names in call order. The list is static because Robolectric builds the activity
     * instances itself, so the test cannot hand them a list.
     */
    static final List<String> calls = new ArrayList<>();
    /**
     * Foreground and background moves, in order, from whichever activity saw them.
     */
    static final List<String> moves = new ArrayList<>();

    public static class Fragment extends BaseMaintenanceFragmentActivity {
        @Override protected void onMaintenanceCanceled() { calls.add("canceled"); }
        @Override protected void onMaintenanceOk() { calls.add("ok"); }
        @Override protected void startMaintenanceActivity(MaintenanceItem item) { calls.add("maintenance"); }
        @Override protected void startVersionControlActivity(VersionControlItem item) { calls.add("version"); }
        @Override public void onGoToForeground() { moves.add("foreground"); }
        @Override public void onGoToBackground() { moves.add("background"); }
    }

    public static class ActionBar extends BaseMaintenanceActionBarActivity {
        @Override protected void onCreate(Bundle state) {
            // The AppCompat base activity requires an AppCompat theme, so the theme is set before
            // super.onCreate.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(state);
        }
        @Override protected void onMaintenanceCanceled() { calls.add("canceled"); }
        @Override protected void onMaintenanceOk() { calls.add("ok"); }
        @Override protected void startMaintenanceActivity(MaintenanceItem item) { calls.add("maintenance"); }
        @Override protected void startVersionControlActivity(VersionControlItem item) { calls.add("version"); }
        @Override public void onGoToForeground() { moves.add("foreground"); }
        @Override public void onGoToBackground() { moves.add("background"); }
    }

    /** Hears whatever is posted on the default bus. */
    public static class Sink {
        final List<Object> posted = new ArrayList<>();
        /**
         * EventBus finds onEvent methods by name, and the Object parameter makes this method
         * receive every event type.
         */
        public void onEvent(Object event) { posted.add(event); }
    }

    /**
     * Each dispatch callback stores its name in last, and the of methods run a check and return
     * whichever callback it chose.
     */
    static class Checks implements MaintenanceUtils.CheckMaintenance, VersionControlUtils.CheckVersionControl {
        String last;
        public void onStartMaintenanceActivity(MaintenanceItem item) { last = "start"; }
        public void onMaintenanceDoNothing() { last = "nothing"; }
        public void navigateToMain() { last = "main"; }
        public void openUrl(VersionControlItem item) { last = "url"; }
        public void showVersionDialog(VersionControlItem item) { last = "dialog"; }
        String of(MaintenanceItem item) { MaintenanceUtils.checkMaintenance(item, this); return last; }
        String of(VersionControlItem item) { VersionControlUtils.checkVersionControl(item, this); return last; }
    }

    private static MaintenanceItem maintenance(boolean on) {
        MaintenanceItem item = new MaintenanceItem();
        item.setMaintenance(on);
        return item;
    }

    private static VersionControlItem version(boolean showMessage, String message, boolean force, String url) {
        VersionControlItem item = new VersionControlItem();
        item.setShowMessage(showMessage);
        item.setMessage(message);
        item.setForceToUpgrade(force);
        item.setUrl(url);
        return item;
    }

    @Test
    public void postedItemsStartOneScreenUntilItsResultComes() {
        // The same sequence runs on each subclass, and the helper clears calls at the start of
        // each run.
        postedItemsStartOneScreen(Robolectric.buildActivity(Fragment.class).setup());
        postedItemsStartOneScreen(Robolectric.buildActivity(ActionBar.class).setup());
    }

    private void postedItemsStartOneScreen(ActivityController<? extends Activity> controller) {
        calls.clear();
        MaintenanceItem on = maintenance(true);
        VersionControlItem upgrade = version(true, "New version", false, URL);
        // Only the first post starts a screen. The second maintenance post and the version post
        // are ignored while that screen is open.
        MaintenanceUtils.isMaintenance(on);
        MaintenanceUtils.isMaintenance(on);
        VersionControlUtils.isVersionControl(upgrade);
        // Request code 5 is not the one the screen was started with, so nothing is released and no
        // ok or canceled hook runs.
        result(controller, 5, Activity.RESULT_OK);
        // Even after the activity is recreated, the next version post still starts nothing.
        controller.recreate();
        VersionControlUtils.isVersionControl(upgrade);
        assertEquals(asList("maintenance"), calls);

        // Request 10001 with OK calls onMaintenanceOk and releases the block, so the version post
        // then starts its screen. CANCELED on that screen calls onMaintenanceCanceled, and the
        // next maintenance post starts a screen again.
        result(controller, 10001, Activity.RESULT_OK);
        VersionControlUtils.isVersionControl(upgrade);
        result(controller, 10001, Activity.RESULT_CANCELED);
        MaintenanceUtils.isMaintenance(on);
        assertEquals(asList("maintenance", "ok", "version", "canceled", "maintenance"), calls);

        // The list stays as it was: neither the RESULT_FIRST_USER result nor the post made while
        // the activity is stopped adds a call.
        result(controller, 10001, Activity.RESULT_FIRST_USER);
        controller.pause().stop();
        MaintenanceUtils.isMaintenance(on);
        controller.destroy();
        assertEquals(asList("maintenance", "ok", "version", "canceled", "maintenance"), calls);
    }

    private static void result(ActivityController<? extends Activity> controller, int request, int result) {
        // Delivers the result straight to onActivityResult through the shadow, with no data
        // Intent.
        shadowOf(controller.get()).callOnActivityResult(request, result, null);
    }

    @Test
    public void pauseThenStopIsLeavingAndPauseThenAnotherResumeIsASwitch() {
        var first = Robolectric.buildActivity(Fragment.class).setup();
        first.pause().stop();
        // Cleared after the first pause and stop, so only the moves that follow are checked.
        moves.clear();
        first.start().resume();
        assertEquals(asList("foreground"), moves);

        first.pause();
        var second = Robolectric.buildActivity(ActionBar.class).setup();
        // The second activity came up between the first one's pause and stop, so this is a switch
        // within the app and records no background.
        first.stop().destroy();
        assertEquals(asList("foreground"), moves);

        second.pause().stop();
        second.start().resume();
        // Pause and stop with no other activity resuming counts as background, and starting again
        // counts as foreground.
        assertEquals(asList("foreground", "background", "foreground"), moves);
        second.pause().stop().destroy();
    }

    @Test
    public void utilitiesPostAndCallByTheirRules() {
        Sink sink = new Sink();
        EventBus.getDefault().register(sink);
        MaintenanceItem on = maintenance(true);
        VersionControlItem shown = version(true, "", false, URL);
        VersionControlItem forced = version(false, null, true, URL);
        // Null items and off items return false and post nothing.
        assertFalse(MaintenanceUtils.isMaintenance(null));
        assertFalse(MaintenanceUtils.isMaintenance(maintenance(false)));
        assertTrue(MaintenanceUtils.isMaintenance(on));
        assertFalse(VersionControlUtils.isVersionControl(null));
        // A version item counts only when showMessage or forceToUpgrade is set and the URL is
        // non-empty. Each item that returns true is posted, in call order.
        assertFalse(VersionControlUtils.isVersionControl(version(false, "Hi", false, URL)));
        assertFalse(VersionControlUtils.isVersionControl(version(true, "Hi", true, "")));
        assertTrue(VersionControlUtils.isVersionControl(shown));
        assertTrue(VersionControlUtils.isVersionControl(forced));
        EventBus.getDefault().unregister(sink);
        assertEquals(asList(on, shown, forced), sink.posted);

        Checks checks = new Checks();
        // With maintenance null or off, the check does nothing, and with maintenance on it starts
        // the screen.
        assertEquals("nothing", checks.of((MaintenanceItem) null));
        assertEquals("nothing", checks.of(maintenance(false)));
        assertEquals("start", checks.of(on));
        // A null version item goes to main. Forced items with showMessage and a non-empty message
        // show the dialog, while forced items lacking either open the URL. Unforced items with
        // showMessage show the dialog even with an empty message, and unforced items without it go
        // to main. Every URL here is null, so the URL plays no part in this dispatch.
        assertEquals("main", checks.of((VersionControlItem) null));
        assertEquals("dialog", checks.of(version(true, "Must update", true, null)));
        assertEquals("url", checks.of(version(false, "Must update", true, null)));
        assertEquals("url", checks.of(version(true, "", true, null)));
        assertEquals("dialog", checks.of(version(true, "", false, null)));
        assertEquals("main", checks.of(version(false, "Hi", false, null)));
        assertEquals("1.9.1", VersionControlUtils.getAppVersion(RuntimeEnvironment.getApplication()));
    }
}

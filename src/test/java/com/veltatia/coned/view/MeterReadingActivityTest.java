/*
 * Walks the meter reading screen end to end under Robolectric, with a backend server that reads
 * its data from a temporary JSON file. Each test signs in through splash, Home and the sign-in
 * account picker, opens the screen from the intent that sign-in starts, and checks its table,
 * digit wheels, messages and dialogs. open keeps the ActivityController in a field so tests can
 * recreate the screen as on rotation. forgetSessions rewrites the data file while the server runs,
 * which is how the tests force an expired session. awaitDialog polls through Robo.waitUntil until
 * the expected message shows.
 */
package com.veltatia.coned.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.view.components.widgets.wheel.WheelView;
import com.veltatia.coned.view.web.WebBasedActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.backend.BackendServer;

/** Meter reading as Home opens it after sign-in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeterReadingActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private BackendServer backend;
    private ActivityController<MeterReadingActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own data file, handed to the backend, and forgetSessions later
        // rewrites it to change how the backend answers.
        data = tmp.newFile("data.json");
        backend = Robo.startBackend(data);
    }

    @After
    public void tearDown() {
        // Stopping in @After frees the server whether the test passed or failed.
        backend.stop();
    }

    @Test
    public void loadsReadingsAndSendsTheTurnedWheels() throws Exception {
        MeterReadingActivity meter = open();
        TableLayout table = meter.findViewById(R.id.table);
        // The loaded history gives two rows, and row 0 holds the latest actual reading 7310, the
        // value later entries are compared with.
        assertEquals(2, table.getChildCount());
        assertRow(table, 0, "07/18/2025", "Actual", "7310");
        assertEquals("Next meter reading: 09/18/2025", text(meter, R.id.next_meter_reading));
        // Only the first four wheels are shown for this account, so a reading has four digits and
        // the fifth wheel's parent is GONE.
        for (int i = 0; i < 5; i++) {
            assertEquals(i < 4 ? View.VISIBLE : View.GONE, ((View) wheel(meter, i).getParent()).getVisibility());
        }

        drag(wheel(meter, 0), 1); // 0 turned back wraps to 9
        drag(wheel(meter, 1), -1); // 0 turned on shows 1
        // The wheels now read 9, 1, 0, 0, which makes the reading 9100 that the enter button
        // sends.
        assertEquals(9, wheel(meter, 0).getCurrentItem());
        assertEquals("1", ((TextView) wheel(meter, 1).getChildAt(2)).getText().toString());
        meter.findViewById(R.id.btn_enter_reading).performClick();
        // Submitting adds one row, so waiting for three rows waits for the backend's answer.
        Robo.waitUntil(() -> table.getChildCount() == 3);

        // The received date is matched with .* because it depends on when the test runs; the
        // account number is that of the first account picked at sign-in.
        assertTrue(text(meter, R.id.entered_meters).matches("Thank you\\. Your reading 9100 was received on .*\\.\n"
                + "Account 400023456789, next reading on 09/18/2025\\."));
        assertEquals(1, ((ViewSwitcher) meter.findViewById(R.id.switcher)).getDisplayedChild());
        assertEquals("Start over", text(meter, R.id.btn_enter_reading));
        // The new Customer row comes first, and its date goes unchecked since it is the day of
        // entry.
        assertRow(table, 0, null, "Customer", "9100");

        // The same button now starts over: it returns every wheel to 0, the switcher to its first
        // child and the label to Enter reading.
        meter.findViewById(R.id.btn_enter_reading).performClick();
        for (int i = 0; i < 5; i++) {
            assertEquals(0, wheel(meter, i).getCurrentItem());
        }
        assertEquals(0, ((ViewSwitcher) meter.findViewById(R.id.switcher)).getDisplayedChild());
        assertEquals("Enter reading", text(meter, R.id.btn_enter_reading));

        meter.findViewById(R.id.btn_how_to_read_meter).performClick();
        Intent page = Robo.nextStarted(meter);
        assertEquals(WebBasedActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.METER_HOW_TO_WS_URL), page.getStringExtra("load_url"));
        // getBooleanExtra defaults to true here, so the check passes only if the intent carries
        // the extra set to false.
        assertFalse(page.getBooleanExtra("disable_session_listener", true));
    }

    @Test
    public void turningTheDeviceKeepsModeWheelsMessagesAndTable() throws Exception {
        MeterReadingActivity meter = open();
        // Digits 8, 0, 0, 5 give the reading 8005 that is checked after the second recreation.
        wheel(meter, 0).setCurrentItem(8);
        wheel(meter, 3).setCurrentItem(5);
        // recreate on the kept controller rebuilds the activity as on a configuration change, and
        // the wheel positions must survive it.
        meter = controller.recreate().get();
        assertEquals(8, wheel(meter, 0).getCurrentItem());
        assertEquals(5, wheel(meter, 3).getCurrentItem());
        assertEquals(View.GONE, ((View) wheel(meter, 4).getParent()).getVisibility());
        assertEquals(2, ((TableLayout) meter.findViewById(R.id.table)).getChildCount());

        meter.findViewById(R.id.btn_enter_reading).performClick();
        TableLayout table = meter.findViewById(R.id.table);
        Robo.waitUntil(() -> table.getChildCount() == 3);
        String messages = text(meter, R.id.entered_meters);
        // The message text is read before recreating so it can be compared verbatim afterwards.
        meter = controller.recreate().get();
        assertEquals(messages, text(meter, R.id.entered_meters));
        assertEquals(1, ((ViewSwitcher) meter.findViewById(R.id.switcher)).getDisplayedChild());
        assertEquals("Start over", text(meter, R.id.btn_enter_reading));
        assertRow(meter.findViewById(R.id.table), 0, null, "Customer", "8005");
    }

    @Test
    public void refusedReadingWarnsAndLostSessionEndsIt() throws Exception {
        MeterReadingActivity meter = open();
        meter.findViewById(R.id.btn_enter_reading).performClick();
        // All wheels at 0 give 0000, below the last actual reading 7310, so the reading is refused
        // with a warning that cancel dismisses.
        awaitDialog("The reading 0000 is lower than the last reading 7310.").cancel();
        // Turning only the first wheel to 1 gives 1000, still below 7310; this time the dialog's
        // neutral button closes it.
        wheel(meter, 0).setCurrentItem(1);
        meter.findViewById(R.id.btn_enter_reading).performClick();
        awaitDialog("The reading 1000 is lower than the last reading 7310.").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // With the idle time at 0 the next request finds no session, so submitting shows the
        // session-expired dialog, clears the app's session and leaves the entry view showing.
        forgetSessions();
        meter.findViewById(R.id.btn_enter_reading).performClick();
        awaitDialog(meter.getString(R.string.session_expired_dialog));
        assertFalse(((ConEdApplication) meter.getApplication()).getSessionManager().hasSession());
        assertEquals(0, ((ViewSwitcher) meter.findViewById(R.id.switcher)).getDisplayedChild());
    }

    @Test
    public void loadWithoutBackendSessionEndsTheSession() throws Exception {
        Intent next = signIn();
        // Sessions are dropped between sign-in and opening, so the screen's first load already
        // meets the expired session and the table stays empty.
        forgetSessions();
        MeterReadingActivity meter = Robo.start(next);
        awaitDialog(meter.getString(R.string.session_expired_dialog));
        assertFalse(((ConEdApplication) meter.getApplication()).getSessionManager().hasSession());
        assertEquals(0, ((TableLayout) meter.findViewById(R.id.table)).getChildCount());
    }

    @Test
    public void noBackendShowsTheServerErrorOrOfflineTheConnectionFailure() throws Exception {
        Intent next = signIn();
        // Stopping the server before the screen opens makes its load fail with the server error
        // dialog, whose neutral button finishes the activity.
        backend.stop();
        MeterReadingActivity meter = Robo.start(next);
        awaitDialog(meter.getString(R.string.server_error_occured_dialog_body)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(meter.isFinishing());

        // A null active network plus the connectivity broadcast puts the app offline, so the next
        // start reports the network failure instead of a server error.
        shadowOf(meter.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        meter.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MeterReadingActivity offline = Robo.start(next);
        awaitDialog(meter.getString(R.string.error_occured_cause_network_disconnected_dialog_body));
        assertEquals(0, ((TableLayout) offline.findViewById(R.id.table)).getChildCount());
    }

    /** Loads the configuration as the splash does, then signs in from Home's meter button and picks the first account. */
    private Intent signIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(ConedSplash.class.getName(), Robo.nextStarted(splash).getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_meter_reading).performClick();
        SignInActivity signIn = Robo.start(Robo.nextStarted(home));
        ((TextView) signIn.findViewById(R.id.username)).setText("samexample");
        ((TextView) signIn.findViewById(R.id.password)).setText("Example123");
        signIn.findViewById(R.id.btn_sign_in).performClick();
        // A one-element array holds the fragment because the lambda cannot assign a local
        // variable; the wait ends only once the fragment tagged dialog exists and has built its
        // Dialog.
        DialogFragment[] accounts = new DialogFragment[1];
        Robo.waitUntil(() -> (accounts[0] = (DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag(
                "dialog")) != null && accounts[0].getDialog() != null);
        ListView list = accounts[0].getDialog().findViewById(R.id.items_list);
        // Picking item 0 chooses the first account, whose number the thank-you message later
        // shows.
        shadowOf(list).performItemClick(0);
        return Robo.nextStarted(signIn);
    }

    private MeterReadingActivity open() throws Exception {
        Intent next = signIn();
        // Building the screen through a controller, not Robo.start, keeps the controller for the
        // tests that call recreate.
        assertEquals(MeterReadingActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(MeterReadingActivity.class, next).setup();
        MeterReadingActivity meter = controller.get();
        // Rows appear only after the load returns, so open waits for at least one.
        Robo.waitUntil(() -> ((TableLayout) meter.findViewById(R.id.table)).getChildCount() > 0);
        return meter;
    }

    /** Makes the backend drop every session on its next request: no idle time allowed. */
    private void forgetSessions() throws Exception {
        Thread.sleep(5);
        String json = new String(Files.readAllBytes(data.toPath()));
        // replaceFirst rewrites only the first sessionIdleMinutes value, whatever its digits, and
        // matches only when the JSON has one space after the colon.
        Files.write(data.toPath(), json.replaceFirst("\"sessionIdleMinutes\": \\d+", "\"sessionIdleMinutes\": 0").getBytes());
    }

    /** Drags the wheel by whole items (positive: down, turning it back), slowly, and lets it settle. */
    private static void drag(WheelView wheel, int items) {
        // One item is taken as a third of the wheel's height plus 4 pixels; with a height of 90
        // and items = 1 the finger goes from 45 down to 79, and integer division drops any
        // remainder of the third.
        float y = wheel.getHeight() / 2f, to = y + items * (wheel.getHeight() / 3 + 4);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 100 ms apart cover the distance in even tenths.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 10, y + (to - y) * i / 10, 0));
        }
        // A last move at the same spot 500 ms after the tenth means the finger has paused before
        // it lifts, rather than lifting mid-movement.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 10, to, 0));
        // Idling the looper for a second runs the wheel's scrolling to its end before the position
        // is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static WheelView wheel(MeterReadingActivity meter, int i) {
        // Index i selects record(i + 1); any index outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = { R.id.record1, R.id.record2, R.id.record3, R.id.record4, R.id.record5 };
        return meter.findViewById(ids[i]);
    }

    private static String text(MeterReadingActivity meter, int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }

    /** Waits until the latest dialog shows the message, and returns it. */
    private static AlertDialog awaitDialog(String message) {
        // The condition re-reads the latest dialog on each check, so a newer dialog with another
        // message keeps the wait going until the expected one shows.
        Robo.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(message(ShadowDialog.getLatestDialog())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // String.valueOf turns a null message into the text null, so the comparison in awaitDialog
        // fails instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    private static void assertRow(TableLayout table, int row, String date, String status, String value) {
        View r = table.getChildAt(row);
        // A null date skips the date check, which the tests use for rows entered during the run,
        // whose date is the day it runs.
        if (date != null) {
            assertEquals(date, ((TextView) r.findViewById(R.id.date)).getText().toString());
        }
        assertEquals(status, ((TextView) r.findViewById(R.id.status)).getText().toString());
        assertEquals(value, ((TextView) r.findViewById(R.id.total)).getText().toString());
    }
}

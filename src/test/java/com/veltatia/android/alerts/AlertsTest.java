/*
 * Exercises three alert classes on a bare resumed Activity. Each test builds an alert, reads the
 * shown dialog back through ShadowAlertDialog, and clicks a button or item. It then checks what
 * the listeners wrote into clicks. record tags each entry with its listener's name and the which
 * value, so one list shows both the listener that ran and the button it ran for.
 */
package com.veltatia.android.alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.veltatia.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and an empty
     * clicks list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();

    private DialogInterface.OnClickListener record(String name) {
        // For dialog buttons which is negative: BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2,
        // giving entries such as ok-1 and no-2.
        return (dialog, which) -> clicks.add(name + which);
    }

    private AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Lets the click, which the dialog hands on through the main looper, reach its listener
        // and dismiss the dialog before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void basicAndGoOrNotAlertsShowTheirButtons() {
        new USNTBasicAlert("Title", "Message", record("ok"), activity).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // The basic alert is given no button text; its positive button reads OK.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());

        new USNTGoOrNotAlert("Pay?", "Pay now", "Go", "Not now", record("go"), record("no"), activity).show();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pay now", shadowOf(dialog).getMessage().toString());
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Only the negative button is clicked, so the go listener never records anything.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("ok-1", "no-2"), clicks);
    }

    @Test
    public void listAlertShowsLabelsAndGivesTheClickedValue() {
        USNTListAlert alert = new USNTListAlert(activity, new String[] {"Electric", "Gas"}, new String[] {"E", "G"});
        // The listener maps the clicked position into the value array: position 1 gives G.
        alert.setListener((dialog, which) -> clicks.add(alert.getValue(which)));
        alert.show();
        ShadowAlertDialog shadow = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Electric", "Gas"), Arrays.asList(shadow.getItems()));
        shadow.clickOnItem(1);
        assertEquals(Arrays.asList("G"), clicks);

        String[] questions = activity.getResources().getStringArray(R.array.security_questions);
        // The same array id serves as both labels and values.
        new USNTListAlert(activity, R.array.security_questions, R.array.security_questions).show();
        assertEquals(Arrays.asList(questions),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }
}

/*
 * Checks the loading dialog of VeltatiaActivity through a minimal subclass. While a dialog is
 * shown, it is reused; hideLoading reports whether it hid one; and cancelling the dialog finishes
 * the activity.
 */
package com.veltatia.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VeltatiaActivityTest {

    /** A caller's activity, its id given by the intent. */
    public static class Screen extends VeltatiaActivity {
        @Override
        public String getId() {
            // The id is read from the launch intent, so each test picks it through screen(id).
            return getIntent().getStringExtra("id");
        }
    }

    public static ActivityController<Screen> screen(String id) {
        // setup runs the activity through create, start and resume, so it is showing before any
        // dialog is opened.
        return Robolectric.buildActivity(Screen.class, new Intent().putExtra("id", id)).setup();
    }

    @Test
    public void showsOneLoadingDialogUpdatesHidesAndCancelFinishes() {
        Screen activity = screen("s").get();
        assertTrue(activity.displayLoading("Loading A"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A second call returns false and changes the message of the dialog already shown instead
        // of opening another.
        assertFalse(activity.displayLoading("Loading B"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("Loading B", shadowOf(dialog).getMessage().toString());
        assertTrue(activity.hideLoading());
        assertFalse(dialog.isShowing());
        assertFalse(activity.hideLoading());
        assertFalse(activity.isFinishing());

        assertTrue(activity.displayLoading("Again"));
        ProgressDialog again = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Once the old dialog is hidden, a new one is made rather than the old one reused.
        assertNotSame(dialog, again);
        again.cancel();
        // Runs the cancel callback, which reaches the activity through the main looper, before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

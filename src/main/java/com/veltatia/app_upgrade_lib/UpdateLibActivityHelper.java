/*
 * Tracks an activity's lifecycle to tell its UpdateLibActivity listener when the app comes to the
 * foreground or goes to the background, and keeps that listener registered on the default EventBus
 * between onStart and onStop. The host activity must forward its onStart, onResume, onPause and
 * onStop calls.
 */
package com.veltatia.app_upgrade_lib;

import de.greenrobot.event.EventBus;

public class UpdateLibActivityHelper {

    public static final int MAINTENANCE_RCODE = 10001;

    private static final String TAG = UpdateLibActivityHelper.class.getSimpleName();

    private final UpdateLibActivity listener;

    /**
     * Static, so every helper instance shares it; onPause sets it, and onResume and onStop clear
     * it.
     */
    private static boolean wentToBackground = false;

    private MaintenanceItem maintenanceItem;

    private VersionControlItem versionControlItem;

	String appVersion;

    public static UpdateLibActivityHelper newInit(final UpdateLibActivity listener) {
        return new UpdateLibActivityHelper(listener);
    }

    private UpdateLibActivityHelper(final UpdateLibActivity listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        this.listener = listener;
    }

    public void onResume() {
        // A pause followed by a resume without a stop leaves the flag set, so no foreground call
        // fires; after onStop has cleared it, the next resume reports foreground.
        if (!wentToBackground) {
            this.listener.onGoToForeground();
        }

        wentToBackground = false;
    }

    public void onPause() {
        wentToBackground = true;
    }

    public void onStart() {
        EventBus.getDefault().register(listener);
    }

    public void onStop() {
        if (wentToBackground) {
            listener.onGoToBackground();
        }

        wentToBackground = false;

        EventBus.getDefault().unregister(listener);
    }

    public interface UpdateLibActivity {
        public void onGoToForeground();

        public void onGoToBackground();
    }
}

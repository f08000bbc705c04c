package com.veltatia.coned.core.permissions;

import android.os.Bundle;

/**
 * A helper that allows to save special permission values data in Bundle.
 */
public class PermissionHelper {
    private static final String REQUEST_PERMISSIONS_DISPLAYED_KEY = "request_permissions_displayed";
    private boolean requestPermissionsDisplayed;

    /**
     * Creates a new permission helper.
     *
     * @param savedInstanceState The saved Bundle activity state.
     */
    public PermissionHelper(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key reads as false, so a fresh start and a Bundle without this entry both
            // begin as not displayed.
            requestPermissionsDisplayed = savedInstanceState.getBoolean(REQUEST_PERMISSIONS_DISPLAYED_KEY);
        }
    }

    /**
     * Saves the special permission data to the Bundle.
     *
     * @param outState The Bundle to save.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean(REQUEST_PERMISSIONS_DISPLAYED_KEY, requestPermissionsDisplayed);
    }

    /**
     * The flag survives recreation only if saveState wrote it into the Bundle later passed to the
     * constructor.
     */
    public boolean isRequestPermissionsDisplayed() {
        return requestPermissionsDisplayed;
    }

    public void setRequestPermissionsDisplayed(boolean requestPermissionsDisplayed) {
        this.requestPermissionsDisplayed = requestPermissionsDisplayed;
    }
}

/*
 * Decides what the app does with a VersionControlItem: isVersionControl posts an item that needs
 * action on the default EventBus, checkVersionControl maps the item's flags to one
 * CheckVersionControl callback, and getAppVersion reads the installed package's versionName.
 */
package com.veltatia.app_upgrade_lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

public class VersionControlUtils {

    private static final String TAG = VersionControlUtils.class.getSimpleName();

    public static boolean isVersionControl(final VersionControlItem versionControlItem) {
        boolean result = false;
        // An item counts only when it has a non-empty url and at least one of the force or show
        // flags set; otherwise nothing is posted and false is returned.
        if (versionControlItem != null && !TextUtils.isEmpty(versionControlItem.getUrl()) &&
                (versionControlItem.isForceToUpgrade() || versionControlItem.isShowMessage())) {
            EventBus.getDefault().post(versionControlItem);
            result = true;
        }
        return result;
    }

    public static void checkVersionControl(final VersionControlItem versionControlItem, CheckVersionControl action) {
        if (versionControlItem == null) {
            action.navigateToMain();
        } else {
            // Example: force with showMessage and a non-empty message shows the dialog; force with
            // no message, or with showMessage off, opens the url at once; without force, the
            // dialog appears only when showMessage is set, else navigateToMain runs.
            if (versionControlItem.isForceToUpgrade()) {
                if (!TextUtils.isEmpty(versionControlItem.getMessage()) && versionControlItem.isShowMessage()) {
                    action.showVersionDialog(versionControlItem);
                } else {
                    action.openUrl(versionControlItem);
                }
            } else {
                if (versionControlItem.isShowMessage()) {
                    action.showVersionDialog(versionControlItem);
                } else {
                    action.navigateToMain();
                }
            }
        }
    }

    public static String getAppVersion(Context context) {
        String appVersion = null;
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.w(TAG, e.getMessage(), e);
        }
        // Turned into an empty string so callers never receive null, including when the package
        // lookup fails.
        if (appVersion == null) {
        	appVersion = "";
        }

        L.d(TAG, "version " + appVersion);

        return appVersion;
    }

    public static interface CheckVersionControl {
        public void navigateToMain();

        public void openUrl(final VersionControlItem versionControlItem);

        public void showVersionDialog(final VersionControlItem versionControlItem);
    }
}

package com.veltatia.coned.core.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * A permission utils contains methods for simplifying the work with permissions.
 */
public class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Check if all permission results are granted or not.
     * <p/>
     * This method must be called from onRequestPermissionsResult to determine if the
     * permissions were granted.
     *
     * @param grantResults The grant results for the permission request.
     * See {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback}
     * and {@link android.support.v4.app.FragmentCompat.OnRequestPermissionsResultCallback} for details.
     * @return True, if all permissions are granted. False otherwise.
     */
    public static boolean checkPermissionResults(int[] grantResults) {
        // An empty result array counts as not granted, unlike checkSelfPermissions, where an empty
        // list counts as granted.
        if (grantResults.length < 1) {
            return false;
        }

        // One entry that is not granted fails the whole set.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if all permissions are granted or not.
     * <p/>
     * This method must be called to determine if the all permissions were granted.
     *
     * @param context     The context.
     * @param permissions The permissions that need to be checked.
     * See {@link android.Manifest.permission} for valid permission constants.
     * @return True, if all permissions are granted. False otherwise.
     */
    public static boolean checkSelfPermissions(Context context, String[] permissions) {
        // Null or empty means nothing to check, so the answer is true and
        // verifyPermissionsAndShowPromptIfNeeded returns true without requesting anything.
        if (permissions == null || permissions.length == 0) {
            return true;
        }

        for (String permission : permissions) {
            // Stops at the first permission that is not granted.
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if we have to display the UI with the reasons why a permission must be granted or not.
     *
     * @param activity    The reference to activity.
     * @param permissions The permissions that need to be checked.
     * See {@link android.Manifest.permission} for valid permission constants.
     * @return True if the more info UI should be displayed.
     */
    public static boolean shouldShowRequestPermissionsRationale(Activity activity, String[] permissions) {
        // With nothing to check there is nothing to explain, so no rationale is shown.
        if (permissions == null || permissions.length == 0) {
            return false;
        }

        // The rationale is shown if any single permission needs it, not only when all do.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if we have to display the UI with the reasons why a permission must be granted or not.
     *
     * @param fragment    The reference to fragment.
     * @param permissions The permissions that need to be checked.
     * See {@link android.Manifest.permission} for valid permission constants.
     * @return True if the more info UI should be displayed.
     */
    public static boolean shouldShowRequestPermissionsRationale(Fragment fragment, String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }

        for (String permission : permissions) {
            // Uses the fragment's own check, so the answer matches the fragment.requestPermissions
            // call below.
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Verify if all selected permissions are granted or not. If no permission is granted,
     * then we request proper permission/s from the user if it is needed and display toast.
     *
     * @param activity       The reference to activity.
     * @param rationalPrompt Toast message displayed for permission request (it provides reasons why permission
     * is required).
     * @param reqCode        Request code to identify specific permissions request and to return this code
     * through onRequestPermissionsResult or
     * {@link android.app.Fragment#onRequestPermissionsResult(int, String[], int[])} callbacks.
     * See {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback} and
     * {@link android.support.v4.app.FragmentCompat.OnRequestPermissionsResultCallback} for details.
     * @param permissions    An array of permissions that need to be granted.
     * See {@link android.Manifest.permission} for valid permission constants.
     * @return False is set if the permissions are not granted. We should wait for a response from
     * {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])} /
     * {@link android.app.Fragment#onRequestPermissionsResult(int, String[], int[])}
     * before we know if all permissions are granted or not. True if all permissions are already granted.
     */
    public static boolean verifyPermissionsAndShowPromptIfNeeded(Activity activity, String rationalPrompt, int reqCode,
                                                                 String[] permissions) {
        // Stays false whenever a request is started. The real answer then arrives in
        // onRequestPermissionsResult with reqCode.
        boolean verified = false;
        if (!PermissionUtils.checkSelfPermissions(activity, permissions)) {
            // Check if we have to display the UI with the reasons why a permission must be granted or not.
            if (PermissionUtils.shouldShowRequestPermissionsRationale(activity, permissions)) {
                // The toast only precedes the request. Both branches request the same permissions.
                Toast.makeText(activity.getApplicationContext(), rationalPrompt, Toast.LENGTH_LONG).show();
                // The whole array is requested, including any permission already granted.
                ActivityCompat.requestPermissions(activity, permissions, reqCode);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, reqCode);
            }
        } else {
            verified = true;
        }
        return verified;
    }

    /**
     * Verify if all selected permissions are granted or not. If no permission is granted,
     * then we request proper permission/s from the user if it is needed and display toast.
     *
     * @param fragment       The reference to fragment.
     * @param rationalPrompt Toast message displayed for permission request (it provides reasons why permission
     * is required).
     * @param reqCode        Request code to identify specific permissions request and to return this code
     * through onRequestPermissionsResult or
     * {@link android.app.Fragment#onRequestPermissionsResult(int, String[], int[])} callbacks.
     * See {@link android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback} and
     * {@link android.support.v4.app.FragmentCompat.OnRequestPermissionsResultCallback} for details.
     * @param permissions    An array of permissions that need to be granted.
     * See {@link android.Manifest.permission} for valid permission constants.
     * @return False is set if the permissions are not granted. We should wait for a response from
     * {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])} /
     * {@link android.app.Fragment#onRequestPermissionsResult(int, String[], int[])}
     * before we know if all permissions are granted or not. True if all permissions are already granted.
     */
    public static boolean verifyPermissionsAndShowPromptIfNeeded(Fragment fragment, String rationalPrompt, int reqCode,
                                                                 String[] permissions) {
        boolean verified = false;
        // Needs an attached fragment. Otherwise getContext() is null and the call fails here or at
        // the toast.
        if (!PermissionUtils.checkSelfPermissions(fragment.getContext(), permissions)) {
            // Check if we have to display the UI with the reasons why a permission must be granted or not.
            if (PermissionUtils.shouldShowRequestPermissionsRationale(fragment, permissions)) {
                Toast.makeText(fragment.getContext().getApplicationContext(), rationalPrompt, Toast.LENGTH_LONG).show();
                // Requesting through the fragment sends the result to the fragment's
                // onRequestPermissionsResult, not the activity's.
                fragment.requestPermissions(permissions, reqCode);
            } else {
                fragment.requestPermissions(permissions, reqCode);
            }
        } else {
            verified = true;
        }
        return verified;
    }

}

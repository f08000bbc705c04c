package com.veltatia.app_upgrade_lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base activity that checks maintenance and version control information:
 * <ul>
 *     <li>When a maintenance has to be shown, {@link #startMaintenanceActivity(com.veltatia.app_upgrade_lib.MaintenanceItem)}
 *     is called once.</li>
 *     <li>When a version has to be shown, {@link #startVersionControlActivity(com.veltatia.app_upgrade_lib.VersionControlItem)}
 *     is called once, unless a maintenance or version activity is already started.</li>
 *     <li>When the started activity finishes with request code 10001 : if
 *     resultCode == Activity.RESULT_CANCELED {@link #onMaintenanceCanceled()} is called, if
 *     resultCode == Activity.RESULT_OK {@link #onMaintenanceOk()} is called.</li>
 * </ul>
 *
 */
public abstract class BaseMaintenanceFragmentActivity extends FragmentActivity implements UpdateLibActivityHelper.UpdateLibActivity, MaintenanceUtils.CheckMaintenance, VersionControlUtils.CheckVersionControl {
	/**
	 * Keeps the flag across recreation so a restored activity does not start a second screen.
	 */
	private static final String KEY_MAINTENANCE_STARTED = "maintenance_started";
	private UpdateLibActivityHelper updateHelper;
	/**
	 * True from starting a maintenance or version activity until a result with request code 10001
	 * arrives. Maintenance and version share it, so only one of them is started at a time.
	 */
	private boolean maintenanceStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation the flag stays false.
		if(savedInstanceState!=null){
			maintenanceStarted = savedInstanceState.getBoolean(KEY_MAINTENANCE_STARTED);
		}
		updateHelper = UpdateLibActivityHelper.newInit(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The helper runs inside the start/stop and resume/pause windows: after super on the way
		// in, before super on the way out.
		updateHelper.onStart();
	}

	@Override
	protected void onStop() {
		updateHelper.onStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateHelper.onResume();
	}

	@Override
	protected void onPause() {
		updateHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_MAINTENANCE_STARTED, maintenanceStarted);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Called on the main thread when a MaintenanceItem event is received.
	 * @param maintenanceItem the maintenance object to process
	 */
	@SuppressWarnings({"unused"})
	public void onEventMainThread(MaintenanceItem maintenanceItem) {
		// Decides through the callbacks below whether onStartMaintenanceActivity or
		// onMaintenanceDoNothing runs.
		MaintenanceUtils.checkMaintenance(maintenanceItem, this);
	}

	/**
	 * Called on the main thread when a VersionControlItem event is received.
	 * @param versionControlItem the version control object to process
	 */
	@SuppressWarnings({"unused"})
	public void onEventMainThread(VersionControlItem versionControlItem) {
		VersionControlUtils.checkVersionControl(versionControlItem, this);
	}

	/**
	 * Called on the main thread when an EndMaintenanceEvent is received.
	 * Does nothing here.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(EndMaintenanceEvent event) {
	}

	@Override
	public void onStartMaintenanceActivity(MaintenanceItem maintenanceItem) {
		// Skipped while a maintenance or version screen is already open.
		if (!maintenanceStarted) {
			maintenanceStarted = true;
			startMaintenanceActivity(maintenanceItem);
		}
	}

	@Override
	public void onMaintenanceDoNothing() {
		// Do nothing here
	}


	protected abstract void onMaintenanceCanceled();

	protected abstract void onMaintenanceOk();

	/**
	 * You must override this method,
	 * and open the activity for showing maintenance message.
	 * Its result is handled when it is started with request code 10001.
	 *
	 * @param maintenanceItem the maintenance object to process
	 */
	protected abstract void startMaintenanceActivity(MaintenanceItem maintenanceItem);


	/**
	 * Called when a version has to be shown.
	 *
	 * <p/>
	 * You must override this method,
	 * and open the activity for showing version control url.
	 *
	 * @param versionControlItem the version control object to process
	 */
	protected abstract void startVersionControlActivity(VersionControlItem versionControlItem);


	/**
	 * Calls {@link #setResult(int)} with {@link android.app.Activity#RESULT_OK} code,
	 * and then the activity is finished.
	 */
	protected void setOkResultAndFinish(){
		// The result must be set before finish to reach the caller.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 10001 must match the request code used when starting the screen; other codes go to super
		// untouched.
		if (requestCode == UpdateLibActivityHelper.MAINTENANCE_RCODE) {
			// Cleared for any result code, and before the callbacks, so a callback may start a new
			// screen.
			maintenanceStarted = false;
			if (resultCode == RESULT_CANCELED) {
				onMaintenanceCanceled();
			} else if (resultCode == RESULT_OK) {
				onMaintenanceOk();
			} else {
				// Results other than OK or CANCELED still clear the flag.
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Navigate to the activity, clearing the activities on top of it.
	 * As the current context is the activity itself this method
	 * passes <code>this</code> as the current activity.
	 * Also it sets the following flags: {@link android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP} and {@link android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP}
	 * @param activityClass the target Activity
	 * @see android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP
	 * @see android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP
	 */
	protected void navigateTo(Class<?> activityClass) {
		navigateTo(this, activityClass);
	}

	/**
	 * Navigate to the activity, clearing the activities on top of it.
	 * As the current context is the activity itself this method
	 * passes <code>this</code> as the current activity.
	 * Also it sets the following flags: {@link android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP} and {@link android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP}
	 * @param activityClass the target Activity
	 * @param extras extras to add to the Activity Launch Intent. Can be null.
	 * @see android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP
	 * @see android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP
	 */
	protected void navigateTo(Class<?> activityClass, Bundle extras) {
		navigateTo(this, activityClass, extras);
	}

	/**
	 * Navigate to the activity, clearing the activities on top of it.
	 * As the current context is the activity itself this method
	 * passes <code>this</code> as the current activity.
	 * Also it sets the following flags: {@link android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP} and {@link android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP}
	 * @param intent the Activity Launch intent
	 * @see android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP
	 * @see android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP
	 */
	protected void navigateTo(Intent intent) {
		navigateTo(this, intent);
	}
	
	/**
	 * Navigate to the activity, clearing the activities on top of it.
	 * It sets the following flags: {@link android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP} and {@link android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP}
	 * @param currentActivity the current activity of the application
	 * @param activityClass The activity we want to navigate to
	 * @see android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP
	 * @see android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP
	 */
	public static void navigateTo(Activity currentActivity, Class<?> activityClass) {
		navigateTo(currentActivity, activityClass, null);
	}

	/**
	 * Navigate to the activity, clearing the activities on top of it.
	 * It sets the following flags: {@link android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP} and {@link android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP}
	 * @param currentActivity the current activity of the application
	 * @param activityClass The activity we want to navigate to
	 * @param extras extras to add to the Activity Launch Intent. Can be null.
	 * @see android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP
	 * @see android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP
	 */
	public static void navigateTo(Activity currentActivity, Class<?> activityClass, Bundle extras) {
		// With null extras the intent carries none.
		Intent intent = new Intent(currentActivity, activityClass);
		if(extras!=null) {
			intent.putExtras(extras);
		}
		navigateTo(currentActivity, intent);
	}
	
	/**
	 * Navigate to the activity, clearing the activities on top of it.
	 * It sets the following flags: {@link android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP} and {@link android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP}
	 * @param currentActivity the current activity of the application
	 * @param intent the Activity Launch intent
	 * @see android.content.Intent#FLAG_ACTIVITY_CLEAR_TOP
	 * @see android.content.Intent#FLAG_ACTIVITY_SINGLE_TOP
	 */
	public static void navigateTo(Activity currentActivity, Intent intent){
		// Clear the activities above the target and reuse it if it is on top.
		// This cancel the back history
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The caller's intent is changed: both flags are added to any it already has.
		currentActivity.startActivity(intent);
	}

	/**
	 * When application goes to foreground, we do nothing.
	 */
	@Override
	public void onGoToForeground() {
		// Do nothing here
	}
	
	/**
	 * When application goes to background, we do nothing.
	 */
	@Override
	public void onGoToBackground() {
		// We do nothing here
	}
	
	/**
	 * Called when the version control url has to be opened.
	 * <p/>
	 * By default this method starts the version control activity once.
	 * @param versionControlItem the version control object to process
	 */
	@Override
	public void openUrl(VersionControlItem versionControlItem) {
		// Uses the same flag as maintenance, and only a 10001 result clears it.
		if (!maintenanceStarted) {
			maintenanceStarted = true;
			startVersionControlActivity(versionControlItem);
		}
	}

	@Override
	public void showVersionDialog(VersionControlItem versionControlItem) {
		// Same rule as openUrl: the version activity is started at most once until the flag is
		// cleared.
		if (!maintenanceStarted) {
			maintenanceStarted = true;
			startVersionControlActivity(versionControlItem);
		}
	}

	@Override
	public void navigateToMain() {
		// Do nothing here
	}

	/**
	 * Method that send application to the Android home
	 */
	protected void navigateToAndroidHome(){
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		// Starts the home screen without finishing this activity.
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
}

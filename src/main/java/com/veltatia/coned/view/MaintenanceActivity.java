/*
 * Fits this app's version-control dialog, its configuration reload and its dialog buttons into the
 * maintenance screen that the upgrade library's base activity provides. The base class decides
 * when showVersionControlDialog and onReloadConfigWs run. Showing the dialog first dismisses any
 * fragment already shown under the same tag. The reload runs LoadingConfigurationTask, which
 * stores the installed version name in the shared PreferencesHelper, fetches the current server's
 * configuration and passes the response to the parser's parseUrls. The two button callbacks either
 * finish with an OK result or, for an upgrade, open the item's URL before finishing.
 */
package com.veltatia.coned.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.veltatia.app_upgrade_lib.BaseMaintenanceInfoActivity;
import com.veltatia.app_upgrade_lib.MaintenanceItem;
import com.veltatia.app_upgrade_lib.VersionControlItem;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.SafeAsyncTask;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.utils.CurrentServerChecker;
import com.veltatia.coned.core.utils.L;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.core.web.UrlHandler;
import com.veltatia.coned.view.dialog.VersionControlDialogFragment;

public class MaintenanceActivity extends BaseMaintenanceInfoActivity implements VersionControlDialogFragment.OnVersionControlDialogListener {

	private static final String VERSION_CONTROL_DIALOG_TAG = "version_control";

	/**
	 * Passes this subclass to the base builder, so the returned intent starts MaintenanceActivity
	 * rather than the library's own screen.
	 */
	public static Intent prepareIntent(Context context, MaintenanceItem maintenanceItem, VersionControlItem versionControlItem) {
		return prepareIntent(context, maintenanceItem, versionControlItem, MaintenanceActivity.class);
	}

	@Override
	protected void showVersionControlDialog(VersionControlItem item) {
		DialogFragment fragment = VersionControlDialogFragment.newInstance(item);
		// Not cancelable, so back or an outside touch cannot close it and the user has to choose
		// one of the two buttons.
		fragment.setCancelable(false);

		// only one instance of the dialog fragment may be shown under VERSION_CONTROL_DIALOG_TAG at a time
		DialogFragment oldFragment = (DialogFragment) this.getSupportFragmentManager().findFragmentByTag(VERSION_CONTROL_DIALOG_TAG);
		if (null != oldFragment) {
			oldFragment.dismiss();
		}

		fragment.show(this.getSupportFragmentManager(), VERSION_CONTROL_DIALOG_TAG);
	}

	@Override
	public void onReloadConfigWs() {
		// The constructor reads and stores the app version on the calling thread, before the
		// request starts.
		LoadingConfigurationTask asyncTask = new LoadingConfigurationTask(this);
		// CurrentServerChecker picks the base URL for whichever server is currently selected.
		String url = CurrentServerChecker.getCurrentWsUrl(this);
		asyncTask.execute(url);

	}

	/**
	 * Static nested, so it keeps no hidden reference to the enclosing activity; the activity
	 * reaches the task only through the SafeAsyncTask constructor.
	 */
	public static class LoadingConfigurationTask extends SafeAsyncTask<String, Void, Boolean> {
		private static final String TAG = LoadingConfigurationTask.class.getSimpleName();
		private final PreferencesHelper helper = PreferencesHelper.getInstance();
		private String appVersion;
		private String url;

		public LoadingConfigurationTask(Activity activity) {
			super(activity);
			try {
				// If the package lookup fails, appVersion stays null, and that null is still
				// logged and passed to setAppVersion.
				this.appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				L.w(TAG, e.getMessage(), e);
			}
			L.d(TAG, "version " + appVersion);
			helper.setAppVersion(appVersion);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(String... params) {
			// Exactly one URL is required; a missing or extra parameter throws on the background
			// thread.
			if (params == null || params.length != 1) {
				throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
			}
			url = params[0];

			AsyncTaskResult<Boolean> asyncTaskResult = null;
			try {
				IDataClient dataClient = new HttpDataClient();
				String response = dataClient.getData(url);
				IParser parser = new JsonParser();
				parser.parseUrls(response);
				// The result is true only when both the fetch and parseUrls finish without a
				// DataException. Otherwise the exception is wrapped, and handling it is left to
				// the base task because onPostExecute is not overridden.
				asyncTaskResult = new AsyncTaskResult<Boolean>(true);
			} catch (DataException e) {
				asyncTaskResult = new AsyncTaskResult<Boolean>(e);
			}
			return asyncTaskResult;
		}

	}

	@Override
	public void onVersionControlPositiveButton(VersionControlDialogFragment dialog) {
		VersionControlItem versionControlItem = dialog.getVersionControlItem();
		// For an optional upgrade the OK result is set before the URL is opened; a forced upgrade
		// skips that step. Both paths then reach finish.
		if (!versionControlItem.isForceToUpgrade()) {
			setOkResultAndFinish();
		}
		if (!TextUtils.isEmpty(versionControlItem.getUrl())) {
			UrlHandler.openDefaultActivity(this, versionControlItem.getUrl());
		}

		finish();
	}

	@Override
	public void onVersionControlNegativeButton(VersionControlDialogFragment dialog) {
		// Declining the upgrade also ends the screen with an OK result.
		setOkResultAndFinish();
	}
}

package com.veltatia.app_upgrade_lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Display Maintenance Information and process the flow when the reload button is pressed.
 * Moreover, we must override {@link #onReloadConfigWs} method. This will request the configWS file again.
 */
public abstract class BaseMaintenanceInfoActivity extends FragmentActivity implements View.OnClickListener, UpdateLibActivityHelper.UpdateLibActivity {
	public static final String EXTRA_MAINTENANCE = "maintenance";
	public static final String EXTRA_VERSION_CONTROL = "version_control";

	private TextView messageView;
	private View reloadBtn;
	private View progressBarView;
	private UpdateLibActivityHelper updateHelper;
	private MaintenanceItem maintenanceItem;
	private VersionControlItem versionControlItem;

	/**
	 * onCreate reads both items back with getParcelableExtra under these same keys.
	 */
	protected static Intent prepareIntent(Context context, MaintenanceItem maintenanceItem, VersionControlItem versionControlItem, Class<?> clazz) {
		Intent intent = new Intent(context, clazz);
		intent.putExtra(EXTRA_MAINTENANCE, maintenanceItem);
		intent.putExtra(EXTRA_VERSION_CONTROL, versionControlItem);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateHelper = UpdateLibActivityHelper.newInit(this);
		setContentView(R.layout.activity_maintenance);
		// Null when the starting intent has no such extra.
		maintenanceItem = getIntent().getParcelableExtra(EXTRA_MAINTENANCE);
		versionControlItem = getIntent().getParcelableExtra(EXTRA_VERSION_CONTROL);
		messageView = findViewById(R.id.message);
		reloadBtn = findViewById(R.id.reload);
		reloadBtn.setOnClickListener(this);
		progressBarView = findViewById(R.id.progressBar);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has bound the views, since the checks show and hide them.
		checkMaintenance();
	}

	@Override
	protected void onStart() {
		super.onStart();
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

	/**
	 * Called on the main thread when a MaintenanceItem event is received.
	 * @param maintenanceItem the maintenance object to process
	 */
	@SuppressWarnings({"unused"})
	public void onEventMainThread(MaintenanceItem maintenanceItem) {
		this.maintenanceItem = maintenanceItem;
		checkMaintenance();
	}

	/**
	 * Called on the main thread when a VersionControlItem event is received.
	 * @param versionControlItem the version control object to process
	 */
	@SuppressWarnings({"unused"})
	public void onEventMainThread(VersionControlItem versionControlItem) {
		this.versionControlItem = versionControlItem;
		checkVersionControl();
	}

	/**
	 * Called on the main thread when an EndMaintenanceEvent is received:
	 * the activity finishes with an OK result.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(EndMaintenanceEvent event) {
		// The OK result makes a base activity that started this screen with 10001 call
		// onMaintenanceOk.
		setOkResultAndFinish();
	}

	@Override
	public void onBackPressed() {
		// Back sends the user home and leaves this screen in place, so maintenance cannot be
		// dismissed with back.
		navigateToAndroidHome();
	}

	protected void checkMaintenance() {
		// Maintenance is checked first; version control is checked only when no maintenance is to
		// be shown.
		MaintenanceUtils.checkMaintenance(maintenanceItem, new MaintenanceUtils.CheckMaintenance() {
			@Override
			public void onStartMaintenanceActivity(MaintenanceItem maintenanceItem) {
				showMaintenance();
			}


			@Override
			public void onMaintenanceDoNothing() {
				checkVersionControl();
			}
		});
	}

	protected void checkVersionControl() {
		// Reset UI
		hideAllView();

		VersionControlUtils.checkVersionControl(versionControlItem, new VersionControlUtils.CheckVersionControl() {
			@Override
			public void openUrl(VersionControlItem versionControlItem) {
				Utils.openUrl(BaseMaintenanceInfoActivity.this, versionControlItem.getUrl());
				// Finishing without setResult returns RESULT_CANCELED, so the starting activity
				// gets onMaintenanceCanceled.
				finish();
			}

			@Override
			public void showVersionDialog(VersionControlItem versionControlItem) {
				BaseMaintenanceInfoActivity.this.showVersionDialog(versionControlItem);
			}

			@Override
			public void navigateToMain() {
				setOkResultAndFinish();
			}
		});
	}

	protected void showVersionDialog(VersionControlItem versionControlItem) {
		hideAllView();
		showVersionControlDialog(versionControlItem);
	}

	protected abstract void showVersionControlDialog(VersionControlItem versionControlItem);

	protected void setOkResultAndFinish() {
		setResult(RESULT_OK);
		finish();
	}

	protected void showMaintenance() {
		// Shows the message and reload button again and hides any reload progress.
		showReloadConfigWsProgress(false);

		// An empty message keeps the text the layout already has.
		if( !TextUtils.isEmpty(maintenanceItem.getMessage()) ) {
			messageView.setText(maintenanceItem.getMessage());
		}
	}

	/**
	 * Default ClickListener for processing user's actions.
	 *
	 * @param v the view that was clicked
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.reload) {
			// Progress stays shown until a new item event runs the checks again.
			showReloadConfigWsProgress(true);
			onReloadConfigWs();

		}
	}

	/**
	 * Request again content in configWS.
	 * This method is called when the reload button is clicked.
	 */
	public abstract void onReloadConfigWs();

	/**
	 * Change visual components of activity_maintenance layout.
	 *
	 * @param isShow {@code true} when the request configWS is happening.
	 */
	protected void showReloadConfigWsProgress(boolean isShow) {
		if (isShow) {
			messageView.setVisibility(View.GONE);
			reloadBtn.setVisibility(View.GONE);
			progressBarView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			reloadBtn.setVisibility(View.VISIBLE);
			progressBarView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hide all the views of the layout
	 */
	private void hideAllView() {
		messageView.setVisibility(View.GONE);
		reloadBtn.setVisibility(View.GONE);
		progressBarView.setVisibility(View.GONE);
	}

	/**
	 * Stores the maintenance and the version control items
	 * and checks the maintenance again.
	 */
	@SuppressWarnings({"unused"})
	public void onEventMainThread(MaintenanceItem maintenanceItem, VersionControlItem versionControlItem) {
		this.maintenanceItem = maintenanceItem;
		this.versionControlItem = versionControlItem;

		checkMaintenance();
	}

	/**
	 * Retrieves the defined maintenanceItem
	 * @return MaintenanceItem instance or null
	 */
	public MaintenanceItem getMaintenanceItem() {
		return maintenanceItem;
	}

	/**
	 * Sets the maintenanceItem instance
	 * @param maintenanceItem A maintenanceItem object that references the maintenance
	 */
	public void setMaintenanceItem(MaintenanceItem maintenanceItem) {
		this.maintenanceItem = maintenanceItem;
	}

	/**
	 * Retrieves the saved VersionControlItem object
	 * @return a VersionControl object
	 */
	public VersionControlItem getVersionControlItem() {
		return versionControlItem;
	}

	/**
	 * Sets the versionControlItem instance
	 * @param versionControlItem The version control object to process
	 */
	public void setVersionControlItem(VersionControlItem versionControlItem) {
		this.versionControlItem = versionControlItem;
	}

	/**
	 * When application goes to foreground, config.ws is reloaded
	 */
	@Override
	public void onGoToForeground() {
		// Reloads without showing the progress view, unlike the reload button.
		onReloadConfigWs();
	}

	/**
	 * When application goes to background, we do nothing.
	 */
	@Override
	public void onGoToBackground() {
		// We do nothing here
	}

	/**
	 * Method that send application to the Android home
	 */
	protected void navigateToAndroidHome(){
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
}

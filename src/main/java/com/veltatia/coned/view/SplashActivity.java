/*
 * Shows a splash screen while a background task downloads the app configuration from the current
 * server URL and hands it to the parser. If no update message, forced upgrade or maintenance flag
 * is then set, a Handler opens ConedSplash once the rest of a minimum display time has passed, and
 * finishes. On a data error the progress view is hidden and the error goes to the base activity.
 * The running task is kept across configuration changes so recreation does not start a second
 * load, and back cancels both the task and any pending launch.
 */
package com.veltatia.coned.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;

import com.veltatia.coned.R;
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
import com.veltatia.coned.view.base.BaseDataReceivingActivity;

/**
 * Activity displayed when application is launched
 */
public class SplashActivity extends BaseDataReceivingActivity {

    /**
     * Minimum time in milliseconds the splash stays up, counted from the task's onPreExecute.
     */
    private static final long MIN_SPLASH_TIME = 2000;

    private View progress;

    /** Starts the next screen once the minimum splash time is over; back drops its message. */
    private Handler launcher;

    private static final int MAINTENANCE_RCODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        progress = findViewById(R.id.loading_progress);

        // After a configuration change the retained task goes on for this screen; no second load.
        asyncTask = (SafeAsyncTask<String, ?, ?>) getLastCustomNonConfigurationInstance();
        if (asyncTask == null) {
            loadData();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the running task so the next instance picks it up in onCreate; the base result
        // is discarded.
        super.onRetainCustomNonConfigurationInstance();
        return asyncTask;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onMaintenanceOk() {
        // Once maintenance is acknowledged, the next screen opens with no extra delay.
        endLauncherDelayed(0);
    }

    @Override
    protected void onMaintenanceCanceled() {
        finish();
    }

    @Override
    public void onGoToForeground() {
        // do nothing
    }

    /**
     * Loads configuration from server
     */
    @Override
    public void loadData() {
        // Progress stays visible for the whole load and is hidden again only on error.
        progress.setVisibility(View.VISIBLE);
        asyncTask = new LoadingConfigurationTask(this);
        // The configuration URL is whichever server CurrentServerChecker reports for this context.
        String url = CurrentServerChecker.getCurrentWsUrl(this);
        asyncTask.execute(url);
    }

    /**
     * No options menu is shown on the splash screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Cancelling the task and removing message 0 stops a pending launch, so pressing back
        // during the delay doesn't open the next screen afterwards.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        if (launcher != null) {
            launcher.removeMessages(0);
        }
        super.onBackPressed();
    }

    private void endLauncherDelayed(long delay) {
        // Each call builds a new Handler on the calling thread, which is the main thread from both
        // onPostExecute and onMaintenanceOk.
        launcher = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent startDashboard = new Intent(getApplicationContext(), ConedSplash.class);
                startActivity(startDashboard);
                finish();
            }
        };
        // Message 0 is the one onBackPressed removes.
        launcher.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Async Task for loading application's configuration data
     */
    private static class LoadingConfigurationTask extends SafeAsyncTask<String, Void, Boolean> {
        private static final String TAG = LoadingConfigurationTask.class.getSimpleName();

        private long startTime;
        private String url;
        private final PreferencesHelper helper = PreferencesHelper.getInstance();
        private String appVersion;

        public LoadingConfigurationTask(SplashActivity activity) {
            super(activity);
            try {
                // If the package can't be found, the error is logged and a null version is stored.
                appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                L.w(TAG, e.getMessage(), e);
            }

            L.d(TAG, "version " + appVersion);
            // The version is stored when the task is built, before it runs.
            helper.setAppVersion(appVersion);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the start of the minimum-time window.
            startTime = System.currentTimeMillis();
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(String... params) {
            if (params == null || params.length != 1) {
                throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
            }

            url = params[0];

            AsyncTaskResult<Boolean> result;

            try {
                IDataClient dataClient = new HttpDataClient();
                String response = dataClient.getData(url);

                IParser parser = new JsonParser();
                // The parser returns nothing here; success is recorded as true, and failures
                // surface only as DataException.
                parser.parseUrls(response);
                result = new AsyncTaskResult<Boolean>(true);
            } catch (DataException e) {
                result = new AsyncTaskResult<Boolean>(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            SplashActivity activity = (SplashActivity) this.activity;

            // Results that arrive after the activity is gone or finishing are ignored.
            if (activity != null && !activity.isFinishing()) {
                DataException error = (DataException) result.getError();
                if (error != null) {
                    activity.progress.setVisibility(View.GONE);
                    activity.handleDataException(error);
                } else {
                    // When any of these flags is set, no launch is scheduled here; onMaintenanceOk
                    // starts it later.
                    if (PreferencesHelper.getInstance().getVersionControl().isShowMessage()
                            || PreferencesHelper.getInstance().getVersionControl().isForceToUpgrade()
                            || PreferencesHelper.getInstance().isMaintenance()) {
                        // do nothing
                    } else {
                        // Waits out the rest of the minimum time: a load of 500 ms gives 2000 -
                        // 500 = 1500 ms, and a load over 2000 ms is clamped to 0.
                        long sleepTime = MIN_SPLASH_TIME - (System.currentTimeMillis() - startTime);
                        if (sleepTime <= 0) {
                            sleepTime = 0;
                        }
                        activity.endLauncherDelayed(sleepTime);

                    }
                }
            }

            super.onPostExecute(result);
        }
    }
}

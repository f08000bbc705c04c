/*
 * Shared base for the app's activities. It tracks network availability through an application-wide
 * observer, supplies the common options menu, and builds the standard loading, connection-failure,
 * server-error and warning dialogs by id. onCreate records the starting network state and
 * registers a listener whose callbacks run handleNetworkStateChanging. That method turns
 * availability changes into the handleNetworkAppeared and handleNetworkDisappeared hooks that
 * subclasses override, and onDestroy removes the listener. Further helpers open the home, web and
 * maintenance screens and restyle links, and each return to the foreground starts a configuration
 * load against the current server URL.
 */
package com.veltatia.coned.view.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.veltatia.app_upgrade_lib.BaseMaintenanceFragmentActivity;
import com.veltatia.app_upgrade_lib.MaintenanceItem;
import com.veltatia.app_upgrade_lib.UpdateLibActivityHelper;
import com.veltatia.app_upgrade_lib.VersionControlItem;
import com.veltatia.coned.R;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.api.IConnectivityHandler;
import com.veltatia.coned.core.async.SafeAsyncTask;
import com.veltatia.coned.core.network.NetworkObserver;
import com.veltatia.coned.core.utils.CurrentServerChecker;
import com.veltatia.coned.view.HomeActivity;
import com.veltatia.coned.view.MaintenanceActivity;
import com.veltatia.coned.view.components.CustomUrlSpan;
import com.veltatia.coned.view.web.WebBasedActivity;

/**
 * Specifies base Activity class for all application activities
 */
public abstract class BaseActivity extends BaseMaintenanceFragmentActivity implements
        IConnectivityHandler {
    /**
     * Bundle key for the warning dialog's message, read by onCreateDialog(int, Bundle).
     */
    protected static final String DIALOG_MESSAGE_KEY = "dialog_message";
    
    /**
     * Optional Bundle key for the warning dialog's title; when it is absent the dialog uses the
     * warning_label string.
     */
    protected static final String DIALOG_TITLE_KEY = "dialog_title";
    
    /**
     * Handled in onCreateDialog(int) as a non-cancelable progress dialog.
     */
    public static final int LOADING_WEB_PAGE_DIALOG_ID = 0;
    
    /**
     * Last known network availability, compared with the current value on each change so that only
     * real transitions fire the hooks.
     */
    private boolean wasNetworkAvailable;

    /**
     * Held in a field so that the same instance registered in onCreate can be removed in
     * onDestroy.
     */
    private NetworkObserver.NetworkListener networkListener = new NetworkObserver.NetworkListener() {
        public void networkChanged() {
            handleNetworkStateChanging();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Seeded before the listener is registered, so the first change notification is compared
        // against the real starting state rather than the default false.
        wasNetworkAvailable = ((ConEdApplication) getApplication()).isNetworkAvailable().get();

        ((ConEdApplication) getApplication()).attach(this);
        ((ConEdApplication) getApplication()).getNetworkObserver().addListener(networkListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Runs when the activity is torn down for a configuration change; the recreated instance
     * attaches itself again in its own onCreate.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        ((ConEdApplication) getApplication()).detach(this);
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Unregisters the listener so the application-wide observer no longer calls into this
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        ((ConEdApplication) getApplication()).getNetworkObserver().removeListener(networkListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        return true;
    }

    /**
     * Home returns to HomeActivity; the terms and privacy items are consumed with no action, and
     * any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.home_item:
            navigateToHome();
            break;
        case R.id.terms_item:
            break;
        case R.id.privacy_item:
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the shared id-based dialogs when showDialog first asks for them. In the loading and
     * error dialogs, Back finishes the activity and then falls through to the Search case. Both
     * keys are therefore consumed, while any other key is left to the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
        case LOADING_WEB_PAGE_DIALOG_ID:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_web_page_dialog_body));
            // Back cannot dismiss this dialog; the key listener below finishes the activity
            // instead.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean result;
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        finish();
                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;
                    default:
                        result = false;
                    }
                    return result;
                }
            });
            result = dialog;
            break;
        case R.id.connection_failure_dialog:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.error_occured_cause_network_disconnected_dialog_body);
            builder.setTitle(R.string.error_occured_cause_network_disconnected_dialog_title);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean result;
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        finish();
                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;
                    default:
                        result = false;
                    }
                    return result;
                }
            });
            builder.setCancelable(true);
            // Close removes the dialog and finishes the activity, so a connection failure ends
            // this screen.
            builder.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(R.id.connection_failure_dialog);
                    finish();
                }
            });
            result = builder.create();
            break;
        case R.id.server_error_dialog:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(R.string.server_error_occured_dialog_body);
            builder2.setTitle(R.string.server_error_occured_dialog_title);
            builder2.setCancelable(true);
            builder2.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean result;
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        finish();
                    case KeyEvent.KEYCODE_SEARCH:
                        result = true;
                        break;
                    default:
                        result = false;
                    }
                    return result;
                }
            });
            // OK behaves like Close above: the dialog is removed and the activity finished.
            builder2.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(R.id.server_error_dialog);
                    finish();
                }
            });
            result = builder2.create();
            break;
        default:
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Builds the dialogs that need arguments; for the warning dialog, args must be supplied and
     * carry the message, while the title is optional.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog result;
        switch (id) {
        case R.id.warning_dialog:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(args.getString(DIALOG_MESSAGE_KEY));
            String title = args.getString(DIALOG_TITLE_KEY);
            if (title == null) {
                title = getString(R.string.warning_label);
            }
            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dropping the cached dialog on OK, Back or an outside touch means the next
                    // showDialog rebuilds it with the new message.
                    removeDialog(R.id.warning_dialog);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(R.id.warning_dialog);
                }
            });

            result = builder.create();
            break;
        default:
            result = super.onCreateDialog(id, args);
        }
        return result;
    }

    /**
     * Returns a loading dialog tied to a task without showing it. Back cancels the task with
     * interruption if there is one, removes the dialog under dialogId, and finishes the activity
     * when isFinishOnCancel is true. It then falls through, so Back and Search are both consumed.
     */
    protected Dialog createAsyncTaskProgress(final int dialogId,
            final SafeAsyncTask<String, ?, ?> task, final boolean isFinishOnCancel) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading_dialog_body));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result;
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (task != null) {
                        task.cancel(true);
                    }
                    removeDialog(dialogId);
                    if (isFinishOnCancel) {
                        finish();
                    }
                case KeyEvent.KEYCODE_SEARCH:
                    result = true;
                    break;
                default:
                    result = false;
                }
                return result;
            }
        });
        return dialog;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP closes every activity above an existing HomeActivity in the task
     * and delivers the intent to that instance instead of creating a new one.
     */
    public void navigateToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Fires a hook only on a transition: true then false calls handleNetworkDisappeared, false
     * then true calls handleNetworkAppeared, and equal values do nothing. The stored value is
     * updated after the hook, so during the hook it still holds the previous state.
     */
    protected void handleNetworkStateChanging() {
        boolean isNetworkAvailable = ((ConEdApplication) getApplication()).isNetworkAvailable()
                .get();
        if (wasNetworkAvailable && !isNetworkAvailable) {
            handleNetworkDisappeared();
        } else if (!wasNetworkAvailable && isNetworkAvailable) {
            handleNetworkAppeared();
        }
        wasNetworkAvailable = isNetworkAvailable;
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void handleNetworkAppeared() {
    }

    public void handleNetworkDisappeared() {
    }

    /**
     * Returns a copy of the text in which each URLSpan is replaced by a CustomUrlSpan over the
     * same range, with the given color, underline and bold settings; text without links comes back
     * as an unchanged copy.
     */
    protected Spanned updateLinkStyles(Spanned oldSpanned, int color, boolean isUnderlined, boolean isBolded) {
        SpannableString newSpanned = new SpannableString(oldSpanned);
        URLSpan urlSpans[] = newSpanned.getSpans(0, oldSpanned.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            // Offsets are read from the original, and they match the copy because SpannableString
            // keeps span positions when copying.
            int start = oldSpanned.getSpanStart(urlSpan);
            int end = oldSpanned.getSpanEnd(urlSpan);
            CustomUrlSpan newUrlSpan = new CustomUrlSpan(urlSpan, color, isUnderlined, isBolded);
            newSpanned.removeSpan(urlSpan);
            // INCLUSIVE_INCLUSIVE makes the new span grow over text inserted later at either end
            // of the link.
            newSpanned.setSpan(newUrlSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return newSpanned;
    }

    /**
     * Sends the listener choice inverted as disable_session_listener, so passing true here puts
     * false in that extra.
     */
    public void startWebBasedActivity(String loadUrl, boolean hasSessionListener) {
        Context applicationContext = getApplicationContext();
        Intent intent = new Intent(applicationContext, WebBasedActivity.class);
        intent.putExtra("disable_session_listener", !hasSessionListener);
        intent.putExtra("load_url", loadUrl);
        startActivity(intent);
    }

    @Override
    protected void onMaintenanceOk() {
    }

    /**
     * Cancelling maintenance leads to the inherited navigateToMain, while onMaintenanceOk above
     * does nothing.
     */
    @Override
    protected void onMaintenanceCanceled() {
        navigateToMain();
    }

    @Override
    protected void startMaintenanceActivity(MaintenanceItem maintenanceItem) {
        Intent intent = MaintenanceActivity
                .prepareIntent(this, maintenanceItem, null);
        // The maintenance and version-control screens both use this code, so the request code alone
        // does not tell their results apart.
        startActivityForResult(intent, UpdateLibActivityHelper.MAINTENANCE_RCODE);
    }

    /**
     * Reuses the maintenance screen with only the version-control item set, under the same request
     * code as startMaintenanceActivity.
     */
    @Override
    protected void startVersionControlActivity(VersionControlItem versionControlItem) {
        Intent intent = MaintenanceActivity
                .prepareIntent(this, null, versionControlItem);
        startActivityForResult(intent, UpdateLibActivityHelper.MAINTENANCE_RCODE);
    }

    /**
     * On each return to the foreground, starts a configuration load for the URL returned by
     * CurrentServerChecker and passes this activity to the task.
     */
    @Override
    public void onGoToForeground() {
        super.onGoToForeground();
        MaintenanceActivity.LoadingConfigurationTask asyncTask = new MaintenanceActivity.LoadingConfigurationTask(this);
        String currentWsUrl = CurrentServerChecker.getCurrentWsUrl(this);
        asyncTask.execute(currentWsUrl);
    }
}

/*
 * Routes WebView link clicks by URL. mailto and tel links go to UrlHandler, the configured native
 * home and account URLs start native activities, and marked external links prompt before leaving.
 * Other http(s) URLs load in the WebView, and any remaining scheme goes to the system. It also
 * shows a loading dialog from page start until finish or error, using the dialog ids supplied by
 * the owning activity. The pageLoading flag pairs start with finish, so the dialog is shown and
 * removed once per load even when several starts fire.
 */
package com.veltatia.coned.core.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import com.veltatia.android.widgets.InternalLoadClient;
import com.veltatia.coned.R;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.dialog.AlertDialogFragment;
import com.veltatia.coned.core.dialog.BaseDialogFragment;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.L;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.view.HomeActivity;
import com.veltatia.coned.view.MyAccountHomeActivity;
import com.veltatia.coned.view.SignInActivity;
import com.veltatia.coned.view.base.BaseActivity;
import com.veltatia.coned.view.web.WebBasedActivity;

public class BaseWebClient extends InternalLoadClient {

    private static final String TAG = BaseWebClient.class.getSimpleName();

    protected BaseActivity activity;
    private int loadingDialogId;
    private int errorDialogId;

    private boolean pageLoading;

    public static String EXTERNAL_URL = "external_url";

    private static final String SCHEME_HTTP = "http:";
    private static final String SCHEME_HTTPS = "https:";
    private static final String JUMP_HOME_PARAM = "jumphome=true";
    private static final String PDF_EXT = ".pdf";
    private static final String ACC_NUM = "accNum=";

    public BaseWebClient(BaseActivity activity, int loadingDialogId, int errorDialogId) {
        this.activity = activity;
        this.loadingDialogId = loadingDialogId;
        this.errorDialogId = errorDialogId;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        L.i("io", "URL: " + url);
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String path = uri.getPath();
            if (path != null) {
                if (path.toLowerCase().endsWith(PDF_EXT)) {
                }
            }
        }

        // Checks run in order and the first match wins; for example, a URL containing
        // jumphome=true goes home even if it also equals a stored native URL.
        if (url.startsWith("mailto:")) {
            UrlHandler.openMailActivity(activity, url);

        } else if (url.startsWith("tel:")) {
            UrlHandler.call(activity, url);

        } else if (url.contains(JUMP_HOME_PARAM)) {
            activity.navigateToHome();

        } else if (url.equals(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.HOME_NATIVE_URL))) {
            Intent in = new Intent(activity, HomeActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and drops the activities
            // above it; the user session is ended after the navigation is started.
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(in);
            ((ConEdApplication) activity.getApplication()).getSessionManager().endUserSession();

        } else if (url.equals(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.ACCOUNT_NATIVE_URL))) {
            startSessionBasedActivity(MyAccountHomeActivity.class);

        } else if (url.contains(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.ACCOUNT_NATIVE_URL)) && url.contains(ACC_NUM)) {
            // Takes the text after accNum= up to the next ampersand; for example,
            // ...?accNum=123&x=1 gives 123, and accNum=123 at the end also gives 123.
            String acctNum = url.substring(url.indexOf(ACC_NUM) + ACC_NUM.length()).split("&")[0];
            Intent in = new Intent(activity, MyAccountHomeActivity.class);
            in.putExtra(MyAccountHomeActivity.ACCTNUM_EXTRA, acctNum);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(in);

        } else if (url.contains(activity.getString(R.string.stop_mobi_param)) || url.contains(activity.getString(R.string.target_param))) {
            // The URL is packed under EXTERNAL_URL in the dialog's bundle, and the dialog is keyed
            // by OPEN_IN_EXTERNAL_BROWSER_DIALOG_ID.
            Bundle data = new Bundle();
            data.putString(EXTERNAL_URL, url);
            Context context = activity.getBaseContext();
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(WebBasedActivity.OPEN_IN_EXTERNAL_BROWSER_DIALOG_ID, context.getString(R.string.open_external_browser),
                    context.getString(R.string.open_external_browser_question), context.getString(R.string.btn_yes),
                    context.getString(R.string.btn_no), null, false, data);
            BaseDialogFragment.showDialog(activity.getSupportFragmentManager(), dialog);

        } else {
            // Returning false lets the WebView load http and https itself; any other scheme is
            // handed to the system through an ACTION_VIEW intent.
            if (url.startsWith(SCHEME_HTTP) || url.startsWith(SCHEME_HTTPS)) {
                return false;
            } else {
                UrlHandler.openDefaultActivity(activity, url);
            }
        }
        // Returning true tells the WebView the URL was handled here and must not be loaded.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Skips showing the dialog when one is already up for this load or the activity is
        // finishing.
        if (!pageLoading && (activity != null) && !activity.isFinishing()) {
            pageLoading = true;
            activity.showDialog(loadingDialogId);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        finishProgress();
    }

    /** {@inheritDoc} */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        L.w(TAG, description);
        finishProgress();
        // finishProgress runs first, so the loading dialog is removed before the error dialog
        // appears.
        activity.showDialog(errorDialogId);
    }

    /** {@inheritDoc} */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Navigates back instead of answering the resubmission; neither message is sent.
        view.goBack();
    }

    /**
     * Without a session, sign-in opens with the target class passed as NEXT_ACTIVITY_EXTRA.
     */
    private void startSessionBasedActivity(Class<?> clazz) {
        if (((ConEdApplication) activity.getApplication()).getSessionManager().hasSession()) {
            Intent in = new Intent(activity, clazz);
            activity.startActivity(in);
        } else {
            Intent in = new Intent(activity, SignInActivity.class).putExtra(SignInActivity.NEXT_ACTIVITY_EXTRA, clazz);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(in);
        }
    }

    /**
     * Removes the loading dialog only if onPageStarted showed it, so repeated finish or error
     * calls do nothing.
     */
    private void finishProgress() {
        if (pageLoading) {
            pageLoading = false;
            activity.removeDialog(loadingDialogId);
        }
    }

}

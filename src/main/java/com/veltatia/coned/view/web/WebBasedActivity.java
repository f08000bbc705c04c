/*
 * Shows a URL in a WebView on top of the session handling inherited from SessionBasedActivity. The
 * URL comes from saved state first, then the load_url extra, then a custom-scheme data URI whose
 * suffix Actions maps to a stored service URL, an email chooser or the report-outage task. The
 * page client writes each started URL back into url and touches the session. Downloads run in
 * DownloadResourceTask, which saves the file to the cache and opens it through a FileProvider. A
 * page's location request is held in origin and geolocationCallback until permission is settled,
 * then answered once.
 */
package com.veltatia.coned.view.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.veltatia.coned.R;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.dialog.AlertDialogFragment;
import com.veltatia.coned.core.dialog.BaseDialogFragment;
import com.veltatia.coned.core.location.LocationUtils;
import com.veltatia.coned.core.permissions.PermissionHelper;
import com.veltatia.coned.core.permissions.PermissionUtils;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.L;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.core.web.BaseWebChromeClient;
import com.veltatia.coned.core.web.BaseWebClient;
import com.veltatia.coned.core.web.UrlHandler;
import com.veltatia.coned.view.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Activity is used to display web pages inside WebView. On KitKat and
 * above cached resources are used when available.
 */
@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
public class WebBasedActivity extends SessionBasedActivity implements
		DownloadListener, BaseWebChromeClient.GeolocationPermissionsListener,
		AlertDialogFragment.AlertDialogListener {

	/**
	 * Intent extra containing the URL of the resource which has to be loaded.
	 */
	public static final String LOAD_URL_EXTRA = "load_url";
	public static final int OPEN_IN_EXTERNAL_BROWSER_DIALOG_ID = 333;

	// Bundle key for the current page URL, written in onSaveInstanceState and read first in
	// onCreate.
	private static final String URL_KEY = "url";

	// Passed to the page client as the error dialog id and built in onCreateDialog as a cancelable
	// message.
	private static final int LOADING_WEB_PAGE_FAILED_DIALOG_ID = 1;
	// Progress dialog shown while DownloadResourceTask runs; Back on it cancels the download.
	private static final int LOADING_RESOURCE_DIALOG_ID = 2;
	private String url;
	private WebView webView;
	private BaseWebChromeClient webChromeClient;
	private static final String SCHEME = "com.veltatia.coned://";
	// Used case-insensitively by Actions.validateEmail: a name of word characters, dots or dashes,
	// then @, one or more dot-terminated labels, and a final label of 2 to 4 letters.
	private static final String EMAIL_REGEXP = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

	// permission values
	private static final int LOCATION_PERMISSION_RQ = 201;
	private static String[] PERMISSION_LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION };
	// Remembers whether the permission prompt is showing; it is saved into and read back from the
	// instance Bundle so recreation does not prompt twice.
	private PermissionHelper permissionHelper;
	// location callback handling
	private String origin;
	// Pending answer for a page's location request, used at most once and then cleared.
	private GeolocationPermissions.Callback geolocationCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Saved URL takes priority, so after recreation the last page the client saw is kept
		// instead of the intent's original URL.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString(URL_KEY);
		}
		if (url == null) {
			url = intent.getStringExtra(LOAD_URL_EXTRA);
		}
		// No URL from either source, so the intent is expected to carry a data URI starting with
		// SCHEME, whose remainder selects an action.
		if (url == null) {
			String dataString = getIntent().getDataString();
			String actionName = dataString
					.substring(SCHEME.length(), dataString.length());
			// Unknown names yield UNKNOWN, which finishes the activity; names matching only the
			// email pattern yield EMAIL.
			Actions action = Actions.getActionByName(actionName);
			switch (action) {
			case CURRENT_ACCOUNT_BALANCE:
				url = PreferencesHelper.getInstance().getUrl(
						ConEdUrlKeys.CURRENT_BALANCE_WS_URL);
				break;
			case UPDATE_ACCOUNT_INFO:
				url = PreferencesHelper.getInstance().getUrl(
						ConEdUrlKeys.UPDATE_ACCOUNT_WS_URL);
				break;
			case GAS_SAFETY:
				// Do nothing.
				break;
			case ELECTRIC_SAFETY:
				// Do nothing.
				break;
			// The action name itself is the recipient address; this screen finishes and hands the
			// address to a chooser of send apps.
			case EMAIL:
				finish();
				Intent emailInt = new Intent(Intent.ACTION_SEND);
				emailInt.setType("plain/text");
				emailInt.putExtra(Intent.EXTRA_EMAIL,
						new String[] { actionName });
				startActivity(Intent.createChooser(emailInt,
						getString(R.string.choose_the_app_to_send_e_mail_msg)));
				break;
			case EMAIL_EGS:
				// Do nothing.
				break;
			case CPSC_GOV:
				// Do nothing.
				break;
			// Both actions finish this screen and start the outage initialization task, filling
			// the stored URL's format placeholder with the env string.
			case REPORT_PROBLEM:
			case CHECK_STATUS:
				finish();
				asyncTask = new HomeActivity.ReportOutageInitializationTask(R.id.progress_dialog, this);
				asyncTask.execute(String.format(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.REPORT_OUTAGE_WS_URL), getString(R.string.env)));
				break;
			default:
				finish();
				break;
			}
		}

		setContentView(R.layout.mw_screen);
		webView = findViewById(R.id.webview);
		webView.setWebViewClient(new Client(this,
				LOADING_WEB_PAGE_DIALOG_ID,
				LOADING_WEB_PAGE_FAILED_DIALOG_ID));
		webChromeClient = new BaseWebChromeClient(this);
		webView.setWebChromeClient(webChromeClient);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setDownloadListener(this);

		// From KitKat on, cached copies are used whenever present, with the network as fallback.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// configure properly for location support
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(getFilesDir().getAbsolutePath());

		// Built from the same Bundle as the WebView so the saved prompt flag is restored with it.
		permissionHelper = new PermissionHelper(savedInstanceState);

		// Restoring the WebView's own state replaces loading url, keeping its back history across
		// recreation.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// allow to load another url on second execution
		setIntent(intent);
		// Only the load_url extra is read here; when it is absent, url becomes null.
		updateParamsFromIntent(intent);
		webView.loadUrl(url);
	}

	private void updateParamsFromIntent(Intent intent) {
		url = intent.getStringExtra(LOAD_URL_EXTRA);
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and leaves the activity only from the first page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		permissionHelper.saveState(outState);
		outState.putString(URL_KEY, url);
	}

	@Override
	protected void onDestroy() {
		// disable callback on WebChromeClient
		webChromeClient.setGeolocationPermissionsListener(null);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		// OK just dismisses, leaving the current page in place.
		case LOADING_WEB_PAGE_FAILED_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.unable_to_load_web_page_dialog_body);
			builder.setTitle(R.string.unable_to_load_web_page_dialog_header);
			builder.setCancelable(true);
			builder.setNeutralButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		case LOADING_RESOURCE_DIALOG_ID:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getText(R.string.downloading_resource_dialog_body));
			progress.setCancelable(false);
			progress.setIndeterminate(true);
			// Back closes the dialog, stops the WebView and cancels any running task; Search is
			// consumed; other keys are left to the dialog.
			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						removeDialog(LOADING_RESOURCE_DIALOG_ID);
						webView.stopLoading();
						if (asyncTask != null) {
							asyncTask.cancel(true);
						}
						break;
					case KeyEvent.KEYCODE_SEARCH:
						return true;
					default:
						return false;
					}
					return true;
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// hide logout menu item when session listener is disabled
		boolean res = super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.logout_item).setVisible(!disableListener);
		return res;
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDescription, String mimeType, long contentLength) {
		L.i("io", "Download resource: " + url);
		// Cookies for the download URL are read from the WebView's cookie store so the task's
		// separate connection sends them too.
		String cookies = CookieManager.getInstance().getCookie(url);

		// Kept in asyncTask so the progress dialog's Back handler can cancel it.
		asyncTask = new DownloadResourceTask(LOADING_RESOURCE_DIALOG_ID, this);
		asyncTask.execute(url, mimeType, cookies);
	}

	/**
	 * Used when location is asked from website
	 */
	@Override
	public void onGeolocationPermissionsRequired(final String origin,
			final GeolocationPermissions.Callback callback) {

		// Stored before the check because the answer may only come later, from
		// onRequestPermissionsResult.
		this.origin = origin;
		this.geolocationCallback = callback;

		// if permissions request are displayed - do not show it again
		if (permissionHelper.isRequestPermissionsDisplayed()
				|| !PermissionUtils.verifyPermissionsAndShowPromptIfNeeded(
						this,
						getString(R.string.permission_location_rationale_get_address),
						LOCATION_PERMISSION_RQ, PERMISSION_LOCATION)) {
			// the callback is invoked later from onRequestPermissionsResult
			permissionHelper.setRequestPermissionsDisplayed(true);
		} else {
			// invoke callback immediately
			invokeGeolocationCallback(LocationUtils.getInstance().isEnabled(
					this));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {

		if (requestCode == LOCATION_PERMISSION_RQ) {

			// permissions request result received
			permissionHelper.setRequestPermissionsDisplayed(false);

			// Allowed only when checkPermissionResults accepts the grant results and location
			// services are enabled.
			invokeGeolocationCallback(PermissionUtils
					.checkPermissionResults(grantResults)
					&& LocationUtils.getInstance().isEnabled(this));
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Invokes callback if it is present. After this it is cleared.
	 */
	private void invokeGeolocationCallback(boolean allowed) {
		// After the first answer the callback is null, so repeated results do nothing.
		if (geolocationCallback != null) {
			// The last argument false tells WebView not to retain the decision, so the page's next
			// request asks again.
			geolocationCallback.invoke(origin, allowed, false);
			geolocationCallback = null;
			origin = null;

			// if not allowed load again current url
			if (!allowed) {
				webView.loadUrl(webView.getUrl());
			}
		}
	}

	// Page client that copies each started URL into the activity, so onSaveInstanceState saves the
	// page actually shown, and touches the session on every navigation unless the listener is
	// disabled.
	private static class Client extends BaseWebClient {

		public Client(WebBasedActivity activity, int progressDialogId,
				int errorDialogId) {
			super(activity, progressDialogId, errorDialogId);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The cast holds because the constructor accepts only a WebBasedActivity.
			WebBasedActivity activity = (WebBasedActivity) this.activity;
			activity.url = url;

			if (!activity.disableListener) {
				activity.touchSession();
			}
		}
	}

	@Override
	public void onDialogCanceled(BaseDialogFragment dialogFragment) {

	}

	@Override
	public void onDialogDismissed(BaseDialogFragment dialogFragment) {

	}

	@Override
	public void onPositiveBtnClicked(BaseDialogFragment dialogFragment,
			Bundle buttonData) {
		// The target URL travels in the dialog's button data under BaseWebClient's key.
		String url = buttonData.getString(BaseWebClient.EXTERNAL_URL);
		UrlHandler.openDefaultActivity(this, url);
		dialogFragment.dismiss();
	}

	@Override
	public void onNegativeBtnClicked(BaseDialogFragment dialogFragment,
			Bundle buttonData) {
		dialogFragment.dismiss();
	}

	@Override
	public void onNeutralBtnClicked(BaseDialogFragment dialogFragment,
			Bundle buttonData) {

	}

	/**
	 * A {@link android.os.AsyncTask} to download a file in background.
	 */
	private static class DownloadResourceTask extends
			DialogSafeAsyncTask<String, Void, Boolean> {

		private static final String COOKIE_PROPERTY = "Cookie";
		/**
		 * Serves as both the cache subdirectory and the file's base name, so each download
		 * overwrites cache/temp/temp.<extension> for its type.
		 */
		private static final String TEMP_FILE_NAME = "temp";
		/**
		 * Must match a FileProvider authority declared for the app, or getUriForFile throws.
		 */
		private static final String FILE_PROVIDER_AUTHORITY = "com.veltatia.coned.files";
		private static final String TAG = DownloadResourceTask.class
				.getSimpleName();
		/**
		 * Set in doInBackground and read in onPostExecute to build the content URI.
		 */
		private File file;
		private String mimeType;

		public DownloadResourceTask(int progressDialogId, WebBasedActivity activity) {
			super(progressDialogId, activity);
		}

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(String... params) {
			// Params are URL, MIME type and cookies, in that order; cookies may be null or empty,
			// in which case no Cookie header is sent.
			if (params == null || params.length != 3) {
				throw new IllegalArgumentException(
						"Incorrect usage of task: URL, mimeType and cookies must be provided.");
			}
			String url = params[0];
			mimeType = params[1];
			String cookies = params[2];

			InputStream input = null;
			FileOutputStream output = null;

			try {
				// create connection
				URL conUrl = new URL(url);
				URLConnection connection = conUrl.openConnection();
				if (!TextUtils.isEmpty(cookies)) {
					connection.setRequestProperty(COOKIE_PROPERTY, cookies);
				}
				connection.connect();

				// create temp file in the app's private cache; the viewer reads it through the
				// file provider
				String extension = MimeTypeMap.getSingleton()
						.getExtensionFromMimeType(mimeType);
				// For a MIME type MimeTypeMap does not know, extension is null and the name
				// becomes "temp.null".
				String fileName = TEMP_FILE_NAME + "." + extension;
				File dir = new File(activity.getCacheDir(), TEMP_FILE_NAME);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				file = new File(dir, fileName);

				// write file content
				output = new FileOutputStream(file);

				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				byte data[] = new byte[1024];
				int count;
				input = connection.getInputStream();
				while ((count = input.read(data)) > 0) {
					output.write(data, 0, count);
				}

				return new AsyncTaskResult<Boolean>(true);
			} catch (Exception e) {
				// Any failure, such as a malformed URL or an I/O error, is returned as an error
				// result rather than thrown, and onPostExecute turns it into a toast.
				return new AsyncTaskResult<Boolean>(e);
			} finally {
				// Each stream is closed separately so a failure on one does not skip the other;
				// close errors are only logged.
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						L.e(TAG, e.getMessage(), e);
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						L.e(TAG, e.getMessage(), e);
					}
				}
			}
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			WebBasedActivity activity = (WebBasedActivity) this.activity;
			// A null activity or a cancelled task skips the result, but super.onPostExecute still
			// runs.
			if (activity != null) {
				if (!isCancelled()) {
					Exception error = result.getError();
					if (error == null) {
						// load intent

						Intent intent = new Intent();
						// A content URI with a read grant lets the viewer open a file stored in
						// the app's private cache.
						intent.setDataAndType(FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file), mimeType);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						List<?> list = activity.getPackageManager()
								.queryIntentActivities(intent,
										PackageManager.MATCH_DEFAULT_ONLY);
						// With at least one matching viewer it starts directly; otherwise a
						// chooser is shown.
						if (list.size() > 0) {
							activity.startActivity(intent);
						} else {
							activity.startActivity(Intent.createChooser(intent,
									activity
											.getString(R.string.choose_application_msg)));
						}
					} else {
						Toast.makeText(activity.getApplicationContext(),
								R.string.file_download_failed_msg,
								Toast.LENGTH_SHORT).show();
					}

					// Cleared only after a result is handled, so the progress dialog's Back
					// handler no longer has a finished task to cancel.
					activity.asyncTask = null;
				}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Defines the actions and their action names.
	 */
	enum Actions {

		/**
		 * EMAIL and UNKNOWN keep a null name, so getActionByName never matches them by name; EMAIL
		 * comes only from the email check and UNKNOWN only as the fallback.
		 */
		CURRENT_ACCOUNT_BALANCE("current_acc_balance"), UPDATE_ACCOUNT_INFO(
				"update_acc_info"), GAS_SAFETY("gas_safety"), ELECTRIC_SAFETY(
				"electric_safety"), CPSC_GOV("cpsc.gov"), REPORT_PROBLEM(
				"report_problem"), CHECK_STATUS("check_status"), EMAIL_EGS(
				"email_egs"), EMAIL(), UNKNOWN();

		private String actionName;

		private Actions(String actionName) {
			this.actionName = actionName;
		}

		private Actions() {

		}

		public String getActionName() {
			return actionName;
		}

		/**
		 * Exact, case-sensitive names are tried first; e.g. "cpsc.gov" returns CPSC_GOV before the
		 * email pattern is checked.
		 */
		public static Actions getActionByName(String actionName) {
			Actions[] values = Actions.values();
			for (Actions action : values) {
				if (actionName.equals(action.actionName)) {
					return action;
				}
			}
			if (validateEmail(actionName)) {
				return EMAIL;
			}
			return UNKNOWN;
		}

		private static boolean validateEmail(String email) {
			// Compiled again on every call, with CASE_INSENSITIVE so lowercase top-level labels
			// match.
			Pattern p = Pattern.compile(EMAIL_REGEXP, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(email);
			return m.matches();
		}
	}
}

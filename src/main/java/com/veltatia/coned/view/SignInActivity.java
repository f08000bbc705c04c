/*
 * Shows a sign-in form that a radio group and ViewSwitcher can swap for a WebView holding the
 * registration page. A valid sign-in runs a LoginTask, which fetches and parses a Login response
 * in the background. Its onPostExecute then does one of four things: opens the activity class
 * passed in the intent, offers an account list whose choice runs a second LoginTask, shows a
 * reset-password dialog, or shows an error dialog. Geolocation requests from the WebView go
 * through runtime permission checks, and the pending origin and callback are held in fields until
 * the result arrives. The last login response, WebView state and permission-prompt state are saved
 * to and restored from the instance bundle.
 */
package com.veltatia.coned.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ViewSwitcher;

import com.veltatia.coned.R;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.dialog.AlertDialogFragment;
import com.veltatia.coned.core.dialog.BaseDialogFragment;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.permissions.PermissionHelper;
import com.veltatia.coned.core.permissions.PermissionUtils;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.core.web.BaseWebChromeClient;
import com.veltatia.coned.core.web.BaseWebClient;
import com.veltatia.coned.core.web.UrlHandler;
import com.veltatia.coned.model.Account;
import com.veltatia.coned.model.Login;
import com.veltatia.coned.view.base.BaseActivity;

import java.net.URLEncoder;
import java.util.List;

/**
 * Activity for displaying Sign-in UI
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener, BaseWebChromeClient.GeolocationPermissionsListener,
        AccountsDialog.AccountsDialogListener, AlertDialogFragment.AlertDialogListener {
	
	/**
	 * Intent extra key for the Class of the activity to start after a single-account login;
	 * onCreate reads it back as a Serializable.
	 */
	public static final String NEXT_ACTIVITY_EXTRA = "next_activity_extra";
	/**
	 * Dialog id given to AccountsDialog when a login response carries an account list.
	 */
	public static final int OPEN_ACCOUNTS_LIST_DIALOG_ID = 223;
	/**
	 * Bundle key for the Login response, used both in saved instance state and in the
	 * reset-password dialog's arguments that onPositiveBtnClicked reads back.
	 */
	public static final String LOGIN_RESPONSE_KEY = "login_key";

	private Class<?> nextActivityClass;
	private EditText username;
	private EditText password;
	/**
	 * Most recent login task, replaced on each sign-in or account choice; the auth progress
	 * dialog's back key cancels it.
	 */
	private LoginTask asyncTask;
	private ViewSwitcher switcher;
	private RadioGroup radioGroup;
	private WebView webView;
	/**
	 * True until the registration page is first loaded in this instance; it decides between
	 * reloading the WebView and loading the new-user URL.
	 */
	private boolean isFirstStart;
	private PermissionHelper permissionHelper;
	private BaseWebChromeClient webChromeClient;
	/**
	 * The pending WebView geolocation request is held here and in origin until
	 * invokeGeolocationCallback answers it and clears both.
	 */
	private GeolocationPermissions.Callback geolocationCallback;
	private String origin;
	/**
	 * Last login response that was not a password reset; it survives recreation through the saved
	 * state.
	 */
	private Login loginResponse;

	/**
	 * Request code that onRequestPermissionsResult matches to route the location result to the
	 * pending geolocation callback.
	 */
	private static final int LOCATION_PERMISSION_RQ = 201;
	private static String[] PERMISSION_LOCATION = {
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_screen);

		// remove the old auth progress dialog, it is not restored
		removeDialog(R.id.auth_progress_dialog);

		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Get Next Activity class from the intent
		Intent intent = getIntent();
		// This is null if the caller set no extra; it is used only later, to build the
		// next-activity intent.
		nextActivityClass = (Class<?>) intent.getSerializableExtra(NEXT_ACTIVITY_EXTRA);

		username = findViewById(R.id.username);
		password = findViewById(R.id.password);

		// Setting the default typeface before the transformation keeps the masked password field
		// in the same font as the other fields.
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());
		switcher = findViewById(R.id.switcher);
		// Sizes the switcher by its visible child only, so the form and the WebView are not forced
		// to one height.
		switcher.setMeasureAllChildren(false);

		// Setup sign-in form links
		findViewById(R.id.link_forgot_password).setOnClickListener(this);
		findViewById(R.id.link_forgot_username).setOnClickListener(this);
		findViewById(R.id.link_why_register).setOnClickListener(this);
		findViewById(R.id.link_level_payment_information).setOnClickListener(this);
		findViewById(R.id.link_special_services_information).setOnClickListener(this);
		findViewById(R.id.link_contact_us).setOnClickListener(this);

		radioGroup = findViewById(R.id.radio_group);

		webView = findViewById(R.id.webview);

		// A null bundle means a fresh start rather than a recreation.
		isFirstStart = savedInstanceState == null;

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every change of the checked button flips the switcher between the form and the
				// WebView.
				switcher.showNext();

				if (checkedId == R.id.register) {
					// Choosing register hides the radio group, so it can't be used again to switch
					// back to the form.
					radioGroup.setVisibility(View.GONE);
					// After a recreation with restored WebView history, a reload keeps the
					// restored page. Otherwise the new-user URL is loaded and the flag cleared, so
					// later selections reload instead.
					if (!isFirstStart && webView.canGoBack()) {
						webView.reload();
					} else {
						webView.loadUrl(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.NEW_USER_MW_URL));
						isFirstStart = false;
					}
				}
			}
		});

		if (savedInstanceState != null) {
			// Reads back the response that onSaveInstanceState stored under the same key.
			loginResponse = (Login) savedInstanceState.get(LOGIN_RESPONSE_KEY);
		}

		findViewById(R.id.btn_sign_in).setOnClickListener(this);

		// The web client gets the two dialog ids that onCreateDialog builds, one for page loading
		// and one for load failure.
		webView.setWebViewClient(new BaseWebClient(this, R.id.progress_dialog, R.id.web_page_failed_dialog));
		webChromeClient = new BaseWebChromeClient(this);

		webView.setWebChromeClient(webChromeClient);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On KitKat and newer, cached pages are used even when stale, and the network is used
			// only on a cache miss.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		// Geolocation permissions granted inside pages are stored under the app's files directory.
		webSettings.setGeolocationDatabasePath(getFilesDir().getAbsolutePath());
		// Restores the history saved by onSaveInstanceState, which the register branch's canGoBack
		// check relies on.
		webView.restoreState(savedInstanceState);

		// Restores whether a location prompt was already on screen, so
		// onGeolocationPermissionsRequired does not prompt a second time after recreation.
		permissionHelper = new PermissionHelper(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// Back walks the registration WebView's history first and leaves the screen only when the
		// form is shown or no history remains.
		if ((radioGroup.getCheckedRadioButtonId() == R.id.register) && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches this activity from the chrome client so later geolocation requests don't reach
		// a destroyed activity.
		webChromeClient.setGeolocationPermissionsListener(null);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// When the restored selection is register, the switcher is flipped to the WebView to match
		// it.
		if (radioGroup.getCheckedRadioButtonId() == R.id.register) {
			switcher.showNext();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history, the prompt flag and the last login response are saved here and read
		// back in onCreate.
		webView.saveState(outState);
		permissionHelper.saveState(outState);
		outState.putSerializable(LOGIN_RESPONSE_KEY, loginResponse);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_sign_in: {
				String usernameString = username.getText().toString();
				String passwordString = password.getText().toString();

				// Both fields must be non-empty. The user name must also be at least 8 ASCII
				// letters or digits: "abc12345" passes, while "abc1234" (7 characters) or
				// "abc_12345" shows the incorrect-username dialog.
				if (!TextUtils.isEmpty(usernameString) && !TextUtils.isEmpty(passwordString)) {
					if (usernameString.length() < 8
							|| !usernameString.matches("[a-zA-Z0-9]+")) {
						showDialog(R.id.incorrect_username_dialog);
					} else {
						// Clear user session before starting a new one.
						ConEdApplication application = (ConEdApplication) getApplication();
						// Any existing session is ended before the new login starts.
						application.getSessionManager().endUserSession();

						// The true flag makes the task post the query rather than issue a plain
						// request.
						asyncTask = new LoginTask(R.id.auth_progress_dialog, this, true);
						// The configured login URL is a format string that takes the URL-encoded
						// user name and then the password.
						String loginUrl = String.format(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.LOGIN_ALT_WS_URL),
								URLEncoder.encode(usernameString), URLEncoder.encode(passwordString));
						asyncTask.execute(loginUrl);
					}
				} else {
					showDialog(R.id.empty_username_password_dialog);
				}
				break;
			}
			
			// Each information link opens a web-based screen for its configured URL, all with the
			// same false argument.
			case R.id.link_forgot_username: {
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.FORGOT_USER_MW_URL), false);
				break;
			}
			
			case R.id.link_forgot_password: {
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.FORGOT_PASSWORD_MW_URL), false);
				break;
			}

			case R.id.link_why_register: {
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.WHY_REGISTER_MW_URL), false);
				break;
			}

			case R.id.link_level_payment_information: {
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.LEVEL_PAYMENT_MW_URL), false);
				break;
			}

			case R.id.link_special_services_information: {
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.SPECIAL_SERVICES_MW_URL), false);
				break;
			}

			case R.id.link_contact_us: {
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.CONTACT_US_MW_URL), false);
				break;
			}
			
			default:
				break;
		}
	}

	@Override
	public void onGeolocationPermissionsRequired(String origin, GeolocationPermissions.Callback callback) {
		this.origin = origin;
		this.geolocationCallback = callback;

		// When no prompt is on screen and the utility reports the permission available, the page
		// is allowed at once. Otherwise the flag is set and the answer waits for
		// onRequestPermissionsResult.
		if (!permissionHelper.isRequestPermissionsDisplayed()
				&& PermissionUtils.verifyPermissionsAndShowPromptIfNeeded(this, getString(R.string.permission_location_rationale_get_address),
					LOCATION_PERMISSION_RQ, PERMISSION_LOCATION)) {
			invokeGeolocationCallback(true);
		}
		else {
			permissionHelper.setRequestPermissionsDisplayed(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (LOCATION_PERMISSION_RQ == requestCode) {
			// The prompt flag is cleared before the answer so the next geolocation request can
			// prompt again.
			permissionHelper.setRequestPermissionsDisplayed(false);

			invokeGeolocationCallback(PermissionUtils.checkPermissionResults(grantResults));

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void invokeGeolocationCallback(boolean allowed) {
		if(geolocationCallback!=null) {
			// The false argument asks the WebView not to retain the decision. The fields are then
			// cleared, so a later result can't invoke the same callback twice.
			geolocationCallback.invoke(origin, allowed, false);
			geolocationCallback = null;
			origin = null;
		}
	}

	@Override
	public void onItemAccountChoosen(BaseDialogFragment f, List<Account> accounts, int position) {
		// The chosen account's next-step URL is fetched with a plain request, and its result goes
		// through the same onPostExecute branches as the first login.
		asyncTask = new LoginTask(R.id.auth_progress_dialog, this, false);
		String loginUrl = accounts.get(position).getNextStepWsUrl();
		asyncTask.execute(loginUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case R.id.progress_dialog: {
				// Page-load progress dialog used by the web client. Back stops the WebView load,
				// search is swallowed, and no other way of cancelling it exists.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.setMessage(getString(R.string.loading_dialog_body));

				pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								webView.stopLoading();
								return true;

							case KeyEvent.KEYCODE_SEARCH:
								return true;

							default:
								return false;
						}
					}
				});

				dialog = pd;
				break;
			}

			case R.id.empty_username_password_dialog: {
				dialog = createAuthError(R.string.empty_credentials_dialog);
				break;
			}

			case R.id.incorrect_username_dialog: {
				dialog = createAuthError(R.string.incorrect_username_dialog);
				break;
			}

			case R.id.auth_progress_dialog: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.setMessage(getString(R.string.loading_dialog_body));

				pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
								// Back cancels the running login, if any, and removes the dialog
								// so it is rebuilt fresh the next time it is shown.
								if (asyncTask != null) {
									asyncTask.cancel(true);
								}
								removeDialog(R.id.auth_progress_dialog);
								return true;
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								return false;
						}
					}
				});

				dialog = pd;
				break;
			}

			case R.id.couldnt_contact_server_dialog: {
				dialog = createAuthError(R.string.server_error_occured_dialog_body);
				break;
			}

			case R.id.web_page_failed_dialog: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.unable_to_load_web_page_dialog_body);
				builder.setTitle(R.string.unable_to_load_web_page_dialog_header);
				builder.setCancelable(true);
				builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog = builder.create();
				break;
			}

			default:
				// All other ids fall through to the base activity.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void handleNetworkAppeared() {
		// do nothing
	}

	private void handleDataException(DataException error) {
		// Every data error, whatever its cause, shows the same could-not-contact-server dialog.
		showDialog(R.id.couldnt_contact_server_dialog);
	}

	private Dialog createAuthError(int resId) {
		return createAuthError(getString(resId));
	}

	private Dialog createAuthError(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(text);
		builder.setTitle(R.string.auth_failed_dialog_header);
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	@Override
	public void onDialogCanceled(BaseDialogFragment f) {
		// do nothing
	}

	@Override
	public void onDialogDismissed(BaseDialogFragment f) {
		// do nothing
	}

	@Override
	public void onPositiveBtnClicked(BaseDialogFragment f, Bundle savedBundle) {
		// The reset-password dialog carries the Login response in its arguments. When it is
		// absent, the bundle's BaseWebClient.EXTERNAL_URL string is opened instead.
		Login loginResponse = (Login) savedBundle.getSerializable(LOGIN_RESPONSE_KEY);

		UrlHandler.openDefaultActivity(this, loginResponse != null ? loginResponse.getUrlToOpen() : savedBundle.getString(BaseWebClient.EXTERNAL_URL));
	}

	@Override
	public void onNegativeBtnClicked(BaseDialogFragment f, Bundle savedBundle) {
		// do nothing
	}

	@Override
	public void onNeutralBtnClicked(BaseDialogFragment f, Bundle savedBundle) {
		// do nothing
	}

	/**
	 * Async Task for Login request
	 */
	private static class LoginTask extends DialogSafeAsyncTask<String, Void, Login> {
		private String url;
		private String response;
		/** Whether the URL's query holds the user name and password, which go in a POST body instead. */
		private final boolean credentials;

		/**
		 * dialogId and the activity are handed to the base task; credentials selects the request
		 * type in doInBackground.
		 */
		public LoginTask(int dialogId, SignInActivity activity, boolean credentials) {
			super(dialogId, activity);
			this.credentials = credentials;
		}

		@Override
		protected AsyncTaskResult<Login> doInBackground(String... params) {
			AsyncTaskResult<Login> result;

			// Exactly one URL must be passed; any other count throws before a request is made.
			if (params == null || params.length != 1) {
				throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
			}
			
			url = params[0];

			try {
				IDataClient dataClient = credentials ? new HttpDataClient().postQuery() : new HttpDataClient();
				IParser parser = new JsonParser();
				response = dataClient.getData(url);
				Login loginResponse = parser.getLoginResponse(response);
				// A response with an account list is stored under a different preference than one
				// without.
				if (loginResponse.getAccounts() != null) {
					PreferencesHelper.getInstance().setLoginResponseAccts(response);
				} else {
					PreferencesHelper.getInstance().setLoginResponse(response);
				}

				result = new AsyncTaskResult<>(loginResponse);
			} catch (DataException e) {
				// Data errors are returned as the result instead of thrown, so onPostExecute
				// handles them on the main thread.
				result = new AsyncTaskResult<>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Login> result) {

			// The activity is null once it has gone, and then only the base post-execute runs.
			SignInActivity activity = (SignInActivity) this.activity;

			if (activity != null) {
				DataException error = (DataException) result.getError();
				if (error == null) {
					Login response = result.getResult();
					// A resetPassword status takes precedence over errors and accounts. It shows a
					// fragment dialog with the server's message and button text, passes the
					// response in the arguments for onPositiveBtnClicked, and leaves loginResponse
					// unchanged.
					if ("resetPassword".equals(response.getStatus())) {
						Bundle args = new Bundle();
						args.putSerializable(LOGIN_RESPONSE_KEY, response);

						AlertDialogFragment dialog = AlertDialogFragment.newInstance(
								R.id.reset_password_dialog,
								null,
								response.getMessage(),
								response.getButtonValue(),
								null,
								null,
								true,
								args);

						BaseDialogFragment.showDialog(activity.getSupportFragmentManager(), dialog);
					} else {
						activity.loginResponse = response;
						if (response.getError() == null) {
							// With no error and no accounts, the session starts, the next activity
							// opens and this screen finishes. With accounts, AccountsDialog lets
							// the user pick one and calls back onItemAccountChoosen.
							if (response.getAccounts() == null) {
								Intent startNextActivity = new Intent(
										activity.getApplicationContext(),
										activity.nextActivityClass);
								((ConEdApplication)activity.getApplication()).getSessionManager().startUserSession();
								activity.startActivity(startNextActivity);
								activity.finish();
							} else {
								AccountsDialog dialog = AccountsDialog.newInstance(OPEN_ACCOUNTS_LIST_DIALOG_ID, response);
								BaseDialogFragment.showDialog(activity.getSupportFragmentManager(), dialog);
							}
						} else {
							Bundle bundle = new Bundle();
							bundle.putCharSequence(DIALOG_MESSAGE_KEY, response.getError());
							// A server-reported error clears the password field and shows the
							// error text in the warning dialog.
							activity.password.setText("");
							activity.showDialog(R.id.warning_dialog, bundle);
						}
					}
				} else {
					activity.handleDataException(error);
				}
			}
			// This runs last, after the activity has acted on the result.
			super.onPostExecute(result);
		}
	}
}

/*
 * Builds the home screen's navigation buttons and routes each tap to a native screen, a web page
 * from the URL preferences, or a sign-in screen when the target needs a session. The sign-out
 * button tracks the shared SessionManager: onResume sets its visibility and registers the handler,
 * and onPause unregisters it. On builds pointing at a dev URL set, a label shows the current
 * server and a dialog swaps URL sets and relaunches the app. The electric-service-problem button,
 * in "native" mode, runs ReportOutageInitializationTask, whose background parse picks one of three
 * outage screens in onPostExecute.
 */
package com.veltatia.coned.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veltatia.coned.R;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.session.SessionManager;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.CurrentServerChecker;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.core.web.UrlHandler;
import com.veltatia.coned.model.ElectricServiceProblemAccountPhoneResponse;
import com.veltatia.coned.model.ElectricServiceProblemAddressConfiramationResponse;
import com.veltatia.coned.model.ElectricServiceProblemInitializationResponse;
import com.veltatia.coned.model.ElectricServiceProblemParam;
import com.veltatia.coned.model.InputGroup;
import com.veltatia.coned.view.base.BaseDataReceivingActivity;
import com.veltatia.coned.view.outage.ElecricServiceProblemConfirmActivity;
import com.veltatia.coned.view.outage.ElectricServiceProblemSelectTypeActivity;
import com.veltatia.coned.view.outage.ElectricServiceProblemStartActivity;

import java.io.Serializable;

/**
 * application main activity
 * 		currently just holds current navigation paths
 */
public class HomeActivity extends BaseDataReceivingActivity implements View.OnClickListener {
	
	/**
	 * Compared case-insensitively with the account-phone response status; a match means the server
	 * rejected the request and no outage screen is opened.
	 */
	public static final String ERROR_SERVER	  = "error";
	
	private SessionManager sessionManager;
	private Handler sessionListener;
	private Button signOutBtn;
	private Button changeServerBtn;
	
	public static final String RESPONSE = "response";
	public static final String EXTRA_OPEN_URL = "open_url";
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * 	performs initial setup
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.home_screen);
		
		sessionManager = ((ConEdApplication) getApplication()).getSessionManager();

		// Handler passed to the SessionManager; only a message whose what is 100 is acted on, and
		// it hides the sign-out button and shows the logged-out toast.
		sessionListener = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 100) {
					handleSignOut();
				}
			}
		};
		
        findViewById(R.id.btn_my_account).setOnClickListener(this);
        findViewById(R.id.btn_auth_payment_agents).setOnClickListener(this);
        findViewById(R.id.btn_contact_us).setOnClickListener(this);
        findViewById(R.id.btn_electric_outage_status).setOnClickListener(this);
        findViewById(R.id.btn_electric_service_problem).setOnClickListener(this);
        findViewById(R.id.btn_outage_map).setOnClickListener(this);
        findViewById(R.id.btn_gas_steam_emergency).setOnClickListener(this);
        findViewById(R.id.btn_co_safety).setOnClickListener(this);
        findViewById(R.id.btn_meter_reading).setOnClickListener(this);
        signOutBtn = findViewById(R.id.btn_sign_out);
        signOutBtn.setOnClickListener(this);
        changeServerBtn = findViewById(R.id.btn_change_server);
        changeServerBtn.setOnClickListener(this);
        
        // Server switching is offered only when the current URLs are dev URLs. The label reads the
        // staging button text when the stored URL path equals dev_nat_urls_path, and the
        // production button text otherwise.
        if (CurrentServerChecker.isDevUrl(this)) {  
        	changeServerBtn.setVisibility(View.VISIBLE);
        	findViewById(R.id.env_label).setVisibility(View.VISIBLE);
        	String urlStr = PreferencesHelper.getInstance().getCurrentUrls(this);
        	String serverBtnStr = urlStr.equals(getString(R.string.dev_nat_urls_path)) ? 
        			getString(R.string.stag_server_button) : getString(R.string.prod_server_button);       	
        	((TextView) findViewById(R.id.env_label)).setText(String.format(getString(R.string.env_label), serverBtnStr));
        }

        // A caller can start this activity with an EXTRA_OPEN_URL extra; a non-empty value is
        // handed to UrlHandler right after setup, so home stays underneath the opened screen.
        String url = getIntent().getStringExtra(EXTRA_OPEN_URL);
        /*
         * opens the requested url
         */
        if (!TextUtils.isEmpty(url)) {
        	UrlHandler.openDefaultActivity(this, url);       	
		}
	}
	
 
	/**
	 * Updates only the UI; callers must end the session themselves first, as the sign-out and
	 * restart paths do.
	 */
	private void handleSignOut() {
		signOutBtn.setVisibility(View.GONE);
		Toast.makeText(getApplicationContext(), getString(R.string.logged_out_message), Toast.LENGTH_LONG).show();
	}
	
	
	@Override
	protected void onResume() {		
		super.onResume();		
		// Visibility is refreshed on every resume because the session may have started or ended
		// while another screen was in front.
		if (sessionManager.hasSession()) {
			signOutBtn.setVisibility(View.VISIBLE);
		} else {
			signOutBtn.setVisibility(View.GONE);
		}
		// Registered here and removed in onPause, so sign-out messages reach this handler only
		// while the activity is in the foreground.
		sessionManager.registerListener(sessionListener);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		sessionManager.unregisterListener(sessionListener);
	}
	
	/* 
	 * (non-Javadoc)
	 * 	onClick method for navigation options
	 * 		handles routing & internal login requirements
	 * 		called from UI
	 */
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_my_account:
				startSessionBasedActivity(MyAccountHomeActivity.class);
				break;
				
			case R.id.btn_auth_payment_agents:
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.AUTHORIZE_PAYMENT_MW_URL), false);
				break;
				
			case R.id.btn_contact_us:
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.CONTACT_US_MW_URL), false);
				break;
				
			case R.id.btn_electric_outage_status:
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.ELECTRIC_OUTAGE_STATUS_MW_URL), false);
				break;
				
			case R.id.btn_electric_service_problem:		

				String mode = PreferencesHelper.getInstance().getElectricServiceMode(this);				
				// Any mode other than "native", including null, falls through to the web version
				// of the page.
				if ("native".equals(mode)) {
					asyncTask = new ReportOutageInitializationTask(R.id.progress_dialog, this);
					// The service URL is a format string whose placeholder is filled with the env
					// string resource before the task fetches it.
					asyncTask.execute(String.format(PreferencesHelper.getInstance().
							getUrl(ConEdUrlKeys.REPORT_OUTAGE_WS_URL), getString(R.string.env)));
				} else {
					startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.ELECTRIC_SERVICE_PROBLEM_MW_URL), false);
				}
				break;
				
			case R.id.btn_outage_map:
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.OUTAGE_MAP_EXT_URL), false);
				break;
				
			case R.id.btn_gas_steam_emergency:
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.GAS_EMERGENCY_MW_URL), false);
				break;
				
			case R.id.btn_co_safety:
				startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.CARBON_MW_URL), false);
				break;
				
			case R.id.btn_meter_reading:
				startSessionBasedActivity(MeterReadingActivity.class);
				break;

			case R.id.btn_sign_out:
				sessionManager.endUserSession();
				handleSignOut();
				break;
			
			case R.id.btn_change_server:
				// The positive button selects production URLs and the negative button selects
				// staging URLs; either choice stores the new path and then restarts the app.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    
			    builder.setPositiveButton(R.string.prod_server_button, new DialogInterface.OnClickListener() {           
		            public void onClick(DialogInterface dialog, int whichButton) {
		    				PreferencesHelper.getInstance().setCurrentUrls(getString(R.string.prod_nat_urls_path));
		    				restartApplication();
		            }
		        });
			    	    
			    builder.setNegativeButton(R.string.stag_server_button, new DialogInterface.OnClickListener() {           
		            public void onClick(DialogInterface dialog, int whichButton) {
		    				PreferencesHelper.getInstance().setCurrentUrls(getString(R.string.dev_nat_urls_path));
		    				restartApplication();
	            }
	        });
			    
			    builder.setTitle(R.string.env_choose_title);
			    
			    builder.show();
			    
			    break;
				
			default:
				break;
		}
	}
	
	/**
	 * Returning false keeps the options menu from being shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/*
	 * start an activity if session exists
	 */
	private void startSessionBasedActivity(Class<?> cls){
		// Without a session the target class travels to SignInActivity as a Serializable under
		// "next_activity_extra", so sign-in can continue to it.
		if (((ConEdApplication) getApplication()).getSessionManager().hasSession()) {
			startActivity(new Intent(this, cls));
		} else {
			startActivity(new Intent(this, SignInActivity.class).putExtra("next_activity_extra", cls));
		}
	}
	
	/**
	 * Ends the session before relaunching, so no sign-in carries over to the newly chosen server.
	 */
	private void restartApplication(){
		sessionManager.endUserSession();
		handleSignOut();
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        // CLEAR_TOP with CLEAR_TASK discards the current task, so the app starts over from its
        // launch activity after the URL set has changed.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
	}

	/**
	 * Static nested task, so it holds no implicit reference to HomeActivity. The response,
	 * accountPhoneResponse and addressConfiramationResponse fields are filled in doInBackground
	 * and read in onPostExecute, so one instance serves one run only.
	 */
	public static class ReportOutageInitializationTask extends DialogSafeAsyncTask<String, Void, ElectricServiceProblemInitializationResponse> {

		private String url;
		private String response;
		private ElectricServiceProblemAccountPhoneResponse accountPhoneResponse;
		private ElectricServiceProblemAddressConfiramationResponse addressConfiramationResponse; 
		
		public ReportOutageInitializationTask(int dialogId, BaseDataReceivingActivity activity) {
			super(dialogId, activity);
		}

		@Override
		protected AsyncTaskResult<ElectricServiceProblemInitializationResponse> doInBackground(String... params) {
			// Exactly one parameter, the service URL, is required.
			if ((params == null) || (params.length != 1))
				throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
			url = params[0];

			try {
				IDataClient dc = new HttpDataClient();
				IParser parser = new JsonParser();
				// The same JSON text is parsed into up to three model types, and the result is
				// chosen by which of them get filled.
				response = dc.getData(url);
				ElectricServiceProblemInitializationResponse initializationResponse = parser.getResponseEntity(response, ElectricServiceProblemInitializationResponse.class);
				boolean found = false;
				if (initializationResponse.getOptions() != null){
					for (InputGroup group: initializationResponse.getOptions()){
						if (group.getInputSet() != null && group.getInputSet().size() != 0){
							// Only the first entry of each input set is checked. A group whose first
							// input is ACCTNUM keeps the plain initialization response as the result.
							if (ElectricServiceProblemParam.ACCTNUM.getName().equals(group.getInputSet().get(0).getName())){
								found = true;
								break;
							}
						}
					}
				}
				else {
					// A response with no options is also read as an account-phone response.
					// Because found stays false, it is read as an address-confirmation response as
					// well, and onPostExecute then prefers the account-phone one.
					accountPhoneResponse = parser.getResponseEntity(response, ElectricServiceProblemAccountPhoneResponse.class);
				}
				// Runs when options exist but no group's first input is ACCTNUM, and also when
				// options are null.
				if (!found){
					addressConfiramationResponse = parser.getResponseEntity(response, ElectricServiceProblemAddressConfiramationResponse.class);
				}
				return new AsyncTaskResult<ElectricServiceProblemInitializationResponse>(initializationResponse);				
			} catch (DataException e) {
				// Only DataException is wrapped; any other exception escapes the task.
				return new AsyncTaskResult<ElectricServiceProblemInitializationResponse>(e);
			}
		}
		
	    @Override
	    protected void onPostExecute(AsyncTaskResult<ElectricServiceProblemInitializationResponse> res) {
	        BaseDataReceivingActivity dataReceivingActivity = (BaseDataReceivingActivity) activity;
	    	if (dataReceivingActivity != null) {
	    		// The cast holds because doInBackground stores only DataException errors.
	    		DataException e = (DataException) res.getError();
	    		if (e == null) {
	    			ElectricServiceProblemInitializationResponse response = res.getResult();
	    			Intent intent = null; 
	    			Class<?> cls = null; 
	    			Serializable resp = null;

	    			// Screen choice follows a fixed priority. With null options the account-phone
	    			// response goes to the confirm screen. With options but no ACCTNUM group the
	    			// address response goes to the select-type screen. With an ACCTNUM group
	    			// neither extra response is parsed, and the initialization response goes to
	    			// the start screen.
	    			if (accountPhoneResponse != null){
	    				if (ERROR_SERVER.equalsIgnoreCase(accountPhoneResponse.getStatus())){
	    					// The first server message is shown in the warning dialog. With no
	    					// messages the generic server-error handling runs instead, and an
	    					// empty first message shows nothing.
	    					if (accountPhoneResponse.getMessages() != null && accountPhoneResponse.getMessages().size() > 0){
	    						String message = accountPhoneResponse.getMessages().get(0);
	    						if (!TextUtils.isEmpty(message)){
	    							Bundle args = new Bundle();
	    							args.putString(DIALOG_MESSAGE_KEY, message);
	    							dataReceivingActivity.showDialog(R.id.warning_dialog, args);
	    						}
	    					} else {
	    						dataReceivingActivity.handleServerResponseException();
	    					}
	    					// The early return skips navigation, so the base cleanup must be
	    					// called here as well.
	    					super.onPostExecute(res);
	    					return;
	    				} else {
	    					resp = accountPhoneResponse;
	    					cls = ElecricServiceProblemConfirmActivity.class;
	    				}
	    			} else if(addressConfiramationResponse != null){
	    				resp = addressConfiramationResponse;
						cls = ElectricServiceProblemSelectTypeActivity.class;
	    			} else if (response != null){
	    				resp = response;
	    				cls = ElectricServiceProblemStartActivity.class;
	    			}
	    			
					intent = new Intent(dataReceivingActivity, cls);
					
					// The chosen screen receives its response object as a Serializable under the
					// RESPONSE key.
					intent.putExtra(RESPONSE, resp);
	    			dataReceivingActivity.startActivity(intent);
	    		} else {
	    			dataReceivingActivity.handleDataException(e);
	    		}
	    	}
	        
	    	super.onPostExecute(res);
	    }		
	}

	/**
	 * Home has no data of its own to load.
	 */
	@Override
	public void loadData() {
	}
}

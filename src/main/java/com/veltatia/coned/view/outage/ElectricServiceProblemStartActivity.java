/*
 * Builds a report form from the initialization response passed in the launching intent's
 * "response" extra: one inflated group per input group, a captcha image with a reload button, and
 * a footer with report and check-status buttons. Either button puts "Report" or "Check" into the
 * post data, builds a URL from it and the options, and runs a background request. A reply without
 * error opens the confirm screen for a result, while an error reply shows a warning dialog that
 * reloads the captcha when closed. The response field is shared state: the captcha task writes new
 * captcha URLs into it, and the form reset clears values in its options.
 */
package com.veltatia.coned.view.outage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltatia.coned.R;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.utils.ElectricServiceProblemUrlConstructor;
import com.veltatia.coned.model.ElectricServiceProblemAccountPhoneResponse;
import com.veltatia.coned.model.ElectricServiceProblemInitializationResponse;
import com.veltatia.coned.model.ElectricServiceProblemParam;
import com.veltatia.coned.model.InputElement;
import com.veltatia.coned.model.InputGroup;
import com.veltatia.coned.model.Option;
import com.veltatia.coned.model.ReloadCaptchaResponse;
import com.veltatia.coned.view.components.GroupItem;

import java.util.ArrayList;
import java.util.List;

public class ElectricServiceProblemStartActivity extends ElectricServiceProblemBaseActivity implements View.OnClickListener {
	/**
	 * onActivityResult reacts only to this code paired with RESULT_CANCELED.
	 */
	public static final int CONFIRM_REQUEST_CODE = 1;
	
	private static final String CHECK_VALUE = "Check";
	private static final String REPORT_VALUE = "Report";
	private static final String EMPTY_VALUE = "";
	/**
	 * Replaced with String.replace, not String.format, so each literal "%1$s" in the post data
	 * becomes the chosen action word.
	 */
	private static final String PLACEHOLDER_1 = "%1$s";
	private static final String PLACEHOLDER_2 = "%2$s";
	
	private ImageView captchaImageView;
	private EditText captchaField;
	private EditText accountNumber;	
	private LinearLayout container;
	/**
	 * Updated by each captcha reload and by clearEnteredValuesInResponse, so later requests read
	 * the latest captcha and entered values.
	 */
	private ElectricServiceProblemInitializationResponse response;
	/**
	 * Filled by addVeiwToResetList during init with the first child of each group's second child.
	 */
	private List<View> viewResetList;
	/**
	 * Only the most recently inflated group stays here, since init overwrites it on every loop
	 * pass.
	 */
	private GroupItem group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.electric_service_problem_screen);

		Bundle extras = getIntent().getExtras();
		container = findViewById(R.id.container);

		// The launching intent must carry this extra with this type, or the cast or later calls
		// fail.
		response = (ElectricServiceProblemInitializationResponse) extras.get("response");
		viewResetList = new ArrayList<View>();
		
		init(response);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case R.id.report_outage_error_dialog: {
			// Falls back to the first server message when no error message is set, so such a reply
			// needs at least one message.
			String message = baseReportOutageResponse.getErrorMessage();
			if(message == null || message.isEmpty()){
				message = baseReportOutageResponse.getMessages().get(0);
			}
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
			// Not cancelable, so only OK closes it.
			errorBuilder.setCancelable(false);
			errorBuilder.setTitle(R.string.warning_label);
			errorBuilder.setMessage(message);
			errorBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog rather than dismiss, so the next showDialog rebuilds the dialog
					// with the current reply's message instead of reusing the old one.
					removeDialog(R.id.report_outage_error_dialog);
					refreshCaptcha();
				}
			});
			dialog = errorBuilder.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}
	
	/**
	 * The captcha reload is started first; views and stored values are then cleared on the UI
	 * thread while it runs.
	 */
	private void resetFieldsAndRefreshCaptcha(){
		refreshCaptcha();
		resetViews();
		clearEnteredValuesInResponse();
	}
	
	private void refreshCaptcha() {
		asyncTask = new ReloadCaptchaTask(R.id.progress_dialog, this);
		// Uses the reload URL written back by the previous reload, if any.
		asyncTask.execute(response.getReloadCaptcha());
		// Null when no captcha group was built by init.
		if (captchaField != null) {
			captchaField.setText(EMPTY_VALUE);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.captcha_reload: {
			// Unlike refreshCaptcha, leaves the typed captcha text in place.
			asyncTask = new ReloadCaptchaTask(R.id.progress_dialog, this);
			asyncTask.execute(response.getReloadCaptcha());
			break;
		}
		case R.id.btn_report_problem: {
			asyncTask = new ReportOutageTask(R.id.progress_dialog, this);
			// The same post data template serves both buttons; only the word substituted for the
			// first placeholder differs.
			asyncTask.execute(ElectricServiceProblemUrlConstructor.createUrl(response.getPostData().replace(PLACEHOLDER_1, REPORT_VALUE), response.getOptions()));
			break;
		}
		case R.id.btn_check_status: {
			asyncTask = new ReportOutageTask(R.id.progress_dialog, this);
			asyncTask.execute(ElectricServiceProblemUrlConstructor.createUrl(response.getPostData().replace(PLACEHOLDER_1, CHECK_VALUE), response.getOptions()));
			break;
		}
		}
	}

	private void handleElectricServiceProblemAccountPhoneResponse(ElectricServiceProblemAccountPhoneResponse response) {
		Intent confirmIntent = new Intent(this, ElecricServiceProblemConfirmActivity.class);
		// An error reply is kept for the warning dialog instead of being passed on.
		if (response.hasError()){
			baseReportOutageResponse = response;
			showDialog(R.id.report_outage_error_dialog);
		}
		else{
			confirmIntent.putExtra("response", response);		
			startActivityForResult(confirmIntent, CONFIRM_REQUEST_CODE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled confirm screen resets the form and loads a new captcha; other results
		// are left to the superclass.
		if(requestCode == CONFIRM_REQUEST_CODE && resultCode == RESULT_CANCELED){
			resetFieldsAndRefreshCaptcha();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Static nested class; it reaches the screen only through the activity field inherited from
	 * DialogSafeAsyncTask.
	 */
	private static class ReloadCaptchaTask extends DialogSafeAsyncTask<String, View, ReloadCaptchaResponse>{
		private String url;
		
		public ReloadCaptchaTask(int dialogId, Activity activity) {
			super(dialogId, activity);
		}

		@Override
		protected AsyncTaskResult<ReloadCaptchaResponse> doInBackground(String... params) {
			// Exactly one URL is required; anything else throws on the background thread.
			if (params == null || params.length != 1){
				throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
			}
			url = params[0];			
			AsyncTaskResult<ReloadCaptchaResponse> result;			
			try {				
				IDataClient dataClient = new HttpDataClient();
				IParser parser = new JsonParser();
				String response = dataClient.getData(url);
				result = new AsyncTaskResult<ReloadCaptchaResponse>(parser.getResponseEntity(response, ReloadCaptchaResponse.class));
			} catch (DataException e) {
				result = new AsyncTaskResult<ReloadCaptchaResponse>(e);
			} 			
			return result;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<ReloadCaptchaResponse> result) {
			ElectricServiceProblemStartActivity activity = (ElectricServiceProblemStartActivity) this.activity;
			// With no activity the result is dropped and the base onPostExecute is skipped too,
			// unlike in ReportOutageTask.
			if (activity != null) {
				DataException error = (DataException) result.getError();
				if (error == null) {
					String url = result.getResult().getCaptchaImageUrl();
					ImageLoader.getInstance().displayImage(url, activity.captchaImageView);
					// Stores both new URLs so the next reload starts from the URL this reply
					// returned.
					activity.response.setCaptchaImageUrl(result.getResult().getCaptchaImageUrl());
					activity.response.setReloadCaptcha(result.getResult().getReloadCaptcha());
				}
				else{
					activity.handleDataException(error);
				}
				super.onPostExecute(result);
				
			}
			
		}
	}	
	
	private static class ReportOutageTask extends DialogSafeAsyncTask<String, Void, ElectricServiceProblemAccountPhoneResponse>{
		private String url;
		
		public ReportOutageTask(int dialogId, ElectricServiceProblemStartActivity activity) {
			super(dialogId, activity);
		}

		@Override
		protected AsyncTaskResult<ElectricServiceProblemAccountPhoneResponse> doInBackground(String... params) {
			if (params == null || params.length != 1){
				throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
			}
			url = params[0];			
			AsyncTaskResult<ElectricServiceProblemAccountPhoneResponse> result;			
			try {				
				IDataClient dataClient = new HttpDataClient();
				IParser parser = new JsonParser();
				String response = dataClient.getData(url);
				result = new AsyncTaskResult<ElectricServiceProblemAccountPhoneResponse>(parser.getResponseEntity(response, ElectricServiceProblemAccountPhoneResponse.class));
			} catch (DataException e) {
				result = new AsyncTaskResult<ElectricServiceProblemAccountPhoneResponse>(e);
			} 			
			return result;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<ElectricServiceProblemAccountPhoneResponse> result) {
			ElectricServiceProblemStartActivity activity = (ElectricServiceProblemStartActivity) this.activity;
			if (activity != null) {
				DataException error;
				// A server reply flagged as an error is handled here the same way
				// handleElectricServiceProblemAccountPhoneResponse would handle it.
				if ((error = (DataException) result.getError()) == null) {
					ElectricServiceProblemAccountPhoneResponse response =  result.getResult();
					if(response.hasError()){
						activity.baseReportOutageResponse = response;
						activity.showDialog(R.id.report_outage_error_dialog);
					}
					else{
						activity.handleElectricServiceProblemAccountPhoneResponse(response);
					}
				}
				else{
					activity.handleDataException(error);
				}
			}
			
			super.onPostExecute(result);
		}
		
	}	

	/**
	 * The kind of each group is judged by the name of the first element of its input set, so every
	 * input set must have at least one element.
	 */
	private void init(ElectricServiceProblemInitializationResponse response) {
		this.response = response;
		for (InputGroup inputGroup : response.getOptions()) {
			group = (GroupItem) getLayoutInflater().inflate(R.layout.electric_service_problem_group, container, false);
			group.setContextActivity(this);
			group.setInputGroup(inputGroup);
			// Runs for every group, including the zip code group that is never added to the
			// container.
			addVeiwToResetList(group);
			if (ElectricServiceProblemParam.CAPTCHA.getName().equals(inputGroup.getInputSet().get(0).getName())) {
				// The captcha image and reload button are added before the captcha group, so they
				// appear above its field.
				container.addView(getLayoutInflater().inflate(R.layout.captcha_image_reload, container, false));
				captchaImageView = findViewById(R.id.captcha_image);
				ImageLoader.getInstance().displayImage(response.getCaptchaImageUrl(), captchaImageView);
				// Looked up inside the group, not the activity, since each group holds an edit
				// text with the same id.
				captchaField = group.findViewById(R.id.report_problem_edit_text);
				findViewById(R.id.captcha_reload).setOnClickListener(this);
			}
			// The zip code group is left out of the layout but stays in the options and in the
			// reset list.
			if (ElectricServiceProblemParam.ZIPCODE.getName().equals(inputGroup.getInputSet().get(0).getName())) {
				continue;
			}
			container.addView(group);
			if (ElectricServiceProblemParam.ACCTNUM.getName().equals(inputGroup.getInputSet().get(0).getName())) {
				// A separator follows the account number group.
				container.addView(getLayoutInflater().inflate(R.layout.or, container, false));
				accountNumber = group.findViewById(R.id.report_problem_edit_text);
			}
		}
		// The footer goes last, and its buttons can only be found once it has been added.
		container.addView(getLayoutInflater().inflate(R.layout.electric_service_problem_footer, container, false));
		findViewById(R.id.btn_report_problem).setOnClickListener(this);
		findViewById(R.id.btn_check_status).setOnClickListener(this);
	}
	
	private void addVeiwToResetList(GroupItem group){
		// Only groups with exactly two children whose second child is a LinearLayout contribute;
		// the instanceof test already rules out null.
		if (group.getChildCount() == 2 && group.getChildAt(1) instanceof LinearLayout  && group.getChildAt(1) != null){
			viewResetList.add(((LinearLayout)group.getChildAt(1)).getChildAt(0));
		}
	}
	
	private void resetViews(){
		// Text fields are emptied and unfocused, spinners go back to the first item, radio buttons
		// are unchecked, and other views are left alone.
		for (View v : viewResetList){
			if (v instanceof EditText ){
				((EditText)v).setText(EMPTY_VALUE);
				v.clearFocus();
			}
			else if (v instanceof Spinner) {
				((Spinner)v).setSelection(0);
			}
			else if (v instanceof RadioButton){ 
				((RadioButton)v).setChecked(false);
			}
		}
	}
	
	private void clearEnteredValuesInResponse(){
		for (InputGroup g : response.getOptions()){
			for (InputElement e : g.getInputSet()){
				// Mirrors resetViews on the model side, so the values sent next match the cleared
				// screen.
				switch(e.getInputType()){
					case EDIT_TEXT:
						e.setValue(EMPTY_VALUE);
						break;
					case SPINNER:
						// Takes the first option's value, so a spinner element needs at least one
						// option.
						e.setValue(e.getOptions().get(0).getValue());
						break;
					case RADIO_BUTTON:
						// Other input types keep their values.
						e.setChecked(false);
				}
			}
		}
	}
}

/*
 * Shows the account home screen: an HTML text with clickable links, an e-bill sign-up button, a
 * list of information messages and a menu of web-link buttons, all built from the login response
 * stored in preferences. When an intent carries an account-number extra, the activity finds that
 * account's next-step URL in the stored accounts response and runs LoginTask to fetch it. The task
 * parses the JSON and stores the raw text back in preferences. On success the activity's login
 * response is replaced and the messages and menu are rebuilt; otherwise a warning dialog is shown
 * or the error goes to handleDataException.
 */
package com.veltatia.coned.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltatia.coned.R;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.L;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.model.Account;
import com.veltatia.coned.model.Login;
import com.veltatia.coned.model.Message;
import com.veltatia.coned.view.components.MessageItem;
import com.veltatia.coned.view.web.SessionBasedActivity;

import java.util.List;

public class MyAccountHomeActivity extends SessionBasedActivity implements View.OnClickListener {
	/**
	 * Intent extra holding the account number; it is matched as a substring of each stored
	 * account's next-step URL.
	 */
	public static final String ACCTNUM_EXTRA = "acctnum_extra";
	
	/**
	 * Response currently on screen, read from preferences in onCreate and replaced when LoginTask
	 * completes.
	 */
	private Login loginResponse;
	private LinearLayout informationView;
	private LinearLayout menuAccount;
    private String acctNum;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account_home_screen);
        loginResponse = PreferencesHelper.getInstance().getLoginResponse();
		int color = getResources().getColor(R.color.body_text);
		
		// The task started here delivers its result on the main thread after onCreate returns, so
		// the views looked up below are set before updateInformation or createAccountMenu run
		// again.
		handleNewIntent(getIntent());

		TextView textView = findViewById(R.id.links);
		Spanned fromHtml = Html.fromHtml(getString(R.string.current_account_balance_and_apdate_account_info_msg));
		textView.setText(updateLinkStyles(fromHtml, color, true, false));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		View signUpButton = findViewById(R.id.btn_sign_up_for_e_bill);
		signUpButton.setOnClickListener(this);
		
		informationView = findViewById(R.id.information_view);
		menuAccount = findViewById(R.id.menu_account);
		updateInformation();
		createAccountMenu();
	}
	
	private void createAccountMenu() {
		if (loginResponse != null) {
			List<Login.Urls> urls = loginResponse.getUrls();
			if (urls != null && !urls.isEmpty()) {
				// Clearing first keeps the child count equal to the items added in this loop,
				// which the last-item check relies on.
				menuAccount.removeAllViews();
				for (final Login.Urls menuPoint : urls) {
					LinearLayout itemView = (LinearLayout)getLayoutInflater().inflate(
							R.layout.account_buttom_item, null);
					TextView buttonText = itemView.findViewById(R.id.account_btn_lbl);
					buttonText.setText(menuPoint.getLabel());
					
					ImageLoader.getInstance().displayImage(menuPoint.getIconUrl(), (ImageView)itemView.findViewById(R.id.account_btn_image_view));
					
					itemView.findViewById(R.id.account_btn).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startWebBasedActivity(menuPoint.getUrl(), true);
						}
					});
					itemView.setTag(menuPoint.getLabel());
					// the last item has no bottom line
					if (urls.size() - menuAccount.getChildCount() == 1){
						itemView.findViewById(R.id.account_bottom_line).setVisibility(View.GONE);
					}
					menuAccount.addView(itemView);
				}
			}
		}
	}
	
	private void handleNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if(extras != null) {
			// If the intent has extras but no such key, acctNum becomes null. If it has no extras
			// at all, the previous value is kept and the same account is fetched again.
			acctNum = extras.getString(MyAccountHomeActivity.ACCTNUM_EXTRA);
		}
		if(acctNum != null) {
			String nextStepWsUrl = null;
			Login accountsResponse = PreferencesHelper.getInstance().getLoginResponseAccts();
			if(accountsResponse != null && accountsResponse.getAccounts() != null) {
				for(Account account : accountsResponse.getAccounts()) {
					// The first account whose URL contains the number wins, so an account number
					// that is part of a longer one can match the wrong account.
					if(account.getNextStepWsUrl() != null && account.getNextStepWsUrl().contains(acctNum)) {
						nextStepWsUrl = account.getNextStepWsUrl(); 
						break;
					}
				}
			} 
			
			// With no match, nothing is fetched and the screen keeps showing the stored login
			// response.
			if(nextStepWsUrl != null){
				asyncTask = new LoginTask(R.id.progress_dialog, this);
				asyncTask.execute(nextStepWsUrl);
			}
		}			
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is handled before the superclass sees it, and it can start a fresh
		// LoginTask on the existing activity.
		handleNewIntent(intent);
		super.onNewIntent(intent);
	}
		
	private void updateInformation() {
		informationView.removeAllViews();
		// Each message is inflated with attachToRoot false and then added, so layout params come
		// from informationView without adding it twice.
		for(Message singleMessage : loginResponse.getInformationNew()) {
			MessageItem mi = (MessageItem) getLayoutInflater().inflate(R.layout.message, informationView, false);
			mi.setMessage(singleMessage, false);
			informationView.addView(mi);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_sign_up_for_e_bill:
				startWebBasedActivity(PreferencesHelper.getInstance()
						.getUrl(ConEdUrlKeys.EBILLING_WS_URL), true);
				break;
		}
	}

	@Override
	public void handleNetworkAppeared() {
		// no need to do anything here;
	}

	/**
	 * Static so it holds the activity only through the base task's activity reference, which
	 * onPostExecute checks for null.
	 */
	private static class LoginTask extends DialogSafeAsyncTask<String, Void, Login> {

		private String url;
		private String response;
		
		public LoginTask(int dialogId, MyAccountHomeActivity activity) {
			super(dialogId, activity);
		}

		@Override
		protected AsyncTaskResult<Login> doInBackground(String... params) {
			// Exactly one URL is accepted. Any other count throws instead of returning an error
			// result.
			if (params != null && params.length == 1) {
				url = params[0];
				Login result;
				AsyncTaskResult<Login> toReturn;
				
				IDataClient client = new HttpDataClient();
				IParser parser = new JsonParser();
				try {
					response = client.getData(url);
					result = parser.getLoginResponse(response);
					// A response listing accounts replaces the stored accounts response; any other
					// response replaces the stored login response. The raw JSON string is saved in
					// both cases.
					if(result.getAccounts() != null)
						PreferencesHelper.getInstance().setLoginResponseAccts(response);
					else
						PreferencesHelper.getInstance().setLoginResponse(response);
						
					toReturn = new AsyncTaskResult<Login>(result);
				} catch (DataException e) {
					toReturn = new AsyncTaskResult<Login>(e);
				}
				
				return toReturn;
			}
			throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Login> result) {
			MyAccountHomeActivity host = (MyAccountHomeActivity)this.activity;
			if (host != null) {
				// Only DataException is caught in doInBackground, so the error is either that type
				// or null.
				DataException error = (DataException) result.getError();
				if (error == null) {
					Login loginResponse = result.getResult();
					// The new response replaces the field even when it carries an error; without
					// one, the information view and the account menu are rebuilt from it.
					host.loginResponse = loginResponse;
					L.i("login",loginResponse.toString());
					if(loginResponse.getError() == null) {
						
						host.updateInformation();
						host.createAccountMenu();
					}else {
						Bundle bundle = new Bundle();
						bundle.putCharSequence(DIALOG_MESSAGE_KEY, loginResponse.getError());
						host.showDialog(R.id.warning_dialog, bundle);
					}
				} else {
					host.handleDataException(error);
				}
			}
			super.onPostExecute(result);
		}
	}
}

/*
 * Shows the account and address details from an ElectricServiceProblemAccountPhoneResponse taken
 * from the launching intent, then lets the user confirm or call. init rebuilds the container's
 * views and adds either a yes/no footer or an ok/call footer. Yes runs ReportOutageTask against
 * the response's yes URL; its onPostExecute then redraws this screen through
 * showNoRecordForLocation or init, shows the base class's error dialog, or opens the next screen
 * with the new response. The response and phoneNumber fields, set in init, are read later by
 * onClick and by the task.
 */
package com.veltatia.coned.view.outage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.veltatia.coned.R;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.web.UrlHandler;
import com.veltatia.coned.model.ElectricServiceProblemAccountPhoneResponse;
import com.veltatia.coned.model.ElectricServiceProblemAddressConfiramationResponse;
import com.veltatia.coned.model.Message;
import com.veltatia.coned.view.components.HtmlContentItem;
import com.veltatia.coned.view.components.HtmlContentItem.OnLinkClickListener;
import com.veltatia.coned.view.components.MessageItem;

public class ElecricServiceProblemConfirmActivity extends ElectricServiceProblemBaseActivity implements
		OnClickListener {
	public static final String RESPONSE = "response";

	private LinearLayout container;
	private ElectricServiceProblemAccountPhoneResponse response;
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electric_service_problem_screen);

		container = findViewById(R.id.container);

		// The extras must hold the response under RESPONSE; getExtras() and the cast rely on the
		// launching screen having put it there.
		response = (ElectricServiceProblemAccountPhoneResponse) getIntent().getExtras().get(RESPONSE);
		init(response);
	}

	private void init(ElectricServiceProblemAccountPhoneResponse response) {
		// init runs again when the report task redraws the screen with server messages, so old
		// views are cleared first; otherwise rows would pile up and findViewById below could bind
		// the earlier footer's buttons.
		container.removeAllViews();
		this.response = response;

		boolean isPhone = false;

		MessageItem headerGroup = (MessageItem) getLayoutInflater().inflate(R.layout.message, container, false);
		// The first entry of the account list becomes the header row, so the list is expected to
		// be non-empty.
		headerGroup.setMessage(response.getAccount().get(0), true);
		container.addView(headerGroup);

		container.addView(getLayoutInflater().inflate(R.layout.divider, container, false));

		if (response.getAddress().getSubTitle() != null) {
			Message message = new Message();
			message.setContent(response.getAddress().getSubTitle());

			MessageItem group = (MessageItem) getLayoutInflater().inflate(R.layout.message, container, false);
			group.setMessage(message, true);

			container.addView(group);
		}

		// Each address message becomes a row. When several messages carry phones the last one
		// wins: with messages holding phones [a] and then [b], phoneNumber ends as b.
		for (Message message : response.getAddress().getContent()) {
			MessageItem group = (MessageItem) getLayoutInflater().inflate(R.layout.message, container, false);

			if (message.getPhones() != null && !message.getPhones().isEmpty()) {
				isPhone = true;
				phoneNumber = message.getPhones().get(0);
			}

			group.setMessage(message, false);
			container.addView(group);
		}

		// A yes URL takes precedence: the ok/call footer appears only when there is no yes URL and
		// some message had a phone; with neither, no footer is added.
		if (response.getYesWsUrl() != null) {
			container.addView(getLayoutInflater().inflate(R.layout.electic_service_problem_confirmation_footer,
					container, false));
			findViewById(R.id.btn_yes).setOnClickListener(this);
			findViewById(R.id.btn_no).setOnClickListener(this);
		}
		else if (isPhone) {
			container.addView(getLayoutInflater()
					.inflate(R.layout.electric_service_problem_phone_footer, container, false));
			findViewById(R.id.btn_ok).setOnClickListener(this);
			findViewById(R.id.btn_call).setOnClickListener(this);
		}
	}

	/**
	 * Replaces the screen with a fixed header, any address messages and the server's no-record
	 * HTML, whose links open through UrlHandler.
	 */
	private void showNoRecordForLocation(ElectricServiceProblemAddressConfiramationResponse response) {
		container.removeAllViews();

		Message header = new Message();
		header.setLabel(getString(R.string.electric_service_problem_header));

		MessageItem group = (MessageItem) getLayoutInflater().inflate(R.layout.message, container, false);
		group.setMessage(header, true);
		container.addView(group);

		container.addView(getLayoutInflater().inflate(R.layout.divider, container, false));

		if (response.getAddress() != null) {
			for (Message message : response.getAddress().getContent()) {
				group = (MessageItem) getLayoutInflater().inflate(R.layout.message, container, false);
				group.setMessage(message, false);
				container.addView(group);
			}
		}

		if (response.getNoRecordForLocation() != null) {
			HtmlContentItem htmlItem = (HtmlContentItem) getLayoutInflater().inflate(R.layout.html_content,
					container, false);
			htmlItem.setContent(response.getNoRecordForLocation());
			htmlItem.setOnLinkClickListener(new OnLinkClickListener() {
				@Override
				public void onLinkClicked(String url) {
					UrlHandler.openConedAppActivity(ElecricServiceProblemConfirmActivity.this, url);
				}
			});
			container.addView(htmlItem);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			// The task is kept in the inherited asyncTask field and given the yes URL from the
			// response that init stored last.
			asyncTask = new ReportOutageTask(R.id.progress_dialog, this);
			asyncTask.execute(response.getYesWsUrl());

			break;
		case R.id.btn_no:
			finish();

			break;
		case R.id.btn_ok:
			navigateToHome();

			break;
		case R.id.btn_call:
			// btn_call comes only from the phone footer, which init adds only after setting
			// phoneNumber, so the dialed URI is tel: followed by that number.
			UrlHandler.call(this, "tel:" + phoneNumber);

			break;
		default:
			break;
		}
	}

	/**
	 * Report Outage Task.
	 */
	private static class ReportOutageTask extends
			DialogSafeAsyncTask<String, Void, ElectricServiceProblemAddressConfiramationResponse> {
		private String url;

		public ReportOutageTask(int dialogId, ElecricServiceProblemConfirmActivity elecricServiceProblemConfirmActivity) {
			super(dialogId, elecricServiceProblemConfirmActivity);
		}

		@Override
		protected AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> doInBackground(String... params) {
			// Exactly one argument, the URL, is accepted; anything else is a usage error rather
			// than a DataException.
			if (params == null || params.length != 1) {
				throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
			}

			url = params[0];
			AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> result = null;

			try {
				IDataClient dataClient = new HttpDataClient();
				IParser parser = new JsonParser();

				String response = dataClient.getData(url);
				result = new AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse>(parser
						.getResponseEntity(response, ElectricServiceProblemAddressConfiramationResponse.class));
			}
			catch (DataException e) {
				// A DataException thrown by the fetch or the parse is carried in the result
				// instead of propagating, so onPostExecute can report it on the UI thread.
				result = new AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse>(e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> result) {
			// When the inherited activity reference is null the result is dropped and only
			// super.onPostExecute runs.
			final ElecricServiceProblemConfirmActivity activity = (ElecricServiceProblemConfirmActivity) this.activity;
			if (activity != null) {
				DataException error = (DataException) result.getError();
				if (error == null) {
					ElectricServiceProblemAddressConfiramationResponse response = result.getResult();

					// The no-record case is checked before hasError, so a response with both shows
					// the no-record screen.
					if (response.getNoRecordForLocation() != null) {
						activity.showNoRecordForLocation(response);
					}
					else if (response.hasError()) {
						if (response.getMessagesList() == null) {
							// The response is stored before showDialog because the base
							// onCreateDialog reads its message and refresh flag from this field.
							activity.baseReportOutageResponse = response;
							activity.showDialog(R.id.report_outage_error_dialog);
						}
						else {
							// The server messages take the address's place under the account header.
							ElectricServiceProblemAccountPhoneResponse shown = new ElectricServiceProblemAccountPhoneResponse();
							shown.setAccount(activity.response.getAccount());
							shown.setAddress(new ElectricServiceProblemAccountPhoneResponse.Address());
							shown.getAddress().setContent(response.getMessagesList());
							activity.init(shown);
						}
					}
					else {
						// Without a click-to-report URL the user goes straight to outage type
						// selection; with one, the click-to-report screen receives the response
						// and uses that URL.
						Class<?> c = response.getClickToReportUrl() == null ? ElectricServiceProblemOutageSelectTypeActivity.class
								: ElectricServiceProblemClickToReportActivity.class;
						Intent intent = new Intent(activity, c);
						intent.putExtra(RESPONSE, response);
						activity.startActivity(intent);
					}
				}
				else {
					activity.handleDataException(error);
				}
			}

			super.onPostExecute(result);
		}
	}
}

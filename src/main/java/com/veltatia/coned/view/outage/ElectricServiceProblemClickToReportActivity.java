/*
 * Shows click-to-report messages from an ElectricServiceProblemAddressConfiramationResponse taken
 * from the launching intent, under a fixed header and above a yes/no footer. Yes runs
 * ReportOutageTask against the response's click-to-report URL; on success it opens
 * ElectricServiceProblemSelectTypeActivity with the returned response, and on a response error it
 * fills baseReportOutageResponse and shows the shared error dialog from the base class. No
 * finishes the screen.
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
import com.veltatia.coned.model.ElectricServiceProblemAddressConfiramationResponse;
import com.veltatia.coned.model.Message;
import com.veltatia.coned.view.components.MessageItem;

public class ElectricServiceProblemClickToReportActivity extends ElectricServiceProblemBaseActivity implements
		OnClickListener {

	private LinearLayout container;
	private ElectricServiceProblemAddressConfiramationResponse response;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electric_service_click_to_report_screen);

		container = findViewById(R.id.container);

		// The response must be in the extras under RESPONSE, as the confirm screen puts it when it
		// opens this activity.
		response = (ElectricServiceProblemAddressConfiramationResponse) getIntent().getExtras().get(RESPONSE);
		init(response);
	}

	/**
	 * Unlike the confirm screen's init, this one does not clear the container; it is called once,
	 * from onCreate.
	 */
	private void init(ElectricServiceProblemAddressConfiramationResponse response) {
		this.response = response;
		Message header = new Message();
		header.setLabel(getString(R.string.electric_service_problem_header));
		MessageItem group = (MessageItem) getLayoutInflater().inflate(R.layout.message, container, false);
		group.setMessage(header, true);
		container.addView(group);

		container.addView(getLayoutInflater().inflate(R.layout.divider, container, false));

		// getMessagesList must be non-null here; each entry becomes one row between the header and
		// the footer.
		for (Message message : response.getMessagesList()) {
			group = (MessageItem) getLayoutInflater().inflate(R.layout.message, container, false);
			group.setMessage(message, false);
			container.addView(group);
		}

		container.addView(getLayoutInflater()
				.inflate(R.layout.electic_service_problem_confirmation_footer, container, false));
		// The footer was just added, so findViewById resolves to its yes and no buttons, both
		// handled by onClick.
		findViewById(R.id.btn_yes).setOnClickListener(this);
		findViewById(R.id.btn_no).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_yes:
			asyncTask = new ReportOutageTask(R.id.progress_dialog, this);
			// The URL sent is the click-to-report URL whose presence made the confirm screen open
			// this activity.
			asyncTask.execute(response.getClickToReportUrl());

			break;
		case R.id.btn_no:
			finish();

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

		public ReportOutageTask(int dialogId, ElectricServiceProblemClickToReportActivity reportOutageClickToReportActivity) {
			super(dialogId, reportOutageClickToReportActivity);
		}

		@Override
		protected AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> doInBackground(String... params) {
			// The task takes exactly one argument, the URL.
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
				// Failures thrown by the fetch or the parse are kept in the result so
				// onPostExecute reports them through handleDataException.
				result = new AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse>(e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<ElectricServiceProblemAddressConfiramationResponse> result) {
			// Nothing is shown when the inherited activity reference is null; super.onPostExecute
			// still runs.
			ElectricServiceProblemClickToReportActivity activity = (ElectricServiceProblemClickToReportActivity) this.activity;
			if (activity != null) {
				DataException error = (DataException) result.getError();
				if (error == null) {
					ElectricServiceProblemAddressConfiramationResponse response = result.getResult();

					// Unlike the confirm screen, any error here goes to the shared dialog; server
					// messages never redraw this screen.
					if (response.hasError()) {
						activity.baseReportOutageResponse = response;
						activity.showDialog(R.id.report_outage_error_dialog);
					}
					else {
						Intent intent = new Intent(activity, ElectricServiceProblemSelectTypeActivity.class);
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

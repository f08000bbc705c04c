/*
 * Shows a signed-in user their earlier meter readings and lets them submit a new one by turning up
 * to five cyclic digit wheels. On first creation loadData runs ReadTask. Its ReadingResponse fills
 * the table of previous readings and the next-reading label, and hides the wheels beyond the
 * meter's digit count. The enter button joins the visible digits into a string; SubmitTask sends
 * it, refetches the readings, and the switcher flips to the returned messages. Pressing the button
 * again resets the wheels. The mode, wheel positions, message text and last ReadingResponse go
 * into the instance state so the screen can be rebuilt after recreation.
 */
package com.veltatia.coned.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.veltatia.coned.R;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.client.IDataClient;
import com.veltatia.coned.core.exceptions.DataException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.model.ReadingResponse;
import com.veltatia.coned.model.SubmitReadingResponse;
import com.veltatia.coned.view.components.widgets.wheel.NumericWheelAdapter;
import com.veltatia.coned.view.components.widgets.wheel.WheelView;
import com.veltatia.coned.view.web.SessionBasedActivity;

import java.util.List;

public class MeterReadingActivity extends SessionBasedActivity implements View.OnClickListener {
	private static final String READING_RESPONSE_KEY = "reading_response";
	private static final String IS_READING_MODE_KEY = "is_reading_mode";

	private static final String METER_KEY = "meter";

	private static final String RECORD1_KEY = "record1";
	private static final String RECORD2_KEY = "record2";
	private static final String RECORD3_KEY = "record3";
	private static final String RECORD4_KEY = "record4";
	private static final String RECORD5_KEY = "record5";

	/**
	 * Each wheel offers the digits 0 to 9 and returns to 0 when the user starts over.
	 */
	private static final int START_NUMBER = 0;
	private static final int END_NUMBER = 9;
	private static final int DEFAULT_SELECTED_NUMBER = 0;
	/**
	 * The circle container is this many times as tall as the display is wide; for example a 720 px
	 * width gives (int)(720 * 1.3) = 936 px.
	 */
	private static final double HEIGHT_COEFF = 1.3;
	private static final String NEW_LINE = "\n";

	private static final String ACTION_SUBMIT = "submitRecord";
	private static final String ACTION_READING = "reading";

	private static final String TAG = MeterReadingActivity.class.getSimpleName();

	private WheelView record1;
	private WheelView record2;
	private WheelView record3;
	private WheelView record4;
	private WheelView record5;

	private TableLayout table;
	private TextView nextMeterReading;
	private TextView enteredMeters;
	private Button btnStartOver;

	private ViewSwitcher switcher;

	private LayoutInflater inflater;

	/**
	 * True after a successful submit. The switcher then shows the message child and the button
	 * reads "start over", so the next press resets instead of submitting.
	 */
	private boolean isReadingMode;
	/**
	 * The last error-free reading response, kept so it can be saved and applied again by
	 * initScreen after recreation.
	 */
	private ReadingResponse readingResponse;

	private static final String EMPTY = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meter_reading_screen);

		inflater = LayoutInflater.from(this);

		table = findViewById(R.id.table);
		nextMeterReading = findViewById(R.id.next_meter_reading);
		btnStartOver = findViewById(R.id.btn_enter_reading);
		btnStartOver.setOnClickListener(this);
		findViewById(R.id.btn_how_to_read_meter).setOnClickListener(this);

		enteredMeters = findViewById(R.id.entered_meters);
		switcher = findViewById(R.id.switcher);

		record1 = findViewById(R.id.record1);
		// Cyclic, so scrolling past 9 wraps round to 0 and back.
		record1.setCyclic(true);
		record1.setViewAdapter(new DigitWheelAdapter(this, START_NUMBER, END_NUMBER));

		record2 = findViewById(R.id.record2);
		record2.setCyclic(true);
		record2.setViewAdapter(new DigitWheelAdapter(this, START_NUMBER, END_NUMBER));

		record3 = findViewById(R.id.record3);
		record3.setCyclic(true);
		record3.setViewAdapter(new DigitWheelAdapter(this, START_NUMBER, END_NUMBER));

		record4 = findViewById(R.id.record4);
		record4.setCyclic(true);
		record4.setViewAdapter(new DigitWheelAdapter(this, START_NUMBER, END_NUMBER));

		record5 = findViewById(R.id.record5);
		record5.setCyclic(true);
		record5.setViewAdapter(new DigitWheelAdapter(this, START_NUMBER, END_NUMBER));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		LinearLayout circleContainer = findViewById(R.id.circle);
		int side = display.getWidth();
		// Sets the width to the full display width and derives the height from HEIGHT_COEFF.
		circleContainer.setLayoutParams(new LinearLayout.LayoutParams(side, (int) (side * HEIGHT_COEFF)));

		// Data is fetched only on a fresh start. On recreation, onRestoreInstanceState applies the
		// saved response instead of sending another request.
		if (null == savedInstanceState) {
			loadData();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (null != savedInstanceState) {
			isReadingMode = savedInstanceState.getBoolean(IS_READING_MODE_KEY, false);
			// Restores the button label that matches the saved mode.
			btnStartOver.setText(isReadingMode ? R.string.btn_start_over : R.string.btn_enter_reading);

			if (isReadingMode) {
				// Child 1 is the message view and child 0 the wheel entry, matching
				// handleSubmitResponse and the reset in onClick.
				switcher.setDisplayedChild(1);
				enteredMeters.setText(savedInstanceState.getString(METER_KEY));
			} else {
				// Wheel positions are saved only in entry mode, so they are read only then.
				record1.setCurrentItem(savedInstanceState.getInt(RECORD1_KEY));
				record2.setCurrentItem(savedInstanceState.getInt(RECORD2_KEY));
				record3.setCurrentItem(savedInstanceState.getInt(RECORD3_KEY));
				record4.setCurrentItem(savedInstanceState.getInt(RECORD4_KEY));
				record5.setCurrentItem(savedInstanceState.getInt(RECORD5_KEY));
			}

			// initScreen runs after the mode is restored and hides the surplus wheels again,
			// because their visibility is not saved.
			readingResponse = (ReadingResponse) savedInstanceState.getSerializable(READING_RESPONSE_KEY);
			if (null != readingResponse) {
				initScreen(readingResponse);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(IS_READING_MODE_KEY, isReadingMode);
		if (null != readingResponse) {
			outState.putSerializable(READING_RESPONSE_KEY, readingResponse);
		}

		// Mirrors onRestoreInstanceState: either the five wheel positions or the message text is
		// stored, never both.
		if (!isReadingMode) {
			outState.putInt(RECORD1_KEY, record1.getCurrentItem());
			outState.putInt(RECORD2_KEY, record2.getCurrentItem());
			outState.putInt(RECORD3_KEY, record3.getCurrentItem());
			outState.putInt(RECORD4_KEY, record4.getCurrentItem());
			outState.putInt(RECORD5_KEY, record5.getCurrentItem());
		} else {
			outState.putString(METER_KEY, enteredMeters.getText().toString());
		}

	}

	/**
	 * Stores the response, rebuilds the table and sets the label by plain concatenation of label
	 * and date, with no separator added.
	 */
	private void initScreen(ReadingResponse result) {
		readingResponse = result;
		refreshPreviousReadings(readingResponse.getPreviousReadings());

		ReadingResponse.NextReading next = readingResponse.getNextReadings();
		nextMeterReading.setText(next.getLabel() + next.getDate());

		WheelView[] wheels = new WheelView[] { record1, record2, record3, record4, record5 };

		// hide the wheels beyond the meter's digit count
		int digits = Integer.parseInt(result.getMaxDigit());
		// Hides each wheel's parent rather than the wheel itself, and onClick tests the parent.
		// For example a max digit of "3" hides the parents of record4 and record5. A value of 5 or
		// more hides none, and a non-numeric value throws NumberFormatException.
		for (int i = digits; i < wheels.length; i++) {
			((View) wheels[i].getParent()).setVisibility(View.GONE);
		}

	}

	private void handleSubmitResponse(SubmitReadingResponse result) {
		// Entering reading mode here, and not when the submit starts, keeps the button in submit
		// mode if the request fails.
		isReadingMode = true;

		btnStartOver.setText(R.string.btn_start_over);

		List<String> messages = result.getMessages();
		int size = messages.size();
		// Joins the messages one per line, for example ["A", "B"] becomes "A\nB". An empty list
		// leaves the previous text in place.
		if (size > 0) {
			StringBuilder buffer = new StringBuilder(messages.get(0));
			for (int i = 1; i < size; i++) {
				buffer.append(NEW_LINE);
				buffer.append(messages.get(i));
			}
			enteredMeters.setText(buffer.toString());
		}

		switcher.setDisplayedChild(1);
	}

	@Override
	public void loadData() {

		PreferencesHelper helper = PreferencesHelper.getInstance();
		String path = String.format(helper.getUrl(ConEdUrlKeys.METER_WS_URL));

		// Stored in the inherited asyncTask field, because onCreateDialog builds the progress
		// dialog from that field under the same dialog id.
		asyncTask = new ReadTask(R.id.meter_reading_init_dialog, this);
		asyncTask.execute(path);

	}

	private void refreshPreviousReadings(List<ReadingResponse.PreviousReading> previousReadings) {
		// Clearing first makes a reload after a submit replace the rows instead of adding to them.
		table.removeAllViews();
		for (ReadingResponse.PreviousReading bean : previousReadings) {
			// Inflated without attaching, so the table's layout params apply; the row is added
			// explicitly once its three cells are filled.
			TableRow row = (TableRow) inflater.inflate(R.layout.meter_reading_table_row, table, false);

			TextView date = row.findViewById(R.id.date);
			date.setText(bean.getDate());

			TextView status = row.findViewById(R.id.status);
			status.setText(bean.getRead());

			TextView total = row.findViewById(R.id.total);
			total.setText(bean.getValue());
			table.addView(row);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Both progress dialogs are built from whichever task is in asyncTask when the dialog is
		// created. They differ only in the third argument.
		switch (id) {
		case R.id.meter_reading_init_dialog:
			dialog = createAsyncTaskProgress(id, asyncTask, true);
			break;
		case R.id.meter_reading_submit_dialog:
			dialog = createAsyncTaskProgress(id, asyncTask, false);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Submits the reading and then fetches the readings again. The second result is kept in
	 * initResponse and applied only if the submit succeeded and the reload returned no error.
	 */
	private static class SubmitTask extends DialogSafeAsyncTask<String, Void, SubmitReadingResponse> {
		private ReadingResponse initResponse;

		public SubmitTask(int dialogId, MeterReadingActivity activity) {
			super(dialogId, activity);
		}

		@Override
		protected AsyncTaskResult<SubmitReadingResponse> doInBackground(String... params) {
			if (null == params || params.length != 1) {
				throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
			}
			String url = params[0];

			AsyncTaskResult<SubmitReadingResponse> result = null;
			try {
				IDataClient dataClient = new HttpDataClient();
				String response = dataClient.getData(url);
				IParser parser = new JsonParser();
				result = new AsyncTaskResult<SubmitReadingResponse>(parser.getResponseEntity(response, SubmitReadingResponse.class));

				// reload the readings so the screen reflects the submitted value
				PreferencesHelper helper = PreferencesHelper.getInstance();
				// This reload shares the try block with the submit; a DataException here keeps the
				// already built submit result, and the screen keeps its old table.
				url = helper.getUrl(ConEdUrlKeys.METER_WS_URL);
				initResponse = parser.getResponseEntity(dataClient.getData(url), ReadingResponse.class);
			} catch (DataException e) {
				// Only a failure in the submit fetch or parse becomes the task's error. A failure
				// during the reload keeps the already built success result and leaves initResponse
				// null.
				if (result == null) {
					result = new AsyncTaskResult<SubmitReadingResponse>(e);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<SubmitReadingResponse> asyncTaskResult) {
			MeterReadingActivity activity = (MeterReadingActivity) this.activity;
			if (null != activity) {
				// The cast expects every wrapped error to be a DataException, which is the only
				// exception doInBackground catches.
				DataException e = (DataException) asyncTaskResult.getError();
				if (null == e) {
					SubmitReadingResponse result = asyncTaskResult.getResult();

					// A server-side error either ends the session and shows the expired dialog
					// when it asks for login, or shows a warning using the message, falling back
					// to the action text when the message is empty.
					if (result.hasError()) {
						if (result.isActionLogin()) {
							activity.sessionManager.endUserSession();
							activity.showDialog(R.id.session_expired_dialog);
						} else {
							Bundle args = new Bundle();
							args.putString(DIALOG_MESSAGE_KEY, (TextUtils.isEmpty(result.getMessage()) ? result.getAction() : result.getMessage()));
							activity.showDialog(R.id.warning_dialog, args);
						}
					} else {
						activity.handleSubmitResponse(result);
						// Null when the reload failed, in which case the old table and label stay
						// on screen.
						if (null != initResponse) {
							if (!initResponse.hasError()) {
								activity.initScreen(initResponse);
							}
						}
					}

				} else {
					activity.handleDataException(e);
				}
			}
			// Called whether or not an activity is still attached, so the base task's post-execute
			// work always runs.
			super.onPostExecute(asyncTaskResult);
		}

	}

	/**
	 * Loads the previous readings with the same error flow as SubmitTask, but the warning shows
	 * the message without falling back to the action text.
	 */
	private static class ReadTask extends DialogSafeAsyncTask<String, Void, ReadingResponse> {

		public ReadTask(int dialogId, MeterReadingActivity activity) {
			super(dialogId, activity);
		}

		@Override
		protected AsyncTaskResult<ReadingResponse> doInBackground(String... params) {
			// Exactly one URL is required, as in SubmitTask.
			if (null == params || params.length != 1) {
				throw new IllegalArgumentException("Incorrect usage of task: URL must be provided.");
			}

			String url = params[0];

			AsyncTaskResult<ReadingResponse> result;
			try {
				IDataClient dataClient = new HttpDataClient();
				String response = dataClient.getData(url);
				IParser parser = new JsonParser();
				result = new AsyncTaskResult<ReadingResponse>(parser.getResponseEntity(response, ReadingResponse.class));
			} catch (DataException e) {
				result = new AsyncTaskResult<ReadingResponse>(e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<ReadingResponse> asyncTaskResult) {
			MeterReadingActivity activity = (MeterReadingActivity) this.activity;
			if (null != activity) {
				DataException e = (DataException) asyncTaskResult.getError();
				if (null == e) {
					ReadingResponse result = asyncTaskResult.getResult();
					if (result.hasError()) {
						if (result.isActionLogin()) {
							activity.sessionManager.endUserSession();
							activity.showDialog(R.id.session_expired_dialog);
						} else {
							Bundle args = new Bundle();
							args.putString(DIALOG_MESSAGE_KEY, result.getMessage());
							activity.showDialog(R.id.warning_dialog, args);
						}
					} else {
						// Only an error-free response reaches initScreen, so readingResponse is
						// never set from a failed load.
						activity.initScreen(result);
					}
				} else {
					activity.handleDataException(e);
				}
			}
			super.onPostExecute(asyncTaskResult);
		}

	}

	/**
	 * Inner class, used only to give every wheel a fixed 30-unit text size over
	 * NumericWheelAdapter's digits.
	 */
	private class DigitWheelAdapter extends NumericWheelAdapter {
		private static final int WHEEL_TEXT_SIZE = 30;

		public DigitWheelAdapter(Context context, int minValue, int maxValue) {
			super(context, minValue, maxValue);
			setTextSize(WHEEL_TEXT_SIZE);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
	}

	@Override
	public void onClick(View v) {
		// The enter button submits in entry mode and starts over in reading mode; the how-to
		// button opens the guide page.
		switch (v.getId()) {
		case R.id.btn_enter_reading:
			if (!isReadingMode) {
				StringBuilder result = new StringBuilder();
				// One digit a visible wheel; the wheels hidden beyond the meter's digit count add
				// nothing. For example visible wheels 5, 0, 9 give "509"; leading zeros are kept.
				for (WheelView wheel : new WheelView[] { record1, record2, record3, record4, record5 }) {
					// Reads only wheels whose parent initScreen left visible.
					if (((View) wheel.getParent()).getVisibility() == View.VISIBLE) {
						result.append(wheel.getCurrentItem());
					}
				}

				PreferencesHelper helper = PreferencesHelper.getInstance();
				// The digit string fills the format specifier in the submit URL pattern stored
				// under METER_SUBMIT_WS_URL.
				String path = String.format(helper.getUrl(ConEdUrlKeys.METER_SUBMIT_WS_URL), result.toString());

				// The mode is not changed here; only a successful submit response switches to
				// reading mode.
				asyncTask = new SubmitTask(R.id.meter_reading_submit_dialog, this);
				asyncTask.execute(path);
			} else {
				isReadingMode = false;
				btnStartOver.setText(R.string.btn_enter_reading);

				// All five wheels are reset, including hidden ones, so the next entry starts from
				// zeros.
				record1.setCurrentItem(DEFAULT_SELECTED_NUMBER);
				record2.setCurrentItem(DEFAULT_SELECTED_NUMBER);
				record3.setCurrentItem(DEFAULT_SELECTED_NUMBER);
				record4.setCurrentItem(DEFAULT_SELECTED_NUMBER);
				record5.setCurrentItem(DEFAULT_SELECTED_NUMBER);

				switcher.setDisplayedChild(0);
			}
			break;
		case R.id.btn_how_to_read_meter:
			startWebBasedActivity(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.METER_HOW_TO_WS_URL), true);
			break;
		default:
			break;
		}
	}

}

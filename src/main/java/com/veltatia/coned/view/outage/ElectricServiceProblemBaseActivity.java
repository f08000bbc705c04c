/*
 * Holds the report-outage error dialog shared by the electric service problem screens: a subclass
 * stores a failed response in baseReportOutageResponse and then calls showDialog with
 * report_outage_error_dialog.
 */
package com.veltatia.coned.view.outage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.text.TextUtils;

import com.veltatia.coned.R;
import com.veltatia.coned.model.BaseElectricServiceProblemResponse;
import com.veltatia.coned.view.HomeActivity;
import com.veltatia.coned.view.base.BaseDataReceivingActivity;

public class ElectricServiceProblemBaseActivity extends BaseDataReceivingActivity {
	public static final String RESPONSE = "response";
	protected BaseElectricServiceProblemResponse baseReportOutageResponse;

	@Override
	public void loadData() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case R.id.report_outage_error_dialog:
			// A null or empty error message falls back to the first entry of the messages list.
			String message = baseReportOutageResponse.getErrorMessage();
			if (TextUtils.isEmpty(message)) {
				message = baseReportOutageResponse.getMessages().get(0);
			}

			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so the user closes it only through OK and its
			// handler.
			errorBuilder.setCancelable(false);
			errorBuilder.setTitle(R.string.warning_label);
			errorBuilder.setMessage(message);
			errorBuilder.setPositiveButton(R.string.btn_ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Managed dialogs are cached after the first onCreateDialog; removing this one
					// makes the next showDialog build it again from the current response.
					removeDialog(R.id.report_outage_error_dialog);
					if (baseReportOutageResponse.isActionRefresh()) {
						Intent homeIntent = new Intent(ElectricServiceProblemBaseActivity.this, HomeActivity.class);
						// These flags return to an existing HomeActivity, clearing screens above
						// it, rather than stacking a new one.
						homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(homeIntent);
					}
				}
			});
			dialog = errorBuilder.create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
}

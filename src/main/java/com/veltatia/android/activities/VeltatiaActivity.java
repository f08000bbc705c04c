/*
 * Base activity holding at most one progress dialog in a field. The first displayLoading call
 * creates the dialog, and later calls reuse it; hideLoading dismisses the dialog and drops it.
 * Subclasses supply getId, while getKind returns a fixed string.
 */
package com.veltatia.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.veltatia.android.widgets.IUsablenettableActivity;

/**
 * Basic activity that can show and hide a cancelable loading dialog.
 * Cancelling the loading dialog finishes the activity.
 */
public abstract class VeltatiaActivity extends Activity implements IUsablenettableActivity {
	/**
	 * Null when no dialog is held; hideLoading resets it to null, so the next displayLoading
	 * builds a new dialog.
	 */
	protected ProgressDialog loadingDialog;

	@Override
	public boolean displayLoading(String message) {
		boolean createdNewDialog = true;
		if(loadingDialog == null) {
			loadingDialog = ProgressDialog.show(this, "", message, true);
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					VeltatiaActivity.this.finish();
				}
			});
		}
		else {
			// A held dialog only gets its message replaced and is shown again, so the method
			// returns false.
			loadingDialog.setMessage(message);
			loadingDialog.show();
			createdNewDialog = false;
		}
		return createdNewDialog;
	}
	
	@Override
	public boolean hideLoading() {
		boolean dialogHidden = false;
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			// Clearing the field makes the next display create a new dialog with its own cancel
			// listener.
			loadingDialog = null;
			dialogHidden = true;
		}
		return dialogHidden;
	}

	@Override
	public String getKind() {
		return "Activity";
	}

	@Override
	public abstract String getId();
	
}

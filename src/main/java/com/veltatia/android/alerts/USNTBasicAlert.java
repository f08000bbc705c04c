/*
 * Alert with a title, a message and one OK button, built into the inherited builder so that the
 * base show can display it. The three-argument constructor passes a null click handler, so OK only
 * closes the dialog.
 */
package com.veltatia.android.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class USNTBasicAlert extends USNTAbstractAlert {
	public USNTBasicAlert(String title, String message, Context context) {
		this(title, message, null, context);
	}
	public USNTBasicAlert(String title, String message, DialogInterface.OnClickListener onPositive, Context context) {
		alert = new AlertDialog.Builder(context);
		alert
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", onPositive);
	}
}
